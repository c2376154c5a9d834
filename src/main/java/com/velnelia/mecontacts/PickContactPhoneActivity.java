package com.velnelia.mecontacts;

import android.app.ListActivity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.compatibility.PhoneListBase;

import java.util.ArrayList;

//This activity lets the user pick one of the phones associated with a person.
//The Uri must be a person Uri (its last path segment is the person id)
//and not a phone Uri

public class PickContactPhoneActivity extends ListActivity  {

	
	private ArrayList<String> numberList = new ArrayList<String>();
	private ArrayList<Long> phoneIdList = new ArrayList<Long>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// get the person uri
		Uri contactUri = getIntent().getData();
		
		// The last segment must be numeric; a non-numeric one throws NumberFormatException.
		int personId = Integer.valueOf(contactUri.getLastPathSegment());
		
		PhoneListBase phoneList = Common.getPhoneList(this, personId);
		for (Phone phone : phoneList) {
			String typeText = phone.typeText;
			String text = phone.text;
			numberList.add(typeText+"   " + text);
			// numberList and phoneIdList are filled in step, so equal indexes refer to the same
			// phone.
			phoneIdList.add(phone.phoneId);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numberList));
		
		ListView listView = getListView();
		
		listView.setTextFilterEnabled(true);

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position counts the rows the text filter left, so the row's text is found in numberList,
		// whose indexes match phoneIdList.
		Long phoneId = phoneIdList.get(numberList.indexOf(l.getItemAtPosition(position)));
		Uri uri = Common.getPhoneUri(phoneId);
		// The launching intent is returned with its data replaced by the chosen phone Uri.
		getIntent().setData(uri);
		setResult(RESULT_OK, getIntent());
		finish();
	}

}
