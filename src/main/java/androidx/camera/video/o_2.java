/*
 * Runnable holding a target, one argument and a kind. When run, it casts both to the types the
 * chosen case needs and makes one static call into recording, capture or encoder-session helpers.
 */
package androidx.camera.video;

import android.view.Surface;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionConfig;

import java.util.concurrent.Executor;

public final class o_2 implements Runnable {
    public final Object argument;
    public final int kind;
    public final Object target;

    public o_2(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Recorder.RecordingRecord.g((Recorder.RecordingRecord) this.target, (VideoRecordEvent) this.argument);
                return;
            case 1:
                VideoCapture$2.a((VideoCapture$2) this.target, (SessionConfig.Builder) this.argument);
                return;
            case 2:
                VideoEncoderSession.c((VideoEncoderSession) this.target, (Surface) this.argument);
                return;
            case 3:
                // This case swaps the usual roles: the argument is the Runnable and the target is
                // the Executor, and Recorder.c receives them in that order.
                Recorder.c((Runnable) this.argument, (Executor) this.target);
                return;
            case 4:
                Recorder.g((Recorder) this.target, (VideoOutput.SourceState) this.argument);
                return;
            // Kinds above 4 and any negative kind all arrive here and need a VideoCapture target
            // and a DeferrableSurface argument.
            default:
                VideoCapture.c((VideoCapture) this.target, (DeferrableSurface) this.argument);
                return;
        }
    }
}
