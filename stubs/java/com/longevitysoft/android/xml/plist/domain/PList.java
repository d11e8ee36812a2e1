/*
 * Replacement for the PList of the com.longevitysoft plist library, which no registry serves:
 * the root element of a plist that dd-plist parsed.
 */
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.Map;

public class PList {
    private final PListObject root;

    public PList(NSObject root) {
        this.root = wrap(root);
    }

    public PListObject getRootElement() {
        return root;
    }

    /** Dictionaries, arrays, strings, integers and true get their own types; any other value is a plain PListObject. */
    static PListObject wrap(NSObject object) {
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<java.lang.String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.getConfigMap().put(entry.getKey(), wrap(entry.getValue()));
            }
            return dict;
        }
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) object).getArray()) {
                array.add(wrap(item));
            }
            return array;
        }
        if (object instanceof NSString) {
            return new String(((NSString) object).getContent());
        }
        if (object instanceof NSNumber && ((NSNumber) object).type() == NSNumber.INTEGER) {
            return new Integer(((NSNumber) object).intValue());
        }
        if (object instanceof NSNumber && ((NSNumber) object).type() == NSNumber.BOOLEAN && ((NSNumber) object).boolValue()) {
            return new True();
        }
        // False, real, date and data values become a bare PListObject here, unlike the library's
        // typed classes.
        return new PListObject();
    }
}
