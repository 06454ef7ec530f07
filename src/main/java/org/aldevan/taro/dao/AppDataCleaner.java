/*
 * Declares the cleanup steps that wipe job templates, scoring, forms, form metadata and
 * cascading-select files.
 */
package org.aldevan.taro.dao;

public interface AppDataCleaner {

    public void cleanJobTemplatesData();

    public void cleanScoringData();

    public void  clearForms();

    public void cleanFormsMetadata();

    public void cleanCascadingSelectFiles();
}
