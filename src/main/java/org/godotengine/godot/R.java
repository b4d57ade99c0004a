package org.godotengine.godot;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static int text_edit_height = 0x7f050000;
    }

    public static final class id {
        private id() {}

        public static int godot_fragment_container = 0x7f0700f4;
    }
}
