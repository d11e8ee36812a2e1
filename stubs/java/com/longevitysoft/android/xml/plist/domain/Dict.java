/*
 * Replacement for the Dict of the com.longevitysoft plist library, which no registry serves.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> configMap = new HashMap<>();

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }
}
