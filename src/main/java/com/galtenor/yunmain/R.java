package com.galtenor.yunmain;

public final class R {

    public static final class attr {
        public static final int lebian_color = 2130771968;
        public static final int metaButtonBarButtonStyle = 2130771969;
        public static final int metaButtonBarStyle = 2130771970;

        private attr() {
        }
    }

    public static final class bool {
        public static final int tbrest_test = 2130837504;

        private bool() {
        }
    }

    public static final class color {
        public static final int black = 2130903040;
        public static final int black_overlay = 2130903041;
        public static final int blue = 2130903042;
        public static final int colorAccent = 2130903043;
        public static final int colorPrimary = 2130903044;
        public static final int colorPrimaryDark = 2130903045;
        public static final int prilelor_green_17c14e = 2130903046;
        public static final int prilelor_red_ff1800 = 2130903047;
        public static final int prilelor_white_ffffff = 2130903048;
        public static final int key_background_normal = 2130903049;
        public static final int key_background_pressed = 2130903050;
        public static final int white = 2130903051;

        private color() {
        }
    }

    public static final class drawable {
        public static final int prilelor_back_arrow_v2 = 2130968576;
        public static final int prilelor_corners_bg_v2 = 2130968577;
        public static final int prilelor_game_float_icon_v2 = 2130968578;
        public static final int prilelor_login_dropdown_iv_delete_v2 = 2130968579;
        public static final int prilelor_permissiontips_btn = 2130968580;
        public static final int prilelor_update_corners_bg_v2 = 2130968581;
        public static final int download_icon = 2130968582;
        public static final int gray_thumb = 2130968583;
        public static final int gray_track = 2130968584;
        public static final int green_thumb = 2130968585;
        public static final int green_track = 2130968586;
        public static final int ic_benefits = 2130968587;
        public static final int ic_benefits_closed = 2130968588;
        public static final int ic_benefits_disable = 2130968589;
        public static final int ic_benefits_open = 2130968590;
        public static final int ic_cdkey = 2130968591;
        public static final int key_background = 2130968592;
        public static final int lebian_download_cancel = 2130968593;
        public static final int lebian_download_pause = 2130968594;
        public static final int lebian_download_resume = 2130968595;
        public static final int static_splash = 2130968596;
        public static final int thumb = 2130968597;
        public static final int track = 2130968598;
        public static final int unity_static_splash = 2130968599;
        public static final int yun_button_background = 2130968600;
        public static final int yun_dialog_background = 2130968601;
        public static final int yun_float_button_background = 2130968602;
        public static final int yun_loading_01 = 2130968603;
        public static final int yun_loading_02 = 2130968604;
        public static final int yun_loading_03 = 2130968605;
        public static final int yun_loading_04 = 2130968606;
        public static final int yun_loading_05 = 2130968607;
        public static final int yun_loading_06 = 2130968608;
        public static final int yun_loading_anim = 2130968609;
        public static final int yun_main_background_normal = 2130968610;
        public static final int yun_progressbar_background = 2130968611;

        private drawable() {
        }
    }

    public static final class id {
        public static final int audio_opus_mode = 2131034112;
        public static final int audio_opus_mode_switch = 2131034113;
        public static final int auto_mode_switch = 2131034114;
        public static final int auto_test_mode = 2131034115;
        public static final int benefits = 2131034116;
        public static final int benefitsContainer = 2131034117;
        public static final int btn_back = 2131034118;
        public static final int btn_back2 = 2131034119;
        public static final int btn_benefits = 2131034120;
        public static final int btn_full_download = 2131034121;
        public static final int btn_full_download0 = 2131034122;
        public static final int btn_home = 2131034123;
        public static final int btn_home2 = 2131034124;
        public static final int btn_mute = 2131034125;
        public static final int btn_mute2 = 2131034126;
        public static final int btn_playing_download = 2131034127;
        public static final int btn_quality_normal = 2131034128;
        public static final int btn_quality_origin = 2131034129;
        public static final int btn_quality_super = 2131034130;
        public static final int btn_restart_game = 2131034131;
        public static final int btn_upload_file = 2131034132;
        public static final int btn_video_quality = 2131034133;
        public static final int camera_rotation = 2131034134;
        public static final int cancel = 2131034135;
        public static final int container = 2131034136;
        public static final int custom_rtmp_server_addr = 2131034137;
        public static final int prilelor_permissiontips_btn = 2131034138;
        public static final int prilelor_simple_password = 2131034139;
        public static final int prilelor_simple_user = 2131034140;
        public static final int prilelor_update_btn_tv = 2131034141;
        public static final int prilelor_update_cancel_iv = 2131034142;
        public static final int prilelor_update_down_btn = 2131034143;
        public static final int prilelor_update_info_tv = 2131034144;
        public static final int debug_room = 2131034145;
        public static final int destroy_docker_immediately = 2131034146;
        public static final int destroy_docker_immediately_switch = 2131034147;
        public static final int dialog_message = 2131034148;
        public static final int enable_1080p_encoding = 2131034149;
        public static final int enable_h265 = 2131034150;
        public static final int enable_kcp_packet_loss_based_qos_switch = 2131034151;
        public static final int enable_landscape_encoding = 2131034152;
        public static final int enable_low_delay_mode_switch = 2131034153;
        public static final int enable_ui_automation = 2131034154;
        public static final int enable_ui_automation_switch = 2131034155;
        public static final int error_msg = 2131034156;
        public static final int fixed_ip_and_port = 2131034157;
        public static final int fixed_token = 2131034158;
        public static final int fixed_token_switch = 2131034159;
        public static final int fixed_udp = 2131034160;
        public static final int force_disable_data_cache = 2131034161;
        public static final int force_disable_data_cache_switch = 2131034162;
        public static final int force_disable_gl_buffer_data_cache = 2131034163;
        public static final int force_disable_gl_buffer_data_cache_switch = 2131034164;
        public static final int game_dialog_layout = 2131034165;
        public static final int home_package_mm = 2131034166;
        public static final int home_package_mm_switch = 2131034167;
        public static final int imageView = 2131034168;
        public static final int ime_input = 2131034169;
        public static final int input_bitrate = 2131034170;
        public static final int input_chid = 2131034171;
        public static final int input_cloud_id = 2131034172;
        public static final int input_debug_ip = 2131034173;
        public static final int input_old_user_number = 2131034174;
        public static final int input_package_name = 2131034175;
        public static final int input_server_ip = 2131034176;
        public static final int input_server_port = 2131034177;
        public static final int input_uuid = 2131034178;
        public static final int input_video_fps = 2131034179;
        public static final int input_video_iframe = 2131034180;
        public static final int input_yun_game_release_time = 2131034181;
        public static final int input_yun_package_name = 2131034182;
        public static final int iv = 2131034183;
        public static final int iv_activity_bg = 2131034184;
        public static final int iv_activity_ll = 2131034185;
        public static final int iv_callback = 2131034186;
        public static final int iv_logo = 2131034187;
        public static final int kewan_dl_progress_bar = 2131034188;
        public static final int kewan_message_view = 2131034189;
        public static final int kewan_negative_view = 2131034190;
        public static final int kewan_positive_view = 2131034191;
        public static final int lebian_download_ic = 2131034192;
        public static final int lebian_float_dl_message = 2131034193;
        public static final int lebian_float_progress_text = 2131034194;
        public static final int lebian_note_down_stop = 2131034195;
        public static final int lebian_note_down_tv = 2131034196;
        public static final int lebian_note_down_type = 2131034197;
        public static final int lebian_note_download_pb = 2131034198;
        public static final int lebian_note_image = 2131034199;
        public static final int lebian_note_progress_layout = 2131034200;
        public static final int lebian_note_progress_text = 2131034201;
        public static final int lebian_vm_cata_id_account_row_icon = 2131034202;
        public static final int lebian_vm_cata_id_account_row_text = 2131034203;
        public static final int lebian_vm_noti_id_button_0 = 2131034204;
        public static final int lebian_vm_noti_id_button_1 = 2131034205;
        public static final int lebian_vm_noti_id_button_2 = 2131034206;
        public static final int lebian_vm_noti_id_button_3 = 2131034207;
        public static final int lebian_vm_noti_id_button_4 = 2131034208;
        public static final int lebian_vm_noti_id_button_5 = 2131034209;
        public static final int lebian_vm_noti_id_button_6 = 2131034210;
        public static final int lebian_vm_noti_id_button_7 = 2131034211;
        public static final int lebian_vm_noti_id_button_8 = 2131034212;
        public static final int lebian_vm_noti_id_button_9 = 2131034213;
        public static final int lebian_vm_noti_id_button_content_0 = 2131034214;
        public static final int lebian_vm_noti_id_button_content_1 = 2131034215;
        public static final int lebian_vm_noti_id_button_content_2 = 2131034216;
        public static final int lebian_vm_noti_id_button_content_3 = 2131034217;
        public static final int lebian_vm_noti_id_button_content_4 = 2131034218;
        public static final int lebian_vm_noti_id_button_content_5 = 2131034219;
        public static final int lebian_vm_noti_id_button_content_6 = 2131034220;
        public static final int lebian_vm_noti_id_button_content_7 = 2131034221;
        public static final int lebian_vm_noti_id_button_content_8 = 2131034222;
        public static final int lebian_vm_noti_id_button_content_9 = 2131034223;
        public static final int lebian_vm_noti_id_button_leftpadding_0 = 2131034224;
        public static final int lebian_vm_noti_id_button_leftpadding_1 = 2131034225;
        public static final int lebian_vm_noti_id_button_leftpadding_2 = 2131034226;
        public static final int lebian_vm_noti_id_button_leftpadding_3 = 2131034227;
        public static final int lebian_vm_noti_id_button_leftpadding_4 = 2131034228;
        public static final int lebian_vm_noti_id_button_leftpadding_5 = 2131034229;
        public static final int lebian_vm_noti_id_button_leftpadding_6 = 2131034230;
        public static final int lebian_vm_noti_id_button_leftpadding_7 = 2131034231;
        public static final int lebian_vm_noti_id_button_leftpadding_8 = 2131034232;
        public static final int lebian_vm_noti_id_button_leftpadding_9 = 2131034233;
        public static final int lebian_vm_noti_id_button_toppading_0 = 2131034234;
        public static final int lebian_vm_noti_id_button_toppading_1 = 2131034235;
        public static final int lebian_vm_noti_id_button_toppading_2 = 2131034236;
        public static final int lebian_vm_noti_id_button_toppading_3 = 2131034237;
        public static final int lebian_vm_noti_id_button_toppading_4 = 2131034238;
        public static final int lebian_vm_noti_id_button_toppading_5 = 2131034239;
        public static final int lebian_vm_noti_id_button_toppading_6 = 2131034240;
        public static final int lebian_vm_noti_id_button_toppading_7 = 2131034241;
        public static final int lebian_vm_noti_id_button_toppading_8 = 2131034242;
        public static final int lebian_vm_noti_id_button_toppading_9 = 2131034243;
        public static final int lebian_vm_noti_id_fullcontent = 2131034244;
        public static final int lebian_vm_noti_id_origcontent = 2131034245;
        public static final int linearLayout = 2131034246;
        public static final int listView = 2131034247;
        public static final int ll_full_speed_download = 2131034248;
        public static final int local_addr = 2131034249;
        public static final int message = 2131034250;
        public static final int mock_location = 2131034251;
        public static final int mock_location_switch = 2131034252;
        public static final int mywebview = 2131034253;
        public static final int nav_bar = 2131034254;
        public static final int nav_bar2 = 2131034255;
        public static final int new_user_mode = 2131034256;
        public static final int new_user_mode_switch = 2131034257;
        public static final int permissiontips_device_msg = 2131034258;
        public static final int permissiontips_device_title = 2131034259;
        public static final int popuplayout = 2131034260;
        public static final int progress_msg = 2131034261;
        public static final int remote_addr = 2131034262;
        public static final int remote_ime = 2131034263;
        public static final int remote_ime_switch = 2131034264;
        public static final int remote_net_proxy = 2131034265;
        public static final int remote_net_proxy_switch = 2131034266;
        public static final int remote_render = 2131034267;
        public static final int remote_render_switch = 2131034268;
        public static final int rl_full_speed_download = 2131034269;
        public static final int scroll_toggle = 2131034270;
        public static final int scroll_view = 2131034271;
        public static final int set_bitrate = 2131034272;
        public static final int set_old_user_number = 2131034273;
        public static final int set_request_chid = 2131034274;
        public static final int set_request_cloud_id = 2131034275;
        public static final int set_request_package_name = 2131034276;
        public static final int set_server_ip = 2131034277;
        public static final int set_server_port = 2131034278;
        public static final int set_uuid = 2131034279;
        public static final int set_video_fps = 2131034280;
        public static final int set_video_iframe = 2131034281;
        public static final int set_yun_game_debug_ip = 2131034282;
        public static final int set_yun_game_release_time = 2131034283;
        public static final int set_yun_package_name = 2131034284;
        public static final int settings = 2131034285;
        public static final int settings_save = 2131034286;
        public static final int show_connection_status = 2131034287;
        public static final int show_connection_status_switch = 2131034288;
        public static final int start_shared_camera_test = 2131034289;
        public static final int status = 2131034290;
        public static final int submit = 2131034291;
        public static final int submit_landscape = 2131034292;
        public static final int submit_port = 2131034293;
        public static final int sure = 2131034294;
        public static final int surface = 2131034295;
        public static final int surface2 = 2131034296;
        public static final int switch_debug_room = 2131034297;
        public static final int switch_enable_h265 = 2131034298;
        public static final int textProgress = 2131034299;
        public static final int textView = 2131034300;
        public static final int textView2 = 2131034301;
        public static final int tips_cancel = 2131034302;
        public static final int tips_dialog_layout = 2131034303;
        public static final int tips_sure = 2131034304;
        public static final int transport_udp = 2131034305;
        public static final int transport_udp_switch = 2131034306;
        public static final int tv_back_game = 2131034307;
        public static final int tv_logo = 2131034308;
        public static final int tv_title = 2131034309;
        public static final int use_inner_network = 2131034310;
        public static final int use_inner_network_switch = 2131034311;
        public static final int video_cbr_mode = 2131034312;
        public static final int video_cbr_mode_switch = 2131034313;
        public static final int video_stream_kcp_enable_jitter_buffer_switch = 2131034314;
        public static final int video_stream_kcp_jitter_buffer_max_delay_ms = 2131034315;
        public static final int video_stream_kcp_nack_mode_switch = 2131034316;
        public static final int video_stream_kcp_pace_send_mode_switch = 2131034317;
        public static final int video_stream_kcp_rs_fec_switch = 2131034318;
        public static final int video_surface = 2131034319;
        public static final int view = 2131034320;
        public static final int yun_confirm = 2131034321;
        public static final int yun_copy = 2131034322;
        public static final int yun_description = 2131034323;
        public static final int yun_icon = 2131034324;
        public static final int yun_loading_fw = 2131034325;
        public static final int yun_main_loading = 2131034326;
        public static final int yun_main_loaing_bg = 2131034327;
        public static final int yun_main_product_show = 2131034328;
        public static final int yun_main_tips_view = 2131034329;
        public static final int yun_progress_fw = 2131034330;
        public static final int yun_save = 2131034331;
        public static final int yun_title = 2131034332;
        public static final int zoom_toggle = 2131034333;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131099648;
        public static final int activity_settings = 2131099649;
        public static final int activity_shared_camera_preview_test = 2131099650;
        public static final int activity_shared_camera_preview_test_540p = 2131099651;
        public static final int activity_video = 2131099652;
        public static final int prilelor_agreement_dialog_v2 = 2131099653;
        public static final int prilelor_agreement_dialog_v3 = 2131099654;
        public static final int prilelor_permissiontips_dialog_v2 = 2131099655;
        public static final int prilelor_simple_login_dialog = 2131099656;
        public static final int prilelor_tips_confim_button_layout_v2 = 2131099657;
        public static final int prilelor_tips_dialog_v2 = 2131099658;
        public static final int prilelor_tips_title_v2 = 2131099659;
        public static final int prilelor_update_dialog_v2 = 2131099660;
        public static final int prilelor_update_title_v2 = 2131099661;
        public static final int lebian_dl_notification = 2131099662;
        public static final int lebian_vm_cata_choose_account_row = 2131099663;
        public static final int lebian_vm_cata_choose_account_type = 2131099664;
        public static final int lebian_vm_noti_layout_contentview = 2131099665;
        public static final int popupwindow = 2131099666;
        public static final int yun_benefits_dialog = 2131099667;
        public static final int yun_benefits_done_dialog = 2131099668;
        public static final int yun_benefits_item = 2131099669;
        public static final int yun_custom_dialog = 2131099670;
        public static final int yun_download_dialog = 2131099671;
        public static final int yun_float_window = 2131099672;
        public static final int yun_main = 2131099673;
        public static final int yun_multifunction_dialog = 2131099674;
        public static final int yun_restart_dialog = 2131099675;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2131165184;
        public static final int app_icon_round = 2131165185;
        public static final int ic_launcher = 2131165186;
        public static final int ic_launcher_round = 2131165187;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int lebian_keep = 2131230720;
        public static final int lebian_releaseid = 2131230721;
        public static final int weiduan_release = 2131230722;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int enable_kcp_packet_loss_based_qos = 2131296257;
        public static final int enable_low_delay_mode = 2131296258;
        public static final int game_view_content_description = 2131296259;
        public static final int ijkplayer_dummy = 2131296260;
        public static final int video_stream_kcp_enable_jitter_buffer = 2131296261;
        public static final int video_stream_kcp_jitter_buffer_max_delay_ms = 2131296262;
        public static final int video_stream_kcp_nack_mode = 2131296263;
        public static final int video_stream_kcp_pace_send_mode = 2131296264;
        public static final int video_stream_kcp_rs_fec = 2131296265;
        public static final int yun_benefits_copy = 2131296266;
        public static final int yun_benefits_copy_finish = 2131296267;
        public static final int yun_benefits_detail_default = 2131296268;
        public static final int yun_benefits_done = 2131296269;
        public static final int yun_benefits_format = 2131296270;
        public static final int yun_benefits_grab = 2131296271;
        public static final int yun_benefits_grab_fail = 2131296272;
        public static final int yun_benefits_open = 2131296273;
        public static final int yun_benefits_save = 2131296274;
        public static final int yun_benefits_save_finish = 2131296275;
        public static final int yun_benefits_title_closed = 2131296276;
        public static final int yun_benefits_title_open = 2131296277;
        public static final int yun_benefits_title_pending = 2131296278;
        public static final int yun_camera_rotation = 2131296279;
        public static final int yun_clean_later = 2131296280;
        public static final int yun_clean_space = 2131296281;
        public static final int yun_copy_ready = 2131296282;
        public static final int yun_custom_rtmp_server_addr = 2131296283;
        public static final int yun_destroy_docker_immediately = 2131296284;
        public static final int yun_dialog_space_not_enough = 2131296285;
        public static final int yun_download_error = 2131296286;
        public static final int yun_download_msg = 2131296287;
        public static final int yun_download_status_downloading_msg = 2131296288;
        public static final int yun_download_status_fail_msg = 2131296289;
        public static final int yun_download_status_finish_msg = 2131296290;
        public static final int yun_download_status_not_begin_msg = 2131296291;
        public static final int yun_download_status_pause_msg = 2131296292;
        public static final int yun_download_title = 2131296293;
        public static final int yun_enable_ui_automation = 2131296294;
        public static final int yun_error_get_ip_fail = 2131296295;
        public static final int yun_error_ip_empty = 2131296296;
        public static final int yun_error_ip_unavailable = 2131296297;
        public static final int yun_error_log_copy_ready = 2131296298;
        public static final int yun_error_space_not_enough = 2131296299;
        public static final int yun_error_title = 2131296300;
        public static final int yun_error_unknown = 2131296301;
        public static final int yun_exit_msg = 2131296302;
        public static final int yun_fast_download = 2131296303;
        public static final int yun_fixed_token = 2131296304;
        public static final int yun_force_disable_data_cache = 2131296305;
        public static final int yun_force_disable_gl_buffer_data_cache = 2131296306;
        public static final int yun_game_stuck_msg = 2131296307;
        public static final int yun_game_unavailable_msg = 2131296308;
        public static final int yun_high_speed_download = 2131296309;
        public static final int yun_home_package_mm = 2131296310;
        public static final int yun_install_msg = 2131296311;
        public static final int yun_install_now = 2131296312;
        public static final int yun_mock_location = 2131296313;
        public static final int yun_net_speed_low = 2131296314;
        public static final int yun_network_disconnected_check_msg = 2131296315;
        public static final int yun_network_disconnected_msg = 2131296316;
        public static final int yun_no = 2131296317;
        public static final int yun_playing_download = 2131296318;
        public static final int yun_remote_ime = 2131296319;
        public static final int yun_remote_net_proxy = 2131296320;
        public static final int yun_remote_render = 2131296321;
        public static final int yun_restart_after_game = 2131296322;
        public static final int yun_restart_after_time = 2131296323;
        public static final int yun_restart_msg = 2131296324;
        public static final int yun_restart_now = 2131296325;
        public static final int yun_restart_yun_game = 2131296326;
        public static final int yun_return_game = 2131296327;
        public static final int yun_screen_quality_original = 2131296328;
        public static final int yun_screen_quality_standard = 2131296329;
        public static final int yun_screen_quality_str = 2131296330;
        public static final int yun_screen_quality_super = 2131296331;
        public static final int yun_settings_save = 2131296332;
        public static final int yun_show_connection_status = 2131296333;
        public static final int yun_text_progress = 2131296334;
        public static final int yun_tip_begin_download = 2131296335;
        public static final int yun_tip_begin_update = 2131296336;
        public static final int yun_tip_full_speed_download = 2131296337;
        public static final int yun_tip_game_stuck = 2131296338;
        public static final int yun_tip_playing_download = 2131296339;
        public static final int yun_tip_use_mobile_data = 2131296340;
        public static final int yun_transport_udp = 2131296341;
        public static final int yun_use_mobile_data_continue_game = 2131296342;
        public static final int yun_use_mobile_data_exit_game = 2131296343;
        public static final int yun_video_cbr_mode = 2131296344;
        public static final int yun_wait_download = 2131296345;
        public static final int yun_wifi_to_mobile = 2131296346;
        public static final int yun_yes = 2131296347;

        private string() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131361792;
        public static final int LebianMainAppTheme = 2131361793;
        public static final int LebianNextChapterTheme = 2131361794;
        public static final int LebianNoActionBarFullscreenTheme = 2131361795;
        public static final int LebianNoActionBarNoAnimation = 2131361796;
        public static final int LebianPromptTheme = 2131361797;
        public static final int LebianTranslucentNoActionBarFullscreenTheme = 2131361798;
        public static final int LebianTranslucentNoActionBarNoAnimationTheme = 2131361799;
        public static final int LebianTranslucentNoActionBarTheme = 2131361800;
        public static final int ProgressBar_Mini = 2131361801;
        public static final int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131361802;
        public static final int Theme_Splash = 2131361803;
        public static final int UnityThemeSelector = 2131361804;
        public static final int UnityThemeSelector_Translucent = 2131361805;
        public static final int YunCustomDialog = 2131361806;
        public static final int YunTheme = 2131361807;
        public static final int YunTransparentTheme = 2131361808;
        public static final int agr_webdialog = 2131361809;
        public static final int prilelor_ActDialog = 2131361810;
        public static final int lebian_note_down_tv = 2131361811;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static final int[] ButtonBarContainerTheme = {2130771969, 2130771970};
        public static final int lebian_loadingView_lebian_color = 0;
        public static final int[] lebian_loadingView = {2130771968};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int filepaths = 2131492864;
        public static final int lebian_network_security_config = 2131492865;
        public static final int network_security_config = 2131492866;

        private xml() {
        }
    }

    private R() {
    }
}
