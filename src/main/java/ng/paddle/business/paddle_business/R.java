package ng.paddle.business.paddle_business;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 2131099708;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 2131230823;

        public static int launch_background = 2131230824;

        public static int launch_image = 2131230825;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {

        private raw() {}

        public static int soundbox_alert = 2131623936;

        public static int soundbox_chime = 2131623937;
    }

    public static final class style {

        private style() {}

        public static int LaunchTheme = 2131755171;

        public static int NormalTheme = 2131755172;
    }
}
