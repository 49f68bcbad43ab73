/*
 * Draws one PIN key: a ring that fills while pressed, or a circle-cropped picture that dims while
 * pressed, with the digit centred on top unless pictures hide it. setDigit and setUseImage both
 * reload the picture from settings and redraw. onDraw crops the picture lazily and reuses the crop
 * until the view's size changes.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.library.android.common.util.pref.store.PreferenceUtils;
import com.smart.mobile.lin.util.PinImageKeys;
import com.smart.mobile.lin.util.PinStyleUtils;

/**
 * One key of the PIN pad: its digit in a ring, filled while pressed. The layout gives each key its
 * digit as its tag. With pictures on, a key whose digit has a picture shows it cut to a circle.
 */
public class ShapeView extends View {
	/**
	 * Static, shared by all keys: whether keys with a picture also draw their digit.
	 */
	private static boolean showNumber = true;

	private int digit;
	private boolean useImage;
	private Bitmap image;
	private Bitmap circleImage;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs during inflation, so the layout must give every key a numeric tag; a missing or
		// non-numeric tag makes parseInt throw.
		digit = Integer.parseInt(String.valueOf(getTag()));
		ringPaint.setColor(0x55ffffff);
		ringPaint.setStrokeWidth(PreferenceUtils.prefs.dpToPx(context, 2));
		textPaint.setColor(PinStyleUtils.getTextColor(context));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(PinStyleUtils.getNumberTypeface(context));
	}

	public static void setShowNumber(boolean show) {
		showNumber = show;
	}

	public void setDigit(int digit) {
		this.digit = digit;
		loadImage();
	}

	public void setUseImage(boolean useImage) {
		this.useImage = useImage;
		loadImage();
	}

	private void loadImage() {
		image = null;
		circleImage = null;
		if (useImage) {
			// digit indexes KEYS directly, so it must be 0 to 9.
			String filename = PreferenceUtils.prefs.getString(getContext(),
					PinImageKeys.KEYS[digit], "");
			// A missing or unreadable file decodes to null, and the key keeps its ring.
			if (!filename.equals("")) {
				image = BitmapFactory.decodeFile(filename);
			}
		}
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on press and release, since onDraw picks the fill and the alpha from isPressed.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The smaller side keeps the ring and picture round in a non-square view: 120 by 100 px
		// gives a 100 px circle centred at (60, 50).
		int size = Math.min(getWidth(), getHeight());
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		if (image != null) {
			// Cropping allocates a new bitmap, so it is redone only when there is no crop yet or
			// the size has changed.
			if (circleImage == null || circleImage.getWidth() != size) {
				circleImage = PinStyleUtils.cropCircle(image, size);
			}
			imagePaint.setAlpha(isPressed() ? 128 : 255);
			canvas.drawBitmap(circleImage, cx - size / 2f, cy - size / 2f, imagePaint);
		} else {
			ringPaint.setStyle(isPressed() ? Style.FILL_AND_STROKE : Style.STROKE);
			// The radius is shrunk by half the stroke width so the stroke's outer edge stays
			// inside the view.
			canvas.drawCircle(cx, cy, (size - ringPaint.getStrokeWidth()) / 2f, ringPaint);
		}
		if (image == null || showNumber) {
			textPaint.setTextSize(size * 0.4f);
			FontMetrics metrics = textPaint.getFontMetrics();
			// drawText takes a baseline, so subtracting the midpoint of ascent and descent centres
			// the glyphs vertically on cy.
			canvas.drawText("" + digit, cx, cy - (metrics.ascent + metrics.descent) / 2,
					textPaint);
		}
	}
}
