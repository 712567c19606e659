package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;

import com.torlario.apps.android.torlario.R;

/**
 * A two state toggle switch widget. The user may drag the thumb back and forth
 * to choose the state, or simply tap to toggle it. The on and off texts are
 * drawn beside the thumb and slide along with it.
 */
public class SwitchButton extends View implements Checkable {
    private static final String TAG = SwitchButton.class.getSimpleName();

    // Position within the attrs array for the each XML attribute
    private static final int THUMB                   = 0;
    private static final int THUMB_WIDTH             = 1;
    private static final int IS_CHECKED              = 2;
    
    private static final int TEXT_ON                 = 3;
    private static final int TEXT_OFF                = 4;

    private static final int TEXT_SIZE               = 5;
    private static final int TEXT_COLORS             = 6;
    private static final int TEXT_PADDING            = 7;
    
    private static final int TYPEFACE                = 8;
    private static final int TYPEFACE_STYLE          = 9;
    
    private static final int SHADOW_COLOR            = 10;
    private static final int SHADOW_DX               = 11;
    private static final int SHADOW_DY               = 12;
    private static final int SHADOW_RADIUS           = 13;

    // Enum for the "typeface" XML parameter.
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;
    
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    private int touchMode_;
    
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /**
     * The drawable for the thumb.
     */
    private Drawable drawableThumb_;

    private float lastMotionX_, lastMotionY_;
    private float thumbPosition_;
    private int width_, height_;
    private int thumbWidth_;
    
    /**
     * Whether this switch is checked.
     */
    private boolean isChecked_;

    /**
     * listener to listen for checked state changes
     */
    private OnCheckedChangeListener onCheckedChangeListener_;

    /**
     * text to display for on and off states
     */
    private CharSequence textOn_, textOff_;

    /**
     * padding between the text elements on the thumb
     */
    private int textPadding_;

    /**
     * TextPaint used to draw on/off text labels onto the thumb
     */
    private TextPaint textPaint_;

    /**
     * StaticLayout used to measure and draw text
     */
    private Layout layoutOn_, layoutOff_;

    /**
     * color states used to display text
     */
    private ColorStateList textColors_;

    /**
     * constructor
     */
    public SwitchButton(Context context) {
        this(context, null);
    }

    /**
     * constructor
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    /**
     * constructor
     */
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clickable, so that the view keeps the touch after the finger-down and a tap toggles it.
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton, defStyle, 0);
        Drawable thumbDrawable = a.getDrawable(THUMB);
        thumbWidth_ = a.getDimensionPixelOffset(THUMB_WIDTH, thumbDrawable == null ? 0 : thumbDrawable.getIntrinsicWidth());
        isChecked_ = a.getBoolean(IS_CHECKED, false);
        textOn_ = a.getText(TEXT_ON);
        textOff_ = a.getText(TEXT_OFF);
        int textSize = a.getDimensionPixelSize(TEXT_SIZE, 0);
        textColors_ = a.getColorStateList(TEXT_COLORS);
        textPadding_ = a.getDimensionPixelSize(TEXT_PADDING, 0);
        int typefaceIndex = a.getInt(TYPEFACE, -1);
        int styleIndex = a.getInt(TYPEFACE_STYLE, -1);
        
        // shadow properties
        int shadowColor = a.getInt(SHADOW_COLOR, 0);
        float shadowDx = a.getFloat(SHADOW_DX, 0);
        float shadowDy = a.getFloat(SHADOW_DY, 0);
        float shadowRadius = a.getFloat(SHADOW_RADIUS, 0);
        
        a.recycle();
        
        // paint the text
        textPaint_ = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint_.density = getResources().getDisplayMetrics().density;
        textPaint_.setTextSize(textSize);
        setSwitchTypefaceByIndex(typefaceIndex, styleIndex);
        
        if (shadowColor != 0) {
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        
        // set the thumb
        setThumbDrawable(thumbDrawable);
        
        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop_ = config.getScaledTouchSlop() / 2;
        minFlingVelocity_ = config.getScaledMinimumFlingVelocity();
        
        // and place the thumb for the initial state
        setChecked(isChecked());
    }
    
    private void setSwitchTypefaceByIndex(int typefaceIndex, int styleIndex) {
        Typeface tf = null;
        switch (typefaceIndex) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;

            case SERIF:
                tf = Typeface.SERIF;
                break;

            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }

        setSwitchTypeface(tf, styleIndex);
    }
    
    /**
     * Sets the typeface and style in which the text should be displayed on the
     * switch, and turns on the fake bold and italic bits in the Paint if the
     * Typeface that you provided does not have all the bits in the
     * style that you specified.
     */
    public void setSwitchTypeface(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setSwitchTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            textPaint_.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint_.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint_.setFakeBoldText(false);
            textPaint_.setTextSkewX(0);
            setSwitchTypeface(tf);
        }
    }

    /**
     * Sets the typeface in which the text should be displayed on the switch.
     * Note that not all Typeface families actually have bold and italic
     * variants, so you may need to use
     * {@link SwitchButton#setSwitchTypeface(Typeface, int)} to get the
     * appearance that you actually want.
     */
    public void setSwitchTypeface(Typeface tf) {
        if (textPaint_.getTypeface() != tf) {
            textPaint_.setTypeface(tf);

            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets the text displayed in the On state
     */
    public void setTextOn(CharSequence textOn) {
        textOn_ = textOn;
        layoutOn_ = null;
        requestLayout();
    }

    /**
     * Sets the text displayed in the Off state
     */
    public void setTextOff(CharSequence textOff) {
        textOff_ = textOff;
        layoutOff_ = null;
        requestLayout();
    }

    /**
     * Sets the shadow property of all the labels
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        textPaint_.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }
    
    /**
     * Sets the drawable for the thumb
     */
    public void setThumbDrawable(Drawable thumbDrawable) {
        
        if (drawableThumb_ != null) {
            drawableThumb_.setCallback(null);
        }

        drawableThumb_ = thumbDrawable;

        if (thumbWidth_ == 0 && drawableThumb_ != null) {
            thumbWidth_ = drawableThumb_.getIntrinsicWidth(); //TODO: save off intrinsic?
        }

        requestLayout();
        invalidate();
    }

    /**
     * Sets the drawable for the thumb
     */
    public void setThumbResource(int resID) {
        setThumbDrawable(getResources().getDrawable(resID));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Validate size
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (layoutOn_ == null && textOn_ != null) {
            layoutOn_ = new StaticLayout(textOn_, textPaint_, (int) Math.ceil(Layout.getDesiredWidth(textOn_, textPaint_)), 
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
        if (layoutOff_ == null && textOff_ != null) {
            layoutOff_ = new StaticLayout(textOff_, textPaint_, (int) Math.ceil(Layout.getDesiredWidth(textOff_, textPaint_)), 
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }

        int width, height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Width requires two thumbs to draw correctly
            int thumbWidth = thumbWidth_ * 2;
            int textWidth = thumbWidth_;

            if (layoutOn_ != null && textOn_ != null && layoutOff_ != null && textOff_ != null) {
                // room for the wider label twice, each with padding on both sides
                thumbWidth = Math.max(thumbWidth, 2 * (Math.max(layoutOn_.getWidth(), layoutOff_.getWidth())
                        + textPadding_ * 2));
                textWidth = Math.max(layoutOn_.getWidth(), layoutOff_.getWidth())
                        + textPadding_ * 2;
            }

            width = Math.max(thumbWidth, textWidth) + getPaddingLeft() + getPaddingRight();
            thumbWidth_ = Math.max(thumbWidth_, textWidth);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = drawableThumb_.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
        }

        width_ = width;
        height_ = height;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        thumbPosition_ = isChecked_ ? width_ - getPaddingRight() - thumbWidth_ : getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (layoutOn_ != null && layoutOff_ != null) {

            // draw the on text left of the thumb
            int saveCount = canvas.save();

            if (textColors_ != null) {
                textPaint_.setColor(textColors_.getColorForState(getDrawableState(), textColors_.getDefaultColor()));
            }
            textPaint_.drawableState = getDrawableState();

            // left bounds
            canvas.clipRect(new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width_ - getPaddingRight(), getPaddingTop() + height_ - getPaddingBottom()));
            int w = width_ - getPaddingRight() - thumbWidth_;

            canvas.translate(getPaddingLeft()
                    + (w/2 - layoutOn_.getWidth()/2)
                    - w
                    + (int)thumbPosition_, 
                    (height_ - (getPaddingTop() + getPaddingBottom())) / 2 - layoutOn_.getHeight() / 2);
            
            layoutOn_.draw(canvas);
            canvas.restoreToCount(saveCount);

            // draw the off text right of the thumb
            saveCount = canvas.save();

            
            canvas.clipRect(new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width_ - getPaddingRight(), getPaddingTop() + height_ - getPaddingBottom()));
            w = width_ - thumbWidth_;
            canvas.translate(
                    (int)thumbPosition_ + thumbWidth_
                    + (w/2 - layoutOff_.getWidth()/2)
                    - getPaddingRight(), 
                    (height_ - (getPaddingTop() + getPaddingBottom())) / 2 - layoutOff_.getHeight() / 2);
            layoutOff_.draw(canvas);
            
            canvas.restoreToCount(saveCount);
        }

        drawableThumb_.setBounds((int)thumbPosition_, getPaddingTop(), (int)thumbPosition_ + thumbWidth_, height_ - getPaddingBottom());
        drawableThumb_.draw(canvas);
        
        if (!isEnabled()){
            Paint paint = new Paint();
            paint.setARGB(178, 255, 255, 255); //~70% opaque white
            canvas.drawRect(0, 0, width_, height_, paint);
        }
    }

    /**
     * Returns the state of the switch.
     */
    public boolean isChecked() {
        return isChecked_;
    }

    /**
     * Sets the state of the switch.
     */
    public void setChecked(boolean checked) {
        
        if (isChecked() != checked) {
            isChecked_ = checked;
        
            refreshDrawableState();
    
            // Avoid infinite recursions if setChecked() is called from a listener
            if(!isNotifying_) {
                isNotifying_ = true;
                // Post notification
                if (onCheckedChangeListener_ != null) {
                    onCheckedChangeListener_.onCheckedChanged(this, isChecked_);
                }
                isNotifying_ = false;
            }
        }

        // Move the thumb to the side matching the state
        thumbPosition_ = isChecked_ ? width_ - getPaddingRight() - thumbWidth_ : getPaddingLeft();
        invalidate();
    }

    /**
     * Toggles the state of the switch.
     */
    public void toggle() {
        setChecked(!isChecked_);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    private boolean isNotifying_;

    /**
     * Register a callback to be invoked when the checked state of this switch
     * changes.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        onCheckedChangeListener_ = onCheckedChangeListener;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        int[] myDrawableState = getDrawableState();

        if (drawableThumb_ != null) {
            //stateful (here, just permutations on "isChecked_")
            drawableThumb_.setState(myDrawableState);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || (who == drawableThumb_);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        drawableThumb_.jumpToCurrentState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (velocityTracker_ == null) {
            velocityTracker_ = VelocityTracker.obtain();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker_ != null) {
            velocityTracker_.recycle();
            velocityTracker_ = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        velocityTracker_.addMovement(ev);

        final int action = MotionEventCompat.getActionMasked(ev);
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                
                if (isEnabled() && hitTestThumb(x, y)) {
                    touchMode_ = TOUCH_MODE_DOWN;
                    lastMotionX_ = x;
                    lastMotionY_ = y;
                }
                break;
            }
            
            case MotionEvent.ACTION_MOVE: {
                switch (touchMode_) {
                    case TOUCH_MODE_IDLE:
                        break;

                    case TOUCH_MODE_DOWN: {
                        // Check if the user has moved far enough for this to be a drag
                        final float x = ev.getX();
                        final float y = ev.getY();
                        if (Math.abs(x - lastMotionX_) > touchSlop_ || Math.abs(y - lastMotionY_) > touchSlop_) {
                            touchMode_ = TOUCH_MODE_DRAGGING;
                            getParent().requestDisallowInterceptTouchEvent(true);
                            lastMotionX_ = x;
                            lastMotionY_ = y;
                            return true;
                        }
                        break;
                    }
                    
                    case TOUCH_MODE_DRAGGING: {
                        final float x = ev.getX();
                        final float dx = x - lastMotionX_;
                        final float newPos = Math.max(getPaddingLeft(), Math.min(thumbPosition_ + dx, width_ - getPaddingRight() - thumbWidth_));
                        if (newPos != thumbPosition_) {
                            thumbPosition_ = newPos;
                            lastMotionX_ = x;
                            invalidate();
                        }
                        return true;
                    }
                }
                break;
            }
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchMode_ == TOUCH_MODE_DRAGGING) {
                    stopDrag(ev);
                    return true;
                }
                touchMode_ = TOUCH_MODE_IDLE;
                velocityTracker_.clear();
                break;
            }
        
        }
        
        return super.onTouchEvent(ev);
    }

    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Called from onTouchEvent to end a drag operation.
     */
    private void stopDrag(MotionEvent ev) {
        touchMode_ = TOUCH_MODE_IDLE;
        
        // Up and not canceled, also checks the switch has not been disabled during the drag
        boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();

        cancelSuperTouch(ev);

        if (commitChange) {
            velocityTracker_.computeCurrentVelocity(1000);
            float xvel = velocityTracker_.getXVelocity();
            boolean newState;
            if (Math.abs(xvel) > minFlingVelocity_) {
                newState = xvel > 0;
            } else {
                newState = thumbPosition_ >= (width_ - getPaddingRight() - thumbWidth_) / 2;
            }

            setChecked(newState);
        } else {
            setChecked(isChecked());
        }
    }
    
    private boolean hitTestThumb(float x, float y) {
        int thumbLeft = (int) thumbPosition_;
        int thumbTop = getPaddingTop();
        int thumbRight = thumbLeft + thumbWidth_;
        int thumbBottom = height_ - getPaddingBottom();

        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }
    
    private int touchSlop_;
    private int minFlingVelocity_;
    private VelocityTracker velocityTracker_ = VelocityTracker.obtain();
    private final Rect tempRect_ = new Rect();

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of a SwitchButton changed.
     */
    public static interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a SwitchButton has changed.
         */
        public void onCheckedChanged(SwitchButton buttonView, boolean isChecked);
    }

}
