/*
 * Wraps a CustomAutocompleteTextView in a RelativeLayout with an alert icon and an alert message,
 * all inflated by init, which every constructor calls. When XML attributes are given, the CTAViews
 * styleable supplies the hint and the icon, and both alert views start hidden. Text, adapter, IME
 * options and focus listeners pass straight to the inner field, and setAlert shows or hides the
 * two alert views together.
 */
package com.caldatro.tempbuddygraphicslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CTAAutocompleteTextView extends RelativeLayout {

    private CustomAutocompleteTextView autocompleteView;
    private ImageView alertIcon;
    private TextView alertText;

    public CTAAutocompleteTextView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Inflating with this as root adds the layout's children to this view, so the three lookups
     * below find them, and the other methods rely on these fields being set here. With null attrs,
     * the hint, icon and alert visibility stay as the layout defines them.
     */
    public void init(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.cta_autocomplete_text_view, this);
        this.autocompleteView = (CustomAutocompleteTextView) findViewById(ResourceIds.ctaAutocomplete);
        this.alertIcon = (ImageView) findViewById(ResourceIds.ctaAutocompleteImageView);
        this.alertText = (TextView) findViewById(ResourceIds.ctaAutocompleteTextView);

        if(attrs != null) {
            // Passing 0 for defStyleAttr and defStyleRes means the style arguments of the longer
            // constructors are not used for these attributes.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CTAViews, 0, 0);
            try{
                String hintText = typedArray.getString(R.styleable.CTAViews_CTAViews_hintText);
                Drawable drawable = typedArray.getDrawable(R.styleable.CTAViews_CTAViews_alertIcon);
                this.autocompleteView.setHint(hintText);
                this.alertIcon.setImageDrawable(drawable);
                this.alertIcon.setVisibility(INVISIBLE);
                this.alertText.setVisibility(INVISIBLE);
            }
            finally {
                // Recycled in finally, so the TypedArray is released even if a setter above
                // throws.
                typedArray.recycle();
            }
        }
    }

    public String getText() {
        return this.autocompleteView.getText().toString();
    }

    public void setAdapter(ArrayAdapter<String> array) {
        this.autocompleteView.setAdapter(array);
        invalidate();
    }

    public void setImeOptions(int options) {
        this.autocompleteView.setImeOptions(options);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // The listener goes on the inner field, so it fires when that field gains or loses focus
        // and receives that field as the view.
        this.autocompleteView.setOnFocusChangeListener(listener);
    }

    public CTAAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public CTAAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CTAAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * A null message keeps the previous text. INVISIBLE rather than GONE keeps the alert's space
     * reserved, so showing it does not shift the field.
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
