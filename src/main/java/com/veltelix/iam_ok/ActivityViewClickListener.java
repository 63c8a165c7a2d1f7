/*
 * One click listener class serves many screens. Each instance holds a Function0 action and an int
 * kind, and onClick passes both the action and the clicked View to the static handler that kind
 * selects. What the action does is left to that handler. The kind is fixed at construction, so
 * whoever creates the listener must pass the code that matches its screen.
 */
package com.veltelix.iam_ok;

public final class ActivityViewClickListener implements android.view.View.OnClickListener {
    /**
     * Codes 0 to 17 each pick one handler; every other value, negative ones included, goes to
     * SystemStatusActivity.invokePermAction.
     */
    public final int kind;
    public final kotlin.jvm.functions.Function0<Object> action;

    public ActivityViewClickListener(kotlin.jvm.functions.Function0<Object> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    /**
     * There is no separate check for an unknown kind: kind 18 and kind -1 both reach the default
     * branch.
     */
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: { CalendarViewActivity.invokeFooterAction(action, v); break; }
            case 1: { FavoriteLocationsViewActivity.invokeFooterAction(action, v); break; }
            case 2: { FlashNoteView.invokeAction(action, v); break; }
            case 3: { HzHistoryActivity.onFooterButtonClicked(action, v); break; }
            case 4: { HzHistoryActivity.onChipClicked(action, v); break; }
            case 5: { KhListViewActivity.invokeFooterAction(action, v); break; }
            case 6: { KhRearmActivity.onButtonClick(action, v); break; }
            case 7: { QuickKhActivity.invokeButtonAction(action, v); break; }
            case 8: { QuickKhActivity.invokeOptionAction(action, v); break; }
            case 9: { QuickLocationActivity.invokeClick(action, v); break; }
            case 10: { QuickReminderActivity.invokeButtonAction(action, v); break; }
            case 11: { QuickTzActivity.invokeRepeatToggleAction(action, v); break; }
            case 12: { QuickTzActivity.invokeButtonAction(action, v); break; }
            case 13: { SpeedTestActivity.runFooterAction(action, v); break; }
            case 14: { SpeedTestActivity.runBigButtonAction(action, v); break; }
            case 15: { StepStatsActivity.runClickAction(action, v); break; }
            case 16: { StickyNotesActivity.runFooterAction(action, v); break; }
            case 17: { SystemStatusActivity.invokeFooterAction(action, v); break; }
            default: { SystemStatusActivity.invokePermAction(action, v); break; }
        }
    }
}
