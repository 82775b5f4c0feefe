/*
 * Stores the advanced switch state on the edit activity and shows the advanced card while the
 * switch is on; when it is off, GONE also frees the card's layout space.
 */
package io.dordedor.dordedor;

import android.view.View;
import android.widget.CompoundButton;

/**
 * The advanced switch shows or hides the advanced options.
 */
public class ShowAdvancedListener implements CompoundButton.OnCheckedChangeListener {
    private final EditQueryActivity activity;

    public ShowAdvancedListener(EditQueryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.showAdvancedChecked = isChecked;
        activity.advancedCardView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
