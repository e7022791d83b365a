/*
 * Lets the user edit the job search keyword filter inside a FiltersFragment parent. Once the view
 * exists, bindViews reads the saved keyword list from the SessionState data map, shows it as
 * space-separated text, and wires the parent's apply and back buttons. Apply cleans the text,
 * splits it on whitespace and stores the list under the KEYWORDS key, then asks the parent to show
 * the refine-search page. Back compares the current text with what was first shown and asks before
 * discarding edits.
 */
package com.caldatro.app.jobs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Allows users to enter some keywords related to their job search in order to reduce the number of jobs returned
 */

public class KeywordsFragment extends BaseFragment {

    private EditText keywordsInput;
    private View rootView;
    private FiltersFragment parentFragment;
    private MainActivity activity;
    private AlertDialog dialog;
    /**
     * Snapshot of the text shown at bind time; onBackPressed compares the field against it to
     * detect unsaved edits.
     */
    private String initialKeywords = "";

    public static KeywordsFragment newInstance() {
        return new KeywordsFragment();
    }

    /**
     * Bind XML layout to object variables and set up the listeners
     */
    private void bindViews() {

        // Retrieve parent fragment and XML views
        parentFragment = (FiltersFragment) getParentFragment();
        keywordsInput = rootView.findViewById(R.id.keywordsEditText);

        // Display previously entered keywords if any
        SessionState session = SessionState.getInstance();
        @SuppressWarnings("unchecked") List<String> previousKeywords = (List<String>)
                session.getData().get(FiltersFragment.FilterPage.KEYWORDS);
        String display = "";
        if(previousKeywords != null) {
            // A list of "java" and "dev" prints as "[java, dev]"; the substring strips the
            // brackets, and removing commas below leaves "java dev".
            display = previousKeywords.toString();
            display = display.substring(1, display.length() - 1);
        }
        initialKeywords = display.replaceAll(",", "");
        keywordsInput.setText(initialKeywords);

        // Listen for 'enter' keypress
        keywordsInput.setOnKeyListener((v, keyCode, event) -> {
            // Enter is consumed on key-down, so the field is rewritten with the cleaned text
            // instead of gaining a line break.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                String keywords = getKeywords();
                keywordsInput.setText(keywords);

                return true;
            }

            return false;
        });

        // Apply the changes
        View parent = parentFragment.getView();
        // If the parent has no view yet, the apply and back buttons are left unwired.
        if(parent != null) {
            Button apply = parent.findViewById(R.id.applyButton);
            apply.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_primary_cta));
            apply.setClickable(true);
            apply.setOnClickListener(v -> {
                List<String> keywordList = null;
                String input = getKeywords();
                // Empty input stores null, which clears the keyword filter; otherwise "java  dev"
                // splits into two entries, since runs of whitespace count as one separator.
                if(!input.isEmpty())
                    keywordList = new ArrayList<>(Arrays.asList(input.split("\\s+")));

                SessionState.getInstance().getData().put(FiltersFragment.FilterPage.KEYWORDS, keywordList);
                parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
            });

            // Cancel the changes
            View back = parent.findViewById(R.id.backButton);
            back.setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Parse user input to satisfy API requirements
     *
     * @return cleaned up user-entered keywords
     */
    private String getKeywords() {
        // Each listed punctuation character becomes a space and the result is trimmed again, so "
        // a,b. " becomes "a,b.", then "a b ", then "a b".
        return keywordsInput.getText().toString().trim().
                replaceAll("[;\\\\/:*?\"<>|&.,]", " ").
                trim();
    }

    /**
     * The check compares raw field text, so an Enter press that rewrote the text also counts as a
     * change.
     */
    @Override
    protected void onBackPressed() {

        // If changes have been made, warn the user
        if(!keywordsInput.getText().toString().equals(initialKeywords)) {

            // Create dialog and buttons
            CustomAlertDialog builder = new CustomAlertDialog(activity, getString(R.string.unsaved_changes),
                    getString(R.string.discard));
            Button ok = (Button) builder.showPositiveButton(getString(R.string.discard));
            // The listener reads the dialog field only when clicked, after createDialog below has
            // assigned it.
            ok.setOnClickListener(v -> {

                // Discard user changes
                dialog.dismiss();
                // Leaves the session data untouched, so the previously applied keywords stay in
                // force.
                parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
            });
            Button cancel = (Button) builder.showNegativeButton(getString(R.string.cancel));
            cancel.setOnClickListener(v -> dialog.dismiss());

            // Show dialog
            dialog = builder.createDialog();
            // Not cancellable, so only the two buttons can close the dialog.
            dialog.setCancelable(false);
            dialog.show();

            // Make the background transparent
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // Otherwise return to previous fragment
        else {
            parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before bindViews, which uses it for the button drawable and the dialog.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_keywords, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so rootView is already inflated for the lookups.
        bindViews();
    }
}
