/*
 * Connects the description row's views to an InstallNameLocationFieldDescription holder. The
 * constructor looks up the value field, its label and the bottom line under the given source view,
 * and unbind clears all three holder fields again.
 */
package com.solmeria.solmeria.fragments.installer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;

public class InstallerLockInfoFragment$InstallNameLocationFieldDescription_ViewBinding implements Unbinder
{
  private InstallerLockInfoFragment.InstallNameLocationFieldDescription target;

  @UiThread
  public InstallerLockInfoFragment$InstallNameLocationFieldDescription_ViewBinding(
      InstallerLockInfoFragment.InstallNameLocationFieldDescription target, View source) {
    this.target = target;

    // Lookups are scoped to source, which lets this row share valueEditText and labelTextView ids
    // with the other rows; a missing or mistyped view throws with the quoted field name.
    target.descriptionTv = Utils.findRequiredViewAsType(source, R.id.valueEditText, "field 'descriptionTv'", FontEditText.class);
    target.descriptionLabel = Utils.findRequiredViewAsType(source, R.id.labelTextView, "field 'descriptionLabel'", FontTextView.class);
    target.sharedFieldBottomLine = Utils.findRequiredView(source, R.id.sharedFieldBottomLine, "field 'sharedFieldBottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallerLockInfoFragment.InstallNameLocationFieldDescription target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the holder's fields is what makes a repeated unbind fail at the check
    // above instead of running twice.
    this.target = null;

    target.descriptionTv = null;
    target.descriptionLabel = null;
    target.sharedFieldBottomLine = null;
  }
}
