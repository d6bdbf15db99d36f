package app.syvedex;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int notification_channel_service = 0x7f09004d;
        public static int notification_channel_service_desc = 0x7f09004e;
        public static int notification_channel_alarm = 0x7f09004b;
        public static int notification_channel_alarm_desc = 0x7f09004c;
    }

    public static final class color {
        private color() {}
        public static int primary = 0x7f02000a;
        public static int primary_dark = 0x7f02000b;
        public static int accent = 0x7f020000;
        public static int background_dark = 0x7f020005;
        public static int surface_dark = 0x7f02000c;
        public static int alarm_red = 0x7f020002;
        public static int alarm_green = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_background = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_SyveDex = 0x7f0a000a;
        public static int Theme_SyveDex_Alarm = 0x7f0a000b;
    }
}
