/*
 * Immutable snapshot of one form question: its name, data type code, required and mapped flags,
 * its FormIndex position in the form, and an optional Answer. The Answer pairs JavaRosa answer
 * data with display text, and hasAnswer relies on the Answer to decide whether it is empty.
 */
package org.aldevan.taro.forms.model;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;

/**
 * Represents a question with answer, type and mapping info
 */
public class FormQuestionAnswer {

   private final String mQuestionName;
   private final Answer mAnswer;
   private final int mDataType;
   private final boolean mRequired;
   private final boolean mMapped;
   private final FormIndex mFormIndex;

   public FormQuestionAnswer(String questionName, Answer answer, int dataType, boolean required, boolean mapped, FormIndex formIndex) {
      mQuestionName = questionName;
      mAnswer = answer;
      mDataType = dataType;
      mRequired = required;
      mMapped = mapped;
      mFormIndex = formIndex;
   }

   public String getQuestionName() {
      return mQuestionName;
   }

   public Answer getAnswer() {
      return mAnswer;
   }

   public int getDataType() {
      return mDataType;
   }

   public boolean isRequired() {
      return mRequired;
   }

   public boolean isMapped() {
      return mMapped;
   }

   public FormIndex getFormIndex() {
      return mFormIndex;
   }

   /**
    * False when there is no Answer, when its IAnswerData is null, or when that data holds a null
    * value; the text is not checked.
    */
   public boolean hasAnswer() {
      return mAnswer != null && mAnswer.notEmpty();
   }

   /**
    * Pairs the typed answer data with its text form; the two are stored independently and never
    * checked against each other.
    */
   public static class Answer {
      private final IAnswerData mValue;
      private final String mText;

      public Answer(IAnswerData value, String text) {
         mValue = value;
         mText = text;
      }

      public IAnswerData getValue() {
         return mValue;
      }

      public String getText() {
         return mText;
      }

      /**
       * An Answer with text but no value still counts as empty.
       */
      public boolean empty() {
         return mValue == null || mValue.getValue() == null;
      }

      public boolean notEmpty() {
         return !empty();
      }
   }
}
