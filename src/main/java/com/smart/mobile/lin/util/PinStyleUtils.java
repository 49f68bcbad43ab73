/*
 * Reads the lock's look and behaviour from settings through PreferenceUtils, each getter supplying
 * its own default when the setting is unset. It also builds the pad's visuals: fixed typefaces, a
 * shuffled digit order and circle-cropped key pictures. Every method is static and reads settings
 * afresh on each call, so nothing is cached here.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.library.android.common.util.pref.store.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PinStyleUtils {

	private PinStyleUtils() {
	}

	/**
	 * 1 is the PIN lock.
	 */
	public static int getLockType(Context context) {
		return PreferenceUtils.prefs.getInt(context, "key_lock_type", 1);
	}

	public static boolean isEffectsEnabled(Context context) {
		return PreferenceUtils.prefs.getBoolean(context, "key_effects", true);
	}

	public static boolean isPhotoMode(Context context) {
		return PreferenceUtils.prefs.getBoolean(context, "key_photo_mode", false);
	}

	public static boolean isCustomImageEnabled(Context context) {
		return PreferenceUtils.prefs.getBoolean(context, "key_custom_image", false);
	}

	public static boolean isShowNumber(Context context) {
		return PreferenceUtils.prefs.getBoolean(context, "key_show_number", true);
	}

	public static int getTextColor(Context context) {
		// Stored as an ARGB int; an unset value gives white.
		return PreferenceUtils.prefs.getInt(context, "key_password_color", Color.WHITE);
	}

	public static Typeface getTitleTypeface(Context context) {
		return Typeface.DEFAULT;
	}

	public static Typeface getNumberTypeface(Context context) {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getLetterTypeface(Context context) {
		return Typeface.DEFAULT_BOLD;
	}

	/**
	 * The labels "0" to "n - 1" in random order.
	 */
	public static String[] shuffledDigits(int n) {
		List<String> digits = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			digits.add("" + i);
		}
		// Uses Collections.shuffle's default randomness, so each call gives a new order; n of 0
		// gives an empty array.
		Collections.shuffle(digits);
		return digits.toArray(new String[n]);
	}

	/**
	 * A new size by size bitmap holding the source scaled into a circle of that diameter, and
	 * transparent outside it.
	 */
	public static Bitmap cropCircle(Bitmap source, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The opaque circle is drawn first; SRC_IN then keeps the source only where that circle
		// has alpha, leaving the corners transparent.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rect stretches the whole bitmap into size by size without keeping its
		// aspect ratio, so a 20 by 40 picture is squashed to fit.
		canvas.drawBitmap(source, null, new Rect(0, 0, size, size), paint);
		return output;
	}
}
