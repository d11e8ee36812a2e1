/*
 * Replacement for the Array of the com.longevitysoft plist library, which no registry serves.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends PListObject implements Iterable<PListObject> {
    private final ArrayList<PListObject> items = new ArrayList<>();

    void add(PListObject item) {
        items.add(item);
    }

    @Override
    public java.util.Iterator<PListObject> iterator() {
        return items.iterator();
    }
}
