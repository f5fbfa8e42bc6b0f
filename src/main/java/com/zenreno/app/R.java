package com.zenreno.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int app_dark_blue_color = 0x7f05001d;
        public static final int app_light_blue_color = 0x7f05001e;
        public static final int pressed_tidecurrents = 0x7f0500b7;
    }

    public static final class dimen {
        private dimen() {}

        public static final int padding_large = 0x7f06018f;
        public static final int padding_medium = 0x7f060190;
        public static final int padding_small = 0x7f060191;
        public static final int widget_height = 0x7f0601a6;
        public static final int widget_margin = 0x7f0601a7;
        public static final int widget_width = 0x7f0601a8;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ab_bottom_solid_weltevo = 0x7f070006;
        public static final int ab_solid_weltevo = 0x7f070007;
        public static final int ab_stacked_solid_weltevo = 0x7f070008;
        public static final int ab_transparent_weltevo = 0x7f070009;
        public static final int actionbar_about_button = 0x7f070060;
        public static final int actionbar_add_button = 0x7f070061;
        public static final int actionbar_calendar_button = 0x7f070062;
        public static final int actionbar_gps_button = 0x7f070063;
        public static final int actionbar_search_button = 0x7f070064;
        public static final int actionbar_settings_button = 0x7f070065;
        public static final int actionbar_shadow = 0x7f070066;
        public static final int appwidget_bg = 0x7f070067;
        public static final int appwidget_bg_focused = 0x7f070068;
        public static final int appwidget_bg_pressed = 0x7f070069;
        public static final int bottom_s_m = 0x7f07006c;
        public static final int currentarrowblue = 0x7f070075;
        public static final int currentarrowred = 0x7f070076;
        public static final int day_arrow_down = 0x7f070077;
        public static final int day_arrow_up = 0x7f070078;
        public static final int day_circle = 0x7f070079;
        public static final int direction = 0x7f07007f;
        public static final int flytomap_logo = 0x7f070080;
        public static final int gray_gradient = 0x7f070081;
        public static final int green_arrow = 0x7f070082;
        public static final int homebox_bg = 0x7f070083;
        public static final int ic_about = 0x7f070084;
        public static final int ic_about_press = 0x7f070085;
        public static final int ic_action_gps = 0x7f070086;
        public static final int ic_action_gps_press = 0x7f070087;
        public static final int ic_action_search = 0x7f070088;
        public static final int ic_action_sunicon = 0x7f070089;
        public static final int ic_add = 0x7f07008a;
        public static final int ic_add_press = 0x7f07008b;
        public static final int ic_event = 0x7f07008d;
        public static final int ic_event_press = 0x7f07008e;
        public static final int ic_favorite = 0x7f07008f;
        public static final int ic_favorite_not = 0x7f070090;
        public static final int ic_launcher = 0x7f070092;
        public static final int ic_list = 0x7f070093;
        public static final int ic_list_button = 0x7f070094;
        public static final int ic_list_press = 0x7f070095;
        public static final int ic_my_location = 0x7f07009a;
        public static final int ic_remove = 0x7f07009b;
        public static final int ic_remove_button = 0x7f07009c;
        public static final int ic_remove_press = 0x7f07009d;
        public static final int ic_search = 0x7f07009e;
        public static final int ic_search_press = 0x7f07009f;
        public static final int ic_settings = 0x7f0700a0;
        public static final int ic_settings_press = 0x7f0700a1;
        public static final int ic_tab_current = 0x7f0700a2;
        public static final int ic_tab_favorite = 0x7f0700a3;
        public static final int ic_tab_tide = 0x7f0700a4;
        public static final int icon = 0x7f0700a5;
        public static final int iconnav = 0x7f0700a6;
        public static final int info_baloon = 0x7f0700a7;
        public static final int info_baloon_home = 0x7f0700a8;
        public static final int list_focused_weltevo = 0x7f0700a9;
        public static final int menu_dropdown_panel_weltevo = 0x7f0700b4;
        public static final int menu_hardkey_panel_weltevo = 0x7f0700b5;
        public static final int moon0 = 0x7f0700b6;
        public static final int moon1 = 0x7f0700b7;
        public static final int moon2 = 0x7f0700b8;
        public static final int moon3 = 0x7f0700b9;
        public static final int moon4 = 0x7f0700ba;
        public static final int moon5 = 0x7f0700bb;
        public static final int moon6 = 0x7f0700bc;
        public static final int moon7 = 0x7f0700bd;
        public static final int my_shadow = 0x7f0700c8;
        public static final int pressed_background_weltevo = 0x7f0700d6;
        public static final int progress_bg_weltevo = 0x7f0700d7;
        public static final int progress_horizontal_weltevo = 0x7f0700d8;
        public static final int progress_primary_weltevo = 0x7f0700d9;
        public static final int progress_secondary_weltevo = 0x7f0700da;
        public static final int red_arrow = 0x7f0700db;
        public static final int rounded = 0x7f0700dc;
        public static final int selectable_background_weltevo = 0x7f0700dd;
        public static final int settings_list_pressed = 0x7f0700de;
        public static final int settings_list_selector = 0x7f0700df;
        public static final int spinner_ab_default_weltevo = 0x7f0700e0;
        public static final int spinner_ab_disabled_weltevo = 0x7f0700e1;
        public static final int spinner_ab_focused_weltevo = 0x7f0700e2;
        public static final int spinner_ab_pressed_weltevo = 0x7f0700e3;
        public static final int spinner_background_ab_weltevo = 0x7f0700e4;
        public static final int sun = 0x7f0700e5;
        public static final int sunmoonviewback = 0x7f0700e6;
        public static final int tab_indicator_ab_weltevo = 0x7f0700e7;
        public static final int tab_selected_focused_weltevo = 0x7f0700e8;
        public static final int tab_selected_pressed_weltevo = 0x7f0700e9;
        public static final int tab_selected_weltevo = 0x7f0700ea;
        public static final int tab_unselected_focused_weltevo = 0x7f0700eb;
        public static final int tab_unselected_pressed_weltevo = 0x7f0700ec;
        public static final int target = 0x7f0700ed;
        public static final int widget_bg_clickable = 0x7f0700f1;
        public static final int widget_currentarrowblue = 0x7f0700f2;
        public static final int widget_currentarrowred = 0x7f0700f3;
        public static final int widget_gps = 0x7f0700f4;
        public static final int widget_gps_button = 0x7f0700f5;
        public static final int widget_gps_pressed = 0x7f0700f6;
        public static final int widget_green_arrow = 0x7f0700f7;
        public static final int widget_large_preview = 0x7f0700f8;
        public static final int widget_red_arrow = 0x7f0700f9;
        public static final int widget_settings = 0x7f0700fa;
        public static final int widget_settings_button = 0x7f0700fb;
        public static final int widget_settings_pressed = 0x7f0700fc;
        public static final int widget_small_preview = 0x7f0700fd;
    }

    public static final class id {
        private id() {}

        public static final int ChooseErrorText = 0x7f080004;
        public static final int ChooseProgressBar = 0x7f080005;
        public static final int DetailStationHeader = 0x7f080006;
        public static final int DetailStationInfo = 0x7f080007;
        public static final int DetailStationInfoFromMetadata = 0x7f080008;
        public static final int DetailStationInfoLayout = 0x7f080009;
        public static final int DetailStationReferenceInfoFromMetadata = 0x7f08000a;
        public static final int DetailStationReferenceInfoTableRow = 0x7f08000b;
        public static final int DetailStationReferenceTableRow = 0x7f08000c;
        public static final int DetailStationTable = 0x7f08000d;
        public static final int DetailStationType = 0x7f08000e;
        public static final int DetailStationTypeTableRow = 0x7f08000f;
        public static final int FTMLogo = 0x7f080010;
        public static final int HomeContent = 0x7f080012;
        public static final int HomeFrame = 0x7f080013;
        public static final int HomeInstructionsTextView = 0x7f080014;
        public static final int HomeProgressBar = 0x7f080015;
        public static final int HomeStationBox = 0x7f080016;
        public static final int HomeStationChooseButton = 0x7f080017;
        public static final int HomeStationErrorText = 0x7f080018;
        public static final int HomeStationName = 0x7f080019;
        public static final int HomeStationProgressBar = 0x7f08001a;
        public static final int HomeStationRemoveButton = 0x7f08001b;
        public static final int HomeStationsLayout = 0x7f08001c;
        public static final int HomeTideCurrentDateArea = 0x7f08001d;
        public static final int HomeTideCurrentDisplayArea = 0x7f08001e;
        public static final int HomeTideCurrentGraphArea = 0x7f08001f;
        public static final int HomeWidgetArrowImage = 0x7f080020;
        public static final int HomeWidgetConfigButton = 0x7f080021;
        public static final int HomeWidgetFirstPrevisionValues = 0x7f080022;
        public static final int HomeWidgetGPSButton = 0x7f080023;
        public static final int HomeWidgetNextValuesLayout = 0x7f080024;
        public static final int HomeWidgetSecondPrevisionValues = 0x7f080025;
        public static final int HomeWidgetSmallValuesLayout = 0x7f080026;
        public static final int HomeWidgetStationNameText = 0x7f080027;
        public static final int HomeWidgetValueText = 0x7f080028;
        public static final int MainViewPager = 0x7f08002a;
        public static final int SettingsAlphabetLayout = 0x7f080031;
        public static final int SettingsAlphabetOrderRadioButton = 0x7f080032;
        public static final int SettingsDistanceLayout = 0x7f080033;
        public static final int SettingsDistanceOrderRadioButton = 0x7f080034;
        public static final int SettingsFeetLayout = 0x7f080035;
        public static final int SettingsFeetRadioButton = 0x7f080036;
        public static final int SettingsMetersLayout = 0x7f080037;
        public static final int SettingsMetersRadioButton = 0x7f080038;
        public static final int SettingsOneDayLayout = 0x7f080039;
        public static final int SettingsOneDayRadioButton = 0x7f08003a;
        public static final int SettingsSevenDaysLayout = 0x7f08003b;
        public static final int SettingsSevenDaysRadioButton = 0x7f08003c;
        public static final int SettingsTreeDaysLayout = 0x7f08003d;
        public static final int SettingsTreeDaysRadioButton = 0x7f08003e;
        public static final int SplashScreenImage = 0x7f08003f;
        public static final int TideTopImage = 0x7f080042;
        public static final int TideValue = 0x7f080043;
        public static final int WidegtDateTextView = 0x7f080044;
        public static final int WidegtDayTextView = 0x7f080045;
        public static final int WidgetConfigChooseStationTextView = 0x7f080046;
        public static final int WidgetConfigClosestCurrentLayout = 0x7f080047;
        public static final int WidgetConfigClosestCurrentRadioButton = 0x7f080048;
        public static final int WidgetConfigClosestTideLayout = 0x7f080049;
        public static final int WidgetConfigClosestTideRadioButton = 0x7f08004a;
        public static final int WidgetConfigFeetLayout = 0x7f08004b;
        public static final int WidgetConfigFeetRadioButton = 0x7f08004c;
        public static final int WidgetConfigMetersLayout = 0x7f08004d;
        public static final int WidgetConfigMetersRadioButton = 0x7f08004e;
        public static final int WidgetDateBar = 0x7f08004f;
        public static final int WidgetFrame = 0x7f080050;
        public static final int WidgetHeader = 0x7f080051;
        public static final int WidgetImage = 0x7f080052;
        public static final int WidgetNoLocationTextView = 0x7f080053;
        public static final int WidgetProgressBar = 0x7f080054;
        public static final int WidgetValuesLayout = 0x7f080055;
        public static final int add_to_favorites = 0x7f08008c;
        public static final int date = 0x7f0800c1;
        public static final int details = 0x7f0800cd;
        public static final int distanceView = 0x7f0800d5;
        public static final int frameL = 0x7f0800f4;
        public static final int home_add_station = 0x7f080101;
        public static final int home_settings = 0x7f080102;
        public static final int imageView1 = 0x7f08010a;
        public static final int linearLayout1 = 0x7f080119;
        public static final int menu_gps = 0x7f080130;
        public static final int menu_search = 0x7f080131;
        public static final int menu_settings = 0x7f080132;
        public static final int nameTextView = 0x7f080155;
        public static final int no_stations_found = 0x7f08015d;
        public static final int pager_title_strip = 0x7f080168;
        public static final int progressBar1 = 0x7f080176;
        public static final int station_info = 0x7f0801b6;
        public static final int sunmoon_menu_item = 0x7f0801bb;
        public static final int textView1 = 0x7f0801d5;
        public static final int tideCurrentDateArea = 0x7f0801df;
        public static final int tideCurrentDetailsMain = 0x7f0801e0;
        public static final int tideCurrentDisplayArea = 0x7f0801e1;
        public static final int tideCurrentGraphArea = 0x7f0801e2;
        public static final int tideCurrentMain = 0x7f0801e3;
        public static final int tideCurrentTimeLineArea = 0x7f0801e4;
        public static final int tideCurrentTopArea = 0x7f0801e5;
    }

    public static final class layout {
        private layout() {}

        public static final int action_bar_list_item = 0x7f0b001c;
        public static final int action_bar_list_title = 0x7f0b001d;
        public static final int app_widget_config_layout = 0x7f0b001e;
        public static final int app_widget_large = 0x7f0b001f;
        public static final int app_widget_large_error = 0x7f0b0020;
        public static final int app_widget_large_error_shrink_twice = 0x7f0b0021;
        public static final int app_widget_large_header = 0x7f0b0022;
        public static final int app_widget_large_loading = 0x7f0b0023;
        public static final int app_widget_large_loading_shrink_twice = 0x7f0b0024;
        public static final int app_widget_large_shrink_twice = 0x7f0b0025;
        public static final int app_widget_small = 0x7f0b0026;
        public static final int app_widget_small_error = 0x7f0b0027;
        public static final int app_widget_small_header = 0x7f0b0028;
        public static final int app_widget_small_loading = 0x7f0b0029;
        public static final int choose_tidecurrent_layout = 0x7f0b002a;
        public static final int home_layout = 0x7f0b003b;
        public static final int home_station_box = 0x7f0b003c;
        public static final int homet_settings_layout = 0x7f0b003d;
        public static final int listitem = 0x7f0b003e;
        public static final int loadprogresslayout = 0x7f0b003f;
        public static final int no_station_found = 0x7f0b006b;
        public static final int splash_screen = 0x7f0b0075;
        public static final int station_info_layout = 0x7f0b0076;
        public static final int stations_list_layout = 0x7f0b0077;
        public static final int stations_list_settings_layout = 0x7f0b0078;
        public static final int tide_top = 0x7f0b0089;
        public static final int tidecurrentdetailsactivity = 0x7f0b008a;
        public static final int tidecurrentlayout = 0x7f0b008b;
        public static final int tmpview = 0x7f0b008c;
    }

    public static final class menu {
        private menu() {}

        public static final int choose_station_action_bar = 0x7f0c0000;
        public static final int detail_action_bar = 0x7f0c0001;
        public static final int home_action_bar = 0x7f0c0002;
        public static final int station_list_action_bar = 0x7f0c0003;
        public static final int tc_action_bar = 0x7f0c0004;
        public static final int tc_action_bar_free_app = 0x7f0c0005;
    }

    public static final class string {
        private string() {}

        public static final int add_to_favorites = 0x7f0e001b;
        public static final int alert = 0x7f0e001c;
        public static final int alert_cant_copy_assets = 0x7f0e001d;
        public static final int alert_cant_create_db = 0x7f0e001e;
        public static final int alert_mount_media = 0x7f0e001f;
        public static final int alert_prev_date = 0x7f0e0020;
        public static final int alert_prev_date_max = 0x7f0e0021;
        public static final int alert_prev_date_min = 0x7f0e0022;
        public static final int all = 0x7f0e0023;
        public static final int alphabet_order = 0x7f0e0024;
        public static final int alphabet_string = 0x7f0e0025;
        public static final int app_name = 0x7f0e0026;
        public static final int cancel = 0x7f0e002a;
        public static final int choose_station = 0x7f0e002f;
        public static final int closest_current = 0x7f0e0031;
        public static final int closest_tide = 0x7f0e0032;
        public static final int currents = 0x7f0e0033;
        public static final int currents_pager_title = 0x7f0e0034;
        public static final int date = 0x7f0e0035;
        public static final int datum = 0x7f0e0036;
        public static final int delete_favorite_message = 0x7f0e0037;
        public static final int details = 0x7f0e0038;
        public static final int distance_order = 0x7f0e0039;
        public static final int ebb = 0x7f0e003a;
        public static final int error = 0x7f0e003b;
        public static final int error_loading_station = 0x7f0e003d;
        public static final int favorites = 0x7f0e0041;
        public static final int favorites_pager_title = 0x7f0e0042;
        public static final int favortes_instructions = 0x7f0e0043;
        public static final int feet = 0x7f0e0044;
        public static final int first_quarter = 0x7f0e0045;
        public static final int flood = 0x7f0e0046;
        public static final int full_moon = 0x7f0e0047;
        public static final int high_tide = 0x7f0e0049;
        public static final int home = 0x7f0e004a;
        public static final int home_instructions = 0x7f0e004b;
        public static final int home_screen_full_alert = 0x7f0e004c;
        public static final int initializing = 0x7f0e004e;
        public static final int initializing_message = 0x7f0e004f;
        public static final int last_quarter = 0x7f0e0051;
        public static final int list = 0x7f0e0052;
        public static final int listing_order = 0x7f0e0053;
        public static final int low_tide = 0x7f0e0054;
        public static final int meters = 0x7f0e0069;
        public static final int moonrise = 0x7f0e006a;
        public static final int moonset = 0x7f0e006b;
        public static final int new_moon = 0x7f0e008f;
        public static final int no = 0x7f0e0090;
        public static final int no_close_stations = 0x7f0e0091;
        public static final int no_favorite_found = 0x7f0e0092;
        public static final int no_location = 0x7f0e0093;
        public static final int no_location_available = 0x7f0e0094;
        public static final int no_location_available_title = 0x7f0e0095;
        public static final int no_stations_found = 0x7f0e0096;
        public static final int ok = 0x7f0e0097;
        public static final int one_day = 0x7f0e0098;
        public static final int prevision_days = 0x7f0e009e;
        public static final int reference_datum = 0x7f0e009f;
        public static final int reference_station = 0x7f0e00a0;
        public static final int remove_from_home = 0x7f0e00a1;
        public static final int remove_from_home_and_favorites = 0x7f0e00a2;
        public static final int search = 0x7f0e00a3;
        public static final int search_hint = 0x7f0e00a4;
        public static final int search_label = 0x7f0e00a5;
        public static final int select_station_type = 0x7f0e00a7;
        public static final int settings = 0x7f0e00a8;
        public static final int settings_description = 0x7f0e00a9;
        public static final int seven_days = 0x7f0e00aa;
        public static final int slack = 0x7f0e00ab;
        public static final int station = 0x7f0e00ac;
        public static final int station_info = 0x7f0e00ad;
        public static final int station_type = 0x7f0e00ae;
        public static final int sunrise = 0x7f0e00b0;
        public static final int sunset = 0x7f0e00b1;
        public static final int sure_remove_alert = 0x7f0e00b2;
        public static final int tides = 0x7f0e00b3;
        public static final int tides_pager_title = 0x7f0e00b4;
        public static final int tree_days = 0x7f0e00b5;
        public static final int units = 0x7f0e00b6;
        public static final int upgradind_db_message = 0x7f0e00b7;
        public static final int waning_cresc = 0x7f0e00b8;
        public static final int waning_gib = 0x7f0e00b9;
        public static final int wax_cresc = 0x7f0e00ba;
        public static final int wax_gibbous = 0x7f0e00bb;
        public static final int yes = 0x7f0e00bc;
    }

    public static final class xml {
        private xml() {}

        public static final int searchable = 0x7f110000;
        public static final int widget_info_large = 0x7f110006;
        public static final int widget_info_small = 0x7f110007;
    }
}
