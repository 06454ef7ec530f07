/*
 * Contract shared by the script-running context and the stub: run scripts for a batch of answers,
 * react to a deleted repeat, and supply the action that JavaRosa runs when a repeat instance is
 * inserted.
 */
package org.aldevan.taro.forms.logic.dynamic;

import java.util.List;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormIndex;

public interface DynamicOpsContextInterface
{
    /**
     * Both implementations return a result even when nothing is run.
     */
    public DynamicOpsResult runForQuestions(List<FormQuestionAnswer> questionAnswers, QuestionMetadata.OperationType operationType)
            throws TaroException;

    public void deleteRepeat(FormIndex formIndex ) throws TaroException;

    public Action getInsertAction();
}
