/*
 * UI-thread Runnable posted by VoiceCallbackAdapter once VoiceRecognitionManager has loaded its
 * keyword templates; it tells the user that voice commands are ready. The kind is carried as
 * given.
 */
package com.sydalio.iscan;

public final class VoiceReadyTask implements Runnable {
    public final int kind;
    public final VoiceCallbackAdapter callback;

    public VoiceReadyTask(int kind, VoiceCallbackAdapter voiceCallbackAdapter) {
        this.kind = kind;
        this.callback = voiceCallbackAdapter;
    }

    @Override
    public final void run() {
        CameraActivity.showRaisedToast(this.callback.activity, "语音识别已就绪");
    }
}
