package com.caldatro.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

/**
 * Edits the worker's names, email and phone. The form starts with the values the profile loaded;
 * saving sends them with requestProfileUpdate (api/mobile/user/edit) and goes back to the
 * profile, which loads them again.
 */
public class ProfileEditorFragment extends BaseFragment {

    public static ProfileEditorFragment newInstance() {
        return new ProfileEditorFragment();
    }

    private MainActivity activity;
    private EditText firstNameView;
    private EditText middleNameView;
    private EditText lastNameView;
    private EditText emailView;
    private EditText phoneView;
    private ApiRequestTask updateRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_editor, container, false);

        firstNameView = view.findViewById(R.id.profileEditorFirstName);
        middleNameView = view.findViewById(R.id.profileEditorMiddleName);
        lastNameView = view.findViewById(R.id.profileEditorLastName);
        emailView = view.findViewById(R.id.profileEditorEmail);
        phoneView = view.findViewById(R.id.profileEditorPhone);

        firstNameView.setText(getWorkerApi().getFirstName());
        middleNameView.setText(getWorkerApi().getMiddleName());
        lastNameView.setText(getWorkerApi().getLastName());
        emailView.setText(getWorkerApi().getEmail());
        phoneView.setText(getWorkerApi().getPhone());

        view.findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        view.findViewById(R.id.profileEditorSaveButton).setOnClickListener(v -> saveProfile());

        return view;
    }

    @Override
    protected void onBackPressed() {
        activity.navigateTo(ScreenId.PROFILE);
    }

    @Override
    public void onPause() {
        if (updateRequest != null) {
            updateRequest.cancel(true);
        }
        super.onPause();
    }

    // Same result codes as the profile requests: 1 ends the session, 2 no connection, 3 saved,
    // 4 upgrade required, -1 the server's response text.
    private void saveProfile() {
        refreshContent();
        this.updateRequest = getWorkerApi().requestProfileUpdate(
                firstNameView.getText().toString(),
                middleNameView.getText().toString(),
                lastNameView.getText().toString(),
                emailView.getText().toString(),
                phoneView.getText().toString(),
                (code, response) -> {
                    if (isAdded()) {
                        switch (code) {
                            case 1:
                                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                logout();
                                break;
                            case 2:
                                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                break;
                            case 3:
                                showSnackBar(getString(R.string.success), getString(R.string.your_profile_was_updated), -1, R.color.green, null);
                                onBackPressed();
                                break;
                            case 4:
                                openUpgradeRequired();
                                break;
                            case -1:
                                Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                                showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                                break;
                            default:
                                Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                                showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                                break;
                        }
                    }
                    resetActivityState();
                });
    }
}
