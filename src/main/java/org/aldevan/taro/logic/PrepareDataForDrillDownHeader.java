package org.aldevan.taro.logic;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;

import java.util.List;

/**
 * Builds the styled text pieces of the drill-down header.
 */
public final class PrepareDataForDrillDownHeader {

    private static final String COLON = " : ";
    private static final String ARROW = " > ";

    private PrepareDataForDrillDownHeader() {
    }

    /**
     * Returns string for drill down header hierarchy name item: (1)
     * "Country : "
     *
     * @param hierarchyName     name of the top level hierarchy
     * @param hasBoldDisplay    does the header item need to be displayed enlarged
     * @return string             prepared header item string
     */
    public static SpannableString prepareHierarchyName(String hierarchyName, boolean hasBoldDisplay) {
        SpannableStringBuilder headerData = new SpannableStringBuilder();
        headerData.append(hierarchyName).append(COLON);

        if (hasBoldDisplay) {
            // Enlarges the whole item, the colon included, to 1.4 times normal size.
            headerData.setSpan(new RelativeSizeSpan(1.4f), 0,  headerData.length(), 0);
        }
     return SpannableString.valueOf(headerData);
    }


    /**
     * Returns string for drill down middle item: (2)
     * "Kenya > Akirang location"
     *
     * @param levels                path to drilled item (countru > busia > bla)
     * @param hasBoldDisplay        is this the main hierarchy, whose selected level gets underlined
     * @param selectedIndex         index of the selected level
     * @param hasMissingRecords     will be true if instance has no more records (e.g. village doesn't
     *                              have any records associated with it - school or other instances)
     * @return string                 prepared header item string
     */
    public static SpannableString prepareLevelsPath(List<String> levels, boolean hasBoldDisplay,
                                                int selectedIndex, boolean hasMissingRecords) {
        SpannableStringBuilder levelsPath = new SpannableStringBuilder();
        for (String level : levels) {
            SpannableString element = new SpannableString(level);
            // indexOf finds the first equal string, so with duplicate level names a later copy
            // takes the earlier index; this decides both the underline and the arrow.
            if (levels.indexOf(level) == selectedIndex && hasBoldDisplay && !hasMissingRecords) {
                element.setSpan(new UnderlineSpan(), 0, level.length(), 0);
            }

            levelsPath.append(element);
            // A trailing arrow is added after the last level when records are missing, marking a
            // further empty step.
            if (levels.indexOf(level) < levels.size() - 1 || hasMissingRecords) {
                levelsPath.append(ARROW);
            }
        }
        return SpannableString.valueOf(levelsPath);
    }

    /**
     * Returns string for drill down header collapsed item
     *
     * @param hierarchiesName top level hierarchy name (either country or hierarchy name)
     * @param lastSelectedInstance name of the last selected hierarchy
     * @return string
     */
    public static SpannableString prepareCollapsedHeaderItem(String hierarchiesName, String lastSelectedInstance) {
        SpannableStringBuilder headerData = new SpannableStringBuilder();
        // lastSelectedInstance must not be null; the whole name is underlined.
        SpannableString underlinedLastSelectedInstance = new SpannableString(lastSelectedInstance);
        underlinedLastSelectedInstance.setSpan(new UnderlineSpan(), 0, underlinedLastSelectedInstance.length(), 0);

        headerData.append(hierarchiesName).append(COLON).append(underlinedLastSelectedInstance);
        return SpannableString.valueOf(headerData);
    }
}
