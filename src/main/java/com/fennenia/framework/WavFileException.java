package com.fennenia.framework;

/**
 * Class for exceptions thrown by the WavFile class. Typically this is used
 * when calling WavFile.openWavFile() to notify that the file is not a valid
 * WavFile.
 *
 */
public class WavFileException extends Exception
{
	/**
	 * Carries only a message describing why a WAV file was rejected.
	 */
	public WavFileException(String message)
	{
		super(message);
	}	
}
