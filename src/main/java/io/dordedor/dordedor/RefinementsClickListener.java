/*
 * Handles a tap on a refinement in the refinements dialog by fetching that refinement's values
 * from the activity's categoryInfo and opening a second dialog titled with the tapped label. When
 * getAspectAt returns null for that index, the picked value becomes the query's condition;
 * otherwise it is set on the aspect. Either way the adapter is then handed back to the recycler.
 */
package io.dordedor.dordedor;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A refinement chosen in the refinements dialog: a second dialog offers its values, and the picked
 * value joins the query's refinements.
 */
public class RefinementsClickListener implements DialogInterface.OnClickListener {
    private final EditQueryActivity activity;
    private final Context context;
    private final String[] topItems;

    public RefinementsClickListener(EditQueryActivity activity, Context context, String[] topItems) {
        this.activity = activity;
        this.context = context;
        this.topItems = topItems;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // which is final because the inner listener reads it after this method has returned.
        final String[] values = activity.categoryInfo.getAspectValues(which);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(topItems[which]);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface valueDialog, int picked) {
                EditQueryActivity.Aspect aspect = activity.categoryInfo.getAspectAt(which);
                if (aspect == null) {
                    // The condition id is looked up by the picked position, so conditionIds must
                    // list ids in the same order as the offered values.
                    EditQueryActivity.ConditionValue condition = new EditQueryActivity.ConditionValue(
                            activity.categoryInfo.conditionIds.get(picked));
                    condition.value = values[picked];
                    activity.aspectsAdapter.addCondition(condition);
                } else {
                    aspect.value = values[picked];
                    activity.aspectsAdapter.addAspect(aspect);
                }
                activity.aspectsRecycler.swapAdapter(activity.aspectsAdapter, false);
            }
        });
        builder.show();
    }
}
