package pl.torsatra.kody;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
        public static int scan_back = 0x7f020001;
        public static int scan_camera_unavailable = 0x7f020002;
        public static int scan_hint = 0x7f020003;
        public static int scan_no_camera_permission = 0x7f020004;
        public static int scan_title = 0x7f020005;
        public static int torch_off = 0x7f020006;
        public static int torch_on = 0x7f020007;
    }

    public static final class style {
        private style() {}
        public static int WOTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f040000;
    }
}
