package com.quavelia.maps;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060006;
        public static int ic_launcher_foreground = 0x7f060007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Maps = 0x7f0c000a;
        private style() {}
    }
}
