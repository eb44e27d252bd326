/*
 * Bundles an owner, two arguments and a selector so one object can handle navigation drawer
 * selections. onNavigationItemSelected ignores kind and always forwards to MainActivity.
 */
package com.sydalio.iscan;

import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;

import com.google.android.material.navigation.NavigationView;

public final class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {
    public final int kind;
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Callers pass kind last, after the owner and the two arguments.
     */
    public DrawerItemListener(Object owner, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Under the NavigationView listener contract, the returned boolean decides whether the
        // tapped item is shown as selected.
        return MainActivity.handleDrawerItemSelected((MainActivity) this.owner, (NavController) this.firstArg, (DrawerLayout) this.secondArg, menuItem);
    }
}
