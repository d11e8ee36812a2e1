/*
 * Replacement for the PListXMLHandler of the com.longevitysoft plist library, which no registry
 * serves: it holds the plist that PListXMLParser read.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {
    private PList plist;

    void setPlist(PList plist) {
        this.plist = plist;
    }

    public PList getPlist() {
        return plist;
    }
}
