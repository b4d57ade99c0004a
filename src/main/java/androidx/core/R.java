package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int accessibility_custom_action_0 = 0x7f07012a;
        public static int accessibility_custom_action_1 = 0x7f07012b;
        public static int accessibility_custom_action_2 = 0x7f07012c;
        public static int accessibility_custom_action_3 = 0x7f07012d;
        public static int accessibility_custom_action_4 = 0x7f07012e;
        public static int accessibility_custom_action_5 = 0x7f07012f;
        public static int accessibility_custom_action_6 = 0x7f070130;
        public static int accessibility_custom_action_7 = 0x7f070131;
        public static int accessibility_custom_action_8 = 0x7f070132;
        public static int accessibility_custom_action_9 = 0x7f070133;
        public static int accessibility_custom_action_10 = 0x7f070134;
        public static int accessibility_custom_action_11 = 0x7f070135;
        public static int accessibility_custom_action_12 = 0x7f070136;
        public static int accessibility_custom_action_13 = 0x7f070137;
        public static int accessibility_custom_action_14 = 0x7f070138;
        public static int accessibility_custom_action_15 = 0x7f070139;
        public static int accessibility_custom_action_16 = 0x7f07013a;
        public static int accessibility_custom_action_17 = 0x7f07013b;
        public static int accessibility_custom_action_18 = 0x7f07013c;
        public static int accessibility_custom_action_19 = 0x7f07013d;
        public static int accessibility_custom_action_20 = 0x7f07013e;
        public static int accessibility_custom_action_21 = 0x7f07013f;
        public static int accessibility_custom_action_22 = 0x7f070140;
        public static int accessibility_custom_action_23 = 0x7f070141;
        public static int accessibility_custom_action_24 = 0x7f070142;
        public static int accessibility_custom_action_25 = 0x7f070143;
        public static int accessibility_custom_action_26 = 0x7f070144;
        public static int accessibility_custom_action_27 = 0x7f070145;
        public static int accessibility_custom_action_28 = 0x7f070146;
        public static int accessibility_custom_action_29 = 0x7f070147;
        public static int accessibility_custom_action_30 = 0x7f070148;
        public static int accessibility_custom_action_31 = 0x7f070149;
    }
}
