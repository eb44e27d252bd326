/*
 * Tests voice keyword recognition by feeding recorded or synthetic samples to Robolectric's
 * AudioRecord shadow. A WAV asset is turned into 16-bit samples, and feed installs one shared
 * source so every AudioRecord the code opens reads the same stream. The listen helper grants the
 * microphone, waits for templates to load, records for 1.5 seconds and returns the callbacks it
 * collected. The tests cover the camera screen's voice capture path, detection and rejection of
 * samples, the missing-permission path, and matching with no templates. The source provider is
 * static, so resetSource clears it after each test.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sydalio.iscan.voiceRecognition.VoiceFeatureExtractor;
import com.sydalio.iscan.voiceRecognition.VoiceKeywordMatcher;
import com.sydalio.iscan.voiceRecognition.VoiceRecognitionButton;
import com.sydalio.iscan.voiceRecognition.VoiceRecognitionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {

    private static final String CLIP = "keywords/拍照/拍照_1.wav";

    @After
    public void resetSource() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reads the whole asset and treats everything after a fixed 44-byte header as 16-bit
     * little-endian samples; an odd trailing byte is dropped.
     */
    private static short[] wavPcm(String asset) throws Exception {
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
            byte[] b = out.toByteArray();
            short[] pcm = new short[(b.length - 44) / 2];
            // The low byte is masked to keep it unsigned, while the high byte keeps its sign
            // through the shift, so bytes 0x00 and 0x80 give -32768.
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((b[44 + i * 2] & 0xFF) | (b[45 + i * 2] << 8));
            return pcm;
        }
    }

    /** Plays the samples once, then silence, to every AudioRecord the code opens. */
    private static void feed(short[] pcm) {
        // The shadow asks the provider on every read, so one source keeps the position.
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // Kept in the source itself, so playback goes on from where the last read stopped,
            // even across separate AudioRecord objects.
            int pos = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Once the clip runs out every read is filled with zeros and still reports the
                // full size, so recording never hits end of stream.
                for (int i = 0; i < size; i++) data[offset + i] = pos < pcm.length ? pcm[pos++] : 0;
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    private static void grantMic(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Collects manager callbacks; the latch opens once templates are loaded. */
    private static final class Recorder implements VoiceRecognitionManager.VoiceRecognitionCallback {
        /**
         * The latch opens after a single completion call, and the lists can be written from a
         * thread other than the test's.
         */
        final CountDownLatch loaded = new CountDownLatch(1);
        final List<String> keywords = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        public void onInitializationProgress(String keyword, int current, int total) { }
        public void onInitializationComplete() { loaded.countDown(); }
        public void onRecordingStarted() { }
        public void onRecordingStopped() { }
        public void onKeywordDetected(String keyword, float confidence) { keywords.add(keyword); }
        public void onError(String error) { errors.add(error); }
    }

    private static Recorder listen(short[] pcm) throws Exception {
        grantMic(true);
        feed(pcm);
        VoiceRecognitionManager manager = new VoiceRecognitionManager(RuntimeEnvironment.getApplication());
        Recorder r = new Recorder();
        manager.setCallback(r);
        // Template loading happens in the background, so recording starts only after completion or
        // fails the test after 20 seconds.
        assertTrue(r.loaded.await(20, TimeUnit.SECONDS));
        manager.startRecording();
        // 1.5 seconds of recording with the source supplying samples, then stopping ends the
        // session before the results are read.
        Thread.sleep(1500);
        manager.stopRecording();
        return r;
    }

    private static String latestToastText() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // A toast with a custom view keeps its text in that view, where the shadow's plain text
        // may not be set.
        if (t.getView() instanceof android.widget.TextView) return ((android.widget.TextView) t.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void capturePhraseFromMicrophoneReachesCapturePath() throws Exception {
        grantMic(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        feed(wavPcm(CLIP));
        CameraActivityTest.addBackCamera();
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The manager is a private field of the activity, so it is read through reflection in
        // order to drive recording directly.
        Field f = CameraActivity.class.getDeclaredField("voiceRecognitionManager");
        f.setAccessible(true);
        VoiceRecognitionManager manager = (VoiceRecognitionManager) f.get(a);
        // Wait for the templates: the adapter posts the ready toast once loading is done.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms, running the main looper each time so posted toasts appear, until the
        // ready toast shows or 20 seconds pass.
        while (!"语音识别已就绪".equals(latestToastText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.startRecording();
        Thread.sleep(1500);
        manager.stopRecording();
        // Runs the main looper so the toast posted for the detected keyword is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String toast = latestToastText();
        // Any text after the prefix is accepted.
        assertTrue(toast, toast.startsWith("语音拍照: "));
    }

    @Test
    public void recordedClipIsDetectedAsItsKeyword() throws Exception {
        Recorder r = listen(wavPcm(CLIP));
        assertTrue(r.errors.toString(), r.errors.isEmpty());
        assertEquals(1, r.keywords.size());
        // Exactly one detection is needed, but any of three keywords counts as a match.
        assertTrue(r.keywords.get(0), List.of("拍", "拍照", "爱能").contains(r.keywords.get(0)));
    }

    @Test
    public void noiseIsNotTakenForTheCapturePhrase() throws Exception {
        // The fixed seed makes the noise the same on every run, so the result cannot vary between
        // runs.
        Random random = new Random(7);
        short[] noise = new short[16000];
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (random.nextGaussian() * 6000);
        Recorder r = listen(noise);
        assertTrue(r.keywords.toString(), r.keywords.isEmpty());
    }

    @Test
    public void recordingWithoutPermissionGoesToPermissionPath() throws Exception {
        grantMic(false);
        VoiceRecognitionManager manager = new VoiceRecognitionManager(RuntimeEnvironment.getApplication());
        Recorder r = new Recorder();
        manager.setCallback(r);
        manager.startRecording();
        // Without permission, startRecording reports exactly one error and nothing else.
        assertEquals(List.of("没有录音权限"), r.errors);

        VoiceRecognitionButton button = new VoiceRecognitionButton(RuntimeEnvironment.getApplication());
        boolean[] asked = new boolean[1];
        button.setVoiceRecognitionCallback(new VoiceRecognitionButton.VoiceRecognitionCallback() {
            public void onKeywordDetected(String keyword) { }
            public void onError(String error) { }
            public void onPermissionRequired() { asked[0] = true; }
        });
        long t = SystemClock.uptimeMillis();
        // A touch-down alone must trigger the permission request instead of starting to record.
        button.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(asked[0]);
        assertTrue(!button.isRecording);
    }

    @Test
    public void withoutTemplatesNothingMatches() throws Exception {
        VoiceKeywordMatcher matcher = new VoiceKeywordMatcher(RuntimeEnvironment.getApplication());
        // A keyword with no template assets loads nothing and fails without throwing.
        matcher.loadKeywordTemplates("没有这个词");
        assertTrue(matcher.getLoadedKeywords().isEmpty());
        float[] features = new VoiceFeatureExtractor().extractFeatures(wavPcm(CLIP), 16000);
        // The features are not empty, so the null match below comes from the missing templates.
        assertNotEquals(0, features.length);
        assertNull(matcher.matchKeyword(features));
    }
}
