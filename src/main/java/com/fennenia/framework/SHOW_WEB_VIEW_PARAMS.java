/*
 * Plain holder for a URL and a page title passed together.
 */
package com.fennenia.framework;

class SHOW_WEB_VIEW_PARAMS {
	public String url;
	public String pageTitle;
}
