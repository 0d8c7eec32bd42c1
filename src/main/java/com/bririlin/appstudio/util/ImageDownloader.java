/*
 * Loads a bitmap into an ImageView in the background, trying a list of URLs in order. Each attempt
 * is a BitmapRetrievalTask stored as the view's tag. The tag marks which task owns the view, so
 * results of replaced tasks are dropped and a repeat request for the same first URL starts nothing
 * new. A task looks for a cached file first, otherwise downloads into the cache dir, and decodes
 * lazily with memory-saving options. When an attempt fails and URLs remain, the next one is tried
 * before the progress of a CustomizedImageView is hidden.
 */
package com.bririlin.appstudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.view.CustomizedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A basic image downloader. Not smart by any means.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /**
     * Starts at the first URL; cancelPotentialDownload skips the request if the view is already
     * loading that same first URL.
     */
    public void download(ImageView imageView, String... imageUrls) {

        retrieveImage(imageView, 0, false, imageUrls);
    }

    /**
     * With forceDownload true a new task is always started and tagged; a running task is not
     * cancelled, but its result is ignored once the tag no longer points to it.
     */
    public void download(ImageView imageView, boolean forceDownload, String... imageUrls) {
        retrieveImage(imageView, 0, forceDownload, imageUrls);
    }

    class BitmapRetrievalTask extends AsyncTaskCompat<Void, Void, BitmapLoaderResult> {
        private static final String IMAGE_FILE_PREFIX = "pr_image_";
        private static final int IO_BUFFER_SIZE = 4 * 1024;
        /**
         * Weak so that a pending task does not keep a discarded view alive; onPostExecute changes
         * nothing once the view has been collected.
         */
        protected final WeakReference<ImageView> imageViewReference;

        private int index;
        private String[] urls;

        public BitmapRetrievalTask(ImageView imageView, int index, String... urls) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.index = index;
            this.urls = urls;
        }

        public String getBaseUrl() {
            return urls[0];
        }

        public String getCurrentUrl() {
            return urls[index];
        }

        /**
         * Keyed on urls[0] only, so every fallback URL of one request reads and writes the same
         * file, named "pr_image_" plus the String hash, which may be negative.
         */
        private String getCacheFilename() {
            return IMAGE_FILE_PREFIX + getBaseUrl().hashCode();
        }

        /**
         * Checks the cache to determine if the image exists before making a request.
         */
        @Override
        protected BitmapLoaderResult doInBackground(Void... params) {
            // The cache is tried first; a download happens only when there is no cached result or
            // the cached file decodes to null.
            BitmapLoaderResult bm = retrieveBitmap();
            if (bm == null || bm.bitmap() == null) {
                bm = downloadBitmap();
                // A downloaded file that fails to decode becomes null, which is the value the
                // retry logic in retrieveImage tests for.
                if (bm != null && bm.bitmap() == null) {
                    bm = null;
                }
            }

            return bm;
        }

        private BitmapLoaderResult retrieveBitmap() {
            BitmapLoaderResult bitmapLoaderResult = null;
            String cacheKey = getCacheFilename();
            FileCacheManager fileCacheManager = AppStudioCore.getInstance().getFileCacheManager();

            try {
                // A null or missing file leaves the result null, and so does any exception, which
                // is only logged.
                final File cacheFile = fileCacheManager.getCachedFile(cacheKey);
                // The loader result decodes lazily, so a file that exists but does not decode
                // still counts as a hit here; doInBackground decodes it before accepting it.
                if (cacheFile != null && cacheFile.exists()) {
                    bitmapLoaderResult = loadBitmap(new BitmapLoaderCommand() {
                        @Override
                        public BitmapLoaderResult loadBitmap(BitmapFactory.Options opts) {
                            return new BitmapLoaderResult() {

                                @Override
                                public Bitmap bitmap() {
                                    Bitmap bitmap;
                                    try {
                                        // bitmap() decodes the file on every call, so the file is
                                        // decoded once in doInBackground and again in
                                        // onPostExecute.
                                        bitmap = BitmapFactory.decodeFile(cacheFile
                                                .getAbsolutePath(), opts);
                                    } catch (Throwable tw) {
                                        Log.w(TAG, "retrieveBitmap " + tw);
                                        bitmap = null;
                                    }

                                    return bitmap;
                                }

                                @Override
                                public long size() {
                                    // Reports the file's length in bytes, not the decoded bitmap's
                                    // memory size.
                                    return cacheFile.length();
                                }
                            };
                        }
                    });
                }
            } catch (Exception e) {
                Log.w(TAG, "An error occurred trying to read from the image cache.", e);
            }
            return bitmapLoaderResult;
        }

        private BitmapLoaderResult downloadBitmap() {
            final String currentUrl = getCurrentUrl();
            HttpURLConnection urlConnection = null;
            BitmapLoaderResult cachedVersion = null;
            try {
                URL url = new URL(currentUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                String userAgent = AppStudioCore.getInstance().getUserAgent();
                // Four-second connect and read timeouts limit how long one URL can hold up the
                // move to the next one.
                urlConnection.setReadTimeout(4000);
                urlConnection.setConnectTimeout(4000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("User-Agent", userAgent);
                
                int responseCode = urlConnection.getResponseCode();
                
                // Any status other than 200 returns null, so retrieveImage can try the next URL;
                // the outer finally still disconnects.
                if (responseCode != 200) {
                	Log.v(TAG, "Code " + responseCode + " while retrieving bitmap from " + url);
                	return null;
                }
                
                InputStream responseStream = urlConnection.getInputStream();
                if (responseStream == null) return null;
                
                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    inputStream = urlConnection.getInputStream();
                    File cacheDir = AppStudioCore.getAppContext().getCacheDir();
                    // Written under the app cache dir with the shared cache name, replacing any
                    // earlier file for the same first URL.
                    final File cacheFile = new File(cacheDir, getCacheFilename());

                    outputStream = new FileOutputStream(cacheFile);

                    // copy does not flush, hence the flush that follows. The lazy result built
                    // next reads the file only later, after the finally below has closed both
                    // streams.
                    copy(inputStream, outputStream);
                    outputStream.flush();

                    cachedVersion = loadBitmap(new BitmapLoaderCommand() {
                        @Override
                        public BitmapLoaderResult loadBitmap(BitmapFactory.Options opts) {
                            return new BitmapLoaderResult() {

                                @Override
                                public Bitmap bitmap() {
                                    Bitmap bitmap;
                                    try {
                                        bitmap = BitmapFactory.decodeFile(cacheFile
                                                .getAbsolutePath(), opts);
                                    } catch (Throwable tw) {
                                        Log.w(TAG, "BitmapLoaderResult loadBitmap" + tw);
                                        bitmap = null;
                                    }
                                    return bitmap;
                                }

                                @Override
                                public long size() {
                                    return cacheFile.length();
                                }
                            };
                        }
                    });
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (Exception e) {
                // Any URL or I/O error yields null, which the retry path treats the same as a
                // failed decode.
                Log.w(TAG, "Failed to Download the image.", e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return cachedVersion;
        }

        private BitmapLoaderResult loadBitmap(BitmapLoaderCommand bitmapLoader) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            BitmapLoaderResult result = null;

            // setup the purgeable flag.
            opts.inPurgeable = true;
            // ARGB_4444 uses 2 bytes per pixel, so a 200x100 image needs 40,000 bytes instead of
            // 80,000 with ARGB_8888.
            opts.inInputShareable = true;
            // setup the desired configuration, 4444 uses less memory per pixel.
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;

            try {
                // The command only builds the lazy result, so this catch covers just that step;
                // decode errors come later inside bitmap(), which catches its own Throwable.
                result = bitmapLoader.loadBitmap(opts);
            } catch (OutOfMemoryError e) {
                Log.w("Failed to decode bitmap: ", e.getMessage());
            }

            return result;
        }

        /**
         * Once the image is retrieved, we look up a reference to the source iv. If we don't find
         * it (could have been garbage collected), nothing is applied. If we get it, we compare our
         * task to the one associated with it, and if the tasks match, then we apply the result.
         * If no bitmap could be loaded, the progress of a CustomizedImageView is hidden.
         */
        @Override
        protected void onPostExecute(BitmapLoaderResult bitmapLoaderResult) {
            Bitmap bitmap = null;
            // A cancelled task applies no bitmap and takes the failure branch, which touches the
            // view only if the view is still tagged with this task.
            if (isCancelled()) {
                bitmapLoaderResult = null;
            }

            if (bitmapLoaderResult != null) {
                bitmap = bitmapLoaderResult.bitmap();
            }

            if (bitmap != null) {
                ImageView iv = imageViewReference.get();

                if (iv != null) {
                    BitmapRetrievalTask currentTask = (BitmapRetrievalTask) iv.getTag();

                    // Comparing by identity with the tag drops results from a task that a newer
                    // request for this view has replaced.
                    if (BitmapRetrievalTask.this == currentTask) {
                        iv.setImageBitmap(bitmap);
                    }
                }

                return;
            } else {
                // If we aren't able to load anything, then hide the progress
                ImageView iv = imageViewReference.get();
                if (iv instanceof CustomizedImageView) {
                    final CustomizedImageView civ = (CustomizedImageView) iv;
                    BitmapRetrievalTask bitmapRetrievalTask = (BitmapRetrievalTask) iv.getTag();
                    if (BitmapRetrievalTask.this == bitmapRetrievalTask) {
                        civ.setProgressVisibility(View.GONE);
                    }
                }
                // Clearing the tag lets a later request for the same URL start a new task, since
                // cancelPotentialDownload then finds no task; a tag owned by another task is left
                // alone.
                if (iv != null && iv.getTag() == BitmapRetrievalTask.this) {
                    iv.setTag(null);
                }
            }
        }

        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] bytes = new byte[IO_BUFFER_SIZE];
            int count;
            while ((count = in.read(bytes)) != -1) {
                out.write(bytes, 0, count);
            }
        }
    }

    private void retrieveImage(ImageView imageView, int index, boolean forceDownload,
            String... imageUrls) {
        if (imageUrls == null) {
            return;
        }

        // Unless forced, a task starts only when the view has no task already loading this URL.
        if (forceDownload || cancelPotentialDownload(imageUrls[index], imageView)) {
            BitmapRetrievalTask task = new BitmapRetrievalTask(imageView, index, imageUrls) {
                @Override
                protected void onPostExecute(BitmapLoaderResult bitmapLoaderResult) {

                    boolean retried = false;
                    if (!isCancelled()) {
                        // Example with three URLs: a null result at index 0 or 1 starts a task for
                        // the next index on the same view. A null at index 2, which is length - 1,
                        // falls through to the base handling, which hides progress and clears the
                        // tag.
                        if (bitmapLoaderResult == null && index < (imageUrls.length - 1)) {
                            ImageView imageView = imageViewReference.get();
                            if (imageView != null) {
                                BitmapRetrievalTask bitmapRetrievalTask = (BitmapRetrievalTask) imageView
                                        .getTag();
                                // Only the task that still owns the view retries, so a view since
                                // given another image is not pulled back to this task's fallback
                                // URLs.
                                if (this == bitmapRetrievalTask) {
                                    retried = true;
                                    retrieveImage(imageView, index + 1, false, imageUrls);
                                }
                            }
                        }
                    }

                    // super is skipped after a retry, so progress stays visible and the tag, which
                    // now holds the new task, is not cleared.
                    if (!retried) {
                        super.onPostExecute(bitmapLoaderResult);
                    }
                }
            };

            // Tagging makes this task the view's owner, so the results of earlier tasks for this
            // view are then ignored.
            imageView.setTag(task);
            try {
                // A failure to execute is only logged, and the tag stays set.
                task.executeOnExecutor(AppStudioCore.getInstance().getIssueImageExecutor());
            } catch (Exception e) {
                Log.w(TAG, "Failed to execute an image retrieval task: " + e);
            }
        }
    }

    /**
     * If the iv already has a task downloading for this Url, returns false so no new task is
     * started. If the task was for a different Url, then cancel it and return true.
     */
    private static boolean cancelPotentialDownload(String url, ImageView iv) {

        BitmapRetrievalTask bitmapRetrievalTask = null;

        if (iv != null) {
            bitmapRetrievalTask = (BitmapRetrievalTask) iv.getTag();
        }

        if (bitmapRetrievalTask != null) {
            String bitmapUrl = bitmapRetrievalTask.getBaseUrl();
            // Example: a task whose first URL is "a" is kept and false is returned when url is
            // "a"; for url "b", cancel(true) is called on it and true is returned.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapRetrievalTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Lets loadBitmap build the decode options once and pass them to either the cache path or the
     * download path, which build the result.
     */
    interface BitmapLoaderCommand {
        BitmapLoaderResult loadBitmap(BitmapFactory.Options options);
    }

    /**
     * Results decode their file each time bitmap() is called; size() is the file length in bytes.
     */
    interface BitmapLoaderResult {

        Bitmap bitmap();

        long size();

    }
}
