package dev.zalvalio.invited.v1;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131099654;
        public static int zalvalio_brand_monochrome = 2131099655;
        public static int zalvalio_splash_mark = 2131099656;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int zalvalio_brand_icon = 2131361792;
    }

    public static final class string {
        private string() {}
        public static int approved_staging_origin = 2131427329;
        public static int ncs_amap_android_key = 2131427337;
        public static int ncs_amap_notice_sha256 = 2131427338;
        public static int staging_client = 2131427339;
        public static int staging_origin = 2131427340;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;
        public static int StitchLaunch31 = 2131492866;
    }
}
