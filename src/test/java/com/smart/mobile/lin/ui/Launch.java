/*
 * Drives the lock activity under Robolectric as a manual harness, not a check. It copies system
 * properties named pref.* into the default settings, starts the activity and replays taps as touch
 * events on the window. It then prints the title, indicator dots, cancel key, page and how the
 * activity ended, and saves a screenshot. It reads the pad's private digits field to learn which
 * label each slot shows, so shuffled keys are still tapped by label.
 */
package com.smart.mobile.lin.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.keypad.lock.screen.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the lock screen under Robolectric, its host here (see README): settings from
 * -Dpref.KEY=VALUE, taps from -Dtap (a digit taps the key that shows it, c the cancel key, e the
 * emergency key). Prints what the screen shows and what the lock did; saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	// Where photo mode draws slot N: column and row from the pad's centre, in steps of 88dp.
	private static final int[][] PHOTO_SLOTS = { { 0, 2 }, { -1, -1 }, { 0, -1 }, { 1, -1 },
			{ -1, 0 }, { 0, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };

	@Test
	public void launch() throws Exception {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			// key is the part after the first dot, so -Dpref.key_pin=1234 writes key_pin;
			// properties without the pref. prefix are skipped below.
			String key = name.substring(name.indexOf('.') + 1);
			String value = System.getProperty(name);
			if (!name.startsWith("pref.")) {
				continue;
			} else if (value.equals("true") || value.equals("false")) {
				prefs.putBoolean(key, Boolean.parseBoolean(value));
			} else if (key.endsWith("_color") || key.endsWith("_type")) {
				// Long.decode accepts hex such as 0xff00ff00, which is too large for
				// Integer.decode; intValue keeps the low 32 bits, giving the negative int
				// -16711936.
				prefs.putInt(key, Long.decode(value).intValue());
			} else {
				prefs.putString(key, value);
			}
		}
		// commit writes synchronously, so the activity built next sees the settings.
		prefs.commit();

		Activity activity = Robolectric.buildActivity(MuzeiLockActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		View pad = activity.findViewById(R.id.pin_group);
		// When the pad draws the keys itself the key group is not shown, so isShown tells photo
		// mode apart.
		boolean photo = !pad.isShown();
		pad = (View) pad.getParent();
		// What the keys show: the label in each slot, as the pad placed them.
		Field labels = UnlockPinView.class.getDeclaredField("digits");
		labels.setAccessible(true);
		List<String> shownDigits = Arrays.asList((String[]) labels.get(pad));
		// 88dp in pixels, the photo-mode key spacing; at density 2 it is 176 px.
		float step = 88 * screen.getResources().getDisplayMetrics().density;
		for (char c : System.getProperty("tap", "").toCharArray()) {
			int[] at = new int[2];
			// The slot showing this character, or -1 for c, e or any label not on the pad.
			int index = shownDigits.indexOf("" + c);
			int[] slot = index >= 0 ? PHOTO_SLOTS[index] : null;
			View target = pad;
			// Normal mode taps the key view itself, while photo mode taps the pad centre offset by
			// the slot's grid position. A character with no slot taps the emergency key for e and
			// the cancel key for anything else.
			if (slot == null || !photo) {
				target = activity.findViewById(slot != null ? MuzeiLockActivityTest.KEYS[index]
						: c == 'e' ? R.id.fac : R.id.cancel);
			}
			target.getLocationInWindow(at);
			// For slot 1, at {-1, -1} with a step of 176 px, the touch lands 176 px left of and
			// 176 px above the pad's centre.
			float x = at[0] + target.getWidth() / 2 + (photo && slot != null ? slot[0] * step : 0);
			float y = at[1] + target.getHeight() / 2 + (photo && slot != null ? slot[1] * step : 0);
			long now = SystemClock.uptimeMillis();
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			// Each tap gets 100 ms of main-looper time so its posted work runs before the next
			// tap. The final 1000 ms covers the 200 ms unlock delay and the wrong-PIN clear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		LinearLayout dots = activity.findViewById(R.id.pin_indicate);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < dots.getChildCount(); i++) {
			// A dot counts as filled when its drawable came from pin_press, the same check the
			// tests use.
			boolean filled = shadowOf(((android.widget.ImageView) dots.getChildAt(i)).getDrawable())
					.getCreatedFromResId() == R.drawable.pin_press;
			shown.append(filled ? '*' : '_');
		}
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.pin_title)).getText());
		System.out.println("indicators: " + shown + "; keys drawn by the pad: " + photo);
		System.out.println("cancel key: " + ((TextView) activity.findViewById(R.id.cancel)).getText()
				+ "; emergency key shown: " + activity.findViewById(R.id.fac).isShown());
		System.out.println("page: " + ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		// Takes the first intent the activity started, or null if it started none.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("finished: " + activity.isFinishing() + "; result: "
				+ shadowOf(activity).getResultCode() + "; started: " + started);

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target folder must exist under the working directory, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
