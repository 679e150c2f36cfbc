package com.velvodor.fenster;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int scaleType = 2130969000;

        private attr() {
        }
    }

    public static final class color {
        public static final int fen__default_bg = 2131099765;
        public static final int translucid = 2131099845;
        public static final int white_60 = 2131099849;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fen__chapter_progress = 2131165360;
        public static final int fen__hecto_margin = 2131165361;
        public static final int fen__media_controller_bottom_margin = 2131165362;
        public static final int fen__media_controller_button_height = 2131165363;
        public static final int fen__media_controller_button_width = 2131165364;
        public static final int fen__media_controller_free_space_height = 2131165365;
        public static final int fen__media_controller_seekbar_height = 2131165366;
        public static final int fen__media_controller_seekbar_width = 2131165367;
        public static final int fen__media_controller_text_size = 2131165368;
        public static final int fen__media_controller_top_margin = 2131165369;
        public static final int fen__padding_extra_large = 2131165370;
        public static final int fen__padding_medium = 2131165371;
        public static final int fen__padding_none = 2131165372;
        public static final int fen__padding_small = 2131165373;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int fen__ic_action_bulb = 2131230930;
        public static final int fen__ic_action_music_2 = 2131230931;
        public static final int video_play_pause = 2131231331;

        private drawable() {
        }
    }

    public static final class id {
        public static final int crop = 2131296358;
        public static final int fen__media_controller_bottom_area = 2131296398;
        public static final int fen__media_controller_brightness = 2131296399;
        public static final int fen__media_controller_controls = 2131296400;
        public static final int fen__media_controller_loading_view = 2131296401;
        public static final int fen__media_controller_next = 2131296402;
        public static final int fen__media_controller_pause = 2131296403;
        public static final int fen__media_controller_previous = 2131296404;
        public static final int fen__media_controller_progress = 2131296405;
        public static final int fen__media_controller_time = 2131296406;
        public static final int fen__media_controller_time_current = 2131296407;
        public static final int fen__media_controller_volume = 2131296408;
        public static final int fen__play_gesture_controller = 2131296409;
        public static final int fen__play_gesture_horizontal_seekbar = 2131296410;
        public static final int fen__play_gesture_vertical_seekbar = 2131296411;
        public static final int fen__play_video_controller = 2131296412;
        public static final int fen__play_video_loading = 2131296413;
        public static final int fen__play_video_texture = 2131296414;
        public static final int ivVideoBlur = 2131296533;
        public static final int media_controller_bottom_root = 2131296585;
        public static final int media_controller_controls_root = 2131296586;
        public static final int media_controller_gestures_area = 2131296587;
        public static final int media_controller_root = 2131296588;
        public static final int media_controller_touch_root = 2131296589;
        public static final int scaleToFit = 2131296689;
        public static final int spiVideoProgress = 2131296769;

        private id() {
        }
    }

    public static final class layout {
        public static final int fen__fragment_fenster_gesture = 2131492963;
        public static final int fen__fragment_fenster_video = 2131492964;
        public static final int fen__view_loading = 2131492965;
        public static final int fen__view_media_controller = 2131492966;
        public static final int fen__view_simple_media_controller = 2131492967;

        private layout() {
        }
    }

    public static final class string {
        public static final int fen__app_name = 2131755160;
        public static final int fen__play_error_message = 2131755161;
        public static final int fen__play_progressive_error_message = 2131755162;

        private string() {
        }
    }

    public static final class style {
        public static final int MediaButton = 2131820750;
        public static final int MediaButton_Next = 2131820751;
        public static final int MediaButton_Play = 2131820752;
        public static final int MediaButton_Previous = 2131820753;
        public static final int MediaText = 2131820754;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FensterVideoView = {R.attr.scaleType};
        public static final int FensterVideoView_scaleType = 0;

        private styleable() {
        }
    }
}
