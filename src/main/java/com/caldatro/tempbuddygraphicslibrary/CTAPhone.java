/*
 * Phone number field made of an EditText with a country code picker drawn over its left side, plus
 * an alert icon and message. The picker's selection and the typed digits are kept in one
 * libphonenumber PhoneNumber, updated when the country changes and on each user edit through
 * validatePhoneNumber. While the field has focus it shows bare national digits; when focus leaves,
 * a valid number is rewritten in the region's national format. updatingText keeps those
 * programmatic rewrites from being revalidated, and an outside focus listener is called only after
 * this internal handling.
 */
package com.caldatro.tempbuddygraphicslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.util.Locale;

/**
 * Phone field beside a country picker. The picker's code and the typed digits are both held in
 * phoneNumber, and getPhoneNumber builds "+", getCountryCode() and the national number from it.
 */
public class CTAPhone extends RelativeLayout {

    private EditText phoneEditText;
    private CountryCodePicker countryPicker;
    private ImageView alertIcon;
    private TextView alertText;
    /**
     * Caller's listener. The EditText's own focus listener is taken by init, so
     * setOnFocusChangeListener stores the caller's here and the internal listener forwards to it.
     */
    private OnFocusChangeListener focusChangeListener;

    private PhoneNumberUtil phoneNumberUtil;
    private Phonenumber.PhoneNumber phoneNumber;

    // Set while this view itself changes the EditText text,
    // so the text watcher ignores those changes.
    private boolean updatingText;
    /**
     * Result of the last validation; it only decides whether a text change hides the alert and is
     * not exposed.
     */
    private boolean hasValidNumber;

    public CTAPhone(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Private and called by every constructor, so the views, picker and listeners below exist
     * before any public method runs.
     */
    private void init(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.cta_phone, this);
        this.phoneEditText = (EditText) findViewById(ResourceIds.ctaPhoneEditText);
        this.countryPicker = (CountryCodePicker) findViewById(ResourceIds.ctaPhoneCountryCodePicker);
        this.alertIcon = (ImageView) findViewById(ResourceIds.ctaPhoneImageView);
        this.alertText = (TextView) findViewById(ResourceIds.ctaPhoneTextView);

        if(attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CTAViews, 0, 0);
            try{
                String hintText = typedArray.getString(R.styleable.CTAViews_CTAViews_hintText);
                Drawable drawable = typedArray.getDrawable(R.styleable.CTAViews_CTAViews_alertIcon);
                this.phoneEditText.setHint(hintText);
                this.alertIcon.setImageDrawable(drawable);
                this.alertIcon.setVisibility(INVISIBLE);
                this.alertText.setVisibility(INVISIBLE);
            }
            finally {
                typedArray.recycle();
            }
        }

        // Shift the text to the right of the country picker once its width is known
        this.countryPicker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A global layout pass can come before the picker is measured, and waiting for a
                // positive width makes sure the real width is added. Example: left padding 16 and
                // a picker 120 wide give 136.
                if(countryPicker.getWidth() > 0) {
                    phoneEditText.setPadding(phoneEditText.getPaddingLeft() + countryPicker.getWidth(),
                            phoneEditText.getPaddingTop(), phoneEditText.getPaddingRight(),
                            phoneEditText.getPaddingBottom());

                    // removeOnGlobalLayoutListener exists only from API 16, so older versions use
                    // the deprecated name. Removing the listener after its first use keeps the
                    // width from being added again on later layouts.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        countryPicker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        countryPicker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
        this.phoneNumber = new Phonenumber.PhoneNumber();

        try {
            // The picker starts on the device locale's country, for example "US" giving code 1,
            // and that code is copied into phoneNumber. If this throws, the error is logged and
            // the country code stays at its default until the user picks a country.
            this.countryPicker.setCountryForNameCode(Locale.getDefault().getCountry());
            this.phoneNumber.setCountryCode(this.countryPicker.getSelectedCountryCodeAsInt());
        }
        catch(Exception e) {
            Log.e("CTAPhone", "PhoneNumber error!");
            e.printStackTrace();
        }

        this.countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Only the code changes here; the stored national number and hasValidNumber are
                // not recomputed until the user edits the text or focus leaves the field.
                phoneNumber.setCountryCode(countryPicker.getSelectedCountryCodeAsInt());
                // If the field did not already have focus, this triggers the focus listener, which
                // shows the unformatted digits for editing.
                phoneEditText.requestFocus();
            }
        });

        this.phoneEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Set before either setText, so afterTextChanged skips revalidating the text
                // written here.
                updatingText = true;

                // We'll be editing, so don't format
                if(hasFocus) {
                    // A national number of 0 means the last text was empty or failed to parse, so
                    // the field is emptied rather than showing 0.
                    phoneEditText.setText(String.valueOf((phoneNumber.getNationalNumber() == 0) ? "" : phoneNumberUtil.getNationalSignificantNumber(phoneNumber)));
                }
                else {
                    // Check for a valid number after the user entered it
                    hasValidNumber = validatePhoneNumber(phoneEditText.getText().toString());

                    // If the number is valid, format it
                    if(hasValidNumber) {
                        // Example: code 1 with national number 2015550123 becomes "(201)
                        // 555-0123"; an invalid number is left as typed.
                        phoneEditText.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                    }
                }

                updatingText = false;

                // The caller's listener runs last, after the text and hasValidNumber have been
                // updated.
                if(focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });

        this.phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only revalidate when the change comes from the user
                if(!updatingText) {
                    hasValidNumber = validatePhoneNumber(s.toString());
                }

                // The alert is only ever hidden here, never shown, so showing it is left to the
                // caller through setAlert. During programmatic changes, the previous
                // hasValidNumber decides.
                if(hasValidNumber) {
                    setAlert(false, null);
                }
            }
        });


        hasValidNumber = false;
        updatingText = false;
    }

    public String getPhoneNumber() {
        // Example: country code 44 and national number 2071234567 give "+442071234567". A leading
        // zero flagged by validatePhoneNumber is put back by getNationalSignificantNumber.
        return "+" + this.phoneNumber.getCountryCode() + phoneNumberUtil.getNationalSignificantNumber(this.phoneNumber);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Does not call super: the listener is only kept for forwarding, so the layout itself
        // never gets a focus listener.
        this.focusChangeListener = l;
    }

    public boolean isEmpty() {
        // Reads the displayed text, not phoneNumber, so text that failed validation still counts
        // as non-empty.
        return this.phoneEditText.getText().toString().isEmpty();
    }

    public CTAPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    /**
     * Strips whitespace, parentheses and hyphens, so "(201) 555-0123" becomes 2015550123. A leading
     * zero that the region keeps is flagged beside the long. Other characters, or a value beyond
     * Long range, make the parse throw: false is returned, and as with empty text the stored
     * national number is reset to 0. Otherwise the result of
     * isValidNumber on the updated number is returned.
     */
    private boolean validatePhoneNumber(String str){
        if(!str.isEmpty()) {
            try {
                String digits = str.replaceAll("[\\s()-]", "");
                long phone = Long.parseLong(digits);
                // The raw value is stored first; if the parse below throws, the catch replaces it
                // with 0.
                this.phoneNumber.setNationalNumber(phone);
                // The region's rules drop a trunk prefix 0 and keep a leading zero that belongs
                // to the number.
                Phonenumber.PhoneNumber parsed = phoneNumberUtil.parse(digits,
                        phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode()));
                // Only the national parts are copied, so the country code stays the picker's even
                // if the text implies another.
                this.phoneNumber.setNationalNumber(parsed.getNationalNumber());
                this.phoneNumber.setItalianLeadingZero(parsed.isItalianLeadingZero());
                this.phoneNumber.setNumberOfLeadingZeros(parsed.getNumberOfLeadingZeros());
                // Validity is judged against the picker's country, so the same digits can pass for
                // one country and fail for another.
                return phoneNumberUtil.isValidNumber(phoneNumber);
            } catch (Exception e) {
                Log.e("CTAPhone", "Cannot convert this phoneNumber String to Long: " + phoneEditText.getText().toString());
                this.phoneNumber.setNationalNumber(0L);
                return false;
            }
        } else {
            // Empty text clears the stored number, so the next focus gain shows an empty field.
            this.phoneNumber.setNationalNumber(0L);
            return false;
        }

    }

    public CTAPhone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A null message keeps the earlier text. INVISIBLE keeps the alert's space, and both views
     * always switch together.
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
