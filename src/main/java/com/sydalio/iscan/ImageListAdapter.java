/*
 * Binds a list of image pairs to RecyclerView rows that show a thumbnail, an index label, two
 * corner previews, and delete, edit and two toggle buttons. Each bind uses the edited Uri, or the
 * original one when no edited Uri is set. It shows any cached corner previews at once, then starts
 * a Glide load whose signature includes a version number for that Uri, so a replaced file is
 * fetched again. A single live slot, made of a position and a button type, is shared by the toggle
 * handlers, delete and move, and the affected rows are redrawn with notifyItemChanged. Corner
 * previews are cut around detected page borders, with a pixel scan as the fallback.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListViewHolder> {

    private List<ImageUriPair> imageUriPairs;
    private PdfSelectionMarker listener;
    /**
     * -1 means no row is live. handleDeleteClick and onItemMove shift this value so it keeps
     * pointing at the same item as rows move.
     */
    int currentLivePosition = -1; // Tracks the position of the live button item

    /**
     * 1 means the insert-top toggle is live and 2 means the replace toggle is live. It is set to
     * -1 together with the position wherever the live state is cleared.
     */
    private int currentLiveButtonType = -1; // Tracks which live button type is active
    private Context context;
    private AdManager adManager;

    /**
     * Corner preview bitmaps keyed by the Uri string. They are exposed through static getters and
     * recycled when invalidatePreviewCache or clearPreviewCache removes them.
     */
    private Map<String, Bitmap> topLeftPreviewCache = new HashMap<>();
    private Map<String, Bitmap> bottomRightPreviewCache = new HashMap<>();
    /**
     * Version stamps from nanoTime for each Uri string, mixed into Glide signatures. A key with no
     * entry reads as 0.
     */
    private Map<String, Long> imageVersionMap = new HashMap<>();

    private void bumpImageVersion(Uri uri) {
        String key = uri.toString();
        imageVersionMap.put(key, System.nanoTime());
    }

    private long getImageVersion(String key) {
        Long version = imageVersionMap.get(key);
        return version == null ? 0L : version;
    }

    /**
     * The list is held by reference, so changes made to it elsewhere appear here once a notify
     * call redraws the rows. Each adapter creates its own AdManager.
     */
    public ImageListAdapter(Context context, List<ImageUriPair> imageUriPairs, PdfSelectionMarker listener) {
        this.context = context;
        this.imageUriPairs = imageUriPairs;
        this.listener = listener;
        adManager = new AdManager(context);
    }

    @NonNull
    @Override
    public ImageListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_list, parent, false);
        return new ImageListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageListViewHolder holder, int position) {
        // Load the banner ad only for holders that have one
        if (holder.bannerView != null) {
            // Called before loadBanner. Every bind of a holder that has a banner starts another
            // banner load.
            AdInitializer.getInstance(context);
            adManager.loadBanner();
        }

        ImageUriPair pair = imageUriPairs.get(position);
        // This Uri string is the key for both preview caches and for the version map.
        Uri editedUri = (pair.getEditedUri() != null) ? pair.getEditedUri() : pair.getOriginalUri();

        // Index label
        holder.indexTextView.setText(String.valueOf(position + 1));

        // Toggle button states
        if (currentLivePosition == position && currentLiveButtonType == 1) {
            holder.toggleButton1.setImageResource(R.drawable.insert_top_live);
        } else {
            holder.toggleButton1.setImageResource(R.drawable.insert_top_grey);
        }

        if (currentLivePosition == position && currentLiveButtonType == 2) {
            holder.toggleButton2.setImageResource(R.drawable.replace_image_live);
        } else {
            holder.toggleButton2.setImageResource(R.drawable.replace_image_grey);
        }

        // PREVIEW LOGIC: first check cache
        final String uriKey = editedUri.toString();
        // 0 for a Uri that has never been invalidated.
        final long version = getImageVersion(uriKey);

        Bitmap topLeft = topLeftPreviewCache.get(uriKey);
        Bitmap bottomRight = bottomRightPreviewCache.get(uriKey);

        // If cached, show immediately
        if (topLeft != null && bottomRight != null) {
            holder.topLeftPreview.setImageBitmap(topLeft);
            holder.bottomRightPreview.setImageBitmap(bottomRight);
        }

        // THUMBNAIL LOAD with key that includes version so updates force fresh loads
        Glide.with(context)
                .asBitmap()
                .load(editedUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new ObjectKey(uriKey + "#" + version)) // force cache bust when replaced
                .into(new BitmapLoadCallback(this, holder, editedUri));

        // Buttons
        holder.removeButton.setOnClickListener(new ActionClickListener(this, holder, 0));
        holder.editButton.setOnClickListener(new ActionClickListener(this, holder, 3));
        holder.toggleButton1.setOnClickListener(new ActionClickListener(this, holder, 2));
        holder.toggleButton2.setOnClickListener(new ActionClickListener(this, holder, 1));

        holder.thumbnailImageView.setOnTouchListener(new ImageListTouchListener(this, holder));
    }

    /**
     * Adjusts the live state before the activity removes the item. Deleting the live row clears
     * the state, and a live row after the deleted one moves up by one, e.g. live at 4 with row 2
     * deleted gives live 3.
     */
    private void handleDeleteClick(ImageListViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION && listener != null) {
            // Reset live state if the removed item was the live one
            if (currentLivePosition == adapterPosition) {
                currentLivePosition = -1;
                currentLiveButtonType = -1;
            } else if (currentLivePosition > adapterPosition) {
                currentLivePosition--; // Shift live position if it's below
            }
            // The listener is cast to ImageActionListener to reach its activity. Any other
            // PdfSelectionMarker type throws ClassCastException here.
            PdfCreatorActivity.removeImageAt(((ImageActionListener) listener).activity, adapterPosition);
        }
    }

    /**
     * Opens ImageProcessActivity for the clicked row, passing the edited Uri as a string and the
     * row position. It records the editing position on the activity and uses request code 2 so the
     * result can be told apart.
     */
    private void handleEditClick(ImageListViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION && listener != null) {
            PdfCreatorActivity activity = ((ImageActionListener) listener).activity;
            Intent intent = new Intent(activity, ImageProcessActivity.class);
            // Reads from the activity's list rather than the adapter's, so the two lists must
            // share indexes.
            ImageUriPair pair = PdfCreatorActivity.getImageUriPairs(activity).get(adapterPosition);
            Uri editedUri = pair.getEditedUri() != null ? pair.getEditedUri() : pair.getOriginalUri();
            intent.putExtra("imageUri", editedUri.toString());
            intent.putExtra("imagePosition", adapterPosition);
            PdfCreatorActivity.setEditingPosition(activity, adapterPosition);
            activity.startActivityForResult(intent, PdfCreatorActivity.REQUEST_CODE_PROCESS_IMAGE);
        }
    }

    /**
     * Tapping the insert-top button that is already live turns it off. Otherwise it becomes the
     * only live toggle, replacing a toggle on another row or the replace toggle on this row. E.g.
     * from (3, type 2), tapping top on row 3 gives (3, 1) with one refresh, and tapping it on row
     * 5 refreshes rows 3 and 5.
     */
    private void handleTopLiveClick(ImageListViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            int previousLivePosition = currentLivePosition;
            if (previousLivePosition == adapterPosition && currentLiveButtonType == 1) {
                // This button was already live, so clear it
                currentLivePosition = -1;
                currentLiveButtonType = -1;
                notifyItemChanged(adapterPosition);
                return;
            }
            // Make this button live
            currentLivePosition = adapterPosition;
            currentLiveButtonType = 1;
            // Refresh the previous live position and the current one
            if (previousLivePosition != -1 && previousLivePosition != adapterPosition) {
                notifyItemChanged(previousLivePosition);
            }
            notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Works like handleTopLiveClick, but for button type 2.
     */
    private void handleReplaceClick(ImageListViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            int previousLivePosition = currentLivePosition;
            if (previousLivePosition == adapterPosition && currentLiveButtonType == 2) {
                // This button was already live, so clear it
                currentLivePosition = -1;
                currentLiveButtonType = -1;
                notifyItemChanged(adapterPosition);
                return;
            }
            // Make this button live
            currentLivePosition = adapterPosition;
            currentLiveButtonType = 2;
            // Refresh the previous live position and the current one
            if (previousLivePosition != -1 && previousLivePosition != adapterPosition) {
                notifyItemChanged(previousLivePosition);
            }
            notifyItemChanged(adapterPosition);
        }
    }

    @Override
    public int getItemCount() {
        return imageUriPairs.size();
    }

    /**
     * Moves one item by swapping neighbours in turn. E.g. moving from 1 to 4 swaps (1,2), (2,3)
     * and (3,4), so items 2 to 4 shift up by one and their order is kept.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        // Update the list immediately
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(imageUriPairs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(imageUriPairs, i, i - 1);
            }
        }
        // Notify the adapter immediately after the update
        notifyItemMoved(fromPosition, toPosition);

        // Update currentLivePosition to follow the moved item if it was the live one
        if (currentLivePosition == fromPosition) {
            currentLivePosition = toPosition;
        } else if (fromPosition < currentLivePosition && toPosition >= currentLivePosition) {
            currentLivePosition--; // Shift live position if it moves across the live button
        } else if (fromPosition > currentLivePosition && toPosition <= currentLivePosition) {
            currentLivePosition++;
        }
    }

    /**
     * Cuts a window one fifth of the image width that keeps the image's aspect ratio. It starts at
     * the top-left of the text area or ends at its bottom-right, then is clamped into the bitmap.
     * E.g. a 1000x1500 image gives a 200x300 window.
     */
    private Bitmap cropWithAspectRatio(Bitmap originalBitmap, boolean isTopLeft) {
        Rect textArea = findTextArea(originalBitmap, isTopLeft);

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Calculate aspect ratio of the original image
        float aspectRatio = (float) originalWidth / originalHeight;
        int cropWidth = originalWidth / 5;
        int cropHeight = Math.round(cropWidth / aspectRatio); // Maintain the aspect ratio

        int left, top;
        if (isTopLeft) {
            left = textArea.left;
            top = textArea.top;
        } else {
            left = textArea.right - cropWidth;
            top = textArea.bottom - cropHeight;
        }

        // Ensure bounds are within the image dimensions
        left = Math.max(0, left); // Ensure left is not negative
        top = Math.max(0, top);   // Ensure top is not negative

        // Ensure crop dimensions don't exceed the original image dimensions
        if (left + cropWidth > originalBitmap.getWidth()) {
            cropWidth = originalBitmap.getWidth() - left; // Adjust width if out of bounds
        }

        if (top + cropHeight > originalBitmap.getHeight()) {
            cropHeight = originalBitmap.getHeight() - top; // Adjust height if out of bounds
        }

        Rect cropArea = new Rect(left, top, left + cropWidth, top + cropHeight);

        // Return cropped bitmap
        return Bitmap.createBitmap(originalBitmap, cropArea.left, cropArea.top, cropArea.width(), cropArea.height());
    }

    /**
     * Uses the text-area rectangle exactly as returned, without the sizing or clamping that
     * cropWithAspectRatio applies.
     */
    private Bitmap cropTopLeft(Bitmap originalBitmap) {
        Rect textArea = findTextArea(originalBitmap, true); // True for top-left

        // Return cropped bitmap which is the top-left corner icon
        return Bitmap.createBitmap(originalBitmap, textArea.left, textArea.top, textArea.width(), textArea.height());
    }

    private Bitmap cropBottomRight(Bitmap originalBitmap) {
        Rect textArea = findTextArea(originalBitmap, false); // False for bottom-right

        // Return cropped bitmap which is the bottom-right corner icon
        return Bitmap.createBitmap(originalBitmap, textArea.left, textArea.top, textArea.width(), textArea.height());
    }

    /**
     * Returns a corner rectangle one sixth of the bitmap in each dimension, offset 50 pixels
     * outward from border point 0 for top-left or point 2 for bottom-right. Any exception,
     * including indexing a null point array after detection fails, sends control to
     * findTextAreaFallback. E.g. a 1200x1800 bitmap with point 0 at (100,120) gives
     * (50,70,250,370).
     */
    private Rect findTextArea(Bitmap originalBitmap, boolean isTopLeft) {
        try {
            Point[] borderPoints = null;

            if (originalBitmap == null) {
                Bitmap debugBitmap = PageBorderDetector.debugBitmap;
            } else {
                // Turns off debug output in PageBorderDetector's static state before detection.
                PageBorderDetector.debugEnabled = false;
                try {
                    borderPoints = (Point[]) PageBorderDetector.getBorderPoints(PageBorderDetector.detectPageBorders(originalBitmap, false), "4");
                } catch (Exception e) {
                    // Detection failed; borderPoints stays null and the fallback below is used
                }
            }

            int width = originalBitmap.getWidth() / 6;   // Width to display text
            int height = originalBitmap.getHeight() / 6; // Height to display text

            int left, top, right, bottom;

            if (isTopLeft) {
                // Crop the top-left corner starting just 50 pixels from the text's top-left corner
                left = borderPoints[0].x - 50;  // Text's top-left x minus 50
                top = borderPoints[0].y - 50;   // Text's top-left y minus 50
                right = left + width;           // Add width
                bottom = top + height;          // Add height
            } else {
                // Crop the bottom-right corner starting just 50 pixels from the text's bottom-right corner
                right = borderPoints[2].x + 50; // Text's bottom-right x plus 50
                bottom = borderPoints[2].y + 50;// Text's bottom-right y plus 50
                left = right - width;           // Subtract width
                top = bottom - height;          // Subtract height
            }

            return new Rect(left, top, right, bottom);
        } catch (Exception e) {
            return findTextAreaFallback(originalBitmap, isTopLeft);
        }
    }

    /**
     * Scans the quarter of the image at the requested corner for pixels darker than luminance 0.8
     * that also pass the radial test. It returns their bounding box, scaled back to full size and
     * padded. Images larger than 1000 pixels are first shrunk so the longer side is 1000, e.g.
     * 3000x2000 becomes 1000x666.
     */
    private Rect findTextAreaFallback(Bitmap originalBitmap, boolean isTopLeft) {
        // Downscale the bitmap for faster processing
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Calculate the scale factor for downscaling
        float scaleFactor = 1.0f;
        Bitmap scaledBitmap = originalBitmap;

        if (originalWidth > 1000 || originalHeight > 1000) {
            scaleFactor = Math.min(1000f / originalWidth, 1000f / originalHeight);
            int newWidth = (int)(originalWidth * scaleFactor);
            int newHeight = (int)(originalHeight * scaleFactor);
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        }

        // Work with the downscaled bitmap
        int width = scaledBitmap.getWidth();
        int height = scaledBitmap.getHeight();

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        int startX = isTopLeft ? 0 : width - halfWidth;
        int startY = isTopLeft ? 0 : height - halfHeight;
        int endX = isTopLeft ? halfWidth : width;
        int endY = isTopLeft ? halfHeight : height;

        // Bounding box of the detected text, in scaled coordinates
        int minX = endX;
        int minY = endY;
        int maxX = startX;
        int maxY = startY;

        boolean foundText = false;

        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                int pixel = scaledBitmap.getPixel(x, y);

                // Distances are measured from the scanned corner, so the same test serves both
                // corners.
                int relX = isTopLeft ? x : width - x;
                int relY = isTopLeft ? y : height - y;

                float brightness = Color.luminance(pixel);

                // Detect text-like structures
                if (brightness < 0.8f) {
                    int mid = (relX + relY) / 2;
                    if (relY * relY + relX * relX < mid * mid) {
                        if (x < minX) minX = x;
                        if (y < minY) minY = y;
                        if (x > maxX) maxX = x;
                        if (y > maxY) maxY = y;
                        foundText = true;
                    }
                }
            }
        }

        // Padding is one fifteenth of the original width and is added after scaling back. The box
        // is accepted only if it is wider than 1/20 of the width and taller than 1/20 of the
        // height.
        if (foundText) {
            // Add padding based on original image dimensions
            int padding = originalWidth / 15;

            // Scale coordinates back to original image size
            int left = Math.max(0, (int)(minX / scaleFactor) - padding);
            int top = Math.max(0, (int)(minY / scaleFactor) - padding);
            int right = Math.min(originalWidth, (int)(maxX / scaleFactor) + padding);
            int bottom = Math.min(originalHeight, (int)(maxY / scaleFactor) + padding);

            // Validate final dimensions
            if (right - left > originalWidth/20 && bottom - top > originalHeight/20) {
                // Clean up the scaled bitmap if we created one
                if (scaledBitmap != originalBitmap) {
                    scaledBitmap.recycle();
                }
                return new Rect(left, top, right, bottom);
            }
        }

        // Clean up the scaled bitmap if we created one
        if (scaledBitmap != originalBitmap) {
            scaledBitmap.recycle();
        }

        // Fallback if no text was detected or detection wasn't confident
        int cropSize = originalWidth / 5;
        int margin = originalWidth / 20;

        return isTopLeft
                ? new Rect(margin, margin, cropSize, cropSize)
                : new Rect(originalWidth - cropSize, originalHeight - cropSize, originalWidth - margin, originalHeight - margin);
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content Uris. Otherwise it uses the last segment of
     * the path, e.g. /storage/scan/page1.jpg gives page1.jpg.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Queries the media DATA column and returns the value from the first row, or null when the
     * resolver returns no cursor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filePath = cursor.getString(column_index);
        cursor.close();
        return filePath;
    }

    /**
     * Redraws only the row that was live, and nothing when no row was live.
     */
    public void clearAllLiveStates() {
        int previousLivePosition = currentLivePosition;
        currentLivePosition = -1;
        currentLiveButtonType = -1; // Reset the button type as well
        if (previousLivePosition != -1) {
            notifyItemChanged(previousLivePosition); // Refresh the particular item
        }
    }

    public int getCurrentLivePosition() {
        return currentLivePosition;
    }

    public int getCurrentLiveButtonType() {
        return currentLiveButtonType;
    }

    /**
     * These static accessors give classes that receive the adapter access to its private state.
     * The maps are returned as they are, not copied.
     */
    public static Map<String, Bitmap> getTopLeftPreviewCache(ImageListAdapter adapter) {
        return adapter.topLeftPreviewCache;
    }

    public static Map<String, Bitmap> getBottomRightPreviewCache(ImageListAdapter adapter) {
        return adapter.bottomRightPreviewCache;
    }

    public static void handleDeleteClick(ImageListAdapter adapter, ImageListViewHolder holder, View view) {
        adapter.handleDeleteClick(holder, view);
    }

    public static void handleReplaceClick(ImageListAdapter adapter, ImageListViewHolder holder, View view) {
        adapter.handleReplaceClick(holder, view);
    }

    public static void handleTopLiveClick(ImageListAdapter adapter, ImageListViewHolder holder, View view) {
        adapter.handleTopLiveClick(holder, view);
    }

    public static void handleEditClick(ImageListAdapter adapter, ImageListViewHolder holder, View view) {
        adapter.handleEditClick(holder, view);
    }

    public static Context getContext(ImageListAdapter adapter) {
        return adapter.context;
    }

    public static PdfSelectionMarker getListener(ImageListAdapter adapter) {
        return adapter.listener;
    }

    public static Bitmap cropPreview(ImageListAdapter adapter, Bitmap bitmap, boolean isTopLeft) {
        return adapter.cropWithAspectRatio(bitmap, isTopLeft);
    }

    // Call this when the edited file at that Uri is replaced.
    public void invalidatePreviewCache(Uri uri) {
        // Removes and recycles both corner bitmaps, then bumps the version so the next bind or
        // preGeneratePreviews uses a new Glide signature. A recycled bitmap must no longer be
        // drawn by any view.
        String uriStr = uri.toString();
        Bitmap top = topLeftPreviewCache.remove(uriStr);
        Bitmap bottom = bottomRightPreviewCache.remove(uriStr);
        // Recycle removed bitmaps
        if (top != null && !top.isRecycled()) top.recycle();
        if (bottom != null && !bottom.isRecycled()) bottom.recycle();

        bumpImageVersion(uri);
    }

    /**
     * Empties both caches but leaves the version stamps alone, so Glide signatures stay the same.
     */
    public void clearPreviewCache() {
        // Recycle bitmaps safely
        for (Bitmap b : topLeftPreviewCache.values()) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        for (Bitmap b : bottomRightPreviewCache.values()) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        topLeftPreviewCache.clear();
        bottomRightPreviewCache.clear();
    }

    public void clearPreviewCacheForPosition(int position) {
        if (position >= 0 && position < imageUriPairs.size()) {
            ImageUriPair pair = imageUriPairs.get(position);
            // Picks the Uri the same way onBindViewHolder does, so the cache key matches.
            // Out-of-range positions are ignored.
            Uri uri = pair.getEditedUri() != null ? pair.getEditedUri() : pair.getOriginalUri();
            invalidatePreviewCache(uri);
        }
    }

    /**
     * Skips the work only when both corner caches already hold the key. Otherwise it loads the
     * bitmap under the current version signature and passes it to an ImageSaveTarget keyed by the
     * same string.
     */
    public void preGeneratePreviews(Uri editedUri) {
        // Check if already cached to avoid redundant work
        String cacheKey = editedUri.toString();
        if (topLeftPreviewCache.containsKey(cacheKey) && bottomRightPreviewCache.containsKey(cacheKey)) {
            return; // Already cached, no need to regenerate
        }

        // Include the current version in the Glide signature
        long version = getImageVersion(cacheKey);
        Glide.with(context)
                .asBitmap()
                .load(editedUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(new ObjectKey(cacheKey + "#" + version)) // <- forces cache busting when editedUri content changes
                .into(new ImageSaveTarget(this, cacheKey));
    }
}
