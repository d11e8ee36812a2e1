/*
 * Callbacks receiving pointer id and integer coordinates for begin, end, move.
 */
package com.fennenia.framework;

interface MultiTouchListener{
	void OnTouchBegin(int id, int x, int y);
	void OnTouchEnd(int id, int x, int y);
	void OnTouchMove(int id, int x, int y);
}
