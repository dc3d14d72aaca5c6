package com.telvenix.oboi;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130771968;
        public static int w_bg = 2130771969;
        public static int wp_thumb = 2130771970;
    }

    public static final class id {
        private id() {}

        public static int w_icon = 2130837504;
        public static int w_place = 2130837505;
        public static int w_root = 2130837506;
        public static int w_temp = 2130837507;
        public static int w_text = 2130837508;
    }

    public static final class layout {
        private layout() {}

        public static int w_pogoda = 2130903040;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
        public static int w_pogoda = 2130968577;
        public static int w_pogoda_desc = 2130968578;
        public static int wp_desc = 2130968579;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131034112;
    }

    public static final class xml {
        private xml() {}

        public static int w_pogoda_info = 2131099648;
        public static int wallpaper = 2131099649;
    }
}
