package androidx.fragment;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int fragment_container_view_tag = 0x7f07014a;
        public static int special_effects_controller_view_tag = 0x7f07014b;
    }
}
