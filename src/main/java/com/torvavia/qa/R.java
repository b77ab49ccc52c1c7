package com.torvavia.qa;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
    }
    public static final class style {
        private style() {}
        public static int Theme_FiniteQA = 0x7f10010f;
    }
}
