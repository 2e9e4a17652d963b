package com.solmeria.passepartout.otau;

/**
 * Implements these delegate methods in your activity or fragment view where you want to use the OTAU
 * to update the device.
 */
@SuppressWarnings("unused")
public interface OTAUDelegate {

    /**
     * Callback with log debug information.
     *
     * @param message is the log status message description.
     */
    void statusMessage(String message);

    /**
     * Callback used to update the progress bar
     *
     * @param progress is the current progressbar state value.
     */
    void didUpdateProgress(float progress);

    /**
     * Callback with error notification.
     *
     * @param error is the current error registered
     */
    void otauError(Error error);

    /**
     * Callback to monitor the ongoing connection state for each device
     *
     * @param connected is the flag that determines if the device is connected
     */
    void didChangeConnectionState(boolean connected);

    /**
     * Callback for OTAU exit mode. If true means success, else means error and view must be closed.
     *
     * @param message is the description message that explains the mode change reasong.
     * @param error   is the error that caused the exit, if any
     */
    void exitedOTAU(String message, Error error);

    /**
     * Callback for the OTAU cs key value
     *
     * @param cskey is the generated cs key value
     */
    void didGetCsKeyValue(byte[] cskey);

    /**
     * Callback for the OTAU mode enabling. ( If false enter otau mode was called).
     *
     * @param enabled if true we are entering firmware upgrade mode, else firmware upgrade locking will start.
     */
    void didChangeMode(boolean enabled);
}
