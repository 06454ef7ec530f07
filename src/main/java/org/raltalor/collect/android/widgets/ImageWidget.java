/*
 * Holds an image answer as a bare file name resolved against the folder of the current form
 * instance. Both buttons mark this question as waiting for data and start an outside activity; the
 * capture button tells the camera to write to a fixed temporary path. The hosting activity later
 * hands a File to setBinaryData, which soft-deletes any previous image and keeps only the new
 * file's name. It then redraws a preview downsampled against the screen width. The answer is that
 * name, or null.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.ImageUtils;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;

/**
 * Image answer, taken with the camera (request 1) or chosen from the gallery (request 7). The
 * answer is the image's file name in the instance folder.
 */
public class ImageWidget extends QuestionWidget implements IBinaryWidget {

    private static final int CAPTURE_IMAGE_BUTTON_TAG = 9999998;
    private static final int CHOOSE_IMAGE_BUTTON_TAG = 9999999;

    /**
     * This is a public field, unlike the capture button, which is kept only as a local.
     */
    public Button mChooseButton;
    private final ImageView mImageView;
    /**
     * Holds a file name only, not a path; null means unanswered and hides the preview.
     */
    private String mBinaryName;

    public ImageWidget(final Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mBinaryName = prompt.getAnswerText();
        boolean disabled = isDisabled();

        Button captureButton = new Button(context);
        captureButton.setTag(CAPTURE_IMAGE_BUTTON_TAG);
        captureButton.setText(context.getString(R.string.capture_image));
        captureButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        captureButton.setEnabled(!disabled);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is told to write to the fixed temporary path, not into the instance
                // folder.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Collect.TMPFILE_PATH)));
                startForResult(intent, 1);
            }
        });

        mChooseButton = new Button(context);
        mChooseButton.setTag(CHOOSE_IMAGE_BUTTON_TAG);
        mChooseButton.setText(context.getString(R.string.choose_image_label));
        mChooseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mChooseButton.setEnabled(!disabled);
        mChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image MIME type can be picked.
                intent.setType("image/*");
                startForResult(intent, 7);
            }
        });

        mImageView = new ImageView(context);
        mImageView.setAdjustViewBounds(true);
        addView(captureButton, mLayout);
        addView(mChooseButton, mLayout);
        addView(mImageView, mLayout);
        showImage();
    }

    private void startForResult(Intent intent, int requestCode) {
        // The question is marked waiting before launch; if no activity handles the intent, the
        // mark is cleared so no widget claims a result, and no message is shown.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        try {
            ((Activity) getContext()).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Collect.getInstance().getFormController().setIndexWaitingForData(null);
        }
    }

    private void showImage() {
        // With no answer, the preview is hidden rather than left showing an old bitmap.
        if (mBinaryName == null) {
            mImageView.setVisibility(View.GONE);
            return;
        }
        File image = new File(instanceFolder(), mBinaryName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        int side = getResources().getDisplayMetrics().widthPixels;
        // ImageUtils computes the downsampling against a square as wide as the screen. A missing
        // or undecodable file leaves outWidth at zero or below, so the factor stays 1 and the
        // second decode yields null.
        options.inSampleSize = options.outWidth > 0 ? ImageUtils.calculateInSampleSize(options, side, side) : 1;
        options.inJustDecodeBounds = false;
        mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath(), options));
        mImageView.setVisibility(View.VISIBLE);
    }

    static File instanceFolder() {
        // The instance folder is the parent of the instance file, and answer names are resolved
        // against it.
        return Collect.getInstance().getFormController().getInstancePath().getParentFile();
    }

    @Override
    public IAnswerData getAnswer() {
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }

    /**
     * The replaced image is deleted only when the form is saved.
     */
    @Override
    public void clearAnswer() {
        if (mBinaryName != null) {
            // The old file is marked by absolute path before the name is dropped, because
            // afterwards the path could not be rebuilt.
            MediaSoftDeleter.getInstance().markLastFile(new File(instanceFolder(), mBinaryName).getAbsolutePath());
        }
        mBinaryName = null;
        showImage();
    }

    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void setBinaryData(Object answer) {
        // clearAnswer runs first so the previous image is marked before its name is overwritten.
        clearAnswer();
        // The argument must be a File. showImage looks the name up in the instance folder, so a
        // File stored elsewhere would show no preview.
        mBinaryName = ((File) answer).getName();
        showImage();
    }

    @Override
    public boolean isWaitingForBinaryData() {
        // When nothing is waiting, the stored index is null and this returns false.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }
}
