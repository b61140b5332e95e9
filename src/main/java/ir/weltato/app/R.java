package ir.weltato.app;

/**
 * ذخیره آدرس منابع (عکس، طرح‌بندی، رشته‌ها)
 */
public final class R {
    private R() {}

    /** شناسه‌های اجزای رابط کاربری */
    public static final class id {
        private id() {}
        public static int offlineLayout = 2131296574;
        public static int webview = 2131296744;
        public static int progressBar = 2131296609;
        public static int btnRetry = 2131296354;
    }

    /** طرح‌بندی صفحات */
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
    }

    /** منابع رشته‌ها */
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    /** منابع رنگ */
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034206;
        public static int black = 2131034145;
        public static int white = 2131034855;
    }

    /** استایل‌ها */
    public static final class style {
        private style() {}
        public static int Base_Theme_HELPME = 2131820633;
        public static int Theme_HELPME = 2131821096;
    }

    /** فایل‌های xml (مثلاً data_extraction_rules) */
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    /** آیکون‌های اپلیکیشن */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    /** عکس‌ها و بک‌گراندها */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
    }

    /** فونت‌ها */
    public static final class font {
        private font() {}
        /** فونت وزیر (Vazir) */
        public static int vazir = 2131230720;
    }
}
