/*
 * Runs a single question's script against a tiny two-question form and checks what the script
 * leaves behind. `run()` parses and initialises the form afresh on each call. It walks every event
 * to collect the question indexes in order, answers the first question with the given size, and
 * then hands the named question's metadata and answer to a dynamic-ops context. The tests read the
 * returned result, and the answers stored in the controller, afterwards.
 */
package org.aldevan.taro.forms.logic.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.forms.model.domain.QuestionMetadata.OperationType;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.core.model.instance.InstanceInitializationFactory;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.xform.util.XFormUtils;
import org.junit.Test;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.application.logs.StubLogger;

public class DynamicOpsContextTest {

    /**
     * Both questions are integers inside one group, and the second one carries the constraint that
     * its value stays below 10, so a script that writes 10 or more into it breaks that constraint.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>t</h:title><model><instance><data id=\"t\"><s><size/><half/></s></data></instance>"
            + "<bind nodeset=\"/data/s/size\" type=\"int\"/><bind nodeset=\"/data/s/half\" type=\"int\" constraint=\". &lt; 10\"/>"
            + "</model></h:head><h:body><group ref=\"/data/s\"><input ref=\"/data/s/size\"><label>Size</label></input>"
            + "<input ref=\"/data/s/half\"><label>Half</label></input></group></h:body></h:html>";

    /**
     * Holds the controller of the latest `run()` call, so a test can read the answers the script
     * wrote after `run()` returns.
     */
    private FormController mController;
    /**
     * Filled in event order, so position 0 is the size question and position 1 is the half
     * question. Later `run()` calls in the same test append after these, and only positions 0 and
     * 1 are ever read.
     */
    private final List<FormIndex> mIndexes = new ArrayList<>();

    private DynamicOpsResult run(int size, String name, String script, OperationType type) throws Exception {
        FormDef form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
        form.initialize(true, new InstanceInitializationFactory());
        mController = new FormController(null, new FormEntryController(new FormEntryModel(form)), null);
        mController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        // `STEP_INTO_GROUP` makes the walk enter the group, so both inputs are reached. Without
        // it, the group would be stepped over as a single event.
        while (mController.stepToNextEvent(FormController.STEP_INTO_GROUP) != FormEntryController.EVENT_END_OF_FORM) {
            // Only question events are kept, so the group's own events never shift the positions
            // of the two questions.
            if (mController.getEvent() == FormEntryController.EVENT_QUESTION) {
                mIndexes.add(mController.getFormIndex());
            }
        }
        // The size is answered before the context is built, so a script reading `tw.s.size.value`
        // sees this number rather than an empty answer.
        mController.answerQuestion(mIndexes.get(0), new IntegerData(size));
        DynamicOpsContextInterface context = DynamicOpsContextFactory.createDynamicOpsContext(Collections.singletonList(
                new QuestionMetadata.Builder().setName(name).setJavaScript(script).setOperationType(type).build()),
                mController, new StubLogger());
        // The answer is tied to the index of the question it names: index 0 for "size" and index 1
        // for anything else.
        FormQuestionAnswer answer = new FormQuestionAnswer(name, new FormQuestionAnswer.Answer(new IntegerData(size), "" + size),
                2, false, false, mIndexes.get(name.equals("size") ? 0 : 1));
        return context.runForQuestions(Arrays.asList(answer), type);
    }

    @Test
    public void aCalculationAnswersItsQuestion() throws Exception {
        // 6 / 2 gives 3, which is below the constraint's 10, so the script succeeds and the half
        // question holds 3.
        assertTrue(run(6, "half", "tw.s.half.value = tw.s.size.value / 2;", OperationType.Calculation).success());
        assertEquals(3, mController.getQuestionPrompt(mIndexes.get(1)).getAnswerValue().getValue());
    }

    @Test
    public void failuresCarryTheScriptsMessageTheConstraintsErrorIdOrNothing() throws Exception {
        // 45 is over 30, so the script's own `setError` text becomes the result's message.
        DynamicOpsResult validation = run(45, "size", "if (tw.s.size.value > 30) { result.setError('Needs a visit'); }",
                OperationType.Validation);
        assertEquals("Needs a visit", validation.getErrorMessage());
        // 40 / 2 gives 20, which breaks ". < 10", so the failure carries the constraint's error id
        // instead of a message.
        DynamicOpsResult constraint = run(40, "half", "tw.s.half.value = tw.s.size.value / 2;", OperationType.Calculation);
        assertTrue(constraint.failure() && constraint.hasErrorId());
        // The script writes to a node the form does not have, so it fails with neither a message
        // nor an error id.
        DynamicOpsResult broken = run(6, "size", "tw.s.nothing.value = 1;", OperationType.Validation);
        assertTrue(broken.failure());
        assertFalse(broken.hasErrorMessage() || broken.hasErrorId());
    }
}
