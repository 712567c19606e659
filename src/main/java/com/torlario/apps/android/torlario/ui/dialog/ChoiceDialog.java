package com.torlario.apps.android.torlario.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlario.apps.android.torlario.R;

import java.util.ArrayList;

/**
 * DialogFragment handling the display of a list of items for the user to pick
 * 
 */
public class ChoiceDialog extends BaseDialogFragment
{
    /**
     * Pairs the caller's choice id with its display text.
     */
    private static class ChoiceItem
    {
        public int id = 0;
        public String text = null;
        
        public ChoiceItem(int id, String text)
        {
            this.id = id;
            this.text = text;
        }
    }
    
    private ListView listView_ = null;
    
    private ArrayList<ChoiceItem> choices_ = new ArrayList<ChoiceItem>();
    private BaseChoiceAdapter baseChoiceAdapter_ = null;
    private OnChoiceListener onChoiceListener_ = null;
    /**
     * The interface to implement to be notified of the user's choice
     */
    public static interface OnChoiceListener
    {
        /**
         * Receives the choice id given to addChoice when the built-in adapter is used, or the list
         * position when a custom adapter was set.
         */
        public void onChoiceMade(int ids);
    }
    
    public static abstract class BaseChoiceAdapter extends BaseAdapter
    {
        private Context context_ = null;
        private LayoutInflater layoutInflater_ = null;
        
        public BaseChoiceAdapter(Context context)
        {
            context_ = context;
            layoutInflater_ = LayoutInflater.from(context_);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses recycled rows and inflates only when none is available. bindChoiceItem must
            // therefore overwrite every field it uses.
            if (convertView == null)
                convertView = layoutInflater_.inflate(R.layout.dialog_content_choice_item, parent, false);
            bindChoiceItem(position, convertView);
            
            return convertView;
        }
        
        /**
         * Bind the choice item with the data and item view.
         * @param position the position of the item in the choice list
         * @param choiceItem the view corresponding to the choice item.
         */
        public abstract void bindChoiceItem(int position, View choiceItem);
        
        /**
         * Return the context of the adapter.
         * @return the context in which the adapter was created
         */
        public Context getContext()
        {
            return context_;
        }
    }
    
    private static class ChoiceAdapter extends BaseChoiceAdapter
    {
        /**
         * The same list instance as the dialog's choices_.
         */
        private ArrayList<ChoiceItem> choices_ = null;
        
        public ChoiceAdapter(Context context, ArrayList<ChoiceItem> choices)
        {
            super(context);
            choices_ = choices;
        }
        
        @Override
        public int getCount()
        {
            return choices_ == null ? 0 : choices_.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return choices_.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id. The caller's choice id is carried in the row tag
            // instead.
            return position;
        }
        
        @Override
        public void bindChoiceItem(int position, View choiceItem)
        {
            ChoiceItem ci = choices_.get(position);
            ImageView view = (ImageView) choiceItem.findViewById(R.id.choice_item_icon);
            
            TextView choiceText = (TextView) choiceItem.findViewById(R.id.choice_item_text);
            choiceText.setText(ci.text);
            // The click listener reads this tag to report the caller's choice id.
            choiceItem.setTag(ci);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setting a content layout also makes the base class save its state.
        setContentView(R.layout.dialog_content_choice);
    }
    
    /**
     * Add a choice item to the list
     * @param choiceId the id of the choice
     * @param text the text to display for the choice
     */
    public void addChoice(int choiceId, String text)
    {
        choices_.add(new ChoiceItem(choiceId, text));
    }
    
    /**
     * Sets an adapter for the choice list
     */
    public void setChoiceAdapter(BaseChoiceAdapter adapter)
    {
    	// A custom adapter replaces the addChoice list entirely. It must be set before the first
    	// onResume, which is the only time the adapter is assigned to the list.
    	baseChoiceAdapter_ = adapter;
    }
    	
    /**
     * Set the listener to be called when the user makes a choice
     * @param listener the listener
     */
    public void setOnChoiceListener(OnChoiceListener listener)
    {
        onChoiceListener_ = listener;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The list is wired only once. Later resumes leave the adapter and the listener unchanged.
        if (listView_ == null)
        {
            listView_ = (ListView) findViewById(R.id.choice_list);
            if (baseChoiceAdapter_ == null)
                listView_.setAdapter(new ChoiceAdapter(getActivity(), choices_));
            else
                listView_.setAdapter(baseChoiceAdapter_);
            listView_.setOnItemClickListener(new OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if (onChoiceListener_ != null)
                    {
                    	// The built-in adapter reports the ChoiceItem id from the row tag. A
                    	// custom adapter reports the row position.
                    	if (baseChoiceAdapter_ == null)
                    	{
	                        ChoiceItem ci = (ChoiceItem) view.getTag();
	                        onChoiceListener_.onChoiceMade(ci.id);
                    	}
                    	else
                        onChoiceListener_.onChoiceMade(position);
                    }
                }
            });
        }
    }
}
