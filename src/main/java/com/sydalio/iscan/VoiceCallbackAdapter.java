/*
 * Adapts VoiceRecognitionManager callbacks to CameraActivity by reposting results to the UI
 * thread: errors become type-0 VoiceResultTask instances, detected keywords type 1, and
 * initialization completion posts its own runnable. Progress and recording start and stop events
 * are ignored.
 */
package com.sydalio.iscan;

import com.sydalio.iscan.voiceRecognition.VoiceRecognitionManager;

public final class VoiceCallbackAdapter implements VoiceRecognitionManager.VoiceRecognitionCallback {
    public final CameraActivity activity;

    public VoiceCallbackAdapter(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    @Override
    public final void onError(String error) {
        this.activity.runOnUiThread(new VoiceResultTask(this, error, 0));
    }

    @Override
    public final void onInitializationComplete() {
        this.activity.runOnUiThread(new VoiceReadyTask(15, this));
    }

    @Override
    public final void onInitializationProgress(String keyword, int current, int total) {
    }

    @Override
    public final void onKeywordDetected(String keyword, float confidence) {
        // The confidence score is not used; every detected keyword is acted on.
        this.activity.runOnUiThread(new VoiceResultTask(this, keyword, 1));
    }

    @Override
    public final void onRecordingStarted() {
    }

    @Override
    public final void onRecordingStopped() {
    }
}
