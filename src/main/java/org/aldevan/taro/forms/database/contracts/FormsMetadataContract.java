/*
 * Names of the two form-metadata tables and their columns, used to build the SQL in
 * FormsMetadataSQLiteHelper and passed as contract classes to build the downgrade column lists.
 */
package org.aldevan.taro.forms.database.contracts;

import android.provider.BaseColumns;

public final class FormsMetadataContract {
    
    public final static String QUESTION_TABLE_NAME = "question";
    public static final String FORM_VERSION_TABLE_NAME = "survey_version";
    
    private FormsMetadataContract() {
        
    }
    
    /**
     * Implements BaseColumns, so it also carries the _ID and _COUNT constants inherited from that
     * interface.
     */
    public static final class QuestionColumns implements BaseColumns {
    	public static final String FORM_VERSION_ID = "form_version_id";
    	public static final String QUESTION_ID = "question_id";
        /**
         * The Java name differs from the stored column name, position.
         */
        public static final String POSITION_WITHIN_SECTION = "position";
        public static final String SECTION_POSITION = "section_position";
        public static final String NAME = "name";
        public static final String PRINT = "print";
        public static final String VALIDATION = "validation";
        public static final String VALIDATION_FLAGS = "validationFlags";
        public static final String CASCADING_SELECT_ID = "cascadingSelectId";
        public static final String HIDDEN = "hidden";
        public static final String JAVASCRIPT = "javaScript";
        public static final String OPERATION_TYPE = "operationType";
        
        private QuestionColumns() {
            
        }
    }
    
    public static final class FormVersionColumns implements BaseColumns {
    	/**
    	 * The only column named in the form version insert statement.
    	 */
    	public static final String ID = "survey_version_id";
    	
    	private FormVersionColumns() {
    		
    	}
    }
}
