/*
 * Wires a TutorialVirtualKeyboardFragment to its inflated layout. The constructor looks up the
 * logo, three text views, the container layout and sixteen keypad buttons in the source view and
 * stores each into the fragment's field. It gives every button a debouncing click listener that
 * forwards the tapped Button to the fragment's onClickKeyboardButton. The binding also keeps its
 * own reference to the fragment and to each button, so that unbind can later clear the fragment
 * fields and detach the listeners. Construction must run on the UI thread once the layout exists,
 * and unbind works only once; a second call throws.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.view.FontTextView;

public class TutorialVirtualKeyboardFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the bound views. unbind sets it to null, which is how a repeated unbind
   * is detected.
   */
  private TutorialVirtualKeyboardFragment target;

  /**
   * Each button is also held here, separately from the fragment's typed field. unbind nulls the
   * fragment fields first, so it needs these references to detach the click listeners afterwards.
   */
  private View asteriskButtonView;
  private View aButtonView;
  private View zeroButtonView;
  private View oneButtonView;
  private View twoButtonView;
  private View threeButtonView;
  private View fourButtonView;
  private View fiveButtonView;
  private View sixButtonView;
  private View sevenButtonView;
  private View eightButtonView;
  private View nineButtonView;
  private View bButtonView;
  private View cButtonView;
  private View dButtonView;
  private View hashButtonView;

  /**
   * A missing id or a view of the wrong type makes the Utils lookup throw, naming the field and
   * method from the quoted description in its message. The layout must therefore contain all
   * twenty-one ids used below.
   */
  @UiThread
  public TutorialVirtualKeyboardFragment_ViewBinding(final TutorialVirtualKeyboardFragment target,
      View source) {
    this.target = target;

    // Reused for every button: it holds the found view while that view is cast into the fragment
    // field, saved into this binding and given its listener.
    View view;
    // The logo, the text views and the container are display-only and get no listeners.
    target.solmeriaLogo = Utils.findRequiredViewAsType(source, R.id.solmeriaImageView, "field 'solmeriaLogo'", ImageView.class);
    target.keyboardTitleTextView = Utils.findRequiredViewAsType(source, R.id.keyboardTitleTextView, "field 'keyboardTitleTextView'", FontTextView.class);
    target.keyboardDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.keyboardDescriptionTextView, "field 'keyboardDescriptionTextView'", FontTextView.class);
    target.keyboardPinTextView = Utils.findRequiredViewAsType(source, R.id.keyboardPinTextView, "field 'keyboardPinTextView'", FontTextView.class);
    // The fragment field swipeLayout is bound to the id virtualKeyboardContainerLayout; renaming
    // either side must keep this pairing.
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.virtualKeyboardContainerLayout, "field 'swipeLayout'", LinearLayout.class);
    // The asterisk key goes into field openBtn1 rather than a keybBtn name; each key block below
    // repeats the same find, cast, store and listen sequence.
    view = Utils.findRequiredView(source, R.id.keyboardBtn_asterisk, "field 'openBtn1' and method 'onClickKeyboardButton'");
    target.openBtn1 = Utils.castView(view, R.id.keyboardBtn_asterisk, "field 'openBtn1'", Button.class);
    asteriskButtonView = view;
    // DebouncingOnClickListener ignores further clicks until its re-enable callback has run on the
    // main thread, so a fast double tap delivers one key press.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam checks that the clicked view is a Button before passing it on. All sixteen
        // keys share this one handler, so the fragment must tell keys apart by the Button it
        // receives.
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    // The A key is bound to field openBtn2, following the asterisk key's openBtn1 naming.
    view = Utils.findRequiredView(source, R.id.keyboardBtn_A, "field 'openBtn2' and method 'onClickKeyboardButton'");
    target.openBtn2 = Utils.castView(view, R.id.keyboardBtn_A, "field 'openBtn2'", Button.class);
    aButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    // Digit keys 0 through 9 follow, each bound to the keybBtn field with the matching digit.
    view = Utils.findRequiredView(source, R.id.keyboardBtn_0, "field 'keybBtn0' and method 'onClickKeyboardButton'");
    target.keybBtn0 = Utils.castView(view, R.id.keyboardBtn_0, "field 'keybBtn0'", Button.class);
    zeroButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_1, "field 'keybBtn1' and method 'onClickKeyboardButton'");
    target.keybBtn1 = Utils.castView(view, R.id.keyboardBtn_1, "field 'keybBtn1'", Button.class);
    oneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_2, "field 'keybBtn2' and method 'onClickKeyboardButton'");
    target.keybBtn2 = Utils.castView(view, R.id.keyboardBtn_2, "field 'keybBtn2'", Button.class);
    twoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_3, "field 'keybBtn3' and method 'onClickKeyboardButton'");
    target.keybBtn3 = Utils.castView(view, R.id.keyboardBtn_3, "field 'keybBtn3'", Button.class);
    threeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_4, "field 'keybBtn4' and method 'onClickKeyboardButton'");
    target.keybBtn4 = Utils.castView(view, R.id.keyboardBtn_4, "field 'keybBtn4'", Button.class);
    fourButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_5, "field 'keybBtn5' and method 'onClickKeyboardButton'");
    target.keybBtn5 = Utils.castView(view, R.id.keyboardBtn_5, "field 'keybBtn5'", Button.class);
    fiveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_6, "field 'keybBtn6' and method 'onClickKeyboardButton'");
    target.keybBtn6 = Utils.castView(view, R.id.keyboardBtn_6, "field 'keybBtn6'", Button.class);
    sixButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_7, "field 'keybBtn7' and method 'onClickKeyboardButton'");
    target.keybBtn7 = Utils.castView(view, R.id.keyboardBtn_7, "field 'keybBtn7'", Button.class);
    sevenButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_8, "field 'keybBtn8' and method 'onClickKeyboardButton'");
    target.keybBtn8 = Utils.castView(view, R.id.keyboardBtn_8, "field 'keybBtn8'", Button.class);
    eightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_9, "field 'keybBtn9' and method 'onClickKeyboardButton'");
    target.keybBtn9 = Utils.castView(view, R.id.keyboardBtn_9, "field 'keybBtn9'", Button.class);
    nineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    // Letter keys B, C and D, then hash, complete the sixteen keys.
    view = Utils.findRequiredView(source, R.id.keyboardBtn_B, "field 'keybBtnB' and method 'onClickKeyboardButton'");
    target.keybBtnB = Utils.castView(view, R.id.keyboardBtn_B, "field 'keybBtnB'", Button.class);
    bButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_C, "field 'keybBtnC' and method 'onClickKeyboardButton'");
    target.keybBtnC = Utils.castView(view, R.id.keyboardBtn_C, "field 'keybBtnC'", Button.class);
    cButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_D, "field 'keybBtnD' and method 'onClickKeyboardButton'");
    target.keybBtnD = Utils.castView(view, R.id.keyboardBtn_D, "field 'keybBtnD'", Button.class);
    dButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.keyboardBtn_hash, "field 'keybBtnHash' and method 'onClickKeyboardButton'");
    target.keybBtnHash = Utils.castView(view, R.id.keyboardBtn_hash, "field 'keybBtnHash'", Button.class);
    hashButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickKeyboardButton(Utils.<Button>castParam(p0, "doClick", 0, "onClickKeyboardButton", 0, Button.class));
      }
    });
  }

  /**
   * Must be called at most once per binding, on the same fragment the constructor received.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and the field is cleared before any other work, so a second
    // call sees null and throws instead of clearing again.
    TutorialVirtualKeyboardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields drops its references to the views, so the view hierarchy
    // can be released while the fragment object lives on.
    target.solmeriaLogo = null;
    target.keyboardTitleTextView = null;
    target.keyboardDescriptionTextView = null;
    target.keyboardPinTextView = null;
    target.swipeLayout = null;
    target.openBtn1 = null;
    target.openBtn2 = null;
    target.keybBtn0 = null;
    target.keybBtn1 = null;
    target.keybBtn2 = null;
    target.keybBtn3 = null;
    target.keybBtn4 = null;
    target.keybBtn5 = null;
    target.keybBtn6 = null;
    target.keybBtn7 = null;
    target.keybBtn8 = null;
    target.keybBtn9 = null;
    target.keybBtnB = null;
    target.keybBtnC = null;
    target.keybBtnD = null;
    target.keybBtnHash = null;

    // Listeners are removed through the binding's own references because the fragment fields were
    // already nulled above. Removing them also drops each anonymous listener's hold on the
    // fragment.
    asteriskButtonView.setOnClickListener(null);
    asteriskButtonView = null;
    aButtonView.setOnClickListener(null);
    aButtonView = null;
    zeroButtonView.setOnClickListener(null);
    zeroButtonView = null;
    oneButtonView.setOnClickListener(null);
    oneButtonView = null;
    twoButtonView.setOnClickListener(null);
    twoButtonView = null;
    threeButtonView.setOnClickListener(null);
    threeButtonView = null;
    fourButtonView.setOnClickListener(null);
    fourButtonView = null;
    fiveButtonView.setOnClickListener(null);
    fiveButtonView = null;
    sixButtonView.setOnClickListener(null);
    sixButtonView = null;
    sevenButtonView.setOnClickListener(null);
    sevenButtonView = null;
    eightButtonView.setOnClickListener(null);
    eightButtonView = null;
    nineButtonView.setOnClickListener(null);
    nineButtonView = null;
    bButtonView.setOnClickListener(null);
    bButtonView = null;
    cButtonView.setOnClickListener(null);
    cButtonView = null;
    dButtonView.setOnClickListener(null);
    dButtonView = null;
    hashButtonView.setOnClickListener(null);
    hashButtonView = null;
  }
}
