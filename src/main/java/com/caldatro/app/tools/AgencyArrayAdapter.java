package com.caldatro.app.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.caldatro.app.account.ConsentRecord;

import java.util.List;

/**
 * Lists the agencies of the personal data screen, one agency name a row. The row layout is a
 * single TextView.
 */
public class AgencyArrayAdapter extends ArrayAdapter<ConsentRecord> {

    public AgencyArrayAdapter(Context context, int itemLayout, List<ConsentRecord> agencies) {
        super(context, itemLayout, agencies);
    }

    @NonNull
    @Override
    public View getView(int index, View contentView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(index, contentView, parent);
        ConsentRecord agency = getItem(index);
        if (agency != null) {
            view.setText(agency.getConsentType());
        }
        return view;
    }
}
