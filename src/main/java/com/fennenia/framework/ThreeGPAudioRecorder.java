package com.fennenia.framework;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class ThreeGPAudioRecorder {
    private static MediaRecorder mRecorder;

    /**
     * A ".wav" path is rewritten to ".3gp". If prepare fails, the recorder is released and not
     * started.
     */
    public static void StartRecord(String filePath){
        String path = filePath.replace(".wav",".3gp");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(path);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("ThreeGPAudioRecorder", "prepare() failed");
            mRecorder.release();
            return;
        }

        mRecorder.start();
    }

    /**
     * Must follow StartRecord; otherwise mRecorder is null.
     */
    public static void StopRecord(){
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Nothing was recorded, or the recorder never started; it is released all the same.
            Log.e("ThreeGPAudioRecorder", "stop() failed");
        }
        mRecorder.release();
        mRecorder = null;
    }
}
