/*
 * Checks that castStringToAnswerData turns a record's text into answer data for a numeric question
 * type code, one assertion per code. The result's class shows the type produced: 2 gives
 * IntegerData, 3 DecimalData, 1 StringData and 10 GeoPointData.
 */
package org.aldevan.taro.forms.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.GeoPointData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.data.StringData;
import org.junit.Test;

public class MappingHelperTest {

    @Test
    public void recordValuesBecomeAnswersOfTheQuestionsType() {
        assertEquals(42, ((IntegerData) MappingHelper.castStringToAnswerData("42", 2)).getValue());
        // Text that does not parse for the requested type gives null rather than an exception, as
        // a decimal does for code 2.
        assertNull(MappingHelper.castStringToAnswerData("4.5", 2));
        assertEquals(4.5, (Double) ((DecimalData) MappingHelper.castStringToAnswerData("4.5", 3)).getValue(), 0);
        assertNull(MappingHelper.castStringToAnswerData("abc", 3));
        assertEquals("Jane", ((StringData) MappingHelper.castStringToAnswerData("Jane", 1)).getValue());
        double[] point = (double[]) ((GeoPointData) MappingHelper.castStringToAnswerData("-0.42 36.95 0 5", 10)).getValue();
        // The point text is split on spaces, so 36.95, the second value, sits at index 1.
        assertEquals(36.95, point[1], 0);
        assertNull(MappingHelper.castStringToAnswerData("2024-05-01", 4));
    }
}
