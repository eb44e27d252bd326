/*
 * Round image button that records while held. Pressing it starts VoiceRecognitionManager
 * recording, or, without microphone permission, asks the callback via onPermissionRequired.
 * Lifting or cancelling the touch stops recording through stopRecordingSession, and isRecording
 * keeps repeated starts and stops from reaching the manager. Results flow from the manager through
 * a RecognitionCallbackAdapter built around this button; release must be called to free the
 * manager.
 */
package com.sydalio.iscan.voiceRecognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;

public class VoiceRecognitionButton extends AppCompatImageButton {
    /**
     * Created in initialize, so every constructor path gets one.
     */
    public VoiceRecognitionManager recognitionManager;
    public boolean isRecording = false;
    /**
     * Only onPermissionRequired is invoked from the code here.
     */
    public VoiceRecognitionCallback callback;

    public interface VoiceRecognitionCallback {
        void onKeywordDetected(String keyword);
        void onError(String error);
        void onPermissionRequired();
    }

    public VoiceRecognitionButton(Context context) {
        super(context);
        initialize();
    }

    public VoiceRecognitionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VoiceRecognitionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    // Red pause icon while recording, blue microphone otherwise
    public static void updateAppearance(VoiceRecognitionButton button, boolean recording) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setStroke(3, 0xFFFFFFFF);
        if (recording) {
            background.setColor(Color.parseColor("#F44336"));
            button.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            background.setColor(Color.parseColor("#2196F3"));
            button.setImageResource(android.R.drawable.ic_btn_speak_now);
        }
        button.setBackground(background);
    }

    public final void initialize() {
        // Each button owns its own manager instance.
        recognitionManager = new VoiceRecognitionManager(getContext());

        recognitionManager.setCallback(new RecognitionCallbackAdapter(this));

        setImageResource(android.R.drawable.ic_btn_speak_now);
        setScaleType(ScaleType.CENTER_INSIDE);

        GradientDrawable standardBackground = new GradientDrawable();
        standardBackground.setShape(GradientDrawable.OVAL);
        standardBackground.setColor(Color.parseColor("#2196F3"));
        standardBackground.setStroke(3, 0xFFFFFFFF);
        setBackground(standardBackground);

        setClickable(true);
        setFocusable(true);
    }

    public void setVoiceRecognitionCallback(VoiceRecognitionCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second press while recording is ignored; isRecording is set before
                // startRecording.
                if (!isRecording) {
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {

                        isRecording = true;
                        recognitionManager.startRecording();
                    } else {
                        if (callback != null) {
                            callback.onPermissionRequired();
                        }
                    }
                }
                // Returning true on ACTION_DOWN is what lets the button receive the later UP or
                // CANCEL events.
                return true;

            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP, so recording still stops when the gesture is taken away.
            case MotionEvent.ACTION_CANCEL:
                stopRecordingSession();
                return true;
        }

        return super.onTouchEvent(event);
    }

    public final void stopRecordingSession() {
        // The guard makes stop idempotent, e.g. an UP after a permission-denied press does
        // nothing.
        if (!isRecording) return;

        isRecording = false;
        recognitionManager.stopRecording();
    }

    public void release() {
        // Null check covers a call before initialize has assigned the manager.
        if (recognitionManager != null) {
            recognitionManager.release();
        }
    }
}
