package com.calterex.btsmart;

public final class R {
    public static final class color {
        public static final int background = 0x7f06000b;
        public static final int device_name = 0x7f06000c;
        public static final int rssi = 0x7f06000e;
        public static final int status = 0x7f06000d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070010;
        public static final int activity_vertical_margin = 0x7f070011;
    }
    public static final class drawable {
        public static final int button_scan_disabled = 0x7f02000e;
        public static final int button_scan_normal = 0x7f02000f;
        public static final int button_scan_pressed = 0x7f020010;
        public static final int ic_launcher = 0x7f020057;
        public static final int nexus4_background = 0x7f020094;
        public static final int scan_button_style = 0x7f0200b6;
    }
    public static final class id {
        public static final int address = 0x7f0b00c4;
        public static final int buttonScan = 0x7f0b0048;
        public static final int name = 0x7f0b00c3;
        public static final int rssi = 0x7f0b00c5;
        public static final int scanListView = 0x7f0b0049;
    }
    public static final class layout {
        public static final int activity_scan_results = 0x7f03000d;
        public static final int list_row = 0x7f030038;
    }
    public static final class string {
        public static final int action_settings = 0x7f080002;
        public static final int app_name = 0x7f080000;
        public static final int button_text_scan = 0x7f080004;
        public static final int connected_status = 0x7f080005;
        public static final int connecting_status = 0x7f080003;
        public static final int title_activity_main = 0x7f080006;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }
}
