package com.cyrebex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int ink = 2131034177;

        public static int paper = 2131034192;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165298;

        public static int ic_launcher_foreground = 2131165299;

        public static int ic_launcher_monochrome = 2131165300;

        public static int ic_splash_mark = 2131165301;

        public static int dama_logo = 2131165302;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
    }

    public static final class style {
        private style() {}

        public static int Theme_CYREBEX = 2131624206;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131755008;
    }
}
