/*
 * Supplies the pages of a lock carousel pager: one page per peripheral, an optional virtual keypad
 * page first, and an optional trailing plus page. setAll rebuilds the peripheral list and the
 * btcode-to-position map from app settings and clears the fragment cache. getItem then creates
 * each page's fragment by peripheral type, or reuses the cached one for that btcode. Pages
 * destroyed by the pager are also removed from their FragmentManager, and saveState returns null.
 */
package com.solmeria.solmeria.adapters;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.flavor.FlavorConfig;
import com.solmeria.solmeria.fragments.carousel.BaseCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.CRLockCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.ENTRCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.EntrematicCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.GivikCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.LockCarouselFragment;
import com.solmeria.solmeria.fragments.carousel.PlusCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.SolmeriaCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.SolmeriaFleetCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.SolmeriaGearACarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.SolmeriaGearCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.SolmeriaLockCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.UfoCarouselPageFragment;
import com.solmeria.solmeria.fragments.carousel.VirtualKeyboardCarouselPageFragment;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class CarouselPagerAdapter extends CustomFragmentStatePagerAdapter {

    private static final String TAG = CarouselPagerAdapter.class.getSimpleName();

    /**
     * Marker btcode for the keypad entry that setAll places at index 0 and getItem matches to
     * build the keypad page.
     */
    public static final String VIRTUAL_KEYPAD_BTCODE = "AAAAAABBBBBB";

    private LockCarouselFragment lockCarouselFragment;
    /**
     * Page cache keyed by btcode; the plus page is stored under the empty key.
     */
    private HashMap<String, BaseCarouselPageFragment> fragments = new HashMap<>();
    /**
     * Built by setAll over the full list, so the keypad entry, when present, takes position 0 and
     * shifts real peripherals by one.
     */
    private HashMap<String, Integer> btcodePositions = new HashMap<>();
    private ArrayList<Peripheral> peripherals = new ArrayList<>();

    /**
     * Re-read from settings on every setAll; until the first call the plus page counts as enabled.
     */
    private boolean useProximity = true;

    public CarouselPagerAdapter(LockCarouselFragment carouselFragment, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.lockCarouselFragment = carouselFragment;
    }

    private void clearData() {
        fragments.clear();
        btcodePositions.clear();
        peripherals.clear();
    }

    private boolean hasPlusPage() {
        // The plus page needs proximity enabled and is never shown in the GIVIK flavor.
        return useProximity && FlavorConfig.current() != FlavorConfig.Name.GIVIK;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The range includes position == size, which is the plus page's index, so its fragment is
        // removed as well.
        if (position <= peripherals.size()) {
            final Fragment fragment = (Fragment) object;
            final FragmentManager manager = fragment.getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                notifyDataSetChanged();
            }
        }
    }

    public int getBtcodePosition(String btcode) {
        if (btcode == null) {
            // Returns -1 for a null or unknown btcode.
            return -1;
        }

        Integer position = btcodePositions.get(btcode);
        return position == null ? -1 : position;
    }

    @Override
    public int getCount() {
        int count = this.peripherals.size();
        // For example, 2 peripherals plus the keypad entry give 3 entries, and 4 pages with the
        // plus page.
        return hasPlusPage() ? count+1 : count;
    }

    @Override
    public Fragment getItem(final int position) {

        BaseCarouselPageFragment fragment;

        Peripheral carouselPeripheral;
        // The plus page is built at index size, or at any position when the list is empty; with an
        // empty list getCount is 1 and that page is the only one.
        if (hasPlusPage() && (position == peripherals.size() || peripherals.size() == 0)) {
            LogHelperApp.d(TAG, "*** Created PLUS PAGE");
            fragment = new PlusCarouselPageFragment();
            fragments.put("", fragment);
            return fragment;
        } else {
            carouselPeripheral = peripherals.get(position);
        }


        final String btcode = carouselPeripheral.btcode;

        // A cached keypad page is given the current list each time, so it follows the peripherals
        // set by the latest setAll.
        if (fragments.containsKey(btcode)) {
            fragment = fragments.get(btcode);

            if (fragment instanceof VirtualKeyboardCarouselPageFragment) {
                VirtualKeyboardCarouselPageFragment keyboardFragment = (VirtualKeyboardCarouselPageFragment) fragment;
                keyboardFragment.setPeripherals(peripherals);
            }
        } else {

            // The keypad page gets no lock carousel fragment and no event listener, unlike the
            // lock pages below.
            if (btcode.equals(VIRTUAL_KEYPAD_BTCODE)) {
                LogHelperApp.d(TAG, "*** Created VIRTUAL KEYBOARD PAGE");
                fragment = new VirtualKeyboardCarouselPageFragment();
                ((VirtualKeyboardCarouselPageFragment) fragment).setPeripherals(peripherals);
                fragments.put(VIRTUAL_KEYPAD_BTCODE, fragment);
            } else {

                String peripheralVersionCode = carouselPeripheral.getPeripheralVersionCode();

                // Order matters: the first matching type check wins, and any unmatched type gets
                // the generic Solmeria page.
                if (carouselPeripheral.isENTR()) {
                    fragment = ENTRCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaEntrematic()) {
                    fragment = EntrematicCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaUFOe()) {
                    fragment = UfoCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaLock()) {
                    fragment = SolmeriaLockCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaFleet()) {
                    fragment = SolmeriaFleetCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaCRLock()) {
                    fragment = CRLockCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaGear()) {
                    fragment = SolmeriaGearCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isSolmeriaGearA() || carouselPeripheral.isSolmeriaGearR()) {
                    fragment = SolmeriaGearACarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else if (carouselPeripheral.isGivik()) {
                    fragment = GivikCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                } else {
                    fragment = SolmeriaCarouselPageFragment.newInstance(btcode, position, peripheralVersionCode);
                }

                // Every new lock page is linked to the carousel fragment; an info click closes its
                // info panel, and onViewCreatedEvent does nothing.
                fragment.setLockCarouselFragment(lockCarouselFragment);
                fragment.setCustomEventListener(new BaseCarouselPageFragment.OnCustomEventListener() {
                    @Override
                    public void onLockInfoClickEvent() {
                        LogHelperApp.d(TAG, "Clicked info peripheral, close panel!");
                        lockCarouselFragment.closeInfoPanel();
                    }

                    @Override
                    public void onViewCreatedEvent() {

                    }
                });

                fragments.put(btcode, fragment);
            }
        }

        return fragment;
    }

    public Peripheral getPeripheral(int position) {
        return peripherals.get(position);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is saved, so the pages are rebuilt from the
        // adapter's data.
        return null;
    }

    /**
     * Synchronized so two calls cannot interleave their clear and rebuild. Returns true only when
     * the keypad entry was added.
     */
    public synchronized boolean setAll(@NonNull ArrayList<Peripheral> peripherals) {

        LogHelperApp.d(TAG, "*** carousel is setting " + peripherals.size() + " peripherals");

        // Clearing the cache makes getItem create fresh fragments for every btcode after this
        // call.
        clearData();

        boolean results = false;

        boolean showScanner;
        AppSettings settings = SettingsUtilities.getInstance().getAppSettings();
        useProximity = settings.isUseProximity();
        showScanner = settings.isShowVirtualKeyboard();
        if (showScanner) {
            // The keypad entry is a Peripheral carrying only the marker btcode, inserted ahead of
            // the given list.
            Peripheral peripheral = new Peripheral(0);
            peripheral.btcode = VIRTUAL_KEYPAD_BTCODE;
            this.peripherals.add(0, peripheral);
            results = true;
        }

        this.peripherals.addAll(peripherals);

        btcodePositions.clear();
        int i = 0;

        // An entry with a null btcode still uses up an index but gets no map entry. For example,
        // [keypad, A, null, B] maps A to 1 and B to 3.
        for (Peripheral peripheral : this.peripherals) {
            if (peripheral.btcode == null) {
                LogHelperApp.e(TAG, "ILLEGAL STATE: peripheral btcode null");
                i++;
                continue;
            }
            btcodePositions.put(peripheral.btcode, i++);
        }

        // Tells the pager to query getCount and getItem again for the new list.
        notifyDataSetChanged();

        return results;
    }
}
