package hr.gardavia.taksimetar;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int karta_tamna = 2131296256;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361792;
    }
}
