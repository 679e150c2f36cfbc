/*
 * Builds each row from a Book through a cached view holder: a new row inflates the layout and
 * stores its three view references in the row's tag, and a recycled row reads them back. Every
 * row, new or recycled, then gets the book's name, its view text and its cover.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.model.Book;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

/**
 * The user's books with cover, name and view count, in the order given.
 */
public class MyBooksViewsAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Held by reference, not copied, so changes made by the owner show after notifyDataSetChanged.
	 */
	ArrayList<Book> mBooks;

	public MyBooksViewsAdapter(Context context, ArrayList<Book> books) {
		mContext = context;
		mBooks = books;
	}

	@Override
	public int getCount() {
		return mBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a book's id changes when the list is reordered.
		return position;
	}

	static class ViewHolder {
		ImageView ivCover;
		SnapTextView stvName;
		SnapTextView stvViews;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_books_views, parent, false);
			holder = new ViewHolder();
			holder.ivCover = (ImageView) convertView.findViewById(R.id.ivBookCover);
			holder.stvName = (SnapTextView) convertView.findViewById(R.id.stvBookName);
			holder.stvViews = (SnapTextView) convertView.findViewById(R.id.stvBookViews);
			convertView.setTag(holder);
		} else {
			// Recycled rows were built by the branch above, so their tag holds a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		Book book = mBooks.get(position);
		holder.stvName.setText(book.getName());
		holder.stvViews.setText(book.getViewsString());
		Util.setImage(mContext, null, holder.ivCover, book, R.drawable.story_placeholder);
		return convertView;
	}
}
