/*
 * Widens a view's tap target by installing a TouchDelegate on a containing view. Both helpers use
 * post so that view bounds are read later on the UI thread, not at call time. Each call replaces
 * the container's existing delegate.
 */
package com.torlario.apps.android.torlario.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import com.torlario.apps.android.torlario.R;

public class TouchArea {
	public static void expandTouchArea( final View bigView, final View smallView ){
		
		bigView.post( new Runnable() {
			
			public void run() {
				// The rectangle is in bigView's own coordinates, so touches anywhere on bigView go
				// to smallView.
				Rect bigView_Rect = new Rect (0,0, bigView.getWidth(), bigView.getHeight());				
		 		TouchDelegate delegate = new TouchDelegate(bigView_Rect, smallView);
		 		bigView.setTouchDelegate(delegate);
			}
		});
	}	
	
	public static void expandTouchAreaThroughParent( final View parentView, final View expandView ){
		
		parentView.post( new Runnable() {
			
			public void run() {
				
				int minimumTouchSize = expandView.getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_height); 
				
				// The child's bounds are relative to its direct parent, so parentView must be that
				// parent for the rectangle to line up.
				int height = expandView.getBottom() - expandView.getTop();
				
				Rect parentView_Rect;
				
				// Grow a too-short view to the minimum touch height, centered vertically on it
				if( height < minimumTouchSize){
					// Example: top 100, height 20 and minimum 56 give y1 = 100 + 10 - 28 = 82 and
					// y2 = 138.
					int y1 = expandView.getTop() + (height/2) - (minimumTouchSize/2); 
					int y2 = y1 + minimumTouchSize;
					parentView_Rect  = new Rect (expandView.getLeft(), y1, expandView.getRight(), y2);	
				} else {
					parentView_Rect  = new Rect (expandView.getLeft(), expandView.getTop(), expandView.getRight(),expandView.getBottom());
				}	
				
		 		TouchDelegate delegate = new TouchDelegate(parentView_Rect, expandView);		 		
		 		parentView.setTouchDelegate(delegate);		 		
			}
		});
	}	
	
}
