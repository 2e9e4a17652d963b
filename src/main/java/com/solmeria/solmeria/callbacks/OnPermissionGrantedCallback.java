package com.solmeria.solmeria.callbacks;

/**
 * Answer of a runtime permission request.
 */
public interface OnPermissionGrantedCallback {
    void onPermissionGranted(boolean granted);
}
