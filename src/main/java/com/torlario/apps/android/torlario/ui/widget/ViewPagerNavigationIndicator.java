package com.torlario.apps.android.torlario.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewPagerNavigationIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {
    
    public static interface NavigationIndicatorTitleAdapter {
        int getTitleCount();
        
        String getTitle(int position);
    }

    private TextView leftTitle_ = null;
    private TextView rightTitle_ = null;
    private TextView activeTitle_ = null;
    
    private ViewPager viewPager_ = null;
    private int currentPosition_ = 0;
    
    private NavigationIndicatorTitleAdapter titleAdapter_ = null;
    
    private boolean firstRun_ = true;

    public ViewPagerNavigationIndicator(Context context) {
        super(context);
    }

    public ViewPagerNavigationIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerNavigationIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setTitleAdapter(NavigationIndicatorTitleAdapter titleAdapter_) {
        this.titleAdapter_ = titleAdapter_;

        // set the main title
        this.activeTitle_.setText(this.titleAdapter_.getTitle(0));
        this.rightTitle_.setText(this.titleAdapter_.getTitle(1));
    }
    
    public NavigationIndicatorTitleAdapter getTitleAdapter() {
        return this.titleAdapter_;
    }

    public void setViewPager(ViewPager viewPager_) {
        this.viewPager_ = viewPager_;
        this.viewPager_.setOnPageChangeListener(this);
    }
    
    public int getCurrentPosition() {
        return this.currentPosition_;
    }

    @Override
    public void onPageSelected(int position) {
        // this will be the current item position
        currentPosition_ = position;

        if (firstRun_) {
            firstRun_ = false;

            // invoke from here, since there is no scrolling when first starting the activity
            setText(position - 1);
        }

        // reset positions
        activeTitle_.setPadding(0, 0, 0, 0);
        activeTitle_.setTextColor(Color.argb(255, 255, 255, 255));
        activeTitle_.setShadowLayer(1, 0, 1, Color.argb(191, 0, 0, 0));
    }
    
    /**
     * Maps the scroll offset into a range centred on the nearest page.
     * @param positionOffsetPixels relative position of the swipe on the viewpager
     * @return updated position offset ready for processing
     */
    int adjustOffset(int positionOffsetPixels) {
        int pagerWidth = viewPager_.getMeasuredWidth();
        positionOffsetPixels += pagerWidth/2;
        positionOffsetPixels %= pagerWidth;
        positionOffsetPixels -= pagerWidth / 2;
        
        return positionOffsetPixels;
    }
    
    void updatePositions(TextView textView, int positionOffsetPixels) {
        // how wide is the text currently?
        int textWidth = (textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight());
       
        // max offset needs to be saved against the left or right page,
        // depending if we're scrolling left or right
        int maxOffset = viewPager_.getWidth() / 2 - textWidth / 2;
        
        if (positionOffsetPixels > 0) {
            // left page
            positionOffsetPixels = Math.min(positionOffsetPixels, maxOffset - viewPager_.getPaddingLeft() - 1);
            textView.setPadding(0, 0, positionOffsetPixels * 2, 0);
        } else {
            // right page
            positionOffsetPixels = Math.max(positionOffsetPixels, -(maxOffset - viewPager_.getPaddingRight()));
            textView.setPadding(positionOffsetPixels * -2, 0, 0, 0);
        }
    }
    
    void setText(int prevPos) {
        // set the left label first
        if (prevPos < 0) {
            leftTitle_.setText("");
        } else {
            leftTitle_.setText(titleAdapter_.getTitle(prevPos));
        }
        
        // then main
        activeTitle_.setText(titleAdapter_.getTitle(prevPos + 1));
        
        // then right
        if (prevPos + 2 == titleAdapter_.getTitleCount()) {
            rightTitle_.setText("");
        } else {
            rightTitle_.setText(titleAdapter_.getTitle(prevPos + 2));
        }
    }
    
    int updatePosition(int givenPosition, int offset) {
        int pos = givenPosition;
        if (offset < 0) {
            pos++;
        }
        
        return pos;
    }
    
    int getDelta(int on, int off, int positionOffset) {
        double percent = ((double)Math.abs(positionOffset) / (double)(viewPager_.getMeasuredWidth() / 2));
        
        return Math.min(on, (int)((double)on - (double)(((double)on - (double)off) * percent)));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        positionOffsetPixels = adjustOffset(positionOffsetPixels);
        position = updatePosition(position, positionOffsetPixels);
        
        // set the text of the three labels
        setText(position - 1);

        // operating on the main label
        updatePositions(activeTitle_, positionOffsetPixels);
        activeTitle_.setTextColor(Color.argb(255, 
                getDelta(255, 172, positionOffsetPixels),
                getDelta(255, 172, positionOffsetPixels),
                getDelta(255, 174, positionOffsetPixels)));
    }

    @Override
    public void onPageScrollStateChanged(int state) { /* no-op */ }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
