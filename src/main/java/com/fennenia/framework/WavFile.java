/*
 * Opens a RIFF/WAVE file, walks its chunks to read the PCM format and stops at the start of the
 * sample data, then hands out frames as ints from the same stream. The header is little-endian, so
 * readInt and readShort reverse the big-endian reads of DataInputStream. openWavFile must succeed
 * before the getters or readFrames mean anything, and close releases the file.
 */
package com.fennenia.framework;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the samples of a RIFF/WAVE PCM file, frame by frame.
 */
public class WavFile implements Closeable {
	private DataInputStream in;
	private int numChannels;
	private int bytesPerSample;
	private long sampleRate;
	private long numFrames;

	/**
	 * Reads the header up to the start of the "data" chunk; throws WavFileException for a file
	 * that is not RIFF/WAVE PCM.
	 */
	public static WavFile openWavFile(File file) throws IOException, WavFileException {
		WavFile wavFile = new WavFile();
		wavFile.in = new DataInputStream(new FileInputStream(file));
		try {
			String riff = wavFile.readId();
			wavFile.readInt();
			if (!"RIFF".equals(riff) || !"WAVE".equals(wavFile.readId())) {
				throw new WavFileException("Not a RIFF/WAVE file");
			}
			boolean formatRead = false;
			while (true) {
				String id = wavFile.readId();
				// Chunk sizes are unsigned 32-bit, so the mask keeps a size above 2^31 positive in
				// the long.
				long size = wavFile.readInt() & 0xffffffffL;
				if (id.equals("fmt ")) {
					int format = wavFile.readShort();
					wavFile.numChannels = wavFile.readShort();
					wavFile.sampleRate = wavFile.readInt() & 0xffffffffL;
					wavFile.in.skipBytes(6);
					// Rounds bits per sample up to whole bytes: 12 bits gives (12 + 7) / 8 = 2.
					wavFile.bytesPerSample = (wavFile.readShort() + 7) / 8;
					if (format != 1 || wavFile.numChannels < 1 || wavFile.bytesPerSample < 1 || wavFile.bytesPerSample > 4) {
						throw new WavFileException("Not a PCM file");
					}
					// The fields read so far take 16 bytes; the rest of the chunk, plus its pad
					// byte when the size is odd, is skipped.
					wavFile.in.skipBytes((int) (size - 16 + (size & 1)));
					formatRead = true;
				} else if (id.equals("data")) {
					if (!formatRead) {
						throw new WavFileException("Data chunk before the format chunk");
					}
					// A data size of 17640 bytes with 2 channels of 2 bytes gives 4410 frames.
					wavFile.numFrames = size / (wavFile.numChannels * wavFile.bytesPerSample);
					return wavFile;
				} else {
					wavFile.in.skipBytes((int) (size + (size & 1)));
				}
			}
		} catch (WavFileException e) {
			wavFile.close();
			throw e;
		} catch (IOException e) {
			wavFile.close();
			// An early end of file or another read error before a data chunk is reported as a
			// format error, after the stream is closed.
			throw new WavFileException("Not a RIFF/WAVE file: " + e.getMessage());
		}
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public long getNumFrames() {
		return numFrames;
	}

	/**
	 * Reads up to numFramesToRead frames into samples, channel after channel, as signed values
	 * (8-bit samples as unsigned, as stored); returns the number of frames read.
	 */
	public int readFrames(int[] samples, int numFramesToRead) throws IOException {
		int offset = 0;
		int frames = 0;
		for (; frames < numFramesToRead; frames++) {
			try {
				for (int c = 0; c < numChannels; c++) {
					int value = 0;
					for (int b = 0; b < bytesPerSample; b++) {
						// Builds the sample little-endian, low byte first.
						value |= in.readUnsignedByte() << (8 * b);
					}
					if (bytesPerSample > 1) {
						// Moves the top sample byte up to bit 31 and shifts back arithmetically to
						// sign-extend: for 2 bytes, 0xFFFF becomes -1.
						int shift = 32 - 8 * bytesPerSample;
						value = (value << shift) >> shift;
					}
					samples[offset++] = value;
				}
			} catch (java.io.EOFException e) {
				// End of file stops reading; samples of a partly read frame stay in the array, but
				// that frame is not counted.
				break;
			}
		}
		return frames;
	}

	public void close() throws IOException {
		in.close();
	}

	private String readId() throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "US-ASCII");
	}

	private int readInt() throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private int readShort() throws IOException {
		return Short.reverseBytes(in.readShort());
	}
}
