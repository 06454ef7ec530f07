package org.syterio.taro.commons.forms.logic;

/**
 * Custom attributes set in the "tw" namespace on form instance nodes, and their values.
 */
public final class CustomXFormAttributes {

    private CustomXFormAttributes() {
    }

    public enum FormInstanceAttribute {
        /** The answer came from the selected hierarchy records. */
        MAPPED("mapped"),
        /** The question must not be edited. */
        DISABLED("disabled"),
        /** A repeat whose rows were generated from the selected records. */
        DRIVEN_BY_HDD("drivenByHDD");

        private final String mName;

        FormInstanceAttribute(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public enum Value {
        TRUE("true");

        private final String mValue;

        Value(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
