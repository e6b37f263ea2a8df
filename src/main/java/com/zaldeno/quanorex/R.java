package com.zaldeno.quanorex;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099727;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230922;
        public static int ic_launcher_foreground = 2131230923;
        public static int splash = 2131231002;

        private drawable() {
        }
    }

    public static final class font {
        public static int luckiestguy = 2131296256;

        private font() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131623964;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_app_id = 2131886107;
        public static int app_name = 2131886109;
        public static int custom_url_scheme = 2131886136;
        public static int gcm_defaultSenderId = 2131886196;
        public static int google_api_key = 2131886197;
        public static int google_app_id = 2131886198;
        public static int google_crash_reporting_api_key = 2131886199;
        public static int google_storage_bucket = 2131886200;
        public static int package_name = 2131886255;
        public static int project_id = 2131886369;
        public static int title_activity_main = 2131886379;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951621;
        public static int AppTheme_NoActionBar = 2131951622;
        public static int AppTheme_NoActionBarLaunch = 2131951623;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132148225;
        public static int file_paths = 2132148226;

        private xml() {
        }
    }
}
