package com.valnonix.computer;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07007a;
        public static int jverify_login_bg = 0x7f07007c;
        public static int jverify_login_bg_src = 0x7f07007d;
        public static int jverify_login_btn_bg = 0x7f07007e;
        public static int jverify_login_logo = 0x7f07007f;
        public static int jverify_login_return = 0x7f070080;
        public static int jverify_privacy_checked = 0x7f070081;
        public static int jverify_privacy_unchecked = 0x7f070082;
        public static int jverify_sms_btn_bg = 0x7f070083;
        public static int launch_background = 0x7f070084;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int launcher_icon = 0x7f0c0000;
        public static int launcher_icon_background = 0x7f0c0001;
        public static int launcher_icon_foreground = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a4;
        public static int NormalTheme = 0x7f0f00a5;

        private style() {
        }
    }

    public static final class xml {
        public static int file_provider_paths = 0x7f110001;

        private xml() {
        }
    }
}
