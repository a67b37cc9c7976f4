package my.jmc.mtct.technician;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int webView = 2131231177;
        public static int progressBar = 2131231045;
        public static int retryButton = 2131231052;
        public static int offlineView = 2131231012;
        public static int swipeRefresh = 2131231115;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher_round = 2131558401;
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int google_app_id = 2131755081;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;
        private string() {}
    }

    public static final class style {
        public static int Theme_JMCMTCT = 2131821095;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131951617;
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
