package com.solmeria.solmeria.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.utilities.LogHelperApp;

/**
 * Base Fragment to initialize basic settings.
 */
@SuppressWarnings("WeakerAccess")
public class BaseFragment extends Fragment {

    protected BaseActivity activity;

    public LinearLayout gotoStoreLayout;

    /**
     * Returns null whenever the host is not MainActivity, so callers must check before use.
     */
    public MainActivity getMainActivity() {
        if (activity instanceof MainActivity) {
            return (MainActivity) activity;
        }
        return null;
    }

    /**
     * simplified replaceFragment (used to navigate between fragments).
     *
     * @param idContainer    identifiant of the container
     * @param fragment       the fragment we want to display
     * @param tag            the tag to identifier the fragment
     * @param addToBackStack add the pile of the back button
     * @param animate        whether to animate the replacement
     */
    public void replaceFragment(int idContainer, Fragment fragment, String tag, boolean addToBackStack, boolean animate) {
        replaceFragment(idContainer, fragment, tag, addToBackStack, animate, false);
    }

    /**
     * Like the previous one, then sets the given fragment as the current one of the main activity.
     */
    public void replaceFragment(int idContainer, Fragment fragment, String tag, boolean addToBackStack, boolean animate, ActionbarFragment actionbarFragment) {
        // State loss is never allowed on this path.
        replaceFragment(idContainer, fragment, tag, addToBackStack, animate, false);

        // This overload requires the host to be MainActivity, because getMainActivity() is null
        // otherwise.
        getMainActivity().setCurrFragment(actionbarFragment);
    }

    /**
     * Replaces the fragment in the given container.
     *
     * @param idContainer     the id of the container
     * @param fragment        the fragment we want to display
     * @param tag             the tag associated with the fragment
     * @param addToBackStack  whether to add this fragment into the backstack
     * @param animate         whether to animate this transition
     * @param allowStateLoss  whether to allow state loss
     */
    public void replaceFragment(int idContainer, Fragment fragment, String tag, boolean addToBackStack, boolean animate, boolean allowStateLoss) {

        // A null fragment is only logged; no transaction is started.
        if (fragment == null) {
            LogHelperApp.e(BaseFragment.class.getSimpleName(), "ILLEGAL ARGUMENT: fragment is null");
            return;
        }

        // replacing fragment in the right container
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (animate) {
            // The animations are, in order: enter, exit, pop enter and pop exit for the back
            // stack.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // The tag is not attached to the fragment itself. It only names the back stack entry
        // below.
        fragmentTransaction.replace(idContainer, fragment);
        // back button management
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }

        if(allowStateLoss) {
            // This commits even after the activity saved its state, where commit() would throw
            // IllegalStateException. The change may then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    public void showHideGotoStorePanel(boolean show) {
        // The layout stays null until a subclass assigns it, and the call does nothing before
        // that.
        if (this.gotoStoreLayout!=null) {
            this.gotoStoreLayout.setVisibility(show? View.VISIBLE : View.GONE);
        }
    }
}
