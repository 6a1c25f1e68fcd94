package ro.renvarex.qrsend;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 2131099742;

        private drawable() {}
    }

    public static final class string {
        public static int about = 2131427355;
        public static int about_body = 2131427356;
        public static int about_title = 2131427357;
        public static int app_name = 2131427359;
        public static int app_tagline = 2131427360;
        public static int app_version = 2131427361;
        public static int bp_camera_busy = 2131427362;
        public static int bp_camera_configuration_error = 2131427363;
        public static int bp_camera_diagnostics = 2131427364;
        public static int bp_camera_focus_error = 2131427365;
        public static int bp_camera_focus_focused = 2131427366;
        public static int bp_camera_focus_focusing = 2131427367;
        public static int bp_camera_focus_not_focused = 2131427368;
        public static int bp_camera_focus_outside = 2131427369;
        public static int bp_camera_focus_reacquiring = 2131427370;
        public static int bp_camera_focus_ready = 2131427371;
        public static int bp_camera_focus_unsupported = 2131427372;
        public static int bp_camera_frame_error = 2131427373;
        public static int bp_camera_hint_border = 2131427374;
        public static int bp_camera_hint_glare = 2131427375;
        public static int bp_camera_hint_position = 2131427376;
        public static int bp_camera_hint_steady = 2131427377;
        public static int bp_camera_no_compatible = 2131427378;
        public static int bp_camera_permission = 2131427379;
        public static int bp_camera_start_error = 2131427380;
        public static int bp_camera_unavailable = 2131427381;
        public static int browser_unavailable = 2131427382;
        public static int camera_checking = 2131427390;
        public static int camera_description = 2131427391;
        public static int camera_details_hide = 2131427392;
        public static int camera_details_hint = 2131427393;
        public static int camera_details_show = 2131427394;
        public static int camera_permission = 2131427395;
        public static int camera_zoom = 2131427396;
        public static int cancel = 2131427397;
        public static int choose_file = 2131427398;
        public static int close = 2131427399;
        public static int compose_hint = 2131427400;
        public static int compose_title = 2131427401;
        public static int continue_send = 2131427402;
        public static int density_balanced = 2131427403;
        public static int density_dense = 2131427404;
        public static int density_heading = 2131427405;
        public static int density_help = 2131427406;
        public static int density_robust = 2131427407;
        public static int display_rate = 2131427408;
        public static int display_rate_description = 2131427409;
        public static int file_saved = 2131427410;
        public static int files_section = 2131427411;
        public static int focus_check = 2131427412;
        public static int footer = 2131427413;
        public static int foreign_transfer = 2131427414;
        public static int frame_progress = 2131427415;
        public static int home = 2131427416;
        public static int home_intro = 2131427417;
        public static int home_title = 2131427418;
        public static int integrity_explanation = 2131427419;
        public static int integrity_pending = 2131427420;
        public static int integrity_retry = 2131427421;
        public static int integrity_verified = 2131427422;
        public static int io_open_read = 2131427423;
        public static int io_open_write = 2131427424;
        public static int io_read_denied = 2131427425;
        public static int io_read_failed = 2131427426;
        public static int io_too_large = 2131427427;
        public static int io_write_denied = 2131427428;
        public static int io_write_failed = 2131427429;
        public static int last_received = 2131427430;
        public static int launcher_name = 2131427431;
        public static int load_error = 2131427432;
        public static int memory_notice = 2131427433;
        public static int message_filename = 2131427434;
        public static int mode_color4 = 2131427435;
        public static int mode_color8 = 2131427436;
        public static int mode_heading = 2131427437;
        public static int mode_help = 2131427438;
        public static int mode_legacy = 2131427439;
        public static int mode_mono = 2131427440;
        public static int new_transfer = 2131427441;
        public static int new_transfer_message = 2131427442;
        public static int new_transfer_title = 2131427443;
        public static int offline_badge = 2131427444;
        public static int open_camera = 2131427445;
        public static int open_last_file = 2131427446;
        public static int pause_send = 2131427447;
        public static int prepare = 2131427448;
        public static int prepare_error = 2131427449;
        public static int preparing_frame = 2131427450;
        public static int preview_empty = 2131427451;
        public static int preview_heading = 2131427452;
        public static int preview_image_description = 2131427453;
        public static int preview_image_failed = 2131427454;
        public static int preview_save_hint = 2131427455;
        public static int preview_truncated = 2131427456;
        public static int preview_unavailable = 2131427457;
        public static int preview_unsupported = 2131427458;
        public static int privacy = 2131427459;
        public static int privacy_body = 2131427460;
        public static int privacy_online = 2131427461;
        public static int privacy_title = 2131427462;
        public static int privacy_url = 2131427463;
        public static int processing = 2131427464;
        public static int qr_description = 2131427465;
        public static int receive_another = 2131427466;
        public static int receive_auto = 2131427467;
        public static int receive_card_hint = 2131427468;
        public static int receive_card_title = 2131427469;
        public static int receive_help = 2131427470;
        public static int receive_instructions = 2131427471;
        public static int receive_progress = 2131427472;
        public static int receive_rate = 2131427473;
        public static int receive_section = 2131427474;
        public static int receive_title = 2131427475;
        public static int render_error = 2131427476;
        public static int result_rate = 2131427477;
        public static int result_summary = 2131427478;
        public static int result_title = 2131427479;
        public static int resume_receive = 2131427480;
        public static int resume_send = 2131427481;
        public static int retry = 2131427482;
        public static int save_error = 2131427483;
        public static int save_file = 2131427484;
        public static int saved_status = 2131427485;
        public static int saving_file = 2131427486;
        public static int send_card_hint = 2131427488;
        public static int send_card_title = 2131427489;
        public static int send_instructions = 2131427490;
        public static int send_onward = 2131427491;
        public static int send_section = 2131427492;
        public static int send_stop_hint = 2131427493;
        public static int send_summary = 2131427494;
        public static int send_title = 2131427495;
        public static int settings_hide = 2131427496;
        public static int settings_show = 2131427497;
        public static int settings_summary = 2131427498;
        public static int small_color_warning = 2131427499;
        public static int start_send = 2131427500;
        public static int tap_to_focus = 2131427502;
        public static int unsaved = 2131427503;
        public static int waiting_fragments = 2131427504;
        public static int waiting_transfer = 2131427505;
        public static int write_text = 2131427506;

        private string() {}
    }

    public static final class style {
        public static int Theme_QrSend = 2131493129;

        private style() {}
    }
}
