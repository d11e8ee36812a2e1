/*
 * Replacement for the Integer of the com.longevitysoft plist library, which no registry serves.
 */
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final int value;

    Integer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
