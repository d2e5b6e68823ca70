package com.quabeto.walkietalkie;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_about = 2131427356;
        public static int activity_join = 2131427359;
        public static int activity_talk = 2131427360;
        public static int activity_chat_history = 2131427358;
        public static int activity_chat_detail = 2131427357;
        public static int dialog_members = 2131427382;
        public static int dialog_member_detail = 2131427381;
        public static int dialog_feedback = 2131427377;
        public static int dialog_keepalive = 2131427380;
        public static int dialog_ka_item = 2131427379;
        public static int dialog_health = 2131427378;
        public static int item_member = 2131427385;
        public static int item_voice_msg = 2131427386;
    }

    public static final class menu {
        private menu() {}
        public static int menu_talk = 2131558400;
    }

    public static final class string {
        private string() {}
        // Language toggle
        public static int language_switch = 2131755207;
        public static int language_auto = 2131755205;
        public static int language_pref_title = 2131755206;
        public static int app_name = 2131755064;
        public static int join_title = 2131755162;
        public static int channel_label = 2131755093;
        public static int channel_id = 2131755092;
        // Join page
        public static int channel_click_hint = 2131755091;
        public static int joining = 2131755163;
        public static int err_channel_format = 2131755107;
        public static int err_nickname_format = 2131755123;
        public static int err_generic = 2131755122;
        public static int nickname = 2131755339;
        public static int password = 2131755351;
        public static int pw_prompt = 2131755362;
        public static int hold_to_talk = 2131755159;
        public static int ptt_key_hint = 2131755361;
        public static int bg_started = 2131755070;
        public static int about_title = 2131755050;
        public static int about_tagline = 2131755049;
        public static int about_copyright_line = 2131755038;
        public static int about_contact = 2131755036;
        public static int about_contact_email = 2131755037;
        public static int about_privacy_title = 2131755048;
        public static int about_privacy_body = 2131755047;
        public static int about_features = 2131755040;
        public static int about_features_body = 2131755041;
        public static int about_features_sub = 2131755042;
        public static int about_feedback = 2131755043;
        public static int about_feedback_sub = 2131755044;
        public static int about_update = 2131755051;
        public static int about_checking = 2131755035;
        public static int about_latest = 2131755046;
        public static int about_has_update = 2131755045;
        public static int about_downloading = 2131755039;
        public static int about_update_failed = 2131755052;
        public static int about_update_sub = 2131755053;
        public static int update_now = 2131755393;
        public static int update_ignore = 2131755391;
        public static int update_download_failed = 2131755390;
        public static int update_install_permission = 2131755392;
        public static int dialog_ok = 2131755105;
        public static int feedback_title = 2131755144;
        public static int feedback_submit = 2131755143;
        public static int feedback_hint = 2131755139;
        public static int feedback_sending = 2131755142;
        public static int feedback_ok = 2131755140;
        public static int feedback_fail = 2131755138;
        public static int feedback_empty = 2131755137;
        public static int feedback_attach = 2131755136;
        public static int feedback_remove_image = 2131755141;
        public static int health_title = 2131755157;
        public static int health_entry = 2131755145;
        public static int health_entry_sub = 2131755146;
        public static int health_sub = 2131755152;
        public static int health_hb_ok = 2131755148;
        public static int health_hb_down = 2131755147;
        public static int health_rx_ok = 2131755151;
        public static int health_rx_down = 2131755150;
        public static int health_svc_ok = 2131755155;
        public static int health_svc_degraded = 2131755153;
        public static int health_svc_down = 2131755154;
        public static int health_time_never = 2131755156;
        public static int health_refresh = 2131755149;
        public static int notif_in_channel = 2131755348;
        public static int notif_channel_name = 2131755343;
        public static int notif_channel_desc = 2131755342;
        public static int notif_open = 2131755349;
        public static int notif_exit = 2131755347;
        public static int notif_dropped_title = 2131755346;
        public static int notif_dropped_text = 2131755345;
        public static int notif_reconnect = 2131755350;
        public static int notif_disconnected = 2131755344;
        public static int notif_alert_channel_name = 2131755341;
        public static int notif_alert_channel_desc = 2131755340;
        public static int status_connecting = 2131755378;
        public static int status_mic_needed = 2131755380;
        public static int status_listening = 2131755379;
        public static int status_talking = 2131755383;
        public static int release_to_stop = 2131755367;
        public static int status_reconnecting = 2131755382;
        public static int status_muted_hint = 2131755381;
        public static int event_muted_block = 2131755131;
        public static int event_busy = 2131755126;
        public static int event_channel_gone = 2131755127;
        public static int event_conn_failed = 2131755128;
        public static int event_timeout = 2131755132;
        public static int err_code_1001 = 2131755108;
        public static int err_code_1002 = 2131755109;
        public static int err_code_1003 = 2131755110;
        public static int err_code_1004 = 2131755111;
        public static int err_code_1005 = 2131755112;
        public static int err_code_1006 = 2131755113;
        public static int err_code_1007 = 2131755114;
        public static int err_code_1008 = 2131755115;
        public static int err_code_1009 = 2131755116;
        public static int rejoin_failed = 2131755366;
        public static int event_kicked = 2131755130;
        public static int event_dissolved = 2131755129;
        public static int presence_kicked = 2131755357;
        public static int tag_muted = 2131755384;
        public static int tag_reconnecting = 2131755385;
        public static int mgmt_failed = 2131755276;
        public static int me_suffix = 2131755264;
        public static int members_empty = 2131755267;
        public static int members_presence_fmt = 2131755268;
        public static int members_title = 2131755269;
        public static int manage = 2131755238;
        public static int manage_members = 2131755241;
        public static int manage_change_pw = 2131755239;
        public static int manage_dissolve = 2131755240;
        public static int dissolve_confirm_msg = 2131755106;
        public static int presence_online = 2131755360; // Participant status labels
        public static int presence_listening = 2131755358;
        public static int presence_offline = 2131755359;
        public static int recv_unheard = 2131755365; // Voice-message item status
        public static int recv_heard = 2131755363;
        public static int recv_listened = 2131755364;

        // Member management dialog/menu
        public static int member_dialog_title = 2131755265;
        public static int role_owner = 2131755370;
        public static int role_admin = 2131755368;
        public static int role_member = 2131755369;
        public static int member_joined_at = 2131755266;
        public static int menu_promote = 2131755273;
        public static int menu_demote = 2131755270;
        public static int menu_transfer_owner = 2131755274;
        public static int menu_mute = 2131755272;
        public static int menu_unmute = 2131755275;
        public static int menu_kick = 2131755271;
        public static int transfer_owner_confirm = 2131755386; // Transfer-ownership confirmation
        public static int transfer_owner_title = 2131755389;
        public static int transfer_owner_msg = 2131755388;
        public static int transfer_owner_done = 2131755387;

        // Top-menu About page
        public static int btn_about = 2131755077;

        // Buttons
        public static int btn_bg_mode = 2131755079;
        public static int btn_clear_data = 2131755080;
        public static int btn_join = 2131755081;
        public static int btn_leave = 2131755082;

        // Top-menu bar controls
        public static int btn_back = 2131755078;   // Back
        public static int btn_menu = 2131755083;   // ⋮
        // Top-menu chat history / detail
        public static int chat_history = 2131755098;
        public static int chat_history_empty = 2131755099;
        public static int chat_history_readonly_hint = 2131755100;
        public static int chat_count_fmt = 2131755097;

        // Background / keep-alive self-check
        public static int keep_alive_title       = 2131755204;
        public static int keep_alive_sub         = 2131755203;
        public static int keep_alive_btn_ok      = 2131755201;
        public static int keep_alive_btn_settings= 2131755202;
        public static int ka_huawei_start_path   = 2131755171;
        public static int ka_huawei_start_title  = 2131755172;
        public static int ka_huawei_battery_path = 2131755169;
        public static int ka_huawei_battery_title= 2131755170;
        public static int ka_oppo_bg_path        = 2131755181;
        public static int ka_oppo_bg_title       = 2131755182;
        public static int ka_lock_title       = 2131755174;
        public static int ka_lock_path        = 2131755173;
        public static int ka_battery_path      = 2131755165;
        public static int ka_battery_title     = 2131755166;
        public static int ka_notif_path        = 2131755177;
        public static int ka_notif_title       = 2131755178;
        public static int ka_state_ch_off      = 2131755192;
        public static int ka_notif_channel_path= 2131755175;
        public static int ka_notif_channel_title = 2131755176;
        public static int ka_samsung_bg_path    = 2131755187;
        public static int ka_samsung_bg_title   = 2131755188;
        public static int ka_samsung_sleep_path = 2131755189;
        public static int ka_samsung_sleep_title= 2131755190;
        public static int ka_other_bg_path      = 2131755183;
        public static int ka_other_bg_title     = 2131755184;
        public static int ka_done_tag           = 2131755167;
        public static int ka_hint               = 2131755168;
        public static int ka_oppo_auto_path     = 2131755179;
        public static int ka_oppo_auto_title    = 2131755180;
        public static int ka_vivo_bg_path       = 2131755195;
        public static int ka_vivo_bg_title      = 2131755196;
        public static int ka_vivo_auto_path     = 2131755193;
        public static int ka_vivo_auto_title    = 2131755194;
        public static int ka_xiaomi_auto_path   = 2131755197;
        public static int ka_xiaomi_auto_title  = 2131755198;
        public static int ka_xiaomi_battery_path= 2131755199;
        public static int ka_xiaomi_battery_title= 2131755200;
        public static int ka_state_app_off         = 2131755191;
        public static int ka_overlay_path          = 2131755185;
        public static int ka_overlay_title         = 2131755186;
        public static int ka_banner_text           = 2131755164;
        public static int lock_ptt_a11y_title      = 2131755220;
        public static int lock_ptt_a11y_sub_on     = 2131755219;
        public static int lock_ptt_a11y_sub_off    = 2131755218;
        public static int lock_ptt_a11y_desc       = 2131755214;
        public static int lock_ptt_a11y_dialog_title = 2131755217;
        public static int lock_ptt_a11y_dialog_msg   = 2131755216;
        public static int lock_ptt_a11y_dialog_go    = 2131755215;
        public static int lock_ptt_unavailable     = 2131755221;
        public static int audio_load_failed        = 2131755066;

        public static int leave_confirm_title    = 2131755210;
        public static int leave_confirm_msg      = 2131755208;
        public static int leave_confirm_no       = 2131755209;
        public static int leave_confirm_yes      = 2131755211;
        public static int avatar_change     = 2131755067;
        public static int avatar_pick_failed= 2131755068;
        public static int avatar_saved      = 2131755069;
        public static int announcement_label      = 2131755060;
        public static int announcement_hint_owner = 2131755059;
        public static int announcement_save       = 2131755062;
        public static int announcement_edit_title = 2131755057;
        public static int announcement_edit_hint  = 2131755056;
        public static int announcement_posted     = 2131755061;
        public static int announcement_clear      = 2131755055;
        public static int announcement_failed     = 2131755058;
        public static int announcement_too_long   = 2131755063;
        public static int clear_data_done  = 2131755101;
        public static int clear_data_title = 2131755103;
        public static int clear_data_msg   = 2131755102;
        public static int err_code_1010    = 2131755117;
        public static int err_code_1011    = 2131755118;
        public static int err_code_1012    = 2131755119;
        public static int err_code_1013    = 2131755120;
        public static int err_code_1016    = 2131755121;
        public static int life_close_line1 = 2131755212;
        public static int life_close_line2 = 2131755213;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165340;
        public static int ic_more = 2131165344;
        public static int ic_group = 2131165338;
        public static int bg_announcement = 2131165305;
        public static int bg_chat_panel = 2131165306;
        public static int bg_ptt_button = 2131165307;
        public static int bg_ptt_button_active = 2131165308;
        public static int bg_status_listening = 2131165309;
        public static int bg_status_talking = 2131165310;
        public static int bg_status_warn = 2131165311;
        public static int bg_top_bar = 2131165312;
        public static int bg_update_dot = 2131165313;
        public static int ripple_top_btn = 2131165423;
        public static int bubble_self = 2131165323;
        public static int bubble_other = 2131165322;
    }

    public static final class color {
        private color() {}
        // Warm white theme palette
        public static int white          = 2131034906;
        public static int wc_page_bg     = 2131034895; // Warm white page background
        public static int wc_top_bg      = 2131034905; // Top bar
        public static int wc_bottom_bg   = 2131034889; // Bottom bar
        public static int wc_primary     = 2131034896; // Brand color
        public static int wc_text_primary   = 2131034903;
        public static int wc_text_secondary = 2131034904;
        public static int wc_divider     = 2131034894;

        public static int ic_launcher_background = 2131034207;
        public static int primary        = 2131034864;
        public static int primary_dark   = 2131034865;

        // Chat panel
        public static int wc_bubble_self         = 2131034892;
        public static int wc_bubble_other        = 2131034890;
        public static int wc_bubble_other_stroke = 2131034891;
        public static int wc_status_listening_bg   = 2131034897;
        public static int wc_status_listening_text = 2131034898;
        public static int wc_status_talking_bg     = 2131034899;
        public static int wc_status_talking_text   = 2131034900;
        public static int wc_status_warn_bg        = 2131034901;
        public static int wc_status_warn_text      = 2131034902;
        public static int wc_chat_panel_bg       = 2131034893;
        public static int status_bar             = 2131034880;
    }

    public static final class id {
        private id() {}
        public static int topBar         = 2131231241;
        public static int bottomBar      = 2131230820;
        public static int channelInput   = 2131230834;
        public static int joinBtn        = 2131230963;
        public static int langToggle     = 2131230974;
        public static int topMenuBtn     = 2131231242;
        public static int chatHistoryBtn = 2131230836; // Top-menu chat history
        public static int title          = 2131231236;
        public static int channelInfo    = 2131230833;
        public static int nicknameInput  = 2131231080;
        public static int passwordInput  = 2131231112;
        public static int channelText    = 2131230835;
        public static int batteryBanner  = 2131230815;
        public static int closeBanner    = 2131230847;
        public static int announcementBox  = 2131230802;
        public static int announcementText = 2131230803;
        public static int avatarSelf   = 2131230812;
        public static int avatarOther  = 2131230811;
        public static int pttButton      = 2131231125;
        public static int lockPttAccessibilitySub = 2131230984;
        public static int statusText     = 2131231198;
        public static int voiceList      = 2131231270;
        public static int chatPanel      = 2131230837;
        public static int pttKeyHint     = 2131231126;
        public static int waveBars       = 2131231271;
        // Top-menu dropdown (menu_talk items)
        public static int menu_listen         = 2131231033;
        public static int menu_view_members   = 2131231034;
        public static int menu_channel_mgmt   = 2131231031;
        public static int menu_leave          = 2131231032;

        // Member-management dialog (dialog_member_detail)
        public static int mdName        = 2131231017;   // Dialog member name
        public static int mdRoleTag     = 2131231018;
        public static int mdState       = 2131231019;
        public static int mdJoinedAt    = 2131231015;
        public static int mdManageBtn   = 2131231016;
        public static int mdAvatarBadge = 2131231010;
        public static int mdAvatarBtn   = 2131231011;
        public static int mdAvatarFrame = 2131231012;
        public static int mdAvatarImg   = 2131231013;
        public static int mdAvatarLetter = 2131231014;
        public static int myRoleText    = 2131231070;

        // About page (activity_about)
        public static int versionText      = 2131231262;   // Current version text
        public static int updateDot        = 2131231260;   // Update red dot
        public static int aboutCopyright   = 2131230737;
        public static int aboutEmail       = 2131230738;   // Contact email
        public static int aboutBtn       = 2131230736;
        public static int aboutLogo      = 2131230739;
        public static int aboutAppName   = 2131230734;
        public static int aboutVersion   = 2131230741;
        public static int aboutUpdateSub = 2131230740;
        public static int aboutBackBtn   = 2131230735;

        // Channel-history detail (activity_chat_detail)
        public static int detailBackBtn      = 2131230873;
        public static int detailReadonlyHint = 2131230874;
        public static int detailTitle        = 2131230875;
        public static int detailVoiceList    = 2131230876;

        // Channel history (activity_chat_history)
        public static int historyBackBtn = 2131230944;
        public static int historyEmpty   = 2131230945;
        public static int historyList    = 2131230946;

        // Feedback dialog (dialog_feedback)
        public static int feedbackAttachLabel = 2131230911;
        public static int feedbackAttachRow   = 2131230912;
        public static int feedbackPreview     = 2131230913;
        public static int feedbackRemoveImage = 2131230914;
        public static int feedbackText        = 2131230915;

        // Health dialog (dialog_health)
        public static int healthList = 2131230940;
        public static int healthSub  = 2131230941;

        // Background / keep-alive self-check (activity_talk banner + dialog_keepalive)
        public static int kaList    = 2131230972;
        public static int kaItemTitle = 2131230971;
        public static int kaItemBody  = 2131230968;
        public static int kaDevice      = 2131230966;
        public static int kaDeviceHint  = 2131230967;
        public static int kaItemBtn     = 2131230969;
        public static int kaItemDone    = 2131230970;

        // Information-menu container rows
        public static int rowLockPttAccessibility = 2131231142;
        public static int rowKeepAlive      = 2131231141;
        public static int rowHealth         = 2131231140;
        public static int rowUpdate         = 2131231145;
        public static int rowFeedback       = 2131231139;
        public static int rowFeatures       = 2131231138;

        public static int clearDataBtn      = 2131230842;
        public static int headerOther  = 2131230938;

        // ---- Member management ----
        public static int membersHeader = 2131231029;
        public static int membersList  = 2131231030; // Full member RecyclerView
        public static int errorText    = 2131230905;

        // Voice-message bubbles (RecyclerView row items)
        public static int rowSelf      = 2131231144;
        public static int bubbleSelf   = 2131230823;
        public static int waveSelf       = 2131231273;
        public static int durSelf         = 2131230892;
        public static int timeSelf        = 2131231235;
        public static int rowOther     = 2131231143;
        public static int bubbleOther  = 2131230822;
        public static int nickOther      = 2131231079;
        public static int ownerTagOther  = 2131231105;
        public static int recvChipOther  = 2131231130;
        public static int waveOther      = 2131231272;
        public static int durOther        = 2131230891;
        public static int timeOther       = 2131231234;
        public static int metaOther       = 2131231036;

        // Member list row (item_member)
        public static int memberAvatar      = 2131231021;
        public static int memberAvatarImg   = 2131231022;
        public static int memberName        = 2131231025;
        public static int memberStatus      = 2131231028;
        public static int memberJoined      = 2131231023;
        public static int memberOwnerTag    = 2131231026;
        public static int memberAdminTag    = 2131231020;
        public static int memberMemberTag   = 2131231024;
        public static int memberSelfTag     = 2131231027;
    }

    public static final class style {
        private style() {}
        public static int Theme_PttTalkie = 2131821172;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int locales_config = 2131951617;
        public static int ptt_accessibility = 2131951618;
    }
}
