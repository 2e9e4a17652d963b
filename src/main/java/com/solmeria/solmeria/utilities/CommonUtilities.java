/*
 * Gathers static helpers shared across the app's screens: restyling buttons and calendar cells,
 * checking passwords and names, converting between dp and pixels, building localized asset paths,
 * and sending mail, SMS and system notifications. It also runs a chain of device checks for root
 * access and emulation, and serializes objects through AES streams. Most methods are stateless and
 * take the Context, Activity or Resources they need. Shared state is limited to an atomic view-id
 * counter and the list of SMS parts from the last send. The three themed button methods all
 * delegate to one general restyling method that takes explicit drawable and color resource ids.
 */
package com.solmeria.solmeria.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.solmeria.passepartout.peripherals.solmeria.SolmeriaPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.passepartout.utils.NotificationUtility;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtilities extends GCommonUtilities{
	private static final String TAG = CommonUtilities.class.getCanonicalName();
	/**
	 * Counter for generateViewId; it starts at 1 so the first id handed out is 1, never 0.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
	/**
	 * Intent action of the broadcast fired when an SMS (or each of its parts) has been sent; a
	 * receiver must filter on this same string.
	 */
	public static String SENT_SMS_FLAG = "SENT_SMS";
    /**
     * Overwritten by every sendSms call with the text actually sent, either the split parts or a
     * one-element list, so it reflects only the latest message.
     */
    public static ArrayList<String> partsToSend;

	private static SCKApplicationController controller = SCKApplicationController.getInstance();

	/**
	 * XORs the two strings byte by byte using their default-charset bytes, then maps each result
	 * byte as an unsigned value 0–255 to one char. For example 'A' (0x41) XOR 'B' (0x42) gives
	 * 0x03. The loop runs over rawData.length() and reads sysData at the same index, since diff is
	 * 0, so sysData needs at least that many bytes.
	 */
	public static String XORData(final String rawData, final String sysData) {
		final StringBuilder XORData = new StringBuilder();
		final byte[] rawDataBytes = rawData.getBytes();
		final byte[] sysDataBytes = sysData.getBytes();
		final int rawDataLength = rawData.length();
		final byte[] XOR = new byte[rawDataLength];
		final int diff = 0;
		for(int i = 0; i < rawDataLength; i++)
			XOR[i] = (byte) (rawDataBytes[i] ^ sysDataBytes[i + diff]);
		for (int i = 0; i < XOR.length; i++) {
			final char result[] = Character.toChars(XOR[i] & 0xFF);
			XORData.append(result);
		}
		return XORData.toString();
	}

	/**
	 * True when the OS build tags contain "test-keys"; a null tag string counts as false.
	 */
	private static boolean isTestKeysBuild() {
		final String buildTags = android.os.Build.TAGS;
		return (buildTags != null && buildTags.contains("test-keys"));
	}

	/**
	 * Asking for the package info is used only as an existence probe; NameNotFoundException is the
	 * "not installed" answer.
	 */
	private static boolean isPackageInstalled(final String packagename, final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns true as soon as one of the listed absolute paths exists on disk; the loop breaks at
	 * the first hit.
	 */
	private static boolean hasSuBinaryFile() {
		final String[] places = { "/system/app/Superuser.apk","/sbin/su", "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/xbin/mu", "/system/bin/failsafe/su","/data/local/su" };
		boolean result = false;
		for (final String place : places) {
			if ((new File(place)).exists()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Runs "which su" three ways: two absolute paths and one resolved from PATH. Error output is
	 * merged into standard output, so any first line from any of the three counts as a hit. An
	 * exception from any step, such as a program that cannot be started, makes the whole check
	 * return false. The finally block destroys whichever processes were started.
	 */
	private static boolean hasSuViaWhich() {
		boolean result = false;
		Process p = null, p1 = null, p2 = null;
		try {
			p = new ProcessBuilder().command("/system/xbin/which", "su").redirectErrorStream(true).start();
			final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			p1 = new ProcessBuilder().command("/system/bin/which", "su").redirectErrorStream(true).start();
			final BufferedReader in1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
			p2 = new ProcessBuilder().command("which", "su").redirectErrorStream(true).start();
			final BufferedReader in2 = new BufferedReader(new InputStreamReader(p2.getInputStream()));
			if(in.readLine() != null || in1.readLine() != null || in2.readLine() != null)
				result = true;
		} catch(final Throwable it) {
			result = false;
		} finally {
			if(p != null)
				p.destroy();
			if(p1 != null)
				p1.destroy();
			if(p2 != null)
				p2.destroy();
		}
		return result;
	}

	/**
	 * Default violet theme: fills in the selected, unselected and disabled backgrounds and text
	 * colors, then delegates to the general overload.
	 */
	public static void changeButtonStatus(final Resources resources, final FontButton btn, final boolean selected, final boolean enabled, final boolean hideText, final List<Integer> drawable) {
		changeButtonStatus(
				resources,
				btn,
				selected,
				enabled,
				hideText,
				drawable,
				R.drawable.button_rectangular_violet_full,
				R.drawable.button_rectangular_violet_border,
				R.drawable.button_rectangular_empty_gray,
				R.color.light_gray_violet,
				R.color.violet_light_gray,
				R.color.disabled_gray,
				R.color.violet,
				R.color.light_gray
		);
	}

	/**
	 * Applies background, text color and optional leading icon according to selected and enabled.
	 * The drawable list must hold exactly two ids, index 0 for the unselected icon and index 1 for
	 * the selected one; any other size leaves the icon untouched. A null button is ignored.
	 */
	public static void changeButtonStatus(final Resources resources, final FontButton btn, final boolean selected, final boolean enabled, final boolean hideText, final List<Integer> drawable, int buttonBackgroundSelected, int buttonBackgroundNotSelected, int buttonBackgroundOther, int textColorSelected, int textColorNotSelected, int textColorOther, int textColorPressed, int textColorReleased) {
		if(btn == null)
			return;
		// set background
		final Drawable background = selected ? resources.getDrawable(buttonBackgroundSelected) : resources.getDrawable(buttonBackgroundNotSelected);
		// A disabled button always gets the "other" background, whatever the selected flag.
		btn.setBackground(enabled ? background : resources.getDrawable(buttonBackgroundOther));
		// set text color
		if(enabled)
			btn.setTextColor(resources.getColorStateList(selected ? textColorSelected : textColorNotSelected));
		else
			btn.setTextColor(resources.getColor(textColorOther));
		// set Drawable if present
		if(drawable != null && drawable.size() == 2) {
			// The swapping touch listener is attached only when text is shown and the button is
			// enabled; hideText with enabled just shows icon 0 and adds no listener.
			boolean canChangeDrawable = !hideText && enabled;
			if(canChangeDrawable) {
				btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(selected ? drawable.get(1) : drawable.get(0)), null, null, null);
				// While pressed the icon and text color flip to the opposite state and flip back
				// on release, so a selected button shows icon 0 during the press and icon 1 after.
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getActionMasked()) {
							case MotionEvent.ACTION_DOWN :
								btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(selected ? drawable.get(0) : drawable.get(1)), null, null, null);
								btn.setTextColor(resources.getColor(selected ? textColorPressed : textColorReleased));
                                break;
							case MotionEvent.ACTION_UP :
								btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(selected ? drawable.get(1) : drawable.get(0)), null, null, null);
								btn.setTextColor(resources.getColor(selected ? textColorReleased : textColorPressed));
                                break;
                            default :
                                return false;
						}
						// Returning false leaves the event unconsumed, so the button's own click
						// handling still runs after the visual swap.
						return false;
					}
				});
			} else if(hideText && enabled)
				btn.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(drawable.get(0)), null, null, null);
		}

		btn.setEnabled(enabled);
		btn.setClickable(enabled);
		// Runs after setClickable(enabled), so hideText always wins: the button becomes
		// non-clickable and any touch listener set above is removed.
		if(hideText) {
			btn.setClickable(false);
			btn.setOnTouchListener(null);
		}
	}

	/**
	 * Styles a calendar cell: the background depends on hasEvent, alpha is applied to the whole
	 * view, and the day label turns dark gray below alpha 0.3 and light gray otherwise. A selected
	 * cell with alpha exactly 0 gets green text instead, and any selected cell gets a bold
	 * typeface.
	 */
	public static void changeCalendarButtonStatus(final Resources resources, final View v, final FontButton lblDay, final float alphaValue, final boolean hasEvent, final boolean isSelected) {
		v.setBackground(resources.getDrawable(hasEvent ? R.drawable.calendar_gray_border : R.drawable.calendar_selected_cell));
		v.setAlpha(alphaValue);
		lblDay.setTextColor(resources.getColor(alphaValue < 0.3 ? R.color.dark_gray : R.color.light_gray));
		if(alphaValue == 0.0f && isSelected)
			lblDay.setTextColor(resources.getColor(R.color.green));
		if(isSelected)
			lblDay.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Same as the default button styling except for the selected background, which uses the
	 * calendar-specific full drawable.
	 */
	public static void changeCalendarButtonStatus(final Resources resources, final FontButton btn, final boolean selected, final boolean enabled, final boolean hideText, final List<Integer> drawable) {
		changeButtonStatus(
				resources,
				btn,
				selected,
				enabled,
				hideText,
				drawable,
				R.drawable.button_calendar_rectangular_full,
				R.drawable.button_rectangular_violet_border,
				R.drawable.button_rectangular_empty_gray,
				R.color.light_gray_violet,
				R.color.violet_light_gray,
				R.color.disabled_gray,
				R.color.violet,
				R.color.light_gray
		);
	}

	/**
	 * The enabled button gets the filled background and is made non-clickable; the disabled one
	 * gets the line background and stays clickable.
	 */
	public static void changeCalendarModeButtonStatus(final Resources resources, final FontButton btn, final boolean enabled) {
		btn.setBackground(resources.getDrawable(enabled ? R.drawable.button_rectangular_violet_full : R.drawable.action_button_line));
		btn.setTextColor(resources.getColorStateList(enabled ? R.color.light_gray_violet : R.color.action_text_border_dark_gray_selector));
		btn.setClickable(enabled ? false : true);
	}

	/**
	 * Installer-gray theme for the general button styling, using its own selected, unselected and
	 * pressed colors.
	 */
	public static void changeInstallerButtonStatus(final Resources resources, final FontButton btn, final boolean selected, final boolean enabled, final boolean hideText, final List<Integer> drawable) {
		changeButtonStatus(
				resources,
				btn,
				selected,
				enabled,
				hideText,
				drawable,
				R.drawable.button_rectangular_installer_gray_full,
				R.drawable.button_rectangular_installer_border,
				R.drawable.button_rectangular_empty_gray,
				R.color.light_gray_installer_gray,
				R.color.installer_gray_light_gray,
				R.color.disabled_gray,
				R.color.installer_gray,
				R.color.light_gray
		);
	}

	/**
	 * The color argument is a color resource id, resolved through ContextCompat, and it is used
	 * for both fill and stroke. The stroke width is 20 dp in pixels, for example 60 px at density
	 * 3. Drawables that are not GradientDrawables are left unchanged.
	 */
	public static void changeSolmeriaShapeColorStroke(@NonNull final Context context, ImageView solmeria, final int color) {
		Drawable unwrappedDrawable = solmeria.getDrawable();

		// mutate() gives this ImageView its own drawable state, so recoloring it does not change
		// other views that load the same drawable.
		unwrappedDrawable.mutate();

		int strokePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		if(unwrappedDrawable instanceof GradientDrawable) {
			final GradientDrawable gradientDrawable = (GradientDrawable) unwrappedDrawable;
			gradientDrawable.setColor(ContextCompat.getColor(context, color));
			gradientDrawable.setStroke(strokePx, ContextCompat.getColor(context, color));
		}
	}

	/* Checks if the given file is in the assets sub-folder */
	public static boolean checkIfInAssets(final AppCompatActivity activity, String filenameDefaultLang, String subFolder) {
		// Lists the sub-folder of the APK assets and checks for an exact file-name match.
		AssetManager am = activity.getApplication().getAssets();
		List file = null;
		try {
			file = Arrays.asList(am.list(subFolder));
		} catch (IOException e) {}
		return file.contains(filenameDefaultLang);
	}

    /**
     * Checks in order: new password non-empty, confirmation non-empty, both equal, then the
     * strength rule of SCKAuthManager.validatePassword. It stops at the first failure and shows
     * that failure's alert only when showDialog is true.
     */
    public static boolean checkPasswords(final String title, final String pwd, final String pwd2, final Activity activity, final boolean showDialog) {
		if(pwd.length() == 0) {
			if(showDialog)
				AlertUtils.sendAlert(title, activity.getString(R.string.alert_change_pwd_field_empty), activity, null);
			return false;
		}

		if(pwd2.length() == 0) {
			if(showDialog)
				AlertUtils.sendAlert(title, activity.getString(R.string.alert_change_confirm_pwd_field_empty), activity, null);
			return false;
		}

		if(!pwd.equals(pwd2)) {
			if(showDialog)
				AlertUtils.sendAlert(title, activity.getString(R.string.alert_change_pwd_different), activity, null);
			return false;
		}

		if(!SCKAuthManager.validatePassword(pwd)) {
			if(showDialog)
				AlertUtils.sendAlert(title, activity.getString(R.string.alert_change_pwd_wrong), activity, null);
			return false;
		}

		return true;
	}

	/**
	 * First compares pwd with the account password stored in SCKFacade. Only if they match does it
	 * run the checks above, with the second and third strings as the new password and its
	 * confirmation.
	 */
	public static boolean checkPasswords(String title, String pwd, String oldPwd, String confirmPwdNew, Activity activity, boolean showDialog) {
		if(!pwd.equals(SCKFacade.getInstance().getAccountPassword())) {
			if(showDialog)
				AlertUtils.sendAlert(title, activity.getString(R.string.alert_change_pwd_curr_not_valid), activity, null);
			return false;
		}

		return checkPasswords(title, oldPwd, confirmPwdNew, activity, showDialog);

	}

	/**
	 * Appends filename to each fixed directory and reports whether any such file exists;
	 * checkRootMethod4("su") probes for the su binary.
	 */
	public static boolean checkRootMethod4(final String filename) {
		boolean result = false;
		final String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

		for (final String path : paths)
			if ((new File(path + filename)).exists()) {
				result = true;
				break;
			}

		return result;
	}

	/**
	 * True if any one of six fixed package names is installed, tested in order and stopping at the
	 * first hit.
	 */
	public static boolean checkRootMethod5(Context context) {
		return isPackageInstalled("eu.chainfire.supersu", context)
					   		 || isPackageInstalled("com.noshufou.android.su", context)
							 || isPackageInstalled("com.koushikdutta.superuser", context)
							 || isPackageInstalled("com.thirdparty.superuser", context)
							 || isPackageInstalled("com.zachspong.temprootremovejb", context)
							 || isPackageInstalled("com.ramdroid.appquarantine", context);
	}

	/**
	 * Strips every character that is not a digit or '+'. For example "+39 (02) 123-45" becomes
	 * "+390212345".
	 */
	public static String cleanTelephone(String phone) {
		Pattern replace;
		Matcher matcher;
		String phoneRegex = "([^0-9\\+]+)";

		replace = Pattern.compile(phoneRegex);
		matcher = replace.matcher(phone);
		phone = matcher.replaceAll("");

		return phone;
	}

	/**
	 * Scales by densityDpi / 160, the mdpi baseline. At 480 dpi, 10 dp becomes 10 * 3 = 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Inverse of convertDpToPixel. At 480 dpi, 30 px becomes 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Reverses encrypt: the stream is decrypted by a CipherInputStream, the SealedObject is
	 * deserialized, and it is unsealed with the same cipher. The key bytes must be a valid AES key
	 * length, or init throws InvalidKeyException. Class-not-found and padding errors are logged
	 * and turn into a null result.
	 */
	public static Object decrypt(final InputStream is, final byte[] raw256) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		final SecretKeySpec key = new SecretKeySpec(raw256, "AES");
		final Cipher dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		dcipher.init(Cipher.DECRYPT_MODE, key);

		final CipherInputStream cis = new CipherInputStream(is, dcipher);
		final ObjectInputStream ois = new ObjectInputStream(cis);

		try {
			return ((SealedObject) ois.readObject()).getObject(dcipher);
		} catch (ClassNotFoundException | IllegalBlockSizeException | BadPaddingException e) {
			LogHelperApp.e(TAG, e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Only the exact listed density constants get a name; an in-between value such as 420 dpi
	 * yields "UNKNOWN". The optional toast shows the name and raw dpi, for example "XXHDPI (480)".
	 */
	public static String detectDisplayDensity(final AppCompatActivity activity, final boolean printDialog) {
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		String result;

		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_560:
				result = "560";
                break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				result = "XXXHDPI";
                break;
			case DisplayMetrics.DENSITY_XXHIGH:
				result = "XXHDPI";
                break;
			case DisplayMetrics.DENSITY_XHIGH:
				result = "XHDPI";
                break;
			case DisplayMetrics.DENSITY_HIGH:
				result = "HDPI";
                break;
			case DisplayMetrics.DENSITY_MEDIUM:
				result = "MDPI";
                break;
			case DisplayMetrics.DENSITY_LOW:
				result = "LDPI";
                break;
            default:
                result = "UNKNOWN";
		}

		if(printDialog)
			Toast.makeText(activity, String.format("%s (%s)", result, metrics.densityDpi), Toast.LENGTH_SHORT).show();

		return result;
	}

	/**
	 * Uses the system density, not an activity's, and truncates: 10 dp at density 2.625 gives 26
	 * px.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Writes two layers: the object is first sealed with the cipher into a SealedObject, and that
	 * SealedObject is then serialized through a CipherOutputStream using the same key. Closing the
	 * ObjectOutputStream flushes the final padded block and also closes the caller's stream.
	 * IllegalBlockSizeException is only logged, so nothing reaches the caller in that case.
	 */
	public static void encrypt(final Serializable object, final OutputStream os, final byte[] raw256) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		try {
			final SecretKeySpec key = new SecretKeySpec(raw256, "AES");
			final Cipher ecipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			final SealedObject so = new SealedObject(object, ecipher);
			final CipherOutputStream cos = new CipherOutputStream(os, ecipher);
			final ObjectOutputStream outputStream = new ObjectOutputStream(cos);
			outputStream.writeObject(so);
			outputStream.close();
		} catch (final IllegalBlockSizeException e) {
			LogHelperApp.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the current counter value and advances it with compare-and-set, retrying whenever
	 * another thread advanced it first. At 0x00FFFFFF the method returns 0x00FFFFFF and the
	 * counter wraps to 1.
	 */
	public static int generateViewId() {
		for(;;) {
			final int result = viewIdCounter.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (viewIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Integer build number of this app's own package; a missing package is turned into an
	 * unchecked RuntimeException.
	 */
	public static int getAppVersionBuild(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

    /**
     * User-visible version string of this app's package, with the same RuntimeException on a
     * missing package.
     */
    public static String getAppVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	public static String getAssetLocalizedPath(AppCompatActivity activity, String filename, String subFolder) {
        return getAssetLocalizedPath(activity, filename, subFolder, false);
	}

	public static String getAssetLocalizedPath(AppCompatActivity activity, String filename, String subFolder, boolean filePathOnly) {
		String lang = Locale.getDefault().getLanguage();
		String[] nameSplitted = filename.split("\\.");
		String longFileName = String.format("%s_%s.%s", nameSplitted[0], lang, nameSplitted[1]);
		String fileNameDefaultLang = String.format("%s_en.%s", nameSplitted[0], nameSplitted[1]);
		String result;
        if(!checkIfInAssets(activity, longFileName, subFolder))
            // file localized in different language is not available, use english by default
            result = filePathOnly ? String.format("%s/%s", subFolder, fileNameDefaultLang) : String.format("file:///android_asset/%s/%s", subFolder, fileNameDefaultLang);
        else
			result = filePathOnly ? String.format("%s/%s", subFolder, longFileName) : String.format("file:///android_asset/%s/%s", subFolder, longFileName);
		return result;
	}

    /**
     * When the file exists it returns either the relative path or the asset URL. When it is
     * missing, the URL form still names the requested file, while the plain path form switches to
     * a fixed file name.
     */
    public static String getAssetPath(AppCompatActivity activity, String filename, String subFolder, boolean filePathOnly) {
	    String result;
        if(!checkIfInAssets(activity, filename, subFolder))
            // file is not available: a plain path falls back to the english invitation e-mail
            result = (filePathOnly ? String.format("%s/%s", subFolder, "invitation_email_en.html") : String.format("file:///android_asset/%s/%s", subFolder, filename));
        else
            result = (filePathOnly ? String.format("%s/%s", subFolder, filename) : String.format("file:///android_asset/%s/%s", subFolder, filename));
        return result;
    }

	/**
	 * Only 1 maps to true; null, 0 and every other value map to false.
	 */
	public static boolean getBooleanFromInt(final Integer val) {
		if(val == null)
			return false;
		if(val != 0 && val != 1)
			return false;
		return val == 1 ? true : false;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for null or non-numeric text; "1" gives true
	 * and "2" gives false.
	 */
	public static boolean getBooleanFromString(final String val) {
		return getBooleanFromInt(Integer.valueOf(val));
	}
	/**
	 * Removes every occurrence of the fixed text "4CE2F1", not just a leading one; null gives an
	 * empty string.
	 */
	public static String getBtcodeSuffix(final String btcode) {
		if(btcode == null)
			return "";
		return btcode.replace("4CE2F1", "");
	}

	/**
	 * getRealMetrics counts the full physical display, including system bars, unlike
	 * getDisplayWidth, which uses the app window metrics.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int getDisplayHeight(final AppCompatActivity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int getDisplayWidth(final AppCompatActivity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Resolves the name through the caller's class loader; if the resource is not found,
	 * getResource returns null and the next line throws.
	 */
	public static File getFileFromPath(final Object obj, final String fileName) {
        URL res = obj.getClass().getClassLoader().getResource(fileName);
        return new File(res.getPath());
    }

	/**
	 * Looks a drawable up by name at runtime. An unknown name gives identifier 0, getDrawable(0)
	 * throws, and the exception is logged and turned into a null result.
	 */
	public static Drawable getImage(final Context context, final String name) {
		Drawable res = null;
		try {
			res = context.getResources().getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
		} catch (final Exception e) {
			LogHelperApp.e(TAG, "cannot get drawable for: " + name);
		}
		return res;
	}

	/**
	 * Joins a multi-line address into one line by turning each newline into a space.
	 */
	public static String getInlineAddress(final String address) {
		return address.replace("\n", " ");
	}

	/**
	 * Inverse of getBooleanFromInt: true gives 1, while false and null give 0.
	 */
	public static int getIntFromBoolean(final Boolean bool) {
		if(bool == null)
			return 0;
		return bool ? 1 : 0;
	}

	/**
	 * Measures every adapter row with unspecified size and sets the list height to the sum of the
	 * rows plus one divider between each pair of rows. For example, 3 rows of 50 px with a 2 px
	 * divider give 150 + 4 = 154 px. A missing adapter leaves the list unchanged.
	 */
	public static void getListViewSize(final ListView myListView) {
		final ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null)
			return;
		// get listview height
		int totalHeight = 0;
		for (int i = 0; i < myListAdapter.getCount(); i++) {
			View listItem = myListAdapter.getView(i, null, myListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		// Change Height of listview
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);

		LogHelperApp.i("height of listItem:", String.valueOf(totalHeight));
	}

	/**
	 * Asks the central manager for the peripheral with this btcode and returns it only if it is a
	 * SolmeriaPeripheral; any other type, or none, gives null.
	 */
	public static SolmeriaPeripheral getLockBTModel(String labelText, AppCompatActivity activity) {
		Object peripheral = PPLCentralManager.getInstanceForApplication(activity).getOrRestorePeripheralWithBtcode(labelText);
		return (peripheral == null || !(peripheral instanceof SolmeriaPeripheral)) ? null : (SolmeriaPeripheral) peripheral;
	}

	/**
	 * getIdentifier itself returns 0 for an unknown name; -1 is returned only when the lookup
	 * throws.
	 */
	public static int getResourceId(final Resources res, final String pVariableName, final String pResourcename, final String pPackageName) {
		int ris = -1;
		try {
			ris = res.getIdentifier(pVariableName, pResourcename, pPackageName);
		} catch (final Exception e) {
			LogHelperApp.e(TAG, "cannot get resource name " + pResourcename, e);
		}
		return ris;
	}

	/**
	 * Maps a group tag to its display name, plural when numberOfUsers is above 1, so 0 and 1 both
	 * give the singular. A tag that matches no group gives an empty string.
	 */
	public static String getStringForGroupTag(final String groupName, final int numberOfUsers, final Context context) {
		String result = "";
		if(groupName.equals(GroupTags.Installer.getValue()))
			result = context.getString(numberOfUsers > 1 ? R.string.installers : R.string.installer);
		else if(groupName.equals(GroupTags.Administrator.getValue()))
			result = context.getString(numberOfUsers > 1 ? R.string.admins : R.string.admin);
		else if(groupName.equals(GroupTags.Owner.getValue()))
			result = context.getString(numberOfUsers > 1 ? R.string.owners : R.string.owner);
		else if(groupName.equals(GroupTags.Guest.getValue()))
			result = context.getString(numberOfUsers > 1 ? R.string.guests : R.string.guest);
		return result;
	}

	/**
	 * Large user icon for the group tag; an unmatched tag gives null.
	 */
	public static Drawable getUserBigDrawableFromGroupTag(final Context context, final String groupName) {
		Drawable resource = null;
		if(groupName.equals(GroupTags.Administrator.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_violet);
		else if(groupName.equals(GroupTags.Owner.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_stroke_violet);
		else if(groupName.equals(GroupTags.Installer.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_white);
		else if(groupName.equals(GroupTags.Guest.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_stroke_light_grey);
		return resource;
	}

	/**
	 * Small variant of the same tag-to-icon mapping, again null for an unmatched tag.
	 */
	public static Drawable getUserSmallDrawableFromGroupTag(final Context context, final String groupName) {
		Drawable resource = null;
		if(groupName.equals(GroupTags.Administrator.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_violet_small);
		else if(groupName.equals(GroupTags.Owner.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_stroke_violet_small);
		else if(groupName.equals(GroupTags.Installer.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_white_small);
		else if(groupName.equals(GroupTags.Guest.getValue()))
			resource = context.getResources().getDrawable(R.drawable.user_stroke_light_grey_small);
		return resource;
	}

	/**
	 * Removes the fragment with this tag, if any, and records the transaction on the back stack.
	 * The transaction is committed even when no fragment was found.
	 */
	public static void hideDialogFragment(final FragmentActivity activity, String tag) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null)
			ft.remove(prev);
		ft.addToBackStack(null);
			ft.commit();
	}

	/**
	 * A null current focus makes getWindowToken throw; the catch swallows that, so the call
	 * silently does nothing.
	 */
	public static void hideKeyBoard(final Activity activity) {
		try {
			if(activity == null) {
				LogHelperApp.d(TAG, "activity is null, cannot hide keyboard");
				return;
			}
			final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			final boolean isHidden = imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			LogHelperApp.d(TAG, "keyboard hidden result: " + isHidden);
		} catch (final Exception ignored) { }
	}

	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(final Context context) {
		// Above Jelly Bean the flag is read from Settings.Global, before that from
		// Settings.System; a missing value defaults to 0 (off).
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1 : Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}

	/**
	 * Looks only at the single most recent task and reports true when its top activity belongs to
	 * a different package. No tasks, or a null manager, give false.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			Log.e(TAG, "ILLEGAL STATE: null ActivityManager");
			return false;
		}
		final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			final ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * True only when the build product name contains "_x86".
	 */
	public static boolean isDeviceEmulated() {
		return android.os.Build.PRODUCT.contains("_x86");
	}

	/**
	 * An instance method, so callers need an object. The checks run in order: test-keys, known su
	 * paths, which su, su in common bin directories, known packages. Evaluation stops at the first
	 * one that returns true.
	 */
	public boolean isDeviceRooted(final Context context) {
		return isTestKeysBuild() || hasSuBinaryFile() || hasSuViaWhich() || checkRootMethod4("su") || checkRootMethod5(context) ? true : false;
	}

	/**
	 * Only SIM_STATE_READY counts; absent, locked or unknown states all return false.
	 */
	public static boolean phoneHasSimCard(final Context context) {
		final TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		switch (telephoneManager.getSimState()) {
			case TelephonyManager.SIM_STATE_READY:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Inverse of dpToPx with the system density, truncated: 26 px at 2.625 gives 9 dp.
	 */
	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Reads an asset line by line and appends the lines with no separators, so line breaks are
	 * dropped. A missing file is logged and yields an empty builder.
	 */
	public static StringBuilder readAssetFile(final Context context, final String filename) {
		StringBuilder buf = new StringBuilder();
		InputStream json = null;
		try {
			json = context.getResources().getAssets().open(filename);
		} catch(FileNotFoundException e) {
			LogHelperApp.e(TAG, "cannot find file " + filename);
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(json));
		String line;

		try {
			while ((line = in.readLine()) != null)
				buf.append(line);
		} catch (IOException e) {
			LogHelperApp.e(TAG, "cannot read file " + filename);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) { }
		}

		return buf;
	}

	/**
	 * Removes space characters only; tabs and newlines stay.
	 */
	public static String removeSpaces(final String labelText) {
		return labelText.replace(" ", "");
	}

	/**
	 * The text produced by df may use a comma as the decimal separator in some locales. It is
	 * switched to a dot before parsing, so "3,1" becomes 3.1. How many digits remain depends on
	 * df's pattern.
	 */
	public static float roundToOneDigit(final float value, final DecimalFormat df) {
		return Float.valueOf(df.format(value).replace(",", "."));
	}

	/**
	 * Sets skipBackgroundMode before leaving the app for the chooser. The HTML body is converted
	 * to styled text, using legacy mode from Android N on. The result comes back to the activity
	 * under requestCode.
	 */
	public static void sendEmail(final @NonNull AppCompatActivity activity, final @NonNull String to, final @NonNull String subject, final @NonNull String htmlText, int requestCode) {
		SCKApplication.skipBackgroundMode = true;
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", to, null));
		sendTo.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendTo.putExtra(Intent.EXTRA_TEXT, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY): Html.fromHtml(htmlText));
		activity.startActivityForResult(Intent.createChooser(sendTo, "Send email..."), requestCode);
	}

	/**
	 * Without a ready SIM it shows an alert and returns false without sending. True means the send
	 * was handed to SmsManager, not that it was delivered.
	 */
	public static boolean sendSms(final String phoneNumber, final String message, final AppCompatActivity activity) {
		if(!phoneHasSimCard(activity)) {
			AlertUtils.sendAlert(activity.getString(R.string.alert_attention_title), activity.getString(R.string.alert_no_sim_error), activity, null);
			return false;
		}
		final SmsManager smsManager = SmsManager.getDefault();
		LogHelperApp.d(TAG, "send SMS, text length: " + message.length());
		final PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent(SENT_SMS_FLAG), 0);

		// Texts over 160 characters are split by SmsManager, and the same sent PendingIntent is
		// attached to every part. A 300-character text split in two therefore fires the SENT_SMS
		// broadcast twice.
		if(message.length() > 160) {
			partsToSend = smsManager.divideMessage(message);
			final ArrayList<PendingIntent> execs = new ArrayList<>();
			for(int i=0; i<partsToSend.size(); i++)
				execs.add(sentPI);
			smsManager.sendMultipartTextMessage(phoneNumber, null, partsToSend, execs, null);
		}
		else {
			partsToSend = new ArrayList<String>() {{
				add(message);
			}};
			smsManager.sendTextMessage(phoneNumber, null, message, sentPI, null);
		}
		return true;
	}

	/**
	 * Uses the fixed notification id 200, so each call replaces the previous notification instead
	 * of stacking. The fixed request code 101 with FLAG_UPDATE_CURRENT reuses a single
	 * PendingIntent that opens MainActivity.
	 */
	public static void sendSystemNotification(final Context context, final String messageOfNotification, final String typeOfNotification) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent _pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final int _notificationID = 200;

		// The silhouette icon is used from Lollipop on, and the launcher icon before that.
		final int icon = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_solmeria_silhouette : R.drawable.ic_app_launcher;
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(typeOfNotification)
				.setStyle(new Notification.BigTextStyle().bigText(messageOfNotification))
				.setSound(soundUri)
				.setAutoCancel(true)
				.setOngoing(false)
				.setContentText(messageOfNotification)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentIntent(_pendingIntent);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			notificationBuilder.setColor(context.getResources().getColor(R.color.violet));
		notificationBuilder.setContentIntent(_pendingIntent);
		final Notification notification = notificationBuilder.build();
		mNotificationManager.notify(_notificationID, notification);
	}

	/**
	 * With userText the given text is ignored and the current user's name is returned in upper
	 * case, or the "me" string when the name is empty. Otherwise an empty text becomes the
	 * "unnamed user" string.
	 */
	public static String setDefaultNameIfEmpty(@NonNull String text, final @NonNull Context context, boolean userText) {
		final User user = SCKFacade.getInstance().getUser();
		if(userText)
			text = TextUtils.isEmpty(user.name) ? context.getString(R.string.me) : user.name.toUpperCase();
		else if(TextUtils.isEmpty(text))
			text = context.getString(R.string.unnamed_user);
		return text;
	}

	/**
	 * Same rule for the surname, but the fallback in both branches is an empty string.
	 */
	public static String setDefaultSurnameIfEmpty(@NonNull String text, boolean userText) {
		final User user = SCKFacade.getInstance().getUser();
		if(userText)
			text = TextUtils.isEmpty(user.surname) ? "" : user.surname.toUpperCase();
		else if(TextUtils.isEmpty(text))
			text = "";
		return text;
	}

	/**
	 * Like getListViewSize but passes the previous row view back to the adapter for reuse. Each
	 * row is measured with a width spec built from the list's current width; that spec is also set
	 * as the first row's layout width. The resulting height is the rows plus one divider between
	 * each pair.
	 */
	public static void setListViewHeightBasedOnChildren(final ListView myListView, final ListAdapter myListAdapter) {
		if (myListAdapter == null)
			return;
		int totalHeight = 0;
		int desiredWidth = android.view.View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), android.view.View.MeasureSpec.UNSPECIFIED);
		View listItem = null;
		for (int i = 0; i < myListAdapter.getCount(); i++) {
			listItem = myListAdapter.getView(i, listItem, myListView);

			if (i == 0)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			listItem.measure(desiredWidth, android.view.View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
	}

	/**
	 * The previous dialog with the same tag is removed in the same transaction that shows the new
	 * one, so the two are never on screen together.
	 */
	public static void showDialogFragment(final FragmentActivity activity, AppCompatDialogFragment dialog, String tag) {
		// DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null)
			ft.remove(prev);
		ft.addToBackStack(null);

		// Create and show the dialog.
		dialog.show(ft, tag);
	}

	/**
	 * toggleSoftInput flips the keyboard state, so calling it while the keyboard is already shown
	 * hides it.
	 */
	public static void showKeyBoard(final Activity activity) {
		if(activity == null) {
			LogHelperApp.w(TAG, "activity is null, cannot show keyboard");
			return;
		}
		final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Accepts any text of at least 3 characters, with no check on the characters themselves.
	 */
	public static boolean validateNameOrSurname(final String text) {
		return text.length() >= 3;
	}

	/**
	 * Accepts any password of at least 8 characters; this is the only rule applied here.
	 */
	public static boolean validateOldPassword(final @NonNull String pwd) {
		return pwd.length() >= 8;
	}

}
