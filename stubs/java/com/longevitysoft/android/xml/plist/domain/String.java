/*
 * Replacement for the String of the com.longevitysoft plist library, which no registry serves.
 */
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private final java.lang.String value;

    String(java.lang.String value) {
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
