/*
 * Callback that stores one target and, on accept, hands the target and the accepted object to a
 * static helper chosen by kind.
 */
package androidx.camera.video;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.camera.core.SurfaceRequest;

import n0.a_2;

public final class k_2 implements a_2 {
    public final int kind;
    public final Object target;

    public k_2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        // The accepted object must be a Uri for kinds 0, 1 and 3, a SurfaceRequest.Result for kind
        // 2, and a VideoSpec.Builder for any other kind. A mismatch fails as a ClassCastException
        // on accept.
        switch (this.kind) {
            case 0:
                Recorder.RecordingRecord.d((MediaStoreOutputOptions) this.target, (Uri) obj);
                return;
            case 1:
                Recorder.RecordingRecord.i((ParcelFileDescriptor) this.target, (Uri) obj);
                return;
            case 2:
                VideoEncoderSession.b((VideoEncoderSession) this.target, (SurfaceRequest.Result) obj);
                return;
            case 3:
                Recorder.a((Recorder) this.target, (Uri) obj);
                return;
            default:
                Recorder.Builder.a((QualitySelector) this.target, (VideoSpec.Builder) obj);
                return;
        }
    }
}
