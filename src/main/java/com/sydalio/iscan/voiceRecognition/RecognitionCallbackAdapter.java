/*
 * Adapts VoiceRecognitionManager callbacks to a VoiceRecognitionButton: recording start and stop
 * switch the button's look, and detected keywords and errors go to the button's own callback on
 * the UI thread. Initialization progress is ignored.
 */
package com.sydalio.iscan.voiceRecognition;

public final class RecognitionCallbackAdapter implements VoiceRecognitionManager.VoiceRecognitionCallback {
    public final VoiceRecognitionButton button;

    public RecognitionCallbackAdapter(VoiceRecognitionButton voiceRecognitionButton) {
        this.button = voiceRecognitionButton;
    }

    @Override
    public final void onInitializationProgress(String keyword, int current, int total) {
    }

    @Override
    public final void onInitializationComplete() {
    }

    @Override
    public final void onRecordingStarted() {
        button.post(() -> VoiceRecognitionButton.updateAppearance(button, true));
    }

    @Override
    public final void onRecordingStopped() {
        button.post(() -> VoiceRecognitionButton.updateAppearance(button, false));
    }

    @Override
    public final void onKeywordDetected(String keyword, float confidence) {
        button.post(() -> {
            if (button.callback != null) button.callback.onKeywordDetected(keyword);
        });
    }

    @Override
    public final void onError(String error) {
        button.post(() -> {
            if (button.callback != null) button.callback.onError(error);
        });
    }
}
