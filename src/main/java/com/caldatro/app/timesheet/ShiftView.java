/*
 * Shows a shift as two inflated cells, check-in and check-out, each with an action label and a
 * formatted date-time line. Every constructor runs initViews, which inflates the layout into this
 * view and looks up each cell's children. When XML attributes are present, it also takes the two
 * labels from them. Setters keep a private copy of each Calendar and render it through
 * AppUtils.formatDayAndTime, while getters hand back further copies. Click listeners are attached
 * to the whole cell container rather than its text.
 */
package com.caldatro.app.timesheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldatro.app.StyleableAttrs;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;

public class ShiftView extends LinearLayout {

    /**
     * Callback without arguments, so a caller learns which cell was tapped only from the setter it
     * registered with.
     */
    public interface ActionListener {
        void onClick();
    }

    private RelativeLayout checkInAction;
    private TextView checkInDateTime;
    private RelativeLayout checkOutAction;
    private TextView checkOutDateTime;
    /**
     * Copies of the last values passed to the setters; null until set, or after a null is passed.
     */
    private Calendar checkInTime, checkOutTime;


    public ShiftView(Context context) {
        super(context);
        initViews(context, null);
    }

    public ShiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ShiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Both cells reuse the same child ids, so each child is searched inside its own cell
     * container; a lookup from this view would return only the first match.
     */
    public void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.custom_shift_view, this);
        checkInAction = findViewById(R.id.shiftViewCheckInAction);
        TextView checkInActionText = checkInAction.findViewById(R.id.customShiftCellAction);
        checkInDateTime = checkInAction.findViewById(R.id.customShiftCellDateTime);

        checkOutAction = findViewById(R.id.shiftViewCheckOutAction);
        TextView checkOutActionText = checkOutAction.findViewById(R.id.customShiftCellAction);
        checkOutDateTime = checkOutAction.findViewById(R.id.customShiftCellDateTime);

        // With the one-argument constructor attrs is null, and the labels keep whatever text the
        // layout gives them.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    StyleableAttrs.ShiftViews,
                    0, 0
            );
            try {
                // index 0: check-in action label, index 1: check-out action label
                checkInActionText.setText(a.getString(0));
                checkOutActionText.setText(a.getString(1));
            } finally {
                // Recycling in finally returns the TypedArray to the framework even if setText
                // throws.
                a.recycle();
            }
        }
    }


    public Calendar getCheckInTime() {
        // Returning a clone keeps callers from changing the stored time in place.
        return checkInTime == null ? null : (Calendar) checkInTime.clone();
    }

    public Calendar getCheckOutTime() {
        return checkOutTime == null ? null : (Calendar) checkOutTime.clone();
    }

    public void setCheckInTime(boolean showDate, Calendar checkInTime) {
        Log.d(ErrorReporter.getStepTag(), "setCheckInTime! " + showDate);
        // A null argument clears the stored time for the getter. The label is
        // still formatted from the argument.
        this.checkInTime = checkInTime == null ? null : (Calendar) checkInTime.clone();
        checkInDateTime.setText(AppUtils.formatDayAndTime(showDate, checkInTime));
    }

    public void setCheckOutTime(boolean showDate, Calendar checkOutTime) {
        this.checkOutTime = checkOutTime == null ? null : (Calendar) checkOutTime.clone();
        checkOutDateTime.setText(AppUtils.formatDayAndTime(showDate, checkOutTime));
    }

    public void setOnCheckInClickListener(ActionListener listener) {
        Log.d(ErrorReporter.getStepTag(), "setOnCheckInClickListener");
        // The wrapper logs each tap before delegating; registering again replaces the earlier
        // listener on the cell.
        checkInAction.setOnClickListener(v -> {
            Log.d(ErrorReporter.getStepTag(), "onClick!");
            listener.onClick();
        });
    }

    public void setOnCheckOutClickListener(ActionListener listener) {
        checkOutAction.setOnClickListener(v -> listener.onClick());
    }
}
