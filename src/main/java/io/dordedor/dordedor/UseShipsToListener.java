/*
 * Enables or disables the country spinner and the ships-to view together, so both follow the
 * ships-to switch.
 */
package io.dordedor.dordedor;

import android.widget.CompoundButton;

/**
 * The ships-to switch turns the country filter on or off.
 */
public class UseShipsToListener implements CompoundButton.OnCheckedChangeListener {
    private final EditQueryActivity activity;

    public UseShipsToListener(EditQueryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.countrySpinner.setEnabled(isChecked);
        activity.shipsToView.setEnabled(isChecked);
    }
}
