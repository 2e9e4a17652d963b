/*
 * Connects the address row's views to an InstallLocationDescription holder. The constructor finds
 * each view by id under the given source view and assigns it to the holder, and unbind sets those
 * fields back to null.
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

public class InstallerLockInfoFragment$InstallLocationDescription_ViewBinding implements Unbinder
{
  private InstallerLockInfoFragment.InstallLocationDescription target;

  @UiThread
  public InstallerLockInfoFragment$InstallLocationDescription_ViewBinding(
      InstallerLockInfoFragment.InstallLocationDescription target, View source) {
    this.target = target;

    // The ids resolve only under source, so rows that reuse the same ids elsewhere do not collide;
    // a missing view or a view of another type makes the lookup throw, naming the quoted field.
    target.addressTv = Utils.findRequiredViewAsType(source, R.id.valueEditText, "field 'addressTv'", FontEditText.class);
    target.addressLabel = Utils.findRequiredViewAsType(source, R.id.labelTextView, "field 'addressLabel'", FontTextView.class);
    target.sharedFieldBottomLine = Utils.findRequiredView(source, R.id.sharedFieldBottomLine, "field 'sharedFieldBottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallerLockInfoFragment.InstallLocationDescription target = this.target;
    // A binding can be cleared only once: the first unbind nulls target, and a second call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addressTv = null;
    target.addressLabel = null;
    target.sharedFieldBottomLine = null;
  }
}
