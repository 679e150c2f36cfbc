/*
 * Drives a drag-sortable list of media, with a List of Media holding the data and a MatrixCursor
 * of row index and formatted date feeding the drag-sort base class. addItem and removeItem(Media)
 * rebuild that cursor from the list and swap it in. getView binds through the cursor and then
 * reads the Media at the same position, so cursor rows and list indexes must stay aligned. Drops
 * reorder the list and renumber positions before the outer listener is told. Duration edits come
 * back from a dialog through OnConfirmButton, with the row index carried in the clicked view's
 * tag.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.OnItemDroped;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.dialog.DateDialog;
import com.dravonix.enums.CachedImageType;
import com.dravonix.interfaces.OnBookMediaClickListener;
import com.dravonix.listener.NewAdapterCreatedListener;
import com.dravonix.model.Media;
import com.dravonix.service.FileStatus;
import com.dravonix.util.DateUtil;
import com.dravonix.util.RoundedImageWorker;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapTextView;

import java.util.List;

public class BookMediasAdapter extends SimpleDragSortCursorAdapter implements OnItemDroped, DateDialog.DatePickerListener {
	View darkCover;
	DateDialog ddController;
	ImageView ivDeleteBookMedia;
	ImageView ivMediaMusic;
	ImageView ivMediaThumb;
	ImageView ivMediaTime;
	ImageView ivMediaType;
	LinearLayout llMainLayout;
	ProgressBar progressBarBook;
	ProgressBar progressBarMedia;

	SnapTextView stvMediaPosition;
	SnapTextView stvMediaTime;
	SnapTextView stvMediaUpdate;
	Context mContext;
	OnBookMediaClickListener mListener;
	List<Media> medias;
	OnItemDroped itemDropedListener;
	/**
	 * Set to the adapter itself, so drop() goes through onItemDroped here before the caller's
	 * itemDropedListener is called.
	 */
	OnItemDroped mItemDropedListener;
	MatrixCursor mCursor;
	NewAdapterCreatedListener mAdapterCreatedListener;

	public BookMediasAdapter(Context context, int layout, MatrixCursor cursor, String[] from, int[] to, int flags, OnBookMediaClickListener listener, List<Media> medias,
			OnItemDroped itemDropedListener, NewAdapterCreatedListener newAdapterCreatedListener) {
		// The cursor argument is stored in mCursor but not given to the base, which starts with no
		// cursor and only gets one through changeCursor.
		super(context, layout, null, from, to, flags);
		this.mContext = context;
		this.mListener = listener;
		this.medias = medias;

		mItemDropedListener = this;
		this.itemDropedListener = itemDropedListener;
		this.mCursor = cursor;

		this.mAdapterCreatedListener = newAdapterCreatedListener;
		// Hands this instance to the creator listener before the constructor returns, so that
		// listener must not be null.
		this.mAdapterCreatedListener.receiveAdapter(BookMediasAdapter.this);
	}

	public void addItem(final Media newMedia) {
		// New media is marked JustAdded, which getView shows as a light gray row background.
		newMedia.setFileStatus(FileStatus.JustAdded.ordinal());
		medias.add(newMedia);

		final String[] columnNames = { MediaStore.Images.ImageColumns._ID, "bookDate" };
		mCursor = new MatrixCursor(columnNames);

		// Each row gets its list index as _ID and the media's date reformatted, so a list of three
		// gives ids 0, 1 and 2.
		for (int j = 0, n = medias.size(); j < n; j++)
			mCursor.newRow().add(j).add(DateUtil.getDayMonthYearTime(DateUtil.stringToDate(medias.get(j).getStringDate())));

		changeCursor(mCursor);
	}

	public void removeItem(final Media newMedia) {
		final String[] columnNames = { MediaStore.Images.ImageColumns._ID, "bookDate" };
		mCursor = new MatrixCursor(columnNames);

		// Positions are renumbered from 1 off the current list, so the remaining items read 1 to n
		// with no gap, and the rebuilt cursor has one row per media in the list.
		for (int j = 0, n = medias.size(); j < n; j++) {
			medias.get(j).setPosition(j + 1);
			mCursor.newRow().add(j).add(DateUtil.getDayMonthYearTime(DateUtil.stringToDate(medias.get(j).getStringDate())));
		}

		changeCursor(mCursor);
	}

	public void setBackgroundSound(boolean done) {
		int i = 0;
		for (Media media : medias) {
			// Only media of file type 1 get the background sound flag, set to 1 when done is true
			// and 0 otherwise.
			if (media.getFileType() == 1) medias.get(i).setBackgroundSound(done ? 1 : 0);
			i++;
		}
		notifyDataSetChanged();
	}

	public void setUploading(Media updatedMedia) {
		int i = 0;
		for (final Media media : medias) {
			if (media.getMediaId() == updatedMedia.getMediaId()) {
				// Progress only moves forward: a stored 40 ignores an update of 30 but takes an
				// update of 70.
				if (media.getCurrentProgress() < updatedMedia.getCurrentProgress()) medias.get(i).setCurrentProgress(updatedMedia.getCurrentProgress());
			}
			i++;
		}

		notifyDataSetChanged();
	}

	@Override
	public void drop(int from, int to) {
		super.drop(from, to);
		// The callback is skipped when an item is dropped back on its own place.
		if (from != to && mItemDropedListener != null) mItemDropedListener.onItemDroped(from, to);
	}

	@Override
	public void onItemDroped(int from, int to) {
		// The media is removed and then inserted at the target, so [A,B,C] with from 0 and to 2
		// becomes [B,C] and then [B,C,A], and positions are reset to 1, 2, 3.
		Media mediaThatMoves = medias.get(from);
		medias.remove(from);
		medias.add(to, mediaThatMoves);
		resetMediaPositions();
		itemDropedListener.onItemDroped(from, to);
		notifyDataSetChanged();
	}

	void resetMediaPositions() {
		if (medias != null && medias.size() > 0) for (int i = 0, j = medias.size(); i < j; i++)
			medias.get(i).setPosition(i + 1);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The base binds the cursor row and the Media is then read at the same index, so medias
		// needs at least as many entries as the cursor has rows.
		View view = super.getView(position, convertView, parent);
		final Media media = medias.get(position);

		ivMediaThumb = (ImageView) view.findViewById(R.id.ivMediaThumb);

		darkCover = (View) view.findViewById(R.id.darkCover);
		ivDeleteBookMedia = (ImageView) view.findViewById(R.id.click_remove);
		ivMediaMusic = (ImageView) view.findViewById(R.id.ivMediaMusic);
		ivMediaTime = (ImageView) view.findViewById(R.id.ivMediaTime);

		stvMediaTime = (SnapTextView) view.findViewById(R.id.stvMediaTime);
		ivMediaType = (ImageView) view.findViewById(R.id.ivMediaType);
		stvMediaPosition = (SnapTextView) view.findViewById(R.id.stvMediaPosition);
		progressBarMedia = (ProgressBar) view.findViewById(R.id.progressBarMedia);

		progressBarMedia.setProgress(1);
		progressBarMedia.setProgress(0);
		stvMediaTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SnapTextView tempSnapTextView = (SnapTextView) view;

				// The row index rides in the view tag, and OnConfirmButton parses it back to find
				// the media to update.
				tempSnapTextView.setTag(position);
				stvMediaTime.setTag(position);

				// The dialog reports back to this adapter as its DatePickerListener, with the
				// clicked text view as the target.
				ddController = new DateDialog((SnapActivity) mContext, DateDialog.TYPE_NUMBER, BookMediasAdapter.this, tempSnapTextView, Gravity.BOTTOM, "",
						mContext.getString(R.string.OK), R.layout.dialog_jump_to_layout, media.getDuration().intValue() - 1);
				ddController.getDialog().show();
			}
		});

		ivMediaMusic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View c) {
				// The listener toggles the flag and the icon.
				mListener.onMusicClick(c, position);
			}
		});

		// A row counts as uploaded when its status is Syncronized or its progress is 100 or more;
		// the bar and dark cover are then hidden and the thumb is shown at full opacity.
		if (media.getFileStatus() == FileStatus.Syncronized.ordinal() || media.getCurrentProgress() >= 100) {
			// The overlay is cleared here. Cases other than exactly 100 also reset the bar.
			if (media.getCurrentProgress() == 100) {
				progressBarMedia.setVisibility(View.INVISIBLE);
				darkCover.setVisibility(View.INVISIBLE);
				ivMediaThumb.setAlpha(1.0F);
			} else {
				progressBarMedia.setProgress(1);
				progressBarMedia.setProgress(0);
				progressBarMedia.setVisibility(View.INVISIBLE);
				darkCover.setVisibility(View.INVISIBLE);
				ivMediaThumb.setAlpha(1.0F);
			}
		} else {
			// While still uploading, for example at progress 45, the bar shows 45, the cover is
			// visible and the thumb is dimmed to 60% opacity.
			progressBarMedia.setProgress(media.getCurrentProgress());
			progressBarMedia.setVisibility(View.VISIBLE);
			darkCover.setVisibility(View.VISIBLE);
			ivMediaThumb.setAlpha(0.6F);
		}

		stvMediaPosition.setText(String.valueOf(medias.get(position).getPosition()));

		// Duration is shown as whole seconds, so 4.7 becomes 4 through intValue().
		String duration = mContext.getString(R.string.media_time_seconds, media.getDuration().intValue());
		stvMediaTime.setText(duration);

		// set image resources
		ivMediaMusic.setImageDrawable(mContext.getResources().getDrawable(media.getBackgroundSound() == 1 ? R.drawable.edit_save_com_musica : R.drawable.edit_save_sem_musica));
		// File type 2 gets the film icon, and every other type gets the photo icon.
		ivMediaType.setImageDrawable(mContext.getResources().getDrawable(media.getFileType() == 2 ? R.drawable.edit_save_film_album : R.drawable.edit_save_foto_album));

		// hidden Elements
		ivMediaTime.setVisibility(media.getFileType() == 2 ? View.INVISIBLE : View.VISIBLE);
		// For file type 2 both the time icon and the time text are hidden, which leaves no visible
		// target that opens the duration dialog.
		stvMediaTime.setVisibility(media.getFileType() == 2 ? View.INVISIBLE : View.VISIBLE);

		// thumb
		llMainLayout = (LinearLayout) view.findViewById(R.id.llMainLayout);

		// JustAdded media get a light gray background, and every other status gets the translucent
		// color.
		if (media.getFileStatus() == FileStatus.JustAdded.ordinal()) llMainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_gray));
		else llMainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.translucid));

		ivMediaThumb.setVisibility(View.VISIBLE);
		String cacheId = String.valueOf(media.getFileId());

		// A positive file id loads from the image cache keyed by that id with the media's
		// orientation. Otherwise a non-empty thumb link is loaded with no orientation, and with
		// neither the thumb is hidden.
		if (media.getFileId() > 0) {
			ivMediaThumb.setVisibility(View.VISIBLE);

			RoundedImageWorker imageWorker = new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), media.getOrientation());
			imageWorker.loadImage(ivMediaThumb, cacheId, mContext, CachedImageType.RegularImage.ordinal());
		} else if (media.getMediaThumbLink() != null && !media.getMediaThumbLink().equals("")) {
			ivMediaThumb.setVisibility(View.VISIBLE);

			RoundedImageWorker imageWorker = new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), null);
			imageWorker.loadImage(ivMediaThumb, media.getMediaThumbLink(), mContext, CachedImageType.RegularImage.ordinal());
		} else {
			ivMediaThumb.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	public void removeItem(final int index) {
		Media media = medias.get(index);
		// This only changes the list and tells the listener; it neither rebuilds the cursor nor
		// calls notifyDataSetChanged.
		medias.remove(index);
		mListener.onRemoveClick(media);
	}

	@Override
	public Media getItem(int index) {
		// Reads the list directly, so an index outside it throws.
		return medias.get(index);
	}

	public void insert(Media mediaToInsert, int index) {
		medias.add(index, mediaToInsert);
		notifyDataSetChanged();
	}

	@Override
	public void OnConfirmButton(String newDate, TextView rTextView, int pickerType) {
		// Only picker type 2 is handled, and every other type does nothing.
		if (pickerType == 2) {

			rTextView.setText(mContext.getString(R.string.media_time_seconds, newDate));
			int index = Integer.parseInt(rTextView.getTag().toString());
			// newDate must be numeric text: "5" sets a duration of 5.0, and non-numeric text
			// throws NumberFormatException.
			medias.get(index).setDuration(Double.parseDouble(newDate));
			mListener.onTimerClick(newDate, index);
		}
	}

	/**
	 * Left empty, because this adapter acts only on the TextView callback with picker type 2.
	 */
	@Override
	public void OnConfirmButton(String newDate, SnapEditText rTextView, int pickerType) {
	}

	@Override
	public void OnConfirmButton(String datetime, TextView rTextView, int pickerType, boolean withHour) {
	}

}
