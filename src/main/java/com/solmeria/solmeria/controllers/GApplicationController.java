/*
 * Holds app-wide mutable state as public fields that callers read and write directly, such as
 * contacts, location, display and Bluetooth flags, a push token and firmware by key. The
 * constructor only creates the empty contacts list, and the remaining fields keep their declared
 * defaults.
 */
package com.solmeria.solmeria.controllers;

import android.app.ProgressDialog;

import com.google.android.gms.maps.model.LatLng;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.viewmodels.Contact;

import java.util.ArrayList;
import java.util.HashMap;

public class GApplicationController {

    /**
     * list of contacts
     */
    public ArrayList<Contact> contacts;
    public ProgressDialog progress;
    public String currAddress;
    public LatLng currLatLng;
    public boolean skipOverPanelOnPopFragment;
    public boolean skipPasscode;
    public boolean bluetoothIsOn;
    public boolean hasNavigationBarOnDisplay;
    public boolean hourPickerIsMoving;
    public boolean blockAlertIsOpen;
    /**
     * Plain public fields with no synchronization, so any cross-thread use depends on the callers.
     */
    public boolean getDataSemaphore;
    public Boolean isDisplayON = true;

    public boolean activateAsInstaller;

    public boolean knockknockTestStarted = false;


    public GroupTags filterType = null;



    public String pushToken = "";

    /**
     * Starts empty and is filled only by callers; a missing key yields null from get.
     */
    public HashMap<String, Firmware> latestFirmwares = new HashMap<>();

    public GApplicationController(){
        contacts = new ArrayList<Contact>();
    }


}
