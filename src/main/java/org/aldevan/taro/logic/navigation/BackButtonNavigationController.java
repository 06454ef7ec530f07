/*
 * Tracks whether the user changed any answer on the current question screen, so the caller can
 * decide whether to show a quit dialog. storeAnswerData is called once with STATE_ON_START to take
 * a snapshot of the answers in the ODKView. It is called again with any other state to take a
 * second snapshot and compare the two. Each snapshot reduces answers to plain values keyed by the
 * FormIndex string. The comparison sets a single flag, and once that flag is true no further
 * snapshots are taken until setAnswersChangedFlag clears it.
 */
package org.aldevan.taro.logic.navigation;

import android.annotation.SuppressLint;
import android.view.View;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.raltalor.collect.android.logic.FormController;
import org.raltalor.collect.android.views.ODKView;

public class BackButtonNavigationController implements Serializable {

	public static final int STATE_ON_START = 1;
	public static final int STATE_ON_EXIT = 2;

	private Map<String,Object> mPreviousAnswers;
	private Map<String,Object> mNewAnswers;

	private boolean mAnswersChangedFlag;

	/**
	 * Returns true when an answer changed, when the screen belongs to a saved job, or when the
	 * task position is anything but 1. For example, position 1 of a new job with unchanged answers
	 * gives false.
	 */
	public boolean shouldDisplayOnQuitTaskDialog(boolean isSavedJobActivity, int currentTaskPosition) {
		return mAnswersChangedFlag || isSavedJobActivity || currentTaskPosition != 1;
	}
	
	public void setAnswersChangedFlag(boolean answersChangedFlag){
		this.mAnswersChangedFlag = answersChangedFlag;
	}
	
	/**
	 * Does nothing once a change has been recorded or when the current prompt is not a question.
	 * Every state other than STATE_ON_START is handled as the exit snapshot, and currentView must
	 * be an ODKView for the cast to succeed.
	 */
	public void storeAnswerData(View currentView,int state){
		if(!mAnswersChangedFlag){
			FormController formController = Taro.getInstance().getFormController();
			if(formController.currentPromptIsQuestion()){
				if(state == STATE_ON_START){
					mPreviousAnswers =  this.storeValues(((ODKView)currentView).getAnswers());
				}else{
					mNewAnswers = this.storeValues(((ODKView)currentView).getAnswers());
					updateAnswersChangedFlag();
				}
			}
		}
	}

	/**
	 * Keys are FormIndex strings, so two snapshots taken at different times can be matched by
	 * string equality.
	 */
	private Map<String,Object> storeValues(LinkedHashMap<FormIndex, IAnswerData> answerData) {
		Map<String,Object> answersMap = new HashMap<String,Object>();
		for(FormIndex formIndex : answerData.keySet()){
			answersMap.put(formIndex.toString(), getPrimitiveValue(answerData.get(formIndex)));
		}
		return answersMap;
	}
	
	/**
	 * Both snapshots are needed, so an exit snapshot with no earlier start snapshot leaves the
	 * flag as it is. A different number of answers counts as a change without any value being
	 * compared.
	 */
	private void updateAnswersChangedFlag() {
		if (mPreviousAnswers != null && mNewAnswers != null) {
			if (mNewAnswers.size() != mPreviousAnswers.size()) {
				mAnswersChangedFlag = true;
				return;
			} else {
				checkForChangesInAnswersMap();
			}
		}
	}

	/**
	 * Walks the keys of the new snapshot and stops at the first change found. Map and double-array
	 * values go to the element-wise helpers, while other values use equals. A key whose two values
	 * are both null counts as unchanged.
	 */
	private void checkForChangesInAnswersMap() {
		for (String index : mNewAnswers.keySet()) {
			if (mPreviousAnswers.get(index) != null && mNewAnswers.get(index) != null) {
				if ((mNewAnswers.get(index) instanceof HashMap)
						|| mNewAnswers.get(index) instanceof double[]) {
					if (!checkForChangesInSelectMultiDataAnswers(index)
							&& !checkForChangesInGpsLocation(index)) {
						continue;
					}
					mAnswersChangedFlag = true;
				} else if (!mPreviousAnswers.get(index).equals(mNewAnswers.get(index))) {
					mAnswersChangedFlag = true;
				} else {
					continue;
				}
				break;
			} else if (checkForNulls(index)) {
				mAnswersChangedFlag = true;
				break;
			}
		}
	}

	/**
	 * True when exactly one of the two snapshot values for this key is null.
	 */
	private boolean checkForNulls(String index) {
		return (mPreviousAnswers.get(index) == null
					&& mNewAnswers.get(index) != null ) 
				|| (mPreviousAnswers.get(index) != null 
					&& mNewAnswers.get(index) == null);
	}

	/**
	 * Select-one becomes its chosen value, and select-multi becomes a position-keyed map, so
	 * choices "a" then "c" give {0:"a",1:"c"} and a reordering counts as a change. A null answer
	 * stays null.
	 */
	@SuppressLint("UseSparseArrays")
	private Object getPrimitiveValue(IAnswerData value) {
		Object primitiveValue = null;
		if (value != null) {
			if (value instanceof SelectOneData) {
				primitiveValue = ((Selection) value.getValue()).getValue();
			} else if (value instanceof SelectMultiData) {
				Map<Integer, String> selectMultiDataAnswersMap = new HashMap<Integer, String>();
				List<Selection> selectMultiDataAnswersList = (List<Selection>) value.getValue();
				for (int i = 0; i < selectMultiDataAnswersList.size(); i++) {
					selectMultiDataAnswersMap.put(i, selectMultiDataAnswersList.get(i).getValue());
				}
				primitiveValue = selectMultiDataAnswersMap;
			} else {
				primitiveValue = value.getValue();
			}
		}
		return primitiveValue;
	}

	/**
	 * Reports a change when the two maps differ in size or when any key of the new map has a
	 * different value, or a value on only one side. Entries that exist only in the previous map
	 * are caught only by the size check.
	 */
	private boolean checkForChangesInSelectMultiDataAnswers(String index) {
		boolean changed = false;
		if (mNewAnswers.get(index) instanceof HashMap) {
			if (((HashMap) mNewAnswers.get(index)).size() != ((HashMap) mPreviousAnswers.get(index)).size()) {
				changed = true;
			}
			for (Object j : ((HashMap) mNewAnswers.get(index)).keySet()) {
				if (((HashMap) mNewAnswers.get(index)).get(j) != null
						&& ((HashMap) mPreviousAnswers.get(index)).get(j) != null) {
					if (!((HashMap) mNewAnswers.get(index)).get(j).equals(((HashMap) mPreviousAnswers.get(index)).get(j))) {
						changed = true;
					}
				} else if (((HashMap) mPreviousAnswers.get(index)).get(j) == null
						&& ((HashMap) mNewAnswers.get(index)).get(j) != null
						|| ((HashMap) mPreviousAnswers.get(index)).get(j) != null
						&& ((HashMap) mNewAnswers.get(index)).get(j) == null) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Compares element by element, iterating over the length of the new array.
	 */
	private boolean checkForChangesInGpsLocation(String index) {
		boolean changed = false;
		if (mNewAnswers.get(index) instanceof double[]) {
			for (int i = 0; i < ((double[]) mNewAnswers.get(index)).length; i++) {
				if (((double[]) mNewAnswers.get(index))[i] != ((double[]) mPreviousAnswers.get(index))[i]) {
					changed = true;
				}
			}
		}
		return changed;
	}

}
