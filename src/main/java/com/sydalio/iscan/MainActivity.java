/*
 * The launcher activity: a drawer with the navigation menu next to a NavHostFragment whose graph
 * starts at HomeFragment and also holds GalleryFragment and SlideshowFragment. Drawer items that
 * are graph destinations navigate there; the PDF list and Settings items open their activities.
 * The drawer closes after every selection.
 */
package com.sydalio.iscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration appBarConfiguration;
    private NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main);
        navController = navHostFragment.getNavController();
        // The three fragments are top-level destinations, so the toolbar shows the drawer button on each.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow)
                .setOpenableLayout(drawerLayout)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        navigationView.setNavigationItemSelectedListener(
                new DrawerItemListener(this, navController, drawerLayout, 0));
    }

    /**
     * Drawer selection: the PDF list and Settings items start their activities and stay unselected;
     * other items navigate to the destination of the same id and are selected when that succeeds.
     */
    public static boolean handleDrawerItemSelected(MainActivity activity, NavController navController,
                                                   DrawerLayout drawerLayout, MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.nav_pdf_list) {
            activity.startActivity(new Intent(activity, PdfListActivity.class));
            handled = false;
        } else if (id == R.id.nav_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            handled = false;
        } else {
            handled = NavigationUI.onNavDestinationSelected(item, navController);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return handled;
    }

    @Override
    public boolean onSupportNavigateUp() {
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
