/*
 * Maps each digit 0 to 9, by array index, to the settings key whose value ShapeView reads as that
 * digit's picture file.
 */
package com.smart.mobile.lin.util;

public final class PinImageKeys {
	/**
	 * Setting keys by digit: KEYS[d] holds the file path of digit d's picture.
	 */
	public static final String[] KEYS = { "key_pin_image_0", "key_pin_image_1",
			"key_pin_image_2", "key_pin_image_3", "key_pin_image_4",
			"key_pin_image_5", "key_pin_image_6", "key_pin_image_7",
			"key_pin_image_8", "key_pin_image_9" };

	private PinImageKeys() {
	}
}
