/*
 * Connects the name row's views to an InstallNameLocationFieldName holder. The constructor finds
 * the value field, label and bottom line under the given source view, and unbind clears them.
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

public class InstallerLockInfoFragment$InstallNameLocationFieldName_ViewBinding implements Unbinder
{
  private InstallerLockInfoFragment.InstallNameLocationFieldName target;

  @UiThread
  public InstallerLockInfoFragment$InstallNameLocationFieldName_ViewBinding(
      InstallerLockInfoFragment.InstallNameLocationFieldName target, View source) {
    this.target = target;

    // Only views under source are searched, so the shared ids pick this row's widgets; a missing
    // or wrong-typed view throws naming the quoted field.
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.valueEditText, "field 'nameTv'", FontEditText.class);
    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.labelTextView, "field 'nameLabel'", FontTextView.class);
    target.sharedFieldBottomLine = Utils.findRequiredView(source, R.id.sharedFieldBottomLine, "field 'sharedFieldBottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallerLockInfoFragment.InstallNameLocationFieldName target = this.target;
    // The null check turns a second unbind on the same binding into an IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameTv = null;
    target.nameLabel = null;
    target.sharedFieldBottomLine = null;
  }
}
