/*
 * Connects the views of InstallerTestLockFragment's layout to its fields through ButterKnife, and
 * releases them again. The constructor looks up each id in the source view, assigns the view to a
 * field of the target and routes test button clicks to beginAction. unbind must be called once
 * afterwards: it nulls every field and removes that listener, so the fragment keeps no views that
 * have gone away.
 */
package com.solmeria.solmeria.fragments.installer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.GifView;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

public class InstallerTestLockFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which makes it the guard against a second unbind.
   */
  private InstallerTestLockFragment target;

  /**
   * Kept separately because it is the only bound view with a listener, and unbind has to clear
   * that listener.
   */
  private View testButtonView;

  @UiThread
  public InstallerTestLockFragment_ViewBinding(final InstallerTestLockFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, using the description string, when the id is
    // absent. A layout missing any of these ids therefore fails when binding rather than later.
    view = Utils.findRequiredView(source, R.id.testSettingsButton, "field 'testButton' and method 'beginAction'");
    target.testButton = Utils.castView(view, R.id.testSettingsButton, "field 'testButton'", FontButton.class);
    testButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls beginAction once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.beginAction();
      }
    });
    // findRequiredViewAsType also casts the view, and throws IllegalStateException when the view
    // is missing or of another type.
    target.image = Utils.findRequiredViewAsType(source, R.id.testLockImageView, "field 'image'", ImageView.class);
    target.animatedGif = Utils.findRequiredViewAsType(source, R.id.testLockGifViewer, "field 'animatedGif'", GifView.class);
    target.buzzerSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsBuzzerSection, "field 'buzzerSection'", LinearLayout.class);
    target.ledSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsLedSection, "field 'ledSection'", LinearLayout.class);
    target.bistatusSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsBistatusSection, "field 'bistatusSection'", LinearLayout.class);
    target.invertRotationSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsInvertRotationSection, "field 'invertRotationSection'", LinearLayout.class);
    target.immobilizerInstalledSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsImmobilizerInstalledSection, "field 'immobilizerInstalledSection'", LinearLayout.class);
    target.autocloseTimeSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsAutocloseTimeSection, "field 'autocloseTimeSection'", LinearLayout.class);
    target.connectionFailedRelativeLayout = Utils.findRequiredViewAsType(source, R.id.connectionFailedRelativeLayout, "field 'connectionFailedRelativeLayout'", RelativeLayout.class);
    target.peripheralDiscoveryLayout = Utils.findRequiredViewAsType(source, R.id.peripheralDiscoveryLayout, "field 'peripheralDiscoveryLayout'", RelativeLayout.class);
    target.settingsLinearLayout = Utils.findRequiredViewAsType(source, R.id.settingsLinearLayout, "field 'settingsLinearLayout'", LinearLayout.class);
    target.peripheralDiscoveryTextView = Utils.findRequiredViewAsType(source, R.id.peripheralDiscoveryTextView, "field 'peripheralDiscoveryTextView'", TextView.class);
    target.testLockDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.testLockDescriptionTextView, "field 'testLockDescriptionTextView'", TextView.class);
    target.installerDriverTypeHeader = Utils.findRequiredViewAsType(source, R.id.installerDriverTypeHeader, "field 'installerDriverTypeHeader'", LinearLayout.class);
    target.installerDriverTypeSection = Utils.findRequiredViewAsType(source, R.id.installerDriverTypeSection, "field 'installerDriverTypeSection'", LinearLayout.class);
    // These two fields come from ids invitationLanguageText and mailLanguageRelativeLayout, so the
    // layout has to keep those ids.
    target.installerDriverTypeLabel = Utils.findRequiredViewAsType(source, R.id.invitationLanguageText, "field 'installerDriverTypeLabel'", FontTextView.class);
    target.selectedHardwareRelativeLayout = Utils.findRequiredViewAsType(source, R.id.mailLanguageRelativeLayout, "field 'selectedHardwareRelativeLayout'", RelativeLayout.class);
    target.semiAutoSection = Utils.findRequiredViewAsType(source, R.id.installerSettingsSemiAutoSection, "field 'semiAutoSection'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallerTestLockFragment target = this.target;
    // A second call throws here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.testButton = null;
    target.image = null;
    target.animatedGif = null;
    target.buzzerSection = null;
    target.ledSection = null;
    target.bistatusSection = null;
    target.invertRotationSection = null;
    target.immobilizerInstalledSection = null;
    target.autocloseTimeSection = null;
    target.connectionFailedRelativeLayout = null;
    target.peripheralDiscoveryLayout = null;
    target.settingsLinearLayout = null;
    target.peripheralDiscoveryTextView = null;
    target.testLockDescriptionTextView = null;
    target.installerDriverTypeHeader = null;
    target.installerDriverTypeSection = null;
    target.installerDriverTypeLabel = null;
    target.selectedHardwareRelativeLayout = null;
    target.semiAutoSection = null;

    // The anonymous listener captured target, so removing it ends the button's reference to the
    // fragment.
    testButtonView.setOnClickListener(null);
    testButtonView = null;
  }
}
