/*
 * Wraps another JavaRosa Action so that any Exception it throws while running is logged under this
 * class's simple name instead of reaching the form engine. The wrapper is named after the wrapped
 * action's canonical class name.
 */
package org.aldevan.taro.forms.logic.jractions;

import org.syterio.taro.commons.application.logs.Logger;
import org.javarosa.core.model.Action;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeReference;

/**
 * Loggable action implementation
 */
public class TaroActionDecorator extends Action {

   private static final String TAG = TaroActionDecorator.class.getSimpleName();

   private final Action mDecoratedAction;
   private final Logger mLogger;

   public TaroActionDecorator(Action decoratedAction, Logger logger) {
      super(decoratedAction.getClass().getCanonicalName());

      mDecoratedAction = decoratedAction;
      mLogger = logger;
   }

   @Override
   public void processAction(FormDef model, TreeReference context) {
      // Only Exception is caught, so Errors still propagate; after logging, processing carries on
      // as if the action had finished.
      try {
         mDecoratedAction.processAction(model, context);
      } catch (Exception e) {
         mLogger.logException(TAG, e);
      }
   }
}
