package id.tallefen.studio;

public final class R {
    public static final class drawable {
        public static int studio_icon = 0x7f010000;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security = 0x7f030000;
        private xml() {}
    }

    private R() {}
}
