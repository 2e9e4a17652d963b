/*
 * Handles the answer to a calendar alert: true clears calendarChecked, calls access$3100 with
 * false and reloads the action button; false ticks the calendar checkbox again and sets
 * calendarChecked back to true.
 */
package com.solmeria.solmeria.fragments.privileges;

import com.solmeria.sclaksdk.utilities.AlertUtils;

class PrivilegeDetailFragment$21 implements AlertUtils.OnYesClickListener {
    final PrivilegeDetailFragment this$0;

    PrivilegeDetailFragment$21(PrivilegeDetailFragment privilegeDetailFragment) {
        this.this$0 = privilegeDetailFragment;
    }

    @Override
    public void onClick(boolean result) {
        if (result) {
            this.this$0.calendarChecked = false;
            PrivilegeDetailFragment.access$3100(this.this$0, false);
            this.this$0.reloadActionButton();
            return;
        }
        this.this$0.calendarCheckBox.setChecked(true);
        this.this$0.calendarChecked = true;
    }
}
