/*
 * Shows and edits the app's settings. onCreate reads current values through GlobalSettings' static
 * getters into the controls, wires every button, and swaps the update button to install mode when
 * an update is already flagged. onSaveClick turns the control states back into values, writes them
 * through the GlobalSettings instance made in onCreate, then closes the screen. Paper textures are
 * listed from assets/paper, chosen in a dialog and previewed in an overlay. Document links open
 * bundled HTML pages in WebViewActivity, and update actions go to AppUpdateManager.
 */
package com.sydalio.iscan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Created in onCreate before any click listener can run, so onSaveClick can always write
     * through it.
     */
    private GlobalSettings globalSettings;
    private RadioGroup rgMaxImageSize;
    private EditText etMaxSpotSize;
    private Switch switchAutoProcess;
    private Switch switchAutoProcess2;
    private SeekBar sbVoiceSensitivity;
    private TextView tvVoiceSensitivityValue;
    // 底纹（纸张）控件
    private TextView tvSelectedPaper;
    /**
     * Null means nothing chosen; onCreate turns a blank stored value into null.
     */
    private String selectedPaperName; // 当前选中的底纹（文件名）
    // 底纹预览相关
    private FrameLayout paperPreviewOverlay;
    private ImageView ivPaperPreview;

    private AppUpdateManager updateChecker; // 更新管理类实例

    /** The voice-sensitivity label, for SeekBarChangeListener's settings case. */
    static TextView getTvVoiceSensitivityValue(SettingsActivity activity) {
        return activity.tvVoiceSensitivityValue;
    }

    // 返回主布局
    private void onBackClick(View v) {
        finish();
    }

    void onPaperSelected(String[] papers, DialogInterface dialog, int which) {
        // which indexes the same sorted array the dialog was built from, so the name matches the
        // tapped row.
        selectedPaperName = papers[which];
        if (tvSelectedPaper != null) tvSelectedPaper.setText(selectedPaperName);
    }

    // 权限说明点击
    private void onPermissionClick(View v) {
        openLocalHtml("权限说明", "html/permission_instructions.htm");
    }

    // 第三方数据共享清单点击
    private void onDataSharingClick(View v) {
        openLocalHtml("第三方数据共享清单", "html/Data_sharing_inventory.htm");
    }

    // 选择底纹点击
    private void onSelectPaperClick(View v) {
        // listPaperAssets never returns null, so an empty array is the only sign of a missing or
        // unreadable folder.
        String[] papers = listPaperAssets();
        if (papers == null || papers.length == 0) {
            Toast.makeText(this, "未找到底纹图片，请将图片放到 assets/paper 文件夹", Toast.LENGTH_LONG).show();
            return;
        }
        // Picking a row only updates selectedPaperName and the label; nothing is stored until
        // Save.
        new AlertDialog.Builder(this)
                .setTitle("选择底纹")
                .setItems(papers, (DialogInterface dialog, int which) -> onPaperSelected(papers, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    // 预览底纹点击
    private void onPreviewPaperClick(View v) {
        // Preview needs a chosen name, either picked in the dialog or the stored default shown at
        // startup.
        if (selectedPaperName == null || selectedPaperName.isEmpty()) {
            Toast.makeText(this, "请先选择底纹", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null bitmap covers both a file that cannot be found and data that cannot be decoded.
        Bitmap bmp = loadPaperPreview(selectedPaperName);
        if (bmp != null) {
            ivPaperPreview.setImageBitmap(bmp);
            paperPreviewOverlay.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "预览失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 关闭预览点击
    private void onClosePreviewClick(View v) {
        paperPreviewOverlay.setVisibility(View.GONE);
    }

    // 保存设置点击
    private void onSaveClick(View v) {
        // 收集输入并保存到全局
        int maxImageSize = rgMaxImageSize.getCheckedRadioButtonId() == R.id.rb_3072 ? 3072 : 4096;
        // The spot-size field must hold an integer. Empty or non-numeric text is rejected with a
        // toast before any setter runs, so nothing is saved and the screen stays open.
        String spotSizeStr = etMaxSpotSize.getText().toString();
        int maxSpotSize;
        try {
            maxSpotSize = Integer.parseInt(spotSizeStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入有效的最大斑点大小", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean autoProcessEnabled = switchAutoProcess.isChecked();
    boolean autoProcess2Enabled = switchAutoProcess2.isChecked();

    // 读取自动处理模式
    String autoProcessMode = "自动";
    // Modes are stored as display strings. Any checked id other than text or image, including
    // none, gives "自动", which is also kept when the group is absent.
    if (rgAutoProcessMode != null) {
        int checkedId = rgAutoProcessMode.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_mode_text) autoProcessMode = "文本方式";
        else if (checkedId == R.id.rb_mode_image) autoProcessMode = "图像方式";
        else autoProcessMode = "自动";
    }

    // 读取是否尝试矫正文字块
    boolean tryCorrectText = switchTryCorrectText != null && switchTryCorrectText.isChecked();

    // 0.8 is used only if the seek bar is missing from the layout.
    float voiceSensitivity = 0.8f;
    if (sbVoiceSensitivity != null) {
        int progress = sbVoiceSensitivity.getProgress();
        // Progress 0 to 40 maps to 0.60 to 1.00, e.g. progress 25 gives 0.85; onCreate uses the
        // inverse mapping.
        voiceSensitivity = 0.6f + (progress / 100.0f);
    }
        // 保存到全局设置
        globalSettings.setMaxImageSize(maxImageSize);
        globalSettings.setMaxSpotSize(maxSpotSize);
        globalSettings.setAutoProcessEnabled(autoProcessEnabled);
    globalSettings.setAutoProcess2Enabled(autoProcess2Enabled);
    // 保存自动处理模式
    globalSettings.setAutoProcessMode(autoProcessMode);
    // 保存是否尝试矫正文字块
    globalSettings.setTryCorrectTextEnabled(tryCorrectText);
    globalSettings.setVoiceSensitivity(voiceSensitivity);
        // 保存底纹选择
        String paperToSave = (selectedPaperName == null || selectedPaperName.trim().isEmpty()) ? GlobalSettings.getDefaultPaperTexture() : selectedPaperName;
        globalSettings.setDefaultPaperTexture(paperToSave);

        // finish runs only after every setter, so leaving the screen any other way discards
        // unsaved edits.
        finish(); // 关闭设置界面
    }

    // 检查更新点击（委托更新类处理）
    private void onCheckUpdateClick(View v) {
        Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show();
        updateChecker.checkUpdate(true); // 调用更新类的主动检查方法
    }

    // 立即更新点击（委托更新类处理）
    private void onUpdateClick(View v) {
        // With no update info found in this screen's session the tap does nothing.
        if (updateChecker.updateInfo != null) {
            // 关键：所有UI操作通过 runOnMainThread() 执行
            AppUpdateManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Installation is handed to AppUpdateManager.runOnMainThread rather than run
                    // directly in the click handler.
                    AppUpdateManager.startUpdate(updateChecker, updateChecker.updateInfo);
                }
            });
        }
    }

    // 用户协议
    private void onUserAgreementClick(View v) {
        openLocalHtml("用户协议", "html/UserAgreement.htm");
    }

    // 隐私政策
    private void onPrivacyPolicyClick(View v) {
        openLocalHtml("隐私政策", "html/PrivacyPolicy.htm");
    }

    // 列出 assets/paper 下的底纹文件（ByName 排序）
    private String[] listPaperAssets() {
        try {
            // Lists names directly under the paper asset folder; any failure is reduced to an
            // empty array.
            String[] items = getAssets().list("paper");
            if (items == null) return new String[0];
            // Sorts by plain String order, so "B.png" comes before "a.png".
            Arrays.sort(items);
            return items;
        } catch (Exception e) {
            return new String[0];
        }
    }

    // 尝试从 assets/paper 加载预览图片
    private Bitmap loadPaperPreview(String filename) {
        try {
            // try-with-resources closes the asset stream whether decoding succeeds or throws.
            try (InputStream is = getAssets().open("paper/" + filename)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // ARGB_8888 asks for full 32-bit color in the decoded preview.
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (Throwable t) {
            // fallback: 尝试从 drawable 中按去掉扩展名的名字匹配
            try {
                // The fallback runs only when opening or decoding throws. The extension is cut at
                // the last dot, e.g. "grid.png" becomes "grid", while a name starting with a dot
                // such as ".png" is kept whole.
                int idx = filename.lastIndexOf('.');
                String base = idx > 0 ? filename.substring(0, idx) : filename;
                // getIdentifier gives 0 when no drawable has that name, which leads to the null
                // return below.
                int resId = getResources().getIdentifier(base, "drawable", getPackageName());
                if (resId != 0) {
                    return BitmapFactory.decodeResource(getResources(), resId);
                }
            } catch (Throwable ignored) {}
            // Both the asset and drawable attempts failed, so the caller shows its failure toast.
            return null;
        }
    }
    // 跳转到 WebViewActivity 展示本地 html
    private void openLocalHtml(String title, String assetPath) {
        // The title and asset path go to WebViewActivity as the "title" and "assetPath" extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("assetPath", assetPath);
        startActivity(intent);
    }


    /**
     * Assigned in onCreate; both save and echo code check them for null in case the layout lacks
     * them.
     */
    private Switch switchTryCorrectText;
    private RadioGroup rgAutoProcessMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_settings);

        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back1);
        btnBack.setOnClickListener(this::onBackClick);

        // 初始化变量
        globalSettings = new GlobalSettings(this);
        // One AppUpdateManager per screen instance, used by both the check and the install
        // handlers.
        updateChecker = new AppUpdateManager(this); // 初始化更新类实例
        rgMaxImageSize = findViewById(R.id.rg_max_image_size);
        etMaxSpotSize = findViewById(R.id.et_max_spot_size);
        switchAutoProcess = findViewById(R.id.switch_auto_process);
    switchAutoProcess2 = findViewById(R.id.switch_auto_process2);
    sbVoiceSensitivity = findViewById(R.id.sb_voice_sensitivity);
    tvVoiceSensitivityValue = findViewById(R.id.tv_voice_sensitivity_value);
    tvSelectedPaper = findViewById(R.id.tv_selected_paper);
    Button btnSelectPaper = findViewById(R.id.btn_select_paper);
    Button btnPreviewPaper = findViewById(R.id.btn_preview_paper);
    paperPreviewOverlay = findViewById(R.id.paper_preview_overlay);
    ivPaperPreview = findViewById(R.id.iv_paper_preview);
    Button btnClosePaperPreview = findViewById(R.id.btn_close_paper_preview);
    // 自动处理模式相关控件和回显
    rgAutoProcessMode = findViewById(R.id.rg_auto_process_mode);
    switchTryCorrectText = findViewById(R.id.switch_try_correct_text);
    // 读取底纹设置并回显
    selectedPaperName = GlobalSettings.getDefaultPaperTexture();
    // Blank stored names are turned into null so the label shows "未选择" and preview asks for a
    // choice.
    if (selectedPaperName == null || selectedPaperName.trim().isEmpty()) selectedPaperName = null;
    if (tvSelectedPaper != null) tvSelectedPaper.setText(selectedPaperName == null ? "未选择" : selectedPaperName);

        // 读取当前设置并回显
        int savedMax = GlobalSettings.getMaxImageSize();
        // Any stored size other than 4096 selects the 3072 option.
        if (savedMax == 4096) {
            rgMaxImageSize.check(R.id.rb_4096);
        } else {
            rgMaxImageSize.check(R.id.rb_3072);
        }

        etMaxSpotSize.setText(String.valueOf(GlobalSettings.getMaxSpotSize()));
        // 回显自动处理开关
        switchAutoProcess.setChecked(GlobalSettings.isAutoProcessEnabled());
    switchAutoProcess2.setChecked(GlobalSettings.isAutoProcess2Enabled());

        // 回显自动处理模式
        String currentMode = GlobalSettings.getAutoProcessMode();
        if (rgAutoProcessMode != null) {
            if ("文本方式".equals(currentMode)) {
                rgAutoProcessMode.check(R.id.rb_mode_text);
            } else if ("图像方式".equals(currentMode)) {
                rgAutoProcessMode.check(R.id.rb_mode_image);
            } else {
                rgAutoProcessMode.check(R.id.rb_mode_auto);
            }
        }

        // 回显是否尝试矫正文字块
        if (switchTryCorrectText != null) {
            switchTryCorrectText.setChecked(GlobalSettings.isTryCorrectTextEnabled());
        }

        // 语音灵敏度相关控件初始化、回显
    float savedSens = GlobalSettings.getVoiceSensitivity();
        if (sbVoiceSensitivity != null) {
            sbVoiceSensitivity.setMax(40);
            // Inverse of the save mapping, clamped to the bar's 0 to 40 range; 0.85 gives 25, and
            // 1.2 would give 60, clamped to 40.
            int prog = Math.round((savedSens - 0.6f) * 100);
            prog = Math.max(0, Math.min(40, prog));
            sbVoiceSensitivity.setProgress(prog);
        }
        if (tvVoiceSensitivityValue != null) {
            // Two decimals in the default locale, so some locales show a comma, e.g. "0,85".
            tvVoiceSensitivityValue.setText(String.format(Locale.getDefault(), "%.2f", savedSens));
        }
        // 监听灵敏度变化并实时更新显示
        if (sbVoiceSensitivity != null && tvVoiceSensitivityValue != null) {
            sbVoiceSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the slider while dragging; the value is stored on
                    // Save.
                    float sens = 0.6f + (progress / 100.0f);
                    tvVoiceSensitivityValue.setText(String.format(Locale.getDefault(), "%.2f", sens));
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // 底纹选择/预览事件绑定
        if (btnSelectPaper != null) btnSelectPaper.setOnClickListener(this::onSelectPaperClick);
        if (btnPreviewPaper != null) btnPreviewPaper.setOnClickListener(this::onPreviewPaperClick);
        // The close button is wired only when the overlay exists as well, since the handler hides
        // it.
        if (btnClosePaperPreview != null && paperPreviewOverlay != null) {
            btnClosePaperPreview.setOnClickListener(this::onClosePreviewClick);
        }

        // 保存按钮
        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this::onSaveClick);

        // 检查更新按钮
        Button btnCheckUpdate = findViewById(R.id.btn_check_update);
        btnCheckUpdate.setOnClickListener(this::onCheckUpdateClick);

        // 检查本地是否已有更新包，有则改按钮文本
        if (GlobalSettings.isUpdateAvailable()) {
            // setOnClickListener replaces the check listener, so this button now only starts
            // installation.
            btnCheckUpdate.setText("立即升级");
            btnCheckUpdate.setOnClickListener(this::onUpdateClick);
        }

        // 输入框过滤
        etMaxSpotSize.addTextChangedListener(new PercentTextWatcher(this));

        // 协议及权限相关点击事件
        TextView tvUserAgreement = findViewById(R.id.tv_user_agreement);
        TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        // 权限相关控件
        TextView tvPermissionInstructions = findViewById(R.id.tv_permission_instructions);
        TextView tvDataSharing = findViewById(R.id.tv_data_sharing);

        // Each text link opens its own bundled HTML page through openLocalHtml.
        tvUserAgreement.setOnClickListener(this::onUserAgreementClick);
        tvPrivacyPolicy.setOnClickListener(this::onPrivacyPolicyClick);
        // 权限项点击监听
        tvPermissionInstructions.setOnClickListener(this::onPermissionClick);
        tvDataSharing.setOnClickListener(this::onDataSharingClick);
    }
}
