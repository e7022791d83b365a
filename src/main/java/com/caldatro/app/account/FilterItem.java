package com.caldatro.app.account;

/**
 * One row of a filter list: its label and the visibility of its tick icon (View.VISIBLE when
 * chosen, View.INVISIBLE when not).
 */
public class FilterItem {

    private String text;
    private int iconVisibility;

    public FilterItem(String text, int iconVisibility) {
        this.text = text;
        this.iconVisibility = iconVisibility;
    }

    public String getText() {
        return text;
    }

    public int getIconVisibility() {
        return iconVisibility;
    }

    public void setIconVisibility(int iconVisibility) {
        this.iconVisibility = iconVisibility;
    }
}
