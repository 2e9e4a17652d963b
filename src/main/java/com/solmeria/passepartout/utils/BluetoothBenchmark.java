/*
 * Collects timestamps for the stages of a BLE connection and turns the gaps between them into a
 * score and a total. Setters record each stage time. benchmarkSolmeria must run after all seven
 * are set, because it both computes the score and stores the six deltas that the getters and
 * getBenchmarkSolmeriaTotal read. The total can also be posted as a notification and, for a live
 * Activity, shown in a dialog. All callers share one instance from getInstance.
 */
package com.solmeria.passepartout.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

/**
 * USAGE:
 * <pre>
 * // at the beginning of the connection
 * BluetoothBenchmark.getInstance(context).setBeginTime(System.currentTimeMillis());
 * // when the connection is established
 * BluetoothBenchmark.getInstance(context).setConnectTime(System.currentTimeMillis());
 * // at the beginning of the delegate's connection
 * BluetoothBenchmark.getInstance(context).setConnectDelegateTime(System.currentTimeMillis());
 * // after service discovery(BLE)
 * BluetoothBenchmark.getInstance(context).setServiceDiscoveryTime(System.currentTimeMillis());
 * // after authentication(BLE)
 * BluetoothBenchmark.getInstance(context).setAuthenticationTime(System.currentTimeMillis());
 * // after Solmeria(BLE)
 * BluetoothBenchmark.getInstance(context).setSolmeriaTime(System.currentTimeMillis());
 * // at the disconnection
 * BluetoothBenchmark.getInstance(context).setDisconnectTime(System.currentTimeMillis());
 *
 * // somewhere I'd like to show the benchmark
 * float score = BluetoothBenchmark.getInstance(context).benchmarkSolmeria();
 * </pre>
 */

public class BluetoothBenchmark {
	private static final String TAG = BluetoothBenchmark.class.getSimpleName();

	/**
	 * Kept from the first getInstance call only, so contexts passed in later calls are ignored.
	 */
	private static Context context;
	private static BluetoothBenchmark instance;

	/**
	 * Boxed so an unset timestamp is null. benchmarkSolmeria returns 0 when any of the timestamps it
	 * checks is missing.
	 */
	private Long beginTime;
	private Long connectTime;
	private Long connectDelegateTime;
	private Long serviceDiscoveryTime;
	private Long authenticationTime;
	private Long solmeriaTime;
	private Long disconnectTime;

	/**
	 * Filled in only by benchmarkSolmeria and 0 until it runs. The getters and the total read these
	 * stored values.
	 */
	private long connectionDelta;
	private long connectionDelegateDelta;
	private long serviceDiscoveryDelta;
	private long authenticationDelta;
	private long solmeriaDelta;
	private long disconnectDelta;

	public static BluetoothBenchmark getInstance(Context ctx) {
		if (instance == null) {
			instance = new BluetoothBenchmark();
			context = ctx;
		}

		return instance;
	}

	public float benchmarkOTAU() {
		// sanity check
		if (beginTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: beginTime is null");
			return 0;
		}

		return 0;
	}

	/**
	 * Returns 0 when any of the seven timestamps is null. Otherwise each delta is a stage time
	 * minus the previous stage time, and the score adds weight divided by delta over six stages,
	 * then divides by six. Example: deltas of 100, 50, 200, 100, 30 and 211 ms give 0.01 + 10 +
	 * 2.5 + 3 + 5 + 3 = 23.51, and 23.51 / 6 ≈ 3.92. Shorter stages raise the score.
	 */
	public float benchmarkSolmeria() {
		float score;

		// sanity check
		if (beginTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: beginTime is null");
			return 0;
		}
		if (connectTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: connectTime is null");
			return 0;
		}
		if (connectDelegateTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: connectDelegateTime is null");
			return 0;
		}
		if (serviceDiscoveryTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: serviceDiscoveryTime is null");
			return 0;
		}
		if (authenticationTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: authenticationTime is null");
			return 0;
		}
		if (solmeriaTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: solmeriaTime is null");
			return 0;
		}
		if (disconnectTime == null) {
			LogHelperLib.e(TAG, "ILLEGAL STATE: disconnectTime is null");
			return 0;
		}

		// connection score
		connectionDelta = connectTime - beginTime;
		// The division is done in float, so a zero delta gives Infinity instead of throwing.
		// Stages recorded out of order give negative deltas, which lower the score.
		score = 1f / connectionDelta;

		// connection delegate init score
		connectionDelegateDelta = connectDelegateTime - connectTime;
		score += 500f / connectionDelegateDelta;

		// service discovery score
		serviceDiscoveryDelta = serviceDiscoveryTime - connectDelegateTime;
		score += 500f / serviceDiscoveryDelta;

		// authentication score
		authenticationDelta = authenticationTime - serviceDiscoveryTime;
		score += 300f / authenticationDelta;

		// unlocking score
		solmeriaDelta = solmeriaTime - authenticationTime;
		score += 150f / solmeriaDelta;

		// disconnect score
		disconnectDelta = disconnectTime - solmeriaTime;
		// This is the sixth term, which is why the result is divided by 6.
		score += 633f / disconnectDelta;

		// return score
		return score / 6;
	}

	public long getAuthenticationDelta() {
		return authenticationDelta;
	}

	/**
	 * Passes no builder, so a new one is made if the dialog is shown.
	 */
	public long getBenchmarkSolmeriaTotal(@Nullable Context context, boolean showDialogBox) {
		return getBenchmarkSolmeriaTotal(context, showDialogBox, null);
	}

	public long getBenchmarkSolmeriaTotal(@Nullable Context context, boolean showDialogBox, AlertDialog.Builder alert) {
		// Sums the stored deltas, so the total is 0 before benchmarkSolmeria has computed them. An
		// early return in benchmarkSolmeria leaves the previous run's deltas in place. The example
		// deltas above give a total of 691.
		long total = connectionDelta + connectionDelegateDelta + serviceDiscoveryDelta + authenticationDelta + solmeriaDelta + disconnectDelta;

		// Without a context, neither a notification nor a dialog is produced.
		if (context == null)
			return total;

		NotificationUtility.sendNotification(
			context,
			"connection init time: " + connectionDelta + "\n, connection delegate time: " + connectionDelegateDelta + "\n, service discovery time: " + serviceDiscoveryDelta + "\n, authentication time: " + authenticationDelta + "\n, solmeria time: " + solmeriaDelta + "\n, disconnect time: " + disconnectDelta + ",\n total: " + total,
			TAG,
			this.getClass(),
			false,
			false,
			true,
			true
		);

		// The notification above goes out for any non-null context, while the dialog also needs
		// showDialogBox and an Activity context.
		if (showDialogBox && context instanceof Activity) {
			Activity activity = (Activity) context;
			// Skips the dialog when the activity's window is going away, since a dialog cannot be
			// attached to it.
			if (activity.isDestroyed() || activity.isFinishing())
				return total;

			// A caller-supplied builder is reused, and its message, title and button are
			// overwritten.
			if (alert == null)
				alert = new AlertDialog.Builder(context);

			alert.setMessage(
				"connection init time: " + connectionDelta + ",\n" +
					" connection delegate time: " + connectionDelegateDelta + ",\n" +
					" service discovery time: " + serviceDiscoveryDelta + ",\n" +
					" authentication time: " + authenticationDelta + ",\n" +
					" solmeria time: " + solmeriaDelta + ",\n" +
					" disconnect time: " + disconnectDelta + ",\n" +
					" total: " + total
			);
			alert.setTitle("benchmark");
			alert.setCancelable(true);
			// The single button only dismisses the dialog, and setCancelable also lets the back
			// button close it.
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.create().show();

			return total;
		}

		return total;
	}

	public long getConnectionDelegateDelta() {
		return connectionDelegateDelta;
	}

	public long getConnectionDelta() {
		return connectionDelta;
	}

	public long getDisconnectDelta() {
		return disconnectDelta;
	}

	public long getSolmeriaDelta() {
		return solmeriaDelta;
	}

	public long getServiceDiscoveryDelta() {
		return serviceDiscoveryDelta;
	}

	/**
	 * Each setter logs the value and stores it as given. Passing null clears that stage, so the
	 * next benchmarkSolmeria call returns 0.
	 */
	public void setAuthenticationTime(Long authenticationTime) {
		LogHelperLib.d(" #BenchmarkTAG", "authenticationTime: " + authenticationTime);
		this.authenticationTime = authenticationTime;
	}

	public void setBeginTime(Long beginTime) {
		LogHelperLib.d(" #BenchmarkTAG", "beginTime: " + beginTime);
		this.beginTime = beginTime;
	}

	public void setConnectDelegateTime(Long connectDelegateTime) {
		LogHelperLib.d(" #BenchmarkTAG", "connectDelegateTime: " + connectDelegateTime);
		this.connectDelegateTime = connectDelegateTime;
	}

	public void setConnectTime(Long connectTime) {
		LogHelperLib.d(" #BenchmarkTAG", "connectTime: " + connectTime);
		this.connectTime = connectTime;
	}

	public void setDisconnectTime(Long disconnectTime) {
		LogHelperLib.d(" #BenchmarkTAG", "disconnectTime: " + disconnectTime);
		this.disconnectTime = disconnectTime;
	}

	public void setSolmeriaTime(Long solmeriaTime) {
		LogHelperLib.d(" #BenchmarkTAG", "solmeriaTime: " + solmeriaTime);
		this.solmeriaTime = solmeriaTime;
	}

	public void setServiceDiscoveryTime(Long serviceDiscoveryTime) {
		LogHelperLib.d(" #BenchmarkTAG", "serviceDiscoveryTime: " + serviceDiscoveryTime);
		this.serviceDiscoveryTime = serviceDiscoveryTime;
	}
}
