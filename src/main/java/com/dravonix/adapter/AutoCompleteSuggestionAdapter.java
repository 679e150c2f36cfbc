/*
 * Backs an autocomplete dropdown of suggestions, where each row shows a name, a media count and a
 * cover image fetched by file id. The caller's list becomes the list the adapter shows. A shallow
 * copy taken at construction is the fixed pool that the filter searches. The filter matches names
 * case-insensitively, then its publish step empties the shown list and refills it with the
 * matches, and getView and getItem then read the new contents.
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
import com.dravonix.model.Suggestion;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

public class AutoCompleteSuggestionAdapter extends ArrayAdapter<Suggestion> {
	ArrayList<Suggestion> mAllItems;
	ArrayList<Suggestion> mItems;

	ArrayList<Suggestion> mSuggestions;
	static final int viewResourceId = R.layout.adapter_auto_complete_suggestion;
	Activity mActivity;
	ImageFetcher mImageFetcher;

	public AutoCompleteSuggestionAdapter(Context context, ArrayList<Suggestion> items, ImageFetcher imageFetcher) {
		super(context, viewResourceId, items);
		this.mItems = items;
		this.mSuggestions = new ArrayList<Suggestion>();
		// This copy is taken once, so later clear() and add() calls change mItems but not this
		// pool, and every filter pass searches the full starting set.
		this.mAllItems = (ArrayList<Suggestion>) mItems.clone();
		this.mImageFetcher = imageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.adapter_auto_complete_suggestion, null);
		}

		// Reads the list that publishResults rewrites with clear() and add(). getItem reads
		// the same list.
		Suggestion suggestion = mItems.get(position);

		if (Util.isObjectNotNull(suggestion)) {
			ImageView ivSuggestionCover = (ImageView) view.findViewById(R.id.ivSuggestionCover);

			SnapTextView stvSuggestionName = (SnapTextView) view.findViewById(R.id.stvSuggestionName);
			SnapTextView stvSuggestionNumberOfMedias = (SnapTextView) view.findViewById(R.id.stvSuggestionNumberOfMedias);

			stvSuggestionName.setText(String.valueOf(suggestion.getSuggestionName()));
			stvSuggestionNumberOfMedias.setText(String.valueOf(suggestion.getNumberOfMedias()));

			// The cover is keyed by the suggestion's file id as text, and no image is requested
			// when no fetcher was given.
			if (Util.isObjectNotNull(mImageFetcher)) mImageFetcher.loadImage(String.valueOf(suggestion.getFileId()), ivSuggestionCover, false, suggestion.getCoverOrientation());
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
				// A new list is built on every pass and handed out as the filter result.
				ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();

				for (Suggestion friend : mAllItems)
					if (friend.getSuggestionName().toLowerCase().contains(constraint.toString().toLowerCase())) suggestions.add(friend);

				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<Suggestion> filteredList = (ArrayList<Suggestion>) results.values;

			// With no matches the shown list keeps its previous entries, because clear() only runs
			// when count is above zero.
			if (results != null && results.count > 0) {
				clear();

				for (Suggestion c : filteredList)
					add(c);
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public Suggestion getItem(int index) {
		// Returns null for any index past the last shown entry.
		if (mItems.size() > index) return mItems.get(index);

		return null;
	}

}
