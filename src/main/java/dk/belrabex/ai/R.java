package dk.belrabex.ai;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_g82_launcher = 0x7f040006;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_BelraBexAI = 0x7f09000a;
        private style() {}
    }
}
