package com.ellato.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050047;
        public static int notification_accent = 0x7f050054;
        public static int shell_white = 0x7f050065;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_logo = 0x7f07004f;
        public static int dialog_card = 0x7f07006d;
        public static int ic_stat_ellato = 0x7f070076;
        public static int ic_stat_unread = 0x7f070077;
        public static int pill_primary = 0x7f070086;
        public static int splash_icon = 0x7f070087;
    }

    public static final class id {
        private id() {}

        public static int update_download = 0x7f0800c7;
        public static int update_later = 0x7f0800c8;
        public static int webview_update_action = 0x7f0800d1;
        public static int webview_update_retry = 0x7f0800d2;
        public static int webview_update_title = 0x7f0800d3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int update_notice = 0x7f0b002f;
        public static int webview_update = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class raw {
        private raw() {}

        public static int good_vibe = 0x7f0d0001;
        public static int the_bell = 0x7f0d0002;
        public static int were_open = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0037;
        public static int gcm_defaultSenderId = 0x7f0e003c;
        public static int google_api_key = 0x7f0e003d;
        public static int google_app_id = 0x7f0e003e;
        public static int google_crash_reporting_api_key = 0x7f0e003f;
        public static int google_storage_bucket = 0x7f0e0040;
        public static int notification_channel_default = 0x7f0e0042;
        public static int notification_channel_good_vibe = 0x7f0e0043;
        public static int notification_channel_system = 0x7f0e0044;
        public static int notification_channel_the_bell = 0x7f0e0045;
        public static int notification_channel_were_open = 0x7f0e0046;
        public static int package_name = 0x7f0e0047;
        public static int project_id = 0x7f0e0048;
        public static int title_activity_main = 0x7f0e004b;
        public static int unread_badge_text = 0x7f0e004c;
        public static int unread_channel_name = 0x7f0e004d;
        public static int update_download = 0x7f0e004e;
        public static int update_later = 0x7f0e004f;
        public static int update_title = 0x7f0e0050;
        public static int webview_update_action = 0x7f0e0051;
        public static int webview_update_body = 0x7f0e0052;
        public static int webview_update_retry = 0x7f0e0053;
        public static int webview_update_title = 0x7f0e0054;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
