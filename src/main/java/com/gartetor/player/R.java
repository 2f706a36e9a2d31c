package com.gartetor.player;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int icon = 0x7f050058;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0e0000;
    }
}
