package com.sonyericsson.fbmediadiscovery;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int fbi_media_app_icon=0x7f020000;
        public static final int fbi_media_service_izlesene_icn=0x7f020001;
        public static final int fbi_media_service_lastfm=0x7f020002;
        public static final int fbi_media_service_lastfm_list=0x7f020003;
        public static final int fbi_media_service_pandora=0x7f020004;
        public static final int fbi_media_service_pandora_list=0x7f020005;
        public static final int fbi_media_service_playnow=0x7f020006;
        public static final int fbi_media_service_playnow_list=0x7f020007;
        public static final int fbi_media_service_spotify=0x7f020008;
        public static final int fbi_media_service_spotify_list=0x7f020009;
        public static final int fbi_media_service_trackid=0x7f02000a;
        public static final int fbi_media_service_trackid_list=0x7f02000b;
        public static final int fbi_media_service_youtube=0x7f02000c;
        public static final int fbi_media_service_youtube_list=0x7f02000d;
    }
    public static final class plurals {
        public static final int media_fbi_widget_posted_by_and_friends_txt=0x7f050000;
        public static final int post_comments_expanded_txt=0x7f050001;
        public static final int post_likes_expanded_txt=0x7f050002;
    }
    public static final class string {
        public static final int friends_music_widget_sign_in_info_text=0x7f040018;
        public static final int media_fbi_1hr_txt=0x7f040013;
        public static final int media_fbi_1min_txt=0x7f040012;
        public static final int media_fbi_1yr_txt=0x7f040014;
        public static final int media_fbi_add_widget_name_txt=0x7f04002b;
        public static final int media_fbi_app_tray_friends_music_name_txt=0x7f040001;
        public static final int media_fbi_app_tray_media_discovery_name_txt=0x7f040024;
        public static final int media_fbi_button_sign_in_txt=0x7f04000a;
        public static final int media_fbi_cancel_button_txt=0x7f04000f;
        public static final int media_fbi_comment_prompt_txt=0x7f04003f;
        public static final int media_fbi_disconnect_txt=0x7f04003b;
        public static final int media_fbi_explorebytouch_back=0x7f04003e;
        public static final int media_fbi_explorebytouch_comments=0x7f04003c;
        public static final int media_fbi_explorebytouch_likes=0x7f04003d;
        public static final int media_fbi_friend_via_service_txt=0x7f040031;
        public static final int media_fbi_friends_music_add_widget_name_txt=0x7f040017;
        public static final int media_fbi_friends_music_header_my_music=0x7f040000;
        public static final int media_fbi_friends_music_intro_msg_txt=0x7f040005;
        public static final int media_fbi_friends_music_media_no_content_refresh_txt=0x7f040009;
        public static final int media_fbi_friends_music_media_no_content_txt=0x7f040008;
        public static final int media_fbi_friends_music_name_txt=0x7f040003;
        public static final int media_fbi_friends_music_on_service_txt=0x7f040011;
        public static final int media_fbi_friends_music_please_wait_txt=0x7f040023;
        public static final int media_fbi_friends_music_recent_links_tab_header_txt=0x7f040035;
        public static final int media_fbi_friends_music_setting_off_txt=0x7f040021;
        public static final int media_fbi_friends_music_setting_title_txt=0x7f04001d;
        public static final int media_fbi_friends_music_shared_by=0x7f040022;
        public static final int media_fbi_friends_music_sync_adapter_name_txt=0x7f040002;
        public static final int media_fbi_friends_music_widget_no_content_txt=0x7f040019;
        public static final int media_fbi_friends_music_widget_title_txt=0x7f04001c;
        public static final int media_fbi_from_me_header_txt=0x7f040034;
        public static final int media_fbi_from_me_txt=0x7f040037;
        public static final int media_fbi_from_me_txt_ics=0x7f04000b;
        public static final int media_fbi_get_more_links_txt=0x7f040040;
        public static final int media_fbi_like_fail_toast_txt=0x7f040041;
        public static final int media_fbi_liked_toast_txt=0x7f040042;
        public static final int media_fbi_loading_more_txt=0x7f040043;
        public static final int media_fbi_many_friends_like_txt=0x7f040044;
        public static final int media_fbi_media_discovery_intro_header_msg_txt=0x7f040004;
        public static final int media_fbi_media_discovery_intro_msg_txt=0x7f040027;
        public static final int media_fbi_media_discovery_name_txt=0x7f040026;
        public static final int media_fbi_media_discovery_network_error_toast=0x7f040007;
        public static final int media_fbi_media_discovery_sync_failed_toast=0x7f040006;
        public static final int media_fbi_media_no_content_refresh_txt=0x7f040029;
        public static final int media_fbi_media_no_content_txt=0x7f040028;
        public static final int media_fbi_nhours_ago_txt=0x7f040016;
        public static final int media_fbi_nminutes_ago_txt=0x7f040015;
        public static final int media_fbi_options_exit_txt=0x7f040045;
        public static final int media_fbi_post_button_txt=0x7f040046;
        public static final int media_fbi_posted_by_txt=0x7f040047;
        public static final int media_fbi_posted_txt=0x7f040048;
        public static final int media_fbi_posted_via_txt=0x7f040049;
        public static final int media_fbi_recent_links_tab_header_txt=0x7f04002a;
        public static final int media_fbi_recent_links_tab_txt=0x7f040038;
        public static final int media_fbi_recent_links_tab_txt_ics=0x7f04000c;
        public static final int media_fbi_reconnect_button_txt=0x7f04004a;
        public static final int media_fbi_reconnect_info_txt=0x7f04004b;
        public static final int media_fbi_refresh_1_hour_txt=0x7f04004c;
        public static final int media_fbi_refresh_2_hours_txt=0x7f04004d;
        public static final int media_fbi_refresh_30_minutes_txt=0x7f04004e;
        public static final int media_fbi_refresh_4_hours_txt=0x7f04004f;
        public static final int media_fbi_refresh_interval_txt=0x7f040036;
        public static final int media_fbi_refresh_never_txt=0x7f040050;
        public static final int media_fbi_refresh_txt=0x7f04003a;
        public static final int media_fbi_refresh_txt_ics=0x7f04000d;
        public static final int media_fbi_select_application_txt=0x7f04000e;
        public static final int media_fbi_setting_description_txt=0x7f04001e;
        public static final int media_fbi_setting_off_title_txt=0x7f040020;
        public static final int media_fbi_setting_off_txt=0x7f040030;
        public static final int media_fbi_setting_title_txt=0x7f04002f;
        public static final int media_fbi_settings_txt=0x7f040039;
        public static final int media_fbi_settings_txt_ics=0x7f04001f;
        public static final int media_fbi_sign_in_message_txt=0x7f040051;
        public static final int media_fbi_sync_adapter_name_txt=0x7f040025;
        public static final int media_fbi_title_top_links_txt=0x7f040052;
        public static final int media_fbi_top_day_txt=0x7f040053;
        public static final int media_fbi_top_links_tab_header_txt=0x7f040032;
        public static final int media_fbi_top_links_tab_txt=0x7f040033;
        public static final int media_fbi_top_month_txt=0x7f040054;
        public static final int media_fbi_unknown_txt=0x7f040010;
        public static final int media_fbi_unliked_toast_txt=0x7f040055;
        public static final int media_fbi_update_failed_txt=0x7f040056;
        public static final int media_fbi_view_more_button_txt=0x7f040059;
        public static final int media_fbi_widget_authorize_button_txt=0x7f040057;
        public static final int media_fbi_widget_authorize_txt=0x7f040058;
        public static final int media_fbi_widget_no_content_txt=0x7f04002d;
        public static final int media_fbi_widget_posted_by_txt=0x7f04001b;
        public static final int media_fbi_widget_title_txt=0x7f04002e;
        public static final int media_fbi_widget_unknown_txt=0x7f04001a;
        public static final int widget_sign_in_info_text=0x7f04002c;
    }
    public static final class xml {
        public static final int syncadapter_fbmediadiscovery=0x7f030000;
    }
}
