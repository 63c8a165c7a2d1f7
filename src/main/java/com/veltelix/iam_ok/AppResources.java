/*
 * Groups Android resource identifiers by resource type in nested holder classes, so code can name
 * a drawable, string, style or other packaged resource by field instead of by a raw int. None of
 * these classes can be instantiated, so all access goes through static fields.
 */
package com.veltelix.iam_ok;

public final class AppResources {
    /**
     * The private constructor keeps the outer holder from being instantiated, and each nested
     * class repeats the same pattern.
     */
    private AppResources() {}

    public static final class color {
        /**
         * Each int must match an id in the packaged resource table; a lookup with an id that has
         * no matching resource throws Resources.NotFoundException.
         */
        public static int ic_launcher_background = 0x7f060047;
        private color() {}
    }

    public static final class drawable {
        public static int android12splash = 0x7f080051;
        public static int background = 0x7f080052;
        public static int ic_launcher_foreground = 0x7f080079;
        public static int ic_stat_refakatci = 0x7f08007a;
        public static int launch_background = 0x7f08007b;
        public static int splash = 0x7f08008a;
        public static int widget_bg = 0x7f08008e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int imok_alarm_sound = 0x7f0e0002;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0024;
        public static int gcm_defaultSenderId = 0x7f0f0046;
        public static int google_api_key = 0x7f0f004a;
        public static int google_app_id = 0x7f0f004b;
        public static int google_crash_reporting_api_key = 0x7f0f004c;
        public static int google_storage_bucket = 0x7f0f004d;
        public static int project_id = 0x7f0f0050;
        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120002;
        private xml() {}
    }
}
