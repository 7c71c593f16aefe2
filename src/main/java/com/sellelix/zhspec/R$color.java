/*
 * Maps each color resource name to a fixed int ID, as a flat table of constants under one final
 * class. Nothing here computes, caches or changes a value at run time; each field is a
 * compile-time constant, so reading one needs no call order and shares no state. The IDs rise with
 * the names in character-code order, so a name's spelling, not its meaning, fixes its index, and
 * colors with similar names sit side by side. Fields whose names differ only by case, an
 * underscore or a vowel, such as White and white, dark_red and darkred, or slategray and
 * slategrey, are separate entries with separate IDs.
 */
package com.sellelix.zhspec;

/**
 * Holds the integer IDs of the color resources in package com.sellelix.zhspec. Each ID has three
 * parts: the top byte 0x7f is the package, the next byte 0x06 is the resource type (color here),
 * and the low 16 bits are the entry index. For example, White = 0x7f060000 is entry 0 and yellow =
 * 0x7f060312 is entry 0x312, which is 786. The fields are static final int constants set to
 * literals, so javac inlines them into every class that reads them. If a value changes, the code
 * that uses it must be recompiled, or it keeps the old number and resolves a different color. Look
 * colors up by name through this class instead of copying the hex values, because the numbers
 * follow the entry order and move when entries are added or removed.
 */
public final class R$color {

    /**
     * White is entry 0 because uppercase W (character code 87) sorts before every lowercase
     * letter, and the entries here run in the character-code order of the names. The lowercase
     * white further down is a different field with a different ID, 0x7f060211, entry 529, so
     * swapping one name for the other yields another resource. In a log or debugger this ID prints
     * as the decimal 2131099648, which is 127 × 16777216 + 6 × 65536 + 0. Every ID here starts
     * with 0x7f, which stays below 0x80, so the sign bit is clear and each value is positive.
     */
    public static final int White = 0x7f060000;

    /**
     * The abc_ fields fill entries 1 through 25 (0x01 to 0x19) in one unbroken run only because
     * their names sort next to each other. The prefix does not reserve that range:
     * accent_material_dark follows at 26 (0x1a) with no gap. A new name that sorts inside this run
     * would take an index here and push every later entry up by one.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f060001;

    public static final int abc_background_cache_hint_selector_material_light = 0x7f060002;

    public static final int abc_btn_colored_borderless_text_material = 0x7f060003;

    public static final int abc_btn_colored_text_material = 0x7f060004;

    public static final int abc_color_highlight_material = 0x7f060005;

    /**
     * A worked split of this ID, 0x7f060006, with plain bit operations: (id >>> 24) gives 0x7f,
     * (id >>> 16) & 0xff gives 0x06, and id & 0xffff gives 6. The same three expressions give the
     * parts of any field in this class. The first two results are the same for every field, so
     * only the last one tells colors apart.
     */
    public static final int abc_decor_view_status_guard = 0x7f060006;

    public static final int abc_decor_view_status_guard_light = 0x7f060007;

    /**
     * In this _dark/_light pair the _dark name comes first, at entry 8 (0x08), and _light at 9,
     * because 'd' (100) sorts before 'l' (108) and the rest of each name is the same. The pairs
     * abc_primary_text_material_dark/light (12, 13) and abc_secondary_text_material_dark/light
     * (18, 19) follow the same pattern. A suffix whose first letter sorts earlier than "dark"
     * would reverse the order.
     */
    public static final int abc_hint_foreground_material_dark = 0x7f060008;

    public static final int abc_hint_foreground_material_light = 0x7f060009;

    public static final int abc_primary_text_disable_only_material_dark = 0x7f06000a;

    public static final int abc_primary_text_disable_only_material_light = 0x7f06000b;

    public static final int abc_primary_text_material_dark = 0x7f06000c;

    public static final int abc_primary_text_material_light = 0x7f06000d;

    /**
     * The four abc_search_url_text fields take entries 14 to 17 (0x0e to 0x11). The bare name
     * comes first because a name that is a prefix of another sorts ahead of it, and the _normal,
     * _pressed and _selected variants then follow in letter order of their suffixes.
     */
    public static final int abc_search_url_text = 0x7f06000e;

    public static final int abc_search_url_text_normal = 0x7f06000f;

    public static final int abc_search_url_text_pressed = 0x7f060010;

    public static final int abc_search_url_text_selected = 0x7f060011;

    public static final int abc_secondary_text_material_dark = 0x7f060012;

    public static final int abc_secondary_text_material_light = 0x7f060013;

    public static final int abc_tint_btn_checkable = 0x7f060014;

    public static final int abc_tint_default = 0x7f060015;

    public static final int abc_tint_edittext = 0x7f060016;

    public static final int abc_tint_seek_thumb = 0x7f060017;

    public static final int abc_tint_spinner = 0x7f060018;

    public static final int abc_tint_switch_track = 0x7f060019;

    public static final int accent_material_dark = 0x7f06001a;

    public static final int accent_material_light = 0x7f06001b;

    /**
     * aeworkitem_actioncolor is entry 28 (0x1c). It sits between the accent_ and aliceblue entries
     * only because "ae" sorts between "ac" and "al", not because it is related to either color.
     */
    public static final int aeworkitem_actioncolor = 0x7f06001c;

    public static final int aliceblue = 0x7f06001d;

    public static final int androidx_core_ripple_material_light = 0x7f06001e;

    public static final int androidx_core_secondary_text_default_material_light = 0x7f06001f;

    public static final int antiquewhite = 0x7f060020;

    public static final int aqua = 0x7f060021;

    public static final int aquamarine = 0x7f060022;

    /**
     * assist_base_black (entry 35, 0x23), base_black (49, 0x31), sticker_base_black (469, 0x1d5)
     * and top_base_black (510, 0x1fe) share a suffix but are four separate entries far apart. The
     * sort uses the whole name from its first character, so a shared ending does not group fields
     * together.
     */
    public static final int assist_base_black = 0x7f060023;

    /**
     * The seven av_ fields take entries 36 to 42 (0x24 to 0x2a) in letter order of their color
     * words, so av_dark_blue comes before av_deep_orange ("da" before "de") and av_yellow ends the
     * run.
     */
    public static final int av_dark_blue = 0x7f060024;

    public static final int av_deep_orange = 0x7f060025;

    public static final int av_green = 0x7f060026;

    public static final int av_light_blue = 0x7f060027;

    public static final int av_orange = 0x7f060028;

    public static final int av_red = 0x7f060029;

    public static final int av_yellow = 0x7f06002a;

    public static final int azure = 0x7f06002b;

    /**
     * background is entry 44 (0x2c) and is a different field from the four
     * background_*_material_dark/light fields that follow at 45 to 48. It comes first because it
     * is a prefix of each of them.
     */
    public static final int background = 0x7f06002c;

    public static final int background_floating_material_dark = 0x7f06002d;

    public static final int background_floating_material_light = 0x7f06002e;

    public static final int background_material_dark = 0x7f06002f;

    public static final int background_material_light = 0x7f060030;

    public static final int base_black = 0x7f060031;

    /**
     * The seven bd_oauth_sdk_ fields fill entries 50 to 56 (0x32 to 0x38) with their names as they
     * stand, including bd_oauth_sdk_sdk_edit_neting_color at 54. Because the whole name sets the
     * order, that field sorts after _image_ and before _title_ by its third segment "sdk".
     */
    public static final int bd_oauth_sdk_background_color = 0x7f060032;

    public static final int bd_oauth_sdk_btn_text_color = 0x7f060033;

    public static final int bd_oauth_sdk_edit_text_color = 0x7f060034;

    public static final int bd_oauth_sdk_image_recommend_background_white = 0x7f060035;

    public static final int bd_oauth_sdk_sdk_edit_neting_color = 0x7f060036;

    public static final int bd_oauth_sdk_title_division_line_color = 0x7f060037;

    public static final int bd_oauth_sdk_transparent = 0x7f060038;

    public static final int beige = 0x7f060039;

    public static final int bisque = 0x7f06003a;

    /**
     * bkground (entry 59, 0x3b) comes before bkground_80 (60, 0x3c) because it is a prefix of it.
     * Both come before black (61, 0x3d) because 'k' (107) sorts before 'l' (108) in the second
     * letter.
     */
    public static final int bkground = 0x7f06003b;

    public static final int bkground_80 = 0x7f06003c;

    public static final int black = 0x7f06003d;

    public static final int black_light = 0x7f06003e;

    public static final int blanchedalmond = 0x7f06003f;

    public static final int blockcolor = 0x7f060040;

    public static final int blue = 0x7f060041;

    public static final int blueviolet = 0x7f060042;

    /**
     * bottomBg is entry 67 (0x43). In mixed-case names only the character codes count, so an inner
     * uppercase letter changes the order only against a name that matches up to that point. Here
     * "bo" against "bl" is settled at the second letter, so bottomBg follows blueviolet.
     */
    public static final int bottomBg = 0x7f060043;

    public static final int bright_foreground_disabled_material_dark = 0x7f060044;

    public static final int bright_foreground_disabled_material_light = 0x7f060045;

    public static final int bright_foreground_inverse_material_dark = 0x7f060046;

    public static final int bright_foreground_inverse_material_light = 0x7f060047;

    public static final int bright_foreground_material_dark = 0x7f060048;

    public static final int bright_foreground_material_light = 0x7f060049;

    public static final int brown = 0x7f06004a;

    public static final int browser_actions_bg_grey = 0x7f06004b;

    public static final int browser_actions_divider_color = 0x7f06004c;

    public static final int browser_actions_text_color = 0x7f06004d;

    public static final int browser_actions_title_color = 0x7f06004e;

    public static final int burlywood = 0x7f06004f;

    public static final int button_bkcolor_in_subregion = 0x7f060050;

    public static final int button_default_color = 0x7f060051;

    public static final int button_gray_mask = 0x7f060052;

    public static final int button_material_dark = 0x7f060053;

    public static final int button_material_light = 0x7f060054;

    public static final int button_red_mask = 0x7f060055;

    public static final int buy_res_dlg_bkcolor = 0x7f060056;

    public static final int buy_res_dlg_blockcolor = 0x7f060057;

    public static final int buy_res_dlg_textcolor = 0x7f060058;

    public static final int cadetblue = 0x7f060059;

    public static final int call_notification_answer_color = 0x7f06005a;

    public static final int call_notification_decline_color = 0x7f06005b;

    public static final int cardview_dark_background = 0x7f06005c;

    public static final int cardview_light_background = 0x7f06005d;

    public static final int cardview_shadow_end_color = 0x7f06005e;

    public static final int cardview_shadow_start_color = 0x7f06005f;

    public static final int chartreuse = 0x7f060060;

    public static final int checkbox_themeable_attribute_color = 0x7f060061;

    public static final int chocolate = 0x7f060062;

    public static final int chrome_grey = 0x7f060063;

    /**
     * The colorX fields run from colorAccent at 100 (0x64) to colorPrimarySelected at 106 (0x6a),
     * and color_text_bt follows at 107 (0x6b). At the sixth character each of 'A' (65), 'C' (67),
     * 'D' (68) and 'P' (80) sorts below '_' (95), so every camelCase color name here comes before
     * the underscore one.
     */
    public static final int colorAccent = 0x7f060064;

    public static final int colorCoutom = 0x7f060065;

    public static final int colorCropBar = 0x7f060066;

    public static final int colorDominant = 0x7f060067;

    public static final int colorPrimary = 0x7f060068;

    public static final int colorPrimaryDark = 0x7f060069;

    public static final int colorPrimarySelected = 0x7f06006a;

    public static final int color_text_bt = 0x7f06006b;

    /**
     * The common_google_signin_btn_ fields fill 11 entries, 108 to 118 (0x6c to 0x76): five _dark
     * names, five _light names, then _tint. Inside each set the bare name (for example _text_dark
     * at 108) comes before its _default, _disabled, _focused and _pressed variants, because it is
     * a prefix of them.
     */
    public static final int common_google_signin_btn_text_dark = 0x7f06006c;

    public static final int common_google_signin_btn_text_dark_default = 0x7f06006d;

    public static final int common_google_signin_btn_text_dark_disabled = 0x7f06006e;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f06006f;

    public static final int common_google_signin_btn_text_dark_pressed = 0x7f060070;

    public static final int common_google_signin_btn_text_light = 0x7f060071;

    public static final int common_google_signin_btn_text_light_default = 0x7f060072;

    public static final int common_google_signin_btn_text_light_disabled = 0x7f060073;

    public static final int common_google_signin_btn_text_light_focused = 0x7f060074;

    public static final int common_google_signin_btn_text_light_pressed = 0x7f060075;

    public static final int common_google_signin_btn_tint = 0x7f060076;

    public static final int coral = 0x7f060077;

    public static final int cornflowerblue = 0x7f060078;

    public static final int cornsilk = 0x7f060079;

    public static final int crimson = 0x7f06007a;

    public static final int cyan = 0x7f06007b;

    /**
     * dark_gray (124, 0x7c) and darkgray (130, 0x82) are different entries, as are dark_red (125,
     * 0x7d) and darkred (137, 0x89). The underscore names come first because '_' (95) sorts before
     * 'b' (98) and every later letter, so all the dark_ fields precede all the dark-words.
     */
    public static final int dark_gray = 0x7f06007c;

    public static final int dark_red = 0x7f06007d;

    public static final int dark_title = 0x7f06007e;

    public static final int darkblue = 0x7f06007f;

    public static final int darkcyan = 0x7f060080;

    public static final int darkgoldenrod = 0x7f060081;

    public static final int darkgray = 0x7f060082;

    public static final int darkgreen = 0x7f060083;

    public static final int darkkhaki = 0x7f060084;

    public static final int darkmagenta = 0x7f060085;

    public static final int darkolivegreen = 0x7f060086;

    public static final int darkorange = 0x7f060087;

    public static final int darkorchid = 0x7f060088;

    public static final int darkred = 0x7f060089;

    public static final int darksalmon = 0x7f06008a;

    public static final int darkseagreen = 0x7f06008b;

    public static final int darkslateblue = 0x7f06008c;

    public static final int darkslategray = 0x7f06008d;

    public static final int darkturquoise = 0x7f06008e;

    public static final int darkviolet = 0x7f06008f;

    public static final int deeppink = 0x7f060090;

    public static final int deepskyblue = 0x7f060091;

    public static final int default_color = 0x7f060092;

    public static final int default_selectable_button_color = 0x7f060093;

    public static final int default_text = 0x7f060094;

    public static final int default_value_item_divider_color = 0x7f060095;

    public static final int default_value_item_text_color = 0x7f060096;

    public static final int design_bottom_navigation_shadow_color = 0x7f060097;

    public static final int design_box_stroke_color = 0x7f060098;

    /**
     * The design_dark_default_color_ group (153 to 165, 0x99 to 0xa5) and the
     * design_default_color_ group (166 to 178, 0xa6 to 0xb2) each hold the same 13 suffixes in the
     * same order. So a suffix in the second group is exactly 13 above its match in the first. For
     * example, _error is 154 (0x9a) in the dark group and 167 (0xa7) in the default group.
     */
    public static final int design_dark_default_color_background = 0x7f060099;

    public static final int design_dark_default_color_error = 0x7f06009a;

    public static final int design_dark_default_color_on_background = 0x7f06009b;

    public static final int design_dark_default_color_on_error = 0x7f06009c;

    public static final int design_dark_default_color_on_primary = 0x7f06009d;

    public static final int design_dark_default_color_on_secondary = 0x7f06009e;

    public static final int design_dark_default_color_on_surface = 0x7f06009f;

    public static final int design_dark_default_color_primary = 0x7f0600a0;

    public static final int design_dark_default_color_primary_dark = 0x7f0600a1;

    public static final int design_dark_default_color_primary_variant = 0x7f0600a2;

    public static final int design_dark_default_color_secondary = 0x7f0600a3;

    public static final int design_dark_default_color_secondary_variant = 0x7f0600a4;

    public static final int design_dark_default_color_surface = 0x7f0600a5;

    public static final int design_default_color_background = 0x7f0600a6;

    public static final int design_default_color_error = 0x7f0600a7;

    public static final int design_default_color_on_background = 0x7f0600a8;

    public static final int design_default_color_on_error = 0x7f0600a9;

    public static final int design_default_color_on_primary = 0x7f0600aa;

    public static final int design_default_color_on_secondary = 0x7f0600ab;

    public static final int design_default_color_on_surface = 0x7f0600ac;

    public static final int design_default_color_primary = 0x7f0600ad;

    public static final int design_default_color_primary_dark = 0x7f0600ae;

    public static final int design_default_color_primary_variant = 0x7f0600af;

    public static final int design_default_color_secondary = 0x7f0600b0;

    public static final int design_default_color_secondary_variant = 0x7f0600b1;

    public static final int design_default_color_surface = 0x7f0600b2;

    /**
     * design_error (179, 0xb3) comes straight after design_default_color_surface (178) and before
     * the design_fab_ fields, because "design_e" sorts after "design_d" and before "design_f". It
     * is a separate entry from both design_*_color_error fields above.
     */
    public static final int design_error = 0x7f0600b3;

    public static final int design_fab_shadow_end_color = 0x7f0600b4;

    public static final int design_fab_shadow_mid_color = 0x7f0600b5;

    public static final int design_fab_shadow_start_color = 0x7f0600b6;

    public static final int design_fab_stroke_end_inner_color = 0x7f0600b7;

    public static final int design_fab_stroke_end_outer_color = 0x7f0600b8;

    public static final int design_fab_stroke_top_inner_color = 0x7f0600b9;

    public static final int design_fab_stroke_top_outer_color = 0x7f0600ba;

    public static final int design_icon_tint = 0x7f0600bb;

    public static final int design_snackbar_background_color = 0x7f0600bc;

    public static final int dim_foreground_disabled_material_dark = 0x7f0600bd;

    public static final int dim_foreground_disabled_material_light = 0x7f0600be;

    public static final int dim_foreground_material_dark = 0x7f0600bf;

    public static final int dim_foreground_material_light = 0x7f0600c0;

    public static final int dimgray = 0x7f0600c1;

    public static final int dodgerblue = 0x7f0600c2;

    public static final int dull_black = 0x7f0600c3;

    public static final int editprimarycolor = 0x7f0600c4;

    public static final int emojiItemViewBackground = 0x7f0600c5;

    public static final int error_color_material_dark = 0x7f0600c6;

    public static final int error_color_material_light = 0x7f0600c7;

    /**
     * The two exo_ fields are entries 200 and 201 (0xc8, 0xc9). Their decimal ID values are
     * 2131099848 and 2131099849, found by adding the index to the 2131099648 of entry 0.
     */
    public static final int exo_edit_mode_background_color = 0x7f0600c8;

    public static final int exo_error_message_background_color = 0x7f0600c9;

    public static final int firebrick = 0x7f0600ca;

    public static final int floralwhite = 0x7f0600cb;

    public static final int foreground_material_dark = 0x7f0600cc;

    public static final int foreground_material_light = 0x7f0600cd;

    public static final int forestgreen = 0x7f0600ce;

    public static final int fuchsia = 0x7f0600cf;

    public static final int gainsboro = 0x7f0600d0;

    public static final int ghostwhite = 0x7f0600d1;

    public static final int glb_reflection_switch_thumb_tint = 0x7f0600d2;

    public static final int glb_reflection_switch_track_tint = 0x7f0600d3;

    public static final int gold = 0x7f0600d4;

    public static final int goldenrod = 0x7f0600d5;

    /**
     * gray (214, 0xd6), gray_white_enabled_selector (215, 0xd7) and graytext (216, 0xd8) run in
     * that order: gray is a prefix of both, and '_' (95) sorts before 't' (116). Further on,
     * dimgray, darkgray and dark_gray are separate entries with their own IDs.
     */
    public static final int gray = 0x7f0600d6;

    public static final int gray_white_enabled_selector = 0x7f0600d7;

    public static final int graytext = 0x7f0600d8;

    public static final int green = 0x7f0600d9;

    public static final int greenyellow = 0x7f0600da;

    public static final int highlighted_text_material_dark = 0x7f0600db;

    public static final int highlighted_text_material_light = 0x7f0600dc;

    public static final int honeydew = 0x7f0600dd;

    public static final int hotpink = 0x7f0600de;

    public static final int image_selector_status_bar = 0x7f0600df;

    /**
     * imageview_item_Bg is entry 224 (0xe0). Its trailing uppercase B has no effect on its place,
     * since image_selector_status_bar (223) and import_common_res_item_color (225) already differ
     * from it earlier in the name.
     */
    public static final int imageview_item_Bg = 0x7f0600e0;

    public static final int import_common_res_item_color = 0x7f0600e1;

    public static final int import_text_color = 0x7f0600e2;

    public static final int indianred = 0x7f0600e3;

    public static final int indigo = 0x7f0600e4;

    public static final int item_color = 0x7f0600e5;

    public static final int ivory = 0x7f0600e6;

    public static final int keyvaluecontainer_item_color = 0x7f0600e7;

    public static final int khaki = 0x7f0600e8;

    public static final int lavender = 0x7f0600e9;

    public static final int lavenderblush = 0x7f0600ea;

    public static final int lawngreen = 0x7f0600eb;

    public static final int lemonchiffon = 0x7f0600ec;

    public static final int lightblue = 0x7f0600ed;

    public static final int lightcoral = 0x7f0600ee;

    public static final int lightcyan = 0x7f0600ef;

    public static final int lightgoldenrodyellow = 0x7f0600f0;

    public static final int lightgray = 0x7f0600f1;

    public static final int lightgreen = 0x7f0600f2;

    public static final int lightpink = 0x7f0600f3;

    public static final int lightsalmon = 0x7f0600f4;

    public static final int lightseagreen = 0x7f0600f5;

    public static final int lightskyblue = 0x7f0600f6;

    /**
     * lightslategray (247, 0xf7) and lightslategrey (248, 0xf8) are two entries, as are slategray
     * (464, 0x1d0) and slategrey (465, 0x1d1). Since 'a' sorts before 'e', each "gray" spelling
     * sits exactly one below its "grey" spelling.
     */
    public static final int lightslategray = 0x7f0600f7;

    public static final int lightslategrey = 0x7f0600f8;

    public static final int lightsteelblue = 0x7f0600f9;

    public static final int lightyellow = 0x7f0600fa;

    public static final int lime = 0x7f0600fb;

    public static final int limegreen = 0x7f0600fc;

    public static final int linen = 0x7f0600fd;

    public static final int magenta = 0x7f0600fe;

    /**
     * mainBg is entry 255 (0xff) and main_menu_bkcolor is 256 (0x100). The index moves into a
     * second byte here, but the type byte stays 0x06 because the index has 16 bits, so entry 256
     * is 0x7f060100 and not a change of type. mainBg comes first because 'B' (66) sorts below '_'
     * (95).
     */
    public static final int mainBg = 0x7f0600ff;

    public static final int main_menu_bkcolor = 0x7f060100;

    public static final int maroon = 0x7f060101;

    public static final int masternoticebkcolor = 0x7f060102;

    /**
     * Numeric suffixes sort as text, not as numbers. material_grey_100 (265), _300 (266) and _50
     * (267) run in that order because '5' sorts after '3', and _600, _800, _850 and _900 follow at
     * 268 to 271. Finding a shade by numeric order would give a different index from its real one.
     */
    public static final int material_blue_grey_800 = 0x7f060103;

    public static final int material_blue_grey_900 = 0x7f060104;

    public static final int material_blue_grey_950 = 0x7f060105;

    public static final int material_cursor_color = 0x7f060106;

    public static final int material_deep_teal_200 = 0x7f060107;

    public static final int material_deep_teal_500 = 0x7f060108;

    public static final int material_grey_100 = 0x7f060109;

    public static final int material_grey_300 = 0x7f06010a;

    public static final int material_grey_50 = 0x7f06010b;

    public static final int material_grey_600 = 0x7f06010c;

    public static final int material_grey_800 = 0x7f06010d;

    public static final int material_grey_850 = 0x7f06010e;

    public static final int material_grey_900 = 0x7f06010f;

    public static final int material_on_background_disabled = 0x7f060110;

    public static final int material_on_background_emphasis_high_type = 0x7f060111;

    public static final int material_on_background_emphasis_medium = 0x7f060112;

    public static final int material_on_primary_disabled = 0x7f060113;

    public static final int material_on_primary_emphasis_high_type = 0x7f060114;

    public static final int material_on_primary_emphasis_medium = 0x7f060115;

    public static final int material_on_surface_disabled = 0x7f060116;

    public static final int material_on_surface_emphasis_high_type = 0x7f060117;

    public static final int material_on_surface_emphasis_medium = 0x7f060118;

    public static final int material_on_surface_stroke = 0x7f060119;

    public static final int material_slider_active_tick_marks_color = 0x7f06011a;

    public static final int material_slider_active_track_color = 0x7f06011b;

    public static final int material_slider_halo_color = 0x7f06011c;

    public static final int material_slider_inactive_tick_marks_color = 0x7f06011d;

    public static final int material_slider_inactive_track_color = 0x7f06011e;

    public static final int material_slider_thumb_color = 0x7f06011f;

    public static final int material_timepicker_button_background = 0x7f060120;

    public static final int material_timepicker_button_stroke = 0x7f060121;

    public static final int material_timepicker_clock_text_color = 0x7f060122;

    public static final int material_timepicker_clockface = 0x7f060123;

    public static final int material_timepicker_modebutton_tint = 0x7f060124;

    /**
     * The md_ fields take entries 293 to 299 (0x125 to 0x12b). They follow the material_ fields
     * because "ma" sorts before "md", and come before mediumaquamarine because 'd' (100) sorts
     * before 'e' (101) in the second letter.
     */
    public static final int md_btn_selected = 0x7f060125;

    public static final int md_btn_selected_dark = 0x7f060126;

    public static final int md_disabled_text_dark_theme = 0x7f060127;

    public static final int md_disabled_text_light_theme = 0x7f060128;

    public static final int md_divider_dark_theme = 0x7f060129;

    public static final int md_divider_light_theme = 0x7f06012a;

    public static final int md_list_item_textcolor = 0x7f06012b;

    public static final int mediumaquamarine = 0x7f06012c;

    public static final int mediumblue = 0x7f06012d;

    public static final int mediumorchid = 0x7f06012e;

    public static final int mediumpurple = 0x7f06012f;

    public static final int mediumseagreen = 0x7f060130;

    public static final int mediumslateblue = 0x7f060131;

    public static final int mediumspringgreen = 0x7f060132;

    public static final int mediumturquoise = 0x7f060133;

    public static final int mediumvioletred = 0x7f060134;

    public static final int midnightblue = 0x7f060135;

    public static final int mintcream = 0x7f060136;

    public static final int mistyrose = 0x7f060137;

    public static final int moccasin = 0x7f060138;

    public static final int motion_path_button_text = 0x7f060139;

    /**
     * The mtrl_ fields form the longest run of one prefix, 51 entries from 314 (0x13a) to 364
     * (0x16c). Inside the run the order again follows the full name: mtrl_btn_ fields come before
     * mtrl_calendar_ and mtrl_card_, and mtrl_textinput_ ends the run.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 0x7f06013a;

    public static final int mtrl_bottom_nav_colored_ripple_color = 0x7f06013b;

    public static final int mtrl_bottom_nav_item_tint = 0x7f06013c;

    public static final int mtrl_bottom_nav_ripple_color = 0x7f06013d;

    public static final int mtrl_btn_bg_color_selector = 0x7f06013e;

    public static final int mtrl_btn_ripple_color = 0x7f06013f;

    public static final int mtrl_btn_stroke_color_selector = 0x7f060140;

    public static final int mtrl_btn_text_btn_bg_color_selector = 0x7f060141;

    public static final int mtrl_btn_text_btn_ripple_color = 0x7f060142;

    public static final int mtrl_btn_text_color_disabled = 0x7f060143;

    public static final int mtrl_btn_text_color_selector = 0x7f060144;

    public static final int mtrl_btn_transparent_bg_color = 0x7f060145;

    public static final int mtrl_calendar_item_stroke_color = 0x7f060146;

    public static final int mtrl_calendar_selected_range = 0x7f060147;

    public static final int mtrl_card_view_foreground = 0x7f060148;

    public static final int mtrl_card_view_ripple = 0x7f060149;

    public static final int mtrl_chip_background_color = 0x7f06014a;

    public static final int mtrl_chip_close_icon_tint = 0x7f06014b;

    public static final int mtrl_chip_surface_color = 0x7f06014c;

    public static final int mtrl_chip_text_color = 0x7f06014d;

    public static final int mtrl_choice_chip_background_color = 0x7f06014e;

    public static final int mtrl_choice_chip_ripple_color = 0x7f06014f;

    public static final int mtrl_choice_chip_text_color = 0x7f060150;

    public static final int mtrl_error = 0x7f060151;

    public static final int mtrl_fab_bg_color_selector = 0x7f060152;

    public static final int mtrl_fab_icon_text_color_selector = 0x7f060153;

    public static final int mtrl_fab_ripple_color = 0x7f060154;

    public static final int mtrl_filled_background_color = 0x7f060155;

    public static final int mtrl_filled_icon_tint = 0x7f060156;

    public static final int mtrl_filled_stroke_color = 0x7f060157;

    public static final int mtrl_indicator_text_color = 0x7f060158;

    public static final int mtrl_navigation_item_background_color = 0x7f060159;

    public static final int mtrl_navigation_item_icon_tint = 0x7f06015a;

    public static final int mtrl_navigation_item_text_color = 0x7f06015b;

    public static final int mtrl_on_primary_text_btn_text_color_selector = 0x7f06015c;

    public static final int mtrl_on_surface_ripple_color = 0x7f06015d;

    public static final int mtrl_outlined_icon_tint = 0x7f06015e;

    public static final int mtrl_outlined_stroke_color = 0x7f06015f;

    public static final int mtrl_popupmenu_overlay_color = 0x7f060160;

    public static final int mtrl_scrim_color = 0x7f060161;

    public static final int mtrl_tabs_colored_ripple_color = 0x7f060162;

    public static final int mtrl_tabs_icon_color_selector = 0x7f060163;

    public static final int mtrl_tabs_icon_color_selector_colored = 0x7f060164;

    public static final int mtrl_tabs_legacy_text_color_selector = 0x7f060165;

    public static final int mtrl_tabs_ripple_color = 0x7f060166;

    public static final int mtrl_text_btn_text_color_selector = 0x7f060167;

    public static final int mtrl_textinput_default_box_stroke_color = 0x7f060168;

    public static final int mtrl_textinput_disabled_color = 0x7f060169;

    public static final int mtrl_textinput_filled_box_default_background_color = 0x7f06016a;

    public static final int mtrl_textinput_focused_box_stroke_color = 0x7f06016b;

    public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f06016c;

    /**
     * my_custom_tab_color_state_list is entry 365 (0x16d), placed just after the mtrl_ run because
     * 'y' (121) sorts after 't' (116) in the second letter.
     */
    public static final int my_custom_tab_color_state_list = 0x7f06016d;

    public static final int navajowhite = 0x7f06016e;

    /**
     * navajowhite is entry 366 (0x16e) and navy, the next field, is 368 (0x170). No field in this
     * class holds 367, so from here on an index cannot be found by counting fields from the top.
     * Read the ID from the field itself.
     */
    public static final int navy = 0x7f060170;

    public static final int negative_background = 0x7f060171;

    public static final int notification_action_color_filter = 0x7f060172;

    public static final int notification_icon_bg_color = 0x7f060173;

    public static final int notification_material_background_media_default_color = 0x7f060174;

    /**
     * The five number_ fields take 373 to 377 (0x175 to 0x179). number_hover_background (375)
     * comes before number_hover_text (376), and number_input (377) follows them, because "hover"
     * sorts before "input".
     */
    public static final int number_background = 0x7f060175;

    public static final int number_hint = 0x7f060176;

    public static final int number_hover_background = 0x7f060177;

    public static final int number_hover_text = 0x7f060178;

    public static final int number_input = 0x7f060179;

    public static final int oldlace = 0x7f06017a;

    public static final int olive = 0x7f06017b;

    public static final int olivedrab = 0x7f06017c;

    public static final int orange = 0x7f06017d;

    /**
     * orange_white153_color_state_list (382, 0x17e) comes before orange_white_text_color (383,
     * 0x17f) because '1' (49) sorts below '_' (95). The same rule puts
     * trans_white153_color_state_list (518) ahead of trans_white_153 (519).
     */
    public static final int orange_white153_color_state_list = 0x7f06017e;

    public static final int orange_white_text_color = 0x7f06017f;

    public static final int orangered = 0x7f060180;

    public static final int orchid = 0x7f060181;

    public static final int palegoldenrod = 0x7f060182;

    public static final int palegreen = 0x7f060183;

    public static final int paleturquoise = 0x7f060184;

    public static final int palevioletred = 0x7f060185;

    public static final int papayawhip = 0x7f060186;

    public static final int peachpuff = 0x7f060187;

    /**
     * The persistent_search_view_ fields fill 13 entries, 392 to 404 (0x188 to 0x194). The five
     * suggestion_item_ names sit together at the end because "suggestion" sorts after "query" and
     * "progress".
     */
    public static final int persistent_search_view_background_dim_color = 0x7f060188;

    public static final int persistent_search_view_card_background_color = 0x7f060189;

    public static final int persistent_search_view_divider_color = 0x7f06018a;

    public static final int persistent_search_view_progress_bar_color = 0x7f06018b;

    public static final int persistent_search_view_query_input_bar_icon_color = 0x7f06018c;

    public static final int persistent_search_view_query_input_cursor_color = 0x7f06018d;

    public static final int persistent_search_view_query_input_hint_color = 0x7f06018e;

    public static final int persistent_search_view_query_input_text_color = 0x7f06018f;

    public static final int persistent_search_view_suggestion_item_icon_color = 0x7f060190;

    public static final int persistent_search_view_suggestion_item_recent_search_icon_color = 0x7f060191;

    public static final int persistent_search_view_suggestion_item_search_suggestion_icon_color = 0x7f060192;

    public static final int persistent_search_view_suggestion_item_selected_text_color = 0x7f060193;

    public static final int persistent_search_view_suggestion_item_text_color = 0x7f060194;

    public static final int peru = 0x7f060195;

    /**
     * The nine phone_ fields take 406 to 414 (0x196 to 0x19e). phone_accent (406) comes before
     * phone_accent_surface (407) because it is a prefix of it.
     */
    public static final int phone_accent = 0x7f060196;

    public static final int phone_accent_surface = 0x7f060197;

    public static final int phone_action_text = 0x7f060198;

    public static final int phone_border = 0x7f060199;

    public static final int phone_error = 0x7f06019a;

    public static final int phone_ink = 0x7f06019b;

    public static final int phone_muted = 0x7f06019c;

    public static final int phone_secondary_text = 0x7f06019d;

    public static final int phone_surface = 0x7f06019e;

    public static final int photo_mask = 0x7f06019f;

    public static final int pink = 0x7f0601a0;

    public static final int plum = 0x7f0601a1;

    public static final int popupview_bkcolor = 0x7f0601a2;

    public static final int powderblue = 0x7f0601a3;

    public static final int preference_fallback_accent_color = 0x7f0601a4;

    public static final int pressed_color = 0x7f0601a5;

    /**
     * primary_dark_material_dark (422, 0x1a6) and primary_dark_material_light (423) come before
     * primary_material_dark (424) and primary_material_light (425), because "primary_d" sorts
     * before "primary_m". The bare primary_text follows at 426.
     */
    public static final int primary_dark_material_dark = 0x7f0601a6;

    public static final int primary_dark_material_light = 0x7f0601a7;

    public static final int primary_material_dark = 0x7f0601a8;

    public static final int primary_material_light = 0x7f0601a9;

    public static final int primary_text = 0x7f0601aa;

    public static final int primary_text_default_material_dark = 0x7f0601ab;

    public static final int primary_text_default_material_light = 0x7f0601ac;

    public static final int primary_text_disabled_material_dark = 0x7f0601ad;

    public static final int primary_text_disabled_material_light = 0x7f0601ae;

    /**
     * The two psts_ fields are entries 431 and 432 (0x1af, 0x1b0). The shorter name comes first
     * because it is a prefix of the _ripple name.
     */
    public static final int psts_background_tab_pressed = 0x7f0601af;

    public static final int psts_background_tab_pressed_ripple = 0x7f0601b0;

    public static final int purple = 0x7f0601b1;

    public static final int radiobutton_themeable_attribute_color = 0x7f0601b2;

    /**
     * A worked decode of red, 0x7f0601b3: id & 0xffff gives 0x1b3, which is 1 × 256 + 11 × 16 + 3
     * = 435. The decimal value is 2131099648 + 435 = 2131100083. red is a different entry from
     * dark_red, darkred, indianred, orangered, mediumvioletred and palevioletred.
     */
    public static final int red = 0x7f0601b3;

    public static final int ripple_material_dark = 0x7f0601b4;

    public static final int ripple_material_light = 0x7f0601b5;

    public static final int rosybrown = 0x7f0601b6;

    public static final int royalblue = 0x7f0601b7;

    public static final int saddlebrown = 0x7f0601b8;

    public static final int salmon = 0x7f0601b9;

    public static final int sandybrown = 0x7f0601ba;

    public static final int scale_background = 0x7f0601bb;

    public static final int seagreen = 0x7f0601bc;

    public static final int search_resource_text_color = 0x7f0601bd;

    public static final int searchbkground = 0x7f0601be;

    public static final int searchhint = 0x7f0601bf;

    public static final int seashell = 0x7f0601c0;

    public static final int second_color = 0x7f0601c1;

    public static final int secondary_text = 0x7f0601c2;

    public static final int secondary_text_default_material_dark = 0x7f0601c3;

    public static final int secondary_text_default_material_light = 0x7f0601c4;

    public static final int secondary_text_disabled_material_dark = 0x7f0601c5;

    public static final int secondary_text_disabled_material_light = 0x7f0601c6;

    public static final int self_grey = 0x7f0601c7;

    public static final int semi_color_red = 0x7f0601c8;

    public static final int semitrans_mask_black = 0x7f0601c9;

    /**
     * separation (458, 0x1ca) and seperator_color (459, 0x1cb) are separate entries, with the
     * names as they stand. They sort by their fourth letter, 'a' before 'e'.
     */
    public static final int separation = 0x7f0601ca;

    public static final int seperator_color = 0x7f0601cb;

    public static final int sienna = 0x7f0601cc;

    public static final int silver = 0x7f0601cd;

    public static final int skyblue = 0x7f0601ce;

    public static final int slateblue = 0x7f0601cf;

    public static final int slategray = 0x7f0601d0;

    public static final int slategrey = 0x7f0601d1;

    public static final int snow = 0x7f0601d2;

    public static final int springgreen = 0x7f0601d3;

    public static final int steelblue = 0x7f0601d4;

    public static final int sticker_base_black = 0x7f0601d5;

    /**
     * The subscribe_ fields fill 16 entries, 470 to 485 (0x1d6 to 0x1e5). Each item state has its
     * _bg and _stroke on adjacent indexes, with _bg first: disabled 472 and 473, drag 474 and 475,
     * normal 476 and 477, pressed 478 and 479, selected 480 and 481.
     */
    public static final int subscribe_activity_bg = 0x7f0601d6;

    public static final int subscribe_bg = 0x7f0601d7;

    public static final int subscribe_item_disabled_bg = 0x7f0601d8;

    public static final int subscribe_item_disabled_stroke = 0x7f0601d9;

    public static final int subscribe_item_drag_bg = 0x7f0601da;

    public static final int subscribe_item_drag_stroke = 0x7f0601db;

    public static final int subscribe_item_normal_bg = 0x7f0601dc;

    public static final int subscribe_item_normal_stroke = 0x7f0601dd;

    public static final int subscribe_item_pressed_bg = 0x7f0601de;

    public static final int subscribe_item_pressed_stroke = 0x7f0601df;

    public static final int subscribe_item_selected_bg = 0x7f0601e0;

    public static final int subscribe_item_selected_stroke = 0x7f0601e1;

    public static final int subscribe_item_text_color = 0x7f0601e2;

    public static final int subscribe_item_text_color_pressed = 0x7f0601e3;

    public static final int subscribe_seperate_line = 0x7f0601e4;

    public static final int subscribe_tip_text = 0x7f0601e5;

    /**
     * The four swipePicker_ fields take 486 to 489 (0x1e6 to 0x1e9). swipePicker_text (488) comes
     * before swipePicker_textInverse (489) as its prefix, and the switch_ fields follow because
     * "swip" sorts before "swit".
     */
    public static final int swipePicker_accent = 0x7f0601e6;

    public static final int swipePicker_primary = 0x7f0601e7;

    public static final int swipePicker_text = 0x7f0601e8;

    public static final int swipePicker_textInverse = 0x7f0601e9;

    public static final int switch_thumb_disabled_material_dark = 0x7f0601ea;

    public static final int switch_thumb_disabled_material_light = 0x7f0601eb;

    public static final int switch_thumb_material_dark = 0x7f0601ec;

    public static final int switch_thumb_material_light = 0x7f0601ed;

    public static final int switch_thumb_normal_material_dark = 0x7f0601ee;

    public static final int switch_thumb_normal_material_light = 0x7f0601ef;

    public static final int tan = 0x7f0601f0;

    public static final int teal = 0x7f0601f1;

    /**
     * test_mtrl_calendar_day (498, 0x1f2) and test_mtrl_calendar_day_selected (499) are ordinary
     * entries in the same table. They come before text (500) because "tes" sorts before "tex".
     */
    public static final int test_mtrl_calendar_day = 0x7f0601f2;

    public static final int test_mtrl_calendar_day_selected = 0x7f0601f3;

    public static final int text = 0x7f0601f4;

    public static final int text_black = 0x7f0601f5;

    public static final int text_gray = 0x7f0601f6;

    public static final int text_hint_swipe_picker = 0x7f0601f7;

    public static final int text_input_swipe_picker = 0x7f0601f8;

    public static final int texture_mesh_item_bkcolor = 0x7f0601f9;

    public static final int thistle = 0x7f0601fa;

    public static final int tomato = 0x7f0601fb;

    public static final int tooltip_background_dark = 0x7f0601fc;

    public static final int tooltip_background_light = 0x7f0601fd;

    public static final int top_base_black = 0x7f0601fe;

    /**
     * trans_black_153 is entry 511 (0x1ff) and trans_black_180 is 512 (0x200). The following
     * suffixes also sort as text: _200 is 513, _25 is 514 and _50 is 515, and trans_black_light_50
     * is 516 because '5' (53) sorts before 'l' (108).
     */
    public static final int trans_black_153 = 0x7f0601ff;

    public static final int trans_black_180 = 0x7f060200;

    public static final int trans_black_200 = 0x7f060201;

    public static final int trans_black_25 = 0x7f060202;

    public static final int trans_black_50 = 0x7f060203;

    public static final int trans_black_light_50 = 0x7f060204;

    public static final int trans_color = 0x7f060205;

    public static final int trans_white153_color_state_list = 0x7f060206;

    public static final int trans_white_153 = 0x7f060207;

    public static final int trans_white_179 = 0x7f060208;

    public static final int trans_white_200 = 0x7f060209;

    public static final int transition_more_menu_text = 0x7f06020a;

    public static final int transparent = 0x7f06020b;

    public static final int turquoise = 0x7f06020c;

    public static final int violet = 0x7f06020d;

    public static final int vip_button_bkcolor = 0x7f06020e;

    public static final int vipstatuscolor = 0x7f06020f;

    public static final int wheat = 0x7f060210;

    /**
     * white is entry 529 (0x211), decimal 2131100177, while White at the top is entry 0. Only the
     * case of the first letter tells the two names apart, and they resolve different IDs.
     */
    public static final int white = 0x7f060211;

    public static final int whitesmoke = 0x7f060212;

    /**
     * Each yancy_ hue with accent shades takes 14 entries: ten shade numbers in text order (100,
     * 200, 300, 400, 50, 500 to 900) then a100, a200, a400 and a700. For amber this is 531 to 544
     * (0x213 to 0x220), and yancy_amber50 is the fifth, at 535 (0x217). ambera100 follows amber900
     * because '9' (57) sorts before 'a' (97).
     */
    public static final int yancy_amber100 = 0x7f060213;

    public static final int yancy_amber200 = 0x7f060214;

    public static final int yancy_amber300 = 0x7f060215;

    public static final int yancy_amber400 = 0x7f060216;

    public static final int yancy_amber50 = 0x7f060217;

    public static final int yancy_amber500 = 0x7f060218;

    public static final int yancy_amber600 = 0x7f060219;

    public static final int yancy_amber700 = 0x7f06021a;

    public static final int yancy_amber800 = 0x7f06021b;

    public static final int yancy_amber900 = 0x7f06021c;

    public static final int yancy_ambera100 = 0x7f06021d;

    public static final int yancy_ambera200 = 0x7f06021e;

    public static final int yancy_ambera400 = 0x7f06021f;

    public static final int yancy_ambera700 = 0x7f060220;

    /**
     * yancy_blue runs from 545 to 558 (0x221 to 0x22e), 14 entries, starting right after
     * yancy_ambera700 at 544. The yancy_bluegrey run comes next because "blue" is a prefix of
     * "bluegrey" and so its whole run sorts first.
     */
    public static final int yancy_blue100 = 0x7f060221;

    public static final int yancy_blue200 = 0x7f060222;

    public static final int yancy_blue300 = 0x7f060223;

    public static final int yancy_blue400 = 0x7f060224;

    public static final int yancy_blue50 = 0x7f060225;

    public static final int yancy_blue500 = 0x7f060226;

    public static final int yancy_blue600 = 0x7f060227;

    public static final int yancy_blue700 = 0x7f060228;

    public static final int yancy_blue800 = 0x7f060229;

    public static final int yancy_blue900 = 0x7f06022a;

    public static final int yancy_bluea100 = 0x7f06022b;

    public static final int yancy_bluea200 = 0x7f06022c;

    public static final int yancy_bluea400 = 0x7f06022d;

    public static final int yancy_bluea700 = 0x7f06022e;

    /**
     * yancy_bluegrey has only ten entries, 559 to 568 (0x22f to 0x238), with no a-shades, as do
     * brown and grey-like runs. So the distance between hues is not a fixed 14, and an index must
     * be read from its field rather than worked out from the hue's position.
     */
    public static final int yancy_bluegrey100 = 0x7f06022f;

    public static final int yancy_bluegrey200 = 0x7f060230;

    public static final int yancy_bluegrey300 = 0x7f060231;

    public static final int yancy_bluegrey400 = 0x7f060232;

    public static final int yancy_bluegrey50 = 0x7f060233;

    public static final int yancy_bluegrey500 = 0x7f060234;

    public static final int yancy_bluegrey600 = 0x7f060235;

    public static final int yancy_bluegrey700 = 0x7f060236;

    public static final int yancy_bluegrey800 = 0x7f060237;

    public static final int yancy_bluegrey900 = 0x7f060238;

    public static final int yancy_brown100 = 0x7f060239;

    public static final int yancy_brown200 = 0x7f06023a;

    public static final int yancy_brown300 = 0x7f06023b;

    public static final int yancy_brown400 = 0x7f06023c;

    public static final int yancy_brown50 = 0x7f06023d;

    public static final int yancy_brown500 = 0x7f06023e;

    public static final int yancy_brown600 = 0x7f06023f;

    public static final int yancy_brown700 = 0x7f060240;

    public static final int yancy_brown800 = 0x7f060241;

    public static final int yancy_brown900 = 0x7f060242;

    public static final int yancy_cyan100 = 0x7f060243;

    public static final int yancy_cyan200 = 0x7f060244;

    public static final int yancy_cyan300 = 0x7f060245;

    public static final int yancy_cyan400 = 0x7f060246;

    public static final int yancy_cyan50 = 0x7f060247;

    public static final int yancy_cyan500 = 0x7f060248;

    public static final int yancy_cyan600 = 0x7f060249;

    public static final int yancy_cyan700 = 0x7f06024a;

    public static final int yancy_cyan800 = 0x7f06024b;

    public static final int yancy_cyan900 = 0x7f06024c;

    public static final int yancy_cyana100 = 0x7f06024d;

    public static final int yancy_cyana200 = 0x7f06024e;

    public static final int yancy_cyana400 = 0x7f06024f;

    public static final int yancy_cyana700 = 0x7f060250;

    public static final int yancy_deeporange100 = 0x7f060251;

    public static final int yancy_deeporange200 = 0x7f060252;

    public static final int yancy_deeporange300 = 0x7f060253;

    public static final int yancy_deeporange400 = 0x7f060254;

    public static final int yancy_deeporange50 = 0x7f060255;

    public static final int yancy_deeporange500 = 0x7f060256;

    public static final int yancy_deeporange600 = 0x7f060257;

    public static final int yancy_deeporange700 = 0x7f060258;

    public static final int yancy_deeporange800 = 0x7f060259;

    public static final int yancy_deeporange900 = 0x7f06025a;

    public static final int yancy_deeporangea100 = 0x7f06025b;

    public static final int yancy_deeporangea200 = 0x7f06025c;

    public static final int yancy_deeporangea400 = 0x7f06025d;

    public static final int yancy_deeporangea700 = 0x7f06025e;

    public static final int yancy_deeppurple100 = 0x7f06025f;

    public static final int yancy_deeppurple200 = 0x7f060260;

    public static final int yancy_deeppurple300 = 0x7f060261;

    public static final int yancy_deeppurple400 = 0x7f060262;

    public static final int yancy_deeppurple50 = 0x7f060263;

    public static final int yancy_deeppurple500 = 0x7f060264;

    public static final int yancy_deeppurple600 = 0x7f060265;

    public static final int yancy_deeppurple700 = 0x7f060266;

    public static final int yancy_deeppurple800 = 0x7f060267;

    public static final int yancy_deeppurple900 = 0x7f060268;

    public static final int yancy_deeppurplea100 = 0x7f060269;

    public static final int yancy_deeppurplea200 = 0x7f06026a;

    public static final int yancy_deeppurplea400 = 0x7f06026b;

    public static final int yancy_deeppurplea700 = 0x7f06026c;

    public static final int yancy_green100 = 0x7f06026d;

    public static final int yancy_green200 = 0x7f06026e;

    public static final int yancy_green300 = 0x7f06026f;

    public static final int yancy_green400 = 0x7f060270;

    public static final int yancy_green50 = 0x7f060271;

    public static final int yancy_green500 = 0x7f060272;

    public static final int yancy_green600 = 0x7f060273;

    public static final int yancy_green700 = 0x7f060274;

    public static final int yancy_green800 = 0x7f060275;

    public static final int yancy_green900 = 0x7f060276;

    public static final int yancy_greena100 = 0x7f060277;

    public static final int yancy_greena200 = 0x7f060278;

    public static final int yancy_greena400 = 0x7f060279;

    public static final int yancy_greena700 = 0x7f06027a;

    /**
     * yancy_grey has 11 entries, 635 to 645 (0x27b to 0x285), and includes yancy_grey1000 at 636,
     * between _100 and _200, because "1000" sorts before "200" at its first character. It has no
     * a-shades, so yancy_indigo starts at 646.
     */
    public static final int yancy_grey100 = 0x7f06027b;

    public static final int yancy_grey1000 = 0x7f06027c;

    public static final int yancy_grey200 = 0x7f06027d;

    public static final int yancy_grey300 = 0x7f06027e;

    public static final int yancy_grey400 = 0x7f06027f;

    public static final int yancy_grey50 = 0x7f060280;

    public static final int yancy_grey500 = 0x7f060281;

    public static final int yancy_grey600 = 0x7f060282;

    public static final int yancy_grey700 = 0x7f060283;

    public static final int yancy_grey800 = 0x7f060284;

    public static final int yancy_grey900 = 0x7f060285;

    public static final int yancy_indigo100 = 0x7f060286;

    public static final int yancy_indigo200 = 0x7f060287;

    public static final int yancy_indigo300 = 0x7f060288;

    public static final int yancy_indigo400 = 0x7f060289;

    public static final int yancy_indigo50 = 0x7f06028a;

    public static final int yancy_indigo500 = 0x7f06028b;

    public static final int yancy_indigo600 = 0x7f06028c;

    public static final int yancy_indigo700 = 0x7f06028d;

    public static final int yancy_indigo800 = 0x7f06028e;

    public static final int yancy_indigo900 = 0x7f06028f;

    public static final int yancy_indigoa100 = 0x7f060290;

    public static final int yancy_indigoa200 = 0x7f060291;

    public static final int yancy_indigoa400 = 0x7f060292;

    public static final int yancy_indigoa700 = 0x7f060293;

    public static final int yancy_lightblue100 = 0x7f060294;

    public static final int yancy_lightblue200 = 0x7f060295;

    public static final int yancy_lightblue300 = 0x7f060296;

    public static final int yancy_lightblue400 = 0x7f060297;

    public static final int yancy_lightblue50 = 0x7f060298;

    public static final int yancy_lightblue500 = 0x7f060299;

    public static final int yancy_lightblue600 = 0x7f06029a;

    public static final int yancy_lightblue700 = 0x7f06029b;

    public static final int yancy_lightblue800 = 0x7f06029c;

    public static final int yancy_lightblue900 = 0x7f06029d;

    public static final int yancy_lightbluea100 = 0x7f06029e;

    public static final int yancy_lightbluea200 = 0x7f06029f;

    public static final int yancy_lightbluea400 = 0x7f0602a0;

    public static final int yancy_lightbluea700 = 0x7f0602a1;

    public static final int yancy_lightgreen100 = 0x7f0602a2;

    public static final int yancy_lightgreen200 = 0x7f0602a3;

    public static final int yancy_lightgreen300 = 0x7f0602a4;

    public static final int yancy_lightgreen400 = 0x7f0602a5;

    public static final int yancy_lightgreen50 = 0x7f0602a6;

    public static final int yancy_lightgreen500 = 0x7f0602a7;

    public static final int yancy_lightgreen600 = 0x7f0602a8;

    public static final int yancy_lightgreen700 = 0x7f0602a9;

    public static final int yancy_lightgreen800 = 0x7f0602aa;

    public static final int yancy_lightgreen900 = 0x7f0602ab;

    public static final int yancy_lightgreena100 = 0x7f0602ac;

    public static final int yancy_lightgreena200 = 0x7f0602ad;

    public static final int yancy_lightgreena400 = 0x7f0602ae;

    public static final int yancy_lightgreena700 = 0x7f0602af;

    public static final int yancy_lime100 = 0x7f0602b0;

    public static final int yancy_lime200 = 0x7f0602b1;

    public static final int yancy_lime300 = 0x7f0602b2;

    public static final int yancy_lime400 = 0x7f0602b3;

    public static final int yancy_lime50 = 0x7f0602b4;

    public static final int yancy_lime500 = 0x7f0602b5;

    public static final int yancy_lime600 = 0x7f0602b6;

    public static final int yancy_lime700 = 0x7f0602b7;

    public static final int yancy_lime800 = 0x7f0602b8;

    public static final int yancy_lime900 = 0x7f0602b9;

    public static final int yancy_limea100 = 0x7f0602ba;

    public static final int yancy_limea200 = 0x7f0602bb;

    public static final int yancy_limea400 = 0x7f0602bc;

    public static final int yancy_limea700 = 0x7f0602bd;

    /**
     * yancy_orange runs from 702 to 715 (0x2be to 0x2cb). yancy_orange50 is 706 (0x2c2), fifth in
     * the run, under the same text ordering of shade numbers as the other hues.
     */
    public static final int yancy_orange100 = 0x7f0602be;

    public static final int yancy_orange200 = 0x7f0602bf;

    public static final int yancy_orange300 = 0x7f0602c0;

    public static final int yancy_orange400 = 0x7f0602c1;

    public static final int yancy_orange50 = 0x7f0602c2;

    public static final int yancy_orange500 = 0x7f0602c3;

    public static final int yancy_orange600 = 0x7f0602c4;

    public static final int yancy_orange700 = 0x7f0602c5;

    public static final int yancy_orange800 = 0x7f0602c6;

    public static final int yancy_orange900 = 0x7f0602c7;

    public static final int yancy_orangea100 = 0x7f0602c8;

    public static final int yancy_orangea200 = 0x7f0602c9;

    public static final int yancy_orangea400 = 0x7f0602ca;

    public static final int yancy_orangea700 = 0x7f0602cb;

    public static final int yancy_pink100 = 0x7f0602cc;

    public static final int yancy_pink200 = 0x7f0602cd;

    public static final int yancy_pink300 = 0x7f0602ce;

    public static final int yancy_pink400 = 0x7f0602cf;

    public static final int yancy_pink50 = 0x7f0602d0;

    public static final int yancy_pink500 = 0x7f0602d1;

    public static final int yancy_pink600 = 0x7f0602d2;

    public static final int yancy_pink700 = 0x7f0602d3;

    public static final int yancy_pink800 = 0x7f0602d4;

    public static final int yancy_pink900 = 0x7f0602d5;

    public static final int yancy_pinka100 = 0x7f0602d6;

    public static final int yancy_pinka200 = 0x7f0602d7;

    public static final int yancy_pinka400 = 0x7f0602d8;

    public static final int yancy_pinka700 = 0x7f0602d9;

    public static final int yancy_purple100 = 0x7f0602da;

    public static final int yancy_purple200 = 0x7f0602db;

    public static final int yancy_purple300 = 0x7f0602dc;

    public static final int yancy_purple400 = 0x7f0602dd;

    public static final int yancy_purple50 = 0x7f0602de;

    public static final int yancy_purple500 = 0x7f0602df;

    public static final int yancy_purple600 = 0x7f0602e0;

    public static final int yancy_purple700 = 0x7f0602e1;

    public static final int yancy_purple800 = 0x7f0602e2;

    public static final int yancy_purple900 = 0x7f0602e3;

    public static final int yancy_purplea100 = 0x7f0602e4;

    public static final int yancy_purplea200 = 0x7f0602e5;

    public static final int yancy_purplea400 = 0x7f0602e6;

    public static final int yancy_purplea700 = 0x7f0602e7;

    /**
     * yancy_red runs from 744 to 757 (0x2e8 to 0x2f5), 14 entries. These are separate from red
     * (435) and dark_red (125), which sort elsewhere because they lack the yancy_ prefix.
     */
    public static final int yancy_red100 = 0x7f0602e8;

    public static final int yancy_red200 = 0x7f0602e9;

    public static final int yancy_red300 = 0x7f0602ea;

    public static final int yancy_red400 = 0x7f0602eb;

    public static final int yancy_red50 = 0x7f0602ec;

    public static final int yancy_red500 = 0x7f0602ed;

    public static final int yancy_red600 = 0x7f0602ee;

    public static final int yancy_red700 = 0x7f0602ef;

    public static final int yancy_red800 = 0x7f0602f0;

    public static final int yancy_red900 = 0x7f0602f1;

    public static final int yancy_reda100 = 0x7f0602f2;

    public static final int yancy_reda200 = 0x7f0602f3;

    public static final int yancy_reda400 = 0x7f0602f4;

    public static final int yancy_reda700 = 0x7f0602f5;

    public static final int yancy_teal100 = 0x7f0602f6;

    public static final int yancy_teal200 = 0x7f0602f7;

    public static final int yancy_teal300 = 0x7f0602f8;

    public static final int yancy_teal400 = 0x7f0602f9;

    public static final int yancy_teal50 = 0x7f0602fa;

    public static final int yancy_teal500 = 0x7f0602fb;

    public static final int yancy_teal600 = 0x7f0602fc;

    public static final int yancy_teal700 = 0x7f0602fd;

    public static final int yancy_teal800 = 0x7f0602fe;

    public static final int yancy_teal900 = 0x7f0602ff;

    /**
     * yancy_teala100 is entry 768 (0x300), where the index moves to 0x300. The type byte 0x06 is
     * unchanged, as at every earlier step.
     */
    public static final int yancy_teala100 = 0x7f060300;

    public static final int yancy_teala200 = 0x7f060301;

    public static final int yancy_teala400 = 0x7f060302;

    public static final int yancy_teala700 = 0x7f060303;

    /**
     * yancy_yellow runs from 772 to 785 (0x304 to 0x311) and ends the yancy_ fields. The plain
     * yellow follows at 786 because "ye" sorts after "ya".
     */
    public static final int yancy_yellow100 = 0x7f060304;

    public static final int yancy_yellow200 = 0x7f060305;

    public static final int yancy_yellow300 = 0x7f060306;

    public static final int yancy_yellow400 = 0x7f060307;

    public static final int yancy_yellow50 = 0x7f060308;

    public static final int yancy_yellow500 = 0x7f060309;

    public static final int yancy_yellow600 = 0x7f06030a;

    public static final int yancy_yellow700 = 0x7f06030b;

    public static final int yancy_yellow800 = 0x7f06030c;

    public static final int yancy_yellow900 = 0x7f06030d;

    public static final int yancy_yellowa100 = 0x7f06030e;

    public static final int yancy_yellowa200 = 0x7f06030f;

    public static final int yancy_yellowa400 = 0x7f060310;

    public static final int yancy_yellowa700 = 0x7f060311;

    /**
     * yellow is the highest index, 786, well inside the 16-bit entry range, whose largest value is
     * 65535. Its decimal ID is 2131099648 + 786 = 2131100434. It is a separate entry from each
     * yancy_yellow shade and from lightyellow and greenyellow.
     */
    public static final int yellow = 0x7f060312;
}
