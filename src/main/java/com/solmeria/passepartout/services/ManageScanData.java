/*
 * Parcelable carrier for a scan request: whether scanning is enabled, the manager options and a
 * callback package name. It also carries a found-peripheral string and a flag saying whether that
 * peripheral is new; the public constructor leaves these null and false.
 */
package com.solmeria.passepartout.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmeria.passepartout.services.utils.PPLCentralManagerOptions;

public class ManageScanData implements Parcelable 
{
	private boolean scanEnabled;
	public String foundPeripheral;
	public boolean foundPeripheralIsNew;

	private PPLCentralManagerOptions options;
	private String callbackPackageName;

	public ManageScanData(boolean scanEnabled, PPLCentralManagerOptions options, String callbackPackageName)
	{
		this.scanEnabled = scanEnabled;
		this.options = options;
		this.callbackPackageName = callbackPackageName;
	}

	private ManageScanData(Parcel from)
	{
		// The array must have the same two slots that writeToParcel writes. Fields are read in the
		// exact order they were written: flags, options, found peripheral, package name.
		boolean [] flags = new boolean[2];
		from.readBooleanArray(flags);
		scanEnabled = flags[0];
		foundPeripheralIsNew = flags[1];
		// The options class loader is needed to recreate the nested Parcelable object.
		options = from.readParcelable(PPLCentralManagerOptions.class.getClassLoader());
		foundPeripheral = from.readString();
		callbackPackageName = from.readString();
	}

	public String getCallbackPackageName() {
		return callbackPackageName;
	}


	public PPLCentralManagerOptions getOptions() {
		return options;
	}

	public boolean getScanEnabled() {
		return scanEnabled;
	}

	public void setOptions(PPLCentralManagerOptions options) {
		this.options = options;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelFlags) {

		boolean [] flags = new boolean[2];
		flags[0] = scanEnabled;
		flags[1] = foundPeripheralIsNew;

		dest.writeBooleanArray(flags);
		dest.writeParcelable(options, 0);
		dest.writeString(foundPeripheral);
		dest.writeString(callbackPackageName);
	}

	/**
	 * createFromParcel and newArray are the Creator methods the platform calls. Each delegates to
	 * a helper that builds the object or the array.
	 */
	public static final Parcelable.Creator<ManageScanData> CREATOR = new Parcelable.Creator() {
		public ManageScanData createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		public ManageScanData readFromParcel(Parcel source) {
			return new ManageScanData(source);
		}

		public ManageScanData[] createArray(int size) {
			return new ManageScanData[size];
		}

		public ManageScanData[] newArray(int size) {
			return createArray(size);
		}
	};
}
