package com.norlara.bluedvconnect;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int dstarModules = 2130903040;
        public static int dstarprotocol = 2130903041;
        public static int dstarprotocol_favorites = 2130903042;
        public static int dstarreflectormodule = 2130903043;
        public static int radioDevices = 2130903044;
    }
    public static final class attr {
        private attr() {}
        public static int appWidgetInnerRadius = 2130968635;
        public static int appWidgetPadding = 2130968636;
        public static int appWidgetRadius = 2130968637;
    }
    public static final class color {
        private color() {}
        public static int background_reflectorChoice = 2131099681;
        public static int black = 2131099682;
        public static int callscreenbackground = 2131099693;
        public static int callscreenbackgroundrx = 2131099694;
        public static int callscreenbackgroundtx = 2131099695;
        public static int callscreencorners = 2131099696;
        public static int callscreencornersrx = 2131099697;
        public static int callscreencornerstx = 2131099698;
        public static int disabled_text_color = 2131099756;
        public static int enabled_text_color = 2131099757;
        public static int ic_launcher_background = 2131099764;
        public static int light_blue_200 = 2131099765;
        public static int light_blue_50 = 2131099766;
        public static int light_blue_600 = 2131099767;
        public static int light_blue_900 = 2131099768;
        public static int onoffswitch_off = 2131100425;
        public static int onoffswitch_on = 2131100426;
        public static int white = 2131100449;
        public static int widgetcallscreenbackground = 2131100450;
        public static int widgetcallscreencorners = 2131100451;
    }
    public static final class dimen {
        private dimen() {}
        public static int spinner_text_size = 2131165980;
        public static int widget_margin = 2131165989;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_widget_background = 2131230840;
        public static int app_widget_inner_view_background = 2131230841;
        public static int connect_disconnect_icon = 2131230871;
        public static int custom_button_background = 2131230872;
        public static int custom_switch_thumb = 2131230873;
        public static int disconnect_disconnect_icon = 2131230879;
        public static int disconnect_reconnect_icon = 2131230880;
        public static int example_appwidget_preview = 2131230881;
        public static int ic_launcher_background = 2131230894;
        public static int ic_launcher_foreground = 2131230895;
        public static int layout_call_screen = 2131230905;
        public static int layout_call_screen_rx = 2131230906;
        public static int layout_call_screen_tx = 2131230907;
        public static int layout_widget_call_screen = 2131230908;
    }
    public static final class id {
        private id() {}
        public static int APRSCheckBox = 2131296257;
        public static int DSTARCall = 2131296261;
        public static int DSTARCallSmall = 2131296262;
        public static int DSTARConnectImageView = 2131296263;
        public static int action_homeFragment_to_profileFragment = 2131296321;
        public static int action_left2 = 2131296323;
        public static int action_right2 = 2131296329;
        public static int addImageButton = 2131296334;
        public static int bluetoothStatusTextView2 = 2131296360;
        public static int callEditText = 2131296368;
        public static int callTextView = 2131296370;
        public static int cityTextView = 2131296385;
        public static int connectButton = 2131296394;
        public static int constraintLayout = 2131296396;
        public static int constraintLayout123 = 2131296397;
        public static int container = 2131296398;
        public static int countryTextView = 2131296406;
        public static int deviceSpinner = 2131296425;
        public static int disconnectButton = 2131296433;
        public static int favoritesListView = 2131296462;
        public static int frameLayout2 = 2131296477;
        public static int frameLayoutfavorites = 2131296478;
        public static int frequencyEditText = 2131296479;
        public static int frequencyStaticTextView = 2131296480;
        public static int frequencyStaticTextView2 = 2131296481;
        public static int gpsTextView = 2131296487;
        public static int invertRXTXCheckBox = 2131296511;
        public static int lastHeardListView = 2131296519;
        public static int leftFrameLayout = 2131296522;
        public static int linearLayout = 2131296529;
        public static int linkedTextView = 2131296530;
        public static int messageTextView = 2131296562;
        public static int mmdvmDeviceTextView = 2131296565;
        public static int moduleSpinner = 2131296566;
        public static int module_spinner = 2131296567;
        public static int nameTextView = 2131296599;
        public static int nav_graph = 2131296601;
        public static int navigation = 2131296603;
        public static int navigation2 = 2131296604;
        public static int navigation_favorites = 2131296611;
        public static int navigation_info = 2131296613;
        public static int navigation_lastheard = 2131296614;
        public static int navigation_left = 2131296615;
        public static int navigation_right = 2131296616;
        public static int neterrorTextView = 2131296617;
        public static int onoffSwitch = 2131296632;
        public static int progressBar = 2131296665;
        public static int protocolSpinner = 2131296668;
        public static int protocol_spinner = 2131296669;
        public static int reflectorTextView = 2131296673;
        public static int reflector_connect_disconnect = 2131296674;
        public static int reflector_spinner = 2131296675;
        public static int reflector_widget = 2131296676;
        public static int saveButton = 2131296686;
        public static int spinner2 = 2131296729;
        public static int spinner3 = 2131296730;
        public static int stateTextView = 2131296745;
        public static int testTextView = 2131296767;
        public static int textView = 2131296775;
        public static int textView10 = 2131296776;
        public static int textView11 = 2131296777;
        public static int textView11234 = 2131296778;
        public static int textView12 = 2131296779;
        public static int textView13 = 2131296780;
        public static int textView14 = 2131296781;
        public static int textView15 = 2131296782;
        public static int textView16 = 2131296783;
        public static int textView17 = 2131296784;
        public static int textView2 = 2131296785;
        public static int textView3 = 2131296786;
        public static int textView4 = 2131296787;
        public static int textView5 = 2131296788;
        public static int textView6 = 2131296789;
        public static int textView7 = 2131296790;
        public static int textView8 = 2131296791;
        public static int textView9 = 2131296792;
        public static int versionTextView = 2131296826;
        public static int widget_Call = 2131296838;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int custom_list_item = 2131492894;
        public static int default_spinner_item = 2131492895;
        public static int fragment_favorites = 2131492911;
        public static int fragment_info = 2131492912;
        public static int fragment_lastheard = 2131492913;
        public static int fragment_left = 2131492914;
        public static int fragment_right = 2131492915;
        public static int my_app_widget = 2131492969;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131623936;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }
    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131755008;
    }
    public static final class raw {
        private raw() {}

        public static int en_us = 2131886080;
    }
    public static final class string {
        private string() {}
        public static int add_widget = 2131951643;
        public static int app_name = 2131951645;
        public static int app_widget_description = 2131951646;
        public static int appwidget_text = 2131951648;
        public static int aprs = 2131951649;
        public static int bluetooth = 2131951650;
        public static int bluetooth_is_off = 2131951651;
        public static int bluetooth_permission = 2131951652;
        public static int by_david = 2131951659;
        public static int call = 2131951660;
        public static int city = 2131951671;
        public static int communication = 2131951691;
        public static int connect = 2131951692;
        public static int connected = 2131951693;
        public static int connecting = 2131951694;
        public static int country = 2131951695;
        public static int device = 2131951697;
        public static int device_setup = 2131951698;
        public static int disconnect = 2131951699;
        public static int frequency = 2131951705;
        public static int gps = 2131951706;
        public static int gwcall_setup = 2131951707;
        public static int hello_blank_fragment = 2131951708;
        public static int host_hot_resolveable = 2131951710;
        public static int invertrxtx = 2131951712;
        public static int listen = 2131951714;
        public static int many_thanks_to = 2131951731;
        public static int message = 2131951754;
        public static int name = 2131951817;
        public static int notification_permission = 2131951820;
        public static int press_to_add_reflector = 2131951826;
        public static int pressandholdtodelete = 2131951827;
        public static int reflector = 2131951828;
        public static int reflector_busy = 2131951829;
        public static int save = 2131951830;
        public static int saved = 2131951831;
        public static int state = 2131951838;
        public static int urcall = 2131951840;
        public static int user_not_found_message = 2131951841;
        public static int widget_who_made = 2131951842;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2132017163;
        public static int Base_Theme_Kenwood = 2132017242;
        public static int BrandedSwitch_control = 2132017441;
        public static int Color1SwitchStyle = 2132017445;
        public static int CustomSwitchCompat = 2132017446;
        public static int CustomSwitchTextSizeTablet = 2132017447;
        public static int Theme_Kenwood = 2132017709;
        public static int Theme_Material3_Light_NoActionBar_AppWidgetContainer = 2132017739;
        public static int Theme_Material3_Light_NoActionBar_AppWidgetContainerParent = 2132017740;
        public static int Widget_Kenwood_AppWidget_Container = 2132017989;
        public static int Widget_Kenwood_AppWidget_InnerView = 2132017990;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] AppWidgetAttrs = { 2130968635, 2130968636, 2130968637 };
        public static int AppWidgetAttrs_appWidgetInnerRadius = 0;
        public static int AppWidgetAttrs_appWidgetPadding = 1;
        public static int AppWidgetAttrs_appWidgetRadius = 2;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int device_filter = 2132148226;
        public static int my_app_widget_info = 2132148227;
    }
}
