/*
 * Maps each font style to a path under the app's assets, which RobotoFontsUtil passes to
 * Typeface.createFromAsset.
 */
package org.aldevan.taro.utilities;

/**
 * The Roboto font styles of the application with their asset paths.
 */
public enum RobotoFonts {
    ROBOTO_BLACK("fonts/Roboto-Black.ttf"),
    ROBOTO_BOLD("fonts/Roboto-Bold.ttf"),
    ROBOTO_BOLD_CONDENSED("fonts/Roboto-BoldCondensed.ttf"),
    ROBOTO_CONDENSED("fonts/Roboto-Condensed.ttf"),
    ROBOTO_ITALIC("fonts/Roboto-Italic.ttf"),
    ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf"),
    ROBOTO_MEDIUM_ITALIC("fonts/Roboto-MediumItalic.ttf"),
    ROBOTO_REGULAR("fonts/Roboto-Regular.ttf");

    /**
     * The path is relative to the assets folder, e.g. "fonts/Roboto-Bold.ttf" for ROBOTO_BOLD.
     */
    private final String mAssetPath;

    RobotoFonts(String assetPath) {
        mAssetPath = assetPath;
    }

    public String getAssetPath() {
        return mAssetPath;
    }
}
