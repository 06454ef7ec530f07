package org.aldevan.taro.forms.logic.dynamic;

import java.util.List;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.syterio.taro.commons.application.logs.Logger;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.instance.TreeReference;

public class DynamicOpsContextStub implements DynamicOpsContextInterface
{
    /**
     * Log tag shared by every logged call.
     */
    private static final String TAG = DynamicOpsContextStub.class.getSimpleName();

    private final Logger mLogger;
    private Action   mStubAction;

    public DynamicOpsContextStub(Logger logger)
    {
        mLogger = logger;
        mStubAction = new StubAction();
    }

    @Override
    public DynamicOpsResult runForQuestions(List<FormQuestionAnswer> questionAnswers, QuestionMetadata.OperationType operationType)
            throws TaroException
    {
        mLogger.logAction(TAG, "runForQuestions");
        // A new success result on every call, with no questions examined.
        return DynamicOpsResult.forSuccess();
    }

    @Override
    public void deleteRepeat(FormIndex formIndex) throws TaroException
    {
        mLogger.logAction(TAG, "deleteRepeat");
    }

    @Override
    public Action getInsertAction()
    {
        return mStubAction;
    }

    /**
     * Accepts the insert without changing anything, since no sections are tracked.
     */
    class StubAction extends Action
    {
        @Override public void processAction(FormDef model, TreeReference context) {}
    }
}
