/*
 * Walks every event of a loaded form from the beginning, including not-relevant and hidden
 * indices, and hands each event to the list of handlers in order.
 */
package org.aldevan.taro.forms.logic;

import java.util.List;

import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.javarosa.core.model.FormIndex;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.customization.forms.logic.PostFormLoaderIteratorInterface;
import org.raltalor.collect.android.logic.FormController;

public class FormIterator implements PostFormLoaderIteratorInterface {
	private static final String TAG = FormIterator.class.getSimpleName();
	
	private final List<FormIndexHandler> mHandlers;
	private final Logger mLogger;
	
	public FormIterator(List<FormIndexHandler> handlers) {
		this(handlers, TaroLoggerManager.getLogger());
	}
	
	/**
	 * Allows for injecting the {@link Logger}.
	 */
	public FormIterator(List<FormIndexHandler> handlers
			, Logger logger
	) {
		mHandlers = handlers;
		mLogger = logger;
	}
	
	@Override
	public void run(FormController formController) {
		// The post-load entry point never lets handlers move the index.
		run(formController, false);
	}
	
	/**
	 * Exceptions from a handler are logged and swallowed so the remaining handlers and events
	 * still run. Unless allowIndexChanges is true, the index is restored after each handler, so
	 * every handler sees the same index for an event. In both modes the index the controller had
	 * before the walk is restored at the end.
	 */
	public void run(FormController formController, boolean allowIndexChanges) {
		FormIndex startingFormIndex = formController.getFormIndex();
		
		formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		
		int event;
		while((event=formController.stepToNextEventIncludeNotRelevantAndHiddenIndices()) != FormEntryController.EVENT_END_OF_FORM) {
			for(FormIndexHandler handler : mHandlers) {
				FormIndex currentFormIndex = formController.getFormIndex();
				try {
					handler.handle(event, formController);
				} catch(Exception e) {
					mLogger.logException(TAG, e);
				} finally {
					if(!allowIndexChanges) {
						formController.jumpToIndex(currentFormIndex);
					}
				}
			}
		}
		
        formController.jumpToIndex(startingFormIndex);
	}

	public interface FormIndexHandler {
		void handle(int currentEvent, FormController formController);
	}
}
