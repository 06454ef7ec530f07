/*
 * Extends the dialog bundle with two error collections: a list of response errors and a set of
 * errors. ErrorBuilder adds setters for both on top of the base builder. Its build() override
 * passes the builder to this constructor, which lets the base constructor copy the shared settings
 * and then copies the two collections. Unlike the base fields, both collections can be replaced
 * after construction through their setters.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

public class CustomErrorDialogBundle extends CustomDialogBundle implements Serializable {

    private List<ResponseError> mResponseErrors;
    private Set<Error> mErrors;

    public CustomErrorDialogBundle(ErrorBuilder builder) {
        super(builder);
        this.mResponseErrors = builder.mResponseErrors;
        this.mErrors = builder.mErrors;
    }

    public List<ResponseError> getResponseErrors() {
        return mResponseErrors;
    }

    public void setResponseErrors(List<ResponseError> responseErrors) {
        this.mResponseErrors = responseErrors;
    }

    public Set<Error> getErrors() {
        return mErrors;
    }

    public void setErrors(Set<Error> errors) {
        this.mErrors = errors;
    }

    public static class ErrorBuilder extends CustomDialogBundle.Builder {

        private List<ResponseError> mResponseErrors;
        private Set<Error> mErrors;

        public ErrorBuilder(int dialogId, String dialogTag) {
            super(dialogId, dialogTag);
        }

        public ErrorBuilder setResponseErrors(List<ResponseError> errors) {
            this.mResponseErrors = errors;
            return this;
        }

        public ErrorBuilder setErrors(Set<Error> errors) {
            this.mErrors = errors;
            return this;
        }

        /**
         * Because build() is overridden, it returns an error bundle even when called through a
         * base Builder reference. That happens, for example, after an inherited setter that
         * returns Builder.
         */
        @Override
        public CustomErrorDialogBundle build() {
            return new CustomErrorDialogBundle(this);
        }

    }

}
