/*
 * Shows a list of strings in a wheel picker inside a dialog and hands the chosen string to a
 * listener. newInstance stores the items and a height fraction in the fragment arguments. The
 * button texts and listeners are set through setters into plain fields before the dialog is shown.
 * onStart reads all of these, restyles the picker, binds the buttons and sizes the window. When a
 * neutral text is present, only the neutral button is shown.
 */
package com.caldatro.app.tools;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldatro.monarch.workerapp.R;

import java.lang.reflect.Field;

public class PickerDialogFragment extends DialogFragment {

    // following constants are used to specify arguments for fragment
    private static final String ARGS_LIST = "ARGS_LIST";
    private static final String ARGS_HEIGHT = "ARGS_HEIGHT";

    public static PickerDialogFragment newInstance(String[] items, double height) {
        PickerDialogFragment fragment = new PickerDialogFragment();

        Bundle args = new Bundle();
        args.putStringArray(ARGS_LIST, items);
        args.putDouble(ARGS_HEIGHT, height);
        fragment.setArguments(args);

        return fragment;
    }

    public interface PickListener {
        void onPick(String selected);
    }
    private PickListener positiveListener;

    private TextView titleView;
    private NumberPicker picker;
    private Button negativeButton;
    private Button positiveButton;
    private Button neutralButton;
    private View footerBorder;
    private PickListener neutralListener;

    private String title;
    private String positiveText;
    private String neutralText;
    private String negativeText;
    private View.OnClickListener negativeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.CustomProgressDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_picker, container, false);

        // bind views
        titleView = view.findViewById(R.id.dialogPickerTitle);
        picker = view.findViewById(R.id.dialogPickerList);
        footerBorder = view.findViewById(R.id.dialogPickerFooterCenterBorder);
        positiveButton = view.findViewById(R.id.dialogPickerPositiveButton);
        negativeButton = view.findViewById(R.id.dialogPickerNegativeButton);
        neutralButton = view.findViewById(R.id.dialogPickerNeutralButton);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read values array from arguments
        Bundle bundle = getArguments();
        // The arguments are always set by newInstance. onStart runs each time the dialog becomes
        // visible, so this whole setup runs again each time.
        final String[] values = bundle.getStringArray(ARGS_LIST);

        // set units
        picker.setMinValue(0);
        // Indexes map one-to-one onto the items: with 3 items the range is 0 to 2, and each value
        // shows items[value]. The list must not be empty, because NumberPicker rejects a negative
        // maximum.
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);

        // Fix picker divider color
        Field[] pickerFields = picker.getClass().getDeclaredFields();
        // Fields are matched by name, so if a field is not found nothing changes. A failure on one
        // field is logged and the loop continues with the next.
        for (Field pf : pickerFields) {

            // Unsafe change private property to public property!
            try {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(AppUtils.getColorCompat(getContext(), R.color.primaryColor));
                    pf.set(picker, colorDrawable);
                } else if(pf.getName().equals("mSelectorWheelPaint")) {
                    pf.setAccessible(true);
                    Paint mSelectorWheelPaint = (Paint) pf.get(picker);
                    mSelectorWheelPaint.setColor(AppUtils.getColorCompat(getContext(), R.color.Black));
                }
            }
            catch (Exception e) {
                Log.e(ErrorReporter.getStepTag(), "NumberPicker divider color error!!", e);
                ErrorReporter.logErrorWithLevel(6, "CustomPicketDialog", e);
            }
        }

        // change number picker text color
        int numberOfChildren = picker.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            View child = picker.getChildAt(i);
            // The EditText child is the picker's own text field for the selected row. It is
            // recolored separately from the wheel paint above.
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(AppUtils.getColorCompat(getContext(), R.color.Black));
                picker.invalidate();
            }
        }

        // write data to views
        titleView.setText(title);
        // With no title, the view is removed from the layout instead of showing an empty line.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);

        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener((view) -> {
            // The listener is not kept across recreation, so it may be missing after a rotation.
            if (positiveListener != null) {
                // Since the minimum value is 0, the picker's value is directly the index of the
                // selected string.
                positiveListener.onPick(values[picker.getValue()]);
            }
        });

        negativeButton.setText(negativeText);
        // If no negative listener was set, this passes null, and clicking the button does nothing.
        negativeButton.setOnClickListener(negativeListener);

        neutralButton.setText(neutralText);
        neutralButton.setOnClickListener((view) -> neutralListener.onPick(values[picker.getValue()]));

        // A neutral text switches the dialog to a single-button mode. The positive and negative
        // buttons are made invisible rather than gone.
        if(neutralText != null) {
            footerBorder.setVisibility(View.INVISIBLE);
            positiveButton.setVisibility(View.INVISIBLE);
            negativeButton.setVisibility(View.INVISIBLE);
            neutralButton.setVisibility(View.VISIBLE);
        }

        // Set dialog size
        View decorView = getActivity().getWindow().findViewById(android.R.id.content);
        Dialog dialog = getDialog();
        if(dialog != null) {
            // Width is 90% of the activity content width, and height is the stored fraction of its
            // height. For example, a fraction of 0.5 with content 1600 px tall gives 800 px.
            dialog.getWindow().setLayout((int) (decorView.getWidth() * 0.9), (int) (bundle.getDouble(ARGS_HEIGHT) * decorView.getHeight()));
        }
    }

    public void setNegativeButton(String text, View.OnClickListener negativeListener) {
        this.negativeText = text;
        // These fields are read only in onStart, so this must be called before the dialog is
        // shown. They are not saved in the arguments.
        this.negativeListener = negativeListener;
    }

    public void setPositiveButton(String text, PickListener positiveListener) {
        this.positiveText = text;
        // Receives the string under the wheel when the positive button is tapped, not its index.
        this.positiveListener = positiveListener;

    }
}
