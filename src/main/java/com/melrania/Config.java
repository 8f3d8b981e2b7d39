/*
 * Holds process-wide static settings that other classes read after init() has run. init() first
 * loads an optional JSON config through loadConfig(). That config comes from an "fp_config" file
 * in the directory given by FileUtils.getFpStorageDir(), or failing that from a raw app resource
 * of the same name. init() then sets Constants.MAGIC_URL from the package name and reads game_id
 * from the manifest meta-data. Last, it derives PRODUCTION, DEBUG_LOGGING and
 * FORCE_USE_SEED_ASSETS, with environment defaults applied before the explicit keys override them.
 * GetAssetsRoot and GetDefaultServer depend on values that init() assigns, so they should be
 * called after it.
 */
package com.melrania;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

// manage global Fingerprint configuration settings
public class Config {
    private static final String TAG = "Config";

    // compile time constants
    public static final boolean AIR_NATIVE_EXTENSION_ON_DESTROY_WORKAROUND = false;
    public static final boolean USE_FP_ZIP_FILE = false;

    // runtime constants
    public static boolean PRODUCTION = true;
    public static boolean DEBUG_LOGGING = false;
    /**
     * init() never changes this value; only GetAssetsRoot reads it.
     */
    public static String ASSETS_ROOT = "production"; // use "qa" for QA and "production" for production
    public static boolean FORCE_USE_SEED_ASSETS = false;

    /**
     * init() overwrites this with the manifest's game_id meta-data.
     */
    public static String GAME_ID = "sdktest"; // default game id for testing

    public static String BUILD_TIME = "Fri Apr 11 12:18:51 PDT 2014"; // timestamp of last build
    
    // server parameters
    public static String DEV_SERVER = "http://10.1.10.49:8080";
    public static final String DEV_IP = "10.1.10.49";
    public static final String LOCALYTICS_PLATFORM_APPKEY = "YOUR_LOCALYTICS_APP_KEY";

    // initialize config
    public static void init()
    {
        // load Fingerprint configuration settings
        JSONObject fpConfig = Config.loadConfig();
        // loadConfig returns null when no config can be read; an empty object makes every
        // getConfigBoolean lookup below fall back to its default.
        if (fpConfig == null) fpConfig = new JSONObject();
        
        // setup magic_url
        Constants.MAGIC_URL = "content://" + FPAPI.get().getActivity().getApplication().getPackageName();

        // get game id
        Bundle metaData = loadAppMetaData();
        // Bundle.getString returns null for a missing key, so a manifest without game_id leaves
        // GAME_ID null rather than "sdktest".
        GAME_ID = metaData.getString("game_id");
        
        // set defaults based on environment
        PRODUCTION = getConfigBoolean(fpConfig, "production", true);
        // Environment defaults are applied before the overrides below so explicit keys win; e.g.
        // {"production":false,"force_seed":false} ends with DEBUG_LOGGING true and
        // FORCE_USE_SEED_ASSETS false.
        if (!PRODUCTION)
        {
            FPAPI.fpLog('i', TAG, ">>>>>>>>>>>>>>>>>> DEBUG MODE ENABLED <<<<<<<<<<<<<<<<<<");
            DEBUG_LOGGING = true;
            FORCE_USE_SEED_ASSETS = true;
        }

        // override
        FORCE_USE_SEED_ASSETS = getConfigBoolean(fpConfig, "force_seed", FORCE_USE_SEED_ASSETS);
        DEBUG_LOGGING = getConfigBoolean(fpConfig, "debug_logging", DEBUG_LOGGING);

        // print config options
        FPAPI.fpLog('i', TAG, "Fingerprint config settings:\n" +
                "    PRODUCTION - " + PRODUCTION + "\n" +
                "    FORCE_USE_SEED_ASSETS - " + FORCE_USE_SEED_ASSETS + "\n" +
                "    DEBUG_LOGGING - " + DEBUG_LOGGING + "\n\n");
    }

    // get the fingerprint config settings
    static JSONObject loadConfig()
    {
        JSONObject result = null;
        File dir = FileUtils.getFpStorageDir();
        // When the storage directory is null, neither source is tried, not even the bundled
        // resource, and null is returned.
        if (dir != null)
        {
            InputStream is = null;

            File file = new File(dir, "fp_config");
            // A file on storage takes precedence over the resource packaged with the app.
            if (file.exists())
            {
                FPAPI.fpLog('i', TAG, "loading Fingerprint config file found on external storage");
                try
                {
                    is = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    FPAPI.fpLog('e', TAG, "unable to open config file from external storage: ", e);
                }
            }
            else
            {
                FPAPI.fpLog('i', TAG, "loading Fingerprint config file found within app");
                Activity activity = FPAPI.get().getActivity();
                // getIdentifier returns 0 when no raw resource of that name exists;
                // openRawResource then throws, the exception is swallowed, and is stays null.
                int id = activity.getResources().getIdentifier("fp_config", "raw", activity.getPackageName());
                try
                {
                    is = activity.getResources().openRawResource(id);
                }
                catch (Exception e)
                {
                }
            }
            if (is == null)
            {
                FPAPI.fpLog('d', TAG, "no config file found");
            }
            else
            {
                try
                {
                    // The buffer is sized by available(), and the bytes are decoded as UTF-8 and
                    // parsed as one JSON object; any read or parse failure is logged and leaves
                    // result null.
                    byte [] buffer = new byte [is.available()];
                    is.read(buffer);
                    is.close();
                    String fileText = new String(buffer, "UTF-8");
                    FPAPI.fpLog('d', TAG, "loaded fingerprint config data: " + fileText);
                    result = new JSONObject(fileText);
                }
                catch (Exception e)
                {
                    FPAPI.fpLog('e', TAG, "unable to read config data: ", e);
                }
            }
        }
        return result;
    }

    // return a configuration value boolean
    private static boolean getConfigBoolean(JSONObject fpConfig, String key, boolean defaultValue)
    {
        // Only a JSON boolean overrides the default; a string "true" or a number is logged as an
        // error and ignored, and a missing key keeps the default silently.
        boolean result = defaultValue;
        Object value = getConfigObject(fpConfig, key);
        if (value instanceof Boolean)
        {
            result = (Boolean)value;
        }
        else if (value != null)
        {
            FPAPI.fpLog('e', TAG, "found config value for key <" + key + "> but the value is not boolean");
        }
        return result;
    }

    // get a configuration value object
    private static Object getConfigObject(JSONObject fpConfig, String key)
    {
        Object result = null;
        // The has() check lets a missing key return null without logging, which getConfigBoolean
        // treats as absent.
        if (fpConfig.has(key))
        {
            try
            {
                result = fpConfig.get(key);
            }
            catch (JSONException e)
            {
                FPAPI.fpLog('e', TAG, "unable to get the value for key <" + key + ">: " + e);
            }
        }
        return result;
    }

    private static Bundle loadAppMetaData()
    {
        Activity activity = FPAPI.get().getActivity();
        // The empty bundle is returned when the package lookup fails or the manifest has no
        // meta-data, so callers never get null.
        Bundle bundle = new Bundle();

        try {
            ApplicationInfo ai =
                    activity.getPackageManager().getApplicationInfo(
                            activity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                bundle = ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return bundle;
    }

    public static String GetAssetsRoot()
    {
        // The "production" root serves assets through the local content URI; any other ASSETS_ROOT
        // value points at DEV_SERVER.
        if (ASSETS_ROOT == "production")
            return Constants.MAGIC_URL;
        else
            return Config.DEV_SERVER;
    }

    public static String GetDefaultServer()
    {
        // This choice follows PRODUCTION as set by init(), not ASSETS_ROOT, so the asset root and
        // default server can come from different environments.
        if (PRODUCTION)
            return Constants.FINGERPRINT_PROD_SERVER;
        else
            return Config.DEV_SERVER;
    }

    public static boolean GetIsPartnerModeEnabled()
    {
        // Default to false.
        boolean bResult = false;

        try
        {
            // Manifest meta-data is re-read on each call, and a missing FPPartnerMode key yields
            // false.
            bResult = loadAppMetaData().getBoolean("FPPartnerMode", false);
        }
        catch (Exception e)
        {
        }

        return bResult;
    }
}
