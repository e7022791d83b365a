package com.caldatro.tempbuddygraphicslibrary;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView that filters at any text length, including empty text.
 */
public class CustomAutocompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutocompleteTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Filter when the field gains focus, so suggestions appear even before any text is typed.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }

    public CustomAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Show suggestions regardless of how much text was typed
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
