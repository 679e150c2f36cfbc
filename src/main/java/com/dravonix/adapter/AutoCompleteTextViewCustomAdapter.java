/*
 * Backs an autocomplete dropdown of users, where each row shows a round photo and a name. A copy
 * of the list taken at construction is the pool the name filter searches. Each non-empty result
 * replaces the shown list and is also kept in mSuggestions. getItem reads mSuggestions rather than
 * the shown list, so it returns null until a filter pass has found at least one user.
 */
package com.dravonix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.model.FacebookUser;
import com.dravonix.util.ImageLoaderHelper;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

public class AutoCompleteTextViewCustomAdapter extends ArrayAdapter<FacebookUser> {
	ArrayList<FacebookUser> mAllItems;
	ArrayList<FacebookUser> mItems;

	ArrayList<FacebookUser> mSuggestions;
	static final int viewResourceId = R.layout.adapter_custom_auto_complete_text_view;
	Activity mActivity;

	public AutoCompleteTextViewCustomAdapter(Context context, ArrayList<FacebookUser> items) {
		super(context, viewResourceId, items);
		this.mItems = items;
		// The field stays null when the context is not an Activity, and it is passed to the round
		// image loader as it stands.
		if (context instanceof Activity) this.mActivity = (Activity) context;
		this.mSuggestions = new ArrayList<FacebookUser>();
		// This shallow copy is the pool for filtering and does not change when the shown list is
		// cleared and refilled.
		this.mAllItems = (ArrayList<FacebookUser>) mItems.clone();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.adapter_custom_auto_complete_text_view, null);
		}

		FacebookUser country = mItems.get(position);
		if (country != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.ivLogoCustomAutoCompleteTextView);
			SnapTextView textViewName = (SnapTextView) view.findViewById(R.id.tvFantasyNameAutoCompleteTextView);
			ImageLoaderHelper.loadRoundImage(country.getPhoto(), imageView, mActivity);

			textViewName.setText(country.getName());
		}

		return view;
	}

	@Override
	public Filter getFilter() {
		return nameFilter;
	}

	Filter nameFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			if (constraint != null) {
				// A fresh list on every pass; publishResults hands it to getItem.
				ArrayList<FacebookUser> suggestions = new ArrayList<FacebookUser>();
				for (FacebookUser friend : mAllItems) {
					// Case-insensitive substring match on the user name.
					if (friend.getName().toLowerCase().contains(constraint.toString().toLowerCase())) suggestions.add(friend);
				}
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<FacebookUser> filteredList = (ArrayList<FacebookUser>) results.values;
			if (results != null && results.count > 0) {
				// Only non-empty results replace mSuggestions, so a pass with no matches keeps the
				// earlier list for getItem.
				mSuggestions = filteredList;
				clear();
				for (FacebookUser c : filteredList) {
					add(c);
				}
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public FacebookUser getItem(int index) {
		// Before the first non-empty filter result mSuggestions is empty, so every index yields
		// null.
		if (mSuggestions.size() > index) return mSuggestions.get(index);

		return null;
	}

}
