package com.torlario.apps.android.torlario;

public final class R {
    public static final class anim {
        public static final int back_from_center=0x7f040000;
        public static final int fade_in=0x7f040001;
        public static final int fade_out=0x7f040002;
        public static final int hide_from_center=0x7f040003;
        public static final int leave_from_center=0x7f040004;
        public static final int loading_bright=0x7f040005;
        public static final int loading_dark=0x7f040006;
        public static final int rotate_0=0x7f040007;
        public static final int rotate_180=0x7f040008;
        public static final int show_from_center=0x7f040009;
        public static final int slide_in_from_bottom=0x7f04000a;
        public static final int slide_in_from_left=0x7f04000b;
        public static final int slide_in_from_right=0x7f04000c;
        public static final int slide_in_from_top=0x7f04000d;
        public static final int slide_out_to_bottom=0x7f04000e;
        public static final int slide_out_to_left=0x7f04000f;
        public static final int slide_out_to_right=0x7f040010;
        public static final int slide_out_to_top=0x7f040011;
    }
    public static final class array {
        public static final int cache_size_entries=0x7f090000;
        public static final int cache_size_values=0x7f090001;
    }
    public static final class attr {
        public static final int actionBackIndicatorDrawable=0x7f010007;
        public static final int actionBarBackIndicatorDrawable=0x7f010023;
        public static final int actionBarBackgroundDrawable=0x7f010022;
        public static final int actionBarDividerDrawable=0x7f010024;
        public static final int actionBarEnabled=0x7f010021;
        public static final int actionBarSubTitleColor=0x7f010026;
        public static final int actionBarTitleColor=0x7f010025;
        public static final int actionDividerDrawable=0x7f010008;
        public static final int adapterViewBackground=0x7f010000;
        public static final int adjustViewBounds=0x7f010010;
        public static final int baselineAlignBottom=0x7f010014;
        public static final int button=0x7f01000a;
        public static final int checkMark=0x7f01000c;
        public static final int checked=0x7f01000b;
        public static final int coreActivityContentBackgroundDrawable=0x7f010027;
        public static final int cropToPadding=0x7f010015;
        public static final int headerBackground=0x7f010001;
        public static final int headerLayout=0x7f010004;
        public static final int headerPullDownDrawable=0x7f010005;
        public static final int headerPullUpDrawable=0x7f010006;
        public static final int headerTextColor=0x7f010002;
        public static final int horizontalSpacing=0x7f010016;
        public static final int isChecked=0x7f01002a;
        public static final int layoutDirection=0x7f010019;
        public static final int layout_alignParentLeft=0x7f01001f;
        public static final int layout_alignParentRight=0x7f010020;
        public static final int layout_x=0x7f01001d;
        public static final int layout_y=0x7f01001e;
        public static final int maxHeight=0x7f010012;
        public static final int maxWidth=0x7f010011;
        public static final int mode=0x7f010003;
        public static final int numDimensions=0x7f010018;
        public static final int scaleType=0x7f01000f;
        public static final int scrollableBackground=0x7f010009;
        public static final int shadowColor=0x7f010032;
        public static final int shadowDx=0x7f010033;
        public static final int shadowDy=0x7f010034;
        public static final int shadowRadius=0x7f010035;
        public static final int spacing=0x7f01000d;
        public static final int src=0x7f01000e;
        public static final int textColor=0x7f01002e;
        public static final int textOff=0x7f01002c;
        public static final int textOn=0x7f01002b;
        public static final int textPadding=0x7f01002f;
        public static final int textSize=0x7f01002d;
        public static final int textStyle=0x7f010031;
        public static final int thumbDrawable=0x7f010028;
        public static final int thumbWidth=0x7f010029;
        public static final int tint=0x7f010013;
        public static final int typeface=0x7f010030;
        public static final int underlineColor=0x7f01001a;
        public static final int underlinePaddingLeft=0x7f01001b;
        public static final int underlinePaddingRight=0x7f01001c;
        public static final int verticalSpacing=0x7f010017;
    }
    public static final class color {
        public static final int actionbar_actionbutton_textcolor_selector=0x7f0a000a;
        public static final int black=0x7f0a0002;
        public static final int blue=0x7f0a0005;
        public static final int browsing_item_selected=0x7f0a0008;
        public static final int collection_phone_gallery_collection_button_textcolor_selector=0x7f0a000b;
        public static final int dialog_background_color=0x7f0a0009;
        public static final int green=0x7f0a0004;
        public static final int public_phone_profile_tab_color_selector=0x7f0a000c;
        public static final int red=0x7f0a0003;
        public static final int search_phone_tab_color_selector=0x7f0a000d;
        public static final int stream_phone_navigation_bar_item_button_textcolor_selector=0x7f0a000e;
        public static final int stream_phone_page_list_item_collection_button_textcolor_selector=0x7f0a000f;
        public static final int stream_phone_page_list_item_collection_button_textshadowcolor_selector=0x7f0a0010;
        public static final int text_primary=0x7f0a0007;
        public static final int transparent=0x7f0a0000;
        public static final int white=0x7f0a0001;
        public static final int yellow=0x7f0a0006;
    }
    public static final class dimen {
        public static final int actionbar_back_indicator_margin=0x7f0b0003;
        public static final int actionbar_button_icon_size=0x7f0b0009;
        public static final int actionbar_button_padding=0x7f0b0001;
        public static final int actionbar_content_marginLeft=0x7f0b0002;
        public static final int actionbar_height=0x7f0b0000;
        public static final int browsing_icon_size=0x7f0b0008;
        public static final int connection_icon_size=0x7f0b0007;
        public static final int grid_item_size=0x7f0b000b;
        public static final int navigation_list_item_divider_height=0x7f0b0004;
        public static final int navigation_list_item_divider_margin_top=0x7f0b0005;
        public static final int notification_list_item_divider_height=0x7f0b0015;
        public static final int preview_actionbar_button_margin_left=0x7f0b000e;
        public static final int preview_footer_minimum_height=0x7f0b000f;
        public static final int preview_footer_minimum_height_without_description=0x7f0b0010;
        public static final int profile_picture_size=0x7f0b0006;
        public static final int search_entry_padding=0x7f0b0013;
        public static final int smart_folder_icon_size=0x7f0b000a;
        public static final int stack_shadow_width=0x7f0b000d;
        public static final int stack_width=0x7f0b000c;
        public static final int tour_text=0x7f0b0014;
        public static final int trail_link_description_padding=0x7f0b0011;
        public static final int trail_link_description_padding_with_thumbnail=0x7f0b0012;
    }
    public static final class drawable {
        public static final int actionbar_background_dark=0x7f020000;
        public static final int actionbar_phone_background=0x7f020001;
        public static final int actionbar_phone_background_back_activity=0x7f020002;
        public static final int actionbar_phone_background_dark=0x7f020003;
        public static final int actionbar_phone_navigation_list_background=0x7f020004;
        public static final int actionbar_phone_navigation_list_divider=0x7f020005;
        public static final int actionbar_phone_navigation_list_selector=0x7f020006;
        public static final int actionbar_phone_search_header_background=0x7f020007;
        public static final int actionbar_phone_shadow=0x7f020008;
        public static final int actionbar_phone_shadow_tmp=0x7f020009;
        public static final int actionbar_search_entry_background=0x7f02000a;
        public static final int add_phone_button_selector=0x7f02000b;
        public static final int add_to_collection_phone_button_selector=0x7f02000c;
        public static final int add_to_collection_phone_divider=0x7f02000d;
        public static final int add_to_collection_phone_selector=0x7f02000e;
        public static final int app=0x7f02000f;
        public static final int app_dev=0x7f020010;
        public static final int authentication_phone_background=0x7f020011;
        public static final int badge_phone_background=0x7f020012;
        public static final int bottom_bar_phone_shadow=0x7f020013;
        public static final int close=0x7f020014;
        public static final int collection_phone_gallery_button_selector=0x7f020015;
        public static final int dialog_phone_background=0x7f020016;
        public static final int dialog_phone_button_selector=0x7f020017;
        public static final int dialog_phone_choice_item_selector=0x7f020018;
        public static final int dialog_phone_choice_list_selector=0x7f020019;
        public static final int dialog_phone_divider=0x7f02001a;
        public static final int dot_phone_selector=0x7f02001b;
        public static final int dropshadow_phone_left=0x7f02001c;
        public static final int dropshadow_phone_right=0x7f02001d;
        public static final int editbox_phone_selector=0x7f02001e;
        public static final int facebook_connect_phone_button_selector=0x7f02001f;
        public static final int facebook_icon=0x7f020020;
        public static final int facebook_phone_button_selector=0x7f020021;
        public static final int friends_phone_button_selector=0x7f020022;
        public static final int gallery_phone_bottom_toolbar_background=0x7f020023;
        public static final int gallery_phone_slideshow_button_selector=0x7f020024;
        public static final int hide_delete_phone_button_selector=0x7f020025;
        public static final int item_phone_checked_selector=0x7f020026;
        public static final int item_thumbnail_phone_document_color=0x7f020027;
        public static final int item_thumbnail_phone_image=0x7f020028;
        public static final int item_thumbnail_phone_image_color=0x7f020029;
        public static final int item_thumbnail_phone_image_small=0x7f02002a;
        public static final int item_thumbnail_phone_link=0x7f02002b;
        public static final int item_thumbnail_phone_link_small=0x7f02002c;
        public static final int item_thumbnail_phone_video_color=0x7f02002d;
        public static final int torlario_logo=0x7f02002e;
        public static final int torlario_notification_icon=0x7f02002f;
        public static final int left_phone_dropshadow=0x7f020030;
        public static final int link_phone_description_background=0x7f020031;
        public static final int listitem_phone_checked_selector=0x7f020032;
        public static final int navigation_list_phone_button_selector=0x7f020033;
        public static final int open_phone_button_selector=0x7f020034;
        public static final int phone_actionbar_action_divider=0x7f020035;
        public static final int phone_actionbar_action_divider_dark=0x7f020036;
        public static final int phone_actionbar_application_icon=0x7f020037;
        public static final int phone_actionbar_back_indicator=0x7f020038;
        public static final int phone_actionbar_back_indicator_light=0x7f020039;
        public static final int phone_actionbar_background=0x7f02003a;
        public static final int phone_actionbar_dropshadow=0x7f02003b;
        public static final int phone_actionbar_dropshadow_tmp=0x7f02003c;
        public static final int phone_actionbar_logo=0x7f02003d;
        public static final int phone_actionbar_navigation_item_collections=0x7f02003e;
        public static final int phone_actionbar_navigation_item_followed_collections=0x7f02003f;
        public static final int phone_actionbar_navigation_item_settings=0x7f020040;
        public static final int phone_actionbar_navigation_item_signout=0x7f020041;
        public static final int phone_actionbar_navigation_item_timeline=0x7f020042;
        public static final int phone_actionbar_navigation_list_background=0x7f020043;
        public static final int phone_actionbar_navigation_list_button_background=0x7f020044;
        public static final int phone_actionbar_navigation_list_button_background_pressed=0x7f020045;
        public static final int phone_actionbar_navigation_list_divider=0x7f020046;
        public static final int phone_actionbar_navigation_list_header_background=0x7f020047;
        public static final int phone_actionbar_search_header_background=0x7f020048;
        public static final int phone_add_to_collection_checked=0x7f020049;
        public static final int phone_add_to_collection_divider=0x7f02004a;
        public static final int phone_add_to_collection_uncheck=0x7f02004b;
        public static final int phone_authentication_bright_background=0x7f02004c;
        public static final int phone_authentication_bright_divider=0x7f02004d;
        public static final int phone_authentication_divider=0x7f02004e;
        public static final int phone_authentication_header_left=0x7f02004f;
        public static final int phone_authentication_header_middle=0x7f020050;
        public static final int phone_authentication_header_right=0x7f020051;
        public static final int phone_authentication_torlario_logo=0x7f020052;
        public static final int phone_authentication_logo=0x7f020053;
        public static final int phone_badge_background=0x7f020054;
        public static final int phone_bottom_bar_shadow=0x7f020055;
        public static final int phone_button_add=0x7f020056;
        public static final int phone_button_add_pressed=0x7f020057;
        public static final int phone_button_back=0x7f020058;
        public static final int phone_button_back_pressed=0x7f020059;
        public static final int phone_button_facebook=0x7f02005a;
        public static final int phone_button_facebook_pressed=0x7f02005b;
        public static final int phone_button_forward=0x7f02005c;
        public static final int phone_button_forward_pressed=0x7f02005d;
        public static final int phone_button_locked=0x7f02005e;
        public static final int phone_button_locked_pressed=0x7f02005f;
        public static final int phone_button_open=0x7f020060;
        public static final int phone_button_open_pressed=0x7f020061;
        public static final int phone_button_readability=0x7f020062;
        public static final int phone_button_readability_pressed=0x7f020063;
        public static final int phone_button_reload=0x7f020064;
        public static final int phone_button_reload_pressed=0x7f020065;
        public static final int phone_button_search=0x7f020066;
        public static final int phone_button_search_pressed=0x7f020067;
        public static final int phone_button_settings=0x7f020068;
        public static final int phone_button_settings_pressed=0x7f020069;
        public static final int phone_button_share=0x7f02006a;
        public static final int phone_button_share_light=0x7f02006b;
        public static final int phone_button_share_pressed=0x7f02006c;
        public static final int phone_button_stop=0x7f02006d;
        public static final int phone_button_stop_pressed=0x7f02006e;
        public static final int phone_button_unlocked=0x7f02006f;
        public static final int phone_button_unlocked_pressed=0x7f020070;
        public static final int phone_collection_item_followed=0x7f020071;
        public static final int phone_collection_item_lock=0x7f020072;
        public static final int phone_collection_item_public=0x7f020073;
        public static final int phone_collection_item_unlock=0x7f020074;
        public static final int phone_decorator_album=0x7f020075;
        public static final int phone_decorator_album_small=0x7f020076;
        public static final int phone_decorator_document=0x7f020077;
        public static final int phone_decorator_document_small=0x7f020078;
        public static final int phone_decorator_link=0x7f020079;
        public static final int phone_dialog_background=0x7f02007a;
        public static final int phone_dialog_button_background=0x7f02007b;
        public static final int phone_dialog_button_background_pressed=0x7f02007c;
        public static final int phone_dialog_divider=0x7f02007d;
        public static final int phone_dialog_icon_information=0x7f02007e;
        public static final int phone_editbox_bright=0x7f02007f;
        public static final int phone_editbox_bright_selected=0x7f020080;
        public static final int phone_friends_button_background=0x7f020081;
        public static final int phone_friends_button_background_pressed=0x7f020082;
        public static final int phone_gallery_bottom_toolbar_background=0x7f020083;
        public static final int phone_gallery_collection_background=0x7f020084;
        public static final int phone_hide_delete_background=0x7f020085;
        public static final int phone_icon_empty=0x7f020086;
        public static final int phone_icon_warning=0x7f020087;
        public static final int phone_torlario_embossed_logo=0x7f020088;
        public static final int phone_left_dropshadow=0x7f020089;
        public static final int phone_link_description_background=0x7f02008a;
        public static final int phone_list_item_check=0x7f02008b;
        public static final int phone_loading_spinner=0x7f02008c;
        public static final int phone_loading_spinner_dark=0x7f02008d;
        public static final int phone_no_search_result=0x7f02008e;
        public static final int phone_photo_frame=0x7f02008f;
        public static final int phone_placeholder_video=0x7f020090;
        public static final int phone_profile_picture=0x7f020091;
        public static final int phone_profile_picture_big=0x7f020092;
        public static final int phone_profile_picture_overlay=0x7f020093;
        public static final int phone_profile_picture_overlay_big=0x7f020094;
        public static final int phone_profile_picture_overlay_light=0x7f020095;
        public static final int phone_profile_top_background=0x7f020096;
        public static final int phone_progressbar_background=0x7f020097;
        public static final int phone_progressbar_progress=0x7f020098;
        public static final int phone_public_profile_tab_off=0x7f020099;
        public static final int phone_public_profile_tab_on=0x7f02009a;
        public static final int phone_pull_to_refresh_arrow=0x7f02009b;
        public static final int phone_pull_to_refresh_arrow_white=0x7f02009c;
        public static final int phone_right_dropshadow=0x7f02009d;
        public static final int phone_search_ico=0x7f02009e;
        public static final int phone_search_ico_disabled=0x7f02009f;
        public static final int phone_search_input=0x7f0200a0;
        public static final int phone_search_tab_div_bright=0x7f0200a1;
        public static final int phone_search_tab_div_dark=0x7f0200a2;
        public static final int phone_search_tab_off=0x7f0200a3;
        public static final int phone_search_tab_on=0x7f0200a4;
        public static final int phone_search_x=0x7f0200a5;
        public static final int phone_settings_kind_document=0x7f0200a6;
        public static final int phone_settings_kind_image=0x7f0200a7;
        public static final int phone_settings_kind_link=0x7f0200a8;
        public static final int phone_settings_kind_music=0x7f0200a9;
        public static final int phone_settings_kind_video=0x7f0200aa;
        public static final int phone_settings_switch_background=0x7f0200ab;
        public static final int phone_settings_switch_track_background=0x7f0200ac;
        public static final int phone_sidebar_arrow=0x7f0200ad;
        public static final int phone_signin_button=0x7f0200ae;
        public static final int phone_signin_button_pressed=0x7f0200af;
        public static final int phone_stream_page_list_item_background=0x7f0200b0;
        public static final int phone_stream_page_list_item_collection_active_background=0x7f0200b1;
        public static final int phone_stream_page_list_item_collection_background=0x7f0200b2;
        public static final int phone_stream_page_list_item_stack_background=0x7f0200b3;
        public static final int phone_stream_page_list_section_header_background=0x7f0200b4;
        public static final int phone_stream_page_list_stack_header=0x7f0200b5;
        public static final int phone_switch_background=0x7f0200b6;
        public static final int phone_switch_track_background=0x7f0200b7;
        public static final int phone_tour_button_next=0x7f0200b8;
        public static final int phone_tour_button_next_pressed=0x7f0200b9;
        public static final int phone_tour_cloud_done=0x7f0200ba;
        public static final int phone_tour_cloud_loading=0x7f0200bb;
        public static final int phone_tour_collection=0x7f0200bc;
        public static final int phone_tour_collections=0x7f0200bd;
        public static final int phone_tour_dot=0x7f0200be;
        public static final int phone_tour_dot_active=0x7f0200bf;
        public static final int phone_tour_friends=0x7f0200c0;
        public static final int phone_tour_library=0x7f0200c1;
        public static final int phone_tour_loupe=0x7f0200c2;
        public static final int phone_tour_trails=0x7f0200c3;
        public static final int phone_trail_link_photoframe=0x7f0200c4;
        public static final int phone_video_play_overlay=0x7f0200c5;
        public static final int phone_video_play_overlay_small=0x7f0200c6;
        public static final int phone_webview_progress=0x7f0200c7;
        public static final int photo_phone_frame=0x7f0200c8;
        public static final int profile_phone_top_background=0x7f0200c9;
        public static final int progressbar_phone_background=0x7f0200ca;
        public static final int progressbar_phone_progress=0x7f0200cb;
        public static final int public_phone_profile_tab_selector=0x7f0200cc;
        public static final int pulltorefresh_down_arrow=0x7f0200cd;
        public static final int pulltorefresh_up_arrow=0x7f0200ce;
        public static final int right_phone_dropshadow=0x7f0200cf;
        public static final int search_phone_button_selector=0x7f0200d0;
        public static final int search_phone_input=0x7f0200d1;
        public static final int search_phone_input_selector=0x7f0200d2;
        public static final int search_phone_tab_left_selector=0x7f0200d3;
        public static final int search_phone_tab_right_selector=0x7f0200d4;
        public static final int search_tab=0x7f0200d5;
        public static final int service_dropbox=0x7f0200d6;
        public static final int service_evernote=0x7f0200d7;
        public static final int service_facebook=0x7f0200d8;
        public static final int service_flickr=0x7f0200d9;
        public static final int service_googledocs=0x7f0200da;
        public static final int service_icon_background=0x7f0200db;
        public static final int service_icon_background_private_item=0x7f0200dc;
        public static final int service_instagram=0x7f0200dd;
        public static final int service_instapaper=0x7f0200de;
        public static final int service_picasa=0x7f0200df;
        public static final int service_tumblr=0x7f0200e0;
        public static final int service_twitter=0x7f0200e1;
        public static final int settings_phone_button_selector=0x7f0200e2;
        public static final int settings_phone_sources_list_selector=0x7f0200e3;
        public static final int share_phone_button_dark_selector=0x7f0200e4;
        public static final int share_phone_button_selector=0x7f0200e5;
        public static final int shared_phone_button_selector=0x7f0200e6;
        public static final int shared_phone_switch_background=0x7f0200e7;
        public static final int shared_phone_switch_state_selector=0x7f0200e8;
        public static final int sidebar_phone_arrow=0x7f0200e9;
        public static final int signin_phone_button_selector=0x7f0200ea;
        public static final int signup_phone_button_selector=0x7f0200eb;
        public static final int stream_phone_page_list_item_background=0x7f0200ec;
        public static final int stream_phone_page_list_item_collection_active_background=0x7f0200ed;
        public static final int stream_phone_page_list_item_collection_background=0x7f0200ee;
        public static final int stream_phone_page_list_item_collection_button_selector=0x7f0200ef;
        public static final int stream_phone_page_list_item_stack_background=0x7f0200f0;
        public static final int stream_phone_page_list_section_header_background=0x7f0200f1;
        public static final int stream_phone_page_list_stack_header=0x7f0200f2;
        public static final int switch_phone_background=0x7f0200f3;
        public static final int switch_phone_settings_background=0x7f0200f4;
        public static final int switch_phone_settings_state_selector=0x7f0200f5;
        public static final int switch_phone_state_selector=0x7f0200f6;
        public static final int tour_next_phone_button_selector=0x7f0200f7;
        public static final int verb_like=0x7f0200f8;
        public static final int verb_post=0x7f0200f9;
        public static final int verb_share=0x7f0200fa;
        public static final int video_phone_placeholder=0x7f0200fb;
        public static final int webview_phone_back_button_selector=0x7f0200fc;
        public static final int webview_phone_forward_button_selector=0x7f0200fd;
        public static final int webview_phone_progress=0x7f0200fe;
        public static final int webview_phone_readability_button_selector=0x7f0200ff;
        public static final int webview_phone_reload_button_selector=0x7f020100;
        public static final int webview_phone_stop_button_selector=0x7f020101;
    }
    public static final class id {
        public static final int account_handle=0x7f0700c4;
        public static final int actionbar=0x7f070023;
        public static final int actionbar_action_button=0x7f07002d;
        public static final int actionbar_action_container=0x7f07002c;
        public static final int actionbar_action_togglebutton=0x7f07002e;
        public static final int actionbar_back_indicator=0x7f070024;
        public static final int actionbar_button_icon=0x7f07003e;
        public static final int actionbar_button_text=0x7f07003f;
        public static final int actionbar_compat=0x7f070019;
        public static final int actionbar_compat_action_button=0x7f07001f;
        public static final int actionbar_compat_action_container=0x7f07001e;
        public static final int actionbar_compat_action_togglebutton=0x7f070020;
        public static final int actionbar_compat_back_indicator=0x7f07001a;
        public static final int actionbar_compat_icon=0x7f07001b;
        public static final int actionbar_compat_search_box=0x7f070021;
        public static final int actionbar_compat_search_query=0x7f070022;
        public static final int actionbar_compat_subtitle=0x7f07001d;
        public static final int actionbar_compat_title=0x7f07001c;
        public static final int actionbar_container=0x7f070031;
        public static final int actionbar_content=0x7f070028;
        public static final int actionbar_extended_action_list=0x7f070073;
        public static final int actionbar_extended_action_list_item_icon=0x7f070040;
        public static final int actionbar_extended_action_list_item_name=0x7f070041;
        public static final int actionbar_icon=0x7f070029;
        public static final int actionbar_left_action_button=0x7f070026;
        public static final int actionbar_left_action_button_container=0x7f070025;
        public static final int actionbar_navigation_list_button=0x7f070078;
        public static final int actionbar_navigation_list_button_container=0x7f070077;
        public static final int actionbar_right_action_button=0x7f070027;
        public static final int actionbar_search_box=0x7f07002f;
        public static final int actionbar_search_query=0x7f070030;
        public static final int actionbar_shadow=0x7f070032;
        public static final int actionbar_subtitle=0x7f07002b;
        public static final int actionbar_text=0x7f070079;
        public static final int actionbar_title=0x7f07002a;
        public static final int activity_backeuh=0x7f07009b;
        public static final int activity_content=0x7f07007c;
        public static final int activity_front=0x7f07009c;
        public static final int authentication_pages=0x7f070042;
        public static final int authentication_password=0x7f07005d;
        public static final int authentication_username=0x7f07005c;
        public static final int author=0x7f0700fb;
        public static final int bold=0x7f070017;
        public static final int both=0x7f070002;
        public static final int bottom_bar=0x7f0700c8;
        public static final int button_close=0x7f070056;
        public static final int button_collections=0x7f070050;
        public static final int button_collections_top=0x7f070053;
        public static final int button_facebook=0x7f070044;
        public static final int button_invite=0x7f0700ba;
        public static final int button_jump_in=0x7f07010a;
        public static final int button_library=0x7f07004f;
        public static final int button_library_top=0x7f070052;
        public static final int button_regular_signin=0x7f070045;
        public static final int button_signin=0x7f07005e;
        public static final int button_signup=0x7f070066;
        public static final int center=0x7f07000e;
        public static final int centerCrop=0x7f07000f;
        public static final int centerInside=0x7f070010;
        public static final int choice_item_icon=0x7f0700a9;
        public static final int choice_item_text=0x7f0700aa;
        public static final int choice_list=0x7f0700a8;
        public static final int collection_button=0x7f07007e;
        public static final int collection_button_touch_area=0x7f0700f5;
        public static final int collection_content_grid=0x7f070047;
        public static final int collection_cover_image=0x7f070092;
        public static final int collection_is_followed=0x7f070097;
        public static final int collection_is_public=0x7f070098;
        public static final int collection_item_divider=0x7f070099;
        public static final int collection_item_total=0x7f070096;
        public static final int collection_list=0x7f070046;
        public static final int collection_name=0x7f070094;
        public static final int collection_owner=0x7f0700b2;
        public static final int collection_owner_name=0x7f0700b4;
        public static final int collection_owner_picture=0x7f0700b3;
        public static final int collection_selection_list=0x7f070048;
        public static final int content_left_dropshadow=0x7f070074;
        public static final int content_right_dropshadow=0x7f070075;
        public static final int core_activity_content=0x7f070033;
        public static final int core_activity_layout=0x7f07009d;
        public static final int core_activity_left_tap_inhibitor=0x7f070035;
        public static final int core_activity_right_tap_inhibitor=0x7f070036;
        public static final int core_acvitity_back_content=0x7f070034;
        public static final int date=0x7f0700fa;
        public static final int decorator_document=0x7f070085;
        public static final int decorator_music=0x7f070082;
        public static final int description=0x7f0700bd;
        public static final int dialog_button_cancel=0x7f0700a7;
        public static final int dialog_button_ok=0x7f0700a5;
        public static final int dialog_button_separator=0x7f0700a6;
        public static final int dialog_buttons_container=0x7f0700a4;
        public static final int dialog_content=0x7f0700a3;
        public static final int dialog_divider=0x7f0700a2;
        public static final int dialog_title=0x7f0700a1;
        public static final int dialog_title_actions=0x7f07009f;
        public static final int dialog_title_container=0x7f07009e;
        public static final int dialog_title_icon=0x7f0700a0;
        public static final int divider=0x7f070095;
        public static final int empty_screen=0x7f07010d;
        public static final int empty_screen_description=0x7f07010f;
        public static final int empty_screen_icon=0x7f070116;
        public static final int empty_screen_title=0x7f07010e;
        public static final int facebook_friend_name=0x7f0700b1;
        public static final int facebook_friend_picture=0x7f0700af;
        public static final int facebook_friends=0x7f070049;
        public static final int fitCenter=0x7f07000c;
        public static final int fitEnd=0x7f07000d;
        public static final int fitStart=0x7f07000b;
        public static final int fitXY=0x7f07000a;
        public static final int fragment_pager=0x7f070051;
        public static final int fragment_placeholder=0x7f07004b;
        public static final int friend_collection_content=0x7f07004a;
        public static final int friend_list_item_arrow=0x7f0700d1;
        public static final int friends_header=0x7f0700b9;
        public static final int friends_list_item_collection_count=0x7f0700d2;
        public static final int friends_list_item_icon=0x7f0700d0;
        public static final int friends_list_item_name=0x7f0700d3;
        public static final int from=0x7f070106;
        public static final int fullscreen_image=0x7f0700d5;
        public static final int gallery=0x7f0700bb;
        public static final int grid=0x7f07003c;
        public static final int gridview=0x7f070003;
        public static final int home_activity_fragment=0x7f07003b;
        public static final int horizontal=0x7f070012;
        public static final int image_container=0x7f070088;
        public static final int image_decorator=0x7f07008a;
        public static final int image_left=0x7f070103;
        public static final int image_right=0x7f070104;
        public static final int image_source=0x7f0700ee;
        public static final int inactive_layer=0x7f0700ec;
        public static final int input=0x7f0700ab;
        public static final int italic=0x7f070018;
        public static final int item_container=0x7f0700f2;
        public static final int item_count=0x7f070105;
        public static final int item_divider=0x7f0700e8;
        public static final int item_document=0x7f0700f6;
        public static final int item_image=0x7f0700fc;
        public static final int item_link=0x7f0700fd;
        public static final int item_link_description=0x7f070087;
        public static final int item_music=0x7f0700fe;
        public static final int item_name=0x7f070090;
        public static final int item_normal=0x7f0700f1;
        public static final int item_stack=0x7f0700ff;
        public static final int item_thumbnail_container=0x7f07003a;
        public static final int item_thumbnail_document=0x7f070083;
        public static final int item_thumbnail_document_src=0x7f070084;
        public static final int item_thumbnail_image=0x7f07008e;
        public static final int item_thumbnail_image_src=0x7f07008f;
        public static final int item_thumbnail_link=0x7f070086;
        public static final int item_thumbnail_link_src=0x7f070089;
        public static final int item_thumbnail_music=0x7f070080;
        public static final int item_thumbnail_music_src=0x7f070081;
        public static final int item_thumbnail_video=0x7f07008b;
        public static final int item_thumbnail_video_src=0x7f07008c;
        public static final int item_video=0x7f070107;
        public static final int itemview_tag=0x7f07003d;
        public static final int torlario_logo=0x7f0700bc;
        public static final int kind_document=0x7f0700c2;
        public static final int kind_image=0x7f0700bf;
        public static final int kind_link=0x7f0700c3;
        public static final int kind_music=0x7f0700c1;
        public static final int kind_video=0x7f0700c0;
        public static final int kinds=0x7f0700be;
        public static final int last_pages=0x7f070109;
        public static final int last_update=0x7f0700c5;
        public static final int layout_root=0x7f070118;
        public static final int loading=0x7f0700d4;
        public static final int loading_screen=0x7f07010c;
        public static final int loading_spinner=0x7f0700f0;
        public static final int loading_text=0x7f0700d7;
        public static final int logo=0x7f070043;
        public static final int main_content=0x7f070076;
        public static final int matrix=0x7f070009;
        public static final int message=0x7f0700ac;
        public static final int monospace=0x7f070016;
        public static final int more_action_container=0x7f0700cd;
        public static final int navigation_bar=0x7f07004e;
        public static final int navigation_list_item_arrow=0x7f0700db;
        public static final int navigation_list_item_badge_count=0x7f0700dc;
        public static final int navigation_list_item_icon=0x7f0700d9;
        public static final int navigation_list_item_icon_container=0x7f0700d8;
        public static final int navigation_list_item_icon_overlay=0x7f0700da;
        public static final int navigation_list_item_name=0x7f0700dd;
        public static final int no_connectivity_screen=0x7f070110;
        public static final int no_connectivity_screen_description=0x7f070112;
        public static final int no_connectivity_screen_title=0x7f070111;
        public static final int no_search_result_screen=0x7f070113;
        public static final int no_search_result_screen_description=0x7f070115;
        public static final int no_search_result_screen_icon=0x7f070117;
        public static final int no_search_result_screen_title=0x7f070114;
        public static final int normal=0x7f070013;
        public static final int not_found=0x7f0700d6;
        public static final int notification_date=0x7f0700df;
        public static final int notification_text=0x7f0700de;
        public static final int notifications=0x7f07004c;
        public static final int openlink_fragment=0x7f07004d;
        public static final int profile_picture_decorator=0x7f0700b0;
        public static final int progress=0x7f0700ad;
        public static final int progress_message=0x7f0700ae;
        public static final int progressbar_progressview=0x7f0700cf;
        public static final int pullDownFromTop=0x7f070000;
        public static final int pullUpFromBottom=0x7f070001;
        public static final int pull_to_refresh=0x7f0700b7;
        public static final int pull_to_refresh_arrow=0x7f0700e2;
        public static final int pull_to_refresh_container=0x7f0700b5;
        public static final int pull_to_refresh_container_layout=0x7f0700b6;
        public static final int pull_to_refresh_divider=0x7f0700e4;
        public static final int pull_to_refresh_image=0x7f070008;
        public static final int pull_to_refresh_last_update=0x7f070006;
        public static final int pull_to_refresh_loading=0x7f0700e3;
        public static final int pull_to_refresh_notice=0x7f0700e1;
        public static final int pull_to_refresh_progress=0x7f070007;
        public static final int pull_to_refresh_text=0x7f070005;
        public static final int pull_to_refresh_view=0x7f0700e0;
        public static final int pulltorefresh_view=0x7f0700b8;
        public static final int push_notification_container=0x7f0700e5;
        public static final int push_notifications=0x7f0700e7;
        public static final int remove_button=0x7f070091;
        public static final int root_content=0x7f070072;
        public static final int root_layout=0x7f07009a;
        public static final int sans=0x7f070014;
        public static final int search_collections=0x7f070059;
        public static final int search_container=0x7f070054;
        public static final int search_query=0x7f070055;
        public static final int search_result=0x7f07005a;
        public static final int search_tabs=0x7f070057;
        public static final int search_trail=0x7f070058;
        public static final int section_header_container=0x7f070038;
        public static final int section_header_placeholder=0x7f070037;
        public static final int section_header_text=0x7f070039;
        public static final int section_header_text_background=0x7f070108;
        public static final int serif=0x7f070015;
        public static final int service_icon=0x7f0700f4;
        public static final int service_icon_background=0x7f0700f3;
        public static final int signin_header=0x7f07005b;
        public static final int signup_email=0x7f070063;
        public static final int signup_firstname=0x7f070060;
        public static final int signup_lastname=0x7f070061;
        public static final int signup_password=0x7f070064;
        public static final int signup_password_confirmation=0x7f070065;
        public static final int signup_root=0x7f07005f;
        public static final int signup_username=0x7f070062;
        public static final int source=0x7f070067;
        public static final int source_icon=0x7f0700ea;
        public static final int source_item=0x7f0700e9;
        public static final int source_name=0x7f0700eb;
        public static final int sourcelink_fragment=0x7f070068;
        public static final int square=0x7f070093;
        public static final int square_placeholder=0x7f0700ed;
        public static final int stack_item_list=0x7f070069;
        public static final int stack_listview=0x7f070101;
        public static final int stack_one_image=0x7f070100;
        public static final int stack_two_images=0x7f070102;
        public static final int stream_item_footer=0x7f0700f8;
        public static final int stream_root=0x7f0700c7;
        public static final int title=0x7f0700f7;
        public static final int toggle_push_notifications=0x7f0700e6;
        public static final int tour_page_collect=0x7f07006c;
        public static final int tour_page_create=0x7f07006f;
        public static final int tour_page_explore=0x7f07006e;
        public static final int tour_page_indicator=0x7f07006b;
        public static final int tour_page_invite=0x7f070070;
        public static final int tour_page_last_page=0x7f070071;
        public static final int tour_page_search=0x7f07006d;
        public static final int tour_pages=0x7f07006a;
        public static final int update=0x7f07007b;
        public static final int update_notification=0x7f07007a;
        public static final int update_notification_area=0x7f07010b;
        public static final int update_notification_dropshadow=0x7f07007d;
        public static final int verb=0x7f0700f9;
        public static final int vertical=0x7f070011;
        public static final int video_play_button=0x7f07008d;
        public static final int view_more=0x7f0700ef;
        public static final int view_pager_stream_list=0x7f0700c6;
        public static final int webview=0x7f070004;
        public static final int webview_back=0x7f0700c9;
        public static final int webview_forward=0x7f0700ca;
        public static final int webview_loading_progressbar=0x7f0700ce;
        public static final int webview_readability=0x7f07007f;
        public static final int webview_reload=0x7f0700cc;
        public static final int webview_stop=0x7f0700cb;
    }
    public static final class integer {
        public static final int collection_content_num_columns=0x7f0c0001;
        public static final int collections_list_num_columns=0x7f0c0000;
    }
    public static final class layout {
        public static final int actionbar=0x7f030000;
        public static final int actionbar_actionbutton=0x7f030001;
        public static final int actionbar_actionswitchbutton=0x7f030002;
        public static final int actionbar_actiontogglebutton=0x7f030003;
        public static final int actionbar_button=0x7f030004;
        public static final int actionbar_navigation_list_item=0x7f030005;
        public static final int activity_authentication=0x7f030006;
        public static final int activity_collection=0x7f030007;
        public static final int activity_collection_content=0x7f030008;
        public static final int activity_collection_selection=0x7f030009;
        public static final int activity_facebook_friends=0x7f03000a;
        public static final int activity_friend_collection_content=0x7f03000b;
        public static final int activity_fullscreen=0x7f03000c;
        public static final int activity_notifications=0x7f03000d;
        public static final int activity_openlink=0x7f03000e;
        public static final int activity_public_profile=0x7f03000f;
        public static final int activity_search=0x7f030010;
        public static final int activity_search_no_tabs=0x7f030011;
        public static final int activity_sign_in=0x7f030012;
        public static final int activity_sign_up=0x7f030013;
        public static final int activity_source=0x7f030014;
        public static final int activity_source_link=0x7f030015;
        public static final int activity_stack=0x7f030016;
        public static final int activity_tour=0x7f030017;
        public static final int base_activity=0x7f030018;
        public static final int button_add_to_collection=0x7f030019;
        public static final int button_readability=0x7f03001a;
        public static final int collection_grid_item=0x7f03001b;
        public static final int collection_list_item=0x7f03001c;
        public static final int collection_selection_list_item=0x7f03001d;
        public static final int collection_selection_list_section_header=0x7f03001e;
        public static final int core_activity=0x7f03001f;
        public static final int core_activity_layout=0x7f030020;
        public static final int dialog_base=0x7f030021;
        public static final int dialog_content_choice=0x7f030022;
        public static final int dialog_content_choice_item=0x7f030023;
        public static final int dialog_content_input=0x7f030024;
        public static final int dialog_content_message=0x7f030025;
        public static final int dialog_content_progress=0x7f030026;
        public static final int facebook_friend_list_item=0x7f030027;
        public static final int followed_collection_item=0x7f030028;
        public static final int fragment_collection_content_grid=0x7f030029;
        public static final int fragment_collection_content_search_result=0x7f03002a;
        public static final int fragment_collection_list=0x7f03002b;
        public static final int fragment_collection_selection_list=0x7f03002c;
        public static final int fragment_collections_list=0x7f03002d;
        public static final int fragment_collections_search_result=0x7f03002e;
        public static final int fragment_facebook_friends=0x7f03002f;
        public static final int fragment_followed_collections=0x7f030030;
        public static final int fragment_friends_list=0x7f030031;
        public static final int fragment_fullscreen=0x7f030032;
        public static final int fragment_navigation=0x7f030033;
        public static final int fragment_notifications=0x7f030034;
        public static final int fragment_profile=0x7f030035;
        public static final int fragment_public_collections_search_result=0x7f030036;
        public static final int fragment_settings=0x7f030037;
        public static final int fragment_source=0x7f030038;
        public static final int fragment_stream=0x7f030039;
        public static final int fragment_stream_search_result=0x7f03003a;
        public static final int fragment_webview=0x7f03003b;
        public static final int friends_list_item=0x7f03003c;
        public static final int friends_list_item_footer=0x7f03003d;
        public static final int fullscreen_item=0x7f03003e;
        public static final int loading_item=0x7f03003f;
        public static final int loading_item_light=0x7f030040;
        public static final int navigation_list_item=0x7f030041;
        public static final int navigation_list_item_header=0x7f030042;
        public static final int navigation_list_item_last=0x7f030043;
        public static final int navigation_list_item_profile=0x7f030044;
        public static final int new_actionbar=0x7f030045;
        public static final int notification_list_item=0x7f030046;
        public static final int pull_to_refresh=0x7f030047;
        public static final int pull_to_refresh_dark=0x7f030048;
        public static final int pull_to_refresh_dark_no_divider=0x7f030049;
        public static final int pull_to_refresh_header=0x7f03004a;
        public static final int pull_to_refresh_light=0x7f03004b;
        public static final int pull_to_refresh_light_no_divider=0x7f03004c;
        public static final int searchbar_entry=0x7f03004d;
        public static final int settings_push_notifications=0x7f03004e;
        public static final int settings_sources_list_item=0x7f03004f;
        public static final int settings_sources_list_section_header=0x7f030050;
        public static final int stack_scroll_item=0x7f030051;
        public static final int stream_pager_list=0x7f030052;
        public static final int stream_pager_list_item=0x7f030053;
        public static final int stream_pager_list_item_document=0x7f030054;
        public static final int stream_pager_list_item_footer=0x7f030055;
        public static final int stream_pager_list_item_image=0x7f030056;
        public static final int stream_pager_list_item_link=0x7f030057;
        public static final int stream_pager_list_item_music=0x7f030058;
        public static final int stream_pager_list_item_stack=0x7f030059;
        public static final int stream_pager_list_item_video=0x7f03005a;
        public static final int stream_pager_list_section_header=0x7f03005b;
        public static final int tour_page_building=0x7f03005c;
        public static final int tour_page_collect=0x7f03005d;
        public static final int tour_page_create=0x7f03005e;
        public static final int tour_page_explore=0x7f03005f;
        public static final int tour_page_invite=0x7f030060;
        public static final int tour_page_last_page=0x7f030061;
        public static final int tour_page_ready=0x7f030062;
        public static final int tour_page_search=0x7f030063;
        public static final int update_notification_area=0x7f030064;
        public static final int view_state_loading_empty_no_connectivity_no_search_result=0x7f030065;
        public static final int view_state_loading_empty_no_connectivity_no_search_result_light=0x7f030066;
        public static final int view_state_no_connectivity=0x7f030067;
    }
    public static final class plurals {
        public static final int number_of_collections=0x7f0d0000;
        public static final int number_of_followers=0x7f0d0002;
        public static final int number_of_friends_joined=0x7f0d0004;
        public static final int number_of_hours=0x7f0d0007;
        public static final int number_of_items=0x7f0d0001;
        public static final int number_of_minutes=0x7f0d0006;
        public static final int number_of_public_collections=0x7f0d0003;
        public static final int number_of_seconds=0x7f0d0005;
    }
    public static final class raw {
        public static final int actionbar_background=0x7f060000;
        public static final int all_documents=0x7f060001;
        public static final int all_images=0x7f060002;
        public static final int all_items=0x7f060003;
        public static final int all_items_36=0x7f060004;
        public static final int all_links=0x7f060005;
        public static final int all_music=0x7f060006;
        public static final int all_videos=0x7f060007;
        public static final int arrow_down=0x7f060008;
        public static final int arrow_left=0x7f060009;
        public static final int arrow_right=0x7f06000a;
        public static final int arrow_top=0x7f06000b;
        public static final int background=0x7f06000c;
        public static final int browsing_list_toolbar_shadow=0x7f06000d;
        public static final int browsing_panel_item_background_normal=0x7f06000e;
        public static final int browsing_star_off=0x7f06000f;
        public static final int browsing_star_on=0x7f060010;
        public static final int button_back=0x7f060011;
        public static final int button_forward=0x7f060012;
        public static final int button_open=0x7f060013;
        public static final int button_refresh=0x7f060014;
        public static final int certstore=0x7f060015;
        public static final int clock=0x7f060016;
        public static final int clouds_pattern=0x7f060017;
        public static final int clouds_pattern_dark=0x7f060018;
        public static final int connection_section_background=0x7f060019;
        public static final int dropbox=0x7f06001a;
        public static final int dropbox_36=0x7f06001b;
        public static final int empty=0x7f06001c;
        public static final int everything=0x7f06001d;
        public static final int facebook=0x7f06001e;
        public static final int facebook_36=0x7f06001f;
        public static final int file_icon=0x7f060020;
        public static final int filter=0x7f060021;
        public static final int filter_documents=0x7f060022;
        public static final int filter_documents_active=0x7f060023;
        public static final int filter_images=0x7f060024;
        public static final int filter_images_active=0x7f060025;
        public static final int filter_links=0x7f060026;
        public static final int filter_links_active=0x7f060027;
        public static final int filter_music=0x7f060028;
        public static final int filter_music_active=0x7f060029;
        public static final int filter_time=0x7f06002a;
        public static final int filter_time_active=0x7f06002b;
        public static final int filter_videos=0x7f06002c;
        public static final int filter_videos_active=0x7f06002d;
        public static final int flickr=0x7f06002e;
        public static final int flickr_36=0x7f06002f;
        public static final int folder=0x7f060030;
        public static final int folder_blue_36=0x7f060031;
        public static final int folder_purple_36=0x7f060032;
        public static final int gmail=0x7f060033;
        public static final int gmail_36=0x7f060034;
        public static final int googledocs=0x7f060035;
        public static final int googledocs_36=0x7f060036;
        public static final int hud_toolbar_hide=0x7f060037;
        public static final int hud_toolbar_hide_active=0x7f060038;
        public static final int hud_toolbar_info=0x7f060039;
        public static final int hud_toolbar_info_active=0x7f06003a;
        public static final int hud_toolbar_move=0x7f06003b;
        public static final int hud_toolbar_move_active=0x7f06003c;
        public static final int hud_toolbar_share=0x7f06003d;
        public static final int hud_toolbar_share_active=0x7f06003e;
        public static final int hud_toolbar_star=0x7f06003f;
        public static final int hud_toolbar_star_active=0x7f060040;
        public static final int hud_toolbar_star_empty=0x7f060041;
        public static final int instagram=0x7f060042;
        public static final int instagram_36=0x7f060043;
        public static final int left_panel_background_selected=0x7f060044;
        public static final int logo=0x7f060045;
        public static final int other=0x7f060046;
        public static final int photos=0x7f060047;
        public static final int photos_36=0x7f060048;
        public static final int placeholder_document=0x7f060049;
        public static final int placeholder_image=0x7f06004a;
        public static final int placeholder_image_trail=0x7f06004b;
        public static final int placeholder_link=0x7f06004c;
        public static final int placeholder_music=0x7f06004d;
        public static final int placeholder_video=0x7f06004e;
        public static final int preview_back=0x7f06004f;
        public static final int preview_back_pressed=0x7f060050;
        public static final int preview_content_bottom_shadow=0x7f060051;
        public static final int preview_content_top_shadow=0x7f060052;
        public static final int preview_forward=0x7f060053;
        public static final int preview_forward_pressed=0x7f060054;
        public static final int preview_open=0x7f060055;
        public static final int preview_open_pressed=0x7f060056;
        public static final int preview_starred_off=0x7f060057;
        public static final int preview_starred_on=0x7f060058;
        public static final int ribbon=0x7f060059;
        public static final int rounded_corner_bottom_left=0x7f06005a;
        public static final int rounded_corner_bottom_right=0x7f06005b;
        public static final int rounded_corner_top_left=0x7f06005c;
        public static final int rounded_corner_top_right=0x7f06005d;
        public static final int section_header_background=0x7f06005e;
        public static final int service_item_overlay=0x7f06005f;
        public static final int signin_separator=0x7f060060;
        public static final int spinner_white_48=0x7f060061;
        public static final int star=0x7f060062;
        public static final int starred=0x7f060063;
        public static final int starred_36=0x7f060064;
        public static final int starred_off=0x7f060065;
        public static final int starred_on=0x7f060066;
        public static final int thumbnail_star_off=0x7f060067;
        public static final int thumbnail_star_on=0x7f060068;
        public static final int twitter=0x7f060069;
        public static final int twitter_36=0x7f06006a;
        public static final int type_document=0x7f06006b;
        public static final int type_image=0x7f06006c;
        public static final int type_link=0x7f06006d;
        public static final int type_music=0x7f06006e;
        public static final int type_other=0x7f06006f;
        public static final int type_video=0x7f060070;
    }
    public static final class string {
        public static final int about_message=0x7f080059;
        public static final int account=0x7f0800d2;
        public static final int action_add=0x7f0800ce;
        public static final int action_remove=0x7f0800cd;
        public static final int add_to_collection_button=0x7f08003c;
        public static final int adding_item_to_collection=0x7f08003d;
        public static final int app_name=0x7f080004;
        public static final int authentication_already_have_an_account=0x7f0800e5;
        public static final int authentication_authenticating=0x7f08000b;
        public static final int authentication_button_facebook_connect=0x7f08000d;
        public static final int authentication_button_login=0x7f08000a;
        public static final int authentication_catch_phrase=0x7f0800e4;
        public static final int authentication_facebook_authenticating=0x7f08000c;
        public static final int authentication_failed_user_is_not_activated=0x7f08000f;
        public static final int authentication_invalid=0x7f08000e;
        public static final int authentication_password_hint=0x7f080009;
        public static final int authentication_username_hint=0x7f080008;
        public static final int authenticator_button_ok=0x7f080007;
        public static final int authenticator_has_already_an_account=0x7f080006;
        public static final int author_by=0x7f080066;
        public static final int author_from=0x7f080067;
        public static final int background_sync_service_description=0x7f0800b1;
        public static final int base_connection_all_items=0x7f08001c;
        public static final int base_connection_hidden=0x7f08001f;
        public static final int base_connection_photos=0x7f08001d;
        public static final int base_connection_starred=0x7f08001e;
        public static final int button_cancel=0x7f08004a;
        public static final int button_delete=0x7f08004e;
        public static final int button_disable=0x7f0800eb;
        public static final int button_follow_collection=0x7f0800a0;
        public static final int button_hide=0x7f08004b;
        public static final int button_ok=0x7f080049;
        public static final int button_remove=0x7f08004f;
        public static final int button_rename=0x7f080050;
        public static final int button_resolve=0x7f0800ea;
        public static final int button_share=0x7f08004c;
        public static final int button_unfollow_collection=0x7f0800a1;
        public static final int button_unshare=0x7f08004d;
        public static final int c2dm_device_not_supported=0x7f0800e9;
        public static final int c2dm_google_account_missing=0x7f0800e8;
        public static final int c2dm_registration_error_title=0x7f0800e7;
        public static final int cloud_engine=0x7f0800d1;
        public static final int collection_already_exists=0x7f08005f;
        public static final int collection_create_hint=0x7f08005b;
        public static final int collection_create_title=0x7f08005a;
        public static final int collection_has_been_created=0x7f080058;
        public static final int collection_has_been_deleted=0x7f080056;
        public static final int collection_has_been_renamed=0x7f080057;
        public static final int collection_input_empty=0x7f08005e;
        public static final int collection_is_now_private=0x7f08008f;
        public static final int collection_is_now_public=0x7f08008e;
        public static final int collection_rename_hint=0x7f08005d;
        public static final int collection_rename_title=0x7f08005c;
        public static final int collection_selection_section_header_all_collections=0x7f080091;
        public static final int collection_selection_section_header_recent_collections=0x7f080090;
        public static final int collections_off=0x7f0800bd;
        public static final int collections_on=0x7f0800be;
        public static final int connection_token_error=0x7f0800b5;
        public static final int crash_toast_test=0x7f080084;
        public static final int delete_collection_button_cancel=0x7f080055;
        public static final int delete_collection_button_ok=0x7f080054;
        public static final int delete_collection_message=0x7f080053;
        public static final int delete_collection_title=0x7f080052;
        public static final int disabled=0x7f0800c1;
        public static final int empty_screen_description_collection=0x7f080069;
        public static final int empty_screen_description_collection_not_found=0x7f08007a;
        public static final int empty_screen_description_collection_selection=0x7f08006a;
        public static final int empty_screen_description_empty_collections=0x7f080077;
        public static final int empty_screen_description_followed_collection=0x7f08007c;
        public static final int empty_screen_description_friend_empty_collections=0x7f080078;
        public static final int empty_screen_description_no_friend_public_collections=0x7f080073;
        public static final int empty_screen_description_no_friends=0x7f080070;
        public static final int empty_screen_description_no_public_collections=0x7f080072;
        public static final int empty_screen_description_no_sources=0x7f080075;
        public static final int empty_screen_description_stream_no_connections=0x7f08006c;
        public static final int empty_screen_description_stream_no_items=0x7f08006e;
        public static final int empty_screen_title_collection=0x7f080068;
        public static final int empty_screen_title_collection_not_found=0x7f080079;
        public static final int empty_screen_title_empty_collections=0x7f080076;
        public static final int empty_screen_title_followed_collection=0x7f08007b;
        public static final int empty_screen_title_no_friends=0x7f08006f;
        public static final int empty_screen_title_no_public_collections=0x7f080071;
        public static final int empty_screen_title_no_sources=0x7f080074;
        public static final int empty_screen_title_stream_no_connections=0x7f08006b;
        public static final int empty_screen_title_stream_no_items=0x7f08006d;
        public static final int error_while_processing_request=0x7f08003f;
        public static final int facebook_token_expired=0x7f0800ba;
        public static final int followed_collection_owner=0x7f0800b4;
        public static final int friends_list_footer_message=0x7f08008d;
        public static final int http_request_unable_to_fetch_content=0x7f08002a;
        public static final int hud_toolbar_button_hide=0x7f080030;
        public static final int hud_toolbar_button_info=0x7f08002e;
        public static final int hud_toolbar_button_move=0x7f080031;
        public static final int hud_toolbar_button_share=0x7f080032;
        public static final int hud_toolbar_button_star=0x7f08002f;
        public static final int invite=0x7f0800c8;
        public static final int invite_facebook_friends_base_line=0x7f0800cf;
        public static final int invite_facebook_friends_subtitle=0x7f0800ca;
        public static final int invite_facebook_friends_title=0x7f0800c9;
        public static final int invite_your_facebook_friends=0x7f0800e2;
        public static final int item_has_been_hidden=0x7f080035;
        public static final int item_has_been_removed=0x7f080037;
        public static final int item_has_been_unshared=0x7f080036;
        public static final int jump_in=0x7f0800e3;
        public static final int kinds=0x7f0800d3;
        public static final int linking_source=0x7f0800c2;
        public static final int loading_text=0x7f080083;
        public static final int logging_out_progress_message=0x7f08002d;
        public static final int menu_about=0x7f080043;
        public static final int menu_add=0x7f080033;
        public static final int menu_hidden_items=0x7f080034;
        public static final int menu_search=0x7f080041;
        public static final int menu_settings=0x7f080040;
        public static final int menu_signout=0x7f080042;
        public static final int multiple_connection_token_error=0x7f0800b6;
        public static final int navigation_activities=0x7f0800a8;
        public static final int navigation_collections=0x7f0800a6;
        public static final int navigation_followed_collections=0x7f0800a7;
        public static final int navigation_home=0x7f0800a3;
        public static final int navigation_profile=0x7f0800a4;
        public static final int navigation_search=0x7f0800a2;
        public static final int navigation_settings=0x7f0800a9;
        public static final int navigation_sign_out=0x7f0800aa;
        public static final int navigation_trail=0x7f0800a5;
        public static final int no_account=0x7f0800bf;
        public static final int no_connectivity_description=0x7f08007e;
        public static final int no_connectivity_description_no_cache=0x7f08007f;
        public static final int no_connectivity_message=0x7f080080;
        public static final int no_connectivity_title=0x7f08007d;
        public static final int no_search_result_description=0x7f080082;
        public static final int no_search_result_title=0x7f080081;
        public static final int notification_content_cloud_ready=0x7f08009f;
        public static final int notification_content_follow_collection=0x7f08009a;
        public static final int notification_content_follow_collections=0x7f08009c;
        public static final int notification_content_friend_joined=0x7f080098;
        public static final int notification_content_friends_follow_collection=0x7f08009b;
        public static final int notification_content_friends_follow_collections=0x7f08009d;
        public static final int notification_content_new_items=0x7f080096;
        public static final int notification_ticker_cloud_ready=0x7f08009e;
        public static final int notification_ticker_follow_collection=0x7f080099;
        public static final int notification_ticker_friend_joined=0x7f080097;
        public static final int notification_ticker_new_items=0x7f080095;
        public static final int off=0x7f0800af;
        public static final int on=0x7f0800ae;
        public static final int permission_write=0x7f080005;
        public static final int public_library_off=0x7f0800bb;
        public static final int public_library_on=0x7f0800bc;
        public static final int public_trail=0x7f0800d0;
        public static final int pull_to_refresh=0x7f080044;
        public static final int pull_to_refresh_pull_label=0x7f080000;
        public static final int pull_to_refresh_refreshing_label=0x7f080002;
        public static final int pull_to_refresh_release_label=0x7f080001;
        public static final int pull_to_refresh_tap_label=0x7f080003;
        public static final int push_notifications=0x7f0800ad;
        public static final int refreshing=0x7f080046;
        public static final int release_to_refresh=0x7f080045;
        public static final int removing_item_from_collection=0x7f08003e;
        public static final int search_collection_content_hint=0x7f080087;
        public static final int search_friend_collections_hint=0x7f080086;
        public static final int search_hint=0x7f080085;
        public static final int search_your_collections=0x7f0800b3;
        public static final int search_your_trail=0x7f0800b2;
        public static final int settings_advanced_features=0x7f080060;
        public static final int settings_advanced_features_cache=0x7f080061;
        public static final int settings_advanced_features_cache_info=0x7f080062;
        public static final int settings_advanced_features_cache_size=0x7f080063;
        public static final int settings_advanced_features_cache_size_summary=0x7f080064;
        public static final int settings_advanced_features_clear_cache=0x7f080065;
        public static final int settings_general_settings=0x7f080089;
        public static final int settings_no_sources=0x7f08008b;
        public static final int settings_sources=0x7f080088;
        public static final int settings_sources_management_notice=0x7f08008a;
        public static final int share_text=0x7f080051;
        public static final int sign_in_with_facebook=0x7f0800e6;
        public static final int sign_up_button=0x7f080016;
        public static final int sign_up_email=0x7f080012;
        public static final int sign_up_email_missing=0x7f080018;
        public static final int sign_up_firstname=0x7f080010;
        public static final int sign_up_firstname_lastname_missing=0x7f080017;
        public static final int sign_up_lastname=0x7f080011;
        public static final int sign_up_password=0x7f080014;
        public static final int sign_up_password_and_confirmation_dont_match=0x7f08001a;
        public static final int sign_up_password_confirmation=0x7f080015;
        public static final int sign_up_username=0x7f080013;
        public static final int sign_up_username_missing=0x7f080019;
        public static final int signout_message=0x7f08002c;
        public static final int signout_title=0x7f08002b;
        public static final int smart_folder_all_documents=0x7f080022;
        public static final int smart_folder_all_images=0x7f080021;
        public static final int smart_folder_all_items=0x7f080020;
        public static final int smart_folder_all_links=0x7f080023;
        public static final int smart_folder_all_music=0x7f080025;
        public static final int smart_folder_all_videos=0x7f080024;
        public static final int smart_folder_last_week=0x7f080029;
        public static final int smart_folder_other=0x7f080026;
        public static final int smart_folder_today=0x7f080027;
        public static final int smart_folder_yesterday=0x7f080028;
        public static final int source_link_title=0x7f0800cc;
        public static final int source_public_library_notice=0x7f0800cb;
        public static final int stack_view_more=0x7f0800b0;
        public static final int title_collections=0x7f080093;
        public static final int title_followed_collections=0x7f080094;
        public static final int title_notifications=0x7f0800ac;
        public static final int title_settings=0x7f080092;
        public static final int title_trail=0x7f0800ab;
        public static final int toast_sync_error=0x7f08001b;
        public static final int today=0x7f080047;
        public static final int tour_page_description_building=0x7f0800df;
        public static final int tour_page_description_collect=0x7f0800d5;
        public static final int tour_page_description_create=0x7f0800db;
        public static final int tour_page_description_explore=0x7f0800d9;
        public static final int tour_page_description_invite=0x7f0800dd;
        public static final int tour_page_description_ready=0x7f0800e1;
        public static final int tour_page_description_search=0x7f0800d7;
        public static final int tour_page_title_building=0x7f0800de;
        public static final int tour_page_title_collect=0x7f0800d4;
        public static final int tour_page_title_create=0x7f0800da;
        public static final int tour_page_title_explore=0x7f0800d8;
        public static final int tour_page_title_invite=0x7f0800dc;
        public static final int tour_page_title_ready=0x7f0800e0;
        public static final int tour_page_title_search=0x7f0800d6;
        public static final int trail_added=0x7f080039;
        public static final int trail_everything=0x7f080038;
        public static final int trail_liked=0x7f08003a;
        public static final int trail_shared=0x7f08003b;
        public static final int unlink_source_button_cancel=0x7f0800c7;
        public static final int unlink_source_button_ok=0x7f0800c6;
        public static final int unlink_source_notice=0x7f0800c5;
        public static final int unlink_source_title=0x7f0800c4;
        public static final int unlinking_source=0x7f0800c3;
        public static final int updating=0x7f0800c0;
        public static final int waiting_activation_content=0x7f0800b9;
        public static final int waiting_activation_title=0x7f0800b8;
        public static final int yesterday=0x7f080048;
        public static final int yesterday_at=0x7f0800b7;
        public static final int your_friends=0x7f08008c;
    }
    public static final class style {
        public static final int Theme=0x7f0e0000;
        public static final int Theme_Dialog=0x7f0e0007;
        public static final int Theme_Search=0x7f0e0009;
        public static final int Theme_Search_Animation=0x7f0e0008;
        public static final int Theme_SlideBottom=0x7f0e0002;
        public static final int Theme_SlideBottom_Animation=0x7f0e0001;
        public static final int Theme_SlideRight=0x7f0e0006;
        public static final int Theme_SlideRight_Animation=0x7f0e0005;
        public static final int Theme_SlideTop=0x7f0e0004;
        public static final int Theme_SlideTop_Animation=0x7f0e0003;
    }
    public static final class styleable {
        /** Attributes that can be used with a ActionBarCompat.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ActionBarCompat_actionBackIndicatorDrawable com.torlario.apps.android.torlario:actionBackIndicatorDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #ActionBarCompat_actionDividerDrawable com.torlario.apps.android.torlario:actionDividerDrawable}</code></td><td></td></tr>
           </table>
           @see #ActionBarCompat_actionBackIndicatorDrawable
           @see #ActionBarCompat_actionDividerDrawable
         */
        public static final int[] ActionBarCompat={
            0x7f010007, 0x7f010008
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBackIndicatorDrawable}
          attribute's value can be found in the {@link #ActionBarCompat} array.
          @attr name com.torlario.apps.android.torlario:actionBackIndicatorDrawable
        */
        public static final int ActionBarCompat_actionBackIndicatorDrawable=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionDividerDrawable}
          attribute's value can be found in the {@link #ActionBarCompat} array.
          @attr name com.torlario.apps.android.torlario:actionDividerDrawable
        */
        public static final int ActionBarCompat_actionDividerDrawable=1;
        /** Attributes that can be used with a CheckedRelativeLayout.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CheckedRelativeLayout_button com.torlario.apps.android.torlario:button}</code></td><td></td></tr>
           <tr><td><code>{@link #CheckedRelativeLayout_checked com.torlario.apps.android.torlario:checked}</code></td><td></td></tr>
           </table>
           @see #CheckedRelativeLayout_button
           @see #CheckedRelativeLayout_checked
         */
        public static final int[] CheckedRelativeLayout={
            0x7f01000a, 0x7f01000b
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#button}
          attribute's value can be found in the {@link #CheckedRelativeLayout} array.
          @attr name com.torlario.apps.android.torlario:button
        */
        public static final int CheckedRelativeLayout_button=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#checked}
          attribute's value can be found in the {@link #CheckedRelativeLayout} array.
          @attr name com.torlario.apps.android.torlario:checked
        */
        public static final int CheckedRelativeLayout_checked=1;
        /** Attributes that can be used with a CheckedTextView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CheckedTextView_checkMark com.torlario.apps.android.torlario:checkMark}</code></td><td></td></tr>
           <tr><td><code>{@link #CheckedTextView_checked com.torlario.apps.android.torlario:checked}</code></td><td></td></tr>
           </table>
           @see #CheckedTextView_checkMark
           @see #CheckedTextView_checked
         */
        public static final int[] CheckedTextView={
            0x7f01000b, 0x7f01000c
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#checkMark}
          attribute's value can be found in the {@link #CheckedTextView} array.
          @attr name com.torlario.apps.android.torlario:checkMark
        */
        public static final int CheckedTextView_checkMark=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#checked}
          attribute's value can be found in the {@link #CheckedTextView} array.
          @attr name com.torlario.apps.android.torlario:checked
        */
        public static final int CheckedTextView_checked=0;
        /** Attributes that can be used with a CoreActivityLayout.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarBackIndicatorDrawable com.torlario.apps.android.torlario:actionBarBackIndicatorDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarBackgroundDrawable com.torlario.apps.android.torlario:actionBarBackgroundDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarDividerDrawable com.torlario.apps.android.torlario:actionBarDividerDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarEnabled com.torlario.apps.android.torlario:actionBarEnabled}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarSubTitleColor com.torlario.apps.android.torlario:actionBarSubTitleColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_actionBarTitleColor com.torlario.apps.android.torlario:actionBarTitleColor}</code></td><td></td></tr>
           <tr><td><code>{@link #CoreActivityLayout_coreActivityContentBackgroundDrawable com.torlario.apps.android.torlario:coreActivityContentBackgroundDrawable}</code></td><td></td></tr>
           </table>
           @see #CoreActivityLayout_actionBarBackIndicatorDrawable
           @see #CoreActivityLayout_actionBarBackgroundDrawable
           @see #CoreActivityLayout_actionBarDividerDrawable
           @see #CoreActivityLayout_actionBarEnabled
           @see #CoreActivityLayout_actionBarSubTitleColor
           @see #CoreActivityLayout_actionBarTitleColor
           @see #CoreActivityLayout_coreActivityContentBackgroundDrawable
         */
        public static final int[] CoreActivityLayout={
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
            0x7f010025, 0x7f010026, 0x7f010027
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarBackIndicatorDrawable}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarBackIndicatorDrawable
        */
        public static final int CoreActivityLayout_actionBarBackIndicatorDrawable=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarBackgroundDrawable}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarBackgroundDrawable
        */
        public static final int CoreActivityLayout_actionBarBackgroundDrawable=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarDividerDrawable}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarDividerDrawable
        */
        public static final int CoreActivityLayout_actionBarDividerDrawable=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarEnabled}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarEnabled
        */
        public static final int CoreActivityLayout_actionBarEnabled=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarSubTitleColor}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarSubTitleColor
        */
        public static final int CoreActivityLayout_actionBarSubTitleColor=5;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#actionBarTitleColor}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:actionBarTitleColor
        */
        public static final int CoreActivityLayout_actionBarTitleColor=4;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#coreActivityContentBackgroundDrawable}
          attribute's value can be found in the {@link #CoreActivityLayout} array.
          @attr name com.torlario.apps.android.torlario:coreActivityContentBackgroundDrawable
        */
        public static final int CoreActivityLayout_coreActivityContentBackgroundDrawable=6;
        /** Attributes that can be used with a ExAbsoluteLayout.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ExAbsoluteLayout_layout_alignParentLeft com.torlario.apps.android.torlario:layout_alignParentLeft}</code></td><td></td></tr>
           <tr><td><code>{@link #ExAbsoluteLayout_layout_alignParentRight com.torlario.apps.android.torlario:layout_alignParentRight}</code></td><td></td></tr>
           <tr><td><code>{@link #ExAbsoluteLayout_layout_x com.torlario.apps.android.torlario:layout_x}</code></td><td></td></tr>
           <tr><td><code>{@link #ExAbsoluteLayout_layout_y com.torlario.apps.android.torlario:layout_y}</code></td><td></td></tr>
           </table>
           @see #ExAbsoluteLayout_layout_alignParentLeft
           @see #ExAbsoluteLayout_layout_alignParentRight
           @see #ExAbsoluteLayout_layout_x
           @see #ExAbsoluteLayout_layout_y
         */
        public static final int[] ExAbsoluteLayout={
            0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#layout_alignParentLeft}
          attribute's value can be found in the {@link #ExAbsoluteLayout} array.
          @attr name com.torlario.apps.android.torlario:layout_alignParentLeft
        */
        public static final int ExAbsoluteLayout_layout_alignParentLeft=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#layout_alignParentRight}
          attribute's value can be found in the {@link #ExAbsoluteLayout} array.
          @attr name com.torlario.apps.android.torlario:layout_alignParentRight
        */
        public static final int ExAbsoluteLayout_layout_alignParentRight=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#layout_x}
          attribute's value can be found in the {@link #ExAbsoluteLayout} array.
          @attr name com.torlario.apps.android.torlario:layout_x
        */
        public static final int ExAbsoluteLayout_layout_x=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#layout_y}
          attribute's value can be found in the {@link #ExAbsoluteLayout} array.
          @attr name com.torlario.apps.android.torlario:layout_y
        */
        public static final int ExAbsoluteLayout_layout_y=1;
        /** Attributes that can be used with a ExImageView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ExImageView_adjustViewBounds com.torlario.apps.android.torlario:adjustViewBounds}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_baselineAlignBottom com.torlario.apps.android.torlario:baselineAlignBottom}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_cropToPadding com.torlario.apps.android.torlario:cropToPadding}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_maxHeight com.torlario.apps.android.torlario:maxHeight}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_maxWidth com.torlario.apps.android.torlario:maxWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_scaleType com.torlario.apps.android.torlario:scaleType}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_src com.torlario.apps.android.torlario:src}</code></td><td></td></tr>
           <tr><td><code>{@link #ExImageView_tint com.torlario.apps.android.torlario:tint}</code></td><td></td></tr>
           </table>
           @see #ExImageView_adjustViewBounds
           @see #ExImageView_baselineAlignBottom
           @see #ExImageView_cropToPadding
           @see #ExImageView_maxHeight
           @see #ExImageView_maxWidth
           @see #ExImageView_scaleType
           @see #ExImageView_src
           @see #ExImageView_tint
         */
        public static final int[] ExImageView={
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#adjustViewBounds}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:adjustViewBounds
        */
        public static final int ExImageView_adjustViewBounds=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#baselineAlignBottom}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:baselineAlignBottom
        */
        public static final int ExImageView_baselineAlignBottom=6;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#cropToPadding}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:cropToPadding
        */
        public static final int ExImageView_cropToPadding=7;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#maxHeight}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:maxHeight
        */
        public static final int ExImageView_maxHeight=4;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#maxWidth}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:maxWidth
        */
        public static final int ExImageView_maxWidth=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#scaleType}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:scaleType
        */
        public static final int ExImageView_scaleType=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#src}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:src
        */
        public static final int ExImageView_src=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#tint}
          attribute's value can be found in the {@link #ExImageView} array.
          @attr name com.torlario.apps.android.torlario:tint
        */
        public static final int ExImageView_tint=5;
        /** Attributes that can be used with a ExtendedGridView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ExtendedGridView_scrollableBackground com.torlario.apps.android.torlario:scrollableBackground}</code></td><td></td></tr>
           </table>
           @see #ExtendedGridView_scrollableBackground
         */
        public static final int[] ExtendedGridView={
            0x7f010009
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#scrollableBackground}
          attribute's value can be found in the {@link #ExtendedGridView} array.
          @attr name com.torlario.apps.android.torlario:scrollableBackground
        */
        public static final int ExtendedGridView_scrollableBackground=0;
        /** Attributes that can be used with a ExtendedTextView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ExtendedTextView_underlineColor com.torlario.apps.android.torlario:underlineColor}</code></td><td></td></tr>
           <tr><td><code>{@link #ExtendedTextView_underlinePaddingLeft com.torlario.apps.android.torlario:underlinePaddingLeft}</code></td><td></td></tr>
           <tr><td><code>{@link #ExtendedTextView_underlinePaddingRight com.torlario.apps.android.torlario:underlinePaddingRight}</code></td><td></td></tr>
           </table>
           @see #ExtendedTextView_underlineColor
           @see #ExtendedTextView_underlinePaddingLeft
           @see #ExtendedTextView_underlinePaddingRight
         */
        public static final int[] ExtendedTextView={
            0x7f01001a, 0x7f01001b, 0x7f01001c
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#underlineColor}
          attribute's value can be found in the {@link #ExtendedTextView} array.
          @attr name com.torlario.apps.android.torlario:underlineColor
        */
        public static final int ExtendedTextView_underlineColor=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#underlinePaddingLeft}
          attribute's value can be found in the {@link #ExtendedTextView} array.
          @attr name com.torlario.apps.android.torlario:underlinePaddingLeft
        */
        public static final int ExtendedTextView_underlinePaddingLeft=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#underlinePaddingRight}
          attribute's value can be found in the {@link #ExtendedTextView} array.
          @attr name com.torlario.apps.android.torlario:underlinePaddingRight
        */
        public static final int ExtendedTextView_underlinePaddingRight=2;
        /** Attributes that can be used with a FlexGridView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #FlexGridView_horizontalSpacing com.torlario.apps.android.torlario:horizontalSpacing}</code></td><td></td></tr>
           <tr><td><code>{@link #FlexGridView_layoutDirection com.torlario.apps.android.torlario:layoutDirection}</code></td><td></td></tr>
           <tr><td><code>{@link #FlexGridView_numDimensions com.torlario.apps.android.torlario:numDimensions}</code></td><td></td></tr>
           <tr><td><code>{@link #FlexGridView_verticalSpacing com.torlario.apps.android.torlario:verticalSpacing}</code></td><td></td></tr>
           </table>
           @see #FlexGridView_horizontalSpacing
           @see #FlexGridView_layoutDirection
           @see #FlexGridView_numDimensions
           @see #FlexGridView_verticalSpacing
         */
        public static final int[] FlexGridView={
            0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#horizontalSpacing}
          attribute's value can be found in the {@link #FlexGridView} array.
          @attr name com.torlario.apps.android.torlario:horizontalSpacing
        */
        public static final int FlexGridView_horizontalSpacing=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#layoutDirection}
          attribute's value can be found in the {@link #FlexGridView} array.
          @attr name com.torlario.apps.android.torlario:layoutDirection
        */
        public static final int FlexGridView_layoutDirection=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#numDimensions}
          attribute's value can be found in the {@link #FlexGridView} array.
          @attr name com.torlario.apps.android.torlario:numDimensions
        */
        public static final int FlexGridView_numDimensions=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#verticalSpacing}
          attribute's value can be found in the {@link #FlexGridView} array.
          @attr name com.torlario.apps.android.torlario:verticalSpacing
        */
        public static final int FlexGridView_verticalSpacing=1;
        /** Attributes that can be used with a HorizontalListView.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #HorizontalListView_spacing com.torlario.apps.android.torlario:spacing}</code></td><td></td></tr>
           </table>
           @see #HorizontalListView_spacing
         */
        public static final int[] HorizontalListView={
            0x7f01000d
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#spacing}
          attribute's value can be found in the {@link #HorizontalListView} array.
          @attr name com.torlario.apps.android.torlario:spacing
        */
        public static final int HorizontalListView_spacing=0;
        /** Attributes that can be used with a PullToRefresh.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PullToRefresh_adapterViewBackground com.torlario.apps.android.torlario:adapterViewBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerBackground com.torlario.apps.android.torlario:headerBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerLayout com.torlario.apps.android.torlario:headerLayout}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerPullDownDrawable com.torlario.apps.android.torlario:headerPullDownDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerPullUpDrawable com.torlario.apps.android.torlario:headerPullUpDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerTextColor com.torlario.apps.android.torlario:headerTextColor}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_mode com.torlario.apps.android.torlario:mode}</code></td><td></td></tr>
           </table>
           @see #PullToRefresh_adapterViewBackground
           @see #PullToRefresh_headerBackground
           @see #PullToRefresh_headerLayout
           @see #PullToRefresh_headerPullDownDrawable
           @see #PullToRefresh_headerPullUpDrawable
           @see #PullToRefresh_headerTextColor
           @see #PullToRefresh_mode
         */
        public static final int[] PullToRefresh={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#adapterViewBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:adapterViewBackground
        */
        public static final int PullToRefresh_adapterViewBackground=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#headerBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:headerBackground
        */
        public static final int PullToRefresh_headerBackground=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#headerTextColor}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:headerTextColor
        */
        public static final int PullToRefresh_headerTextColor=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#mode}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:mode
        */
        public static final int PullToRefresh_mode=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#headerLayout}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:headerLayout
        */
        public static final int PullToRefresh_headerLayout=4;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#headerPullDownDrawable}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:headerPullDownDrawable
        */
        public static final int PullToRefresh_headerPullDownDrawable=5;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#headerPullUpDrawable}
          attribute's value can be found in the {@link #PullToRefresh} array.
          @attr name com.torlario.apps.android.torlario:headerPullUpDrawable
        */
        public static final int PullToRefresh_headerPullUpDrawable=6;
        /** Attributes that can be used with a SwitchButton.
           Includes the following attributes:
<p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #SwitchButton_isChecked com.torlario.apps.android.torlario:isChecked}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_shadowColor com.torlario.apps.android.torlario:shadowColor}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_shadowDx com.torlario.apps.android.torlario:shadowDx}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_shadowDy com.torlario.apps.android.torlario:shadowDy}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_shadowRadius com.torlario.apps.android.torlario:shadowRadius}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textColor com.torlario.apps.android.torlario:textColor}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textOff com.torlario.apps.android.torlario:textOff}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textOn com.torlario.apps.android.torlario:textOn}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textPadding com.torlario.apps.android.torlario:textPadding}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textSize com.torlario.apps.android.torlario:textSize}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_textStyle com.torlario.apps.android.torlario:textStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_thumbDrawable com.torlario.apps.android.torlario:thumbDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_thumbWidth com.torlario.apps.android.torlario:thumbWidth}</code></td><td></td></tr>
           <tr><td><code>{@link #SwitchButton_typeface com.torlario.apps.android.torlario:typeface}</code></td><td></td></tr>
           </table>
           @see #SwitchButton_isChecked
           @see #SwitchButton_shadowColor
           @see #SwitchButton_shadowDx
           @see #SwitchButton_shadowDy
           @see #SwitchButton_shadowRadius
           @see #SwitchButton_textColor
           @see #SwitchButton_textOff
           @see #SwitchButton_textOn
           @see #SwitchButton_textPadding
           @see #SwitchButton_textSize
           @see #SwitchButton_textStyle
           @see #SwitchButton_thumbDrawable
           @see #SwitchButton_thumbWidth
           @see #SwitchButton_typeface
         */
        public static final int[] SwitchButton={
            0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
            0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033,
            0x7f010034, 0x7f010035
        };
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#isChecked}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:isChecked
        */
        public static final int SwitchButton_isChecked=2;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#shadowColor}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:shadowColor
        */
        public static final int SwitchButton_shadowColor=10;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#shadowDx}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:shadowDx
        */
        public static final int SwitchButton_shadowDx=11;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#shadowDy}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:shadowDy
        */
        public static final int SwitchButton_shadowDy=12;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#shadowRadius}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:shadowRadius
        */
        public static final int SwitchButton_shadowRadius=13;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textColor}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textColor
        */
        public static final int SwitchButton_textColor=6;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textOff}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textOff
        */
        public static final int SwitchButton_textOff=4;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textOn}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textOn
        */
        public static final int SwitchButton_textOn=3;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textPadding}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textPadding
        */
        public static final int SwitchButton_textPadding=7;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textSize}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textSize
        */
        public static final int SwitchButton_textSize=5;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#textStyle}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:textStyle
        */
        public static final int SwitchButton_textStyle=9;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#thumbDrawable}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:thumbDrawable
        */
        public static final int SwitchButton_thumbDrawable=0;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#thumbWidth}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:thumbWidth
        */
        public static final int SwitchButton_thumbWidth=1;
        /**
          <p>This symbol is the offset where the {@link com.torlario.apps.android.torlario.R.attr#typeface}
          attribute's value can be found in the {@link #SwitchButton} array.
          @attr name com.torlario.apps.android.torlario:typeface
        */
        public static final int SwitchButton_typeface=8;
    };
    public static final class xml {
        public static final int authenticator=0x7f050000;
        public static final int settings=0x7f050001;
        public static final int syncadapter=0x7f050002;
    }
}
