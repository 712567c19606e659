package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView the adapters bind thumbnails and cover images into. Layouts name it
 * com.torlario.apps.android.torlario.adapter.ExImageView and use the android: ImageView
 * attributes.
 */
public class ExImageView extends ImageView {

    public ExImageView(Context context) {
        super(context);
    }

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
