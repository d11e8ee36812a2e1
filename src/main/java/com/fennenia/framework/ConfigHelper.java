/*
 * Loads a plist configuration into a static map and serves typed values from it. The copy in the
 * download folder is preferred, and the bundled asset is used when that copy is missing, fails to
 * parse or has no "crossPromoSections" entry. A static initializer loads it when the class is
 * first used, and RootConfig reloads on every call while the map is null or still lacks that key.
 * The getters read one entry each through getStringValue or getIntValue and substitute a built-in
 * default when the entry is absent or has another type. Both loaders go through
 * DDMActivity.sInstance, and any exception they hit yields null rather than propagating.
 */
package com.fennenia.framework;

import android.content.res.AssetManager;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class ConfigHelper {
    /**
     * Stays null when both the downloaded and the bundled plist fail to load, so every getter
     * null-checks what RootConfig returns.
     */
    static Map<String, PListObject> sRootConfig = null;

    static final String kConfigFileName = "DuckConfigAndroid.plist";

    static {
        loadPlist();
    }

    public static void loadPlist() {
        sRootConfig = loadDownloadedPlist();
        // A downloaded file that parses but lacks "crossPromoSections" is treated as unusable, and
        // the bundled asset replaces it entirely rather than being merged.
        if (null == sRootConfig || null == sRootConfig.get("crossPromoSections"))
            sRootConfig = loadDefaultPlist();
    }


    public static Map<String, PListObject> RootConfig() {
        // While the config is invalid, each call retries both disk and asset, so the result can
        // still be null or lack the key.
        if (null == sRootConfig || null == sRootConfig.get("crossPromoSections")) loadPlist();
        return sRootConfig;
    }

    /**
     * A null argument or a non-string plist value both fall through to null, because instanceof is
     * false for null.
     */
    public static String getStringValue(PListObject object) {
        try {
            if (object instanceof com.longevitysoft.android.xml.plist.domain.String)
                return ((com.longevitysoft.android.xml.plist.domain.String) object).getValue();
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * -1 marks a missing or non-integer entry; callers treat any value of 0 or less as absent.
     */
    public static int getIntValue(PListObject object) {
        try {
            if (object instanceof com.longevitysoft.android.xml.plist.domain.Integer)
                return ((com.longevitysoft.android.xml.plist.domain.Integer) object).getValue();
        } catch (Exception ex) {

        }
        return -1;
    }

    public static String getConfigUrl() {
        Map<String, PListObject> config = RootConfig();
        String ret = null;
        if (config != null) ret = getStringValue(config.get("configUrl"));

        return ret == null ? "http://www.pondstudio.example/apps_data" : ret;
    }

    public static int getUpdateFrequencyInHours() {
        Map<String, PListObject> config = RootConfig();
        int ret = 0;
        if (config != null) ret = getIntValue(config.get("updateFrequencyInHours"));
        // A missing key gives -1, so this returns 24; a stored 0 or negative value also becomes
        // 24.
        return ret > 0 ? ret : 24;
    }

    public static String getAnalyticsUrl() {
        Map<String, PListObject> config = RootConfig();
        String ret = null;
        if (config != null) ret = getStringValue(config.get("analyticsUrl"));
        return ret == null ? "https://analytics.pondstudio.example/latest/" : ret;
    }

    public static int getAnalyticsRefresh() {
        Map<String, PListObject> config = RootConfig();
        int ret = 0;
        if (config != null) ret = getIntValue(config.get("analyticsRefresh"));
        // Same rule as the update frequency: -1, 0 or negative values give the default of 1.
        return ret > 0 ? ret : 1;
    }

    static Map<String, PListObject> loadDefaultPlist() {
        try {
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(new PListXMLHandler());
            AssetManager assetManager = DDMActivity.sInstance.getAssets();
            InputStream ims = assetManager.open(kConfigFileName);
            parser.parse(ims);
            ims.close();

            PListXMLHandler xmlHandler = (PListXMLHandler) parser.getHandler();
            PList plist = xmlHandler.getPlist();
            // The root element must be a dict; any other root throws ClassCastException, which the
            // catch turns into a null return.
            Dict root = (Dict) plist.getRootElement();
            return root.getConfigMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static Map<String, PListObject> loadDownloadedPlist() {
        Map<String, PListObject> config = null;
        // Any failure here, including a parse error or a non-dict root, is swallowed and leaves
        // config null so loadPlist falls back to the asset.
        try {
            String downloadedFileName = DDMActivity.sInstance.GetDownloadFolder() + File.separator + kConfigFileName;
            File file = new File(downloadedFileName);
            // Returning null for a missing file is what sends loadPlist to the bundled copy.
            if (!file.exists()) return config;
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(new PListXMLHandler());

            try (InputStream ims = new FileInputStream(downloadedFileName)) {
                parser.parse(ims);
            }

            PListXMLHandler xmlHandler = (PListXMLHandler) parser.getHandler();
            PList plist = xmlHandler.getPlist();
            Dict root = (Dict) plist.getRootElement();
            config = root.getConfigMap();
        } catch (Exception e) {
        }

        return config;
    }


}
