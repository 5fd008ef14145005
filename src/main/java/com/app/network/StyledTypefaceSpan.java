/*
 * A TypefaceSpan that puts a given Typeface on the paint for both drawing and measuring, so
 * measured widths match the drawn text.
 */
package com.app.network;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public StyledTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}
	
	private static void applyTypeface(Paint paint, Typeface tf) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();

		// Styles the paint already had that the new typeface lacks are faked. An old BOLD_ITALIC
		// with a NORMAL typeface gives fake 3, so both fake bold and a -0.25 skew are applied.
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}

		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, typeface);
	}
}
