/*
 * Wraps an EditText in a RelativeLayout with an alert icon and an alert message, all inflated by
 * init, which every constructor calls. XML attributes from the CTAViews styleable set the hint and
 * icon and hide the alert views at start. Text, input type, transformation method and focus
 * listeners are forwarded to the inner EditText, while setAlert toggles both alert views at once.
 */
package com.caldatro.tempbuddygraphicslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CTAEditText extends RelativeLayout {

    private EditText editText;
    private ImageView alertIcon;
    private TextView alertText;

    public CTAEditText(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Must run before any other method, since the three fields stay null until the lookups below.
     * With null attrs, the hint, icon and visibility come from the inflated layout alone.
     */
    public void init(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.cta_edit_text, this);
        this.editText = (EditText) findViewById(ResourceIds.ctaEditText);
        this.alertIcon = (ImageView) findViewById(ResourceIds.ctaImageView);
        this.alertText = (TextView) findViewById(ResourceIds.ctaTextView);

        if(attrs != null) {
            // The constructors' defStyleAttr and defStyleRes are not passed on; 0 is used for
            // both.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CTAViews, 0, 0);
            try{
                String hintText = typedArray.getString(R.styleable.CTAViews_CTAViews_hintText);
                Drawable drawable = typedArray.getDrawable(R.styleable.CTAViews_CTAViews_alertIcon);
                this.editText.setHint(hintText);
                this.alertIcon.setImageDrawable(drawable);
                this.alertIcon.setVisibility(INVISIBLE);
                this.alertText.setVisibility(INVISIBLE);
            }
            finally {
                // The finally block releases the TypedArray even when reading or applying an
                // attribute throws.
                typedArray.recycle();
            }
        }
    }

    public String getText() {
        return this.editText.getText().toString();
    }

    public void setInputType(int inputType) {
        this.editText.setInputType(inputType);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Focus events come from the inner EditText, which is the view handed to the listener.
        this.editText.setOnFocusChangeListener(l);
    }

    public void setText(String text) {
        this.editText.setText(text);
    }

    /**
     * For example, PasswordTransformationMethod masks the shown characters, while getText still
     * returns the real ones.
     */
    public void setTransformationMethod(TransformationMethod method) {
        this.editText.setTransformationMethod(method);
    }

    public CTAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public CTAEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CTAEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * A null message leaves the earlier text in place; hiding uses INVISIBLE, so the layout keeps
     * room for the alert.
     */
    public void setAlert(boolean visible, String errorMessage){
        if(errorMessage != null) {
            this.alertText.setText(errorMessage);
        }
        if(visible) {
            this.alertText.setVisibility(VISIBLE);
            this.alertIcon.setVisibility(VISIBLE);
        }
        else {
            this.alertText.setVisibility(INVISIBLE);
            this.alertIcon.setVisibility(INVISIBLE);
        }
        invalidate();
    }
}
