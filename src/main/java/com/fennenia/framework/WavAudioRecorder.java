/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a WAV file, keeping all state in
 * static fields. StartRecord opens an AudioRecord and starts a writer thread that copies raw
 * samples into a timestamped temporary file in the app's files folder while isRecording stays set.
 * StopRecord clears the flag, joins the thread, releases the recorder, then writes the target file
 * as a 44-byte WAV header followed by the temporary data and deletes the temporary file. Each
 * StartRecord is meant to be paired with one StopRecord.
 */
package com.fennenia.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavAudioRecorder
{
	private static int channel = AudioFormat.CHANNEL_IN_MONO;  // 单声道
	private static int encodingBitRate = AudioFormat.ENCODING_PCM_16BIT;  // 16 bit 采样位数
	private static final int frequency = 44100;  // 采样率
	private static final short recorder_bpp = 16;  // 16位  wav文件头用
	private static AudioRecord audioRecord;
	/**
	 * Volatile so the writer thread sees the false written by StopRecord on another thread and
	 * leaves its loop.
	 */
	private static volatile boolean isRecording;
	private static Thread writerThread;
	private static String saveFilePathName;
	private static String tmpFilePathName;
	private static int recBufSize;
	
	public static void StartRecord(String filePathName){
		saveFilePathName = filePathName;

		// The smallest buffer size in bytes for this format; it is also used as the read chunk in
		// the writer loop and as the copy buffer in copyWaveFile.
		recBufSize = AudioRecord.getMinBufferSize(frequency, channel, encodingBitRate);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channel, encodingBitRate, recBufSize);
		audioRecord.startRecording();
		isRecording = true;
		writerThread = new Thread(new Runnable() {
		    public void run(){
				writeAudioDataToFile();
		    }
		}, "AudioRecorder Thread");
		writerThread.start();
	}
	
	public static void StopRecord(){
		// A StopRecord with no recording in progress does nothing.
		if (null != audioRecord)
	    {
			// Clearing the flag ends the writer loop; the temporary file is copied once the writer
			// thread has closed it.
			isRecording = false; // 停止文件写入
			try {
				// Joining before stop means the writer's last read happens on a live recorder and
				// its output file is closed before it is copied below.
				writerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        audioRecord.stop();
	        audioRecord.release();
	        audioRecord = null;

			copyWaveFile(tmpFilePathName, saveFilePathName); // 给裸数据加上头文件

			// 存完刪掉
			File file = new File(tmpFilePathName);
			file.delete();
	    }
	}
	
	// 加入wav头文件
	private static void copyWaveFile(String inFilename, String outFilename)
	{
		byte[] data = new byte[recBufSize];
		try (FileInputStream in = new FileInputStream(inFilename);
				RandomAccessFile out = new RandomAccessFile(outFilename, "rw")) {

			// Mono 16-bit at 44100 Hz gives 44100 * 16 / 8 = 88200 bytes per second.
			int byteRate = frequency * recorder_bpp / 8;
			int channels = 1;
			long totalAudioLen = in.getChannel().size();
			// The RIFF size counts everything after its own first 8 bytes: the 36 remaining header
			// bytes plus the audio, so one second (88200 bytes) gives 88236.
			long totalDataLen = totalAudioLen + 36;
			int dataLength = (int) totalAudioLen;
			WriteWaveFileHeader(out, dataLength, (int) totalDataLen, frequency, (short) channels, byteRate);
			int len;
			while ((len = in.read(data)) != -1)
			{
				out.write(data, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void WriteWaveFileHeader(RandomAccessFile out, int dataLength, int totalDataLen, int longSampleRate, short channels, int byteRate)
			throws IOException
	{
		// Truncates any existing file first so no bytes of a longer earlier recording remain after
		// the new data.
		out.setLength(0);
		
		out.writeBytes("RIFF"); // RIFF/WAVE header
		// RandomAccessFile writes big-endian, while WAV header fields are little-endian, hence the
		// byte reversal on every numeric field.
		out.writeInt(Integer.reverseBytes(totalDataLen));
		out.writeBytes("WAVE");
		
		out.writeBytes("fmt ");
		
		out.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
		
		out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
		out.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
		out.writeInt(Integer.reverseBytes(longSampleRate));
		out.writeInt(Integer.reverseBytes(byteRate));
		// For mono 16-bit this is 1 * 16 / 8 = 2 bytes per sample frame.
		out.writeShort(Short.reverseBytes((short) (channels * recorder_bpp / 8))); // Block align
		out.writeShort(Short.reverseBytes(recorder_bpp));// Bits per sample
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataLength));
	}

	private static void writeAudioDataToFile(){
		// The temporary name is set on the writer thread; StopRecord reads it after joining it.
		tmpFilePathName =
				DDMActivity.sInstance.getFilesDir()+"/" + System.currentTimeMillis()
				+".wav";
		byte data[] = new byte[recBufSize];
		FileOutputStream os = null;
		try{
			os = new FileOutputStream(tmpFilePathName);
		}
		catch (FileNotFoundException e){e.printStackTrace();}
		// If the temporary file cannot be created the thread exits at once; copyWaveFile then
		// fails to open it and only prints the exception.
		if (null != os)
		{
			while(isRecording)
			{
				int read = audioRecord.read(data, 0, recBufSize);
				// Only the bytes read are written; error codes are negative and write nothing.
				if (read > 0)
				{
					try
					{
						os.write(data, 0, read);
					}
					catch (IOException e){e.printStackTrace();}
				}
			}
			try
			{
				os.close();
			}
			catch(IOException e){e.printStackTrace();}
		}
	}

}
