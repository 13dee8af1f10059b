package com.dorrerix.tv;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f050077;
        public static int ic_launcher_tv = 0x7f050067;
        public static int ic_launcher_tv_background = 0x7f050068;
        public static int ic_launcher_tv_foreground = 0x7f050069;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_DorrerixTV = 0x7f0c002f;
    }
}
