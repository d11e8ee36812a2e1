/*
 * Holds one target screen size with a suffix string and its aspect rate, width divided by height
 * in float, so 1024 by 768 gives about 1.333.
 */
package com.fennenia.framework;

class ResolutionDescription {
	public final static int DEVICE_TYPE_IPHONE_RETINA = 1;
	public final static int DEVICE_TYPE_IPAD = 2;
	public final static int DEVICE_TYPE_IP5 = 3;
	public final static int DEVICE_TYPE_IPAD_RETINA = 4;
	
	public int Width;
	public int Height;
	public String Suffix;
	public float Rate;
	
	public ResolutionDescription(int width, int height, String suffix) {
		Width = width;
		Height = height;
		Rate = (float)width / height;
		Suffix = suffix;
	}
}
