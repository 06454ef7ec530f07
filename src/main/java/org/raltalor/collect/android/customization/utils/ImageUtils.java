package org.raltalor.collect.android.customization.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Provides methods to manipulate bitmaps and drawables.
 *
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    public static final long MAX_PHOTO_SIZE = 5242880L;

    /**
     * Holds the resolution limits used when scaling images. Which side the long side limit applies to
     * is chosen by {@link ResolutionLimits.ImageOrientation}.
     */
    private static final class ResolutionLimits {
        /**
         * Longest side, in pixels, that photos are scaled down to.
         */
        public static final int MAX_LONG_SIDE_LIMIT = 640;
        /**
         * Pixel count that the first decode must fit within before any matrix scaling is applied.
         */
        private static final int MAX_PIXELS = 1200000;
        /**
         * Signature images are always stretched to exactly this width and the height below,
         * whatever the source aspect ratio.
         */
        private static final int SIGNATURE_WIDTH_LIMIT = 445;
        private static final int SIGNATURE_HEIGHT_LIMIT = 240;

        /**
         * Returns the image orientation by image's <code>width</code> and <code>height</code>.
         *
         * @return {@link ImageOrientation#LANDSCAPE} if <code>width >= height</code>,
         * {@link ImageOrientation#PORTRAIT} otherwise.
         */
        public static ImageOrientation getImageOrientation(int width, int height) {
            // A square image counts as landscape, so its width is the side that gets limited.
            return width >= height ?
                    ImageOrientation.LANDSCAPE:
                    ImageOrientation.PORTRAIT;
        }

        /**
         * Image orientation types.
         *
         */
        private enum ImageOrientation {
            PORTRAIT,
            LANDSCAPE
        }
    }

    protected ImageUtils() {
    }

    /**
     * Convenience overload that takes a path and discards the result flag.
     */
    public static void resizeAndRotateImage(String imageFilePath) {
        resizeAndRotateImage(new File(imageFilePath));
    }

    /**
     * Scale the image down to max 640px at its longest side. Also rotate the image to an appropriate orientation base on the EXIF data inside the image file.
     *
     * @param pImageFile
     *            The original image.
     *
     * @return Did the image need to be resized and rotated.
     */
    public static boolean resizeAndRotateImage(File pImageFile) {
        // Set when the image was scaled, rotated or both; the file is rewritten only when it ends
        // up true.
        boolean isScaled = false;

        Matrix matrix = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        // Set automatically garbage collected
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(pImageFile);
            BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options);

            // The original dimensions are kept because the later decode overwrites outWidth and
            // outHeight with the sampled size.
            int originalImageWidth = options.outWidth;
            int originalImageHeight = options.outHeight;

            // Calculate appropriate resizing options
            final ResolutionLimits.ImageOrientation imageOrientation = ResolutionLimits.getImageOrientation(originalImageWidth, originalImageHeight);

            // Basic inSampleSize calculation: double the factor until the decoded image fits the pixel limit
            int scaleFactor;
            // Doubles the sample size until the sampled pixel count is within MAX_PIXELS. Example:
            // 4000x3000 is 12,000,000 pixels; a factor of 2 gives 3,000,000, which is still too
            // many, and 4 gives 750,000, so the factor is 4.
            for (scaleFactor = 1; options.outWidth * options.outHeight * (1D / Math.pow(scaleFactor, 2D)) > ResolutionLimits.MAX_PIXELS; scaleFactor *= 2) {
            }

            // The sample size must be set and bounds-only mode switched off before the real
            // decode.
            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;

            Bitmap sourceImage = BitmapFactory.decodeStream(inputStream, null, options);
            Bitmap destinationImage;

            FileOutputStream outputStream = null;

            switch (imageOrientation) {
                case LANDSCAPE: {
                    // The check uses the original width, but the scale is computed from the
                    // decoded width. Example: original 4000, decoded 1000, scale 640/1000 = 0.64.
                    isScaled = processLandscapeImage(originalImageWidth, options.outWidth, matrix);
                }
                break;
                case PORTRAIT: {
                    isScaled = processPortraitImage(originalImageHeight, options.outHeight, matrix);
                }
                break;
                default:
                    break;
            }

            // Process rotating
            isScaled |= processRotating(pImageFile, matrix);

            if (isScaled) {
                // Resize image's resolution
                destinationImage = Bitmap.createBitmap(sourceImage, 0, 0, options.outWidth, options.outHeight, matrix, true);

                try {
                    // Overwrites the original file in place with quality-100 JPEG data.
                    outputStream = new FileOutputStream(pImageFile);
                    destinationImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } finally {
                    // Both bitmaps are recycled and both streams closed even if compression
                    // throws.
                    if (sourceImage != null) {
                        sourceImage.recycle();
                    }
                    if (destinationImage != null) {
                        destinationImage.recycle();
                    }

                    inputStream.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } else {
                inputStream.close();
            }
        } catch (IOException e) {
            // I/O errors are only logged; the method then returns whatever isScaled held at that
            // point.
            TaroLoggerManager.getLogger().error(TAG, e.toString());
        }

        return isScaled;
    }

    /**
     * Scales a landscape image so that its width becomes the long side limit, if the original is wider.
     */
    private static boolean processLandscapeImage(int originalImageWidth, int scaledImageWidth, Matrix matrix) {
        boolean isScaled = false;

        if (originalImageWidth > ResolutionLimits.MAX_LONG_SIDE_LIMIT) {
            float newResolutionScale = (float) ResolutionLimits.MAX_LONG_SIDE_LIMIT / scaledImageWidth;
            matrix.preScale(newResolutionScale, newResolutionScale);
            isScaled = true;
        }

        return isScaled;
    }

    /**
     * Scales a portrait image so that its height becomes the long side limit, if the original is taller.
     */
    private static boolean processPortraitImage(int originalImageHeight, int scaledImageHeight, Matrix matrix) {
        boolean isScaled = false;

        if (originalImageHeight > ResolutionLimits.MAX_LONG_SIDE_LIMIT) {
            // Same rule as the landscape case, applied to the height.
            float newResolutionScale = (float) ResolutionLimits.MAX_LONG_SIDE_LIMIT / scaledImageHeight;
            matrix.preScale(newResolutionScale, newResolutionScale);
            isScaled = true;
        }

        return isScaled;
    }

    /**
     * Adds the rotation stored in the image's EXIF data to the matrix.
     */
    private static boolean processRotating(File pImageFile, Matrix matrix) {
        boolean isRotated = false;

        int rotateDegree = determineRotateDegree(pImageFile);
        // Zero means no EXIF rotation, or that the EXIF data could not be read.
        if (rotateDegree > 0) {
            matrix.postRotate(rotateDegree);
            isRotated = true;
        }

        return isRotated;
    }

    /**
     * Replaces the file with a JPEG of fixed size SIGNATURE_WIDTH_LIMIT by SIGNATURE_HEIGHT_LIMIT.
     * Errors are only logged.
     */
    public static void resizeSignatureImage(String imageFilePath) {
        File pImageFile = new File(imageFilePath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Set automatically garbage collected
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;

        FileInputStream inputStream;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(pImageFile);

            Bitmap sourceImage = BitmapFactory.decodeStream(inputStream, null, options);
            Bitmap destinationImage = Bitmap.createScaledBitmap(sourceImage,
                    ResolutionLimits.SIGNATURE_WIDTH_LIMIT, ResolutionLimits.SIGNATURE_HEIGHT_LIMIT, true);

            try {
                outputStream = new FileOutputStream(pImageFile);
                destinationImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                if (sourceImage != null) {
                    sourceImage.recycle();
                }

                if (destinationImage != null) {
                    destinationImage.recycle();
                }

                inputStream.close();

                if (outputStream != null) {
                    outputStream.close();
                }
            }

        } catch (IOException e) {
            TaroLoggerManager.getLogger().error(TAG, e.toString());
        }

    }

    /**
     * Reads the EXIF orientation of the image and returns the clockwise rotation in degrees.
     */
    private static int determineRotateDegree(File pImageFile) {
        // Stays 0 for normal orientation, unhandled orientations such as flips, and read errors.
        int rotateDegree = 0;

        try {
            ExifInterface exif = new ExifInterface(pImageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateDegree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            TaroLoggerManager.getLogger().error(TAG, e.toString());
        }

        return rotateDegree;
    }

    public static void unbindDrawablesAndHideKeyboard(View view, Context context) {
        // Hiding the keyboard needs a window token, so that step is skipped for detached views.
        if (view.getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        unbindDrawablesFromView(view);
    }

    /**
     * Detaches background drawables from the view and all its children and removes the children
     * of every group that isn't an {@link AdapterView}.
     */
    public static void unbindDrawablesFromView(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback stops the drawable from holding a reference back to the view.
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawablesFromView(viewGroup.getChildAt(i));
            }

            // Removing views from an AdapterView throws, so its children are left in place.
            if (!(view instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }
        }
    }

    public static Bitmap decodeBitmapFromResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Read the dimensions first to calculate the sample size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Example: a 2000x1000 resource requested at 500x500 gives ratios of 2 for height and 4
        // for width, so the sample size is 2.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Sample size 1 means the image is decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the smaller ratio so that both sides stay at least as large as requested
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Blocks the calling thread for about one second after requesting collection.
     */
    public static void runGarbageCollector() {
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            TaroLoggerManager.getLogger().error(TAG, e.toString());
        }
    }
}
