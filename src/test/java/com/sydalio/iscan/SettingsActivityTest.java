package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Runs the full create, start and resume cycle, so the screen has already loaded its stored
     * values when a test touches it.
     */
    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void savedSettingsAreStoredAndShownAgain() {
        SettingsActivity a = start();
        ((RadioGroup) a.findViewById(R.id.rg_max_image_size)).check(R.id.rb_3072);
        ((EditText) a.findViewById(R.id.et_max_spot_size)).setText("30");
        ((RadioGroup) a.findViewById(R.id.rg_auto_process_mode)).check(R.id.rb_mode_text);
        ((Switch) a.findViewById(R.id.switch_try_correct_text)).setChecked(true);
        ((Switch) a.findViewById(R.id.switch_auto_process2)).setChecked(false);
        ((SeekBar) a.findViewById(R.id.sb_voice_sensitivity)).setProgress(25);
        // Saving both stores the values and finishes the activity, so the first assertion after
        // this click covers the finish.
        a.findViewById(R.id.btn_save).performClick();

        assertTrue(a.isFinishing());
        assertEquals(3072, GlobalSettings.getMaxImageSize());
        assertEquals(30, GlobalSettings.getMaxSpotSize());
        assertEquals("文本方式", GlobalSettings.getAutoProcessMode());
        assertTrue(GlobalSettings.isTryCorrectTextEnabled());
        assertFalse(GlobalSettings.isAutoProcess2Enabled());
        // A seek-bar progress of 25 must come back as a stored sensitivity of 0.85, so the stored
        // value is not the raw progress.
        assertEquals(0.85f, GlobalSettings.getVoiceSensitivity(), 1e-4f);

        // A fresh activity shows only what the first one stored, so each value here must be read
        // back from storage.
        SettingsActivity b = start();
        assertEquals(R.id.rb_3072, ((RadioGroup) b.findViewById(R.id.rg_max_image_size)).getCheckedRadioButtonId());
        assertEquals("30", ((EditText) b.findViewById(R.id.et_max_spot_size)).getText().toString());
        assertEquals(R.id.rb_mode_text, ((RadioGroup) b.findViewById(R.id.rg_auto_process_mode)).getCheckedRadioButtonId());
        assertEquals(25, ((SeekBar) b.findViewById(R.id.sb_voice_sensitivity)).getProgress());
    }

    @Test
    public void emptySpotSizeIsRejectedBeforeAnythingIsStored() {
        SettingsActivity a = start();
        ((RadioGroup) a.findViewById(R.id.rg_max_image_size)).check(R.id.rb_3072);
        ((EditText) a.findViewById(R.id.et_max_spot_size)).setText("");
        // With an empty spot size the save is refused: the expected toast appears and the activity
        // keeps running.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入有效的最大斑点大小", ShadowToast.getTextOfLatestToast());
        // The 3072 choice made above was not stored, so the check runs before any value is
        // written.
        assertEquals(4096, GlobalSettings.getMaxImageSize());
        assertFalse(a.isFinishing());
    }

    @Test
    public void spotSizeFieldKeepsValuesWithinPercentRange() {
        EditText et = start().findViewById(R.id.et_max_spot_size);
        // Values above 100 are replaced at once with 100, and a toast is shown.
        et.setText("250");
        assertEquals("100", et.getText().toString());
        assertNotNull(ShadowToast.getLatestToast());
        // An input too long for an int is still capped at 100 rather than failing.
        et.setText("99999999999");
        assertEquals("100", et.getText().toString());
        // Leading zeros are removed, and zero itself is kept as the lower end of the range.
        et.setText("007");
        assertEquals("7", et.getText().toString());
        et.setText("0");
        assertEquals("0", et.getText().toString());
    }

    @Test
    public void paperTextureIsChosenPreviewedAndSaved() {
        SettingsActivity a = start();
        // Previewing before any texture is chosen only shows a toast.
        a.findViewById(R.id.btn_preview_paper).performClick();
        assertEquals("请先选择底纹", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_select_paper).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at position 2 of the chooser list is the texture shown as linen.png.
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals("linen.png", ((TextView) a.findViewById(R.id.tv_selected_paper)).getText().toString());

        a.findViewById(R.id.btn_preview_paper).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.paper_preview_overlay).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.iv_paper_preview)).getDrawable());
        a.findViewById(R.id.btn_close_paper_preview).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.paper_preview_overlay).getVisibility());

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("linen.png", GlobalSettings.getDefaultPaperTexture());
        // The loader takes the texture name without its extension and must find the saved one.
        assertNotNull(ImageUtils.loadPaperBitmap(a, "linen"));
    }

    @Test
    public void documentLinksOpenTheirPagesInWebView() {
        SettingsActivity a = start();
        // Each link at index i must open the page at the same index, passed in the assetPath
        // extra.
        int[] ids = {R.id.tv_user_agreement, R.id.tv_privacy_policy, R.id.tv_permission_instructions, R.id.tv_data_sharing};
        String[] pages = {"html/UserAgreement.htm", "html/PrivacyPolicy.htm", "html/permission_instructions.htm", "html/Data_sharing_inventory.htm"};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(pages[i], intent.getStringExtra("assetPath"));
        }
    }

    @Test
    public void checkUpdateReportsNoUpdate() {
        SettingsActivity a = start();
        // The flag is set after the screen has started, so the button still performs a plain check
        // instead of an install.
        new GlobalSettings(a).setUpdateAvailable(true);
        a.findViewById(R.id.btn_check_update).performClick();
        assertEquals("正在检查更新...", ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalSettings.isUpdateAvailable());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void flaggedUpdateTurnsButtonToInstallThatNeedsKnownInfo() {
        // The flag is set before the screen starts, so the button label is built from it when the
        // screen first opens.
        new GlobalSettings(RuntimeEnvironment.getApplication()).setUpdateAvailable(true);
        SettingsActivity a = start();
        Button button = a.findViewById(R.id.btn_check_update);
        assertEquals("立即升级", button.getText().toString());
        // With no upgrade info known, the install click starts nothing and leaves the flag set.
        button.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(GlobalSettings.isUpdateAvailable());
    }

    @Test
    public void checkWithoutUpdateSdkOpensStoreListing() {
        SettingsActivity a = start();
        // The update check is called directly with true, which here sends the user to the app's
        // store listing through the store package named in the intent.
        new AppUpdateManager(a).checkUpdateViaSdk(true);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("appmarket://details?id=com.sydalio.iscan", intent.getDataString());
        assertEquals("com.huawei.appmarket", intent.getPackage());
    }
}
