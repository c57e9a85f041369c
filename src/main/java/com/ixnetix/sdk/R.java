package com.ixnetix.sdk;

public final class R {

    public static final class attr {
        public static final int adSize = 2130837504;
        public static final int adSizes = 2130837505;
        public static final int adUnitId = 2130837506;
        public static final int buttonSize = 2130837507;
        public static final int circleCrop = 2130837508;
        public static final int colorScheme = 2130837509;
        public static final int font = 2130837511;
        public static final int fontProviderAuthority = 2130837512;
        public static final int fontProviderCerts = 2130837513;
        public static final int fontProviderFetchStrategy = 2130837514;
        public static final int fontProviderFetchTimeout = 2130837515;
        public static final int fontProviderPackage = 2130837516;
        public static final int fontProviderQuery = 2130837517;
        public static final int fontStyle = 2130837518;
        public static final int fontWeight = 2130837519;
        public static final int imageAspectRatio = 2130837520;
        public static final int imageAspectRatioAdjust = 2130837521;
        public static final int scopeUris = 2130837548;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;

        private bool() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968576;
        public static final int common_google_signin_btn_text_dark_default = 2130968577;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968578;
        public static final int common_google_signin_btn_text_dark_focused = 2130968579;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968580;
        public static final int common_google_signin_btn_text_light = 2130968581;
        public static final int common_google_signin_btn_text_light_default = 2130968582;
        public static final int common_google_signin_btn_text_light_disabled = 2130968583;
        public static final int common_google_signin_btn_text_light_focused = 2130968584;
        public static final int common_google_signin_btn_text_light_pressed = 2130968585;
        public static final int common_google_signin_btn_tint = 2130968586;
        public static final int notification_action_color_filter = 2130968590;
        public static final int notification_icon_bg_color = 2130968592;
        public static final int notification_material_background_media_default_color = 2130968593;
        public static final int primary_text_default_material_dark = 2130968594;
        public static final int ripple_material_light = 2130968595;
        public static final int secondary_text_default_material_dark = 2130968596;
        public static final int secondary_text_default_material_light = 2130968597;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034114;
        public static final int compat_button_inset_vertical_material = 2131034115;
        public static final int compat_button_padding_horizontal_material = 2131034116;
        public static final int compat_button_padding_vertical_material = 2131034117;
        public static final int compat_control_corner_material = 2131034118;
        public static final int notification_action_icon_size = 2131034125;
        public static final int notification_action_text_size = 2131034126;
        public static final int notification_big_circle_margin = 2131034127;
        public static final int notification_content_margin_start = 2131034128;
        public static final int notification_large_icon_height = 2131034129;
        public static final int notification_large_icon_width = 2131034130;
        public static final int notification_main_column_padding_top = 2131034131;
        public static final int notification_media_narrow_margin = 2131034132;
        public static final int notification_right_icon_size = 2131034133;
        public static final int notification_right_side_padding_top = 2131034134;
        public static final int notification_small_icon_background_padding = 2131034135;
        public static final int notification_small_icon_size_as_large = 2131034136;
        public static final int notification_subtext_size = 2131034137;
        public static final int notification_top_pad = 2131034138;
        public static final int notification_top_pad_large_text = 2131034139;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099689;
        public static final int common_google_signin_btn_icon_dark = 2131099690;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099691;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099692;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099693;
        public static final int common_google_signin_btn_icon_disabled = 2131099694;
        public static final int common_google_signin_btn_icon_light = 2131099695;
        public static final int common_google_signin_btn_icon_light_focused = 2131099696;
        public static final int common_google_signin_btn_icon_light_normal = 2131099697;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099698;
        public static final int common_google_signin_btn_text_dark = 2131099699;
        public static final int common_google_signin_btn_text_dark_focused = 2131099700;
        public static final int common_google_signin_btn_text_dark_normal = 2131099701;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099702;
        public static final int common_google_signin_btn_text_disabled = 2131099703;
        public static final int common_google_signin_btn_text_light = 2131099704;
        public static final int common_google_signin_btn_text_light_focused = 2131099705;
        public static final int common_google_signin_btn_text_light_normal = 2131099706;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099707;
        public static final int googleg_disabled_color_18 = 2131099740;
        public static final int googleg_standard_color_18 = 2131099741;
        public static final int notification_action_background = 2131099795;
        public static final int notification_bg = 2131099796;
        public static final int notification_bg_low = 2131099797;
        public static final int notification_bg_low_normal = 2131099798;
        public static final int notification_bg_low_pressed = 2131099799;
        public static final int notification_bg_normal = 2131099800;
        public static final int notification_bg_normal_pressed = 2131099801;
        public static final int notification_icon_background = 2131099802;
        public static final int notification_template_icon_bg = 2131099803;
        public static final int notification_template_icon_low_bg = 2131099804;
        public static final int notification_tile_bg = 2131099805;
        public static final int notify_panel_notification_icon_bg = 2131099806;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165187;
        public static final int action_container = 2131165188;
        public static final int action_divider = 2131165189;
        public static final int action_image = 2131165190;
        public static final int action_text = 2131165191;
        public static final int actions = 2131165192;
        public static final int adjust_height = 2131165193;
        public static final int adjust_width = 2131165194;
        public static final int async = 2131165196;
        public static final int auto = 2131165197;
        public static final int blocking = 2131165198;
        public static final int cancel_action = 2131165204;
        public static final int chronometer = 2131165219;
        public static final int dark = 2131165224;
        public static final int end_padder = 2131165228;
        public static final int forever = 2131165234;
        public static final int icon = 2131165236;
        public static final int icon_group = 2131165237;
        public static final int icon_only = 2131165238;
        public static final int info = 2131165242;
        public static final int italic = 2131165243;
        public static final int light = 2131165245;
        public static final int line1 = 2131165246;
        public static final int line3 = 2131165247;
        public static final int media_actions = 2131165255;
        public static final int none = 2131165257;
        public static final int normal = 2131165258;
        public static final int notification_background = 2131165259;
        public static final int notification_main_column = 2131165260;
        public static final int notification_main_column_container = 2131165261;
        public static final int right_icon = 2131165271;
        public static final int right_side = 2131165272;
        public static final int standard = 2131165276;
        public static final int status_bar_latest_event_content = 2131165278;
        public static final int text = 2131165283;
        public static final int text2 = 2131165284;
        public static final int time = 2131165285;
        public static final int title = 2131165286;
        public static final int wide = 2131165291;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int google_play_services_version = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230723;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296264;
        public static final int notification_action_tombstone = 2131296265;
        public static final int notification_media_action = 2131296266;
        public static final int notification_media_cancel_action = 2131296267;
        public static final int notification_template_big_media = 2131296268;
        public static final int notification_template_big_media_custom = 2131296269;
        public static final int notification_template_big_media_narrow = 2131296270;
        public static final int notification_template_big_media_narrow_custom = 2131296271;
        public static final int notification_template_custom_big = 2131296272;
        public static final int notification_template_icon_group = 2131296273;
        public static final int notification_template_lines_media = 2131296274;
        public static final int notification_template_media = 2131296275;
        public static final int notification_template_media_custom = 2131296276;
        public static final int notification_template_part_chronometer = 2131296277;
        public static final int notification_template_part_time = 2131296278;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131427394;
        public static final int common_google_play_services_enable_button = 2131427395;
        public static final int common_google_play_services_enable_text = 2131427396;
        public static final int common_google_play_services_enable_title = 2131427397;
        public static final int common_google_play_services_install_button = 2131427398;
        public static final int common_google_play_services_install_text = 2131427399;
        public static final int common_google_play_services_install_title = 2131427400;
        public static final int common_google_play_services_notification_channel_name = 2131427401;
        public static final int common_google_play_services_notification_ticker = 2131427402;
        public static final int common_google_play_services_unknown_issue = 2131427403;
        public static final int common_google_play_services_unsupported_text = 2131427404;
        public static final int common_google_play_services_update_button = 2131427405;
        public static final int common_google_play_services_update_text = 2131427406;
        public static final int common_google_play_services_update_title = 2131427407;
        public static final int common_google_play_services_updating_text = 2131427408;
        public static final int common_google_play_services_wear_update_text = 2131427409;
        public static final int common_open_on_phone = 2131427410;
        public static final int common_signin_button_text = 2131427411;
        public static final int common_signin_button_text_long = 2131427412;
        public static final int fcm_fallback_notification_channel_label = 2131427414;
        public static final int s1 = 2131427432;
        public static final int s2 = 2131427433;
        public static final int s3 = 2131427434;
        public static final int s4 = 2131427435;
        public static final int s5 = 2131427436;
        public static final int s6 = 2131427437;
        public static final int s7 = 2131427438;
        public static final int status_bar_notification_info_overflow = 2131427439;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131492866;
        public static final int TextAppearance_Compat_Notification_Info = 2131492867;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131492868;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131492869;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492870;
        public static final int TextAppearance_Compat_Notification_Media = 2131492871;
        public static final int TextAppearance_Compat_Notification_Time = 2131492872;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131492873;
        public static final int TextAppearance_Compat_Notification_Title = 2131492874;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131492875;
        public static final int Theme_IAPTheme = 2131492876;
        public static final int Widget_Compat_NotificationActionContainer = 2131492877;
        public static final int Widget_Compat_NotificationActionText = 2131492878;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095,
                R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = new int[]{
                R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }

    private R() {
    }
}
