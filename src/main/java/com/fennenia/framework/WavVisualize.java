/*
 * Reads a WAV file once at construction into a table of per-frame gains, each frame lasting a
 * twenty-fifth of a second. GetVolume maps a playback time to that table and returns a level from
 * 0 to 10. If the file cannot be opened, the frame count stays 0 and GetVolume always returns 0.
 */
package com.fennenia.framework;

import java.io.File;
import java.io.IOException;

public class WavVisualize {
	private int mNumFrames = 0;
	private int mSampleRate;
	private int samplesPerFrame = 1024;
	private int[] mFrameGains;
	public long durationTimeUs = 0;
	
	public WavVisualize(String filePath)
	{
		try (WavFile wavFile = WavFile.openWavFile(new File(filePath)))
		{
			mSampleRate = (int) wavFile.getSampleRate();
			// At 44100 Hz this gives 1764 samples, or 40 ms, per frame; samples past the last
			// whole frame are never read.
			samplesPerFrame = mSampleRate / 25;
			mNumFrames = (int) (wavFile.getNumFrames() / samplesPerFrame);
			mFrameGains = new int[mNumFrames];
			// For example, 88200 frames at 44100 Hz gives 2,000,000 microseconds.
			durationTimeUs = wavFile.getNumFrames() * 1000000L / mSampleRate;
			int[] frameSamples = new int[samplesPerFrame];
			for (int i=0; i<mNumFrames; i++) {
				wavFile.readFrames(frameSamples, samplesPerFrame);
				// to simplify, the gain of a frame is the sqrt of its max sample
				int max = -1;
				for(int j=0;j < samplesPerFrame; j++) {
					int sample = frameSamples[j];
					if( max < sample) {
						max = sample;
					}
				}
				mFrameGains[i] = (int) Math.sqrt(max);
			} 
		}
		  catch (WavFileException e)
		{
			e.printStackTrace();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public int GetVolume(long timeUs) {

		if(mNumFrames == 0) {
			// immediate not ready
			return 0;
		}

		// One second (1,000,000 us) at 44100 Hz is 44100 samples, which is frame 44100 / 1764 =
		// 25; later times clamp to the last frame.
		int frameIndex = (int) ((timeUs * mSampleRate/1000000) / samplesPerFrame);
		if(frameIndex >= mNumFrames) {
			frameIndex = mNumFrames -1;
		}
		try{
			// below volume never beyond 10
			int ret = ((mFrameGains[frameIndex] - 10)/12);
			if(ret > 10) {
				return 10;
			} else {
				return ret;
			}
		} catch(Exception e) {
			return 0;
		}
	}
	
	public void Release() {
		
	}
	
}
