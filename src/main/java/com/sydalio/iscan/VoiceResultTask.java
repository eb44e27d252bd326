/*
 * Runnable that turns a voice-recognition result into UI feedback on CameraActivity: type 0 shows
 * the text as an error toast, and any other type handles it as a recognized phrase.
 */
package com.sydalio.iscan;

public final class VoiceResultTask implements Runnable {
    public final int type;
    public final VoiceCallbackAdapter callback;
    public final String text;

    public VoiceResultTask(VoiceCallbackAdapter voiceCallbackAdapter, String text, int type) {
        this.type = type;
        this.callback = voiceCallbackAdapter;
        this.text = text;
    }

    @Override
    public final void run() {
        VoiceCallbackAdapter voiceCallbackAdapter = this.callback;
        switch (this.type) {
            case 0:
                CameraActivity.showRaisedToast(voiceCallbackAdapter.activity, "语音识别错误: " + this.text);
                return;
            default:
                CameraActivity cameraActivity = voiceCallbackAdapter.activity;
                // The match is exact and case-sensitive with no trimming; three phrases show a
                // toast and trigger the shutter, and any other text only shows what was heard.
                switch (this.text) {
                    case "爱能":
                    case "拍":
                    case "拍照":
                        CameraActivity.showRaisedToast(cameraActivity, "语音拍照: " + this.text);
                        CameraActivity.invokeTakePhoto(cameraActivity);
                        return;
                    default:
                        CameraActivity.showRaisedToast(cameraActivity, "识别到: " + this.text);
                        return;
                }
        }
    }
}
