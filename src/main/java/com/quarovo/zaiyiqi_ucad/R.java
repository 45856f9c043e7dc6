package com.quarovo.zaiyiqi_ucad;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int TextColor=0x7f010001;
        public static final int refreshInterval=0x7f010002;
        public static final int Transparent=0x7f010003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int info=0x7f020001;
        public static final int togicon=0x7f020002;
    }
    public static final class id {
        public static final int LogText=0x7f050001;
        public static final int NoSendingLog=0x7f050003;
        public static final int SendLog=0x7f050002;
        public static final int scrollView1=0x7f050000;
        public static final int videoview=0x7f050004;
    }
    public static final class layout {
        public static final int log=0x7f030000;
        public static final int main=0x7f030001;
        public static final int videoplay=0x7f030002;
    }
    public static final class string {
        public static final int Cancel=0x7f04000b;
        public static final int Ensure=0x7f04000a;
        public static final int app_name=0x7f04000c;
        public static final int back_game=0x7f040002;
        public static final int confirm_install=0x7f040008;
        public static final int confirm_install_hint=0x7f040006;
        public static final int confirm_reinstall=0x7f040009;
        public static final int confirm_reinstall_hint=0x7f040007;
        public static final int fullscreen=0x7f040003;
        public static final int quit_game=0x7f040001;
        /**
         * 标题标示
         */
        public static final int quit_game_title=0x7f040000;
        public static final int sefladjust=0x7f040004;
        public static final int update=0x7f040005;
    }
    public static final class styleable {
        public static final int[] cn_obtevel_android_ads_UMOBAdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int cn_obtevel_android_ads_UMOBAdView_backgroundColor = 0;
        public static final int cn_obtevel_android_ads_UMOBAdView_TextColor = 1;
        public static final int cn_obtevel_android_ads_UMOBAdView_refreshInterval = 2;
        public static final int cn_obtevel_android_ads_UMOBAdView_Transparent = 3;
    };
}
