/*
 * A single row for a time range, with clickable "from" and "to" areas, their texts, and a remove
 * button; the owner fills in the texts and listeners through the setters.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.monarch.workerapp.R;

public class TimeSlotView extends LinearLayout {
    private ImageButton removeButton;
    private LinearLayout fromLayout;
    private LinearLayout toLayout;
    private TextView fromText;
    private TextView toText;

    public TimeSlotView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        // Inflates with this view as the root, so the children attach here and findViewById on
        // this finds them; it runs in the constructor before any setter.
        LayoutInflater.from(context).inflate(R.layout.time_slot_view_layout, this);

        fromLayout = (LinearLayout) findViewById(R.id.recurringHoursSlotFromLayout);
        fromText = (TextView) findViewById(R.id.recurringHoursSlotFromText);

        toLayout = (LinearLayout) findViewById(R.id.recurringHoursSlotToLayout);
        toText = (TextView) findViewById(R.id.recurringHoursSlotToText);

        removeButton = (ImageButton) findViewById(R.id.recurringHoursSlotRemoveButton);
    }

    public void setFromLayoutOnClickListener(OnClickListener listener) {
        fromLayout.setOnClickListener(listener);
    }

    public void setRemoveButtonOnClickListener(OnClickListener listener) {
        // Null hides the button instead of clearing its listener, and a later non-null listener
        // does not make it visible again.
        if (listener == null) {
            removeButton.setVisibility(View.INVISIBLE);
        } else {
            removeButton.setOnClickListener(listener);
        }
    }

    public void setTextFrom(String text) {
        fromText.setText(text);
    }

    public void setTextTo(String text) {
        toText.setText(text);
    }

    public void setToLayoutOnClickListener(OnClickListener listener) {
        toLayout.setOnClickListener(listener);
    }
}
