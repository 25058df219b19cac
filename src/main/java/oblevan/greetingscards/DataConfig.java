package oblevan.greetingscards;

/**
 * The app's settings: which image sources a search uses, their keys and addresses, and the ad
 * unit of each search mode.
 */
public class DataConfig {

    public static boolean useScraping = true;
    public static boolean useDataForSEO = true;
    public static boolean useSerpsbot = true;
    public static boolean useBing = true;

    // Placeholders: no real key ships with the app.
    public static String SERPSBOT_API_KEY = "YOUR_SERPSBOT_API_KEY";
    public static String BING_API_KEY = "YOUR_BING_API_KEY";
    public static String DATA4SEO_API_KEY = "YOUR_DATAFORSEO_API_KEY";

    public static String sdkx_native_greetings = "YOUR_GREETINGS_AD_UNIT_ID";
    public static String sdkx_native_quotes = "YOUR_QUOTES_AD_UNIT_ID";
    public static String sdkx_native_wallpapers = "YOUR_WALLPAPERS_AD_UNIT_ID";

    // The addresses of the image results page, DataForSEO and Serpsbot. Bing's is the host field of
    // each searcher.
    public static String imageSearchPageUrl = "https://www.google.com/search";
    public static String dataForSEOUrl = "https://api.dataforseo.com/v3/serp/google/images/live/advanced";
    public static String serpsbotUrl = "https://api.serpsbot.com/v2/google/images";
}
