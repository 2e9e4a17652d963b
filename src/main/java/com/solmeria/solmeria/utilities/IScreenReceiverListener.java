package com.solmeria.solmeria.utilities;

/**
 * Told by ScreenReceiver whether the display is on after each screen broadcast.
 */
public interface IScreenReceiverListener {
    void DisplayChanged(boolean displayON);
}
