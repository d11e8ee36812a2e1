package com.fennenia.framework;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        public static int cp_banner_app_kkids=0x7f030000;
        public static int cp_cross_promo_div=0x7f030001;
        public static int cp_cross_promo_kill=0x7f030002;
        public static int cp_topbar__2x=0x7f030003;
        public static int ic_launcher=0x7f030004;
        public static int waiting_screen=0x7f030005;

        private drawable() {}
    }
    public static final class id {
        public static int videoView=0x7f040001;
        public static int webView=0x7f040002;
        public static int webViewKill=0x7f040003;
        public static int webViewRoot=0x7f040004;
        public static int webViewTitle=0x7f040005;

        private id() {}
    }
    public static final class layout {
        public static int video_view=0x7f050001;
        public static int web_view=0x7f050002;

        private layout() {}
    }
    public static final class string {
        public static int app_name=0x7f090001;

        private string() {}
    }
    public static final class style {
        public static int AppBaseTheme=0x7f0a0000;
        public static int AppTheme=0x7f0a0001;

        private style() {}
    }
}
