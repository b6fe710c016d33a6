/*
 * Backs a contacts list view with rows built from string maps keyed "name", "email", "cell" and
 * "checked", where "checked" holds "true" or "false". While a search is active, mSearchList holds
 * the matching entries, and every position-based method reads it instead of the full list.
 * mSelectedCount tracks how many visible entries are checked, and after each change the adapter
 * tells ContactsFragment whether its "check all" box should be on. Row checkboxes write straight
 * into the shared maps, so a selection survives filtering, and getSelectedContacts reads it from
 * the full list.
 */
package com.bralenor.hype.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bralenor.hype.android.R;
import com.bralenor.hype.android.fragments.ContactsFragment;
import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsAdapter extends BaseAdapter {
	
	/**
	 * Full contact list given by the caller; its maps are changed in place when entries are
	 * checked.
	 */
	private ArrayList<HashMap<String, String>> mList = null;
	/**
	 * Filtered view: null means no search, while any non-null list, even an empty one, means
	 * positions refer to this list.
	 */
	private ArrayList<HashMap<String, String>> mSearchList = null;
	/**
	 * Checked entries in the visible list; each check change keeps it in step, and every search
	 * change recounts it.
	 */
	private int mSelectedCount = 0;
	
	private LayoutInflater mInflater = null;
	private ContactsFragment mContactsFragment = null;
	
	/**
	 * Set while getView sets a checkbox from the data, so the listener ignores that change.
	 */
	private boolean mIsSetCheckInProgress = false;
	
	public ContactsAdapter(Context context, ArrayList<HashMap<String, String>> list, ContactsFragment contactsFragment) {
		this.mList = list;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContactsFragment = contactsFragment;
	}
	
	@Override
	public int getCount() {
		
		// getItem and getView use the same rule: the search list, when present, replaces the full
		// list.
		ArrayList<HashMap<String, String>> list = this.mList;
		if (this.mSearchList != null)
			list = this.mSearchList;
		if (list != null)
			return list.size();
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		
		ArrayList<HashMap<String, String>> list = this.mList;
		if (this.mSearchList != null)
			list = this.mSearchList;
		if (list != null)
			return list.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the same contact gets a different id when filtering
		// moves it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = this.mInflater.inflate(R.layout.contacts_listview_item, parent, false);
		
		try
		{
			final TextView nameTextView = convertView.findViewById(R.id.contact_name_textview);
			final TextView emailTextView = convertView.findViewById(R.id.contact_email_textview);
			final TextView cellTextView = convertView.findViewById(R.id.contact_cell_textview);
			final CheckBox addCheckbox = convertView.findViewById(R.id.contact_add_checkbox);
				
			ArrayList<HashMap<String, String>> list = this.mList;
			if (this.mSearchList != null)
				list = this.mSearchList;
			
			// A position past the end returns the row without filling it.
			if (position >= list.size())
				return convertView;
			
			// The position is stored on the checkbox rather than captured, so a recycled row's
			// listener reads the position the row currently shows.
			addCheckbox.setTag(position);
			
			HashMap<String, String> contact = list.get(position);
			String name = contact.get("name");
			nameTextView.setText(name);
			
			String cell = contact.get("cell");
			if (!Utility.isNullOrEmpty(cell))
			{
				cellTextView.setText(cell);
				// Undoes the zero height a recycled row may have from a contact without a number.
				cellTextView.setMaxLines(Integer.MAX_VALUE);
			}
			else
			{
				cellTextView.setText("");
				// The height is set to zero when there is no cell number; the branch above
				// restores it when a recycled row later shows a number.
				cellTextView.setHeight(0);
			}
			
			String email = contact.get("email");
			if (!Utility.isNullOrEmpty(email))
				emailTextView.setText(email);
			else
				emailTextView.setText("");
			
			// A recycled checkbox still carries the listener set for its earlier row, and
			// setChecked would fire it and count a change the user did not make; the flag makes
			// that listener return early.
			this.mIsSetCheckInProgress = true;
			// Every contact must have a "checked" value; a missing one throws here, and the row is
			// left partly filled after the exception handler runs.
			addCheckbox.setChecked(contact.get("checked").equalsIgnoreCase("true"));
			this.mIsSetCheckInProgress = false;
			
			// Replaces any earlier listener, so each checkbox has only one.
			addCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if (mIsSetCheckInProgress)
						return;
					
					try
					{
						int position = (Integer) addCheckbox.getTag();
						setOnCheckedChange(position, isChecked);
					}
					catch (Exception ex)
					{
						CommonExceptionHandler.handleException(ex);
					}
				}
			});
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
		
		return convertView;
	}
	
	public void setOnCheckedAllChange(boolean check) {
		
		if (this.mList == null)
			return;
		
		try
		{
			ArrayList<HashMap<String, String>> list = this.mList;
			if (this.mSearchList != null)
				list = this.mSearchList;
			
			// Only visible entries change, so while a search is active the entries outside it keep
			// their state; notifyDataSetChanged then redraws the rows under the flag, so the row
			// callbacks do not change the count again.
			if (check)
			{
				this.mSelectedCount = list.size();
				for (HashMap<String, String> contact : list)
					contact.put("checked", "true");
			}
			else
			{
				this.mSelectedCount = 0;
				for (HashMap<String, String> contact : list)
					contact.put("checked", "false");
			}
			
			notifyDataSetChanged();
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
	}
	
	/**
	 * Toggles the row's checkbox from a tap on the whole row. The listener then runs the private
	 * setOnCheckedChange, which updates the map and the count.
	 */
	public void setOnCheckedChange(View itemLayout, int position) {
		
		if (this.mList == null)
			return;
		
		try
		{
			ArrayList<HashMap<String, String>> list = this.mList;
			if (this.mSearchList != null)
				list = this.mSearchList;
			
			CheckBox checkbox = itemLayout.findViewById(R.id.contact_add_checkbox);
			HashMap<String, String> contact = list.get(position);
			boolean check = contact.get("checked").equalsIgnoreCase("true");
			checkbox.setChecked(!check);
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
	}
	
	private void setOnCheckedChange(int position, boolean checked) {
		
		if (this.mList == null)
			return;
		
		try
		{
			ArrayList<HashMap<String, String>> list = this.mList;
			if (this.mSearchList != null)
				list = this.mSearchList;
			
			HashMap<String, String> contact = list.get(position);
			contact.put("checked", checked ? "true" : "false");
			
			// Example: with 3 visible entries and 2 checked, checking the third makes the count 3,
			// equal to the list size, so "check all" is turned on; unchecking any one turns it
			// off.
			if (checked)
				++this.mSelectedCount;
			else
				--this.mSelectedCount;
			
			if (this.mContactsFragment != null)
			{
				if (this.mSelectedCount == list.size() && this.mSelectedCount != 0)
					this.mContactsFragment.checkboxCheckAll(true);
				else
					this.mContactsFragment.checkboxCheckAll(false);
			}
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
	}
	
	/**
	 * Reads the full list whatever the search, so it returns entries checked before or during
	 * filtering; entries with no name are left out.
	 */
	public ArrayList<HashMap<String, String>> getSelectedContacts() {
		
		if (this.mList == null)
			return null;
		
		try
		{
			ArrayList<HashMap<String, String>> selectedList = new ArrayList<>();
			
			for (HashMap<String, String> contact : this.mList)
			{
				if (contact.get("name") == null)
					continue;
				
				if (contact.get("checked").equalsIgnoreCase("true"))
					selectedList.add(contact);
			}
			
			return selectedList;
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
		
		return null;
	}
	
	public void onSearchTextChanged(String text) {
		
		if (this.mList == null)
			return;
		
		try
		{
			// An empty or null text ends the search and recounts the selection over the whole
			// list.
			if (Utility.isNullOrEmpty(text))
			{
				this.mSearchList = null;
				this.mSelectedCount = 0;
				int namedCount = 0;
				
				for (HashMap<String, String> contact : this.mList)
				{
					if (contact.get("name") == null)
						continue;
					++namedCount;
					
					if (contact.get("checked").equalsIgnoreCase("true"))
						++this.mSelectedCount;
				}
				
				if (this.mContactsFragment != null)
				{
					// Entries with no name are not counted, and an empty list leaves "check all" off.
					if (this.mSelectedCount == namedCount && namedCount != 0)
						this.mContactsFragment.checkboxCheckAll(true);
					else
						this.mContactsFragment.checkboxCheckAll(false);
					this.mContactsFragment.showNoContactsTextView(this.mList.size() == 0);
				}
				
				notifyDataSetChanged();
			}
			else
			{
				// Example: the text "Ann" becomes "ann" and matches the name "Joanna" or any email
				// containing "ann".
				text = text.toLowerCase();
				
				this.mSearchList = new ArrayList<>();
				this.mSelectedCount = 0;
				
				for (HashMap<String, String> contact : this.mList)
				{
					// A missing name, email or cell counts as empty. The cell number is matched as
					// given, without changing its case.
					String name = contact.get("name") == null ? "" : contact.get("name").toLowerCase();
					String email = contact.get("email") == null ? "" : contact.get("email").toLowerCase();
					String cell = contact.get("cell") == null ? "" : contact.get("cell");
					
					if (name.contains(text) || email.contains(text) || cell.contains(text))
					{
						this.mSearchList.add(contact);
						if (contact.get("name") != null)
						{
							if (contact.get("checked").equalsIgnoreCase("true"))
								++this.mSelectedCount;
						}
					}
				}
				
				if (this.mContactsFragment != null)
				{
					// Entries without a name are shown but not counted, so any such match keeps
					// "check all" off.
					if (this.mSelectedCount == this.mSearchList.size() && this.mSearchList.size() != 0)
						this.mContactsFragment.checkboxCheckAll(true);
					else
						this.mContactsFragment.checkboxCheckAll(false);
				}
				
				notifyDataSetChanged();
				if (this.mSearchList.size() == 0)
					this.mContactsFragment.showNoContactsTextView(true);
				else
					this.mContactsFragment.showNoContactsTextView(false);
			}
		}
		catch (Exception ex)
		{
			CommonExceptionHandler.handleException(ex);
		}
	}
}
