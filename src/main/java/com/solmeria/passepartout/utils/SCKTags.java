/*
 * String constants, each the separator " #" followed by its own name; for example,
 * ConnectionStateChange is " #ConnectionStateChange".
 */
package com.solmeria.passepartout.utils;

public class SCKTags {

	/**
	 * This prefix is part of every constant below, so changing it changes them all.
	 */
	public static final String separator			= " #";

	// connection
	public static final String ConnectionStateChange	= separator + "ConnectionStateChange";
	public static final String BluetoothEvents	        = separator + "BluetoothEvents";
	public static final String SentReceivedCommands		= separator + "SentReceivedCommands";
	public static final String LatchingSolmeria			= separator + "LatchingSolmeria";
	public static final String BlinkingScanMode			= separator + "BlinkingScanMode";
	public static final String DecibelPower				= separator + "DecibelPower";
	public static final String CreateUser				= separator + "CreateUser";
	public static final String PINCodesSync				= separator + "PINCodesSync";
	public static final String PINInstallation			= separator + "PINInstallation";
	public static final String ENTRProcedure			= separator + "ENTRProcedure";

	// other
	public static final String AutoOpenList				= separator + "AutoOpenList";
	/**
	 * Each constant is built only from constants, so it is a compile-time constant inlined into
	 * callers, and callers must be recompiled after a change.
	 */
	public static final String PeripheralReset			= separator + "PeripheralReset";
	public static final String BenchmarkTAG			    = separator + "BenchmarkTAG";
	public static final String InfoPanelScroll			= separator + "InfoPanelScroll";
	public static final String ServerDate				= separator + "ServerDate";

	/**
	 * ShouldRestartScan sits outside both groups but is built the same way.
	 */
	public static final String ShouldRestartScan		= separator + "ShouldRestartScan";

}
