package dev.qualatia.companion.app;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;
        public static int scan_prompt = 2131427420;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dimo_app_icon = 2130968577;
        public static int ic_brand_github = 2130968578;
        public static int ic_brand_google = 2130968579;
        public static int ic_launcher_foreground_inset = 2130968586;
        public static int logo_dark = 2130968587;
        public static int logo_light = 2130968588;
        public static int scan_frame = 2130968602;
        public static int img_dimo_avatar_default = 2130968603;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130837512;
        public static int ink = 2130837513;
        public static int paper = 2130837516;
        public static int signal = 2130837517;
        public static int zxing_possible_result_points = 2130837524;
        public static int zxing_status_text = 2130837526;
        public static int zxing_viewfinder_laser = 2130837528;
        public static int zxing_viewfinder_mask = 2130837529;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;
    }

    public static final class font {
        private font() {
        }

        public static int ibmplexmono_regular = 2131034112;
        public static int ibmplexsansmedium = 2131034113;
        public static int ibmplexsansregular = 2131034114;
        public static int ibmplexsanssemibold = 2131034115;
    }

    public static final class layout {
        private layout() {
        }

        public static int zxing_barcode_scanner = 2131230731;
    }

    public static final class xml {
        private xml() {
        }

        public static int update_file_paths = 2131623937;
    }

    public static final class id {
        private id() {
        }

        public static int zxing_barcode_surface = 2131099747;
        public static int zxing_status_view = 2131099756;
        public static int zxing_viewfinder_view = 2131099757;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_QualatiaCompanion = 2131492874;
    }
}
