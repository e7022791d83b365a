package com.caldatro.app.public_screens;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.monarch.workerapp.R;
import com.caldatro.tempbuddygraphicslibrary.CTAAutocompleteTextView;
import com.caldatro.tempbuddygraphicslibrary.CTAEditText;
import com.caldatro.tempbuddygraphicslibrary.CTAPhone;

/**
 * Public sign-up form, reached from Landing after the terms are accepted and from
 * PublicActivity.openScreen(SIGN_UP). It sends WorkerApi.requestSignUp's fields; on success the
 * user goes on to log in, where a job id kept in SessionState is applied for.
 */
public class PublicSignUpFragment extends BasePublicFragment {

    private PublicActivity activity;
    private CTAEditText firstName, middleName, lastName, email, username, password;
    private CTAPhone phone;
    private CTAAutocompleteTextView agencyName;

    public static PublicSignUpFragment newInstance() {
        return new PublicSignUpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PublicActivity) getActivity();
        // The extra that opened this screen is consumed here, so returning to Landing does not
        // open the sign-up again.
        activity.getIntent().removeExtra("FromTermsAndConditions");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_sign_up, container, false);
        firstName = view.findViewById(R.id.signUpFirstName);
        middleName = view.findViewById(R.id.signUpMiddleName);
        lastName = view.findViewById(R.id.signUpLastName);
        email = view.findViewById(R.id.signUpEmail);
        phone = view.findViewById(R.id.signUpPhone);
        username = view.findViewById(R.id.signUpUsername);
        password = view.findViewById(R.id.signUpPassword);
        agencyName = view.findViewById(R.id.signUpAgencyName);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        view.findViewById(R.id.signUpBackButton).setOnClickListener(v -> onBackPressed());
        view.findViewById(R.id.signUpButton).setOnClickListener(v -> attemptSignUp());
        return view;
    }

    @Override
    protected void onBackPressed() {
        activity.openScreen(ScreenId.LANDING);
    }

    /**
     * Every required field is checked so that all missing ones show their alert at once. The
     * middle name and the agency name may stay empty.
     */
    private void attemptSignUp() {
        boolean valid = checkRequired(firstName);
        valid &= checkRequired(lastName);
        valid &= checkRequired(email);
        valid &= checkRequired(username);
        valid &= checkRequired(password);
        phone.setAlert(phone.isEmpty(), getString(R.string.sign_up_field_required));
        valid &= !phone.isEmpty();
        if (!valid) {
            return;
        }
        showActivityProgress();
        // The server is the one stored under custom_url, restored as the login screen does.
        getSession().applyModeFlag(PublicLoginFragment.modeForServerUrl(
                AppUtils.getStringPref(getPreferences(), "custom_url")), "activated");
        // The public side knows no sector or agency ids; the agency is given by its name.
        getSession().requestSignUp(firstName.getText().trim(), middleName.getText().trim(),
                lastName.getText().trim(), email.getText().trim(), phone.getPhoneNumber(),
                username.getText().trim(), password.getText(), 0, 0, agencyName.getText().trim(),
                (responseCode, serviceCall) -> {
                    hideActivityProgress();
                    switch (responseCode) {
                        case 3: {
                            showSnackBar("", getString(R.string.sign_up_completed), -1, R.color.green);
                            activity.openScreen(ScreenId.LOGIN);
                            break;
                        }
                        case 4: {
                            showUpgradeRequired();
                            break;
                        }
                        default:
                            showSnackBar(getString(R.string.error), serviceCall, -1, R.color.red);
                    }
                });
    }

    private boolean checkRequired(CTAEditText field) {
        boolean empty = field.getText().trim().isEmpty();
        field.setAlert(empty, getString(R.string.sign_up_field_required));
        return !empty;
    }
}
