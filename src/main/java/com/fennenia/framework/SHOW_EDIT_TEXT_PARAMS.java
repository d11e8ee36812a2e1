/*
 * Plain holder for the position, size, font, text, hint, color and length limit of an edit-text
 * field.
 */
package com.fennenia.framework;

import android.graphics.Color;

class SHOW_EDIT_TEXT_PARAMS {
	public int x;
	public int y;
	public int w;
	public int h;
	public int fontSize;
	public int gravity;
	public String text;
	public String hint;
	public String font;
	public int callbackDone;
	public int maxLength;
	public Color rgba;
}
