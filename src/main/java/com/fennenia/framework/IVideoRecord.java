/*
 * Declares a recorder that opens a sized file, takes frames as bytes, and closes.
 */
package com.fennenia.framework;

public interface IVideoRecord{
	int  StartVideoRecord(String folderName, 
								String fileName, int width, int height);
	
	void BeginCurrentFrame();
	void EndCurrentFrame();
	void RecordCurrentFrame(byte[] bits);
	
	void CloseVideoRecord();
}
