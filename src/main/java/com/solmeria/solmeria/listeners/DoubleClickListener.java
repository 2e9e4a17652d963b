/*
 * Sorts clicks into single and double by timing: each click is measured against the previous one,
 * and a gap under 300 ms calls onDoubleClick, otherwise onSingleClick, so a double click first
 * reports a single one.
 */
package com.solmeria.solmeria.listeners;

import android.view.View;

import com.solmeria.solmeria.utilities.LogHelperApp;

public abstract class DoubleClickListener implements View.OnClickListener {

	long lastClickTime = 0;

	@Override
	public void onClick(View view) {
		long clickTime = System.currentTimeMillis();
		LogHelperApp.d("click", String.format("click time: %d, last click time: %d --> diff: %d", clickTime, lastClickTime, clickTime-lastClickTime));
		// The first click counts as single because lastClickTime starts at 0.
		if (clickTime - lastClickTime < 300) {
			LogHelperApp.d("click", "DOUBLE");
			onDoubleClick(view);
		} else {
			LogHelperApp.d("click", "SINGLE");
			onSingleClick(view);
		}
		lastClickTime = clickTime;
	}

	public abstract void onSingleClick(View view);
	public abstract void onDoubleClick(View view);
}
