/*
 * Callback that applies one stored int to a builder supplied at accept time. Kind 1 sends it to a
 * helper taking an audio spec builder, while kind 0 and the default case send it to two different
 * helpers taking a video spec builder.
 */
package androidx.camera.video;

import n0.a_2;

public final class i_2 implements a_2 {
    public final int kind;
    public final int value;

    public i_2(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Recorder.Builder.c(this.value, (VideoSpec.Builder) obj);
                return;
            case 1:
                Recorder.Builder.b(this.value, (AudioSpec.Builder) obj);
                return;
            default:
                Recorder.Builder.d(this.value, (VideoSpec.Builder) obj);
                return;
        }
    }
}
