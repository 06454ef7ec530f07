/*
 * Carries the settings for a custom dialog as one serializable value: texts, list entries, button
 * actions, and visibility and cancel flags. Callers fill the nested Builder through chained
 * setters and then call build(). The constructor copies every builder field into the bundle once.
 * After that the bundle exposes only getters, so its own fields never change. Builder defaults
 * matter: a dialog starts cancelable, both buttons are hidden, and the message is plain text
 * unless HTML formatting is requested. Some setters change more than one field, so the order of
 * setter calls can change the result.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;
import java.util.ArrayList;

import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.dtos.TaroListViewItemDto;

public class CustomDialogBundle implements Serializable {

    private int mDialogId;
    private String mDialogTag;
    private String mTitleText;
    private String mMessageText;
    private String mEditTextMessage;
    private String mEditTextMessageNoKeyboard;
    private boolean mProgressBar;
    private boolean mCancelable;
    private ArrayList<TaroListViewItemDto> mListContent;
    private CustomTaroDialogFragment.Action mListAction;
    private CustomTaroDialogFragment.Action mLeftButtonAction;
    private String mLeftButtonText;
    private boolean mLeftButtonVisible;
    private CustomTaroDialogFragment.Action mRightButtonAction;
    private String mRightButtonText;
    private boolean mRightButtonVisible;
    private CustomTaroDialogFragment.Action mOnBackKeyAction;
    private boolean mHtmlFormatMessageText;
    private String mUrl;

    /**
     * Assigns each builder field directly. Setter calls made on the builder after build() do not
     * reach a bundle that already exists. The list content is different: only its reference is
     * copied, so changes made later to that same list object show up here.
     */
    public CustomDialogBundle(Builder builder) {
        mDialogId = builder.mDialogId;
        mDialogTag = builder.mDialogTag;
        mTitleText = builder.mTitleText;
        mMessageText = builder.mMessageText;
        mEditTextMessage = builder.mEditTextMessage;
        mEditTextMessageNoKeyboard = builder.mEditTextMessageNoKeyboard;
        mProgressBar = builder.mProgressBar;
        mCancelable = builder.mCancelable;
        mListContent = builder.mListContent;
        mListAction = builder.mListAction;
        mLeftButtonAction = builder.mLeftButtonAction;
        mLeftButtonText = builder.mLeftButtonText;
        mLeftButtonVisible = builder.mLeftButtonVisible;
        mRightButtonAction = builder.mRightButtonAction;
        mRightButtonText = builder.mRightButtonText;
        mRightButtonVisible = builder.mRightButtonVisible;
        mOnBackKeyAction = builder.mOnBackKeyAction;
        mHtmlFormatMessageText = builder.mHtmlFormatMessageText;
        mUrl = builder.mUrl;
    }

    public int getDialogId() {
        return mDialogId;
    }

    public String getDialogTag() {
        return mDialogTag;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public String getEditTextMessage() {
        return mEditTextMessage;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getEditTextMessageNoKeyboard() {
        return mEditTextMessageNoKeyboard;
    }

    public boolean isProgressBar() {
        return mProgressBar;
    }

    /**
     * This is false after the builder's setProgressBar(true), unless setCancelable(true) was
     * called after it.
     */
    public boolean isCancelable() {
        return mCancelable;
    }

    public ArrayList<TaroListViewItemDto> getListContent() {
        return mListContent;
    }

    public CustomTaroDialogFragment.Action getListAction() {
        return mListAction;
    }

    public CustomTaroDialogFragment.Action getLeftButtonAction() {
        return mLeftButtonAction;
    }

    public String getLeftButtonText() {
        return mLeftButtonText;
    }

    public boolean isLeftButtonVisible() {
        return mLeftButtonVisible;
    }

    public CustomTaroDialogFragment.Action getRightButtonAction() {
        return mRightButtonAction;
    }

    public String getRightButtonText() {
        return mRightButtonText;
    }

    public boolean isRightButtonVisible() {
        return mRightButtonVisible;
    }

    public CustomTaroDialogFragment.Action getOnBackKeyAction() {
        return mOnBackKeyAction;
    }

    /**
     * This is true only when the last message setter called was setMessageText(text, true).
     */
    public boolean isHtmlFormatMessageText() {
        return mHtmlFormatMessageText;
    }


    public static class Builder {

        private int mDialogId;
        private String mDialogTag;
        private String mTitleText;
        private String mMessageText;
        private String mEditTextMessage;
        private String mEditTextMessageNoKeyboard;
        private boolean mProgressBar;
        /**
         * Defaults to true, so a dialog stays cancelable unless setProgressBar(true) or
         * setCancelable(false) turns this off.
         */
        private boolean mCancelable = true;
        private ArrayList<TaroListViewItemDto> mListContent;
        private CustomTaroDialogFragment.Action mListAction;
        private CustomTaroDialogFragment.Action mLeftButtonAction;
        private String mLeftButtonText;
        /**
         * Defaults to false, so the left button stays hidden even when its text and action are
         * set.
         */
        private boolean mLeftButtonVisible;
        private CustomTaroDialogFragment.Action mRightButtonAction;
        private String mRightButtonText;
        /**
         * Defaults to false, so the right button stays hidden even when its text and action are
         * set.
         */
        private boolean mRightButtonVisible;
        private CustomTaroDialogFragment.Action mOnBackKeyAction;
        private boolean mHtmlFormatMessageText;
        private String mUrl;

        /**
         * Stores the id and tag exactly as given, with no checks. A null tag is passed on
         * unchanged to getDialogTag.
         */
        public Builder(int dialogId, String dialogTag) {
            mDialogId = dialogId;
            mDialogTag = dialogTag;
        }

        public Builder() {
            // Delegates to the two-argument constructor with a fixed id and tag. Every bundle
            // built from this constructor therefore shares the same id and tag.
            this(24, "customDialogTag");
        }


        public Builder setTitleText(String titleText) {
            this.mTitleText = titleText;
            return this;
        }

        public Builder setMessageText(String messageText) {
            // Always resets HTML formatting to false. Calling it after setMessageText(text, true)
            // turns formatting off again.
            return setMessageText(messageText, false);
        }

        public Builder setMessageText(String messageText, boolean htmlFormatting) {
            this.mMessageText = messageText;
            this.mHtmlFormatMessageText = htmlFormatting;
            return this;
        }

        public Builder setEditTextMessage(String editTextMessage) {
            this.mEditTextMessage = editTextMessage;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be part of a chain. It has to be
         * called as a separate statement before build().
         */
        public void setUrl(String url) {
            this.mUrl = url;
        }

        public Builder setEditTextMessageNoKeyboard(String editTextMessageNoKeyboard) {
            this.mEditTextMessageNoKeyboard = editTextMessageNoKeyboard;
            return this;
        }

        public Builder setProgressBar(boolean progressBar) {
            this.mProgressBar = progressBar;
            // Ties the cancel flag to the opposite of the progress flag. For example,
            // setProgressBar(true) then setCancelable(true) gives a cancelable dialog, while the
            // reverse order leaves it not cancelable.
            this.mCancelable = !progressBar;
            return this;
        }

        /**
         * Overwrites whatever setProgressBar set earlier, so whichever of the two is called last
         * wins.
         */
        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setListAction(CustomTaroDialogFragment.Action listAction) {
            this.mListAction = listAction;
            return this;
        }

        public Builder setListContent(ArrayList<TaroListViewItemDto> listContent) {
            this.mListContent = listContent;
            return this;
        }

        public Builder setLeftButtonAction(CustomTaroDialogFragment.Action leftButtonAction) {
            this.mLeftButtonAction = leftButtonAction;
            return this;
        }

        public Builder setLeftButtonText(String leftButtonText) {
            this.mLeftButtonText = leftButtonText;
            return this;
        }

        public Builder setLeftButtonVisible(boolean leftButtonVisible) {
            this.mLeftButtonVisible = leftButtonVisible;
            return this;
        }

        public Builder setRightButtonAction(CustomTaroDialogFragment.Action rightButtonAction) {
            this.mRightButtonAction = rightButtonAction;
            return this;
        }

        public Builder setRightButtonText(String rightButtonText) {
            this.mRightButtonText = rightButtonText;
            return this;
        }

        public Builder setRightButtonVisible(boolean rightButtonVisible) {
            this.mRightButtonVisible = rightButtonVisible;
            return this;
        }

        public Builder setOnBackKeyAction(CustomTaroDialogFragment.Action onBackKeyAction) {
            this.mOnBackKeyAction = onBackKeyAction;
            return this;
        }

        public CustomDialogBundle build() {
            // Creates a new bundle from the builder's current state on each call. The builder can
            // be changed and built again without touching bundles made earlier.
            return new CustomDialogBundle(this);
        }

    }

}
