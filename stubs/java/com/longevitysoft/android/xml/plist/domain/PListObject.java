/*
 * Replacement for the PListObject of the com.longevitysoft plist library, which no registry
 * serves: the base of every plist value.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {
}
