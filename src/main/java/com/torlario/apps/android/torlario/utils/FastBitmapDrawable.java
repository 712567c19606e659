package com.torlario.apps.android.torlario.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap into its bounds with no paint, so no alpha, filter or tiling work is done.
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap bitmap_;

	public FastBitmapDrawable(Bitmap bitmap) {
		bitmap_ = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap_, null, getBounds(), null);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap_.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap_.getHeight();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}
}
