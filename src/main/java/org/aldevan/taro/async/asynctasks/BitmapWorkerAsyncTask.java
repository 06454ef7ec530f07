/*
 * Decodes on a background thread, then sets the view and calls the listener on the main thread, in
 * that order. The target size is read from the screen when the task is built, not from the view.
 * The view is held weakly, so a task that outlives its screen does not keep the view alive.
 */
package org.aldevan.taro.async.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.utilities.ImageUtils;

/**
 * Decodes an image file, sampled down to the display size, and shows it in the image view. The
 * listener is told in every case, with the bitmap or null when the file could not be decoded.
 */
public class BitmapWorkerAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private final AsyncTaskListener mListener;
    private final WeakReference<ImageView> mImageViewReference;
    private final int mRequiredWidth;
    private final int mRequiredHeight;

    public BitmapWorkerAsyncTask(AsyncTaskListener listener, ImageView imageView) {
        mListener = listener;
        mImageViewReference = new WeakReference<>(imageView);
        // Read on the calling thread, so the view must already have resources when the task is
        // built.
        DisplayMetrics displayMetrics = imageView.getResources().getDisplayMetrics();
        mRequiredWidth = displayMetrics.widthPixels;
        mRequiredHeight = displayMetrics.heightPixels;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String imagePath = params[0];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills the options' outWidth and
        // outHeight and returns no bitmap, so the file is read twice.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = ImageUtils.calculateInSampleSize(options, mRequiredWidth, mRequiredHeight);
        options.inJustDecodeBounds = false;
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageViewReference.get();
        // A collected view is skipped, but the listener below is still called.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        mListener.onTaskCompleted(bitmap);
    }
}
