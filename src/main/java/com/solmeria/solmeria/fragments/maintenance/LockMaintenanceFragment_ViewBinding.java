/*
 * Connects the maintenance fragment's annotated view fields to views in its inflated layout, and
 * clears them again later. The constructor looks up each required id under the given root view and
 * casts the result to the field's type. unbind then nulls every field along with the stored
 * target.
 */
package com.solmeria.solmeria.fragments.maintenance;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class LockMaintenanceFragment_ViewBinding implements Unbinder {

    /**
     * Held until unbind; a null value afterwards marks the binding as cleared.
     */
    private LockMaintenanceFragment target;

    @UiThread
    public LockMaintenanceFragment_ViewBinding(LockMaintenanceFragment target, View source) {
        this.target = target;

        // A missing or wrongly typed view makes the lookup throw with the quoted field name in the
        // message, so a layout mismatch fails at bind time rather than at first use.
        target.maintenanceHeader = Utils.findRequiredViewAsType(source, R.id.maintenanceHeader, "field 'maintenanceHeader'", LinearLayout.class);
        target.requestReplacementSection = Utils.findRequiredViewAsType(source, R.id.requestReplacementSection, "field 'requestReplacementSection'", LinearLayout.class);
        target.startReplacementSection = Utils.findRequiredViewAsType(source, R.id.startReplacementSection, "field 'startReplacementSection'", LinearLayout.class);
        target.cancelReplacementSection = Utils.findRequiredViewAsType(source, R.id.cancelReplacementSection, "field 'cancelReplacementSection'", LinearLayout.class);
        target.replacementInProgressTextView = Utils.findRequiredViewAsType(source, R.id.replacementInProgressTextView, "field 'replacementInProgressTextView'", FontTextView.class);
        target.acceptReplacementSection = Utils.findRequiredViewAsType(source, R.id.acceptReplacementSection, "field 'acceptReplacementSection'", LinearLayout.class);
        target.beginReplacementSection = Utils.findRequiredViewAsType(source, R.id.beginReplacementSection, "field 'beginReplacementSection'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LockMaintenanceFragment target = this.target;
        // A second unbind throws instead of passing silently, because the first call cleared the
        // target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fragment's updateViews checks requestReplacementSection for null, so clearing it
        // here stops later broadcasts from touching a destroyed view.
        target.maintenanceHeader = null;
        target.requestReplacementSection = null;
        target.startReplacementSection = null;
        target.cancelReplacementSection = null;
        target.replacementInProgressTextView = null;
        target.acceptReplacementSection = null;
        target.beginReplacementSection = null;
    }
}
