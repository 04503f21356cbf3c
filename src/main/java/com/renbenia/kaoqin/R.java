package com.renbenia.kaoqin;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_background = 2131034145;
        public static int brand_border = 2131034146;
        public static int brand_primary = 2131034147;
        public static int brand_primary_dark = 2131034148;
        public static int brand_surface = 2131034149;
        public static int brand_surface_alt = 2131034150;
        public static int brand_text_primary = 2131034151;
        public static int brand_text_secondary = 2131034152;
        public static int camera_background = 2131034163;
        public static int camera_scrim = 2131034164;
        public static int media_badge_idle = 2131034187;
        public static int progress_track = 2131034198;
        public static int shortcut_background = 2131034205;
        public static int system_bar_login_bottom = 2131034212;
        public static int system_bar_login_top = 2131034213;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_camera_capture_inner = 2131165264;
        public static int bg_camera_capture_outer = 2131165265;
        public static int bg_camera_capture_video_inner = 2131165266;
        public static int bg_camera_mode_chip = 2131165267;
        public static int bg_camera_recording_inner = 2131165268;
        public static int bg_camera_top_button = 2131165269;
        public static int bg_camera_watermark_panel = 2131165270;
        public static int bg_media_item = 2131165271;
        public static int bg_picker_action_disabled = 2131165272;
        public static int bg_picker_action_enabled = 2131165273;
        public static int bg_picker_badge = 2131165274;
        public static int bg_picker_badge_active = 2131165275;
        public static int bg_picker_chip = 2131165276;
        public static int ic_notification_icon = 2131165291;
        public static int push = 2131165305;
        public static int push_small = 2131165306;
        public static int shortcut_legacy_background = 2131165307;
        public static int splash = 2131165308;
    }

    public static final class id {
        private id() {
        }

        public static int app_root = 2131230781;
        public static int camera_capture_button = 2131230787;
        public static int camera_capture_inner = 2131230788;
        public static int camera_capture_root = 2131230789;
        public static int camera_captured_count = 2131230790;
        public static int camera_close = 2131230791;
        public static int camera_done = 2131230792;
        public static int camera_loading_layout = 2131230793;
        public static int camera_loading_text = 2131230794;
        public static int camera_mode_photo = 2131230795;
        public static int camera_mode_switch = 2131230796;
        public static int camera_mode_video = 2131230797;
        public static int camera_overlay = 2131230798;
        public static int camera_preview = 2131230799;
        public static int camera_recording_timer = 2131230800;
        public static int camera_switch = 2131230801;
        public static int camera_watermark_preview = 2131230802;
        public static int media_picker_back = 2131230844;
        public static int media_picker_badge = 2131230845;
        public static int media_picker_done = 2131230846;
        public static int media_picker_empty = 2131230847;
        public static int media_picker_grid = 2131230848;
        public static int media_picker_loading = 2131230849;
        public static int media_picker_root = 2131230850;
        public static int media_picker_thumb = 2131230851;
        public static int media_picker_title = 2131230852;
        public static int media_picker_type_chip = 2131230853;
        public static int page_progress = 2131230865;
        public static int web_view = 2131230934;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_camera_capture = 2131427356;
        public static int activity_launcher = 2131427357;
        public static int activity_media_picker = 2131427358;
        public static int item_media_picker = 2131427362;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_maskable = 2131492865;
    }

    public static final class raw {
        private raw() {
        }

        public static int web_app_manifest = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int back_to_exit = 2131623965;
        public static int button_back = 2131623966;
        public static int button_close = 2131623967;
        public static int camera_captured_count = 2131623975;
        public static int camera_done = 2131623976;
        public static int camera_empty_done = 2131623977;
        public static int camera_failed = 2131623978;
        public static int camera_loading = 2131623979;
        public static int camera_mode_photo = 2131623980;
        public static int camera_mode_video = 2131623981;
        public static int camera_permission_required = 2131623982;
        public static int camera_processing = 2131623983;
        public static int camera_switch = 2131623984;
        public static int camera_title = 2131623985;
        public static int camera_video_failed = 2131623986;
        public static int camera_video_processing = 2131623987;
        public static int choose_image = 2131623988;
        public static int download_failed = 2131623989;
        public static int download_start = 2131623990;
        public static int file_provider_authority = 2131623991;
        public static int launcher_name = 2131623992;
        public static int location_permission_required = 2131623993;
        public static int media_permission_required = 2131623994;
        public static int network_failed = 2131623995;
        public static int open_link_failed = 2131623996;
        public static int picker_done = 2131623997;
        public static int picker_done_count = 2131623998;
        public static int picker_empty_image = 2131623999;
        public static int picker_empty_video = 2131624000;
        public static int picker_label_video = 2131624001;
        public static int picker_loading = 2131624002;
        public static int picker_no_selection = 2131624003;
        public static int picker_open_failed = 2131624004;
        public static int picker_title_image = 2131624005;
        public static int picker_title_video = 2131624006;
        public static int start_url = 2131624008;
        public static int update_open_failed = 2131624010;
        public static int update_url_invalid = 2131624011;
        public static int watermark_coordinate_prefix = 2131624012;
        public static int watermark_location_prefix = 2131624013;
        public static int watermark_location_unknown = 2131624014;
        public static int watermark_time_prefix = 2131624015;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_YuanyuanAttendance = 2131689738;
    }

    public static final class xml {
        private xml() {
        }

        public static int filepaths = 2131820544;
        public static int shortcuts = 2131820545;
    }
}
