package com.torlario.apps.android.torlario.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;
import com.torlario.apps.android.torlario.ui.dialog.ChoiceDialog;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This is a list that displays applications that are able to receive a specific type of intent.<br>
 * 
 * Applications are sorted alphabetically.
 */
public class ShareIntentAdapter extends ChoiceDialog.BaseChoiceAdapter {

	private PackageManager packageManager_ = null;
	private List<ResolveInfo> activities_ = null;
	
	/**
	 * Icons are keyed by position. This holds because the list is sorted once in the constructor
	 * and never changes. Soft references let memory pressure drop icons, which are reloaded on the
	 * next bind.
	 */
	private final HashMap<Integer, SoftReference<Drawable>> icons_ = new HashMap<Integer, SoftReference<Drawable>>();
	
	/**
	 * Comparator used to sort application list.
	 */
	private static class ResolveInfoComparator implements Comparator<ResolveInfo> {
		private PackageManager packageManager_ = null;
		
		/**
		 * Constructor.
		 * 
		 * @param packageManager
		 * 		Package Manager.
		 */
		public ResolveInfoComparator(PackageManager packageManager) {
			this.packageManager_ = packageManager;
		}
		
		@Override
		public int compare(ResolveInfo object1, ResolveInfo object2) {
			// Labels are reloaded on every comparison. String.compareTo is case-sensitive, so
			// uppercase initials sort before lowercase ones.
			String object1Label = object1.loadLabel(packageManager_).toString();
			String object2Label = object2.loadLabel(packageManager_).toString();
			
			return object1Label.compareTo(object2Label);
		}
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 * 		Android context.
	 * 
	 * @param intent
	 * 		The intent being resolved.
	 */
	public ShareIntentAdapter(Context context, Intent intent) {
		super(context);
		this.packageManager_ = context.getPackageManager();
		
		// With no matching activity the list is empty and getCount returns 0.
		this.activities_ = packageManager_.queryIntentActivities(intent, 0);
		Collections.sort(activities_, new ResolveInfoComparator(packageManager_));
	}
	
	@Override
	public int getCount() {
		return this.activities_.size();
	}

	@Override
	public Object getItem(int position) {
		return this.activities_.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Get the icon for the provided entry.
	 * 
	 * @param position
	 * 		Position in the list.
	 * 
	 * @param item
	 * 		The ResolveInfo instance related to the position.
	 * 
	 * @return
	 * 		The icon drawable associated with the requested entry otherwise NULL value.
	 */
	private Drawable getActivityIcon(int position, ResolveInfo item) {
		SoftReference<Drawable> icon = null;
		Drawable drawable = null;
		
		icon = icons_.get(Integer.valueOf(position));
		if(icon != null) {
			drawable = icon.get();
		}
		
		// This also covers a soft reference the garbage collector has already cleared.
		if(drawable == null) {
			drawable = item.loadIcon(this.packageManager_);
			// A null icon is not cached, so it is looked up again on the next bind.
			if(drawable != null) {
				icons_.put(position, new SoftReference<Drawable>(drawable));
			}
		}
		
		return drawable;
	}

	@Override
	public void bindChoiceItem(int position, View choiceItem) {
		ResolveInfo resolveInfo = this.activities_.get(position);

		String label = resolveInfo.loadLabel(this.packageManager_).toString();
		Drawable activityIcon = getActivityIcon(position, resolveInfo);

		ImageView iconView = (ImageView)choiceItem.findViewById(R.id.choice_item_icon);
		TextView textView = (TextView)choiceItem.findViewById(R.id.choice_item_text);

		iconView.setVisibility(View.VISIBLE);
		iconView.setImageDrawable(activityIcon);
		textView.setText(label);
		
		// The chosen activity can be read back from the row view through this tag.
		choiceItem.setTag(resolveInfo);
	}
}
