/*
 * Tests drive the renderer's sound, volume-detection and recording calls under Robolectric shadows
 * and check the shadowed players, visualizers and recorders they leave behind. Each test starts
 * the game only after every shadowed MediaPlayer has been set to report a one-second clip, so
 * duration and completion can be predicted. Sounds are looked up by the id CreateSound returns,
 * and their entry in the manager's map is inspected directly to see whether a player exists.
 * Waiting plays are only started when a frame is drawn, so the delay tests sleep in real time and
 * then call onDrawFrame themselves.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** Sounds, their volume level, and recording to WAV and 3GP. */
public class SoundTest extends GameTestBase {

    @Before
    public void mediaOfOneSecond() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so players prepare
        // at once and complete after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The provider must be set before launch so the players created later already see it.
        launchGame();
    }

    /**
     * Casts the base manager to MediaplayerManager to reach its map; it returns null once a sound
     * has been released, which the first test relies on.
     */
    private MediaplayerManager.SoundItem item(int id) {
        return ((MediaplayerManager) renderer.mSoundManager).soundMap.get(id);
    }

    /**
     * Dereferences the item's current player, so call it only while a player exists, not after a
     * stop or a completion has cleared it.
     */
    private DataSource sourceOf(int id) {
        return shadowOf(item(id).player).getDataSource();
    }

    @Test
    public void soundPlaysFromTheFilesFolder() throws Exception {
        File drum = writeFile("drum.mp3", new byte[16]);
        // A non-zero id means the sound was registered; 0 is what the test treats as failure.
        int id = renderer.CreateSound("drum.mp3", true);
        assertNotEquals(0, id);
        renderer.PlaySound(id, true, 0, false);
        assertTrue(renderer.IsSoundPlaying(id, true));
        assertEquals(DataSource.toDataSource(drum.getPath()), sourceOf(id));
        // 1000 is the duration the media-info provider gives every shadowed player.
        assertEquals(1000, renderer.GetSoundDuration(id));
        renderer.SetVolume(id, true, 0.5f);
        // The left channel is read back from the shadow to show that the 0.5 reached the player
        // itself.
        assertEquals(0.5f, shadowOf(item(id).player).getLeftVolume(), 0f);
        renderer.StopSound(id, true);
        assertFalse(renderer.IsSoundPlaying(id, true));
        // Stopping drops the player but keeps the map entry; only ReleaseSound removes the entry.
        assertNull(item(id).player);
        renderer.ReleaseSound(id, true);
        assertNull(item(id));
    }

    @Test
    public void soundRules() throws Exception {
        // Without the name itself the ".ogg" file is taken; ".caf" names become ".3gp" first.
        File bell = writeFile("bell.ogg", new byte[16]);
        File horn = writeFile("cafe_horn.ogg", new byte[16]);
        int bellId = renderer.CreateSound("bell.mp3", true);
        int hornId = renderer.CreateSound("cafe_horn.caf", true);
        assertNotEquals(bellId, hornId);
        renderer.PlaySound(bellId, true, 0, false);
        // The last argument is the loop flag, so only the horn loops.
        renderer.PlaySound(hornId, true, 0, true);
        assertEquals(DataSource.toDataSource(bell.getPath()), sourceOf(bellId));
        assertEquals(DataSource.toDataSource(horn.getPath()), sourceOf(hornId));
        assertTrue(item(hornId).player.isLooping());

        // A sound that completes releases its player and reports not playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Idling 1100 ms passes the bell's 1000 ms length, so its completion fires; the looping
        // horn keeps playing.
        assertFalse(renderer.IsSoundPlaying(bellId, true));
        assertNull(item(bellId).player);

        // A delayed play counts as playing, and plays on the first frame at or after its time.
        renderer.PlaySound(bellId, true, 150, false);
        assertTrue(renderer.IsSoundPlaying(bellId, true));
        // This frame comes before the 150 ms are up, so no player is created yet.
        renderer.onDrawFrame(null);
        assertNull(item(bellId).player);
        // The sleep passes the 150 ms delay, and the next frame starts the waiting sound.
        Thread.sleep(200);
        renderer.onDrawFrame(null);
        assertTrue(item(bellId).player.isPlaying());

        // Stop cancels a waiting play.
        renderer.StopSound(hornId, true);
        renderer.PlaySound(hornId, true, 100, false);
        renderer.StopSound(hornId, true);
        assertFalse(renderer.IsSoundPlaying(hornId, true));
        Thread.sleep(150);
        // A frame after the 100 ms would have started the play if the stop had left it waiting.
        renderer.onDrawFrame(null);
        assertNull(item(hornId).player);
    }

    @Test
    public void soundsPauseAndResumeWithTheActivity() throws Exception {
        writeFile("drum.mp3", new byte[16]);
        int playing = renderer.CreateSound("drum.mp3", true);
        int stopped = renderer.CreateSound("drum.mp3", true);
        int delayed = renderer.CreateSound("drum.mp3", true);
        // Both are looped, so neither can complete on its own during the test.
        renderer.PlaySound(playing, true, 0, true);
        renderer.PlaySound(stopped, true, 0, true);
        // Pausing the player directly makes this sound already paused before the activity pauses,
        // so it should stay paused on resume.
        item(stopped).player.pause();
        renderer.PlaySound(delayed, true, 5000, false);
        // The due time of the only waiting play is kept to check later that the pause pushed it
        // back.
        long due = renderer.mSoundManager.delaySounds.get(0).milliSeconds;
        // A player that throws on every call doesn't stop the pause.
        item(renderer.CreateSound("drum.mp3", true)).player = new MediaPlayer() {
            @Override
            public boolean isPlaying() {
                throw new IllegalStateException();
            }
        };
        // onPause runs on its own daemon thread and is joined with a 2000 ms limit, so a hang
        // fails the assertion instead of blocking the run, and a stuck thread cannot keep the JVM
        // alive.
        Thread pause = new Thread(renderer.mSoundManager::onPause);
        pause.setDaemon(true);
        pause.start();
        pause.join(2000);
        assertFalse(pause.isAlive());

        controller.pause();
        assertFalse(item(playing).player.isPlaying());
        Thread.sleep(100);
        controller.resume();
        assertTrue(item(playing).player.isPlaying());
        assertFalse(item(stopped).player.isPlaying());
        // The due time must move later by at least the 100 ms slept between pause and resume.
        assertTrue(renderer.mSoundManager.delaySounds.get(0).milliSeconds >= due + 100);
    }

    @Test
    public void aSoundThatFailedToPrepareIsTriedAgain() throws Exception {
        // The same steps run on the renderer's manager and on a new SoundManager, both through the
        // SoundManagerBase calls.
        SoundManagerBase[] managers = {renderer.mSoundManager, new SoundManager(activity)};
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = managers[i].CreateSound("late.mp3", false);
            managers[i].PlaySound(ids[i], false, 0, false);
            // The file does not exist yet, so preparing fails and nothing plays.
            assertFalse(managers[i].IsSoundPlaying(ids[i], false));
        }
        writeFile("late.mp3", new byte[16]);
        for (int i = 0; i < 2; i++) {
            // Playing again after the file appears must succeed, so an earlier failure is not
            // remembered.
            managers[i].PlaySound(ids[i], false, 0, false);
            assertTrue(managers[i].IsSoundPlaying(ids[i], false));
        }
    }

    @Test
    public void volumeLevelOfThePlayingSound() throws Exception {
        writeFile("drum.mp3", new byte[16]);
        int id = renderer.CreateSound("drum.mp3", true);
        // No player yet: 0, and detection starts when the sound plays.
        renderer.StartVolumeDetect(id, true);
        assertEquals(0, renderer.GetVolumeLevel(id, true));
        renderer.PlaySound(id, true, 0, false);
        // The visualizer exists only after PlaySound, which is why its source is set here and not
        // earlier.
        Visualizer visualizer = item(id).mVisualizer;
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Waveform bytes are unsigned around a midpoint of 128, so this byte sits 70 above
                // silence while the rest stay 0.
                waveform[3] = (byte) (128 + 70);
                return Visualizer.SUCCESS;
            }
        });
        assertEquals(5, renderer.GetVolumeLevel(id, true));
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // A failed capture must bring the level back to 0 rather than keep the last value.
                return Visualizer.ERROR;
            }
        });
        assertEquals(0, renderer.GetVolumeLevel(id, true));
    }

    @Test
    public void wavRecordingAndItsVolume() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills each read with little-endian 16-bit samples of 10000, the peak used for
                // the volume check below.
                ByteBuffer samples = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                while (samples.remaining() >= 2) {
                    samples.putShort((short) 10000);
                }
                reads.incrementAndGet();
                try {
                    // The short sleep keeps the recording thread from spinning through reads.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        String path = activity.getFilesDir() + "/voice.wav";
        renderer.StartWavRecorder(path);
        // Waiting for 200 reads makes sure real sample data was written before stopping.
        while (reads.get() < 200) {
            Thread.sleep(10);
        }
        renderer.StopWavRecorder();

        File[] wavs = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".wav"));
        // Exactly one .wav file must be left in the folder, so nothing else ending in .wav stays
        // behind after the stop.
        assertEquals(1, wavs.length);
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0 to 3 hold "RIFF", 8 to 15 "WAVEfmt " and 36 to 39 "data", which joined give the
        // expected string.
        assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4) + new String(wav, 8, 8) + new String(wav, 36, 4));
        // The RIFF size counts everything after its own eight bytes, and the data size at offset
        // 40 everything after the 44-byte header.
        assertEquals(wav.length - 8, header.getInt(4));
        // Offset 22 is the channel count, 24 the sample rate and 34 the bits per sample: mono,
        // 44100 Hz, 16-bit.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));

        // Peak 10000: sqrt gives 100, (100 - 10) / 12 = 7, also past the end.
        WavVisualize visualize = new WavVisualize(path);
        assertEquals(7, visualize.GetVolume(0));
        assertEquals(7, visualize.GetVolume(3600_000_000L));
        // A file that does not exist reads as volume 0 rather than throwing.
        assertEquals(0, new WavVisualize(activity.getFilesDir() + "/missing.wav").GetVolume(0));
    }

    @Test
    public void wavFileRules() throws Exception {
        // A 44-byte header plus six 16-bit samples: two channels at 8000 Hz, so the byte rate is
        // 8000 × 2 × 2 = 32000 and a frame is 4 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 6 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + 12 = 48 is the 56-byte file minus its first eight bytes, and the data
        // chunk holds 12 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + 12).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(12);
        for (short s : new short[] {1, -2, 3, -4, 5, -6}) {
            wav.putShort(s);
        }
        WavFile file = WavFile.openWavFile(writeFile("stereo.wav", wav.array()));
        assertEquals(8000, file.getSampleRate());
        // Twelve data bytes at 4 bytes a frame give 3 frames.
        assertEquals(3, file.getNumFrames());
        int[] samples = new int[8];
        // Two frames are four interleaved values 1, -2, 3, -4, so the right sample of the second
        // frame lands at index 3.
        assertEquals(2, file.readFrames(samples, 2));
        assertEquals(-4, samples[3]);
        // Only one frame is left, so one is returned and its values 5, -6 are written from the
        // start of the array.
        assertEquals(1, file.readFrames(samples, 2));
        assertEquals(-6, samples[1]);
        file.close();

        byte[] notWave = wav.array().clone();
        // Byte 8 is the first letter of the WAVE tag, so the file no longer names the WAVE format.
        notWave[8] = 'X';
        try {
            WavFile.openWavFile(writeFile("not.wav", notWave));
            fail();
        } catch (WavFileException expected) {
        }
    }

    @Test
    public void threeGpRecording() throws Exception {
        // The path ends in .wav, yet the recorder writes to the same name with a .3gp extension.
        ThreeGPAudioRecorder.StartRecord(activity.getFilesDir() + "/wave_01.wav");
        // mRecorder is read by reflection with a null target, so it is a static field of the
        // recorder class.
        java.lang.reflect.Field field = ThreeGPAudioRecorder.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(null));
        assertEquals(activity.getFilesDir() + "/wave_01.3gp", recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        ThreeGPAudioRecorder.StopRecord();
        // StopRecord releases the recorder instead of only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }
}
