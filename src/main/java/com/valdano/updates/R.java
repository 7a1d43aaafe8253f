package com.valdano.updates;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int plg_update_paths = 2131886081;

        private xml() {
        }
    }
}
