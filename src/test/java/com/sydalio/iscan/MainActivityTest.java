/*
 * Exercises MainActivity under Robolectric. It covers the home destination and consent overlay
 * shown on start, what agreeing or declining stores and unlocks, the camera and gallery results
 * that lead to PdfCreatorActivity, and the drawer's menu items. Each test builds a fresh activity
 * and acts through clicks or results fed to the shadow activity. It then reads the started intents
 * from the shadow in the order they were launched.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup() drives the activity to the resumed state so its navigation host and views are
        // ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsHomeScreenWithConsentOverlay() {
        MainActivity a = start();
        // The navigation controller must start on the home destination. The expected texts are the
        // app's resource strings, compared exactly.
        assertEquals(R.id.nav_home, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());
        assertEquals("使用手机相机扫描文档，自动校正透视，生成高质量的扫描图片或PDF文件",
                ((TextView) a.findViewById(R.id.text_home)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_container).getVisibility());
        assertEquals("首页", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void agreeStoresOneAndHidesOverlay() {
        MainActivity a = start();
        a.findViewById(R.id.agree_button).performClick();
        // Agreement is stored as 1 and also grants the ads consent checked next.
        assertEquals(1, GlobalSettings.getAgreeStatus());
        assertTrue(AdsConsentManager.isHwAdsConsentGranted(a));
        assertEquals(View.GONE, a.findViewById(R.id.overlay_container).getVisibility());
        // Agreed: the camera button now opens CameraActivity, whose pairs go on to PdfCreatorActivity.
        a.findViewById(R.id.camera_button).performClick();
        // The camera is started for a result, so the test answers that same intent with two URI
        // pairs. It expects them forwarded unchanged, under the same extra key, in the next
        // started intent.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        ArrayList<ImageUriPair> pairs = new ArrayList<>(Arrays.asList(
                new ImageUriPair(Uri.parse("file:///a.jpg"), Uri.parse("file:///a1.jpg")),
                new ImageUriPair(Uri.parse("file:///b.jpg"), Uri.parse("file:///b1.jpg"))));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uri_pairs", pairs));
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfCreatorActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(pairs, pdf.getParcelableArrayListExtra("image_uri_pairs"));
    }

    @Test
    public void declineStoresMinusOneAndOverlayReturnsOnResume() {
        MainActivity a = start();
        // Declining stores -1, both through GlobalSettings and in the global_settings shared
        // preferences, and withholds ads consent.
        a.findViewById(R.id.disagree_button).performClick();
        assertEquals(-1, GlobalSettings.getAgreeStatus());
        assertFalse(AdsConsentManager.isHwAdsConsentGranted(a));
        assertEquals(View.GONE, a.findViewById(R.id.overlay_container).getVisibility());
        // Declined: the camera stays blocked and the overlay comes back.
        a.findViewById(R.id.camera_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_container).getVisibility());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(-1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("global_settings", 0).getInt("agree_status", 0));
    }

    @Test
    public void galleryResultOpensPdfCreatorWithPickedUris() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = start();
        a.findViewById(R.id.agree_button).performClick();
        // After the read permission is granted and consent is given, the gallery button starts an
        // ACTION_PICK for a result with multiple selection allowed.
        a.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri u1 = Uri.parse("content://media/external/images/media/1");
        Uri u2 = Uri.parse("content://media/external/images/media/2");
        // The two picks come back through ClipData, as multiple selection delivers them, not
        // through the intent's data URI. Both must reach PdfCreatorActivity in order, and each
        // counts once in the access_picturetimes counter, which gives 2.
        ClipData clip = ClipData.newRawUri("images", u1);
        clip.addItem(new ClipData.Item(u2));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data);

        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfCreatorActivity.class.getName(), pdf.getComponent().getClassName());
        ArrayList<Uri> uris = pdf.getParcelableArrayListExtra("image_uris");
        assertEquals(Arrays.asList(u1, u2), uris);
        assertEquals(2, Analytics.getInstance(a).getCount("access_picturetimes"));
    }

    @Test
    public void drawerItemsReachPdfListAndSettings() {
        MainActivity a = start();
        NavigationView nav = a.findViewById(R.id.nav_view);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);

        // Drawer items that open activities are checked through the next started intent.
        // nav_gallery instead moves the navigation controller, and the looper is idled so the
        // gallery fragment's view is attached before its text view is looked up.
        drawer.openDrawer(GravityCompat.START);
        nav.getMenu().performIdentifierAction(R.id.nav_pdf_list, 0);
        assertEquals(PdfListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        assertEquals(R.id.nav_gallery, Navigation.findNavController(a, R.id.nav_host_fragment_content_main)
                .getCurrentDestination().getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.text_gallery));
    }
}
