/*
 * Shows a bottom-anchored sheet for one book. It holds the cover, name, month-year date,
 * like/comment/view counters, a favorite check box, owner-only edit and watch-now buttons, a share
 * button, and a list of play-option strings with a cancel button. The constructor builds the
 * underlying SnapPlayOptionsDialog; createDialog then resizes its window, binds the book and wires
 * the clicks to PlayOptionsDialogInterface or, for the favorite, to OnFavoriteClickListener.
 * Handlers read mBook and mListener from the fields when clicked, so they report whatever the last
 * createDialog call stored. Within this class, only a chosen play option or cancel dismisses the
 * dialog.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.adapter.PlayOptionsAdapter;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.model.Book;
import com.dravonix.model.User;
import com.dravonix.util.DateUtil;
import com.dravonix.util.FontUtils;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapCheckBox;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

public class PlayOptionsDialog {
	
	/**
	 * Built once in the constructor and never replaced.
	 */
	SnapPlayOptionsDialog mDialog;
	/**
	 * Set by createDialog; click handlers read these fields at click time, not at wiring time.
	 */
	Book mBook;
	OnFavoriteClickListener mListener;
	ImageFetcher mImageFetcher;
	Activity mContext;
	

	public PlayOptionsDialog(Activity context){
		mContext = context;
		// SnapPlayOptionsDialog already inflates this same layout full screen in its own
		// constructor.
		mDialog = new SnapPlayOptionsDialog(mContext);
		// Inflating again replaces the content, so the views that createDialog finds belong to
		// this fresh copy.
		mDialog.setContentView(R.layout.dialog_play_options);
	}
	
	
	public Dialog getDialog(){
		return mDialog;
	}

	/**
	 * Call it after the constructor and before showing the dialog. The book must be non-null with
	 * a non-null user id, because equals is called on getUserId() before the later null check on
	 * mBook.
	 */
	public void createDialog(final Book book, final ArrayList<String> values, final PlayOptionsDialogInterface cndi, boolean isShared, OnFavoriteClickListener listener,
			ImageFetcher imageFetcher) {
		// Replaces the full-screen size set by SnapPlayOptionsDialog with full width, content
		// height and bottom gravity.
		setScreen();
		mBook = book;
		mListener = listener;
		mImageFetcher = imageFetcher;
		
		// Loaded once and shared by the likes, comments and views rows.
		final Animation customAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_alpha);
		
		ImageView ivBookCover = (ImageView) mDialog.findViewById(R.id.ivBookCover);
		SnapTextView stvBookName = (SnapTextView) mDialog.findViewById(R.id.stvBookNamePlayOptions);
		SnapTextView stvBookDate = (SnapTextView) mDialog.findViewById(R.id.stvBookDatePlayOptions);
		
		SnapTextView stvLikes = (SnapTextView) mDialog.findViewById(R.id.stvLikes);
		SnapTextView stvComments = (SnapTextView) mDialog.findViewById(R.id.stvComments);
		SnapTextView stvViews = (SnapTextView) mDialog.findViewById(R.id.stvViews);
		final SnapImageButton sibShare = (SnapImageButton) mDialog.findViewById(R.id.sibShare);
		SnapImageButton sibEdit = (SnapImageButton) mDialog.findViewById(R.id.sibEdit);
		SnapImageButton sibWatchNow = (SnapImageButton) mDialog.findViewById(R.id.sibWatchNow);
		ImageView sibViews = (ImageView) mDialog.findViewById(R.id.sibViews);
			
		final SnapCheckBox scbFavoriteBook = (SnapCheckBox) mDialog.findViewById(R.id.scbFavoriteBook);
		
		LinearLayout llLikes = (LinearLayout) mDialog.findViewById(R.id.llLikes);
		LinearLayout llComments = (LinearLayout) mDialog.findViewById(R.id.llComments);
		LinearLayout llViews = (LinearLayout) mDialog.findViewById(R.id.llViews);
		
		// Ownership test, repeated below: the book's user id equals the signed-in user's id
		// string. Non-owners get INVISIBLE, which still keeps the buttons' space in the layout.
		sibEdit.setVisibility(book.getUserId().equals(User.getInstance().getUserIdString())?View.VISIBLE:View.INVISIBLE);
		sibWatchNow.setVisibility(book.getUserId().equals(User.getInstance().getUserIdString())?View.VISIBLE:View.INVISIBLE);
		
		// Non-owners get a gray, disabled views counter and the plain icon. With llViews disabled
		// as well, Android delivers no touch clicks, so OnViewsClick fires only for owners.
		stvViews.setTextColor(mContext.getResources().getColor(book.getUserId().equals(User.getInstance().getUserIdString())?R.color.purple:R.color.light_text_gray));
		stvViews.setEnabled(book.getUserId().equals(User.getInstance().getUserIdString()));
		
		sibViews.setImageDrawable(mContext.getResources().getDrawable(book.getUserId().equals(User.getInstance().getUserIdString())?R.drawable.popup_eye_icon:R.drawable.view));
		sibViews.setEnabled(book.getUserId().equals(User.getInstance().getUserIdString()));
		llViews.setEnabled(book.getUserId().equals(User.getInstance().getUserIdString()));
		
		llLikes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(customAnimation!=null)
					v.startAnimation(customAnimation);
				
				if(Util.isObjectNotNull(cndi))
					cndi.OnLikesClick(mBook);
			}
		});
		
		llComments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(customAnimation!=null)
					v.startAnimation(customAnimation);
				
				if(Util.isObjectNotNull(cndi))
					cndi.OnCommentsClick(mBook);
			}
		});
		
		llViews.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(customAnimation!=null)
					v.startAnimation(customAnimation);
				
				if(Util.isObjectNotNull(cndi))
					cndi.OnViewsClick(mBook);
			}
		});
		
		// Passes the check box view itself; its tag, set below to the book id, tells the listener
		// which book was toggled.
		scbFavoriteBook.getCheckBox().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Util.isObjectNotNull(mListener))
					mListener.onFavoriteClick(v);
			}
		});
		
		// When mBook is null, all book data, share state, button wiring and list wiring below are
		// skipped.
		if(Util.isObjectNotNull(mBook)){
			scbFavoriteBook.getCheckBox().setTag(mBook.getBookId());
			scbFavoriteBook.getCheckBox().setChecked(mBook.isMyTopBook());
			
			// Index 0 is the drawable resource for this status; index 1 equal to 1 enables
			// sharing, and any other value disables it.
			int[] button = Util.getShareButton(mBook.getStatus());
			sibShare.setImageDrawable(mContext.getResources().getDrawable(button[0]));
			sibShare.setEnabled(button[1] == 1 ? true : false);
			
			stvBookName.setText(mBook.getName());
			// A null, empty or "0000-00-00" date leaves the field blank; any other string is
			// formatted by DateUtil as month and year.
			stvBookDate.setText(mBook.getStringDate()!=null && !mBook.getStringDate().equals("") && !mBook.getStringDate().equals("0000-00-00") ?
						DateUtil.getMonthYearString(mBook.getStringDate()) : "");
			stvLikes.setText(String.valueOf(mBook.getLikesString()));
			stvComments.setText(String.valueOf(mBook.getCommentsString()));
			stvViews.setText(String.valueOf(mBook.getViewsString()));

			// Edit, watch-now and share pass the book id through String.valueOf, while a play
			// option passes it as a Long.
			sibEdit.setButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(Util.isObjectNotNull(cndi))
						cndi.OnEditBookClick(String.valueOf(mBook.getBookId()));
				}
			});

			sibWatchNow.setButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(Util.isObjectNotNull(cndi))
						cndi.OnWatchNowClick(String.valueOf(mBook.getBookId()));
				}
			});

			sibShare.setButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(Util.isObjectNotNull(cndi))
						cndi.OnShareBookClick(String.valueOf(mBook.getBookId()));
				}
			});


			Util.setImage(mContext, mImageFetcher, ivBookCover, mBook, R.drawable.story_placeholder);
		
			ListView listView = (ListView) mDialog.findViewById(R.id.lvNumbersChooseNumberDialog);
			Button cancelButton = (Button) mDialog.findViewById(R.id.btCancelChooseNumberDialog);
			
			FontUtils.setOpenSansFont(mContext, cancelButton, FontUtils.FontFamily.OPENSANS);
			
			// When Util.isListFilled rejects values, no adapter or item listener is set and the
			// list stays blank; cancel still works.
			if(Util.isListFilled(values)){
				listView.setAdapter(new PlayOptionsAdapter(mContext, values));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The chosen string and book id reach OnPlayOptionClick before the dialog
						// is dismissed.
						if(Util.itemExists(values, position)){
							cndi.OnPlayOptionClick(values.get(position), mBook.getBookId());
							mDialog.dismiss();
						}
					}
				});
			}
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is dismissed after OnCancel, and also when cndi is null.
					if(Util.isObjectNotNull(cndi))
						cndi.OnCancel();			
					mDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Returns the book bound by the last createDialog call, or null before the first one.
	 */
	Book getBook(){
		return mBook;
	}
	
	/**
	 * The transparent background lets the layout draw its own shape. copyFrom keeps the window's
	 * other attributes while width, height and gravity are overridden.
	 */
	private void setScreen(){
		mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
		Window window = mDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.gravity = Gravity.BOTTOM;
	    window.setAttributes(lp); 
	}
	
	/**
	 * Receives every sheet action except the favorite toggle, which goes to
	 * OnFavoriteClickListener.
	 */
	public interface PlayOptionsDialogInterface{
		public abstract void OnPlayOptionClick(String event, Long bookId);
		public abstract void OnEditBookClick(String bookId);
		public abstract void OnWatchNowClick(String bookId);
		public abstract void OnShareBookClick(String bookId);
		public abstract void OnLikesClick(Book book);
		public abstract void OnCommentsClick(Book book);
		public abstract void OnViewsClick(Book book);
		public abstract void OnCancel();
	}
}
