/*
 * Lets the user add media already chosen elsewhere to one or more of their existing books, or pass
 * that media on to book creation instead. The media comes from SelectMediasFragment.DataHolder or
 * a single camera extra. The books are loaded from local storage and shown through
 * BooksCategoriesAdapter, whose checkbox clicks fill selectedBooksIds and switch the bottom bar
 * between create and add modes. Adding runs per book as a chain of async steps: an optional detail
 * request, then updateBook, the update response, saveBookDetail and SaveBookDetail, which reports
 * to onBookDetailSavedListener. Each finished book leaves selectedBooksIds, and when that list is
 * empty the activity returns result 115 and closes.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.adapter.BooksCategoriesAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.assyncClasses.ListCategoryBooks;
import com.dravonix.assyncClasses.SaveBookDetail;
import com.dravonix.enums.ActivityState;
import com.dravonix.fragment.CameraFragment;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.listener.OnBookDetailSavedListener;
import com.dravonix.listener.OnBooksListedListener;
import com.dravonix.logger.Log;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.BookDetailParameter;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.response.BookDetailResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapCheckBox;
import com.dravonix.view.SnapHorizontalBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectBookActivity extends SnapActivity implements OnBookClickListener,
	 OnBooksListedListener,
	 OnBookDetailSavedListener{
	
	final String Tag = "SelectBookActivity";
	
	SwipeRefreshLayout swipeLayoutMyBooks;
	ExpandableListView elvMyBooks;
	SnapHorizontalBar horizontalBarTop;
	SnapHorizontalBar horizontalBarBottom;
	
	boolean isUpdating = false;
	
	LinearLayout llNoBooks;
	SnapCheckBox scbSelectBook;
	
	/**
	 * Ids of the checked books, in check order. onBookChecked fills and empties it, and
	 * onBookDetailSavedListener drains it as each book finishes saving, so its becoming empty is
	 * the signal to return the result.
	 */
	ArrayList<Long> selectedBooksIds = new ArrayList<Long>();
	/**
	 * Media to add to every selected book; the same list is also handed to CreateBookActivity
	 * through DataHolder. Each book receives parcelled copies of it rather than these objects.
	 */
	ArrayList<Media> selectedItems;
	/**
	 * Created by the first book that finishes, so its book_id extra names that first book only;
	 * later books only rewrite the Google Photos flag.
	 */
	Intent resultIntent;
	
	int numberOfBooks = 0;
	
	String mBookName;
	String mBookDate;
	
	View.OnClickListener mAddMediaToBooksListener;
	View.OnClickListener mCreateBookListener;
	BooksCategoriesAdapter mBooksCategoriesAdapter;
	
//Assync Response
	SafeCallback<BookDetailResponse> mBookDetailResponse;
	SafeCallback<BookDetailResponse> mBookUpdateResponse;
	ArrayList<Book> books;
	
	/**
	 * Ids of finished books whose added media involved Google Photos, returned as the
	 * book_ids_updated extra.
	 */
	ArrayList<String> updatedBookIds = new ArrayList<String>();
	/**
	 * Decided in setGlobalVariables from the first selected media alone.
	 */
	boolean isSelectedMediasFromGooglePhotos = false; 
	
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_select_book);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GoogleAnalyticsTracker.trackScreen("Select Book");
		
		// mImageFetcher is created in setGlobalVariables, so this relies on that method having
		// already run; onPause sets this flag back to true.
		mImageFetcher.setExitTasksEarly(false);
		
		if (mBooksCategoriesAdapter!=null){
			mBooksCategoriesAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears any paused work, asks running fetches to exit early and flushes the cache while
		// the screen is hidden; onResume clears the exit flag again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	public void setGlobalVariables() {
		if (getIntent() != null){
			if(SelectMediasFragment.DataHolder.hasData()){
				selectedItems = SelectMediasFragment.DataHolder.getData();
			}
			// DataHolder is read first, and a camera media extra, when present, replaces it with a
			// one-item list, so the camera media wins if both are set.
			if (getIntent().hasExtra(CameraFragment.MEDIA_TO_ADD)) {
				selectedItems = new ArrayList<Media>();
				selectedItems.add((Media) getIntent().getParcelableExtra(CameraFragment.MEDIA_TO_ADD));
			}
			
			if (Util.isListFilled(selectedItems)){
				// Only the first item decides the Google Photos flag for the whole selection; a
				// null or empty selection leaves it false.
				isSelectedMediasFromGooglePhotos = selectedItems.get(0).isFromGooglePhotos(); 
			}

			mBookName = getIntent().getStringExtra(AlbumsActivity.BOOK_NAME);
			mBookDate = getIntent().getStringExtra(AlbumsActivity.BOOK_DATE);
			
		}
		
		
		mBookService = HttpClientController.getInstance().provideBookService();
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.rounded_thumbnail_size);

		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		cacheParams.setMemCacheSizePercent(0.08f);

		// Thumbnails are requested at the rounded thumbnail size; the same fetcher is handed to
		// the adapter in onBooksListed.
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.story_placeholder);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	
	/**
	 * Numbers the list in its current order starting at 1, so stored medias keep the front
	 * positions and appended ones follow: a book with 4 medias plus 2 added gets positions 1 to 6.
	 * A null or empty list is returned as it is.
	 */
	ArrayList<Media> setMediaPositions(ArrayList<Media> myMedias){
		if (Util.isListFilled(myMedias)){
			int index =1;
			for (		
					Media mediaToUpdate : 
						myMedias){
				mediaToUpdate.setPosition(index);
				index++;
			}
		}
		return myMedias;
	}
	
	@Override
	public void registerCallbacks() {
		
		// Both callbacks handle a BookDetailResponse the same way and differ only in the tag
		// passed to saveBookDetail: a detail answer leads to updateBook after the local save, and
		// an update answer merges server media data and counts the book as finished. A status that
		// is not OK, or a failed request, goes to the Util handlers and nothing further happens
		// for that book.
		mBookDetailResponse  = new SafeCallback<BookDetailResponse>(){
			@Override
			public void onSuccess(BookDetailResponse bookDetailResponse,
								  Response response){
				if (bookDetailResponse.isStatusOk()){
					saveBookDetail(bookDetailResponse, "detail");
				} else{
					Util.treatStatusNotOk(SelectBookActivity.this, bookDetailResponse);
				}	
			}
			
			@Override
			public void onFailure(RetrofitError retrofitError) {
				Util.treatRequestFailure(SelectBookActivity.this, retrofitError);
			}
		
		};
		registerCallback(mBookDetailResponse);
	
	
		
		mBookUpdateResponse  = new SafeCallback<BookDetailResponse>(){
			@Override
			public void onSuccess(BookDetailResponse bookDetailResponse,
								  Response response){
				if (bookDetailResponse.isStatusOk()){
					saveBookDetail(bookDetailResponse, "update");
				} else{
					Util.treatStatusNotOk(SelectBookActivity.this, bookDetailResponse);
				}	
			}
			
			@Override
			public void onFailure(RetrofitError retrofitError) {
				Util.treatRequestFailure(SelectBookActivity.this, retrofitError);
			}
		
		};
		registerCallback(mBookUpdateResponse);

	}


	@Override
	public void onShareClick(View view) {
		
	}
	@Override
	public void onOptionsClick(View view) {
		
	}
	@Override
	public void registerIds(View view) {
	
		horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopSelectBooksFragment); 
		horizontalBarBottom = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomSelectBooksFragment);
		
		elvMyBooks = (ExpandableListView) findViewById(R.id.elvMyBooks);
		swipeLayoutMyBooks = (SwipeRefreshLayout) findViewById(R.id.swipe_SelectBooks_container);
		
		llNoBooks = (LinearLayout) findViewById(R.id.llNoBooks);
		
	}

	@Override
	public void setListeners() {
		
		// The top bar's right button closes the screen without setting a result.
		horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				SelectBookActivity.this.finish();
			}
		});
		
		mCreateBookListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SelectBookActivity.this, CreateBookActivity.class);
				// The selected media travels to CreateBookActivity through the static DataHolder,
				// not the intent; book name and date are forwarded only when they are valid
				// strings.
				SelectMediasFragment.DataHolder.setData(selectedItems);
				
				if (Util.isStringValid(mBookName)){
					intent.putExtra(SelectMediaActivity.BOOK_NAME, mBookName);
				}
				
				if (Util.isStringValid(mBookDate)){
					intent.putExtra(SelectMediaActivity.BOOK_DATE, mBookDate);
				}
				
				// The outcome comes back in onActivityResult.
				startActivityForResult(intent, SelectMediaActivity.REQUEST_CREATE_BOOK);
			}
		}; 
		
		horizontalBarBottom.setOnClickListener(mCreateBookListener);	
			
		mAddMediaToBooksListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This dialog is dismissed in onBookDetailSavedListener once every selected book
				// has finished.
				showLoadingDialog();
				
				ArrayList<Book> selectedBooks = new ArrayList<Book>();

				// Each checked id is looked up in the local Book table; ids with no stored row are
				// left out of selectedBooks.
				for (		Long bookId : selectedBooksIds){
						String bookIdString = String.valueOf(bookId);
						List<Book> bookList = Book.find(
														Book.class, 
														"book_id = " + bookIdString);
						
						if (Util.itemExists(bookList, 0)){
							selectedBooks.add(bookList.get(0));
						}
				}
				
				numberOfBooks = selectedBooks.size();
				
				if (Util.isListFilled(selectedBooks)) {
					for ( 		Book myBook : 
												selectedBooks) {													
					
						// Books whose status is NeedToUpdate or Updated fetch their detail first,
						// and saving that detail later leads to updateBook; every other book goes
						// straight to updateBook. Either path ends in the update callback for that
						// book.
						if (myBook.getStatus() == BookStatus.NeedToUpdate.ordinal()||
								myBook.getStatus() == BookStatus.Updated.ordinal()){
							Log.d(Tag, "Getting detail from book " + myBook.getBookId());
							
							User user = User.getInstance();
							
							mBookService.detail(new BookDetailParameter(
										user.getFacebookToken(), 
										myBook.getBookId(),
										"",
										"",
										user.getUserIdString(),
										user.getToken(),
										user.getImei()),
										mBookDetailResponse);		
						}else{
							Log.d(Tag, "Updating book " + myBook.getBookId());
							updateBook(myBook);	
						}
					}					
				}
				

			}

		};
		
		horizontalBarBottom.setRightButtonClickListener(mAddMediaToBooksListener);
		
	}


	@Override
	public void populateViews() {
		showLoadingDialog();
		books = new ArrayList<Book>();
		// Replaces the empty list just made with the locally stored books; ListCategoryBooks
		// groups them in the background and reports to onBooksListed, which dismisses this dialog.
		books = Book.getMyBooks();
		new ListCategoryBooks(this, books, null, this, User.getInstance().getUserIdString(), true).execute();
	}
	
	
	@Override
	public void onBookChecked(View v, long bookId, boolean checked){
		
		
		// The id is read from the checkbox tag stored under R.string.book_id, not taken from the
		// bookId argument.
		if (Util.isObjectNotNull(v) && v instanceof CheckBox){
			CheckBox scb = (CheckBox) v;
			if (Util.isObjectNotNull(scb) && 
					Util.isStringValid(scb.getTag(R.string.book_id)
									.toString()))
			{
				long bookIdTemp = Long.parseLong(scb.getTag(R.string.book_id).toString());
				
				if (checked){
					// Checking adds the id without looking for an existing entry, while unchecking
					// below removes every matching entry.
					selectedBooksIds.add(bookIdTemp);
					
				}else{
					Iterator<Long> itr = selectedBooksIds.iterator();
					while (itr.hasNext()){
						// itr.next() yields a Long compared with a long, so it is unboxed and
						// compared by value.
						if (itr.next() == bookIdTemp){
							itr.remove();
						}
					}
				}
				
			}
		}
		// Any checked book switches the bottom bar to add mode; no checked book switches it back
		// to create mode.
		if (selectedBooksIds.size()>0){
			setAddToStoryButton();
		}else{
			setCreateBookButton();
		}
		
	}


	@Override
	public void onBooksListed(
			ArrayList<ExpandableListSection>  listCards, 
			ArrayList<Book> books, 
			Book book, 
			int[] dimensions) {
		
		dismissLoadingDialog();
		
		if (listCards!= null&& listCards.size()>0){
			// The adapter gets this activity as its book click listener, which routes checkbox
			// changes to onBookChecked, and shares mImageFetcher for thumbnails.
			mBooksCategoriesAdapter = new BooksCategoriesAdapter(
					SelectBookActivity.this, 
					listCards, 
					SelectBookActivity.this, 
					null,
					true,
					true,
					mImageFetcher,
					null);
			
			
			if (elvMyBooks != null){
				elvMyBooks.setAdapter(mBooksCategoriesAdapter);
				elvMyBooks.setVisibility(View.VISIBLE);
				
				if (listCards.size()>0){
					// Only the first section starts expanded.
					elvMyBooks.expandGroup(0);
				}
				
				llNoBooks.setVisibility(View.GONE);
			}else{
				elvMyBooks.setVisibility(View.GONE);
				llNoBooks.setVisibility(View.VISIBLE);
			}
			isUpdating = false; 
			
			
			if (swipeLayoutMyBooks != null){
				swipeLayoutMyBooks.setRefreshing(false);
			}
			
		}
		else{
			isUpdating = false;
			llNoBooks.setVisibility(View.VISIBLE);
			elvMyBooks.setVisibility(View.GONE);
			if (swipeLayoutMyBooks != null){
				swipeLayoutMyBooks.setRefreshing(false);
			}
		}
		
		// Pull-to-refresh is turned off after the listing, and the bottom bar always starts in
		// create mode.
		swipeLayoutMyBooks.setEnabled(false);
		setCreateBookButton();
	}
	
	@Override
	public void onBookDetailSavedListener(
			final Book book,
			final String from,
			ArrayList<Media> myMedias)
			{
		
		// A detail save is only the first step for a book that needed refreshing; its media are
		// added now through updateBook, whose answer comes back here tagged update.
		if(from.equals("detail")){
			Log.d(Tag, "Updating book " + book.getBookId());
			updateBook(book);	
		}
		else{
			Log.d(Tag, "Medias added to " + book.getBookId());
			
			if (!Util.isObjectNotNull(resultIntent)){
				resultIntent = new Intent();
				resultIntent.putExtra("book_id",
									String.valueOf(book.getBookId()));
			}

			// Rewritten by each finished book, so the last one decides it; it is true when the
			// selection came from Google Photos or the book's media include a non-playable Google
			// Photos item.
			resultIntent.putExtra("is_from_gp_extra", isSelectedMediasFromGooglePhotos || isBookFromGooglePhotos(myMedias));
			
			Iterator<Long> itrUpdatedBooks = selectedBooksIds.iterator();
			
			while(itrUpdatedBooks.hasNext()){
				long bookIdTemp = itrUpdatedBooks.next();
				// Removes the finished book's id, duplicates included; when the selection or the
				// saved media involve Google Photos, the id is also recorded for book_ids_updated.
				if (bookIdTemp == book.getBookId()){
					
					if (isSelectedMediasFromGooglePhotos || isBookFromGooglePhotos(myMedias)){
						updatedBookIds.add(book.getBookIdString());
					}
					
					itrUpdatedBooks.remove();
				}
			}
			
			// An empty list means every selected book has been saved.
			if (!Util.isListFilled(selectedBooksIds)){
				dismissLoadingDialog();
				
				if (Util.isObjectNotNull(resultIntent)){
					resultIntent.putStringArrayListExtra("book_ids_updated", updatedBookIds);
					// 115 is the same result code this activity returns after book creation in
					// onActivityResult.
					setResult(115, resultIntent);
				}else{
					setResult(115);	
				}
				
				
				
				// Marks MyBooksFragment's state as resumed before closing.
				MyBooksFragment.state = ActivityState.RESUMED.ordinal();
				this.finish();
			}
		}

	}
	
	/**
	 * True if any media is from Google Photos and not playable; one such photo among ten local
	 * videos makes it true.
	 */
	private boolean isBookFromGooglePhotos(ArrayList<Media> myMedias){
		boolean isGPbook = false;
		for ( 		Media media : 
					myMedias) {
			if (media.isFromGooglePhotos() && !media.isPlayable()){
				isGPbook = true;
			}
		}
		
		return isGPbook;
	}
	

	/**
	 * Prepares media for sending as new: Google Photos items join the processing-at-server queue,
	 * file type 2 is marked NeedToProcess and all others join the upload queue. The object each
	 * queue call returns gets progress 0 and media id 0, and that zero id later makes
	 * setUpdateFileNames build a fresh name. The list itself is returned.
	 */
	ArrayList<Media> setRightFileStatus(ArrayList<Media> myMedias){
		for ( 		Media mediaToUpdate : 
					myMedias) {
			
			if (mediaToUpdate.isFromGooglePhotos()){
				mediaToUpdate = Media.addMediaToProcessingAtServerQueue(mediaToUpdate);
			}else
				if (mediaToUpdate.getFileType() == 2){
					mediaToUpdate.setFileStatus(FileStatus.NeedToProcess.ordinal());
				}
				else{
					mediaToUpdate = Media.addMediaToUploadQueue(mediaToUpdate);
				}
			
			mediaToUpdate.setCurrentProgress(0);
			mediaToUpdate.setMediaId(0L);
		}
		
		return myMedias;
	}
	
	/**
	 * A media with id 0 counts as new and is named from the current milliseconds, a dash and its
	 * local file name with characters the pattern rejects removed, so "my photo.jpg" at 12345 ms
	 * becomes "12345-myphoto.jpg". Other media keep only the text after the last slash, so
	 * "u/9/a.jpg" becomes "a.jpg".
	 */
	ArrayList<Media> setUpdateFileNames(ArrayList<Media> myMedias){
		for ( 		Media mediaToUpdate : 
					myMedias)
		{
			
			if (mediaToUpdate.getMediaId() == 0){
							
			mediaToUpdate.setFileName(	
					Long.valueOf(System.currentTimeMillis()).toString() + 
					"-"+ 
					Util.getString(mediaToUpdate.getLocalfileName().
							replaceAll("[^A-Za-z0-9_.-/]+", "")));
			}else{
				mediaToUpdate.setFileName(mediaToUpdate.getFileName().substring(mediaToUpdate.getFileName().lastIndexOf("/")+1));
			}
		}
		
		return myMedias;
	}
	
	/**
	 * Google Photos media not yet tied to a book, with book id 0, get media id 0 so they are named
	 * and sent as new.
	 */
	ArrayList<Media> setRightMediaId(ArrayList<Media> myMedias){
		for ( 		Media mediaToUpdate : 
					myMedias) {
			if (mediaToUpdate.isFromGooglePhotos() && mediaToUpdate.getBookId() == 0){
				mediaToUpdate.setMediaId(0L);
			}
		}
		
		return myMedias;
	}
	
	/** Parcelled copies, so that no two books share the same Media objects. */
	static ArrayList<Media> copies(ArrayList<Media> medias) {
		ArrayList<Media> copies = new ArrayList<Media>();
		for (Media media : medias) {
			// The parcel is rewound to position 0 before Media.CREATOR reads the written data
			// back, and is recycled once the copy exists.
			android.os.Parcel parcel = android.os.Parcel.obtain();
			media.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			copies.add(Media.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
		return copies;
	}

	/**
	 * Sends the book's full media list: the stored medias first, then fresh copies of the
	 * selection, renumbered from 1 and with ids and file names prepared. The audios stored for the
	 * book are sent unchanged. The answer arrives in mBookUpdateResponse and continues in
	 * saveBookDetail with the update tag.
	 */
	void updateBook(Book myBook){
		ArrayList<Media> currentMedias = new ArrayList<Media>();

		currentMedias = Media.getMediasFromBook(
					myBook.getBookId());
		
		// A null or empty lookup becomes an empty list so addAll can follow.
		if (!Util.isListFilled(currentMedias)){
			currentMedias = new ArrayList<Media>();
		}
		
		// selectedItems is prepared again for each book before copying, so every book's copies
		// carry the prepared status.
		selectedItems = setRightFileStatus(selectedItems);
	
		currentMedias.addAll(copies(selectedItems));
		
		currentMedias = setMediaPositions(currentMedias);
		
		currentMedias = setRightMediaId(currentMedias);
		
		currentMedias = setUpdateFileNames(currentMedias);
			
	    ArrayList<Audio> audios = Audio.getAudiosFromBook(
				myBook.getBookId());
			
	    User user =  User.getInstance();
		
		BookParameter bp = new BookParameter(
				user.getFacebookToken(), 
				myBook.getName(), 
				myBook.getBookStatus(), 
				"", 
				"",
				myBook.getStringDate(),
				audios,
				currentMedias, 
				myBook.getBookId(), 
				user.getUserIdString(), 
				user.getToken(),
				"",
				"",
				user.getImei());
		
		mBookService.update(bp, mBookUpdateResponse);
	}
	
	
	/**
	 * Saves one book's server answer locally, then hands it to SaveBookDetail, which calls
	 * onBookDetailSavedListener with the same tag. For update answers the stored medias plus new
	 * copies are paired by index with the response medias: the i-th local item takes the i-th
	 * server item's id, book id, S3 name, short file name and thumbnail, and is saved. With 3
	 * stored, 2 added and 5 returned, all five are paired; local items past the end of the
	 * response stay as they were.
	 */
	void  saveBookDetail(BookDetailResponse bookDetailResponse, String from){
		
		ArrayList<Media> myMedias = Media.getMediasFromBook(bookDetailResponse.getBookId());

		if (!Util.isListFilled(myMedias)){
			myMedias = new ArrayList<Media>();
		}
		

		if (from.equals("update")){
			selectedItems = setRightFileStatus(selectedItems);
			// Each book gets its own copies: the shared objects would be rewritten by the next
			// book's answer while this book's detail is still being saved.
			myMedias.addAll(copies(selectedItems));
			
			
			if (Util.isListFilled(myMedias)){
				
				int count = 0;
				
				for (		Media mediaToUpdate : 
									myMedias)
				{
					
					// count advances only while the response has an item at that index.
					if (Util.itemExists(bookDetailResponse.getMedias(), count)){
						Media media = bookDetailResponse.getMedias().get(count);
						
						count++;
						
						if (media != null){
							mediaToUpdate.setMediaId(media.getMediaId());
							mediaToUpdate.setBookId(bookDetailResponse.getBookId());
							mediaToUpdate.setS3FileName(media.getFileName());
							mediaToUpdate.setFileName(getFileName(media.getFileName()));
							mediaToUpdate.setMediaThumbLink(media.getMediaThumbLink());
							Media.saveMedia(mediaToUpdate);	
						}
						

					}
				}
			}
		}
		
		

		// Positions and book ids are applied again to the whole list for both tags before the
		// async save.
		ArrayList<Media> newMedias = setMediaPositions(myMedias);
		
		newMedias = setMediasBookId(newMedias, bookDetailResponse.getBookId());

		ArrayList<Audio> audios = bookDetailResponse.getAudios();

		
	// A Google Photos selection marks the stored book as processing Google Photos.
	if (isSelectedMediasFromGooglePhotos){
		Book book = Book.getBook(String.valueOf(bookDetailResponse.getBookId()));
		
		if (Util.isObjectNotNull(book)){
			book.setProcessingGooglePhotos(1);
			Book.saveBook(book);
		}
		
	}

		new SaveBookDetail(this, 
				bookDetailResponse, 
				from,
				newMedias,
				null,
				null,
				audios,
				this,
				false,
				"",
				false).execute();
		
		
	}

	
	/**
	 * Keeps the text after the last slash: "a/b/c.jpg" gives "c.jpg", and with no slash
	 * lastIndexOf gives -1, so index 0 keeps the whole string. Input that is not a valid string is
	 * returned unchanged.
	 */
	private String getFileName(String value){
		if (Util.isStringValid(value)){
			int index = value.lastIndexOf("/")+1;
			if (value.length()>=index){
				value = value.substring(index);
			}
		}
	
		return value;
	}
	
	private ArrayList<Media> setMediasBookId(ArrayList<Media> medias, long bookId){
		if (Util.isListFilled(medias)){
			for (	Media media : 
					medias) {
				media.setBookId(bookId);
			}
		}
		
		return medias;
	}
	
	
	/**
	 * Create mode: the title offers a new book, the right button gets image -1 and loses its
	 * listener, and tapping the bar opens CreateBookActivity.
	 */
	public void setCreateBookButton(){
		horizontalBarBottom.setTitle(getString(R.string.create_a_new_book));
		horizontalBarBottom.setRightButtonImage(-1);
		horizontalBarBottom.setRightButtonClickListener(null);
		horizontalBarBottom.setOnClickListener(mCreateBookListener);
	}
	
	/**
	 * Add mode: no title, a button image, and both the right button and the whole bar start adding
	 * the media to the checked books.
	 */
	public void setAddToStoryButton(){
		horizontalBarBottom.setTitle("");
		horizontalBarBottom.setRightButtonImage(R.drawable.foto_video_gravado_proximo);
		horizontalBarBottom.setRightButtonClickListener(mAddMediaToBooksListener);
		horizontalBarBottom.setOnClickListener(mAddMediaToBooksListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// Accepts RESULT_OK or 115 from book creation, passes the new book id, when present, and
		// the Google Photos flag on to this activity's caller with result 115, then closes.
		if ((resultCode == Activity.RESULT_OK || resultCode == 115) && requestCode == SelectMediasFragment.REQUEST_CREATE_BOOK){
			
			String bookId = data.getStringExtra("book_id");
			boolean isGooglePhotosBook = data.getBooleanExtra("is_from_gp_extra", false);
			
			Intent intent = new Intent();
			if (Util.isStringValid(bookId)){
				intent.putExtra("book_id", bookId);
			}
			
			intent.putExtra("is_from_gp_extra", isGooglePhotosBook);
			
			setResult(115, intent);
			SelectBookActivity.this.finish();
		}
	}
	
}
