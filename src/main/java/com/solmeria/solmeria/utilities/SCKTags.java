/*
 * Holds tag strings that each start with the shared separator, a space followed by a hash sign,
 * and then the tag's own name.
 */
package com.solmeria.solmeria.utilities;

public class SCKTags
{
	/**
	 * Every tag below is built from this value when the class initialises, so changing it changes
	 * all of them.
	 */
	public static final String separator = " #";
	
	public static final String PeripheralGroupInvite = separator + "PeripheralGroupInvite";
	public static final String LatchingSolmeria = separator + "LatchingSolmeria";
	public static final String CreateUser = separator + "CreateUser";
	public static final String PeripheralReset = separator + "PeripheralReset";
	public static final String ServerDate = separator + "ServerDate";
	public static final String PINInstallation = separator + "PINInstallation";
	public static final String PINCodesSync = separator + "PINCodesSync";
	public static final String SecurityLevel = separator + "SecurityLevel";
	public static final String GetAuthToken = separator + "GetAuthToken";
	public static final String SolmeriaActionSemaphore = separator + "SolmeriaActionSemaphore";
	public static final String ENTRProcedure = separator + "ENTRProcedure";
}
