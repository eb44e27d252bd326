/*
 * Lists the PDFs kept in an "iScan" folder on shared storage and handles the open, import and
 * rename actions that PdfListAdapter forwards for each row. onCreate first obtains read permission
 * and, on Android 11 and later, all-files access, and only then calls loadPdfFiles. That method
 * scans on a background thread and posts the sorted result back to the UI thread. The pdfItems
 * list is the same object the adapter displays, so it is changed in place and the adapter is
 * notified instead of being given a new list. Import renders every page to a JPEG in the cache
 * directory, hands those URIs to ImageRepository and opens PdfCreatorActivity.
 */
package com.sydalio.iscan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PdfListActivity extends AppCompatActivity implements PdfActionListener {
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_MANAGE_STORAGE = 2; // 新增申请管理存储权限的请求码
    private RecyclerView pdfRecyclerView;
    private PdfListAdapter pdfListAdapter;
    /**
     * Shared with pdfListAdapter by reference; every shown change to it happens on the UI thread
     * (clear in loadPdfFiles, clear and addAll inside runOnUiThread, removal in the adapter's
     * dialog).
     */
    private List<PdfItem> pdfItems;
    private ImageRepository imageRepository; // 添加 ImageRepository 实例

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted; the grant is re-read from
        // Environment.isExternalStorageManager() after returning from the settings screen.
        if (requestCode == REQUEST_MANAGE_STORAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                loadPdfFiles();
            } else {
                Toast.makeText(this, "需要所有文件访问权限才能列出PDF文件", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_list);

        // 设置 ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 设置返回按钮点击事件
        findViewById(R.id.btn_back).setOnClickListener(view -> finish());

        pdfRecyclerView = findViewById(R.id.rv_pdf_list);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pdfItems = new ArrayList<>();
        pdfListAdapter = new PdfListAdapter(pdfItems, this);
        pdfRecyclerView.setAdapter(pdfListAdapter);
        imageRepository = ImageRepository.getInstance(); // 初始化 ImageRepository 实例
        // If read permission is missing, loading waits for onRequestPermissionsResult, and that
        // path loads directly without the all-files-access check made in the else branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String storageMsg = getString(R.string.permission_msg_storage);
            // 显示提示，指示用户需要授予存储权限
            OverlayHelper.showOverlay(this, storageMsg);
            // 请求读取外部存储权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        } else {
            // On Android 11 and later, read permission alone does not lead to a scan here: the
            // user is sent to this package's all-files-access settings page, and loading resumes
            // in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                Toast.makeText(this, "需要存储权限才能列出PDF文件,请授权后再次点此命令。", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
            } else {
                loadPdfFiles();
            }
        }
    }

    /**
     * Filter for File.listFiles with a case-sensitive suffix test, so "scan.pdf" is listed and
     * "scan.PDF" is not.
     */
    public static boolean isPdfFile(File dir, String name) {
        return name.endsWith(".pdf");
    }

    /**
     * 从 PDF 文件提取图片并导入到 ImageRepository
     */
    private void extractAndImport(File pdfFile) {
        // Rendering runs synchronously on the calling thread, which is the UI thread when reached
        // from a click or the confirmation dialog.
        List<Uri> images = extractImagesFromPdf(pdfFile);
        // 将提取的图片 URI 添加到 ImageRepository 中
        if (ImageRepository.getInstance() != null) {
            for (Uri image : images) {
                ImageRepository.getInstance().addImage(image);
            }
            // 启动 PdfCreatorActivity
            Intent intent = new Intent(this, PdfCreatorActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, "图片仓库未初始化", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从 PDF 文件提取图片
     */
    private List<Uri> extractImagesFromPdf(File pdfFile) {
        List<Uri> images = new ArrayList<>();
        // try-with-resources closes the descriptor; if an IOException occurs partway, the pages
        // rendered so far are still returned. A password-protected file makes the renderer throw a
        // SecurityException, which likewise returns no pages.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            PdfRenderer renderer = new PdfRenderer(fd);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap takes the page size as PdfRenderer reports it (points at 72 dpi), so
                // an A4 page of 595 x 842 gives a 595 x 842 pixel image.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // PdfRenderer draws only page content, so the white fill keeps transparent regions
                // from turning dark once the bitmap is saved as JPEG.
                canvas.drawColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                Uri imageUri = saveBitmapToUri(bitmap);
                if (imageUri != null) { // 写入缓存失败的页不加入
                    images.add(imageUri);
                }
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage call.
                page.close();
            }
            renderer.close();
        } catch (IOException | SecurityException e) {
            // 读取失败时返回已提取的图片
        }
        return images;
    }

    /**
     * 获取 PDF 文件的页数
     */
    private int getPdfPageCount(File file) {
        // Any failure, such as an unreadable, corrupt or password-protected file, makes the page
        // count 0.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            PdfRenderer renderer = new PdfRenderer(fd);
            int pageCount = renderer.getPageCount();
            renderer.close();
            return pageCount;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 判断 PDF 文件是否为纯图片文件
     */
    private boolean isPureImagePdf(File file) {
        // 这里可以添加实际的判断逻辑
        // 例如，检查 PDF 文件的每一页是否只包含图片
        return true;
    }

    @Override
    public void onImportPdf(PdfItem pdfItem) {
        if (!isPureImagePdf(pdfItem.file)) {
            Toast.makeText(this, "仅支持纯图片 PDF", Toast.LENGTH_SHORT).show();
            return;
        }
        // More than 12 pages asks for confirmation first: 13 shows the dialog, while 12 imports at
        // once; "否" closes it without importing.
        if (pdfItem.pageCount > 12) {
            // 显示提示框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("PDF 页数超过 12，是否继续导入？");
            builder.setPositiveButton("是", new DialogClickListener(2, this, pdfItem));
            builder.setNegativeButton("否", null);
            builder.show();
        } else {
            extractAndImport(pdfItem.file);
        }
    }

    /**
     * The "是" button of the import confirmation (DialogClickListener type 2) imports the item.
     */
    public static void onImportConfirmed(PdfListActivity activity, PdfItem pdfItem, android.content.DialogInterface dialog, int which) {
        activity.extractAndImport(pdfItem.file);
    }

    /**
     * 切换收藏状态并同步到 SharedPreferences
     */
    public void toggleFavorite(PdfItem item) {
        // The in-memory flag flips first so the adapter's rebind shows the new state; the key is
        // the absolute path, so a renamed file starts out unfavorited.
        item.favorite = !item.favorite;
        getSharedPreferences("favorites", MODE_PRIVATE)
                .edit()
                .putBoolean(item.file.getAbsolutePath(), item.favorite)
                .apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 不创建任何菜单项
        super.onCreateOptionsMenu(menu);
        // Returns true with no items, so the options menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 只处理返回键
        if ( item.getItemId() == android.R.id.home) {
            // The home item is consumed without finishing the activity; leaving is done through
            // btn_back.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sort key for loadPdfFiles; File.lastModified returns 0 for a missing file, which places it
     * last in the descending order.
     */
    public static long lastModifiedOf(PdfItem pdfItem) {
        return pdfItem.file.lastModified();
    }

    private void loadPdfFiles() {
        // Clearing and notifying at once keeps old rows from showing during the scan; this must
        // run on the UI thread because the adapter reads the same list.
        pdfItems.clear();
        pdfListAdapter.notifyDataSetChanged(); // 立即刷新空列表
        new Thread(() -> {
            List<PdfItem> newPdfItems = new ArrayList<>();
            // Matched as a substring of the whole path, so "/iScan/" may appear at any depth.
            String appDir = File.separator + "iScan" + File.separator;
            // On API 29 and later the MediaStore index is queried; older versions list
            // Documents/iScan directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                String[] selectionArgs = new String[]{"application/pdf"};
                String[] projection = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
                Uri queryUri = MediaStore.Files.getContentUri("external");
                try (Cursor cursor = getContentResolver().query(queryUri, projection, selection, selectionArgs, null)) {
                    if (cursor != null) {
                        int count = cursor.getCount();
                        int nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        // dataColumn indexes the DATA column, which holds the file
                        // path needed to build a File.
                        int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        if (nameColumn != -1 && dataColumn != -1) {
                            while (cursor.moveToNext()) {
                                String fileData = cursor.getString(dataColumn);
                                // A path such as ".../Documents/iScan/a.pdf" is kept and
                                // ".../Download/a.pdf" is skipped.
                                if (fileData != null && fileData.contains(appDir)) {
                                    String name = cursor.getString(nameColumn);
                                    File file = new File(fileData);
                                    // MediaStore rows can remain for files that no longer exist,
                                    // so those rows are dropped here.
                                    if (file.exists()) {
                                        int pageCount = getPdfPageCount(file); // 读取页数
                                        boolean favorite = getSharedPreferences("favorites", Context.MODE_PRIVATE)
                                                .getBoolean(file.getAbsolutePath(), false); // 读取收藏状态
                                        // The index set here is provisional; it is reassigned
                                        // after sorting.
                                        newPdfItems.add(new PdfItem(newPdfItems.size() + 1, file.getName(), pageCount, file, favorite));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // 查询失败时忽略
                }
            } else {
                File pdfDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "iScan");
                String directoryPath = pdfDir.getAbsolutePath();
                if (pdfDir.exists()) {
                    File[] pdfFiles = pdfDir.listFiles(new FileTypeFilter(0));
                    if (pdfFiles != null) {
                        for (File file : pdfFiles) {
                            int pageCount = getPdfPageCount(file); // 读取页数
                            boolean favorite = getSharedPreferences("favorites", Context.MODE_PRIVATE)
                                    .getBoolean(file.getAbsolutePath(), false); // 读取收藏状态
                            newPdfItems.add(new PdfItem(newPdfItems.size() + 1, file.getName(), pageCount, file, favorite));
                        }
                    }
                }
            }
            // 按"最后修改时间"降序排列（最新的在前）
            Collections.sort(newPdfItems, Comparator.<PdfItem>comparingLong(new PdfLastModifiedKey()).reversed());
            for (int i = 0; i < newPdfItems.size(); i++) {
                // 1-based numbering in display order, e.g. the newest file becomes 1.
                newPdfItems.get(i).index = i + 1; // 重新编号
            }
            // No result is posted once the activity is finishing or destroyed.
            if (!isFinishing() && !isDestroyed()) { // 检查 Activity 状态
                runOnUiThread(() -> {
                    pdfItems.clear(); // 另一次仍在运行的扫描可能已加入结果，先清空以免重复
                    pdfItems.addAll(newPdfItems);
                    pdfListAdapter.notifyDataSetChanged();
                    int fileCount = newPdfItems.size();
                    // newPdfItems has just replaced the list's contents, so an empty list means
                    // the scan found nothing.
                    if (pdfItems.isEmpty()) {
                        Toast.makeText(PdfListActivity.this, "未找到任何PDF文件。需要存储权限,请授权后再次点此命令。", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Draws the page onto a fresh white bitmap, writes it as a quality-100 JPEG to a uniquely
     * named temp_image*.jpg in the cache directory, and returns a file URI, or null after an
     * IOException.
     */
    private Uri saveBitmapToUri(Bitmap bitmap) {
        try {
            // 创建一个白色背景的 Bitmap
            Bitmap whiteBackgroundBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(whiteBackgroundBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // 创建临时文件
            File tempFile = File.createTempFile("temp_image", ".jpg", getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            // 将白色背景的 Bitmap 保存到文件
            whiteBackgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // 返回文件 URI
            return Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 打开PDF文件
     * 调用ACTION_VIEW隐式意图来打开PDF文件
     * 如果没有可以打开PDF的应用，则弹出提示
     */
    @Override
    public void onOpenPdf(PdfItem pdfItem) {
        // 基准“打开”意图（交给系统选择）
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider content URI lets other apps read the file through the granted
        // permission instead of through storage access; the authority is the package name plus
        // ".provider".
        Uri pdfUri = FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".provider",
                pdfItem.file);
        openIntent.setDataAndType(pdfUri, "application/pdf");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            PackageManager pm = getPackageManager();
            List<Intent> initial = new ArrayList<>();

            // 先构造两个“候选”意图（若包存在），并授予读取权限
            // WeChat（可选）
            try {
                // getPackageInfo throws NameNotFoundException when this package is not installed,
                // which skips the direct-share candidate.
                pm.getPackageInfo("com.tencent.mm", 0);
                Intent weChat = new Intent(Intent.ACTION_SEND).setType("application/pdf").setPackage("com.tencent.mm");
                List<ResolveInfo> list = pm.queryIntentActivities(weChat, 0);
                if (list != null && !list.isEmpty()) {
                    ResolveInfo info = list.get(0);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdfUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    // Besides the flag on the intent, the target package receives an explicit read
                    // grant on the URI.
                    grantUriPermission(info.activityInfo.packageName, pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    initial.add(shareIntent);
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            // WPS（可选）
            Intent wpsView = new Intent(Intent.ACTION_VIEW).setDataAndType(pdfUri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ResolveInfo wpsInfo = null;
            List<ResolveInfo> viewers = pm.queryIntentActivities(wpsView, 0);
            if (viewers != null) {
                for (ResolveInfo ri : viewers) {
                    // Case-insensitive match on the package name; the first viewer that matches
                    // either substring is used and the loop stops.
                    String pkg = ri.activityInfo.packageName.toLowerCase(Locale.ROOT);
                    if (pkg.contains("wps") || pkg.contains("moffice")) {
                        wpsInfo = ri;
                        break;
                    }
                }
            }
            if (wpsInfo != null) {
                Intent wpsIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(pdfUri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                wpsIntent.setClassName(wpsInfo.activityInfo.packageName, wpsInfo.activityInfo.name);
                grantUriPermission(wpsInfo.activityInfo.packageName, pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                initial.add(wpsIntent);
            }

            // 创建选择器，将“基准”和“候选”一起塞入
            Intent chooser = Intent.createChooser(openIntent, "打开 PDF");
            if (!initial.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
            }
            // 只有一次 startActivity，系统只弹一次选择器
            startActivity(chooser);
        } catch (Exception e) {
            // Reached when no activity can take the chooser or any earlier step throws.
            Toast.makeText(this, "没有找到可以打开PDF的应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRenamePdf(PdfItem pdfItem) {
        // 创建一个输入框
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // replace removes every ".pdf" occurrence, so "a.pdf.pdf" becomes "a".
        String currentName = pdfItem.name.replace(".pdf", ""); // 去除.pdf后缀
        input.setText(currentName); // 显示当前文件名（去除.pdf后缀）
        // 创建一个对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重命名 PDF");
        builder.setView(input);
        builder.setPositiveButton("确定", (dialog, which) -> {
            String newName = input.getText().toString();
            // An unchanged name does nothing; an empty entry produces the file name ".pdf".
            if (!newName.equals(currentName)) { // 如果新名称不同于当前名称
                String fileName = newName + ".pdf"; // 添加.pdf后缀
                File newFile = new File(pdfItem.file.getParentFile(), fileName);
                int count = 1;
                // If "report.pdf" is taken, "report(1).pdf", then "report(2).pdf" and so on are
                // tried until a free name is found.
                while (newFile.exists()) {
                    // 如果文件已经存在，就在文件名后面添加一个加1的序号
                    fileName = newName + "(" + count + ").pdf";
                    newFile = new File(pdfItem.file.getParentFile(), fileName);
                    count++;
                }
                // On success the list is rebuilt from storage by a full rescan, and again once the
                // media scanner has indexed the new name, which the MediaStore query on Android 10
                // and later needs; a failed rename leaves the list as it was.
                if (pdfItem.file.renameTo(newFile)) { // 执行重命名操作
                    loadPdfFiles(); // 重命名成功后，刷新列表
                    MediaScannerConnection.scanFile(this, new String[]{newFile.getAbsolutePath()}, null,
                            (path, uri) -> runOnUiThread(this::loadPdfFiles));
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 调用父类的方法
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 如果是读取外部存储权限的请求码
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // 如果用户授予了权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 加载PDF文件
                loadPdfFiles();
            } else {
                // 如果用户没有授予权限，显示一个提示信息
                Toast.makeText(this, "需要存储权限才能列出PDF文件", Toast.LENGTH_SHORT).show();
            }
            // The overlay shown in onCreate is removed whether the permission was granted or
            // denied.
            OverlayHelper.removeOverlay(this);
        }
    }
}
