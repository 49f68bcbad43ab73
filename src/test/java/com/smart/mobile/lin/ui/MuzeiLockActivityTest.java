/*
 * Checks the lock screen end to end under Robolectric with native graphics. Each test writes
 * settings, builds a fresh activity, presses keys by click or by touch on the pad, and advances
 * the main looper so delayed work runs. Results are read from outside: indicator dots by drawable
 * resource, finishing and result code from the activity shadow, and key looks by comparing
 * rendered bitmaps. Settings persist across start() calls within a test, so later activities see
 * everything written earlier.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.keypad.lock.screen.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuzeiLockActivityTest {
	/**
	 * Key view ids in slot order; with shuffled labels or photo mode, the slot is not necessarily
	 * the digit shown.
	 */
	static final int[] KEYS = { R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2,
			R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7,
			R.id.pin_btn8, R.id.pin_btn9 };

	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit();
	}

	private static Activity start() {
		// Every start rewrites the PIN to 1234, replacing any PIN stored before it.
		prefs().putString("key_pin", "1234").commit();
		return Robolectric.buildActivity(MuzeiLockActivity.class).setup().get();
	}

	private static void idle(long ms) {
		// Runs main-looper tasks due within ms, which is how delayed unlocks and clears take
		// effect in tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void type(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			// c - '0' turns a character into its slot index, so only the characters 0 to 9 are
			// valid.
			a.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private static UnlockPinView pad(Activity a) {
		// The pad view is the key group's parent, as in Launch.
		return (UnlockPinView) a.findViewById(R.id.pin_group).getParent();
	}

	private static int filled(Activity a) {
		LinearLayout dots = a.findViewById(R.id.pin_indicate);
		int n = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = (ImageView) dots.getChildAt(i);
			// Dots drawn from pin_press count as filled; any other drawable counts as empty.
			n += shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.pin_press ? 1 : 0;
		}
		return n;
	}

	private static String cancelText(Activity a) {
		return ((TextView) a.findViewById(R.id.cancel)).getText().toString();
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static String picture(int color) throws Exception {
		// Writes a 20 by 20 PNG of one colour to a temp file and returns its path, for use as a
		// key-picture setting.
		File file = File.createTempFile("pin", ".png");
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Unlocks with a pending action on the root view, after setting up the pad's pending flags. */
	private static Activity unlock(Consumer<UnlockPinView> pending) {
		// The assertion below makes every caller first check that 1234 plus 200 ms finished the
		// activity, before started() reads what it launched.
		Activity a = start();
		((RootView) a.findViewById(R.id.root)).setPendingAction(new Intent("test.AFTER_UNLOCK"));
		pending.accept(pad(a));
		type(a, "1234");
		idle(200);
		assertTrue(a.isFinishing());
		return a;
	}

	private static String started(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The action followed by the category set; a null set prints as null, which is why tests
		// expect the action followed by null.
		return intent == null ? null : intent.getAction() + intent.getCategories();
	}

	/** Touches the photo-mode key in row (-1 to 2) and column (-1 to 1) of the pad. */
	private static void touch(UnlockPinView pad, float column, float row) {
		// The spacing is 88dp rounded to pixels; the pad centre is column 0, row 0, so (-1, -1) is
		// one step up and to the left.
		int spacing = Math.round(88 * pad.getResources().getDisplayMetrics().density);
		float x = pad.getWidth() / 2 + column * spacing;
		float y = pad.getHeight() / 2 + row * spacing;
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void startsOnThePinPage() {
		Activity a = start();
		assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(a.findViewById(R.id.pin_title).isShown());
		assertEquals(4, ((LinearLayout) a.findViewById(R.id.pin_indicate)).getChildCount());
		assertEquals(0, filled(a));
		for (int key : KEYS) {
			assertTrue(a.findViewById(key).isShown());
		}
		assertEquals("Cancel", cancelText(a));
		assertFalse(a.findViewById(R.id.fac).isShown());
		View key = a.findViewById(R.id.pin_btn5);
		Bitmap released = draw(key);
		// A pressed key must render differently from a released one, which exercises the press
		// redraw and the filled ring.
		key.setPressed(true);
		assertFalse(draw(key).sameAs(released));
	}

	@Test
	public void rightPinUnlocksAfter200ms() {
		Activity a = start();
		type(a, "1234");
		// All four dots fill at once, but unlocking waits for the 200 ms idle.
		assertEquals(4, filled(a));
		assertFalse(a.isFinishing());
		idle(200);
		assertTrue(a.isFinishing());
		// No pending action was set, so unlocking starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void wrongPinShakesThenClears() {
		Activity a = start();
		type(a, "1111");
		// A wrong full PIN starts an animation on the indicator row, and the dots stay filled
		// until about 500 ms later.
		assertNotNull(a.findViewById(R.id.pin_indicate).getAnimation());
		assertEquals(4, filled(a));
		idle(500);
		assertEquals(0, filled(a));
		assertEquals("Cancel", cancelText(a));
		assertFalse(a.isFinishing());
		type(a, "1234");
		idle(200);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelKeyDeletesOrTurnsThePage() {
		Activity a = start();
		type(a, "12");
		// With digits entered the cancel key reads Delete and removes the last digit; with none it
		// reads Cancel and turns the pager to page 1.
		assertEquals("Delete", cancelText(a));
		a.findViewById(R.id.cancel).performClick();
		assertEquals(1, filled(a));
		a.findViewById(R.id.cancel).performClick();
		assertEquals(0, filled(a));
		assertEquals("Cancel", cancelText(a));
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		a.findViewById(R.id.cancel).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void sixDigitPinIsCheckedAtTheSixthDigit() {
		prefs().putString("key_pin", "123456").commit();
		Activity a = Robolectric.buildActivity(MuzeiLockActivity.class).setup().get();
		assertEquals(6, ((LinearLayout) a.findViewById(R.id.pin_indicate)).getChildCount());
		type(a, "1234");
		// With a six-digit PIN no shake starts at four digits, so the check waits for the PIN's
		// full length.
		assertNull(a.findViewById(R.id.pin_indicate).getAnimation());
		assertEquals(4, filled(a));
		assertFalse(a.isFinishing());
		type(a, "56");
		idle(200);
		assertTrue(a.isFinishing());
	}

	@Test
	public void shuffledKeysEnterTheDigitTheyShow() {
		Activity plain = start();
		Bitmap[] looks = new Bitmap[10];
		for (int d = 0; d < 10; d++) {
			looks[d] = draw(plain.findViewById(KEYS[d]));
		}
		// Added on top of the PIN from start(), so the next activity shuffles the labels.
		prefs().putBoolean("key_ramdom_psw", true).commit();
		Activity a = Robolectric.buildActivity(MuzeiLockActivity.class).setup().get();
		int[] keyOf = new int[10];
		int moved = 0;
		for (int slot = 0; slot < 10; slot++) {
			Bitmap look = draw(a.findViewById(KEYS[slot]));
			int d = 0;
			// Matches each slot's rendering against the unshuffled keys to learn which digit it
			// shows; a look matching none of the ten runs d past 9 and throws.
			while (!look.sameAs(looks[d])) {
				d++;
			}
			keyOf[d] = KEYS[slot];
			moved += d == slot ? 0 : 1;
		}
		assertTrue(moved > 0);
		for (char c : "1234".toCharArray()) {
			a.findViewById(keyOf[c - '0']).performClick();
		}
		idle(200);
		assertTrue(a.isFinishing());
	}

	@Test
	public void keysShowTheirPictureWithTheDigitWhenAsked() throws Exception {
		prefs().putBoolean("key_custom_image", true).putBoolean("key_show_number", false)
				.putString("key_pin_image_5", picture(Color.RED))
				.putString("key_pin_image_6", "/no/such/file.png").commit();
		Activity a = start();
		Bitmap five = draw(a.findViewById(R.id.pin_btn5));
		int c = five.getWidth() / 2;
		// With digits hidden, the centre and a point halfway up are pure picture red, and the
		// corner at (2, 2) lies outside the circle and stays transparent.
		assertEquals(Color.RED, five.getPixel(c, c));
		assertEquals(Color.RED, five.getPixel(c, c / 2));
		assertEquals(0, Color.alpha(five.getPixel(2, 2)));
		assertTrue(draw(a.findViewById(R.id.pin_btn6)).sameAs(
				draw(start().findViewById(R.id.pin_btn6))));

		// With digits shown, the same picture gains the digit text, so the rendering changes while
		// the corners stay clear.
		prefs().putBoolean("key_show_number", true).commit();
		Bitmap numbered = draw(start().findViewById(R.id.pin_btn5));
		assertFalse(numbered.sameAs(five));
		assertEquals(0, Color.alpha(numbered.getPixel(2, 2)));
	}

	@Test
	public void emergencyKeyDialsWhenEffectsAreOn() {
		// The emergency key needs both key_etf and key_effects; with effects off it stays hidden.
		prefs().putBoolean("key_etf", true).putBoolean("key_effects", false).commit();
		assertFalse(start().findViewById(R.id.fac).isShown());
		prefs().putBoolean("key_effects", true).commit();
		Activity a = start();
		assertTrue(a.findViewById(R.id.fac).isShown());
		a.findViewById(R.id.fac).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}

	@Test
	public void effectsPulseTheEnteredIndicator() {
		Activity a = start();
		type(a, "1");
		// With effects on, the first dot gets an animation as its digit is entered; with effects
		// off, it gets none.
		assertNotNull(a.findViewById(R.id.pin_1).getAnimation());
		prefs().putBoolean("key_effects", false).commit();
		a = start();
		type(a, "1");
		assertNull(a.findViewById(R.id.pin_1).getAnimation());
	}

	@Test
	public void photoModeDrawsAndTakesTheKeys() throws Exception {
		// Photo mode hides the key group and the pad draws the keys itself in an 88dp grid, with
		// digit 5 in the centre slot.
		prefs().putBoolean("key_photo_mode", true).putBoolean("key_custom_image", true)
				.putInt("key_photo_border_color", Color.GREEN)
				.putString("key_pin_image_5", picture(Color.RED)).commit();
		Activity a = start();
		UnlockPinView pad = pad(a);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.pin_group).getVisibility());
		Bitmap shot = draw(pad);
		int cx = pad.getWidth() / 2;
		int cy = pad.getHeight() / 2;
		// The offsets are raw pixels, so they line up with the 88dp grid only at density 1. The
		// probes check red inside the centre picture, green in its border, black between keys, and
		// alpha 0x55 above the key up and to the left.
		assertEquals(Color.RED, shot.getPixel(cx - 24, cy));
		int border = shot.getPixel(cx + 35, cy);
		assertTrue(Color.green(border) > 200 && Color.red(border) < 50);
		assertEquals(Color.BLACK, shot.getPixel(cx - 44, cy - 44));
		assertEquals(0x55, Color.alpha(shot.getPixel(cx - 88, cy - 88 - 35)));

		// A touch halfway between keys enters nothing; the next four touches hit the slots of 1,
		// 2, 3 and 4 and unlock.
		touch(pad, -0.5f, -0.5f);
		assertEquals(0, filled(a));
		touch(pad, -1, -1);
		touch(pad, 0, -1);
		touch(pad, 1, -1);
		touch(pad, -1, 0);
		assertEquals(4, filled(a));
		idle(200);
		assertTrue(a.isFinishing());
	}

	@Test
	public void pagerDrivesTheFade() {
		prefs().putBoolean("key_photo_mode", true).commit();
		Activity a = start();
		UnlockPinView pad = pad(a);
		ViewPager pager = a.findViewById(R.id.pager);
		int x = pad.getWidth() / 2 - 88;
		int y = pad.getHeight() / 2 - 88 - 35;
		assertEquals(0x55, Color.alpha(draw(pad).getPixel(x, y)));
		assertTrue(pager.beginFakeDrag());
		// Dragging left by 0.6 of the width puts page 0's offset near 0.6, so the fade is about
		// 0.4. A pixel that is opaque at full fade then reads about 0.4 × 255 = 102.
		pager.fakeDragBy(-0.6f * pad.getWidth());
		Bitmap shot = draw(pad);
		assertEquals(102, Color.alpha(shot.getPixel(x, y + 20)), 2);
		assertTrue(Color.alpha(shot.getPixel(x, y)) > 0x55);
		pager.endFakeDrag();
		idle(1000);
		draw(a.getWindow().getDecorView()); // a frame: the pager scrolls on while it is drawn
		assertEquals(1, pager.getCurrentItem());
		// On page 1 the listener sets the fade to 0, so that pixel is fully transparent.
		assertEquals(0, Color.alpha(draw(pad).getPixel(x, y + 20)));
	}

	@Test
	public void pendingActionsEndTheLockTheirWay() {
		// With no pending flags, unlock starts the root view's intent, which has no categories.
		assertEquals("test.AFTER_UNLOCK" + null, started(unlock(pad -> {})));

		Activity a = unlock(pad -> {
			pad.setPendingReset(true);
			pad.setPendingDone(true);
		});
		// The test expects reset together with done to start nothing and to end with
		// RESULT_CANCELED rather than RESULT_OK.
		assertNull(started(a));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		a = unlock(pad -> pad.setPendingDone(true));
		assertNull(started(a));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		a = unlock(pad -> pad.setPendingCancel(true));
		assertNull(started(a));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		// Exit starts the home screen in place of the pending intent.
		assertEquals(Intent.ACTION_MAIN + "{" + Intent.CATEGORY_HOME + "}",
				started(unlock(pad -> pad.setPendingExit(true))));
	}

	@Test
	public void pendingActionsCanBeTakenBack() {
		// Setting a flag back to false, or calling clearPending, restores the plain unlock that
		// starts the pending intent.
		assertEquals("test.AFTER_UNLOCK" + null, started(unlock(pad -> {
			pad.setPendingDone(true);
			pad.setPendingDone(false);
			pad.setPendingCancel(true);
			pad.setPendingCancel(false);
		})));
		assertEquals("test.AFTER_UNLOCK" + null, started(unlock(pad -> {
			pad.setPendingExit(true);
			pad.clearPending();
		})));
	}
}
