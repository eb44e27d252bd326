/*
 * Bundles an owner, two arguments and a selector so one object can resolve a
 * CallbackToFutureAdapter future or handle navigation drawer selections. attachCompleter picks one
 * of three static helpers by kind and returns that helper's result, which the adapter uses as the
 * future's debug tag. onNavigationItemSelected ignores kind and always forwards to MainActivity.
 */
package androidx.camera.core.processing;

import android.content.Context;
import android.view.MenuItem;

import androidx.camera.core.CameraProvider;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.extensions.internal.ClientVersion;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;

import com.google.android.material.navigation.NavigationView;
import com.sydalio.iscan.MainActivity;

import java.util.Map;

public final class h implements CallbackToFutureAdapter.Resolver, NavigationView.OnNavigationItemSelectedListener {
    public final int kind;
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Callers pass kind last, after the owner and the two arguments.
     */
    public h(Object owner, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.kind) {
            case 0:
                return DefaultSurfaceProcessor.i((DefaultSurfaceProcessor) this.owner, (DynamicRange) this.firstArg, (Map) this.secondArg, completer);
            case 1:
                return DualSurfaceProcessor.i((DualSurfaceProcessor) this.owner, (DynamicRange) this.firstArg, (Map) this.secondArg, completer);
            // Every kind other than 0 or 1 reaches this case, where the owner must be a
            // ClientVersion and the arguments a Context and a CameraProvider.
            default:
                return ExtensionsManager.a((ClientVersion) this.owner, (Context) this.firstArg, (CameraProvider) this.secondArg, completer);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Object obj = this.owner;
        // Under the NavigationView listener contract, the returned boolean decides whether the
        // tapped item is shown as selected.
        return MainActivity.handleDrawerItemSelected((MainActivity) obj, (NavController) this.firstArg, (DrawerLayout) this.secondArg, menuItem);
    }
}
