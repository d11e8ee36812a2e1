package com.fennenia.framework;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class ThreeGPAudioRecorder {
    private static MediaRecorder mRecorder;

    /**
     * A ".wav" path is rewritten to ".3gp". If prepare fails, start is still called and will
     * throw.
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
        }

        mRecorder.start();
    }

    /**
     * Must follow StartRecord; otherwise mRecorder is null.
     */
    public static void StopRecord(){
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }
}
