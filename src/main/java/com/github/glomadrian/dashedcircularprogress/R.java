package com.github.glomadrian.dashedcircularprogress;

public final class R {

    public static final class attr {
        public static final int base_color = 2130771974;
        public static final int duration = 2130771979;
        public static final int external_color = 2130771973;
        public static final int max = 2130771976;
        public static final int min = 2130771977;
        public static final int progress_color = 2130771975;
        public static final int progress_icon = 2130771978;
        public static final int progress_stroke_width = 2130771980;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165200;
        public static final int activity_vertical_margin = 2131165201;
    }

    public static final class drawable {
        public static final int android = 2130837509;
        public static final int ic_launcher = 2130837591;
    }

    public static final class string {
        public static final int app_name = 2131230720;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class styleable {
        public static final int[] DashedCircularProgress = {attr.external_color, attr.base_color, attr.progress_color, attr.max, attr.min, attr.progress_icon, attr.duration, attr.progress_stroke_width};
        public static final int DashedCircularProgress_base_color = 1;
        public static final int DashedCircularProgress_duration = 6;
        public static final int DashedCircularProgress_external_color = 0;
        public static final int DashedCircularProgress_max = 3;
        public static final int DashedCircularProgress_min = 4;
        public static final int DashedCircularProgress_progress_color = 2;
        public static final int DashedCircularProgress_progress_icon = 5;
        public static final int DashedCircularProgress_progress_stroke_width = 7;
    }
}
