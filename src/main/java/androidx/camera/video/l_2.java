/*
 * Callback that stores a target and a second value and forwards both with the accepted object.
 * Kind 0 passes output options, a Context and a Uri to RecordingRecord.c, and any other kind
 * passes a Recorder, a completer and a Throwable to Recorder.l.
 */
package androidx.camera.video;

import android.content.Context;
import android.net.Uri;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import n0.a_2;

public final class l_2 implements a_2 {
    public final int kind;
    public final Object target;
    /**
     * For nonzero kinds this field holds a completer, not a Context.
     */
    public final Object context;

    public l_2(int kind, Object target, Object context) {
        this.kind = kind;
        this.target = target;
        this.context = context;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Recorder.RecordingRecord.c((MediaStoreOutputOptions) this.target, (Context) this.context, (Uri) obj);
                return;
            default:
                Recorder.l((Recorder) this.target, (CallbackToFutureAdapter.Completer) this.context, (Throwable) obj);
                return;
        }
    }
}
