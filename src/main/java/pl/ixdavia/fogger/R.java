package pl.ixdavia.fogger;

public final class R {
    private R() {
    }

    public static final class anim {
        /**
         * The resource identifier
         */
        public static final int activity_fade_in = 0x7f01000c;
        /**
         * The resource identifier
         */
        public static final int activity_fade_out = 0x7f01000d;

        private anim() {
        }
    }

    public static final class id {
        /**
         * The resource identifier
         */
        public static final int blurLayer = 0x7f090028;
        /**
         * The resource identifier
         */
        public static final int blur_background = 0x7f09002a;
        /**
         * The resource identifier
         */
        public static final int blurredLayers = 0x7f09002b;
        /**
         * The resource identifier
         */
        public static final int drawerBlurBackground = 0x7f09007c;
        /**
         * The resource identifier
         */
        public static final int drawerBlurBackgroundBackground = 0x7f09007d;
        /**
         * The resource identifier
         */
        public static final int window_container = 0x7f09027b;

        private id() {
        }
    }

    public static final class layout {
        /**
         * The resource identifier
         */
        public static final int blur_dialog_container = 0x7f0c0041;
        /**
         * The resource identifier
         */
        public static final int blurred_background_for_drawer = 0x7f0c0042;
        /**
         * The resource identifier
         */
        public static final int image = 0x7f0c006d;

        private layout() {
        }
    }

    public static final class string {
        /**
         * The resource identifier
         */
        public static final int app_name = 0x7f100031;
        /**
         * The resource identifier
         */
        public static final int drawer_content_view_tag = 0x7f10008b;
        /**
         * The resource identifier
         */
        public static final int view_with_drawer_tag = 0x7f100160;

        private string() {
        }
    }

    public static final class style {
        /**
         * The resource identifier
         */
        public static final int BaseDialogAnimation = 0x7f1100c7;
        /**
         * The resource identifier
         */
        public static final int DialogContainer = 0x7f1100cb;

        private style() {
        }
    }
}
