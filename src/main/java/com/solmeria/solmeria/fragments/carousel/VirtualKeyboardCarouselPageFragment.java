/*
 * Hosts a TutorialVirtualKeyboardFragment as a child and keeps it fed with the peripherals list.
 * setPeripherals refills one shared list and passes it on, and onCreateView passes the same list
 * when it attaches the child, so the keyboard gets the list whichever runs first.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.tutorial.TutorialVirtualKeyboardFragment;

import java.util.ArrayList;

public class VirtualKeyboardCarouselPageFragment extends BaseCarouselPageFragment {

    private static final String TAG = VirtualKeyboardCarouselPageFragment.class.getSimpleName();
    /**
     * One list instance for the fragment's life; it is refilled in place and the same reference is
     * handed to the child.
     */
    private final ArrayList<Peripheral> peripherals = new ArrayList<>();
    private View rootView;
    private TutorialVirtualKeyboardFragment virtualKeyboardFragment;

    /**
     * Before onCreateView no child exists, and this does nothing.
     */
    public void clearPin(){
        if(virtualKeyboardFragment != null){
            virtualKeyboardFragment.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_carousel_virtual_keyboard, container, false);

        final FragmentManager childFragmentManager = getChildFragmentManager();
        // A child kept by the fragment manager after recreation is reused instead of creating a
        // second one.
        virtualKeyboardFragment = (TutorialVirtualKeyboardFragment) childFragmentManager.findFragmentById(R.id.carouselVirtualKeyboardChildLayout);
        if (virtualKeyboardFragment == null) {
            virtualKeyboardFragment = TutorialVirtualKeyboardFragment.newInstance(true);
        }
        childFragmentManager.beginTransaction().replace(R.id.carouselVirtualKeyboardChildLayout, virtualKeyboardFragment, TutorialVirtualKeyboardFragment.class.getName()).commit();
        virtualKeyboardFragment.setPeripherals(peripherals);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setPeripherals(ArrayList<Peripheral> freshPeripherals){
        peripherals.clear();
        // Null or empty input leaves the list empty. Example: three entries with the placeholder
        // btcode first leave two; the check looks only at index 0.
        if(freshPeripherals != null && freshPeripherals.size() > 0){
            peripherals.addAll(freshPeripherals);
            // drop the placeholder entry at the head of the list
            if(peripherals.get(0).getBtcode().equals("AAAAAABBBBBB")){
                peripherals.remove(0);
            }
        }
        // Before the child exists the list is only kept, and onCreateView hands it over later.
        if(virtualKeyboardFragment != null)
            virtualKeyboardFragment.setPeripherals(peripherals);
    }

}
