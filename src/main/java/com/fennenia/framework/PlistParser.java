/*
 * Reads an XML property list, from an absolute file path or otherwise from the app's assets, and
 * rebuilds it in native memory through the static native builder methods. Parse walks the
 * pull-parser events once: each dict or array start pushes a Tag wrapper onto a stack, and value
 * tags go to the wrapper on top. A TagDict wrapper sets a keyed entry, while a TagArray wrapper
 * appends. The caller passes the native handle of the root dictionary, so the first dict fills
 * that handle instead of creating a new one.
 */
package com.fennenia.framework;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PlistParser {

	static final String TAG = "PlistParser";
	
	/**
	 * Returns false if opening or parsing throws, or if the document ends while a dict or array is
	 * still open.
	 */
	public static boolean Parse(String name, long root) {
		boolean ret = true;
		
		List<Tag> objStack = new ArrayList<Tag>(5);
		
		// assign xml parser
		XmlPullParser xml = Xml.newPullParser();
		// Holds the text of the most recent key tag and is not cleared after use, so a dict value
		// picks up whatever key came last, while array wrappers ignore it.
		String key = null;
		InputStream stream = null;
		try {
	        if (name.startsWith("/")) {
	            File f = new File(name);
	            stream = new FileInputStream(f);
	        } else {
	            stream = DDMActivity.sInstance
	                    .getResources().getAssets().open(name);
	        }
	        xml.setInput(stream,"UTF-8");
			int eventType = xml.getEventType();
			
			// handle xml
			boolean rootCreated = false;
			Tag current = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
			 if(eventType == XmlPullParser.START_TAG) {
				 String tag = xml.getName();
				 if (tag.equals("dict")) {
					 // Only the first dict maps onto the caller's root; each later dict is created
					 // natively, attached to the current container under the pending key, and then
					 // becomes the new target.
					 if (rootCreated) {
						 long dict = createDict();
						 current.onObject(key, dict);
						 current = new TagDict(dict);
					 } else {
						 current = new TagDict(root);
						 rootCreated = true;
					 }
					 objStack.add(current);
				 } else if (tag.equals("array")) {
					 long array = createArray();
					 current.onObject(key, array);
					 current = new TagArray(array);
					 objStack.add(current);
				 } else if (tag.equals("key")) {
					 key = xml.nextText();
				 } else if (tag.equals("string")) {
					 String value = xml.nextText();
					 current.onKeyValue(key, value, PropValString);
				 } else if (tag.equals("true")) {
					 String value = "1";
					 current.onKeyValue(key, value, PropValBool);
				 } else if (tag.equals("false")) {
					 String value = "0";
					 current.onKeyValue(key, value, PropValBool);
				 } else if (tag.equals("integer")) {
					 String value = xml.nextText();
					 current.onKeyValue(key, value, PropValInt);
				 } else if (tag.equals("real")) {
					 String value = xml.nextText();
					 current.onKeyValue(key, value, PropValFloat);
				 } else {
					 // The plist wrapper tag is skipped quietly; any other unknown tag is logged,
					 // and its text events are passed over by the loop.
					 if (!tag.equals("plist")) {
						 Log.e(TAG, "not supported:" + tag);
					 }
				 }
			 } else if (eventType == XmlPullParser.END_TAG) {
				 String tag = xml.getName();
				 // Closing a container pops it and makes its parent the target again; when the
				 // root dict closes, the stack empties and current becomes null.
				 if (tag.equals("array") || tag.equals("dict")) {					 
					 objStack.remove(objStack.size() - 1);
					 if (!objStack.isEmpty()) {
						 current = objStack.get(objStack.size() - 1);
					 } else {
						 current = null;
					 }
				 }
			 }
			
			 eventType = xml.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			ret = false;
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		// A non-empty stack here means a container never closed, for example a file cut off inside
		// a nested array.
		if (!objStack.isEmpty()) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Type codes sent with each value to the native setters.
	 */
	static final int PropValBool = 0;
	static final int PropValFloat = 1;
	static final int PropValInt = 2;
	static final int PropValString = 3;
	
	static abstract class Tag {
		long obj;
		
		Tag(long obj) {
			this.obj = obj;
		}
		
		abstract void onKeyValue(String key, String value, int type);
		abstract void onObject(String key, long value);
	}
	
	static class TagDict extends Tag{

		TagDict(long dict) {
			super(dict);
		}
			
		@Override
		void onKeyValue(String key, String value, int type) {
			setKeyValue(obj, key, value, type);
		}

		@Override
		void onObject(String key, long value) {
			setKeyObject(obj, key, value);
		}
		
	}
	
	static class TagArray extends Tag{

		TagArray(long array) {
			super(array);
		}

		@Override
		void onKeyValue(String key, String value, int type) {
			addValue(obj, value, type);		
		}

		@Override
		void onObject(String key, long value) {
			addValueObj(obj, value);			
		}
		
	}
	
	static native long createDict();
	static native long createArray();
	static native void setKeyValue(long dict, String key, String val, int type);
	static native void setKeyObject(long dict, String key, long value);
	static native void addValue(long array, String val, int type);
	static native void addValueObj(long array, long value);
}
