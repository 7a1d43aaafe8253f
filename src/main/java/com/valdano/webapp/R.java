package com.valdano.webapp;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f050039;
        public static int navy = 0x7f050046;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;
        public static int launch_url = 0x7f0d002a;

        private string() {}
    }

    public static final class style {
        public static int Theme_PoolLive = 0x7f0e010b;

        private style() {}
    }
}
