package com.caldatro.app;

import com.caldatro.monarch.workerapp.R;

/**
 * Styleable attribute sets of the app's custom views, as declared in res/values.
 */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    /** ShiftView: index 0 the check-in label, index 1 the check-out label. */
    public static final int[] ShiftViews = R.styleable.ShiftViews;
}
