package com.telmevia.joke.activity;

public final class R {
	public static final class attr {}
	
	public static final class drawable {
		public static final int ad_close_icon = 0x7f020000;
        public static final int back_btn = 0x7f020001;
        public static final int back_btn_p = 0x7f020002;
        public static final int back_btn_selector = 0x7f020003;
        public static final int chat_pic_bg = 0x7f020004;
        public static final int detail_pic_bg = 0x7f020005;
        public static final int divider_horizontal_timeline = 0x7f020006;
        public static final int gif = 0x7f020007;
        public static final int head = 0x7f020008;
        public static final int head_right_bg = 0x7f020009;
        public static final int home_btn = 0x7f02000a;
        public static final int home_btn_p = 0x7f02000b;
        public static final int home_btn_selector = 0x7f02000c;
        public static final int ic_launcher = 0x7f02000d;
        public static final int ic_pulltorefresh_arrow = 0x7f02000e;
        public static final int image_big_default = 0x7f02000f;
        public static final int image_middle_default = 0x7f020010;
        public static final int image_small_default = 0x7f020011;
        public static final int line = 0x7f020012;
        public static final int list_item_bg = 0x7f020013;
        public static final int list_item_bg_p = 0x7f020014;
        public static final int list_item_bg_selector = 0x7f020015;
        public static final int list_line = 0x7f020016;
        public static final int list_share = 0x7f020017;
        public static final int list_share_btn_selector = 0x7f020018;
        public static final int list_share_p = 0x7f020019;
        public static final int listline = 0x7f02001a;
        public static final int listviewbgselector = 0x7f02001b;
        public static final int load_more_bg = 0x7f02001c;
        public static final int load_more_btn = 0x7f02001d;
        public static final int load_more_btn_p = 0x7f02001e;
        public static final int load_more_btn_selector = 0x7f02001f;
        public static final int my_loading_style = 0x7f020020;
        public static final int profile_image_default = 0x7f020021;
        public static final int reload_btn = 0x7f020022;
        public static final int reload_btn_p = 0x7f020023;
        public static final int reload_btn_selector = 0x7f020024;
        public static final int save_btn = 0x7f020025;
        public static final int save_btn_p = 0x7f020026;
        public static final int save_btn_selector = 0x7f020027;
        public static final int share_btn = 0x7f020028;
        public static final int share_btn_p = 0x7f020029;
        public static final int share_btn_selector = 0x7f02002a;
        public static final int under_line = 0x7f02002b;
	}
	
	public static final class id {
		 public static final int adLinear = 0x7f060010;
         public static final int ad_close_btn = 0x7f060011;
         public static final int backBtn = 0x7f06001e;
         public static final int bigGifImage = 0x7f060022;
         public static final int bigImage = 0x7f060023;
         public static final int gif = 0x7f060013;
         public static final int headerBtn = 0x7f060000;
         public static final int headerLeft = 0x7f060009;
         public static final int hs = 0x7f060020;
         public static final int image = 0x7f060016;
         public static final int large_gif_pic = 0x7f060007;
         public static final int large_pic = 0x7f060008;
         public static final int layoutImage = 0x7f060021;
         public static final int line = 0x7f060005;
         public static final int list = 0x7f060015;
         public static final int listShareBtn = 0x7f060014;
         public static final int loadMore = 0x7f060017;
         public static final int load_more_text = 0x7f060018;
         public static final int loadingLinear = 0x7f06000c;
         public static final int loading_progress = 0x7f06000d;
         public static final int loading_text = 0x7f06000e;
         public static final int profile_image = 0x7f060003;
         public static final int pull_to_refresh_header = 0x7f060019;
         public static final int pull_to_refresh_image = 0x7f06001b;
         public static final int pull_to_refresh_progress = 0x7f06001a;
         public static final int pull_to_refresh_text = 0x7f06001c;
         public static final int pull_to_refresh_updated_at = 0x7f06001d;
         public static final int reload = 0x7f06000a;
         public static final int reloadProgress = 0x7f06000b;
         public static final int saveBtn = 0x7f06001f;
         public static final int screen_name = 0x7f060004;
         public static final int shareBtn = 0x7f060002;
         public static final int text = 0x7f060006;
         public static final int thumbnail_pic = 0x7f060012;
         public static final int title = 0x7f060001;
         public static final int weiboList = 0x7f06000f;
         public static final int zoomControls = 0x7f060024;
	}
	
	public static final class layout {
		 public static final int joke_details = 0x7f030000;
         public static final int joke_list = 0x7f030001;
         public static final int joke_list_item = 0x7f030002;
         public static final int list1 = 0x7f030003;
         public static final int list1_item = 0x7f030004;
         public static final int list_footer = 0x7f030005;
         public static final int main = 0x7f030006;
         public static final int pull_to_refresh = 0x7f030007;
         public static final int pull_to_refresh_header = 0x7f030008;
         public static final int show_image = 0x7f030009;
	}
	
	public static final class string {
		public static final int app_name = 0x7f040001;
        public static final int detailTitle = 0x7f040008;
        public static final int hello = 0x7f040000;
        public static final int loading_label = 0x7f040006;
        public static final int pull_to_refresh_pull_label = 0x7f040002;
        public static final int pull_to_refresh_refreshing_label = 0x7f040004;
        public static final int pull_to_refresh_release_label = 0x7f040003;
        public static final int pull_to_refresh_tap_label = 0x7f040005;
        public static final int title = 0x7f040007;
	}
	
	public static final class style {
		
        public static final int ListItemDefault = 0x7f050001;
        public static final int ListItemPress = 0x7f050002;
        public static final int TitleTextStyle = 0x7f050000;
	}
}
