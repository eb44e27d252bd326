/*
 * Pairs a processor with a request so one object can serve either as a resolver that forwards to
 * InternalImageProcessor.a or as a transformation-info listener.
 */
package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;
import androidx.camera.core.SurfaceRequest;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class f_2 implements SurfaceRequest.TransformationInfoListener, CallbackToFutureAdapter.Resolver {
    public final Object processor;
    public final Object request;

    public f_2(Object processor, Object request) {
        this.processor = processor;
        this.request = request;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return InternalImageProcessor.a((InternalImageProcessor) this.processor, (ImageProcessor.Request) this.request, completer);
    }

    @Override
    public void onTransformationInfoUpdate(SurfaceRequest.TransformationInfo transformationInfo) {
        // Each update is forwarded with the stored SurfaceRequest, so this role needs a
        // DefaultSurfaceProcessor owner, whereas attachCompleter needs an InternalImageProcessor
        // and an image request.
        DefaultSurfaceProcessor.f((DefaultSurfaceProcessor) this.processor, (SurfaceRequest) this.request, transformationInfo);
    }
}
