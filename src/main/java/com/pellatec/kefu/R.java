package com.pellatec.kefu;

/**
 * 资源 ID 常量。
 */
public final class R {

    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int default_site = 0x7f020001;
        public static final int service_running = 0x7f020002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_stat_notify = 0x7f010001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
