/*
 * Holds one ordered list of image pairs behind a single, lazily created instance. Insert, remove,
 * update and replace ignore out-of-range positions instead of throwing, and an insert position
 * equal to the size appends. getImageUriPairs returns the list itself, so callers that change it
 * change the repository.
 */
package com.sydalio.iscan;

import android.net.Uri;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class ImageRepository {
    private static ImageRepository instance;
    private final ArrayList<ImageUriPair> imageUriPairs;

    private ImageRepository() {
        imageUriPairs = new ArrayList<>();
    }

    /**
     * Synchronized so that first calls from several threads create only one instance.
     */
    public static synchronized ImageRepository getInstance() {
        if (instance == null) {
            instance = new ImageRepository();
        }
        return instance;
    }

    public void addImage(Uri uri) {
        imageUriPairs.add(new ImageUriPair(uri));
    }

    public void addImagePair(ImageUriPair imagePair) {
        imageUriPairs.add(imagePair);
    }

    public void addImages(ArrayList<Uri> uris) {
        for (Uri uri : uris) {
            imageUriPairs.add(new ImageUriPair(uri));
        }
    }

    public void addImagePairs(ArrayList<ImageUriPair> imagePairs) {
        imageUriPairs.addAll(imagePairs);
    }

    public void clear() {
        imageUriPairs.clear();
    }

    public ArrayList<ImageUriPair> getImageUriPairs() {
        return imageUriPairs;
    }

    /**
     * Collects the edited Uris into a new list, in list order.
     */
    public ArrayList<Uri> getImageUris() {
        return (ArrayList<Uri>) imageUriPairs.stream()
                .map(ImageUriPair::getEditedUri)
                .collect(Collectors.toList());
    }

    public void insertImage(int position, Uri uri) {
        if (position >= 0 && position <= imageUriPairs.size()) {
            imageUriPairs.add(position, new ImageUriPair(uri));
        }
    }

    public void insertImagePair(int position, ImageUriPair pair) {
        if (position >= 0 && position <= imageUriPairs.size()) {
            imageUriPairs.add(position, pair);
        }
    }

    public void removeImage(int position) {
        if (position >= 0 && position < imageUriPairs.size()) {
            imageUriPairs.remove(position);
        }
    }

    /**
     * Keeps the original Uri and swaps only the edited one, while replaceImage discards both and
     * starts a fresh pair.
     */
    public void updateImage(int position, Uri editedUri) {
        if (position >= 0 && position < imageUriPairs.size()) {
            ImageUriPair pair = imageUriPairs.get(position);
            pair.setEditedUri(editedUri);
        }
    }

    public void replaceImage(int position, Uri newOriginalUri) {
        if (position >= 0 && position < imageUriPairs.size()) {
            imageUriPairs.set(position, new ImageUriPair(newOriginalUri));
        }
    }

    public void replaceImagePair(int position, ImageUriPair pair) {
        if (position >= 0 && position < imageUriPairs.size()) {
            imageUriPairs.set(position, pair);
        }
    }
}
