/*
 * Records 16 kHz mono 16-bit PCM from the microphone with AudioRecord and spots the keywords that
 * VoiceKeywordMatcher holds templates for. Construction loads the templates on a worker thread and
 * reports progress and completion through the callback. While recording, a worker thread reads
 * 100 ms chunks; a chunk whose RMS level reaches the speech threshold starts or extends an
 * utterance, and 300 ms of quiet after speech ends it. Each utterance goes through
 * VoiceFeatureExtractor and VoiceKeywordMatcher.matchKeyword, and a match is reported with
 * onKeywordDetected. stopRecording also matches an utterance that was still open, which serves
 * hold-to-talk. The voice-sensitivity setting sets the threshold: higher sensitivity accepts
 * quieter speech. Callbacks arrive on worker threads; callers hop to the UI thread themselves.
 */
package com.sydalio.iscan.voiceRecognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import com.sydalio.iscan.GlobalSettings;

import java.util.Arrays;

public class VoiceRecognitionManager {
    public static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;
    private static final int SILENCE_CHUNKS_TO_END = 3;
    private static final int MAX_UTTERANCE_SAMPLES = SAMPLE_RATE * 3;

    public interface VoiceRecognitionCallback {
        void onInitializationProgress(String keyword, int current, int total);
        void onInitializationComplete();
        void onRecordingStarted();
        void onRecordingStopped();
        void onKeywordDetected(String keyword, float confidence);
        void onError(String error);
    }

    private final Context context;
    private final VoiceFeatureExtractor featureExtractor = new VoiceFeatureExtractor();
    private final VoiceKeywordMatcher keywordMatcher;
    private volatile VoiceRecognitionCallback callback;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    private volatile boolean isRecording = false;

    // Samples of the utterance being collected; only the recording thread touches them until it
    // has been joined.
    private short[] utterance = new short[MAX_UTTERANCE_SAMPLES];
    private int utteranceLength = 0;
    private int silentChunks = 0;

    public VoiceRecognitionManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.keywordMatcher = new VoiceKeywordMatcher(this.context);
        keywordMatcher.setProgressCallback(new VoiceKeywordMatcher.LoadProgressCallback() {
            @Override
            public void onProgressUpdate(String keyword, int current, int total) {
                VoiceRecognitionCallback cb = callback;
                if (cb != null) cb.onInitializationProgress(keyword, current, total);
            }

            @Override
            public void onLoadComplete() {
                VoiceRecognitionCallback cb = callback;
                if (cb != null) cb.onInitializationComplete();
            }

            @Override
            public void onLoadError(String keyword, Exception e) {
                VoiceRecognitionCallback cb = callback;
                if (cb != null) cb.onError("关键词加载失败: " + keyword);
            }
        });
        new Thread(() -> {
            try {
                keywordMatcher.loadKeywordTemplates();
            } catch (Exception e) {
                VoiceRecognitionCallback cb = callback;
                if (cb != null) cb.onError("关键词加载失败");
            }
        }).start();
    }

    public static boolean hasRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void setCallback(VoiceRecognitionCallback callback) {
        this.callback = callback;
    }


    public synchronized void startRecording() {
        if (isRecording) return;
        VoiceRecognitionCallback cb = callback;
        if (!hasRecordPermission(context)) {
            if (cb != null) cb.onError("没有录音权限");
            return;
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_SAMPLES * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                if (cb != null) cb.onError("麦克风初始化失败");
                return;
            }
            audioRecord.startRecording();
        } catch (SecurityException | IllegalStateException e) {
            audioRecord = null;
            if (cb != null) cb.onError("麦克风初始化失败");
            return;
        }
        utteranceLength = 0;
        silentChunks = 0;
        isRecording = true;
        if (cb != null) cb.onRecordingStarted();
        final AudioRecord record = audioRecord;
        recordingThread = new Thread(() -> readLoop(record));
        recordingThread.start();
    }

    public synchronized void stopRecording() {
        if (!isRecording) return;
        isRecording = false;
        try {
            recordingThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordingThread = null;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            e.getMessage();
        }
        audioRecord.release();
        audioRecord = null;
        // Hold-to-talk ends the utterance by releasing the button rather than by silence.
        finishUtterance();
        VoiceRecognitionCallback cb = callback;
        if (cb != null) cb.onRecordingStopped();
    }

    public void release() {
        stopRecording();
        callback = null;
    }

    private void readLoop(AudioRecord record) {
        short[] chunk = new short[CHUNK_SAMPLES];
        while (isRecording) {
            int read = record.read(chunk, 0, chunk.length);
            if (read <= 0) {
                if (read < 0) break;
                continue;
            }
            processChunk(chunk, read);
        }
    }

    /**
     * Speech threshold in sample units: sensitivity 0.6 gives 1310, 0.8 gives 655, 1.0 gives 0.
     */
    static double speechThreshold(float sensitivity) {
        return (1.0 - sensitivity) * 0.1 * 32768;
    }

    void processChunk(short[] chunk, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) chunk[i] * chunk[i];
        }
        double rms = Math.sqrt(sum / length);
        boolean speech = rms >= speechThreshold(GlobalSettings.getVoiceSensitivity()) && rms > 0;
        if (speech) {
            silentChunks = 0;
        } else if (utteranceLength > 0) {
            silentChunks++;
        } else {
            return;
        }
        int copy = Math.min(length, MAX_UTTERANCE_SAMPLES - utteranceLength);
        System.arraycopy(chunk, 0, utterance, utteranceLength, copy);
        utteranceLength += copy;
        if (silentChunks >= SILENCE_CHUNKS_TO_END || utteranceLength >= MAX_UTTERANCE_SAMPLES) {
            finishUtterance();
        }
    }

    private void finishUtterance() {
        if (utteranceLength == 0) return;
        short[] samples = Arrays.copyOf(utterance, utteranceLength);
        utteranceLength = 0;
        silentChunks = 0;
        VoiceKeywordMatcher.MatchResult result = keywordMatcher.matchKeyword(featureExtractor.extractFeatures(samples, SAMPLE_RATE));
        VoiceRecognitionCallback cb = callback;
        if (result != null && cb != null) {
            cb.onKeywordDetected(result.keyword, result.confidence);
        }
    }
}
