package androidx.fragment;

public final class R {

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in = 2130771992;

        private anim() {
        }
    }

    public static final class animator {
        public static int fragment_close_enter = 2130837504;
        public static int fragment_close_exit = 2130837505;
        public static int fragment_fade_enter = 2130837506;
        public static int fragment_fade_exit = 2130837507;
        public static int fragment_open_enter = 2130837508;
        public static int fragment_open_exit = 2130837509;

        private animator() {
        }
    }

    public static final class attr {
        public static int alpha = 2130968619;
        public static int font = 2130968794;
        public static int fontProviderAuthority = 2130968796;
        public static int fontProviderCerts = 2130968797;
        public static int fontProviderFetchStrategy = 2130968798;
        public static int fontProviderFetchTimeout = 2130968799;
        public static int fontProviderPackage = 2130968800;
        public static int fontProviderQuery = 2130968801;
        public static int fontStyle = 2130968803;
        public static int fontVariationSettings = 2130968804;
        public static int fontWeight = 2130968805;
        public static int ttcIndex = 2130969117;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099739;
        public static int notification_icon_bg_color = 2131099740;
        public static int ripple_material_light = 2131099754;
        public static int secondary_text_default_material_light = 2131099756;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165265;
        public static int compat_button_inset_vertical_material = 2131165266;
        public static int compat_button_padding_horizontal_material = 2131165267;
        public static int compat_button_padding_vertical_material = 2131165268;
        public static int compat_control_corner_material = 2131165269;
        public static int compat_notification_large_icon_max_height = 2131165270;
        public static int compat_notification_large_icon_max_width = 2131165271;
        public static int notification_action_icon_size = 2131165282;
        public static int notification_action_text_size = 2131165283;
        public static int notification_big_circle_margin = 2131165284;
        public static int notification_content_margin_start = 2131165285;
        public static int notification_large_icon_height = 2131165286;
        public static int notification_large_icon_width = 2131165287;
        public static int notification_main_column_padding_top = 2131165288;
        public static int notification_media_narrow_margin = 2131165289;
        public static int notification_right_icon_size = 2131165290;
        public static int notification_right_side_padding_top = 2131165291;
        public static int notification_small_icon_background_padding = 2131165292;
        public static int notification_small_icon_size_as_large = 2131165293;
        public static int notification_subtext_size = 2131165294;
        public static int notification_top_pad = 2131165295;
        public static int notification_top_pad_large_text = 2131165296;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131230864;
        public static int notification_bg = 2131230865;
        public static int notification_bg_low = 2131230866;
        public static int notification_bg_low_normal = 2131230867;
        public static int notification_bg_low_pressed = 2131230868;
        public static int notification_bg_normal = 2131230869;
        public static int notification_bg_normal_pressed = 2131230870;
        public static int notification_icon_background = 2131230871;
        public static int notification_template_icon_bg = 2131230872;
        public static int notification_template_icon_low_bg = 2131230873;
        public static int notification_tile_bg = 2131230874;
        public static int notify_panel_notification_icon_bg = 2131230875;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361803;
        public static int accessibility_custom_action_0 = 2131361804;
        public static int accessibility_custom_action_1 = 2131361805;
        public static int accessibility_custom_action_10 = 2131361806;
        public static int accessibility_custom_action_11 = 2131361807;
        public static int accessibility_custom_action_12 = 2131361808;
        public static int accessibility_custom_action_13 = 2131361809;
        public static int accessibility_custom_action_14 = 2131361810;
        public static int accessibility_custom_action_15 = 2131361811;
        public static int accessibility_custom_action_16 = 2131361812;
        public static int accessibility_custom_action_17 = 2131361813;
        public static int accessibility_custom_action_18 = 2131361814;
        public static int accessibility_custom_action_19 = 2131361815;
        public static int accessibility_custom_action_2 = 2131361816;
        public static int accessibility_custom_action_20 = 2131361817;
        public static int accessibility_custom_action_21 = 2131361818;
        public static int accessibility_custom_action_22 = 2131361819;
        public static int accessibility_custom_action_23 = 2131361820;
        public static int accessibility_custom_action_24 = 2131361821;
        public static int accessibility_custom_action_25 = 2131361822;
        public static int accessibility_custom_action_26 = 2131361823;
        public static int accessibility_custom_action_27 = 2131361824;
        public static int accessibility_custom_action_28 = 2131361825;
        public static int accessibility_custom_action_29 = 2131361826;
        public static int accessibility_custom_action_3 = 2131361827;
        public static int accessibility_custom_action_30 = 2131361828;
        public static int accessibility_custom_action_31 = 2131361829;
        public static int accessibility_custom_action_4 = 2131361830;
        public static int accessibility_custom_action_5 = 2131361831;
        public static int accessibility_custom_action_6 = 2131361832;
        public static int accessibility_custom_action_7 = 2131361833;
        public static int accessibility_custom_action_8 = 2131361834;
        public static int accessibility_custom_action_9 = 2131361835;
        public static int action_container = 2131361846;
        public static int action_divider = 2131361848;
        public static int action_image = 2131361849;
        public static int action_text = 2131361855;
        public static int actions = 2131361856;
        public static int async = 2131361870;
        public static int blocking = 2131361880;
        public static int chronometer = 2131361913;
        public static int dialog_button = 2131361935;
        public static int forever = 2131361963;
        public static int fragment_container_view_tag = 2131361964;
        public static int icon = 2131361976;
        public static int icon_group = 2131361979;
        public static int info = 2131361997;
        public static int italic = 2131361999;
        public static int line1 = 2131362011;
        public static int line3 = 2131362012;
        public static int normal = 2131362033;
        public static int notification_background = 2131362035;
        public static int notification_main_column = 2131362036;
        public static int notification_main_column_container = 2131362037;
        public static int right_icon = 2131362074;
        public static int right_side = 2131362075;
        public static int special_effects_controller_view_tag = 2131362115;
        public static int tag_accessibility_actions = 2131362136;
        public static int tag_accessibility_clickable_spans = 2131362137;
        public static int tag_accessibility_heading = 2131362138;
        public static int tag_accessibility_pane_title = 2131362139;
        public static int tag_screen_reader_focusable = 2131362143;
        public static int tag_transition_group = 2131362145;
        public static int tag_unhandled_key_event_manager = 2131362146;
        public static int tag_unhandled_key_listeners = 2131362147;
        public static int text = 2131362149;
        public static int text2 = 2131362150;
        public static int time = 2131362154;
        public static int title = 2131362155;
        public static int view_tree_lifecycle_owner = 2131362171;
        public static int view_tree_saved_state_registry_owner = 2131362173;
        public static int view_tree_view_model_store_owner = 2131362174;
        public static int visible_removing_fragment_view_tag = 2131362176;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427333;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558434;
        public static int notification_action = 2131558437;
        public static int notification_action_tombstone = 2131558438;
        public static int notification_template_custom_big = 2131558439;
        public static int notification_template_icon_group = 2131558440;
        public static int notification_template_part_chronometer = 2131558441;
        public static int notification_template_part_time = 2131558442;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131755110;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131820781;
        public static int TextAppearance_Compat_Notification_Info = 2131820782;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820783;
        public static int TextAppearance_Compat_Notification_Time = 2131820784;
        public static int TextAppearance_Compat_Notification_Title = 2131820785;
        public static int Widget_Compat_NotificationActionContainer = 2131820893;
        public static int Widget_Compat_NotificationActionText = 2131820894;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int ColorStateListItem_lStar;
        public static int[] FontFamily;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;
        public static int FragmentContainerView_android_name;
        public static int FragmentContainerView_android_tag;
        public static int Fragment_android_id;
        public static int Fragment_android_name;
        public static int Fragment_android_tag;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;
        public static int[] Fragment = {16842755, 16842960, 16842961};
        public static int[] FragmentContainerView = {16842755, 16842961};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }

        static {
            ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968619, 2130968832};
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_lStar = 2;
            ColorStateListItem_alpha = 3;
            ColorStateListItem_lStar = 4;
            FontFamily = new int[]{2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802};
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamily_fontProviderSystemFontFamily = 6;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            Fragment_android_name = 0;
            Fragment_android_id = 1;
            Fragment_android_tag = 2;
            FragmentContainerView_android_name = 0;
            FragmentContainerView_android_tag = 1;
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }

    private R() {
    }
}
