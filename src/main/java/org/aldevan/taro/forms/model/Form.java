/*
 * Immutable form entity with a version id, title and version number. Equality and hash code use
 * only the version id, so two Forms with the same id but different titles or numbers are equal.
 */
package org.aldevan.taro.forms.model;

/**
 * Represents a form entity
 */
public class Form {

    private final String mVersionId;
    private final String mTitle;
    private final int mVersionNumber;

    public Form(String versionId, String title, int versionNumber) {
        mVersionId = versionId;
        mTitle = title;
        mVersionNumber = versionNumber;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Form form = (Form) o;

        // mVersionId must be non-null, or equals and hashCode throw NullPointerException.
        return mVersionId.equals(form.mVersionId);
    }

    @Override
    public int hashCode() {
        return mVersionId.hashCode();
    }
}
