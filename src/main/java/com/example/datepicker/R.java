package com.example.datepicker;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165259;
        public static final int activity_vertical_margin = 2131165260;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230996;
        public static final int wheel_bg = 2131231340;
        public static final int wheel_val = 2131231341;

        private drawable() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131755049;
        public static final int app_name = 2131755057;
        public static final int hello_world = 2131755183;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131820550;
        public static final int AppTheme = 2131820551;

        private style() {
        }
    }
}
