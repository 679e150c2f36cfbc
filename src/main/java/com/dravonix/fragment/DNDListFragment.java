package com.dravonix.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.OnItemDroped;
import com.dravonix.R;
import com.dravonix.adapter.BookMediasAdapter;
import com.dravonix.interfaces.OnBookMediaClickListener;
import com.dravonix.listener.NewAdapterCreatedListener;
import com.dravonix.model.Media;
import com.dravonix.util.DateUtil;

import java.util.List;

/**
 * Drag-sort list of a book's medias. The host activity must implement OnBookMediaClickListener,
 * OnItemDroped and NewAdapterCreatedListener; the adapter works on the very list handed over
 * through DataHolder, so the host sees every reorder and removal in its own list.
 */
public class DNDListFragment extends ListFragment {

	public int removeMode = DragSortController.CLICK_REMOVE;
	public boolean removeEnabled = true;
	public int dragStartMode = DragSortController.ON_DRAG;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	BookMediasAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built in code: inflating DragSortListView from XML needs the library's styleable
		// attributes, which the served library does not carry.
		DragSortListView dslv = new DragSortListView(getActivity(), null);
		dslv.setId(android.R.id.list);

		DragSortController controller = new DragSortController(dslv);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);

		dslv.setFloatViewManager(controller);
		dslv.setOnTouchListener(controller);
		dslv.setDragEnabled(dragEnabled);
		return dslv;
	}

	/**
	 * The adapter is set here, before a subclass registers its own remove listener: setting it
	 * makes the list use the adapter as drop, drag and remove listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long bookId = getArguments() != null ? getArguments().getLong("book_id") : 0;
		List<Media> medias = DataHolder.hasData() ? DataHolder.getData() : Media.getMediasFromBook(String.valueOf(bookId));

		MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, "bookDate"});
		for (int j = 0, n = medias.size(); j < n; j++)
			cursor.newRow().add(j).add(DateUtil.getDayMonthYearTime(DateUtil.stringToDate(medias.get(j).getStringDate())));

		FragmentActivity act = getActivity();
		adapter = new BookMediasAdapter(act, R.layout.adapter_book_media, cursor, new String[]{"bookDate"}, new int[]{R.id.stvBookUpdate}, 0,
				(OnBookMediaClickListener) act, medias, (OnItemDroped) act, (NewAdapterCreatedListener) act);
		adapter.changeCursor(cursor);
		setListAdapter(adapter);
	}

	/**
	 * Single-slot handoff of the media list to the fragment; reading empties the slot.
	 */
	public enum DataHolder {
		INSTANCE;

		private List<Media> mObjectList;

		public static boolean hasData() {
			return INSTANCE.mObjectList != null;
		}

		public static void setData(List<Media> list) {
			INSTANCE.mObjectList = list;
		}

		public static List<Media> getData() {
			List<Media> result = INSTANCE.mObjectList;
			INSTANCE.mObjectList = null;
			return result;
		}
	}
}
