/*
 * Lets the user draw a signature in a dialog and keeps the answer as the name of the saved image
 * file. Saving paints the strokes onto a white bitmap and writes it as a JPEG to
 * Collect.TMPFILE_PATH. It then records this question's index as the one waiting for data and
 * hands the form entry screen result 14. isWaitingForBinaryData is true for this widget while that
 * index is recorded, and setBinaryData takes the delivered file, replacing the old name and
 * refreshing the preview. The preview is decoded from the file of that name in
 * ImageWidget.instanceFolder().
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Signature answer: the signature is drawn in a dialog, written to {@link Collect#TMPFILE_PATH}
 * and handed to the form as the result of request 14. The answer is the image's file name in the
 * instance folder.
 */
public class SignatureWidget extends QuestionWidget implements IBinaryWidget {

    private final Button mSignButton;
    private final ImageView mImageView;
    /**
     * File name relative to the instance folder, or null when unsigned; it is the answer itself.
     */
    private String mBinaryName;

    public SignatureWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mBinaryName = prompt.getAnswerText();
        mSignButton = new Button(context);
        mSignButton.setText(context.getString(R.string.sign_button));
        mSignButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        mSignButton.setEnabled(!isDisabled());
        mSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signButtonClick();
            }
        });
        mImageView = new ImageView(context);
        mImageView.setAdjustViewBounds(true);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewClick();
            }
        });
        addView(mSignButton, mLayout);
        addView(mImageView, mLayout);
        // Hides the image view right away for an unanswered question.
        showImage();
    }

    private void showImage() {
        if (mBinaryName == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setImageBitmap(BitmapFactory.decodeFile(new File(ImageWidget.instanceFolder(), mBinaryName).getAbsolutePath()));
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    public Button getSignButton() {
        return mSignButton;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Opens the drawing dialog.
     */
    public void signButtonClick() {
        // Each click builds a fresh dialog and an empty drawing view, so strokes are never kept
        // between dialogs.
        final Dialog dialog = new Dialog(getContext());
        final SignatureView signatureView = new SignatureView(getContext());
        Button saveButton = new Button(getContext());
        saveButton.setText(getContext().getString(R.string.save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed even when writing the file fails.
                saveSignature(signatureView);
                dialog.dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The drawing area is 240 dp converted to pixels, so on a display with density 2 it is 480
        // pixels high.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        layout.addView(signatureView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        layout.addView(saveButton);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * A click on the signature draws it again.
     */
    public void imageViewClick() {
        // The image stays clickable on a disabled question, so the check is made here.
        if (!isDisabled()) {
            signButtonClick();
        }
    }

    private void saveSignature(SignatureView signatureView) {
        // Bitmap.createBitmap rejects a zero size, so a view with no measured size still yields a
        // 1 by 1 image.
        int width = Math.max(1, signatureView.getWidth());
        int height = Math.max(1, signatureView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // draw paints the view's white background, then onDraw adds the strokes on top.
        signatureView.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(Collect.TMPFILE_PATH)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            TaroLoggerManager.getLogger().logException(SignatureWidget.class.getSimpleName(), e);
            // On failure nothing is delivered and the previous answer stays.
            return;
        }
        // The index must be recorded before the result is delivered, so the widget already reports
        // waiting when the data arrives.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        ((FormEntryActivity) getContext()).deliverResult(14, Activity.RESULT_OK, null);
    }

    @Override
    public IAnswerData getAnswer() {
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }

    /**
     * The replaced signature is deleted only when the form is saved.
     */
    @Override
    public void clearAnswer() {
        if (mBinaryName != null) {
            MediaSoftDeleter.getInstance().markLastFile(new File(ImageWidget.instanceFolder(), mBinaryName).getAbsolutePath());
        }
        mBinaryName = null;
        showImage();
    }

    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void setBinaryData(Object answer) {
        // Clearing first hands the previous signature's file to MediaSoftDeleter before its name
        // is replaced.
        clearAnswer();
        // Only the file name is kept, so the preview shows only if the file is in the instance
        // folder.
        mBinaryName = ((File) answer).getName();
        showImage();
    }

    @Override
    public boolean isWaitingForBinaryData() {
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    /**
     * Draws the finger's strokes.
     */
    private static final class SignatureView extends View {

        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch down starts a new stroke, and every other action, including the lift,
            // extends it. Separate pen strokes are therefore not joined.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else {
                mPath.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true keeps the rest of the gesture's events coming to this view.
            return true;
        }
    }
}
