package org.raltalor.collect.android.widgets;

/**
 * A widget whose answer comes back from another screen or app (camera, gallery, signature,
 * barcode scanner, location).
 */
public interface IBinaryWidget {

    /**
     * Takes the data that came back: a File for images and signatures, a String for barcodes and
     * locations.
     */
    void setBinaryData(Object answer);

    /**
     * @return whether the form is waiting for data for this widget's question
     */
    boolean isWaitingForBinaryData();
}
