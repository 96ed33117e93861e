package pro.lorvemex.user;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int island_logo = 2130968604;
        public static int art_community = 2130968580;
        public static int art_shop = 2130968586;
        public static int art_hero_home = 2130968584;
        public static int art_hero_service = 2130968585;
        public static int art_adoption = 2130968576;
        public static int ic_cream_sparkles = 2130968603;
        public static int ic_cream_palette = 2130968601;
        public static int ic_cream_megaphone = 2130968600;
        public static int ic_cream_location = 2130968599;
        public static int ic_cream_paw = 2130968602;
        public static int ic_auth_paw = 2130968590;
        public static int ic_auth_phone = 2130968592;
        public static int ic_auth_lock = 2130968589;
        public static int ic_auth_person = 2130968591;
        public static int art_sleepy = 2130968587;
        public static int art_feeding = 2130968581;
        public static int art_health = 2130968583;
        public static int art_grooming = 2130968582;
        public static int art_boarding = 2130968578;
        public static int art_tracker = 2130968588;
        public static int art_calendar = 2130968579;
        public static int art_bath = 2130968577;

        private drawable() {
        }
    }

    public static final class style {
        public static int IslandThemeBase = 2131296257;
        public static int IslandThemeStrawberry = 2131296261;
        public static int IslandThemeTaro = 2131296262;
        public static int IslandThemeMatcha = 2131296259;
        public static int IslandThemeSeaSalt = 2131296260;
        public static int IslandThemeDark = 2131296258;
        public static int IslandTheme = 2131296256;

        private style() {
        }
    }

    public static final class xml {
        public static int user_update_paths = 2131427328;

        private xml() {
        }
    }
}
