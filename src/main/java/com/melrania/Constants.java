/*
 * Shared constants: activity request codes, game-over status strings, production and QA server
 * base URLs for each partner, and partner short names. MAGIC_URL is the one mutable field here,
 * assigned by Config.init().
 */
package com.melrania;

public class Constants {
    public final static int ANDROID_BUILD_GINGERBREAD = 9;

    public static String MAGIC_URL;

    /**
     * Activity result request codes
     */
    public static final int INTENT_REQUEST_CONTACTS = 1;
    /**
     * FPShimActivity compares these codes against REQUEST_TYPE, and it also passes the contacts
     * code as its startActivityForResult request code.
     */
    public static final int INTENT_REQUEST_FACEBOOK = 2;
    /**
     * The value 6 matches the Android platform's sensor-landscape screen-orientation value.
     */
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    /**
     * Game over status codes
     */
    public final static String GAMEOVER_PLAYER1_WON = "PLAYER";
    public final static String GAMEOVER_PLAYER2_WON = "OPPONENT";
    public final static String GAMEOVER_TIE = "NONE";

    /**
     * prod servers
     */
    public final static String FINGERPRINT_PROD_SERVER = "https://sdk2-prod.playsdk.example";
    /**
     * Config.GetDefaultServer returns FINGERPRINT_PROD_SERVER when PRODUCTION is true.
     */
    public final static String ASTRO_PROD_SERVER = "https://astro-prod.playsdk.example";
    public final static String SYLVAN_PROD_SERVER = "https://sylvan-prod.playsdk.example";
    public final static String SAMSUNG_PROD_SERVER = "https://samsung-prod.playsdk.example";

    /**
     * QA servers
     */
    public final static String FINGERPRINT_QA_SERVER = "https://sdk2-qa.playsdk.example";
    public final static String ASTRO_QA_SERVER = "https://astro-qa.playsdk.example";
    public final static String SYLVAN_QA_SERVER = "https://sylvan-qa.playsdk.example";
    public final static String SAMSUNG_QA_SERVER = "https://samsung-qa.playsdk.example";

    /**
     * Partner short names
     */
    public static final String PARTNER_FINGERPRINT = "fingerprint";
    public static final String PARTNER_ASTRO = "astro";
    public static final String PARTNER_SYLVAN = "sylvan";
    public static final String PARTNER_SAMSUNG = "samsung";

}
