/*
 * Shows a PIN pad and checks the typed code against the PIN stored under "key_pin".
 * onFinishInflate reads preferences once to set the digit order (plain or shuffled), fonts,
 * colours and one of two modes. In the first mode, child ShapeView buttons report taps through
 * onClick. In photo mode, the view hides those buttons, paints its own keypad in dispatchDraw and
 * maps raw touches to digits in onTouchEvent. Both paths append to input and light one indicator
 * per digit. When every indicator is filled, a mismatch shakes the indicator row, and a match
 * posts unlockRunnable, which calls the RootView from setRootView.
 */
package com.smart.mobile.lin.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.android.common.util.pref.store.PreferenceUtils;
import com.smart.mobile.lin.keypad.lock.screen.phone.R;
import com.smart.mobile.lin.util.PinImageKeys;
import com.smart.mobile.lin.util.PinStyleUtils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UnlockPinView extends LinearLayout implements View.OnClickListener,
		Animation.AnimationListener {
	/**
	 * Ring width in pixels for the photo-mode circles; onFinishInflate replaces it with a value
	 * from 2 to 7 chosen by screen density.
	 */
	private int strokeWidth = 3;
	/**
	 * Two-element x,y holder for the centre of the pressed circle, reused on every frame and
	 * allocated only in photo mode.
	 */
	private int[] highlightPos;
	private Paint maskPaint = new Paint();
	private Paint outlinePaint = new Paint();
	private Paint numberPaint = new Paint();
	private Paint imageTextPaint = new Paint();
	private Paint letterPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint photoBorderPaint = new Paint();
	/**
	 * Static, so the value read by the most recently inflated instance applies to every instance.
	 */
	private static boolean showPhotoBorder;
	private RootView rootView;
	private PorterDuffXfermode dstOutMode;
	private LinearLayout indicatorLayout;
	private Animation shakeAnimation;
	private boolean useCustomImages;
	private Rect srcRect;
	private Rect destRect = new Rect();
	private Bitmap background;
	private String correctPin;

	private ArrayList<ImageView> indicators = new ArrayList<ImageView>();

	private StringBuffer input = new StringBuffer();

	private float fadeAlpha;
	private boolean photoMode;

	private int circleRadius = 115;
	private int spacingExtra = 60; // space between circles

	/**
	 * Defaults give 115 * 2 + 60 = 290 px between circle centres; photo mode recomputes both the
	 * radius and the spacing from dp values.
	 */
	private int buttonSpacing = circleRadius * 2 + spacingExtra;
	private int centerX;
	private int centerY;

	private boolean pendingReset;
	private boolean pendingDone;
	private boolean pendingCancel;
	private boolean pendingExit;

	/**
	 * Raised when onClick or onTouchEvent appends to input and lowered by the delete action, so
	 * enteredCount - 1 also indexes the indicator to light or reset.
	 */
	private int enteredCount; // how many digits currently entered?
	private TextView cancelText;
	/**
	 * Indexed by digit value minus 2, so "2" maps to "ABC" and "9" to "WXYZ"; 0 and 1 have no
	 * letter group.
	 */
	private static String[] letterGroups = { "ABC", "DEF", "GHI", "JKL", "MNO",
			"PQRS", "TUV", "WXYZ" };

	private int letterOffset;
	private int numberOffset;
	private float letterBaseline;
	private float letterSpacing;
	private float textPadding;

	private boolean randomPin;
	/**
	 * Pad position i (0 at bottom centre, 1 to 9 in rows from the top left) shows label digits[i];
	 * without random PIN, digits[i] is simply "i".
	 */
	private String[] digits;

	private boolean effectsEnabled;
	private boolean showLetters;

	public UnlockPinView(Context context) {
		super(context);
		this.context = context;
	}

	public UnlockPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * ARGB value: white at alpha 0x55 (85 of 255), used both for resting rings and for the pressed
	 * fill.
	 */
	private int normalColor = 0x55ffffff;

	private int pressedColor = normalColor;

	/**
	 * True only between an ACTION_DOWN that hit a circle and the following UP or CANCEL;
	 * pressedDigit holds that circle's label, not its position.
	 */
	private boolean touching = false;
	private String pressedDigit = null;
	private boolean layoutPending = true;

	private final int[] pinButtonIds = new int[] { R.id.pin_btn0,
			R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
			R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8,
			R.id.pin_btn9 };
	private final int[] indicatorIds = new int[] { R.id.pin_1, R.id.pin_2,
			R.id.pin_3, R.id.pin_4 };

	/**
	 * Circle-cropped custom photos keyed by digit value ("0" to "9"), so an image stays with its
	 * digit when labels are shuffled; digits without a readable file have no entry.
	 */
	private HashMap<String, Bitmap> digitBitmaps = new HashMap<String, Bitmap>();

	private Context context;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onFinishInflate() {
		super.onFinishInflate();

		effectsEnabled = PinStyleUtils.isEffectsEnabled(context);

		// All setup below happens only for lock type 1; for any other type the fields keep their
		// defaults and digits stays null.
		if (PinStyleUtils.getLockType(context) == 1) {

			randomPin = PreferenceUtils.prefs
					.getBoolean(context, "key_ramdom_psw", false);
			if (randomPin) {
				// With shuffled labels, the order in digits drives drawing, hit testing and
				// onClick alike, so all three agree on which label sits where.
				digits = PinStyleUtils.shuffledDigits(10);
			} else {
				digits = new String[] { "0", "1", "2", "3", "4", "5", "6", "7",
						"8", "9" };
			}

			useCustomImages = PinStyleUtils.isCustomImageEnabled(context);
			final boolean showNumber = PinStyleUtils.isShowNumber(context);

			layoutPending = false;
			if (!layoutPending) {
				Typeface titleFont = PinStyleUtils.getTitleTypeface(context);
				TextView title = ((TextView) findViewById(R.id.pin_title));
				title.setTypeface(titleFont);

				cancelText = (TextView) findViewById(R.id.cancel);
				cancelText.setTypeface(titleFont);
				cancelText.setOnClickListener(this);

				int color = PinStyleUtils.getTextColor(context);

				title.setTextColor(color);
				cancelText.setTextColor(color);

				// The emergency link appears only when its preference and the effects setting are
				// both on.
				if (PreferenceUtils.prefs.getBoolean(context, "key_etf", false)
						&& PinStyleUtils.isEffectsEnabled(context)) {
					TextView emergency = (TextView) findViewById(R.id.fac);
					emergency.setVisibility(View.VISIBLE);
					emergency.setTypeface(titleFont);
					emergency.setText("Emergency");
					emergency.setTextColor(color);
					emergency.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							((MuzeiLockActivity) context).callEmergencyNumber();

							 cancelText.setText(R.string.cancel);
							 enteredCount = 0;

						}
					});
				}

				// Photo mode needs effects enabled as well as the photo-mode setting.
				photoMode = PinStyleUtils.isEffectsEnabled(context)
						&& PinStyleUtils.isPhotoMode(context);
				if (photoMode) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// A hardware layer gives the view its own buffer, so the DST_OUT circles
						// drawn in dispatchDraw clear pixels inside that layer.
						setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}

					showPhotoBorder = PreferenceUtils.prefs.getBoolean(getContext(),
							"show_photo_border", true);
					photoBorderColor = PreferenceUtils.prefs.getInt(getContext(),
							"key_photo_border_color", Color.WHITE);

					// The child button group is hidden because photo mode draws the keypad and
					// resolves touches itself.
					findViewById(R.id.pin_group).setVisibility(View.INVISIBLE);

					int photoSize = PreferenceUtils.prefs.dpToPx(context, 70);

					int padding = PreferenceUtils.prefs.dpToPx(context, 18);

					// The circles take the photo's diameter, so a loaded image fills its circle
					// exactly.
					circleRadius = photoSize/2;

					if (useCustomImages) {
						for (int i = 0; i < 10; i++) {

							Bitmap b = null;
							try {
								String filename = PreferenceUtils.prefs
										.getString(context, PinImageKeys.KEYS[i], "");
								// An empty filename means no image for this digit; a decode
								// failure or exception leaves b null, and that digit is skipped
								// below.
								if (filename.equals("")) {
									// just skip this image
								} else {
									BitmapFactory.Options options = new BitmapFactory.Options();
									FileInputStream fis = new FileInputStream(
											filename);
									b = BitmapFactory.decodeStream(
											fis, null,
											options);
									fis.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (b == null) {
								continue;
							}

							// scale
							if (b.getWidth() != photoSize
									|| b.getHeight() != photoSize) {
								// Scaling to a photoSize square first means cropCircle receives
								// width equal to height, and that width is used as the diameter.
								b = Bitmap.createScaledBitmap(b, photoSize,
										photoSize, true);
							}

							// crop to circle
							b = PinStyleUtils.cropCircle(b, b.getWidth());

							// add to map
							digitBitmaps.put("" + i, b);
						}
					}

					// Example: if dpToPx gives 210 for 70 dp and 54 for 18 dp, the radius is 105
					// and the centres sit 264 px apart, leaving a 54 px gap between neighbouring
					// circles.
					buttonSpacing = circleRadius * 2 + padding;

					strokeWidth = 2;

					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();
					display.getMetrics(metrics);

					// A density not matched below keeps the width of 2 set above.
					switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_HIGH:
						strokeWidth = 3;
						break;
					case DisplayMetrics.DENSITY_XHIGH:
						strokeWidth = 4;
						break;
					case DisplayMetrics.DENSITY_XXHIGH:
						strokeWidth = 5;
						break;
					case DisplayMetrics.DENSITY_XXXHIGH:
						strokeWidth = 7;
						break;
					}

					photoBorderPaint.setStyle(Paint.Style.STROKE);
					photoBorderPaint.setStrokeWidth(strokeWidth);
					photoBorderPaint.setColor(photoBorderColor);
					photoBorderPaint.setAntiAlias(true);

					// A fresh Paint keeps its default opaque black colour; under DST_OUT only the
					// source alpha counts, so these strokes clear the layer fully.
					maskPaint = new Paint();
					maskPaint.setStyle(Paint.Style.STROKE);
					maskPaint.setStrokeWidth(strokeWidth);
					maskPaint.setAntiAlias(true);

					highlightPos = new int[2];
					dstOutMode = new PorterDuffXfermode(
							PorterDuff.Mode.DST_OUT);

					outlinePaint.setColor(normalColor);
					outlinePaint.setStyle(Paint.Style.STROKE);
					outlinePaint.setStrokeWidth(strokeWidth);
					outlinePaint.setAntiAlias(true);

					final int textColor = PreferenceUtils.prefs.getInt(getContext(),
							"key_password_color", Color.WHITE);

					numberPaint.setAntiAlias(true);
					numberPaint.setSubpixelText(true);
					numberPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					numberPaint.setTextAlign(Paint.Align.CENTER);
					numberPaint.setColor(textColor);
					numberPaint.setTextSize(PreferenceUtils.prefs.spToPx(context, 30));

					imageTextPaint.setAntiAlias(true);
					imageTextPaint.setSubpixelText(true);
					imageTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					imageTextPaint.setTextAlign(Paint.Align.CENTER);
					imageTextPaint.setColor(textColor);
					imageTextPaint.setTextSize(PreferenceUtils.prefs.spToPx(context, 30));

					Typeface numberFont = PinStyleUtils.getNumberTypeface(context);
					Typeface letterFont = PinStyleUtils.getLetterTypeface(context);

					numberPaint.setTypeface(numberFont);

					imageTextPaint.setTypeface(letterFont);
					letterPaint.setTypeface(letterFont);

					FontMetrics numberMetrics = numberPaint.getFontMetrics();
					// ceil is applied before the int cast, then integer division: a font height of
					// 40.3 gives 41, then 41 / 4 = 10.
					numberOffset = (int) Math.ceil(numberMetrics.bottom
							- numberMetrics.top) / 4;

					// Photo mode always draws the letter row under digits 2 to 9.
					showLetters = true;

					letterPaint.setAntiAlias(true);
					letterPaint.setSubpixelText(true);
					letterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					letterPaint.setTextAlign(Paint.Align.CENTER);
					letterPaint.setColor(textColor);
					letterPaint.setTextSize(PreferenceUtils.prefs.spToPx(context, 9));

					// use letter font to get the offset
					FontMetrics letterMetrics = letterPaint.getFontMetrics();
					letterSpacing = PreferenceUtils.prefs
							.dpToPx(context, 10);
					// The same quarter-height rule as numberOffset, applied to the smaller 9 sp
					// letter font.
					letterOffset = (int) Math
							.ceil(letterMetrics.bottom - letterMetrics.top) / 4;

					textPadding = PreferenceUtils.prefs
							.dpToPx(context, 5);

					// Distance from a digit's baseline to its letters; for example, a letterOffset
					// of 4 and a spacing of 30 put the letters 38 px lower.
					letterBaseline = letterOffset * 2 + letterSpacing;
				}

			}

			// In the button layout, each ShapeView gets the label at its position, which onClick
			// maps back through the same digits array.
			if (!photoMode) {
				// set pin handlers
				for (int i = 0; i < 10; i++) {
					ShapeView v = (ShapeView) findViewById(pinButtonIds[i]);

					if (useCustomImages) {
						v.setUseImage(true);
						// When random PIN is on, numbers are shown over the images regardless of
						// the show-number setting.
						ShapeView.setShowNumber(showNumber || randomPin);
					}

					if (randomPin) {
						v.setDigit(Integer.valueOf(digits[i]));
					}
					v.setOnClickListener(this);
				}

			}

			// The four layout indicators are reset to the empty image and collected in order, so
			// indicators.get(n) is the (n + 1)th slot.
			indicatorLayout = (LinearLayout) findViewById(R.id.pin_indicate);
			for (int i = 0; i < 4; i++) {
				ImageView v = (ImageView) findViewById(indicatorIds[i]);
				v.setImageResource(R.drawable.pin_normal);
				indicators.add(v);
			}

			// 6 digit pin
			correctPin = PreferenceUtils.prefs.getString(context,
					"key_pin", "");

			// indicators.size() sets how many digits are taken before the check: 6 when the stored
			// PIN has six characters, otherwise 4.
			if (correctPin.length() == 6) {
				// add two more indicators
				ImageView fifth = new ImageView(context);
				ImageView sixth = new ImageView(context);

				fifth.setImageResource(R.drawable.pin_normal);
				sixth.setImageResource(R.drawable.pin_normal);

				final int indicateSize = getResources()
						.getDimensionPixelSize(R.dimen.pin_indicate_size);
				LayoutParams paramsFifth = new LayoutParams(indicateSize,
						indicateSize);
				paramsFifth.gravity = Gravity.CENTER_VERTICAL;
				LayoutParams paramsSixth = new LayoutParams(indicateSize,
						indicateSize);
				// Margins on the sixth slot space it from its neighbours at one indicator width.
				paramsSixth.leftMargin = indicateSize;
				paramsSixth.rightMargin = indicateSize;
				paramsSixth.gravity = Gravity.CENTER_VERTICAL;

				indicatorLayout.addView(fifth, paramsFifth);
				indicatorLayout.addView(sixth, paramsSixth);

				indicators.add(fifth);
				indicators.add(sixth);
			}
		}
	}

	private int photoBorderColor;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only photo mode paints a backdrop, and it is set up only once the view has a non-zero
		// size.
		if (photoMode) {
			if ((this.getWidth() > 0) && (this.getHeight() > 0)) {
				// Created once and kept across size changes: one black pixel, with srcRect
				// covering it, is stretched over destRect to form a solid backdrop.
				if (background == null) {
					// plain black placeholder image
					background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
					background.eraseColor(Color.BLACK);

					srcRect = new Rect(0, 0, background.getWidth(),
							background.getHeight());
				}
				// Grid centre used by dispatchDraw and onTouchEvent; it stays 0 until the first
				// non-zero size arrives.
				centerX = this.getWidth() / 2;
				centerY = this.getHeight() / 2;

				destRect = new Rect(0, 0, this.getWidth(), this.getHeight());
			}
		}		
	}

	/**
	 * Example: an alpha of 0.5 gives (int) 127.5 = 127 for the backdrop; fadeAlpha of 0.5 or more
	 * also turns on the circle cut-outs.
	 */
	public final void setFadeAlpha(float alpha) {
		fadeAlpha = alpha;

		alphaPaint.setAlpha((int) (255 * alpha));

		invalidate();
	}

	/**
	 * Three cases: a digit without an image gets a stroked ring; with an image and the border on,
	 * a filled disc; with an image and the border off, nothing, since drawDigit paints the photo.
	 * Exceptions are printed and swallowed.
	 */
	private void drawDigitCircle(float cx, float cy, float radius, Paint p,
			String digit, Canvas c) {
		try {
			boolean hasImage = digitBitmaps.containsKey(digit)
					&& !showPhotoBorder;

			if (!hasImage) {
				p.setStyle(digitBitmaps.containsKey(digit) ? Style.FILL_AND_STROKE
						: Style.STROKE);
				c.drawCircle(cx, cy, radius, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw order: backdrop, optional cut-outs, outlines, pressed highlight, then labels and
		// photos, then the child views.
		if (photoMode) {
			if ((background != null) && !background.isRecycled()) {
				canvas.drawBitmap(background, srcRect, destRect, alphaPaint);

				// draw mask
				if (fadeAlpha >= 0.5f) {
					maskPaint.setXfermode(dstOutMode);

					drawDigitCircle(centerX, centerY + 2 * buttonSpacing,
							circleRadius, maskPaint, digits[0], canvas);
					drawDigitCircle(centerX - buttonSpacing, centerY
							- buttonSpacing, circleRadius, maskPaint,
							digits[1], canvas);
					drawDigitCircle(centerX, centerY - buttonSpacing,
							circleRadius, maskPaint, digits[2], canvas);
					drawDigitCircle(centerX + buttonSpacing, centerY
							- buttonSpacing, circleRadius, maskPaint,
							digits[3], canvas);
					drawDigitCircle(centerX - buttonSpacing, centerY,
							circleRadius, maskPaint, digits[4], canvas);
					drawDigitCircle(centerX, centerY, circleRadius, maskPaint,
							digits[5], canvas);
					drawDigitCircle(centerX + buttonSpacing, centerY,
							circleRadius, maskPaint, digits[6], canvas);
					drawDigitCircle(centerX - buttonSpacing, centerY
							+ buttonSpacing, circleRadius, maskPaint,
							digits[7], canvas);
					drawDigitCircle(centerX, centerY + buttonSpacing,
							circleRadius, maskPaint, digits[8], canvas);
					drawDigitCircle(centerX + buttonSpacing, centerY
							+ buttonSpacing, circleRadius, maskPaint,
							digits[9], canvas);

					// The transfer mode is cleared so later draws with maskPaint paint normally
					// until it is set again.
					maskPaint.setXfermode(null);
				}

				// draw outline
				drawDigitCircle(centerX, centerY + 2 * buttonSpacing,
						circleRadius, outlinePaint, digits[0], canvas);
				drawDigitCircle(centerX - buttonSpacing, centerY
						- buttonSpacing, circleRadius, outlinePaint,
						digits[1], canvas);
				drawDigitCircle(centerX, centerY - buttonSpacing, circleRadius,
						outlinePaint, digits[2], canvas);
				drawDigitCircle(centerX + buttonSpacing, centerY
						- buttonSpacing, circleRadius, outlinePaint,
						digits[3], canvas);
				drawDigitCircle(centerX - buttonSpacing, centerY, circleRadius,
						outlinePaint, digits[4], canvas);
				drawDigitCircle(centerX, centerY, circleRadius, outlinePaint,
						digits[5], canvas);
				drawDigitCircle(centerX + buttonSpacing, centerY, circleRadius,
						outlinePaint, digits[6], canvas);
				drawDigitCircle(centerX - buttonSpacing, centerY
						+ buttonSpacing, circleRadius, outlinePaint,
						digits[7], canvas);
				drawDigitCircle(centerX, centerY + buttonSpacing, circleRadius,
						outlinePaint, digits[8], canvas);
				drawDigitCircle(centerX + buttonSpacing, centerY
						+ buttonSpacing, circleRadius, outlinePaint,
						digits[9], canvas);

				// highlight pressed digit
				if ((pressedDigit != null)
						&& touching
						&& (showPhotoBorder || !digitBitmaps
								.containsKey(pressedDigit))) {
					// The digit value is used as the position unless labels are shuffled. For
					// example, with digits[0] = "7", pressing "7" resolves to index 0, the bottom
					// centre circle.
					int index = Integer.valueOf(pressedDigit);

					if (randomPin) {
						for (int i = 0; i < digits.length; i++) {
							if (pressedDigit.equals(digits[i])) {
								index = i;
								break;
							}
						}
					}
					switch (index) {
					case 0:
						highlightPos[0] = centerX;
						highlightPos[1] = centerY + 2 * buttonSpacing;
						break;
					case 1:
						highlightPos[0] = centerX - buttonSpacing;
						highlightPos[1] = centerY - buttonSpacing;
						break;
					case 2:
						highlightPos[0] = centerX;
						highlightPos[1] = centerY - buttonSpacing;
						break;
					case 3:
						highlightPos[0] = centerX + buttonSpacing;
						highlightPos[1] = centerY - buttonSpacing;
						break;
					case 4:
						highlightPos[0] = centerX - buttonSpacing;
						highlightPos[1] = centerY;
						break;
					case 5:
						highlightPos[0] = centerX;
						highlightPos[1] = centerY;
						break;
					case 6:
						highlightPos[0] = centerX + buttonSpacing;
						highlightPos[1] = centerY;
						break;
					case 7:
						highlightPos[0] = centerX - buttonSpacing;
						highlightPos[1] = centerY + buttonSpacing;
						break;
					case 8:
						highlightPos[0] = centerX;
						highlightPos[1] = centerY + buttonSpacing;
						break;
					case 9:
						highlightPos[0] = centerX + buttonSpacing;
						highlightPos[1] = centerY + buttonSpacing;
						break;
					}

					maskPaint.setXfermode(dstOutMode);
					maskPaint.setStyle(Style.FILL_AND_STROKE);
					canvas.drawCircle(highlightPos[0], highlightPos[1],
							circleRadius, maskPaint);
					maskPaint.setXfermode(null);
					// drawDigitCircle sets the style on every call, so leaving outlinePaint filled
					// here does not turn the next frame's rings into discs.
					outlinePaint.setStyle(Style.FILL_AND_STROKE);
					outlinePaint.setColor(pressedColor);
					canvas.drawCircle(highlightPos[0], highlightPos[1],
							circleRadius, outlinePaint);
				}
			}

			// numbers
			drawDigit(canvas, digits[0], centerX,
					centerY + numberOffset + 2 * buttonSpacing - textPadding,
					letterPaint);
			// Labels are drawn even when the backdrop is missing. Each y is the circle centre plus
			// numberOffset minus textPadding, and letterPaint is used only for the letter row.
			drawDigit(canvas, digits[1], centerX - buttonSpacing, centerY
					+ numberOffset - buttonSpacing - textPadding, letterPaint);
			drawDigit(canvas, digits[2], centerX,
					centerY + numberOffset - buttonSpacing - textPadding,
					letterPaint);
			drawDigit(canvas, digits[3], centerX + buttonSpacing, centerY
					+ numberOffset - buttonSpacing - textPadding, letterPaint);
			drawDigit(canvas, digits[4], centerX - buttonSpacing, centerY
					+ numberOffset - textPadding, letterPaint);
			drawDigit(canvas, digits[5], centerX, centerY + numberOffset
					- textPadding, letterPaint);
			drawDigit(canvas, digits[6], centerX + buttonSpacing, centerY
					+ numberOffset - textPadding, letterPaint);
			drawDigit(canvas, digits[7], centerX - buttonSpacing, centerY
					+ numberOffset + buttonSpacing - textPadding, letterPaint);
			drawDigit(canvas, digits[8], centerX, centerY + numberOffset
					+ buttonSpacing - textPadding, letterPaint);
			drawDigit(canvas, digits[9], centerX + buttonSpacing, centerY
					+ numberOffset + buttonSpacing - textPadding, letterPaint);
		}

		// Child views such as the title, indicators and cancel text are drawn last, on top of the
		// keypad.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The backdrop is recycled and nulled, so onSizeChanged would create a new one if the view
		// is sized again.
		if (background != null) {
			background.recycle();
			background = null;
		}

		try {
			for (int i = 0; i < 10; i++) {
				String index = "" + i;
				if (digitBitmaps.containsKey(index)) {
					digitBitmaps.get(index).recycle();
					digitBitmaps.remove(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The map itself is then dropped.
		if (digitBitmaps != null) {
			digitBitmaps.clear();
			digitBitmaps = null;
		}
	}

	private Paint alphaPaint = new Paint();

	/**
	 * Checks the pending flags in order, so reset wins over done, done over cancel and cancel over
	 * exit; with no flag set, it just unlocks.
	 */
	private Runnable unlockRunnable = new Runnable() {
		@Override
		public final void run() {
			if (rootView != null) {
				if (pendingReset) {
					rootView.setPendingAction(null);
					rootView.unlock();
				} else if (pendingDone) {
					rootView.performDone();
				} else if (pendingCancel) {
					rootView.performCancel();
				} else if (pendingExit) {
					rootView.performExit();
				} else {
					rootView.unlock();
				}
				// Clearing rootView makes the runnable act at most once per setRootView call.
				rootView = null;
			}
		}
	};

	/**
	 * Resets every action flag, so the next successful entry performs a plain unlock unless a flag
	 * is set again.
	 */
	public final void clearPending() {
		pendingReset = false;
		pendingDone = false;
		pendingCancel = false;
		pendingExit = false;
	}

	/**
	 * Photo mode only: draws an optional photo, then the digit, then its letters. A non-numeric
	 * label throws and is printed, which skips the drawing.
	 */
	private void drawDigit(Canvas c, String digit, float cx, float cy, Paint p) {
		try {
			int index = Integer.valueOf(digit);

			boolean hasImage = false;

			Bitmap b = digitBitmaps.get(digit);
			if (b != null) {
				int r = b.getWidth() / 2;

				// A pressed digit's photo is drawn at half opacity, 128 of 255.
				bitmapPaint.setAlpha(((pressedDigit != null) && digit
						.equals(pressedDigit)) ? 128 : 255);

				// cy + textPadding - numberOffset cancels the label offsets applied by the caller,
				// so the photo is centred on the circle centre.
				c.drawBitmap(b, cx - r, cy - r + textPadding - numberOffset,
						bitmapPaint);

				if (showPhotoBorder) {
					c.drawCircle(cx, cy + textPadding - numberOffset, r,
							photoBorderPaint);
				}

				hasImage = true;
			}

			// Digits 0 and 1 have no letter row, so they are pushed down by textPadding,
			// cancelling the caller's lift and sitting numberOffset below the centre.
			c.drawText(digit, cx, cy + (index > 1 ? 0 : textPadding),
					hasImage ? imageTextPaint : numberPaint);

			if (showLetters && index > 1) {
				// For example, label "5" draws "JKL" letterBaseline below its digit.
				c.drawText(letterGroups[index - 2], cx, cy + letterBaseline, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			final float x = event.getX();
			final float y = event.getY();

			// Box around all ten circles. With centerX 540, a spacing of 264 and a radius of 105,
			// x runs from 171 to 909; y extends one extra row downward to cover 0.
			final int minX = centerX - buttonSpacing - circleRadius;
			final int maxX = centerX + buttonSpacing + circleRadius;

			final int minY = centerY - buttonSpacing - circleRadius;
			final int maxY = centerY + 2 * buttonSpacing + circleRadius;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if ((x <= minX) || (x >= maxX) || (y <= minY) || (y >= maxY)) {
					break;
				}

				// Side columns are the leftmost and rightmost 2 * circleRadius of the box. Presses
				// in gaps between circles leave pressedDigit null.
				if ((x < centerX - circleRadius)
						|| (x > centerX + circleRadius)) { // other columns
					// The side columns span minX to minX + 2r (171 to 381 in the example) on the
					// left, and the mirror range on the right.
					if (x <= minX + circleRadius * 2
							|| x >= maxX - circleRadius * 2) {
						boolean left = x <= minX + circleRadius * 2;
						// minY + 2r equals centerY - buttonSpacing + circleRadius, the lower edge
						// of the top row.
						if (y <= minY + circleRadius * 2) { // top
							pressedDigit = left ? digits[1] : digits[3];
						} else if (y >= centerY + buttonSpacing
								- circleRadius
								&& y <= centerY + buttonSpacing + circleRadius) { // bottom
							pressedDigit = left ? digits[7] : digits[9];
						} else if (y >= centerY - circleRadius
								&& y <= centerY + circleRadius) { // center
							pressedDigit = left ? digits[4] : digits[6];
						}
					}
				} else { // middle column
					// The middle column has four rows: the top row plus 5, 8 and 0. A y that falls
					// between them leaves pressedDigit null.
					if (y <= centerY - buttonSpacing + circleRadius) { // top
						pressedDigit = digits[2];
					} else if (y >= centerY + 2 * buttonSpacing - circleRadius) { // bottom
						pressedDigit = digits[0];
					} else if ((y >= centerY - circleRadius)
							&& (y <= centerY + circleRadius)) { // center
						pressedDigit = digits[5];
					} else if (y >= centerY + buttonSpacing - circleRadius
							&& y <= centerY + buttonSpacing + circleRadius) {
						pressedDigit = digits[8];
					}
				}

				// The gesture is consumed only on a hit; a miss falls through to
				// super.onTouchEvent.
				if (pressedDigit != null) {
					touching = true;
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A gesture taken over by a parent, such as the pager, enters nothing.
				touching = false;
				pressedDigit = null;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Only a press that started on a circle is entered. Once all indicators are
				// filled, further presses are not appended, but the check below runs again.
				if (touching) {
					touching = false;

					// add to input and indicators
					if (enteredCount < indicators.size()) {
						cancelText.setText("Delete");
						input.append(pressedDigit);
						enteredCount++;
					}

					// enough to verify password?
					if (enteredCount >= indicators.size()) {
						if (!input.toString().equals(correctPin)) {
							shakeIndicators();
						} else {
							removeCallbacks(unlockRunnable);
							// removeCallbacks comes first, so repeated matches leave at most one
							// unlock pending; the 200 ms delay lets the last indicator update
							// first.
							postDelayed(unlockRunnable, 200);
						}
					}

					// play a cycle animation
					if (enteredCount > 0) {
						// Lights the slot for the most recent digit; with cycle effects on, it
						// also animates that slot.
						indicators.get(enteredCount - 1).setImageResource(
								R.drawable.pin_press);
						if (effectsEnabled) {
							playCycleAnimation(context,
									indicators.get(enteredCount - 1));
						}
					}

					invalidate();

					// Clearing the label ends the highlight on the next frame, which the
					// invalidate above has already requested.
					pressedDigit = null;
					return true;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Misses, moves and any other actions are left to the default View handling.
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// Each digit button maps to the label at its pad position; in plain order that equals the
		// button's own number.
		String digit = "0";
		switch (v.getId()) {
		case R.id.pin_btn0:
			digit = randomPin ? digits[0] : "0";
			break;
		case R.id.pin_btn1:
			digit = randomPin ? digits[1] : "1";
			break;
		case R.id.pin_btn2:
			digit = randomPin ? digits[2] : "2";
			break;
		case R.id.pin_btn3:
			digit = randomPin ? digits[3] : "3";
			break;
		case R.id.pin_btn4:
			digit = randomPin ? digits[4] : "4";
			break;
		case R.id.pin_btn5:
			digit = randomPin ? digits[5] : "5";
			break;
		case R.id.pin_btn6:
			digit = randomPin ? digits[6] : "6";
			break;
		case R.id.pin_btn7:
			digit = randomPin ? digits[7] : "7";
			break;
		case R.id.pin_btn8:
			digit = randomPin ? digits[8] : "8";
			break;
		case R.id.pin_btn9:
			digit = randomPin ? digits[9] : "9";
			break;
		case R.id.cancel:
			// With nothing entered, the cancel action moves a ViewPager parent to page 1.
			// Otherwise it removes the last digit and clears its indicator.
			if (enteredCount == 0) {
				ViewParent parent = this.getParent();
				if (parent instanceof ViewPager) {
					ViewPager pager = (ViewPager) parent;
					pager.setCurrentItem(1);
				}
			} else {
				input.deleteCharAt(input.length() - 1);
				indicators.get(enteredCount - 1).setImageResource(
						R.drawable.pin_normal);
				enteredCount--;

				if (enteredCount == 0 && cancelText != null) {
					// The label switches back to cancel only when the entry becomes empty.
					cancelText.setText(R.string.cancel);
				}
			}
			return;
		}

		// add to input and indicators
		if (enteredCount < indicators.size()) {
			input.append(digit);
			enteredCount++;
		}

		// enough to verify password?
		if (enteredCount >= indicators.size()) {
			if (!input.toString().equals(correctPin)) {
				shakeIndicators();
			} else {
				removeCallbacks(unlockRunnable);
				postDelayed(unlockRunnable, 200);
			}
		}

		// play a cycle animation
		if (enteredCount > 0) {
			indicators.get(enteredCount - 1).setImageResource(
					R.drawable.pin_press);
			if (effectsEnabled) {
				playCycleAnimation(context, indicators.get(enteredCount - 1));
			}
			if (cancelText != null) {
				cancelText.setText("Delete");
			}
		}
	}

	/**
	 * The view unlocks through this root. Without it, a matching PIN only schedules a runnable
	 * that does nothing.
	 */
	public final void setRootView(RootView rootView) {
		this.rootView = rootView;
	}

	/**
	 * The pending setters choose which root action unlockRunnable performs on the next match; see
	 * its priority order.
	 */
	public final void setPendingReset(boolean pendingReset) {
		this.pendingReset = pendingReset;
	}

	public final void setPendingDone(boolean pendingDone) {
		this.pendingDone = pendingDone;
	}

	public final void setPendingCancel(boolean pendingCancel) {
		this.pendingCancel = pendingCancel;
	}

	public final void setPendingExit(boolean pendingExit) {
		this.pendingExit = pendingExit;
	}

	/**
	 * The listener is attached on first use. A new shake starts only after the previous one has
	 * ended, so repeated wrong checks during a shake are ignored.
	 */
	private void shakeIndicators() {
		if (shakeAnimation == null) {
			shakeAnimation = AnimationUtils.loadAnimation(context,
					R.anim.shake);
			shakeAnimation.setAnimationListener(this);
			indicatorLayout.startAnimation(shakeAnimation);
		} else if (shakeAnimation.hasEnded()) {
			indicatorLayout.startAnimation(shakeAnimation);
		}
	}

	/**
	 * Both animations are loaded fresh on each call and started one after the other on the same
	 * view; loading errors are printed and ignored.
	 */
	private static void playCycleAnimation(Context context, View targetView) {
		try {
			Animation cycleOut = AnimationUtils.loadAnimation(context,
					R.anim.cycle_out);
			Animation cycleIn = AnimationUtils.loadAnimation(context, R.anim.cycle_in);
			targetView.startAnimation(cycleOut);
			targetView.startAnimation(cycleIn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the shake discards the wrong entry: the count and input are cleared, every
		// indicator is reset and the cancel label returns.
		enteredCount = 0;
		input.delete(0, input.length());
		for (ImageView iv : indicators) {
			iv.setImageResource(R.drawable.pin_normal);
		}

		if (cancelText != null) {
			cancelText.setText(R.string.cancel);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
