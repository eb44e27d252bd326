/*
 * Resolver bound to one encoder session. It forwards attachCompleter to VideoEncoderSession.d for
 * kind 0 and to VideoEncoderSession.f for any other kind.
 */
package androidx.camera.video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class x_2 implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final VideoEncoderSession session;

    /**
     * Here the session is typed and comes first with kind second, unlike the untyped targets in
     * the neighbouring dispatch classes.
     */
    public x_2(VideoEncoderSession videoEncoderSession, int i) {
        this.kind = i;
        this.session = videoEncoderSession;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.kind) {
            case 0:
                return VideoEncoderSession.d(this.session, completer);
            default:
                return VideoEncoderSession.f(this.session, completer);
        }
    }
}
