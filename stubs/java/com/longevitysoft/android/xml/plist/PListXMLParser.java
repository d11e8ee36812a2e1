/*
 * Replacement for the PListXMLParser of the com.longevitysoft plist library, which no registry
 * serves. Only the members this project calls; the XML parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /** Parses an XML plist and hands the result to the handler. */
    public void parse(InputStream stream) throws Exception {
        handler.setPlist(new PList(PropertyListParser.parse(stream)));
    }
}
