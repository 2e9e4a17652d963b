/*
 * Holds the fields Gson fills from a push payload's JSON; getUserName builds a display name from
 * them.
 */
package com.solmeria.solmeria.utilities.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class FCMMessageDataModel {

	public String action;
	public String btcode;
	public String peripheral_group_id;
	public String user_id;
	public String privilege_id;
	public String user_name;
	public String user_surname;
	public String reaction;
	public String confirm_code;
	public String peripheral_name;
	public String replaced_btcode;

	/**
	 * Joins name and surname with a space when both are non-empty, e.g. "Ann" and "Lee" give "Ann
	 * Lee"; otherwise returns whichever one is non-empty, else defValue.
	 */
	public String getUserName(@NonNull String defValue) {
		if (!TextUtils.isEmpty(user_name) && !TextUtils.isEmpty(user_surname)) {
			return user_name + " " + user_surname;
		} else if (!TextUtils.isEmpty(user_name)) {
			return user_name;
		} else if (!TextUtils.isEmpty(user_surname)) {
			return user_surname;
		} else {
			return defValue;
		}
	}
}
