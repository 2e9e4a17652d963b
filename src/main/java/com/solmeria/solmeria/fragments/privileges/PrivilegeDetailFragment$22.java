/*
 * Handles the answer to a keypad alert: true marks the permission changed and keypadChecked,
 * refreshes the calendar, instant key and purchase type sections, then reloads the action button;
 * false clears keypadChecked and unticks the keypad checkbox.
 */
package com.solmeria.solmeria.fragments.privileges;

import com.solmeria.sclaksdk.utilities.AlertUtils;

class PrivilegeDetailFragment$22 implements AlertUtils.OnYesClickListener {
    final PrivilegeDetailFragment this$0;

    PrivilegeDetailFragment$22(PrivilegeDetailFragment privilegeDetailFragment) {
        this.this$0 = privilegeDetailFragment;
    }

    @Override
    public void onClick(boolean result) {
        if (result) {
            this.this$0.permissionChanged = true;
            this.this$0.keypadChecked = true;
            this.this$0.setupCalendarSetting();
            this.this$0.setupInstantKey();
            this.this$0.setupPurchaseType();
            this.this$0.reloadActionButton();
            return;
        }
        this.this$0.keypadChecked = false;
        this.this$0.keypadCheckBox.setChecked(false);
    }
}
