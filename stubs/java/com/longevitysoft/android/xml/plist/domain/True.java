/*
 * Replacement for the True of the com.longevitysoft plist library, which no registry serves:
 * a <true/> value.
 */
package com.longevitysoft.android.xml.plist.domain;

public class True extends PListObject {
}
