/*
 * Interleaves header rows with the base adapter's rows by mapping positions both ways. setSections
 * works out each header's place in the combined list, and every count, type, create and bind call
 * first checks whether a position is a header. Any other position is shifted back to its base
 * position. Header check states live in an array indexed like the sections, and the grid's span
 * lookup makes headers fill a whole row.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dravonix.R;
import com.dravonix.interfaces.OnSelectFollowingItems;
import com.dravonix.view.SelectFollowingItemsView;

/**
 * Wraps a grid adapter and puts a full-width header with a "select all" check box before each
 * section. Sections are ranges of base positions (last inclusive) in ascending order; a section
 * that starts past the end of the base list gets no header. Checking a header selects its range
 * through the listener, unchecking deselects it.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type returned for headers; a base view type with the same value would be taken for a
	 * header in onCreateViewHolder.
	 */
	private static final int SECTION_TYPE = 1000;

	private final Context mContext;
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> mBaseAdapter;
	private final OnSelectFollowingItems mListener;
	private Section[] mSections = new Section[0];
	/**
	 * One check state per section, at the same index as in mSections.
	 */
	private boolean[] mChecked = new boolean[0];

	public static class Section {
		int firstPosition;
		int lastPosition;
		int sectionedPosition;

		public Section(int firstPosition, int lastPosition) {
			this.firstPosition = firstPosition;
			this.lastPosition = lastPosition;
		}
	}

	public SectionedGridRecyclerViewAdapter(Context context, RecyclerView recyclerView, RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, OnSelectFollowingItems listener) {
		mContext = context;
		mBaseAdapter = baseAdapter;
		mListener = listener;

		// Every base change becomes a full refresh, because header positions and the count of
		// visible sections both depend on the base item count.
		mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyDataSetChanged();
			}
		});

		final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Headers take the whole row; base items take one span each.
				return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
			}
		});
	}

	/**
	 * Check states of sections already known are kept, so sections can be appended page by page.
	 */
	public void setSections(Section[] sections) {
		boolean[] checked = new boolean[sections.length];
		// Keeps check states by index: when the array grows, the new sections start unchecked, and
		// when it shrinks, the trailing states are dropped.
		System.arraycopy(mChecked, 0, checked, 0, Math.min(mChecked.length, checked.length));
		mChecked = checked;
		mSections = sections;
		for (int i = 0; i < sections.length; i++) {
			// Each earlier header pushes the later ones down by one: sections starting at 0, 4 and
			// 10 get header positions 0, 5 and 12.
			sections[i].sectionedPosition = sections[i].firstPosition + i;
		}
		notifyDataSetChanged();
	}

	public void setAllChecked(boolean checked) {
		for (int i = 0; i < mChecked.length; i++) {
			mChecked[i] = checked;
		}
		notifyDataSetChanged();
	}

	public void setSectionChecked(int sectionIndex, boolean checked) {
		if (sectionIndex >= 0 && sectionIndex < mChecked.length) {
			mChecked[sectionIndex] = checked;
			notifyDataSetChanged();
		}
	}

	/**
	 * Number of sections that get a header: those starting inside the base list.
	 */
	private int visibleSections() {
		int count = mBaseAdapter.getItemCount();
		int visible = 0;
		// Stops at the first section that starts at or past the end and relies on ascending order.
		// With 8 base items and sections at 0, 4 and 10, two headers show and getItemCount gives
		// 10.
		while (visible < mSections.length && mSections[visible].firstPosition < count) {
			visible++;
		}
		return visible;
	}

	private int sectionIndexAt(int position) {
		int visible = visibleSections();
		for (int i = 0; i < visible; i++) {
			if (mSections[i].sectionedPosition == position) return i;
		}
		return -1;
	}

	private boolean isSectionHeaderPosition(int position) {
		return sectionIndexAt(position) != -1;
	}

	private int sectionedPositionToBase(int position) {
		int visible = visibleSections();
		int offset = 0;
		// Counts the headers at or before the position. With headers at 0, 5 and 12, position 7
		// has two headers before it, so it maps to base position 5.
		for (int i = 0; i < visible && mSections[i].sectionedPosition <= position; i++) {
			offset++;
		}
		return position - offset;
	}

	@Override
	public int getItemCount() {
		return mBaseAdapter.getItemCount() + visibleSections();
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeaderPosition(position) ? SECTION_TYPE : mBaseAdapter.getItemViewType(sectionedPositionToBase(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == SECTION_TYPE) {
			SelectFollowingItemsView view = new SelectFollowingItemsView(mContext);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new SectionViewHolder(view);
		}
		return mBaseAdapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int sectionIndex = sectionIndexAt(position);
		if (sectionIndex != -1) {
			((SectionViewHolder) holder).bind(sectionIndex);
		} else {
			// The base adapter is only ever given base positions, never combined ones.
			mBaseAdapter.onBindViewHolder(holder, sectionedPositionToBase(position));
		}
	}

	class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final SelectFollowingItemsView view;
		int sectionIndex;

		SectionViewHolder(SelectFollowingItemsView view) {
			super(view);
			this.view = view;
			view.setTitle(mContext.getString(R.string.select));
			view.getCheckBox().setOnClickListener(this);
		}

		void bind(int sectionIndex) {
			this.sectionIndex = sectionIndex;
			// Shows the stored state; setChecked does not fire the click listener.
			view.getCheckBox().setChecked(mChecked[sectionIndex]);
		}

		@Override
		public void onClick(View v) {
			// Guards an index bound before setSections shrank the array.
			if (sectionIndex >= mSections.length) return;
			// The box has already toggled when the click arrives, so isChecked gives the new
			// state.
			boolean checked = ((CheckBox) v).isChecked();
			// Stored without a refresh, since the box already shows it.
			mChecked[sectionIndex] = checked;
			Section section = mSections[sectionIndex];
			if (checked) {
				mListener.onSelectFollowingItems(section.firstPosition, section.lastPosition);
			} else {
				mListener.onDeselectFollowingItems(section.firstPosition, section.lastPosition);
			}
		}
	}
}
