package app.zenberex.shell;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int boot_paper = 0x7f050021;
        public static int pair_button = 0x7f05004f;
        public static int pair_ink = 0x7f050050;
        public static int pair_paper = 0x7f050051;
        public static int pair_ring = 0x7f050052;
        public static int pair_soft = 0x7f050053;
        public static int sos_ground = 0x7f050062;
    }

    public static final class drawable {
        private drawable() {}

        public static int boot_window = 0x7f07004f;
        public static int ic_alarm_ring = 0x7f07006d;
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int ic_notify = 0x7f070075;
        public static int ic_sos = 0x7f070076;
        public static int pair_card = 0x7f070084;
        public static int pair_chip = 0x7f070085;
        public static int pair_face_ring = 0x7f070086;
        public static int pair_pill = 0x7f070087;
        public static int preview_close = 0x7f070088;
        public static int preview_computer = 0x7f070089;
        public static int preview_phone = 0x7f07008a;
        public static int preview_tablet = 0x7f07008b;
        public static int shortcut_calendar = 0x7f07008c;
        public static int shortcut_journal = 0x7f07008d;
        public static int shortcut_library = 0x7f07008e;
        public static int shortcut_move = 0x7f07008f;
        public static int shortcut_read = 0x7f070090;
        public static int shortcut_wellness = 0x7f070091;
    }

    public static final class id {
        private id() {}

        public static int pair_bubble_clock = 0x7f08007f;
        public static int pair_bubble_face = 0x7f080080;
        public static int pair_bubble_name = 0x7f080081;
        public static int pair_bubble_open = 0x7f080082;
        public static int pair_bubble_state = 0x7f080083;
        public static int pair_bubble_status = 0x7f080084;
        public static int pair_bubble_t0 = 0x7f080085;
        public static int pair_bubble_t1 = 0x7f080086;
        public static int pair_bubble_t2 = 0x7f080087;
        public static int pair_bubble_touches = 0x7f080088;
        public static int pair_overlay_face = 0x7f080089;
        public static int pair_overlay_label = 0x7f08008a;
        public static int pair_widget_clock = 0x7f08008b;
        public static int pair_widget_face = 0x7f08008c;
        public static int pair_widget_last = 0x7f08008d;
        public static int pair_widget_name = 0x7f08008e;
        public static int pair_widget_root = 0x7f08008f;
        public static int pair_widget_state = 0x7f080090;
        public static int pair_widget_t0 = 0x7f080091;
        public static int pair_widget_t1 = 0x7f080092;
        public static int pair_widget_t2 = 0x7f080093;
        public static int pair_widget_touches = 0x7f080094;
        public static int pair_widget_when = 0x7f080095;
    }

    public static final class layout {
        private layout() {}

        public static int pair_bubble = 0x7f0b0025;
        public static int pair_overlay = 0x7f0b0026;
        public static int pair_widget = 0x7f0b0027;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class plurals {
        private plurals() {}

        public static int sos_sent = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {}

        public static int activity = 0x7f0e0000;
        public static int alarm = 0x7f0e0001;
        public static int business = 0x7f0e0002;
        public static int message = 0x7f0e0004;
        public static int reminder = 0x7f0e0005;
        public static int ring = 0x7f0e0006;
        public static int voice_bench = 0x7f0e0007;
    }

    public static final class string {
        private string() {}

        public static int action_call_back = 0x7f0f001b;
        public static int action_mark_read = 0x7f0f001c;
        public static int action_reply = 0x7f0f001d;
        public static int alarm_missed = 0x7f0f001e;
        public static int alarm_ring_channel = 0x7f0f001f;
        public static int alarm_snooze = 0x7f0f0020;
        public static int alarm_stop = 0x7f0f0021;
        public static int app_name = 0x7f0f0023;
        public static int body_answer = 0x7f0f0024;
        public static int body_book = 0x7f0f0025;
        public static int body_file = 0x7f0f0026;
        public static int body_image = 0x7f0f0027;
        public static int body_library_ask = 0x7f0f0028;
        public static int body_library_reached = 0x7f0f0029;
        public static int body_library_reply = 0x7f0f002a;
        public static int body_message = 0x7f0f002b;
        public static int body_missed_call = 0x7f0f002c;
        public static int body_missed_video = 0x7f0f002d;
        public static int body_missed_voice = 0x7f0f002e;
        public static int body_proposal = 0x7f0f002f;
        public static int body_ring_video = 0x7f0f0030;
        public static int body_ring_voice = 0x7f0f0031;
        public static int body_voice = 0x7f0f0032;
        public static int book_ahead = 0x7f0f0033;
        public static int book_back = 0x7f0f0034;
        public static int book_channel = 0x7f0f0035;
        public static int book_close = 0x7f0f0036;
        public static int book_pause = 0x7f0f0037;
        public static int book_play = 0x7f0f0038;
        public static int burst_title = 0x7f0f0039;
        public static int call_hang_up = 0x7f0f003a;
        public static int call_held_with = 0x7f0f003b;
        public static int call_on_hold = 0x7f0f0043;
        public static int calls_channel = 0x7f0f0044;
        public static int confirm_accept_body = 0x7f0f0057;
        public static int confirm_accept_no = 0x7f0f0058;
        public static int confirm_accept_title = 0x7f0f0059;
        public static int confirm_accept_yes = 0x7f0f005a;
        public static int confirm_browser = 0x7f0f005b;
        public static int confirm_case_mine = 0x7f0f005c;
        public static int confirm_device_app = 0x7f0f005d;
        public static int confirm_device_browser = 0x7f0f005e;
        public static int confirm_device_unknown = 0x7f0f005f;
        public static int confirm_failed = 0x7f0f0060;
        public static int confirm_link_facts = 0x7f0f0061;
        public static int confirm_link_keys = 0x7f0f0062;
        public static int confirm_link_no = 0x7f0f0063;
        public static int confirm_link_nokeys = 0x7f0f0064;
        public static int confirm_link_title = 0x7f0f0065;
        public static int confirm_link_warn = 0x7f0f0066;
        public static int confirm_link_yes = 0x7f0f0067;
        public static int confirm_mine_facts = 0x7f0f0068;
        public static int confirm_mine_no = 0x7f0f0069;
        public static int confirm_mine_title = 0x7f0f006a;
        public static int confirm_mine_yes = 0x7f0f006b;
        public static int confirm_notice_body = 0x7f0f006c;
        public static int confirm_notice_title = 0x7f0f006d;
        public static int confirm_place_android_phone = 0x7f0f006e;
        public static int confirm_place_android_tablet = 0x7f0f006f;
        public static int confirm_place_computer = 0x7f0f0070;
        public static int confirm_place_phone = 0x7f0f0071;
        public static int confirm_place_tablet = 0x7f0f0072;
        public static int confirm_proof_id = 0x7f0f0073;
        public static int confirm_proof_passport = 0x7f0f0074;
        public static int confirm_proof_sms = 0x7f0f0075;
        public static int confirm_proof_vouch = 0x7f0f0076;
        public static int confirm_release_body = 0x7f0f0077;
        public static int confirm_release_no = 0x7f0f0078;
        public static int confirm_release_title = 0x7f0f0079;
        public static int confirm_release_yes = 0x7f0f007a;
        public static int confirm_request_mine = 0x7f0f007b;
        public static int devicekey_add_body = 0x7f0f007c;
        public static int devicekey_add_title = 0x7f0f007d;
        public static int devicekey_cancel = 0x7f0f007e;
        public static int devicekey_choose_title = 0x7f0f007f;
        public static int devicekey_sign_in_title = 0x7f0f0080;
        public static int health_why_done = 0x7f0f0082;
        public static int health_why_only_reads = 0x7f0f0083;
        public static int health_why_reads = 0x7f0f0084;
        public static int health_why_stays = 0x7f0f0085;
        public static int health_why_stop = 0x7f0f0086;
        public static int health_why_title = 0x7f0f0087;
        public static int in_call_channel = 0x7f0f0088;
        public static int in_call_title = 0x7f0f0089;
        public static int live_channel = 0x7f0f008a;
        public static int live_stop = 0x7f0f008b;
        public static int live_title = 0x7f0f008c;
        public static int live_until = 0x7f0f008d;
        public static int messages_channel = 0x7f0f008e;
        public static int music_listener = 0x7f0f008f;
        public static int native_action_open = 0x7f0f015e;
        public static int native_check_hint = 0x7f0f015f;
        public static int native_connection_check = 0x7f0f0090;
        public static int native_connection_complete = 0x7f0f0091;
        public static int native_connection_context = 0x7f0f0092;
        public static int native_connection_failed = 0x7f0f0093;
        public static int native_connection_title = 0x7f0f0094;
        public static int native_enrollment_begin = 0x7f0f0095;
        public static int native_enrollment_context = 0x7f0f0096;
        public static int native_enrollment_experimental = 0x7f0f0097;
        public static int native_enrollment_failed = 0x7f0f0098;
        public static int native_enrollment_saved = 0x7f0f0099;
        public static int native_enrollment_title = 0x7f0f009a;
        public static int native_enrollment_unbound = 0x7f0f009b;
        public static int native_enrollment_verify = 0x7f0f009c;
        public static int native_entry_account = 0x7f0f009d;
        public static int native_entry_body = 0x7f0f009e;
        public static int native_entry_continue = 0x7f0f009f;
        public static int native_entry_failed = 0x7f0f00a0;
        public static int native_entry_hint = 0x7f0f0160;
        public static int native_entry_incomplete = 0x7f0f00a1;
        public static int native_entry_signin = 0x7f0f00a2;
        public static int native_entry_signin_context = 0x7f0f00a3;
        public static int native_entry_title = 0x7f0f00a4;
        public static int native_peer_checking = 0x7f0f00a5;
        public static int native_peer_compare = 0x7f0f00a6;
        public static int native_peer_confirm = 0x7f0f00a7;
        public static int native_peer_context = 0x7f0f00a8;
        public static int native_peer_enter = 0x7f0f00a9;
        public static int native_peer_erase = 0x7f0f00aa;
        public static int native_peer_failed = 0x7f0f00ab;
        public static int native_peer_instruction = 0x7f0f00ac;
        public static int native_peer_title = 0x7f0f00ad;
        public static int native_peer_wrong = 0x7f0f00ae;
        public static int native_protected_bindings_approve = 0x7f0f00af;
        public static int native_protected_bindings_title = 0x7f0f00b0;
        public static int native_protected_bindings_warning = 0x7f0f00b1;
        public static int native_protected_completed = 0x7f0f00b2;
        public static int native_protected_group_authority = 0x7f0f00b3;
        public static int native_protected_group_confirm = 0x7f0f00b4;
        public static int native_protected_group_final = 0x7f0f00b5;
        public static int native_protected_group_final_title = 0x7f0f00b6;
        public static int native_protected_group_local = 0x7f0f00b7;
        public static int native_protected_group_page = 0x7f0f00b8;
        public static int native_protected_group_review_page = 0x7f0f00b9;
        public static int native_protected_group_target = 0x7f0f00ba;
        public static int native_protected_group_title = 0x7f0f00bb;
        public static int native_protected_group_warning = 0x7f0f00bc;
        public static int native_protected_outbox_control = 0x7f0f00bd;
        public static int native_protected_outbox_item = 0x7f0f00be;
        public static int native_protected_outbox_text = 0x7f0f00bf;
        public static int native_protected_outbox_title = 0x7f0f00c0;
        public static int native_protected_outbox_unsupported = 0x7f0f00c1;
        public static int native_protected_receive = 0x7f0f00c2;
        public static int native_protected_retry = 0x7f0f00c3;
        public static int native_protected_send = 0x7f0f00c4;
        public static int native_recovery_accessibility = 0x7f0f00c5;
        public static int native_recovery_accessibility_allow = 0x7f0f00c6;
        public static int native_recovery_accessibility_warning = 0x7f0f00c7;
        public static int native_recovery_checking = 0x7f0f00c8;
        public static int native_recovery_confirm = 0x7f0f00c9;
        public static int native_recovery_context = 0x7f0f00ca;
        public static int native_recovery_enter = 0x7f0f00cb;
        public static int native_recovery_erase = 0x7f0f00cc;
        public static int native_recovery_failed = 0x7f0f00cd;
        public static int native_recovery_title = 0x7f0f00ce;
        public static int native_recovery_write = 0x7f0f00cf;
        public static int native_recovery_written = 0x7f0f00d0;
        public static int native_recovery_wrong = 0x7f0f00d1;
        public static int native_restore_code = 0x7f0f00d2;
        public static int native_restore_complete = 0x7f0f00d3;
        public static int native_restore_continue = 0x7f0f00d4;
        public static int native_restore_epoch = 0x7f0f00d5;
        public static int native_restore_failed = 0x7f0f00d6;
        public static int native_restore_pin = 0x7f0f00d7;
        public static int native_restore_record_context = 0x7f0f00d8;
        public static int native_restore_replaced = 0x7f0f00d9;
        public static int native_restore_resume = 0x7f0f00da;
        public static int native_restore_saved = 0x7f0f00db;
        public static int native_restore_title = 0x7f0f00dc;
        public static int native_restore_unassigned = 0x7f0f00dd;
        public static int native_restore_warning = 0x7f0f00de;
        public static int native_restore_wrong = 0x7f0f00df;
        public static int native_vault_enroll = 0x7f0f00e0;
        public static int native_vault_scope = 0x7f0f00e1;
        public static int native_vault_unlock = 0x7f0f00e2;
        public static int nav_channel = 0x7f0f00e3;
        public static int nav_end = 0x7f0f00e4;
        public static int nav_mute = 0x7f0f00e5;
        public static int nav_sound = 0x7f0f00e6;
        public static int notify_activity = 0x7f0f00e7;
        public static int notify_alarms = 0x7f0f00e8;
        public static int notify_business = 0x7f0f00e9;
        public static int notify_calls = 0x7f0f00ea;
        public static int notify_chats = 0x7f0f00eb;
        public static int notify_groups = 0x7f0f00ec;
        public static int notify_library = 0x7f0f00ed;
        public static int notify_likes = 0x7f0f00ee;
        public static int notify_mentions = 0x7f0f00ef;
        public static int notify_people = 0x7f0f00f0;
        public static int notify_reminders = 0x7f0f00f1;
        public static int notify_safety = 0x7f0f00f2;
        public static int notify_silent = 0x7f0f00f3;
        public static int notify_you = 0x7f0f00f4;
        public static int outside_body = 0x7f0f00f5;
        public static int outside_none = 0x7f0f00f6;
        public static int outside_open = 0x7f0f00f7;
        public static int outside_title = 0x7f0f00f8;
        public static int own_channel = 0x7f0f00f9;
        public static int pair_asleep = 0x7f0f00fa;
        public static int pair_awake = 0x7f0f00fb;
        public static int pair_channel = 0x7f0f00fc;
        public static int pair_channel_about = 0x7f0f00fd;
        public static int pair_open = 0x7f0f00fe;
        public static int pair_sent = 0x7f0f00ff;
        public static int pair_touch = 0x7f0f0100;
        public static int pair_wait = 0x7f0f0101;
        public static int pair_widget_about = 0x7f0f0102;
        public static int pair_widget_empty = 0x7f0f0103;
        public static int pair_widget_label = 0x7f0f0104;
        public static int pair_you = 0x7f0f0105;
        public static int push_working = 0x7f0f0106;
        public static int quick_call_later = 0x7f0f0107;
        public static int quick_cant_talk = 0x7f0f0108;
        public static int quick_failed = 0x7f0f0109;
        public static int quick_ok = 0x7f0f010a;
        public static int quick_on_my_way = 0x7f0f010b;
        public static int ratchet3_handoff_body = 0x7f0f010c;
        public static int ratchet3_handoff_title = 0x7f0f010d;
        public static int ratchet3_members_body = 0x7f0f010e;
        public static int ratchet3_members_confirm = 0x7f0f010f;
        public static int ratchet3_members_title = 0x7f0f0110;
        public static int recording_title = 0x7f0f0111;
        public static int recovery_alarm = 0x7f0f0112;
        public static int recovery_alert = 0x7f0f0113;
        public static int recovery_ask = 0x7f0f0114;
        public static int recovery_case = 0x7f0f0115;
        public static int recovery_case_hold = 0x7f0f0116;
        public static int recovery_case_soon = 0x7f0f0117;
        public static int recovery_code = 0x7f0f0118;
        public static int recovery_deletion = 0x7f0f0119;
        public static int recovery_ended = 0x7f0f011a;
        public static int recovery_leaving = 0x7f0f011b;
        public static int recovery_request = 0x7f0f011c;
        public static int recovery_request_quiet = 0x7f0f011d;
        public static int recovery_vouch = 0x7f0f011e;
        public static int recovery_watch = 0x7f0f011f;
        public static int reminder_done = 0x7f0f0120;
        public static int reminder_snooze = 0x7f0f0121;
        public static int reminders_channel = 0x7f0f0122;
        public static int reply_failed = 0x7f0f0123;
        public static int ring_answer = 0x7f0f0124;
        public static int ring_decline = 0x7f0f0125;
        public static int save_failed = 0x7f0f0126;
        public static int saved_to_downloads = 0x7f0f0127;
        public static int security_alert = 0x7f0f0129;
        public static int security_channel = 0x7f0f012a;
        public static int session_gone = 0x7f0f012b;
        public static int shortcut_calendar = 0x7f0f012c;
        public static int shortcut_journal = 0x7f0f012d;
        public static int shortcut_library = 0x7f0f012e;
        public static int shortcut_move = 0x7f0f012f;
        public static int shortcut_read = 0x7f0f0130;
        public static int shortcut_wellness = 0x7f0f0131;
        public static int sos_alert = 0x7f0f0132;
        public static int sos_alert_hint = 0x7f0f0133;
        public static int sos_body = 0x7f0f0134;
        public static int sos_call = 0x7f0f0135;
        public static int sos_cancel = 0x7f0f0136;
        public static int sos_channel = 0x7f0f0137;
        public static int sos_close = 0x7f0f0138;
        public static int sos_counting = 0x7f0f0139;
        public static int sos_failed = 0x7f0f013a;
        public static int sos_im_safe = 0x7f0f013b;
        public static int sos_late_body = 0x7f0f013c;
        public static int sos_late_title = 0x7f0f013d;
        public static int sos_locked_call = 0x7f0f013e;
        public static int sos_no_location = 0x7f0f013f;
        public static int sos_none = 0x7f0f0140;
        public static int sos_off = 0x7f0f0141;
        public static int sos_onit = 0x7f0f0142;
        public static int sos_onit_quiet = 0x7f0f0143;
        public static int sos_open = 0x7f0f0144;
        public static int sos_quiet = 0x7f0f0145;
        public static int sos_safe = 0x7f0f0146;
        public static int sos_safe_sent = 0x7f0f0147;
        public static int sos_sending = 0x7f0f0148;
        public static int sos_sharing = 0x7f0f0149;
        public static int sos_silent = 0x7f0f014a;
        public static int sos_tile = 0x7f0f014b;
        public static int sos_title = 0x7f0f014c;
        public static int sos_walk_body = 0x7f0f014d;
        public static int sos_walk_title = 0x7f0f014e;
        public static int standby_channel = 0x7f0f014f;
        public static int standby_title = 0x7f0f0150;
        public static int trips_channel = 0x7f0f0152;
        public static int update_cleanup_failed = 0x7f0f0153;
        public static int update_download_confirm = 0x7f0f0154;
        public static int update_download_title = 0x7f0f0155;
        public static int update_downloading = 0x7f0f0156;
        public static int update_ready = 0x7f0f0157;
        public static int update_rejected = 0x7f0f0158;
        public static int update_store_only = 0x7f0f0159;
        public static int wait_body_video = 0x7f0f015a;
        public static int wait_body_voice = 0x7f0f015b;
        public static int wait_end_answer = 0x7f0f015c;
        public static int wait_hold_answer = 0x7f0f015d;
    }

    public static final class style {
        private style() {}

        public static int PairTouch = 0x7f1000a1;
        public static int Theme_Pearl = 0x7f10010b;
        public static int Theme_PearlBubble = 0x7f10010c;
        public static int Theme_PearlSos = 0x7f10010d;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int file_paths = 0x7f120003;
        public static int locales_config = 0x7f120004;
        public static int pair_widget_info = 0x7f120005;
        public static int shortcuts = 0x7f120006;
    }
}
