/*
 * Shows the device's contacts in a filterable list and returns the chosen person Uri, or a list of
 * them when started with the multiple-selection action. The adapter loads the complete contact
 * list for the platform's API level and keeps a filtered view of it, which MyFilter replaces as
 * the user types. Selection is tracked on the list items themselves. Contact photos are fetched
 * lazily: rows first show one of three placeholder images, then a delayed BitmapLoader fills in
 * the visible rows and caches each result by contact id. Selection ends in finishActivity, which
 * reads the complete list to build the result.
 */
package com.velnelia.mecontacts;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.compatibility.ContactListBase;

import java.util.ArrayList;
import java.util.HashMap;

// The returned Uri identifies the person, NOT a phone.
//
public class PickContactActivity extends ListActivity {

	ContactListAdapter adapter;
	long time;
	/**
	 * Set once in onCreate from the intent action; it decides whether a tap toggles a row or ends
	 * the activity.
	 */
	boolean multiSelect = false;
	
	// intent actions
	public static final String MULTIPLE_SELECTION = "MULTIPLE_SELECTION";
	public static final String SINGLE_SELECTION = "SINGLE_SELECTION";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		
		// The intent must carry an action, since equals is called on it; any action other than
		// MULTIPLE_SELECTION, including SINGLE_SELECTION, gives single selection.
		multiSelect = getIntent().getAction().equals(MULTIPLE_SELECTION);

		// The adapter must be created after setContentView, because one of its field initializers
		// fetches the list view while it is built.
		adapter = new ContactListAdapter(this);
		adapter.populate();

		setListAdapter(adapter);
		
		Button doneButton = (Button) findViewById(R.id.ButtonDone);
		
		// Only multi-select wires the done button, since single selection finishes on the first
		// tap.
		if (multiSelect) { // we show the done button
			doneButton.setVisibility(View.VISIBLE); 
			doneButton.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) {
					finishActivity();
				}} 
			);
		}
		
		Button buttonSearch = (Button) findViewById(R.id.ButtonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// this makes the keyboard available for the user
	            InputMethodManager mgr = (InputMethodManager) PickContactActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Forcing the soft keyboard open lets typed text reach the list's text filter,
	            // which the adapter enabled.
	            mgr.toggleSoftInputFromWindow(adapter.listView.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
	}
	
	/**
	 * Runs on the main thread through mHandler and fills in photos only for the rows currently on
	 * screen, caching every lookup, hit or miss, by person id.
	 */
	class BitmapLoader implements Runnable
	{
		Context context;
		HashMap <Integer, ContactBitmap> contactBitmaps;
		ListView listView;
		
		public BitmapLoader(Context baseContext,
				HashMap<Integer, ContactBitmap> contactBitmaps,
				ListView listView) {
			context = baseContext;
			this.contactBitmaps = contactBitmaps;
			this.listView = listView;
		}


		public void run() {
			for (int i = 0; i < listView.getChildCount(); ++i)
			{
				ContactListItemView cliv = (ContactListItemView) listView.getChildAt(i);
				int personId = cliv.mContactId;
				ContactBitmap contactBitmap = contactBitmaps.get(personId);
				// Nothing cached yet: query the system photo once and record the outcome so later
				// passes skip the query.
				if (contactBitmap == null) {
					Bitmap bitmap = Utils.getSystemContactPhoto(context, personId, false);
					if (bitmap == null)
					{ // no photo
						contactBitmaps.put(personId, new ContactBitmap(personId));
					}
					else
					{
						contactBitmaps.put(personId, new ContactBitmap(personId, bitmap));
						cliv.setPhoto(bitmap);					
					}
				}
				else if (contactBitmap.hasPhoto)
				{
					cliv.setPhoto(contactBitmap.bitmap);
				}
			}
		}
		
	}

	/**
	 * A cache entry whose hasPhoto is false still counts as a finished lookup, so getView shows a
	 * fixed placeholder and schedules no further load.
	 */
	class ContactBitmap
	{
		private ContactBitmap(int personId, Bitmap bitmap) {
			this.personId = personId;
			this.bitmap = bitmap;
			hasPhoto = true;
		}

		private ContactBitmap(int personId) {
			this.personId = personId;
			bitmap = null;
			hasPhoto = false;
		}
		
		public final int personId;
		public final Bitmap bitmap;
		public final boolean hasPhoto;
	}
	
	public class ContactListAdapter extends BaseAdapter implements Filterable
	{	
		private ListActivity mListActivity;
		private MyFilter filter;
		private ContactListBase mContactList;
		private int mSize;
		/**
		 * Filled by bitmapsLoader and read by getView; entries are only ever added, never removed.
		 */
		private HashMap<Integer, ContactBitmap> contactBitmaps = new HashMap<Integer, ContactBitmap>();
		private int selectedCount = 0;
		private ListView listView = PickContactActivity.this.getListView();
		private BitmapLoader bitmapsLoader;
		/**
		 * Every loaded contact, unfiltered; mContactList holds the rows currently shown and is
		 * replaced on each filter result.
		 */
		private ContactListBase mCompleteContactList;
		
		public ContactListAdapter(ListActivity listActivity) {
			mListActivity = listActivity;
			bitmapsLoader = new BitmapLoader(mListActivity.getBaseContext(), 
					contactBitmaps, listView);
			listView.setTextFilterEnabled(true);
		}
		
		/**
		 * Swaps in the filter's latest results and caches their size, which getCount returns,
		 * before the list view redraws.
		 */
		public void notifyDataSetChanged() {
			mContactList = filter.getFilteredDataSet();
			mSize = mContactList.size();
			super.notifyDataSetChanged();
		}

		public void notifyTextChanged(String newText) {
			// Blank or whitespace-only text clears the filter instead of matching on spaces.
			if (newText.trim().length() == 0) {
				listView.clearTextFilter();
			}
			else  {
				listView.setFilterText(newText);
			}
		}
		
		/**
		 * Walks the complete list rather than the filtered rows, so selected contacts hidden by
		 * the current filter are still returned.
		 */
		public ArrayList<Uri> getSelectedUris() {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (ContactListItem item : mCompleteContactList) {
				if (item.selected) {
					int id = item.contactId;
					Uri personUri = Common.getPersonUri(id);
					uris.add(personUri);
				}
			}
			return uris;
		}
	
		/**
		 * Toggles the row's selected flag and keeps selectedCount in step; in multi-select the
		 * toast reads, for example, "1 contact selected" or "0 contacts selected".
		 */
		private boolean itemSelected(int position)
		{
			ContactListItem listItem = (ContactListItem) getItem(position);
			listItem.selected = ! listItem.selected;
			
			if (listItem.selected) {
				selectedCount ++;
			}
			else selectedCount --;
			
			if (multiSelect) {
				String msg;
				if (selectedCount == 1) {
					msg = selectedCount + " contact selected";				
				}
				else {
					msg = selectedCount + " contacts selected";				
				}
				Toast.makeText(PickContactActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
			
			return listItem.selected;
		}
			
		private void populate() {
			if (MeContacts.sdkVersion <= 4) // 1.6
				mCompleteContactList = new com.velnelia.mecontacts.compatibility.api4.ContactList(mListActivity);
			else // 2.0+
				mCompleteContactList = new com.velnelia.mecontacts.compatibility.api5.ContactList(mListActivity);
			mContactList = new ContactListBase(mCompleteContactList);
			// getCount reports this cached size, so it must be refreshed whenever mContactList is
			// replaced.
			mSize = mContactList.size();
		}
		public int getCount() {
			return mSize;
		}

		public Object getItem(int position) {
			return mContactList.get(position);
		}

		public long getItemId(int position) {
			return mContactList.get(position).contactId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ContactListItem item = mContactList.get(position);
			ContactListItemView listItemView;
			// A recycled row is rebound to the new item's name and id; the background is reset
			// below because the view may still carry another row's selection color.
			if (convertView == null) {
				listItemView = new ContactListItemView(mListActivity, item.text); 
				listItemView.mContactId = item.contactId;
			} else {
				listItemView = (ContactListItemView) convertView;
				listItemView.mName.setText(item.text);
				listItemView.mContactId = item.contactId;
			} 
			
			if (item.selected)
				listItemView.setBackgroundColor(Color.DKGRAY);
			else
				listItemView.setBackgroundColor(Color.TRANSPARENT);

			ContactBitmap contactBitmap = contactBitmaps.get(item.contactId);
			if (contactBitmap != null)
			{
				if (contactBitmap.hasPhoto)
				{
					listItemView.setPhoto(contactBitmap.bitmap);
				}
				else 
				{
					// The remainder picks one of three placeholders, e.g. id 7 gives 1 and
					// android_pic2; a negative id gives a negative remainder and falls to the
					// default.
					listItemView.setNoPhoto(item.contactId % 3);
				}
			}
			else
			{
				// show a placeholder and load the photos shortly after scrolling settles
				listItemView.setNoPhotoLoaded(item.contactId % 3);
				// Removing the pending run before posting again makes each uncached row push the
				// load 500 ms later, so a fast scroll that binds ten such rows triggers one load
				// after binding stops.
				mHandler.removeCallbacks(bitmapsLoader);
				mHandler.postDelayed(bitmapsLoader, 500);
			}
			return listItemView;
		}
		
		@Override
		public Filter getFilter() {
			// Created on first use over the list as it is then, normally the full list copied in
			// populate, so each filter searches that list rather than the previous result.
			if (filter == null)
				filter = new MyFilter(this, mContactList);
			return filter;
		}

	}
	
	class MyFilter extends Filter
	{
		BaseAdapter adapter;
		ContactListBase contactList;
		FilterResults results;
		boolean isEmptyFilter = true;
		
		public MyFilter(BaseAdapter adapter, ContactListBase contactList) {
			this.adapter = adapter;
			this.contactList = contactList;
		}

		public boolean isEmptyFilter() {
			return isEmptyFilter;
					
		}
		
		public ContactListBase getFilteredDataSet()
		{
			return (ContactListBase) results.values ;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs off the main thread; an item matches when its upper-cased text contains the
			// upper-cased constraint, e.g. "an" keeps both "Anna" and "Dan", and an empty
			// constraint keeps every item.
			isEmptyFilter = constraint.length() < 1;
			FilterResults results = new FilterResults();
			ContactListBase resultList = new ContactListBase();
			for (ContactListItem item : contactList)
			{
				if (item.text.toUpperCase().contains(constraint.toString().toUpperCase()))
					resultList.add(item);
			}
			results.values = resultList;
			results.count = resultList.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Stored so getFilteredDataSet can hand the new list to the adapter during the notify
			// call that follows.
			this.results = results;
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Created with the activity, so posted BitmapLoader runs happen on the main thread, where the
	 * row views may be touched.
	 */
	private Handler mHandler = new Handler();

    private class ContactListItemView extends LinearLayout {
    	
    	private TextView mName;
    	private ImageView mPhoto;
    	private int mContactId;
    	
        public ContactListItemView(Context context, String text) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.LEFT);
            mPhoto = new ImageView(context);
            addView(mPhoto, new LinearLayout.LayoutParams(65,65));
            mPhoto.setPadding(5,5,5,5);
            mName = new TextView(context);
            mName.setText(text);
            mName.setTextSize(18);
            mName.setGravity(Gravity.CENTER_VERTICAL);
            mName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mName.setTextColor(Color.WHITE);
            addView(mName, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    65));
        }

		public void setPhoto(Bitmap personPhoto) {
			mPhoto.setImageBitmap(personPhoto);
		}
		
		public void setNoPhoto(int pic) {
	        switch (pic) {
	        case 0:
	        	mPhoto.setImageResource(R.drawable.android_pic1);
	        	return;
	        case 1:
	        	mPhoto.setImageResource(R.drawable.android_pic2);
	        	return;
	        default:
	        	mPhoto.setImageResource(R.drawable.android_pic3);
	        }
		}
		
		public void setNoPhotoLoaded(int pic)
		{
			setNoPhoto(pic);
		}

    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
	    // Toggles selection in the adapter first; in multi-select the tapped view is recolored at
	    // once rather than waiting for getView.
	    boolean selected = adapter.itemSelected(position);
		
		if (multiSelect) {
			if (selected)
				v.setBackgroundColor(Color.DKGRAY);
			else
				v.setBackgroundColor(Color.TRANSPARENT);
		}
		else
			finishActivity();
	}

	protected void finishActivity() {
		
		Uri personUri = null;
		// Scans the complete list and keeps the last selected contact; in single selection that is
		// the row just tapped, and null means nothing was selected.
		for (ContactListItem item: adapter.mCompleteContactList) {
			if (item.selected) {
				personUri = Common.getPersonUri(item.contactId);
			}
		}
		// Nothing selected ends with a cancelled result and no data.
		if (personUri == null)
			setResult(RESULT_CANCELED);
		else
		{
			Intent mIntent = new Intent();
			// The key begins with Class.toString(), so it reads "class
			// com.velnelia.mecontacts.PickContactActivity.IsMultipleSelection"; readers must build
			// it the same way.
			mIntent.putExtra(PickContactActivity.class +".IsMultipleSelection", multiSelect);
			// Multiple selection returns every selected person Uri as a list extra; single
			// selection puts the one Uri in the intent's data.
			if (multiSelect)
			{
				ArrayList<Uri> uris = adapter.getSelectedUris();
				mIntent.putExtra(PickContactActivity.class +".PersonUris", uris);			
			}
			else {
				mIntent.setData(personUri);
			}
	    	setResult(RESULT_OK, mIntent);
			finish();
		}
		finish();
	}
}
