/*
 * Shows a date picker, plus a time picker when the question's type is date-time, and turns their
 * values back into a date or date-time answer. The constructor first sets the pickers to now
 * through clearAnswer, then overwrites them with any stored answer. As a result, getAnswer never
 * returns null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.DateData;
import org.javarosa.core.model.data.DateTimeData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Date answer, or date and time answer for date-time questions. The pickers always hold a value:
 * the answer, or else now.
 */
public class DateWidget extends QuestionWidget {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    public DateWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mDatePicker = new DatePicker(context);
        // Only the spinner form of the picker is shown.
        mDatePicker.setCalendarViewShown(false);
        mDatePicker.setEnabled(!isDisabled());
        addView(mDatePicker, mLayout);
        if (prompt.getDataType() == Constants.DATATYPE_DATE_TIME) {
            mTimePicker = new TimePicker(context);
            mTimePicker.setEnabled(!isDisabled());
            addView(mTimePicker, mLayout);
        } else {
            // A null time picker is what marks a date-only question for setDate and getAnswer.
            mTimePicker = null;
        }
        clearAnswer();
        if (prompt.getAnswerValue() != null) {
            // The stored value is cast to Date, and the pickers show it in the device's default
            // time zone.
            setDate((Date) prompt.getAnswerValue().getValue());
        }
    }

    private void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are zero-based, as are DatePicker months, so no offset is needed.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (mTimePicker != null) {
            mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    public IAnswerData getAnswer() {
        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current time fields, so a date-only answer lands at midnight with zero
        // seconds and milliseconds instead of carrying the time of now.
        calendar.clear();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        if (mTimePicker == null) {
            return new DateData(calendar.getTime());
        }
        // Only hour and minute are set; seconds and milliseconds stay zero from clear().
        calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getHour());
        calendar.set(Calendar.MINUTE, mTimePicker.getMinute());
        return new DateTimeData(calendar.getTime());
    }

    /**
     * Sets the pickers to now.
     */
    @Override
    public void clearAnswer() {
        setDate(new Date());
    }

    @Override
    public void setFocus(Context context) {
    }
}
