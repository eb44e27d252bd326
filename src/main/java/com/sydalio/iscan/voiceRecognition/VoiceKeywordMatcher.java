/*
 * Turns keyword audio clips into 26-value feature vectors and matches a new vector against them.
 * loadKeyword fills templates from a per-keyword disk cache when that cache was written after
 * install. Otherwise it loads WAV assets under keywords/<keyword>, then a directory beside the
 * external files dir, and rewrites the cache. Cache files sit under the app cache dir, with
 * timestamps and the persisted keyword set in one SharedPreferences file. matchKeyword only sees
 * what has been loaded into templates; with none it returns null.
 */
package com.sydalio.iscan.voiceRecognition;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.sydalio.iscan.FileTypeFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceKeywordMatcher {
    /**
     * These three work together in matchKeyword: the best score must exceed MIN_SIMILARITY and
     * either reach SIMILARITY_THRESHOLD or lead the runner-up keyword by MIN_GAP.
     */
    private static final float SIMILARITY_THRESHOLD = 0.92F;
    private static final float MIN_SIMILARITY = 0.85F;
    private static final float MIN_GAP = 0.03F;

    public final Context context;
    public final VoiceFeatureExtractor featureExtractor;
    /**
     * Keyword to its template vectors; matching, isKeywordLoaded and getLoadedKeywords all read
     * this map, not loadedKeywords.
     */
    public final Map<String, List<float[]>> templates;
    /**
     * Persisted under loaded_keywords and restored at construction while templates still start
     * empty, so it can name keywords that have no templates in memory.
     */
    public final Set<String> loadedKeywords;
    /**
     * Counts successful loads within the latest loadKeywordTemplates call only.
     */
    public final AtomicInteger loadingProgress;
    public final SharedPreferences prefs;
    public final File cacheDir;
    /**
     * Used only by loadKeywordTemplates; loadKeywordAsync takes its own callback instead.
     */
    public LoadProgressCallback progressCallback;

    public interface LoadProgressCallback {
        void onProgressUpdate(String keyword, int current, int total);
        void onLoadComplete();
        void onLoadError(String keyword, Exception e);
    }

    public static class MatchResult {
        public String keyword;
        public float confidence;

        public MatchResult(String keyword, float confidence) {
            this.keyword = keyword;
            this.confidence = confidence;
        }
    }

    public VoiceKeywordMatcher(Context context) {
        this.context = context;
        this.featureExtractor = new VoiceFeatureExtractor();
        // Concurrent, as loadKeywordAsync fills them on its own thread while matching reads them.
        this.templates = new ConcurrentHashMap<>();
        this.loadedKeywords = ConcurrentHashMap.newKeySet();
        this.loadingProgress = new AtomicInteger(0);

        this.prefs = context.getSharedPreferences("voice_feature_cache", Context.MODE_PRIVATE);
        this.cacheDir = new File(context.getCacheDir(), "voice_features");

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Restores the set saved by earlier runs.
        Set<String> cachedKeywords = prefs.getStringSet("loaded_keywords", new HashSet<>());
        loadedKeywords.addAll(cachedKeywords);
    }

    public void loadKeywordTemplates() throws IOException {
        String[] defaultKeywords = {"拍", "拍照", "爱能"};
        loadKeywordTemplates(defaultKeywords);
    }

    public void loadKeywordTemplates(String... keywords) throws IOException {
        // Progress restarts at 0 on each call.
        loadingProgress.set(0);
        int total = keywords.length;

        // A failing keyword reports onLoadError and the loop continues. onProgressUpdate passes
        // the position, not the success count: with three keywords and the second failing, updates
        // report 1/3 and 3/3 while getLoadingProgress ends at 2.
        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            try {
                loadKeyword(keyword);
                loadingProgress.incrementAndGet();

                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(keyword, i + 1, total);
                }
            } catch (Exception e) {
                if (progressCallback != null) {
                    progressCallback.onLoadError(keyword, e);
                }
            }
        }

        // The set is saved and onLoadComplete fires even if every keyword failed.
        prefs.edit().putStringSet("loaded_keywords", loadedKeywords).apply();
        if (progressCallback != null) {
            progressCallback.onLoadComplete();
        }
    }

    /**
     * Starts a new thread per call, so the callback runs on that thread. It neither changes
     * loadingProgress nor saves loadedKeywords.
     */
    public void loadKeywordAsync(String keyword, LoadProgressCallback callback) {
        new Thread(() -> {
            try {
                loadKeyword(keyword);
                if (callback != null) {
                    callback.onProgressUpdate(keyword, 1, 1);
                    callback.onLoadComplete();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onLoadError(keyword, e);
                }
            }
        }).start();
    }

    public final void loadKeyword(String keyword) {
        String cacheKey = "cache_time_" + keyword;
        // A stored time of 0 means no cache was ever written for this keyword.
        long cacheTime = prefs.getLong(cacheKey, 0);

        // A cache written since the app was installed is used first
        if (cacheTime != 0 && cacheTime >= getAppInstallTime()) {
            // When install time cannot be read it is Long.MAX_VALUE, so the cache is skipped; an
            // empty or missing cache falls through to the source files.
            List<float[]> cachedTemplates = loadFromCache(keyword);
            if (cachedTemplates != null && !cachedTemplates.isEmpty()) {
                templates.put(keyword, cachedTemplates);
                loadedKeywords.add(keyword);
                return;
            }
        }

        List<float[]> loadedTemplates = loadFromAssets(keyword);

        // When no clip yields features, templates keeps any earlier entry for the keyword and no
        // cache is written.
        if (!loadedTemplates.isEmpty()) {
            templates.put(keyword, loadedTemplates);
            loadedKeywords.add(keyword);

            saveToCache(keyword, loadedTemplates);
        }
    }

    private List<float[]> loadFromAssets(String keyword) {
        List<float[]> loadedTemplates = new ArrayList<>();
        AssetManager assetManager = context.getAssets();

        try {
            String[] files = assetManager.list("keywords/" + keyword);
            if (files != null) {
                for (String file : files) {
                    // Only .wav entries are read, and clips whose extraction returns null are
                    // skipped. An IOException from open leaves the loop, keeping the templates
                    // gathered so far.
                    if (file.endsWith(".wav")) {
                        try (InputStream is = assetManager.open("keywords/" + keyword + "/" + file)) {
                            float[] features = extractFeaturesFromWav(is);
                            if (features != null) {
                                loadedTemplates.add(features);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Assets loading failed, try external files
        }

        // The external directory is tried only when assets produced nothing.
        return loadedTemplates.isEmpty() ? loadFromExternalFiles(keyword) : loadedTemplates;
    }

    private List<float[]> loadFromExternalFiles(String keyword) {
        List<float[]> loadedTemplates = new ArrayList<>();
        File keywordDir = context.getExternalFilesDir(null);

        if (keywordDir != null) {
            // Resolves to two levels above the parent of the external files directory, then
            // keywords/<keyword>.
            File targetDir = new File(keywordDir.getParent() + "/../../keywords/" + keyword);
            if (targetDir.exists()) {
                File[] keywordFiles = targetDir.listFiles(new FileTypeFilter(2));
                if (keywordFiles != null) {
                    for (File file : keywordFiles) {
                        try (FileInputStream fis = new FileInputStream(file)) {
                            float[] features = extractFeaturesFromWav(fis);
                            if (features != null) {
                                loadedTemplates.add(features);
                            }
                        } catch (IOException e) {
                            // Skip unreadable files
                        }
                    }
                }
            }
        }

        return loadedTemplates;
    }

    private List<float[]> loadFromCache(String keyword) {
        File keywordCacheDir = new File(cacheDir, keyword);
        if (!keywordCacheDir.exists()) {
            // Returning null for both a missing directory and no readable file lets loadKeyword
            // treat the two as the same cache miss.
            return null;
        }

        List<float[]> loadedTemplates = new ArrayList<>();
        File[] cacheFiles = keywordCacheDir.listFiles(new FileTypeFilter(1));

        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] header = new byte[4];
                    if (fis.read(header) == 4) {
                        // Format written by saveToCache: a 4-byte big-endian count, then that many
                        // big-endian floats, e.g. 26 features make a 108-byte file.
                        int size = ByteBuffer.wrap(header).getInt();
                        byte[] data = new byte[size * 4];
                        // A short read discards the whole file instead of keeping a truncated
                        // vector.
                        if (fis.read(data) == data.length) {
                            float[] features = bytesToFloats(data);
                            if (features != null) {
                                loadedTemplates.add(features);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Skip unreadable cache files
                }
            }
        }

        return loadedTemplates.isEmpty() ? null : loadedTemplates;
    }

    private void saveToCache(String keyword, List<float[]> templates) {
        File keywordCacheDir = new File(cacheDir, keyword);
        if (!keywordCacheDir.exists()) {
            keywordCacheDir.mkdirs();
        }

        // Clearing old files first keeps a shorter template list from leaving stale template_N
        // files behind.
        File[] oldFiles = keywordCacheDir.listFiles();
        if (oldFiles != null) {
            for (File file : oldFiles) {
                file.delete();
            }
        }

        for (int i = 0; i < templates.size(); i++) {
            File cacheFile = new File(keywordCacheDir, "template_" + i + ".cache");
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                float[] features = templates.get(i);

                ByteBuffer sizeBuf = ByteBuffer.allocate(4);
                sizeBuf.putInt(features.length);
                fos.write(sizeBuf.array());

                ByteBuffer buffer = ByteBuffer.allocate(features.length * 4);
                for (float value : features) {
                    buffer.putFloat(value);
                }
                fos.write(buffer.array());
            } catch (IOException e) {
                // Cache write failed, not critical
            }
        }

        String cacheKey = "cache_time_" + keyword;
        // The timestamp is stored even when some file writes failed.
        prefs.edit().putLong(cacheKey, System.currentTimeMillis()).apply();
    }

    public final float[] extractFeaturesFromWav(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads the whole stream into memory before parsing.
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            byte[] wavData = baos.toByteArray();

            // Skip the 44-byte WAV header
            if (wavData.length <= 44) {
                return null;
            }

            // Assumes 16-bit little-endian PCM right after a 44-byte header and ignores the header
            // fields; an odd trailing byte is dropped by the integer division.
            short[] audioData = new short[(wavData.length - 44) / 2];
            for (int i = 0; i < audioData.length; i++) {
                // Low byte masked, high byte shifted with sign: bytes 0x34, 0x12 give 0x1234 =
                // 4660, and 0xFF, 0xFF give -1.
                audioData[i] = (short) ((wavData[44 + i * 2] & 0xFF) | (wavData[45 + i * 2] << 8));
            }

            // The rate passed on is always 16000, whatever the file declares.
            return featureExtractor.extractFeatures(audioData, VoiceRecognitionManager.SAMPLE_RATE);

        } catch (Exception e) {
            // Any failure becomes null, which every caller skips.
            return null;
        }
    }

    private float[] bytesToFloats(byte[] bytes) {
        float[] floats = new float[bytes.length / 4];
        for (int i = 0; i < floats.length; i++) {
            // Reads each 4-byte group as a big-endian float, matching saveToCache; bytes beyond a
            // multiple of 4 are ignored.
            floats[i] = ByteBuffer.wrap(bytes, i * 4, 4).getFloat();
        }
        return floats;
    }

    private long getAppInstallTime() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
        } catch (Exception e) {
            // Unknown install time: treat any cache as stale
            return Long.MAX_VALUE;
        }
    }

    public MatchResult matchKeyword(float[] features) {
        if (features == null || templates.isEmpty()) {
            return null;
        }

        float maxSimilarity = 0.0f;
        float secondMaxSimilarity = 0.0f;
        String matchedKeyword = null;

        for (Map.Entry<String, List<float[]>> entry : templates.entrySet()) {
            String keyword = entry.getKey();
            float maxKeywordSim = 0.0f;

            // Each keyword scores the cosine similarity of its best template. A length mismatch or
            // a zero vector scores 0, and negative similarities never beat the starting 0.
            for (float[] template : entry.getValue()) {
                float similarity = 0.0f;
                if (features.length == template.length) {
                    float dotProduct = 0.0f;
                    float norm1 = 0.0f;
                    float norm2 = 0.0f;

                    for (int i = 0; i < features.length; i++) {
                        dotProduct += features[i] * template[i];
                        norm1 += features[i] * features[i];
                        norm2 += template[i] * template[i];
                    }

                    if (norm1 != 0 && norm2 != 0) {
                        similarity = (float) (dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2)));
                    }
                }

                maxKeywordSim = Math.max(maxKeywordSim, similarity);
            }

            // Tracks the best and runner-up across keywords. When two keywords tie for best, the
            // one seen first in the map's order wins.
            if (maxKeywordSim > maxSimilarity) {
                secondMaxSimilarity = maxSimilarity;
                maxSimilarity = maxKeywordSim;
                matchedKeyword = keyword;
            } else if (maxKeywordSim > secondMaxSimilarity) {
                secondMaxSimilarity = maxKeywordSim;
            }
        }

        // Examples: best 0.93 matches regardless of gap; best 0.90 against 0.86 matches on the
        // 0.04 gap; best 0.88 against 0.87 fails; best 0.85 always fails.
        boolean isMatch = maxSimilarity > MIN_SIMILARITY &&
                (maxSimilarity >= SIMILARITY_THRESHOLD ||
                        maxSimilarity - secondMaxSimilarity >= MIN_GAP);

        return isMatch ? new MatchResult(matchedKeyword, maxSimilarity) : null;
    }

    public int getLoadingProgress() {
        return loadingProgress.get();
    }

    public boolean isKeywordLoaded(String keyword) {
        // Checks templates in memory, so a keyword restored only into loadedKeywords reports
        // false.
        return templates.containsKey(keyword);
    }

    public List<String> getLoadedKeywords() {
        // Returns a copy, so callers cannot change templates through it.
        return new ArrayList<>(templates.keySet());
    }

    public void setProgressCallback(LoadProgressCallback callback) {
        this.progressCallback = callback;
    }

    /**
     * Removes this keyword's cache files, timestamp and persisted name, but leaves its in-memory
     * templates, so matching still uses them.
     */
    public void clearCache(String keyword) {
        File keywordCacheDir = new File(cacheDir, keyword);
        if (keywordCacheDir.exists()) {
            File[] files = keywordCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            keywordCacheDir.delete();
        }

        String cacheKey = "cache_time_" + keyword;
        prefs.edit().remove(cacheKey).apply();
        loadedKeywords.remove(keyword);
        prefs.edit().putStringSet("loaded_keywords", loadedKeywords).apply();
    }

    public void clearAllCache() {
        if (cacheDir.exists()) {
            deleteRecursively(cacheDir);
        }
        // clear() wipes every timestamp and the saved keyword set at once.
        prefs.edit().clear().apply();
        loadedKeywords.clear();
        templates.clear();
    }

    /**
     * Deletes depth-first, because a directory can only be removed once empty.
     */
    public static void deleteRecursively(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                } else {
                    f.delete();
                }
            }
        }
        file.delete();
    }
}
