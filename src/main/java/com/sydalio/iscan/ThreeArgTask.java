/*
 * Packs a selector and three untyped references into a Runnable whose run casts them to the types
 * the selected case expects. Kinds 6 to 9 do their own work inline: pairing edited images,
 * caching crop previews, filling preview views and loading a voice keyword; other kinds do
 * nothing. All fields are final and set once, so a task's arguments cannot change between
 * creation and run.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.sydalio.iscan.voiceRecognition.VoiceKeywordMatcher;

import java.util.ArrayList;

/** Runs one of several three-argument tasks, chosen by {@code kind}. */
public final class ThreeArgTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    public ThreeArgTask(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6:
                ImageSavedCallback imageSavedCallback = (ImageSavedCallback) this.target;
                Uri originalUri = (Uri) this.firstArg;
                Uri editedUri = (Uri) this.secondArg;
                // Fetches the pair list through the callback's activity and sets the edited URI
                // only on the first pair whose original URI equals originalUri. Later duplicates
                // keep their old value, and with no match the list is left unchanged.
                ArrayList<ImageUriPair> imageUriPairs = CameraActivity.getSelectedImageUris(imageSavedCallback.activity);
                int size = imageUriPairs.size();
                for (int i = 0; i < size; i++) {
                    ImageUriPair imageUriPair = imageUriPairs.get(i);
                    if (imageUriPair.getOriginalUri().equals(originalUri)) {
                        imageUriPair.setEditedUri(editedUri);
                        return;
                    }
                }
                return;
            case 7:
                ImageSaveTarget imageSaveTarget = (ImageSaveTarget) this.target;
                ImageListAdapter imageListAdapter = imageSaveTarget.imageListAdapter;
                Bitmap bitmap = (Bitmap) this.firstArg;
                // Crops the same bitmap twice, with true for the top-left preview and false for
                // the bottom-right one. Both results are stored under the same string key in two
                // separate caches, so one key retrieves a matching pair.
                Bitmap topLeftPreview = ImageListAdapter.cropPreview(imageListAdapter, bitmap, true);
                Bitmap bottomRightPreview = ImageListAdapter.cropPreview(imageListAdapter, bitmap, false);
                ImageListAdapter.getTopLeftPreviewCache(imageListAdapter).put((String) this.secondArg, topLeftPreview);
                ImageListAdapter.getBottomRightPreviewCache(imageListAdapter).put((String) this.secondArg, bottomRightPreview);
                return;
            case 8:
                ImageListViewHolder imageListViewHolder = (ImageListViewHolder) this.target;
                ImageView topLeftView = imageListViewHolder.topLeftPreview;
                // Both views must be non-null before either bitmap is set, so a holder with only
                // one view bound gets no update rather than a half-filled pair.
                if (topLeftView != null) {
                    ImageView bottomRightView = imageListViewHolder.bottomRightPreview;
                    if (bottomRightView != null) {
                        topLeftView.setImageBitmap((Bitmap) this.firstArg);
                        bottomRightView.setImageBitmap((Bitmap) this.secondArg);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                String keyword = (String) this.firstArg;
                VoiceKeywordMatcher.LoadProgressCallback loadProgressCallback = (VoiceKeywordMatcher.LoadProgressCallback) this.secondArg;
                VoiceKeywordMatcher voiceKeywordMatcher = (VoiceKeywordMatcher) this.target;
                try {
                    voiceKeywordMatcher.loadKeyword(keyword);
                    // The loaded keyword set is persisted only after loadKeyword returns without
                    // throwing, and SharedPreferences.apply commits the write asynchronously.
                    voiceKeywordMatcher.prefs.edit().putStringSet("loaded_keywords", voiceKeywordMatcher.loadedKeywords).apply();
                    if (loadProgressCallback != null) {
                        // Progress is reported as one of one because this task loads a single
                        // keyword, and completion is signalled right after.
                        loadProgressCallback.onProgressUpdate(keyword, 1, 1);
                        loadProgressCallback.onLoadComplete();
                        return;
                    }
                    return;
                } catch (Exception e) {
                    if (loadProgressCallback != null) {
                        loadProgressCallback.onLoadError(keyword, e);
                        return;
                    }
                    return;
                }
        }
    }
}
