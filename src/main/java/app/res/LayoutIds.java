/*
 * Gives each layout a named int constant, in the same form as the drawable constants but with the
 * high half 0x7f0d. Values rise in declaration order, which follows the alphabetical order of the
 * names. The first 28 values are contiguous and the rest are scattered. Being compile-time
 * constants, the values are copied into every class that reads them.
 */
package app.res;

/**
 * Layout resource ids.
 */
public final class LayoutIds {
    /**
     * The low halves start at 0x0000 here, so through abc_tooltip a field's position equals its
     * low half. For example, abc_tooltip is the 28th field, at position 27, and holds 0x1b.
     */
    public static final int abc_action_bar_title_item = 0x7f0d0000;

    public static final int abc_action_bar_up_container = 0x7f0d0001;

    public static final int abc_action_menu_item_layout = 0x7f0d0002;

    public static final int abc_action_menu_layout = 0x7f0d0003;

    public static final int abc_action_mode_bar = 0x7f0d0004;

    public static final int abc_action_mode_close_item_material = 0x7f0d0005;

    public static final int abc_activity_chooser_view = 0x7f0d0006;

    public static final int abc_activity_chooser_view_list_item = 0x7f0d0007;

    public static final int abc_alert_dialog_button_bar_material = 0x7f0d0008;

    public static final int abc_alert_dialog_material = 0x7f0d0009;

    public static final int abc_alert_dialog_title_material = 0x7f0d000a;

    public static final int abc_cascading_menu_item_layout = 0x7f0d000b;

    public static final int abc_dialog_title_material = 0x7f0d000c;

    public static final int abc_expanded_menu_layout = 0x7f0d000d;

    public static final int abc_list_menu_item_checkbox = 0x7f0d000e;

    public static final int abc_list_menu_item_icon = 0x7f0d000f;

    public static final int abc_list_menu_item_layout = 0x7f0d0010;

    public static final int abc_list_menu_item_radio = 0x7f0d0011;

    public static final int abc_popup_menu_header_item_layout = 0x7f0d0012;

    public static final int abc_popup_menu_item_layout = 0x7f0d0013;

    public static final int abc_screen_content_include = 0x7f0d0014;

    public static final int abc_screen_simple = 0x7f0d0015;

    public static final int abc_screen_simple_overlay_action_mode = 0x7f0d0016;

    public static final int abc_screen_toolbar = 0x7f0d0017;

    public static final int abc_search_dropdown_item_icons_2line = 0x7f0d0018;

    public static final int abc_search_view = 0x7f0d0019;

    public static final int abc_select_dialog_material = 0x7f0d001a;

    public static final int abc_tooltip = 0x7f0d001b;

    /**
     * The numbering breaks after 0x1b: 21 values, 0x1c through 0x30, have no field, so positions
     * and low halves no longer match from here on.
     */
    public static final int custom_dialog = 0x7f0d0031;

    /**
     * A further jump from 0x31 to 0xe1 skips 175 values. The notification_ fields that follow are
     * also not all adjacent: 0xe2 is followed by 0xe9, and 0xea by 0xee.
     */
    public static final int notification_action = 0x7f0d00e1;

    public static final int notification_action_tombstone = 0x7f0d00e2;

    public static final int notification_template_custom_big = 0x7f0d00e9;

    public static final int notification_template_icon_group = 0x7f0d00ea;

    public static final int notification_template_part_chronometer = 0x7f0d00ee;

    public static final int notification_template_part_time = 0x7f0d00ef;

    public static final int select_dialog_item_material = 0x7f0d00f8;

    public static final int select_dialog_multichoice_material = 0x7f0d00f9;

    public static final int select_dialog_singlechoice_material = 0x7f0d00fa;

    /**
     * The last field skips 0xfb after 0xfa, so even the final run of this class is not contiguous.
     */
    public static final int support_simple_spinner_dropdown_item = 0x7f0d00fc;
}
