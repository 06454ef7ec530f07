/*
 * Checks when `shouldDisplayOnQuitTaskDialog()` asks before leaving a task, given the first flag,
 * the task number and whether any answer has changed.
 */
package org.aldevan.taro.logic.navigation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackButtonNavigationControllerTest {

    @Test
    public void theQuitDialogIsSkippedOnlyForAnUnchangedFirstTaskOfANewJob() {
        BackButtonNavigationController controller = new BackButtonNavigationController();
        // With the flag false, task 1 and no changed answers, this is the only case that skips the
        // dialog.
        assertFalse(controller.shouldDisplayOnQuitTaskDialog(false, 1));
        // Any task after the first shows the dialog.
        assertTrue(controller.shouldDisplayOnQuitTaskDialog(false, 2));
        // Setting the first flag alone is enough to show the dialog.
        assertTrue(controller.shouldDisplayOnQuitTaskDialog(true, 1));
        controller.setAnswersChangedFlag(true);
        // Once an answer has changed, even the first task shows the dialog.
        assertTrue(controller.shouldDisplayOnQuitTaskDialog(false, 1));
    }
}
