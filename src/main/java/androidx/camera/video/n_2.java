/*
 * Keeps no state but kind. Accept passes the given object as a Uri to RecordingRecord.b for kind
 * 0, or as a VideoSpec.Builder to Recorder.n otherwise.
 */
package androidx.camera.video;

import android.net.Uri;

import n0.a_2;

public final class n_2 implements a_2 {
    public final int kind;

    public n_2(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Recorder.RecordingRecord.b((Uri) obj);
                return;
            default:
                Recorder.n((VideoSpec.Builder) obj);
                return;
        }
    }
}
