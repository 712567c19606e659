/*
 * A view always measured as a square. When its layout width is FILL_PARENT the side comes from the
 * width spec, otherwise from the height spec, and without layout params from the width spec.
 * Example: width FILL_PARENT under an exact 300 px width spec gives 300 by 300. getDefaultSize
 * uses the spec size unless the spec is unspecified.
 */
package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SquarePlaceHolder extends View {
	private static final String TAG = SquarePlaceHolder.class.getSimpleName();

	public SquarePlaceHolder(Context context) {
		this(context, null);
	}
	
	public SquarePlaceHolder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SquarePlaceHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int squareDimension = 0;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			if (lp.width == ViewGroup.LayoutParams.FILL_PARENT) {
				squareDimension = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			} else {
				squareDimension = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			}
		} else {
			squareDimension = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		}
		setMeasuredDimension(squareDimension, squareDimension);
	}
	
}
