/*
 * Holds constants shared across the app: service endpoints, the timezone and date patterns,
 * preference keys for scheduled refresh, format version numbers, navigation drawer positions, a
 * trim length and the version-dialog period.
 */
package ru.pribeto.coinsprice;

/**
 * Global configuration
 */
public class Config {

    // API urls
    public static final String PRICES_URL = "http://price-service.example/ui/get_pricelist_xml/";
    public static final String NEWS_URL = "http://price-service.example/ui/get_news_xml/";
    public static final String GCM_REGISTRATION_URL = "http://price-service.example/ui/gcm_monitor/";
    public static final String APP_VERSION_URL = "http://price-service.example/ui/mobile_app_xml/";
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=ru.pribeto.coinsprice";

    // Time formats
    public static final String TIMEZONE = "Europe/Moscow";
    /**
     * Pattern used to show dates to the user, which is separate from the parse pattern below.
     */
    public static final String DATETIME_DISPLAYFORMAT = "dd.MM.yyy HH:mm";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    // Refresh Settings
    public static final String LAST_SCHEDULED_REFRESH = "lastscheduledrefresh";
    public static final String REFRESH_INTERVAL = "refresh.interval";
    public static final String FROM_AUTO_REFRESH = "from_auto_refresh";

    // debug
    public static final String LOG_TAG = "coins";

    public static final int XML_COINS_VERSION_MAJOR = 2;
    public static final int XML_COINS_VERSION_MINOR = 1;

    public static final int XML_NEWS_VERSION_MAJOR = 2;
    public static final int XML_NEWS_VERSION_MINOR = 0;

    // NavigationDrawer
    public static final int FRAGMENT_NEWS = 1;
    public static final int FRAGMENT_CATEGORY = 2;
    public static final int FRAGMENT_SEARCH = 3;
    public static final int FRAGMENT_DEALER = 4;
    public static final int FRAGMENT_CONTACTS = 5;
    public static final int FRAGMENT_SETTINGS = 6;
    public static final int FRAGMENT_EXIT = 7;
    public static final int FRAGMENT_ITEM = 8;

    // Обрезка описания новости
    public static final int TRIM_LENGHT = 145;

    // globals
    // GCM
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;      // Проверка версии сервисов Google Play

    // Проверка версии приложения
    public static final int SHOW_VERSION_DIALOG_PERIOD = 24*1000*60*60;   // 24 часа
}
