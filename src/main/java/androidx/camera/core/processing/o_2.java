/*
 * Resolver that routes attachCompleter to SettableSurface.e when kind is 0 and to
 * SurfaceOutputImpl.a otherwise, and returns the helper's result unchanged.
 */
package androidx.camera.core.processing;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class o_2 implements CallbackToFutureAdapter.Resolver {
    public final int kind;
    public final Object target;

    public o_2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // The completer is passed straight through, so completing or failing it is up to the
        // chosen helper.
        switch (this.kind) {
            case 0:
                return SurfaceEdge.SettableSurface.e((SurfaceEdge.SettableSurface) this.target, completer);
            default:
                return SurfaceOutputImpl.a((SurfaceOutputImpl) this.target, completer);
        }
    }
}
