/*
 * Builds an AlertDialog around an inflated custom layout that has title and content text views and
 * three buttons. A constructor inflates the layout and sets the texts. The show methods then set a
 * button's label, make it visible and return it so the caller can attach a click listener.
 * createDialog finally builds the dialog from the builder.
 */
package com.caldatro.app.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.caldatro.monarch.workerapp.R;

public class CustomAlertDialog {

    private AlertDialog.Builder builder;
    private TextView title;
    private TextView content;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;

    @SuppressLint("InflateParams")
    public CustomAlertDialog(@NonNull Activity context, String title, String content) {

        builder = new AlertDialog.Builder(context);
        // Inflated with no parent because the builder, not a container, will host this view.
        View dialogView = context.getLayoutInflater().inflate(R.layout.custom_alert_dialog_horizontal, null);

        // Bind views
        bindViews(dialogView);

        // Set texts
        if(title == null) {
            title = "";
        }

        // The title parameter shadows the TextView field, so the view is reached through this.
        this.title.setText(title);
        this.content.setText(content);

        // Set custom view to dialog
        builder.setView(dialogView);
    }

    @SuppressLint("InflateParams")
    public CustomAlertDialog(@NonNull Activity context, @LayoutRes int resource, String title, String content) {

        builder = new AlertDialog.Builder(context);
        // Any layout passed here must contain all five ids that bindViews looks up. Unlike the
        // other constructor, a null title is passed to setText unchanged.
        View dialogView = context.getLayoutInflater().inflate(resource, null);

        // Bind views
        bindViews(dialogView);

        // Set texts
        this.title.setText(title);
        this.content.setText(content);

        // Set custom view to dialog
        builder.setView(dialogView);
    }

    /**
     * Calls to the show methods change the same inflated view the builder holds, so they can be
     * made before or after this call.
     */
    public AlertDialog createDialog() {
        return builder.create();
    }

    public View showNeutralButton(String text) {
        neutralButton.setText(text);
        neutralButton.setVisibility(View.VISIBLE);

        // Returned as a View so the caller can set its click listener. Nothing in this class
        // handles clicks.
        return neutralButton;
    }

    public View showPositiveButton(String text) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);

        return positiveButton;
    }

    public View showNegativeButton(String text) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);

        return negativeButton;
    }

    private void bindViews(View dialogView) {

        negativeButton = dialogView.findViewById(R.id.negativeButton);
        positiveButton = dialogView.findViewById(R.id.positiveButton);
        neutralButton = dialogView.findViewById(R.id.neutralButton);
        // Any layout used here must declare the title and content ids.
        title = dialogView.findViewById(R.id.title);
        content = dialogView.findViewById(R.id.content);
    }
}
