/*
 * Chooses which dynamic-operations implementation a form gets. A full DynamicOpsContext is built
 * only when at least one metadata entry carries a script. If there is none, or the constructor
 * throws one of its declared exceptions, the caller gets a stub that runs nothing.
 */
package org.aldevan.taro.forms.logic.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.syterio.taro.commons.application.logs.Logger;
import org.raltalor.collect.android.logic.FormController;

public abstract class DynamicOpsContextFactory
{
    public static DynamicOpsContextInterface    createDynamicOpsContext(List<QuestionMetadata> questionsMetadata, FormController taroFormController, Logger taroLogger)
    {
        // The check covers only whether a script is present; the operation type is not considered
        // here.
        if (anyDynamicOperationDefined(questionsMetadata)) {
            try {
                return new DynamicOpsContext(questionsMetadata, taroFormController, taroLogger);
            }
            catch (IllegalAccessException e)    { taroLogger.logException(DynamicOpsContextFactory.class.getSimpleName(), e); }
            catch (InstantiationException e)    { taroLogger.logException(DynamicOpsContextFactory.class.getSimpleName(), e); }
            catch (InvocationTargetException e) { taroLogger.logException(DynamicOpsContextFactory.class.getSimpleName(), e); }
            catch (TaroException e)    { taroLogger.logException(DynamicOpsContextFactory.class.getSimpleName(), e); }
        }

        // Also reached after a logged construction failure, so the caller always receives a usable
        // object, never null.
        return new DynamicOpsContextStub(taroLogger);
    }

    /**
     * False for a null or empty list; stops scanning at the first entry whose script is non-null.
     */
    private static boolean anyDynamicOperationDefined(List<QuestionMetadata> questionsMetadata)
    {
        boolean     dynamicOperationDefined = false;
        if (questionsMetadata != null) {
            for (QuestionMetadata questionMetadata: questionsMetadata) {
                if (questionMetadata.getJavaScript() != null) {
                    dynamicOperationDefined = true;
                    break;
                }
            }
        }

        return dynamicOperationDefined;
    }
}
