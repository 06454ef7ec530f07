/*
 * Runs per-question JavaScript (calculations and validations taken from question metadata) inside
 * one Rhino scope that mirrors the form as sections holding questions. The constructor builds that
 * scope: standard objects, an Array helper, the host classes, a namespace object exposed as "tw"
 * whose sections map comes from walking the form, and a "console" wrapper. runForQuestions looks
 * up each answer's script by operation type, puts a fresh result object into the scope as
 * "result", evaluates the script and stops at the first failure. InsertAction adds a section for
 * each newly inserted repeat instance; deleteRepeat rebuilds the whole sections map. The context,
 * scope and namespace are shared by every evaluation, so globals a script leaves behind are
 * visible to later scripts.
 */
package org.aldevan.taro.forms.logic.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TranslatableException;
import org.aldevan.taro.forms.logic.FormIterator;
import org.aldevan.taro.forms.logic.dynamic.js.Array;
import org.aldevan.taro.forms.logic.dynamic.js.CascadingQuestion;
import org.aldevan.taro.forms.logic.dynamic.js.Console;
import org.aldevan.taro.forms.logic.dynamic.js.DynamicOpsResult;
import org.aldevan.taro.forms.logic.dynamic.js.Question;
import org.aldevan.taro.forms.logic.dynamic.js.RepeatSection;
import org.aldevan.taro.forms.logic.dynamic.js.Section;
import org.aldevan.taro.forms.logic.dynamic.js.TaroNamespace;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.forms.logic.CustomXFormAttributes;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.raltalor.collect.android.customization.forms.logic.helpers.JavaRosaHelper;
import org.raltalor.collect.android.logic.FormController;

public final class DynamicOpsContext implements DynamicOpsContextInterface
{

    /**
     * Keyed by question name and holding only metadata whose script is non-null; if two entries
     * share a name, the later one in the input list wins.
     */
    private final Map<String, QuestionMetadata> mQuestionMetadataMap;
    private final FormController mFormController;
    private final Logger mLogger;
    private final InsertAction mInsertAction;
    private final Context mRhinoContext;
    private final Scriptable mFormScope;
    private final TaroNamespace mTaroNamespace;

    /**
     * Maps the name of the last sub-question of a cascading select to the cascading question's own
     * name. It is filled while the sections map is built, so an answer reported under the
     * sub-question's name still finds the parent's script.
     */
    private final Map<String, String> mCascadingNameMapping;

    public DynamicOpsContext(List<QuestionMetadata> questionsMetadata, FormController taroFormController, Logger taroLogger)
        throws TaroException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        mQuestionMetadataMap = getQuestionMetadataWithJavascriptMap(questionsMetadata);
        mFormController = taroFormController;
        mInsertAction = new InsertAction();
        mLogger = taroLogger;
        mCascadingNameMapping = new HashMap<String, String>();

        // The context is entered once here and kept for the object's lifetime; every later
        // evaluateString and newObject call reuses it.
        mRhinoContext = ContextFactory.getGlobal().enterContext();

        mRhinoContext.setOptimizationLevel(-1); // run scripts in interpreted mode

        mFormScope = mRhinoContext.initStandardObjects();
        // Adds the Array contains helper as a permanent property of the Array prototype, so every
        // script array inherits it. If the Java method cannot be found, the error is only logged
        // and construction goes on without the helper.
        Scriptable arrayPrototype = ScriptableObject.getClassPrototype(mFormScope, "Array");
        Class[] containsArgs = { Context.class, Scriptable.class, Object[].class, Function.class };
        try {
            Method method = Array.class.getMethod(Array.METHOD_NAME_CONTAINS, containsArgs);
            ScriptableObject.defineProperty(arrayPrototype, Array.METHOD_NAME_CONTAINS, new FunctionObject(Array.METHOD_NAME_CONTAINS, method, mFormScope), ScriptableObject.PERMANENT);
        }
        catch (NoSuchMethodException nsme) {
            mLogger.logException(this.getClass().getSimpleName(), nsme);
        }
        // Host classes must be registered before the newObject calls below, which construct them
        // by their simple class name.
        ScriptableObject.defineClass(mFormScope, TaroNamespace.class);
        ScriptableObject.defineClass(mFormScope, Question.class);
        ScriptableObject.defineClass(mFormScope, CascadingQuestion.class);
        ScriptableObject.defineClass(mFormScope, Section.class);
        ScriptableObject.defineClass(mFormScope, RepeatSection.class);
        mTaroNamespace = (TaroNamespace) mRhinoContext.newObject(mFormScope, TaroNamespace.class.getSimpleName());
        // The map is built by iterating the controller returned by copy(), while every Question
        // object is bound to mFormController itself.
        mTaroNamespace.setSectionsMap(buildTaroFieldsMap(mFormController.copy()));

        // Scripts reach sections and questions through the global "tw".
        mFormScope.put("tw", mFormScope, mTaroNamespace);

        Object  wrappedConsole = Context.javaToJS(new Console(mLogger), mFormScope);
        ScriptableObject.putProperty(mFormScope, "console", wrappedConsole);
    }

    @Override
    public DynamicOpsResult runForQuestions(List<FormQuestionAnswer> questionAnswers, QuestionMetadata.OperationType operationType)
    {
        // Starting from success means an empty list, or one where every answer is skipped, returns
        // success.
        DynamicOpsResult result = DynamicOpsResult.forSuccess();

        for (FormQuestionAnswer questionAnswer : questionAnswers){
            String javaScript = getJavascriptForQuestion(questionAnswer, operationType);

            //if no script is defined, a validation has no answer to check or we already mapped answer from cascade select - continue
            if (javaScript == null ||(operationType.equals(QuestionMetadata.OperationType.Validation) && !questionAnswer.hasAnswer()) ||
                    	questionAnswer.isMapped())
                continue;

            // Each run replaces the result, so the method returns the result of the last script
            // run or of the first one that failed.
            result = runForQuestion(questionAnswer, javaScript);

            mLogger.logAction(this.getClass().getSimpleName(), createResultMessage(questionAnswer, operationType, result));

            // Later questions in the list are not evaluated once a script fails.
            if (result.failure()) break;
        }

        return result;
    }

    private DynamicOpsResult runForQuestion(FormQuestionAnswer questionAnswer, String javaScript)
    {
        // The result is tied to the question's form index, so a failure can be traced back to that
        // question.
        DynamicOpsResult result = new DynamicOpsResult(questionAnswer.getFormIndex());
        // The question's enclosing group; its local index identifies the matching section.
        FormIndex currentSectionFormIndex = mFormController.stepIndexOut(questionAnswer.getFormIndex());
        Section currentSection = null;

        // Sections are matched by local index only; if several share it, the last one the map
        // yields is used.
        for (Section section : mTaroNamespace.getSectionsMap().values()){
            if (section.getLocalIndex() == currentSectionFormIndex.getLocalIndex()){
                currentSection = section;
            }
        }

        if (currentSection != null) {
            // For a repeat, the current instance is set from the instance index so the script sees
            // that instance. It is unset again afterwards, and evaluateJavascript catches every
            // Exception, so the unset is reached after any failure the script raises.
            if (currentSection.isRepeat())
                currentSection.asRepeatSection().setAsCurrentSection(currentSectionFormIndex.getInstanceIndex());

            // "result" is overwritten for each question, so a script only ever sees the result
            // object for its own question.
            Object  wrappedResult = Context.javaToJS(result, mFormScope);
            ScriptableObject.putProperty(mFormScope, "result", wrappedResult);
            evaluateJavascript(result, javaScript, questionAnswer);

            if (currentSection.isRepeat())
                currentSection.asRepeatSection().unsetAsCurrentSection();
        }
        else {
            // With no matching section the script is not run and the question is reported as
            // failed.
            mLogger.logAction(this.getClass().getSimpleName(), "Could not determine currentSection, js evaluation aborted");
            result.setError();
        }

        return result;
    }

    /**
     * Turns every evaluation failure into an error on the result instead of throwing.
     * JavaScriptException and WrappedException both extend RhinoException, so their catches must
     * stay above the RhinoException catch or they would never be reached.
     */
    private void evaluateJavascript(DynamicOpsResult result, String javaScript, FormQuestionAnswer questionAnswer)
    {
        try {
            // The question name is the source name and numbering starts at 1, so any reported line
            // number counts from the top of that question's script.
            mRhinoContext.evaluateString(mFormScope, javaScript, questionAnswer.getQuestionName(), 1, null);
        }
        catch (TranslatableException e)    { result.setError(e.details(), e.getResourceId()); }
        catch (JavaScriptException e)      { result.setError(e.details()); }
        catch (WrappedException e)         {
            mLogger.logException(this.getClass().getSimpleName(), e);
            result.setError();
        }
        catch (RhinoException e)           {
            mLogger.logAction(this.getClass().getSimpleName(), "Javascript execution failed: " + e.details() + "\n Line: " + e.lineNumber());
            result.setError();
        }
        catch (Exception e)                {
            mLogger.logException(this.getClass().getSimpleName(), e);
            result.setError();
        }
    }

    /**
     * Builds a Section for a newly inserted repeat instance from its prompts and attaches it to
     * the existing repeat section with the same name. Bind paths are split on '/': "/data/grp/q1"
     * gives ["", "data", "grp", "q1"], so index 2 is the section name and index 3 is the question
     * name. An empty prompt list or an unknown or non-repeat section throws a TaroException, which
     * InsertAction catches and logs.
     */
    private void newRepeat(List<FormEntryPrompt> prompts)
    {
        if (prompts.size() > 0) {
            FormIndex newSectionFormIndex = mFormController.stepIndexOut(prompts.get(0).getIndex());
            // The new section is built with the instance index of the enclosing repeat group.
            Section newSection = (Section) mRhinoContext.newObject(mTaroNamespace,
                    Section.class.getSimpleName(), new Object[]{newSectionFormIndex.getInstanceIndex()});
            for (FormEntryPrompt formEntryPrompt : prompts) {
                String questionName = formEntryPrompt.getQuestion().getBind().getReference().toString().split("/")[3];
                Question question = (Question) mRhinoContext.newObject(newSection,
                        Question.class.getSimpleName(), new Object[]{mFormController, formEntryPrompt.getIndex(), questionName});
                newSection.addQuestion(question);
            }
            FormEntryCaption  sectionCaption   = mFormController.getCaptionPrompt(newSectionFormIndex);
            String sectionName = sectionCaption.getFormElement().getBind().getReference().toString().split("/")[2];
            Section     repeatSection   = mTaroNamespace.getSectionsMap().get(sectionName);
            if (repeatSection != null && repeatSection.isRepeat())
                repeatSection.asRepeatSection().newRepeat(newSection);
            else
                throw new TaroException("New repeat section doesn't belong to any existing repeat section");
        }
        else {
            throw new TaroException("New repeat section without question prompts.");
        }
    }

    @Override
    public void deleteRepeat(FormIndex formIndex) throws TaroException
    {
        mTaroNamespace.setSectionsMap(buildTaroFieldsMap(mFormController.copy()));
    }

    @Override
    public Action getInsertAction()
    {
        return mInsertAction;
    }

    /**
     * JavaRosa action returned by getInsertAction. processAction walks the whole form, keeps the
     * prompts whose reference equals a child of the group at context, marks calculation questions
     * as disabled, and hands the prompts to newRepeat. Any failure is logged but not rethrown, so
     * the sections map can then disagree with the form.
     */
    private class InsertAction extends Action
    {
        @Override public void processAction(FormDef model, TreeReference context)
        {
            super.processAction(model, context);

            try {
                FormEntryModel formEntryModel = new FormEntryModel(model);
                FormIndex currentIndex = FormIndex.createBeginningOfFormIndex();
                currentIndex = formEntryModel.incrementIndex(currentIndex);
                List<FormEntryPrompt> formEntryPrompts = new ArrayList<FormEntryPrompt>();

                while (currentIndex.isInForm()) {
                    currentIndex = formEntryModel.incrementIndex(currentIndex);
                    // context is resolved to the group tree element; the index's reference is
                    // compared with each of the group's children.
                    TreeElement repeatGroup = model.getMainInstance().resolveReference(context);
                    for (int i=0; i<repeatGroup.getNumChildren(); i++) {
                        // The null check skips indexes that have no reference.
                        if (currentIndex.getReference() != null && currentIndex.getReference().equals(repeatGroup.getChildAt(i).getRef())) {
                            FormEntryPrompt prompt = new FormEntryPrompt(model, currentIndex);
                            IFormElement formElement = prompt.getFormElement();
                            String bindValue = formElement.getBind().getReference().toString();
                            // Here the question name is the last path segment, e.g. "q1" in
                            // "/data/grp/q1".
                            String questionName = bindValue.substring(bindValue.lastIndexOf('/') + 1);
                            // A question whose metadata is a Calculation gets the disabled
                            // attribute in the "tw" namespace set on its tree element.
                            if (mQuestionMetadataMap.get(questionName) != null
                            && QuestionMetadata.OperationType.Calculation.equals(mQuestionMetadataMap.get(questionName).getOperationType())){

                                JavaRosaHelper.getTreeElementFromFormEntryPrompt(prompt)
                                        .setAttribute("tw", CustomXFormAttributes.FormInstanceAttribute.DISABLED.getName(),
                                                CustomXFormAttributes.Value.TRUE.getValue());
                            }
                            formEntryPrompts.add(prompt);
                            // Once a child matches, the rest of the group's children are not
                            // checked for this index.
                            break;
                        }
                    }
                }
                newRepeat(formEntryPrompts);
            }
            catch (Exception e) {
                mLogger.logException(InsertAction.class.getSimpleName(), e);
                mLogger.logAction(InsertAction.class.getSimpleName(), "Failed to perform InsertAction, this will cause DynamicOpsContext <-> FormController desynchronization.");
            }
        }
    }

    /**
     * Jumps the given controller to the beginning of the form and runs FormIterator with one
     * handler. On each question event, the handler finds or creates the question's section from
     * bind path segment 2 and adds a Question or CascadingQuestion to it. Any error inside the
     * handler is rethrown as a TaroException.
     */
    private Map<String, Section> buildTaroFieldsMap(FormController formController) throws TaroException
    {
        final Map<String, Section>   sections = new HashMap<String, Section>();

        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        List<FormIterator.FormIndexHandler>  formIndexHandlerList = new ArrayList<FormIterator.FormIndexHandler>(1);
        formIndexHandlerList.add(new FormIterator.FormIndexHandler() {
            @Override public void handle(int currentEvent, FormController formController) {
                if (currentEvent == FormEntryController.EVENT_QUESTION) {
                    FormIndex questionFormIndex = formController.getFormIndex();
                    try {
                        String[] bindChain = formController.getQuestionPrompt(questionFormIndex).getQuestion().getBind().getReference().
                                                            toString().split("/");
                        // getSection returns null for a question with no enclosing group, so such
                        // questions are left out of the map.
                        Section     section = getSection(sections, formController, questionFormIndex, bindChain[2]);
                        if (section != null) {
                            Question question;
                            if (formController.isCascadingSelectQuestion(questionFormIndex))
                                question = handleCascadingQuestion(section, formController);
                            else {
                                String name = bindChain[3];
                                question    = (Question) (mRhinoContext.newObject(section,
                                        Question.class.getSimpleName(), new Object[]{mFormController, questionFormIndex, name}));
                            }
                            section.addQuestion(question);
                        }
                    }
                    catch (Exception e) {
                        throw new TaroException("Could not build a TaroField map", e);
                    }
                }
            }
        });

        FormIterator formIterator = new FormIterator(formIndexHandlerList, mLogger);
        formIterator.run(formController, true);

        return sections;
    }

    /**
     * Creates a section the first time its name appears, as a RepeatSection when the enclosing
     * group is repeatable, using the group's local index, and stores it in the map. Later
     * questions reuse the stored section.
     */
    private Section getSection(Map<String, Section> sections, FormController formController, FormIndex questionFormIndex, String sectionName)
    {
        final Section section;
        FormIndex   sectionFormIndex = formController.stepIndexOut(questionFormIndex);
        if (sectionFormIndex == null)
            section = null;
        else {
            boolean isRepeatSection = formController.indexContainsRepeatableGroup(sectionFormIndex);

            if (!sections.containsKey(sectionName)) {
                if (isRepeatSection)
                    section = (RepeatSection) mRhinoContext.newObject(mTaroNamespace,RepeatSection.class.getSimpleName(), new Object[] {sectionFormIndex.getLocalIndex()});
                else
                    section = (Section) mRhinoContext.newObject(mTaroNamespace, Section.class.getSimpleName(), new Object[]{sectionFormIndex.getLocalIndex()});
                sections.put(sectionName, section);
            }
            else
                section = sections.get(sectionName);

            // Adds a repeat instance when the question's instance index lies past the known
            // instances. With a repeat count of 1, a question in instance 1 gives 1 > 0 and adds
            // an instance; later questions of that instance see a count of 2 and add nothing.
            if (isRepeatSection && questionFormIndex.getInstanceIndex() > section.asRepeatSection().getRepeatCount() - 1) {
                Section newSection = (Section)mRhinoContext.newObject(mTaroNamespace, Section.class.getSimpleName(), new Object[]{sectionFormIndex.getInstanceIndex()});
                section.asRepeatSection().newRepeat(newSection);
            }
        }
        return section;
    }

    /**
     * Called while the controller is on the first question of a cascading select. The
     * CascadingQuestion is named by bind segment 3, and consecutive questions in the same parent
     * group become its sub-questions, keyed by their long text.
     */
    private Question handleCascadingQuestion(Section section, FormController formController)
    {
        FormIndex   staticContentFormIndex = formController.getFormIndex();
        FormIndex   questionFormIndex = formController.stepIndexOut(staticContentFormIndex);
        String  name = formController.getQuestionPrompt(staticContentFormIndex).getQuestion().getBind().getReference().toString().split("/")[3];
        CascadingQuestion cascadingQuestion = (CascadingQuestion)mRhinoContext.newObject(section,
                                                                            CascadingQuestion.class.getSimpleName(),
                                                                            new Object[]{mFormController, staticContentFormIndex, name});

        // The loop starts at the current position, so the question the controller started on is
        // added as the first sub-question.
        int event = formController.getEvent();
        while (event == FormEntryController.EVENT_QUESTION) {
            FormIndex   subQuestionFormIndex = formController.getFormIndex();
            // The loop stops at the first question in another group, at any event that is not a
            // question, or at the end of the form.
            if (questionFormIndex.equals(formController.stepIndexOut(subQuestionFormIndex))) {
                name = formController.getQuestionPrompt(subQuestionFormIndex).getLongText();
                Question subQuestion = (Question) mRhinoContext.newObject(section, Question.class.getSimpleName(),
                                                                new Object[]{mFormController, subQuestionFormIndex, name});
                cascadingQuestion.addCascadingSelectQuestion(name, subQuestion);
                event = formController.stepToNextEvent(true);
                if (event == FormEntryController.EVENT_END_OF_FORM )
                    break;
            }
            else
                break;
        }
        // Steps back one event so the controller rests on the last sub-question it consumed rather
        // than on the next element.
        formController.stepToPreviousEvent();

        // For a path such as "/data/sec/casc/level3", index 3 is "casc" and index 4 is "level3",
        // so "level3" maps to "casc".
        String[] bindChain = formController.getQuestionPrompt().getQuestion().getBind().getReference().toString().split("/");
        String cascadingQuestionName    = bindChain[3];
        String lastSubQuestionName      = bindChain[4];

        mCascadingNameMapping.put(lastSubQuestionName, cascadingQuestionName);
        return cascadingQuestion;
    }

    private Map<String, QuestionMetadata> getQuestionMetadataWithJavascriptMap(List<QuestionMetadata> questionMetadataList)
    {
        Map<String, QuestionMetadata> questionMetadataMap = new HashMap<String, QuestionMetadata>();

        // A null list gives an empty map.
        if (questionMetadataList != null) {
            for (QuestionMetadata questionMetadata : questionMetadataList) {
                if (questionMetadata.getJavaScript() != null) {
                    questionMetadataMap.put(questionMetadata.getName(), questionMetadata);
                }
            }
        }
        return questionMetadataMap;
    }

    private String getJavascriptForQuestion(FormQuestionAnswer questionAnswer, QuestionMetadata.OperationType desiredOperationType)
    {
        String      questionName = questionAnswer.getQuestionName();
        // Cascade names are resolved first, so an answer to "level3" uses the script stored under
        // "casc".
        if (mCascadingNameMapping.containsKey(questionName))
            questionName = mCascadingNameMapping.get(questionName);

        QuestionMetadata    questionMetadata = mQuestionMetadataMap.get(questionName);

        if (questionMetadata != null) {

            String javaScript = questionMetadata.getJavaScript();
            QuestionMetadata.OperationType operationType = questionMetadata.getOperationType();

            // A script is returned only when its operation type matches the requested one and it
            // is non-empty; otherwise the result is null and the caller skips the question.
            if (desiredOperationType.equals(operationType) && javaScript != null && !javaScript.isEmpty()) {
                return javaScript;
            }
        }

        return null;
    }

    /**
     * Produces, for example, Validation of question: "age", when value was: "5" finished with
     * result: Success, where the first word is operationType.toString(). The value part is left
     * out when there is no answer.
     */
    private String createResultMessage(FormQuestionAnswer questionAnswer, QuestionMetadata.OperationType operationType, DynamicOpsResult result)
    {
        StringBuilder resultMessageBuilder = new StringBuilder();

        resultMessageBuilder.append(operationType.toString());
        resultMessageBuilder.append(" of question: \"");
        resultMessageBuilder.append(questionAnswer.getQuestionName());
        resultMessageBuilder.append("\"");

        if (questionAnswer.hasAnswer()) {
            resultMessageBuilder.append(", when value was: \"");
            resultMessageBuilder.append(questionAnswer.getAnswer().getText());
            resultMessageBuilder.append("\"");
        }
        resultMessageBuilder.append(" finished with result: ");

        if (result.success()) resultMessageBuilder.append("Success");
        else {
            resultMessageBuilder.append("Failure, with message: \"");
            resultMessageBuilder.append(result.getErrorMessage());
            resultMessageBuilder.append("\"");
        }

        return resultMessageBuilder.toString();
    }
}
