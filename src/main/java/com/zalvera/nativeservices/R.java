package com.zalvera.nativeservices;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int list_item_single_choice = 0x7f0b001f;

        private layout() {
        }
    }

    public static final class string {
        public static final int androidx_startup = 0x7f0e0021;

        public static final int com_zalvera_nativeservices_loading = 0x7f0e0024;
        public static final int com_zalvera_nativeservices_notification_settings_title = 0x7f0e0025;
        public static final int com_zalvera_nativeservices_notifications_preference_block = 0x7f0e0026;
        public static final int com_zalvera_nativeservices_notifications_preference_importance = 0x7f0e0027;
        public static final int com_zalvera_nativeservices_notifications_preference_sound = 0x7f0e0028;
        public static final int com_zalvera_nativeservices_notifications_preference_vibrate = 0x7f0e0029;
        public static final int com_zalvera_nativeservices_priority_high = 0x7f0e002a;
        public static final int com_zalvera_nativeservices_priority_low = 0x7f0e002b;
        public static final int com_zalvera_nativeservices_priority_medium = 0x7f0e002c;
        public static final int com_zalvera_nativeservices_priority_urgent = 0x7f0e002d;
        public static final int com_zalvera_nativeservices_rta_dialog_cancel = 0x7f0e002e;
        public static final int com_zalvera_nativeservices_rta_dialog_message = 0x7f0e002f;
        public static final int com_zalvera_nativeservices_rta_dialog_no = 0x7f0e0030;
        public static final int com_zalvera_nativeservices_rta_dialog_ok = 0x7f0e0031;
        public static final int com_zalvera_nativeservices_rta_dialog_title = 0x7f0e0032;
        public static final int com_zalvera_nativeservices_share = 0x7f0e0034;
        public static final int com_zalvera_nativeservices_send = 0x7f0e0033;
        public static final int com_zalvera_strict_mode_value = 0x7f0e0035;

        private string() {
        }
    }

    public static final class bool {
        public static final int enable_system_alarm_service_default = 0x7f040002;
        public static final int enable_system_foreground_service_default = 0x7f040003;
        public static final int enable_system_job_service_default = 0x7f040004;
        public static final int workmanager_test_configuration = 0x7f040005;

        private bool() {
        }
    }
}
