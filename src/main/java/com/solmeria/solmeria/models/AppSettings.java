package com.solmeria.solmeria.models;

/**
 * Mutable holder of the app's user preferences. The constructor sets every field, the setters
 * change single ones, and reset() restores fixed defaults. gotPeripheralsDate is a boxed Long that
 * only reset() can set to null, because the constructor and the setter take a primitive long.
 */
public class AppSettings {
    private boolean usePasscode;
    private String appPasscode;
    private boolean useLockList;
    private boolean showHint;
    private boolean batteryAlert;
    private boolean hideDisabled;
    private float knockKnockZForce;
    private boolean useProximity;
    private boolean showBenchmark;
    private Long gotPeripheralsDate;
    private boolean hideLocation;
    private boolean showVirtualKeyboard;
    private boolean enableAutoOpen;


    /**
     * The parameter order differs from the field order: showVirtualKeyboard comes fifth, after
     * showHint, and hideDisabled comes after useProximity. Because most parameters are booleans,
     * swapping two of them still compiles.
     */
    public AppSettings(boolean usePasscode, String appPasscode, boolean useLockList, boolean showHint, boolean showVirtualKeyboard, boolean batteryAlert, float knockKnockZForce, boolean useProximity, boolean hideDisabled, boolean hideLocation, boolean showBenchmark, long gotPeripheralsDate, boolean enableAutoOpen) {
        this.usePasscode = usePasscode;
        this.appPasscode = appPasscode;
        this.useLockList = useLockList;
        this.showHint = showHint;
        this.showVirtualKeyboard = showVirtualKeyboard;
        this.batteryAlert = batteryAlert;
        this.knockKnockZForce = knockKnockZForce;
        this.useProximity = useProximity;
        this.hideDisabled = hideDisabled;
        this.hideLocation = hideLocation;
        this.showBenchmark = showBenchmark;
        this.gotPeripheralsDate = gotPeripheralsDate;
        this.enableAutoOpen = enableAutoOpen;
    }

    public String getAppPasscode() {
        return appPasscode;
    }

    /**
     * May return null after reset(), so unboxing it to long would then throw NullPointerException.
     */
    public Long getGotPeripheralsDate() {
        return gotPeripheralsDate;
    }

    public float getKnockKnockZForce() {
        return knockKnockZForce;
    }

    public boolean isBatteryAlert() {
        return batteryAlert;
    }

    public boolean isEnableAutoOpen() {
        return enableAutoOpen;
    }

    public boolean isHideDisabled() {
        return hideDisabled;
    }

    public boolean isHideLocation() {
        return hideLocation;
    }

    public boolean isShowHint() {
        return showHint;
    }

    public boolean isShowVirtualKeyboard() {
        return showVirtualKeyboard;
    }

    public boolean isUseLockList() {
        return useLockList;
    }

    public boolean isUsePasscode() {
        return usePasscode;
    }

    public boolean isUseProximity() {
        return useProximity;
    }

    /**
     * Restores defaults for every field except hideLocation, which keeps its current value. The
     * passcode becomes empty rather than null, knockKnockZForce becomes 6.5, and
     * gotPeripheralsDate becomes null.
     */
    public void reset() {

        useProximity = true;
        showBenchmark = false;
        hideDisabled = false;
        batteryAlert = false;
        useLockList = false;
        usePasscode = false;
        showHint = true;
        showVirtualKeyboard = false;
        appPasscode = "";
        knockKnockZForce = 6.5f;
        gotPeripheralsDate = null;
        enableAutoOpen = true;
    }

    public void setAppPasscode(String appPasscode) {
        this.appPasscode = appPasscode;
    }

    public void setBatteryAlert(boolean batteryAlert) {
        this.batteryAlert = batteryAlert;
    }

    public void setEnableAutoOpen(boolean enableAutoOpen) {
        this.enableAutoOpen = enableAutoOpen;
    }

    public void setGotPeripheralsDate(long gotPeripheralsDate) {
        this.gotPeripheralsDate = gotPeripheralsDate;
    }

    public void setHideDisabled(boolean hideDisabled) {
        this.hideDisabled = hideDisabled;
    }

    public void setHideLocation(boolean hideLocation) {
        this.hideLocation = hideLocation;
    }

    public void setKnockKnockZForce(float knockKnockZForce) {
        this.knockKnockZForce = knockKnockZForce;
    }

    public void setShowBenchmark(boolean showBenchmark) {
        this.showBenchmark = showBenchmark;
    }

    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    public void setShowVirtualKeyboard(boolean showVirtualKeyboard) {
        this.showVirtualKeyboard = showVirtualKeyboard;
    }

    public void setUseLockList(boolean useLockList) {
        this.useLockList = useLockList;
    }

    public void setUsePasscode(boolean usePasscode) {
        this.usePasscode = usePasscode;
    }

    public void setUseProximity(boolean useProximity) {
        this.useProximity = useProximity;
    }

    /**
     * Getter for showBenchmark, named differently from the other boolean getters.
     */
    public boolean shouldShowBenchmark() {
        return showBenchmark;
    }
}
