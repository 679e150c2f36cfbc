/*
 * Drives the screen for creating a new story from selected medias or editing an existing one,
 * sending the result either to the book service or back to the caller. The base activity's
 * lifecycle methods run setGlobalVariables to read intent extras and pick a cover, registerIds and
 * populateViews to fill the form, setListeners to wire the buttons, and registerCallbacks to
 * prepare the add-book response handler. In create mode, the bottom bar validates the form,
 * renames the files and sends a BookParameter; a successful response is applied to the local
 * Media, Audio, BookCover and Book records on a worker thread before finishing. In edit mode, the
 * bar instead returns the changed book, cover and audios in the result intent. The audios list
 * carries up to three slots, and entries named "-" are placeholders that cleanAudios strips before
 * any list is sent.
 */
package com.dravonix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravonix.R;
import com.dravonix.adapter.PrivacyOptionsSpinnerAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.dialog.DateDialog;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.dialog.SnapMessageDialog;
import com.dravonix.enums.TypeOfMedias;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.fragment.SelectMediasFragment;
import com.dravonix.listener.OnKeyboardStateChangedListener;
import com.dravonix.logger.Log;
import com.dravonix.model.Audio;
import com.dravonix.model.Book;
import com.dravonix.model.BookCover;
import com.dravonix.model.BookPrivacy;
import com.dravonix.model.BucketFile;
import com.dravonix.model.Media;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.BookParameter;
import com.dravonix.restclient.parameter.RemoveBookParameter;
import com.dravonix.restclient.response.AddBookResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.service.BookStatus;
import com.dravonix.service.FileStatus;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Cache;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.S3_Util;
import com.dravonix.util.Util;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapLinearLayout;
import com.dravonix.view.SnapNewSongItem;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateBookActivity extends SnapActivity implements DateDialog.DatePickerListener, OnKeyboardStateChangedListener
{
	public static final String EXTRA_PASSWORD = ""; 
	/**
	 * Cover bitmap shown in ivCover; setBookCover replaces it with its rounded version, so each
	 * call rounds whatever is currently stored.
	 */
	Bitmap bookCoverBitmap;
	// Picasso keeps only a weak reference to a Target, so the pending cover load is held here.
	Target coverTarget;
	/**
	 * Cover record to upload with the book; setMediaNames prefixes its file name and
	 * updateBookCover later turns that name into a "Production/<bookId>/photo/" path.
	 */
	BookCover bookCover;
	Animation customAnimation;
	
	ImageView ivCover;
	SnapTextView stvMusicName;
	SnapEditText stvBookName, stvBookDate, stvPassword;
	Spinner spPrivacyOption;
	Button btBookDate;
	
	SnapHorizontalBar horizontalBarTop, horizontalBarBottom, horizontalBarDeleteBook;
	SnapLinearLayout llMainLayout;
	/**
	 * Book passed in for editing; the edit handler overwrites its name, date and privacy before
	 * returning it, while currentBook is read as the baseline for change detection.
	 */
	Book book;
	Book currentBook;
	DateDialog ddController;
	View.OnClickListener mAddMusicListener, mCreateBookListener;
	SnapNewSongItem snsSong;
	SafeCallback<AddBookResponse> mAddBookCallback;
	
	FrameLayout flBookPassword;
	PrivacyOptionsSpinnerAdapter privacyOptionsSpinnerAdapter;
	
	List<String> mPrivacyOptions;
	
	String mBookDate,mBookName;
	/**
	 * Spinner indexes that require a password; they match the FriendsOnly and Private cases in
	 * getPrivacy.
	 */
	final int PRIVATE_POSITION = 2;
	final int ONLY_FRIENDS_POSITION = 1;
	
	ArrayList<Media> medias = new ArrayList<Media>();
	/**
	 * Display names for the three song slots, filled in populateViews with "-" for each empty
	 * slot.
	 */
	ArrayList<String> selectedAudios = new ArrayList<String>();
	ArrayList<Audio> audios = new ArrayList<Audio>();
	/**
	 * Audios the music screen reports as removed, passed back unchanged in the edit result.
	 */
	ArrayList<Audio> removedAudios =  new ArrayList<Audio>();
	public static final int INTENT_GET_MUSIC_CREATE_BOOK = 104;
	public static final int INTENT_GET_BOOK_COVER = 105;
	public static final int INTENT_GET_MUSIC_CREATE_BOOK_LIBRARY = 106;
	
	public static final int RESULT_BOOK_CREATED = 115;
	
	int currentObjectToUpload = 0;
	
	/**
	 * A non-empty bookId means an existing book is being edited; setGlobalVariables derives
	 * isEditing from it, and validateFields skips the no-music prompt when it is set.
	 */
	String bookId = "", action = "";
	boolean isEditing = false;
	String bookCoverURL;
	/**
	 * Set when the name, date, privacy, cover or music differ from the incoming book, and returned
	 * as "has_changes" in the edit result.
	 */
	boolean hasChanges = false;
	
	/**
	 * True when the cover is a thumbnail extracted from a local video, which makes the success
	 * handler store the cover's local path and a file id of 0 on the book.
	 */
	private boolean thumbCreatedFromVideo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_create_book);
	}
	
	@Override
	public void registerCallbacks()
	{
		// Handles the add-book reply: on an OK status, all local bookkeeping runs on a single
		// worker thread and then the activity finishes; other statuses and request failures go to
		// the shared Util handlers.
		mAddBookCallback = new SafeCallback<AddBookResponse>()
		{
			@Override
			public void onSuccess(AddBookResponse resp, Response response)
			{
				if(resp.isStatusOk())
				{
					// A one-thread pool that runs the single task below; the shutdown that follows
					// lets that task finish and then ends the thread.
					ExecutorService executor = Executors.newFixedThreadPool(1);
					executor.execute(new Runnable(){

						@Override
						public void run() 
						{
							Double totalDuration = Double.valueOf(0);
							
							Media remoteMedia=null;
							
							int i = 0;
							
							// Remote ids are copied only for local selections; if the first media
							// is marked isFromGooglePhotos, this whole loop is skipped.
							if(Util.isListFilled(medias) && !medias.get(0).isFromGooglePhotos()){
								for(Media media : medias)
								{
									// Local and remote medias are paired by position; i advances
									// only when the response has an entry at that index, and a
									// null remote entry is skipped without updating its local
									// media.
									if(Util.itemExists(resp.getMedias(), i))
									{
										
										remoteMedia = (Media) resp.getMedias().get(i);
										i++;
										
										if(remoteMedia == null){
											continue;
										}

										if(!media.isFromGooglePhotos())
										{
											// Type 2 medias are only marked as needing processing,
											// while every other local type goes through
											// addMediaToUploadQueue, whose returned instance is
											// used for the rest of this iteration.
											if(media.getFileType() == 2)
											{
												media.setFileStatus(FileStatus.NeedToProcess.ordinal());
											}
											else
											{
												media = Media.addMediaToUploadQueue(media);
											}
										}

										totalDuration+= media.getDuration();
										
										if(!media.isFromGooglePhotos()){
											media.setMediaId(remoteMedia.getMediaId());
											media.setBookId(resp.getBookId());
											media.setS3FileName(remoteMedia.getFileName());
											
											if(Util.isStringValid(remoteMedia.getMediaThumbLink())){
												media.setMediaThumbLink(remoteMedia.getMediaThumbLink());
											}
										
											media.setAlreadyPlayed(true);
											
											// For non-video medias, Picasso fetches a 50x50 copy
											// and a full-size copy from the local file so both
											// sizes are already cached when the book is shown.
											if(!media.isVideo())
											{
												String uri = "file://" + media.getAndroidPath();
												Picasso.with(CreateBookActivity.this)
												.load(Uri.parse(uri))
												.resize(50, 50)
												.noFade()
												.noPlaceholder()
												.fetch();

												Picasso.with(CreateBookActivity.this)
												.load(Uri.parse(uri))
												.fetch();
											}

											Media.saveMedia(media);
										}

									}
								}
							}
							
							// Audios are paired with the response's audio list by position in the
							// same way, starting again at index 0.
							i = 0;
							
							if(Util.isListFilled(audios))
							{
								for(Audio audio : audios)
								{
									if(Util.itemExists(resp.getAudios(), i))
									{
										Audio remoteAudio = (Audio) resp.getAudios().get(i);
										i++;
										
										if(remoteAudio == null){
											continue;
										}
										
										// Each matched audio is marked for upload and given the
										// server's book id, audio id and file name before being
										// saved.
										audio.setFileStatus(FileStatus.NeedToUpload.ordinal());
										audio.setBookId(resp.getBookId());
										audio.setAudioId(remoteAudio.getAudioId());
										audio.setS3FileName(remoteAudio.getFileName());

										
										audio.save();
									}
								}
							}
							
							updateBookCover(resp);
							
							Book book = resp.getBook();
							// The date is taken again from the form field rather than from the
							// server's book.
							book.setDate(Util.getValidBookDate(stvBookDate.getText()));
													
							if(Util.isObjectNotNull(bookCover))
							{
								if(bookCover.isFromGooglePhotos()){
									
									Picasso.with(CreateBookActivity.this)
									.load(bookCover.getGooglePhotosThumb())
									.fetch();

									book.setPhotoThumbLink(bookCover.getGooglePhotosThumb());
									book.setHasGooglePhotosThumbInFirstLoad(true);
								}
								
								// A cover made from a video thumbnail has no media store id, so
								// the book keeps the copied file's path and file id 0; other
								// covers keep their own file id.
								if(thumbCreatedFromVideo){
									book.setLocalPhotoPath(bookCover.getAndroidPath());
									book.setFileId(0);
								}else{
									book.setFileId(bookCover.getFileId());	
								}
								
								book.setOrientation(bookCover.getOrientation());
								book.setLocalPhoto("Production/"+resp.getBookId()+"/photo/"+bookCover.getFileName());
							}
							
							book.setOwnerPhoto(User.getInstance().getPhoto());
							book.setOwnerName(User.getInstance().getName());

							if(Util.isListFilled(medias))
							{
								book.setNumberOfChapters(medias.size());
								// The media type is computed from the list only when neither the
								// first media nor the cover is marked isFromGooglePhotos;
								// otherwise NOT_IDENTIFIED is stored.
								book.setTypeOfMedias((!medias.get(0).isFromGooglePhotos()) && (!Util.isObjectNotNull(bookCover) || !bookCover.isFromGooglePhotos()) ? Util.getMediasType(medias) : TypeOfMedias.NOT_IDENTIFIED.ordinal());
								// Counts every file in the book plus one for the cover, for
								// example 4 medias and 2 audios give 7.
								book.setNumberOfMedias((Util.isListFilled(medias) ? medias.size() : 0) + (Util.isListFilled(audios) ? audios.size() : 0) + 1);
							}

							// Books with remote-sourced content start in the
							// ProcessingGooglePhotos state with nothing downloaded; local books
							// start as UploadingFiles with all medias already present on the
							// device.
							if(medias.get(0).isFromGooglePhotos() || Util.isObjectNotNull(bookCover) && bookCover.isFromGooglePhotos()){
								book.setDurationAlreadyDownloaded(0.0);
								book.setStatus(BookStatus.ProcessingGooglePhotos.ordinal());
								book.setProcessingGooglePhotos(1);
								book.setMediasAlreadyDownloaded(0);
								book.setMediasAlreadyUploaded(0);
							}
							else
							{
								book.setDurationAlreadyDownloaded(Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY);
								book.setStatus(BookStatus.UploadingFiles.ordinal());
								book.setMediasAlreadyDownloaded(book.getNumberOfMedias());
								book.setMediasAlreadyUploaded(0);
							}
							
							if(Util.isObjectNotNull(User.getInstance()))
							{
								if(User.getInstance().getUserId() > 0)
								{
									book.setUserId(String.valueOf(User.getInstance().getUserId()));
									book.setListOwnerUserId(String.valueOf(User.getInstance().getUserId()));
								}
							}
							
							book.setLastUpdate("");//now
							
							Book.saveBook(book);
							
							Intent intent = new Intent();
							if(Util.isObjectNotNull(book))
							{
								intent.putExtra("book_id", String.valueOf(book.getBookId()));
							}
							// Tells the caller that the book waits on remote processing: a
							// remote-sourced first media or cover, and not yet playable according
							// to Util.isBookReadyToBePlayed.
							intent.putExtra("is_from_gp_extra", (medias.get(0).isFromGooglePhotos() || Util.isObjectNotNull(bookCover) && bookCover.isFromGooglePhotos()) && !Util.isBookReadyToBePlayed(book));
							CreateBookActivity.this.setResult(RESULT_BOOK_CREATED, intent);

							// Flags the books list so it refreshes after this screen closes.
							MyBooksFragment.isMyBooksUpdating = true;
							CreateBookActivity.this.finish();
						}});
					executor.shutdown();

				}
				else
				{
					Util.treatStatusNotOk(CreateBookActivity.this, resp);
				}
			}
			
			@Override
			public void onFailure(RetrofitError e)
			{
				Util.treatRequestFailure(CreateBookActivity.this, e);
			}
		};

		registerCallback(mAddBookCallback);
	}
	
	/**
	 * Marks the cover as processed at the server when it comes from the remote photo source, or as
	 * needing upload otherwise, then stores it under the new book id.
	 */
	private void updateBookCover(AddBookResponse response){
		if(Util.isObjectNotNull(this.bookCover)){
			
			if(bookCover.isFromGooglePhotos()){
				this.bookCover.setFileStatus(FileStatus.ProcessingAtServer.ordinal());
			}else{
				this.bookCover.setFileStatus(FileStatus.NeedToUpload.ordinal());
			}
			
			this.bookCover.setBookId(response.getBookId());
			
			// For book id 12 and file name "abc.jpg" the stored name becomes
			// "Production/12/photo/abc.jpg"; bookId must be set on the line above first.
			String path = "Production/" + this.bookCover.getBookId() + "/photo/" + this.bookCover.getFileName();
			this.bookCover.setFileName(path);
			
			BookCover.saveBookCover(this.bookCover);
		}
	}
	
	@Override
	public void setGlobalVariables()
	{
		customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
		
		if(getIntent() != null){
			
			// Both fields are read from the same "book" extra; currentBook serves as the reference
			// for validation and change checks.
			book = getIntent().getParcelableExtra("book");
			currentBook = getIntent().getParcelableExtra("book");
			mBookName = getIntent().getStringExtra(AlbumsActivity.BOOK_NAME);
			mBookDate = getIntent().getStringExtra(AlbumsActivity.BOOK_DATE);
			
			if(book != null){
				bookId = String.valueOf(book.getBookId());
			}
			
			action = getIntent().getAction();

			// Edit mode: audios come from the "audio_file" extra, or from the local database by
			// book id when the extra is absent and the id is numeric.
			if(bookId != null && !bookId.equals(""))
			{
				isEditing = true;
				audios = getIntent().getParcelableArrayListExtra("audio_file");
				
				if(audios == null && Util.isStringValidNumber(bookId)){
					audios = (ArrayList<Audio>)Audio.find(Audio.class, "book_id = "+bookId);
				}
			}
			else{
				
				// Create mode: the selected medias come from SelectMediasFragment.DataHolder, and
				// the first one after the reverse-date sort becomes the default cover.
				isEditing = false;
				
				if(SelectMediasFragment.DataHolder.hasData()){
					medias = SelectMediasFragment.DataHolder.getData();
				}
				
				Collections.sort(medias, new Media.CompareByDateReverse());

				if(Util.itemExists(medias, 0)){

					Media media = medias.get(0);
					
					if(Util.isObjectNotNull(media)){
						
						// Type 1 or remote-sourced medias become the cover directly; isVideo can
						// only be true here for a remote type 2 media, whose links get
						// "?imgmax=1920" and "?imgmax=1280" suffixes.
						if(media.getFileType() == 1 || media.isFromGooglePhotos()){
							boolean isVideo = media.getFileType() == 2;

							// For a video named "clip.mp4" the cover name becomes
							// "cover-clip.jpg"; other medias keep their name after the "cover-"
							// prefix.
							String name = isVideo ? media.getFileName().substring(0, media.getFileName().lastIndexOf(".")) + ".jpg" : media.getFileName();

							bookCover = new BookCover(
									media.getAndroidPath(),
									"cover-" + name, "cover-" + name,
									media.getFileId(), media.getOrientation(), media.getWidth(), media.getHeight(), media.isFromGooglePhotos(), isVideo ? media.getMediaFullLink() + "?imgmax=1920" : media.getGooglePhotosHigh(), isVideo ? media.getMediaFullLink() + "?imgmax=1280" : media.getGooglePhotosLow(), media.getMediaThumbLink());
						}else{

							// Other local medias, such as videos, get a cover made from a
							// MINI_KIND frame of the file, saved through the media store so it has
							// a real image file.
							if(Util.isStringValid(media.getAndroidPath()) && Util.fileExists(media.getAndroidPath())){

								File myFile = new File(media.getAndroidPath());

								if(Util.isObjectNotNull(myFile) && Util.fileExists(myFile.getAbsolutePath())){
									Bitmap video = ThumbnailUtils.createVideoThumbnail(myFile.getAbsolutePath(),
											MediaStore.Images.Thumbnails.MINI_KIND);

									if(Util.isObjectNotNull(video)){
										bookCoverBitmap = video;

										String insertedThumbPath = "";
										
										try{
											// insertImage returns the content URI of the new
											// image; on an exception, the path stays empty and no
											// cover is created.
											insertedThumbPath = MediaStore.Images.Media.insertImage(getContentResolver(), video, myFile.getName(), myFile.getName());	
										}catch(Exception e){
											e.printStackTrace();
										}

										if(Util.isStringValid(insertedThumbPath) && insertedThumbPath.length() > insertedThumbPath.lastIndexOf("/") + 1){

											String insertedFileId = insertedThumbPath.substring(insertedThumbPath.lastIndexOf("/") + 1);

											if(Util.isStringValidNumber(insertedFileId)){

												BucketFile thumbFile =  BitmapHelper.getMediaFromId(getContentResolver(), String.valueOf(insertedFileId));
												thumbCreatedFromVideo = true;

												// The thumbnail is copied into the app's files
												// directory under Production/<bookId>/photo/; if the
												// copy fails, the cover keeps pointing at the media
												// store file.
												String fileTo = this.getFilesDir().getAbsolutePath()+ File.separator + "Production/" + media.getBookId() + File.separator + "photo/";
												File to = new File(fileTo);
												File from = new File(thumbFile.getData());

												String thumbPath;
												
												if (Util.copyFile(from, to)) {
													Log.d("CreateBookActivity", "File moved");
													
													thumbPath = to.getAbsolutePath() + File.separator + from.getName();
													
													from.delete();
												} else {
													Log.d("CreateBookActivity", "File not moved");
													
													thumbPath = from.getAbsolutePath();
												}

												// Removes the thumbnail's entry from the device
												// media library so it does not show up in the user's
												// gallery.
												BitmapHelper.deleteFileFromMediaLibrary(getContentResolver(), from);
												
												bookCover = new BookCover(
													thumbPath,
													"cover-" + media.getFileName(), "cover-" + media.getFileName(),
													0, media.getOrientation(), media.getWidth(), media.getHeight(), media.isFromGooglePhotos(), media.getGooglePhotosHigh(), media.getGooglePhotosLow(), media.getMediaThumbLink());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The book service and the S3 transfer helper are needed by the add and remove calls made
		// from the listeners.
		mBookService = HttpClientController.getInstance().provideBookService();
		transferUtility = S3_Util.getTransferUtility(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		GoogleAnalyticsTracker.trackScreen("Edit Story");
		// The date button stays invisible except while the date dialog is open; see the click
		// handler and OnConfirmButton.
		btBookDate.setAlpha(0);
	}
	
	@Override
	public void registerIds(View v) 
	{
		ivCover = (ImageView) findViewById(R.id.ivCoverCreateBookActivity);
		spPrivacyOption = (Spinner) findViewById(R.id.spPrivacyOption);
		horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopCreateBookActivity);
		horizontalBarBottom = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomCreateBookActivity);
		horizontalBarDeleteBook = (SnapHorizontalBar) findViewById(R.id.horizontalBarDeleteBook);
		snsSong = (SnapNewSongItem) findViewById(R.id.snsSong);
		flBookPassword = (FrameLayout) findViewById(R.id.flBookPassword);
		stvMusicName = (SnapTextView) findViewById(R.id.stvMusicName);
		stvBookName = (SnapEditText) findViewById(R.id.setBookNameCreateBookActivity);
		btBookDate = (Button) findViewById(R.id.btBookDate);
		stvBookDate = (SnapEditText) findViewById(R.id.setBookDateCreateBookActivity);
		stvBookDate.setEditTextEnabled(false);
		stvPassword = (SnapEditText) findViewById(R.id.setPasswordCreateBookActivity);
		llMainLayout = (SnapLinearLayout) findViewById(R.id.llCreateBookMainLayout);
	}

	/**
	 * Gives the cover and every media a time-stamped, sanitized file name and sets each media's
	 * 1-based position in list order.
	 */
	void setMediaNames()
	{
		String date = Long.valueOf(System.currentTimeMillis()).toString();
		
		if(bookCover != null){
			// The character class keeps letters, digits, underscore, '.' and '/' (".-/" is a range
			// covering those two), so "my photo(1).jpg" becomes "myphoto1.jpg".
			bookCover.setFileName(date+"-"+bookCover.getLocalfileName().replaceAll("[^A-Za-z0-9_.-/]+", ""));
		}

		int position = 1;
		for(Media media : medias)
		{
			// Names combine the current milliseconds with the position, for example position 3
			// with "a b.jpg" gives "<millis>3-ab.jpg".
			media.setFileName(Long.valueOf(System.currentTimeMillis()).toString()+position+"-"+Util.getString(media.getFileName().replaceAll("[^A-Za-z0-9_.-/]+", "")));
			media.setPosition(position);
			position++;
		}
	}
	
	/**
	 * Same sanitizing as setMediaNames, but without a position, so audios get "<millis>-<name>".
	 */
	void setAudioNames() {

		for(Audio audio : audios) {
			audio.setFileName(Long.valueOf(System.currentTimeMillis()).toString() + "-" + Util.getString(audio.getFileName().replaceAll("[^A-Za-z0-9_.-/]+", "")));
		}
	}
	
	/**
	 * Checks run in order and the first failure shows its message and returns false: name, date,
	 * the password for restricted privacy, then the no-music prompt for new books.
	 */
	boolean validateFields()
	{
		if(stvBookName.getEditText().getText().toString().equals(""))
		{
			showInfoMessage(getString(R.string.book_name_blank_error));
			return false;
		}
		else if(stvBookDate.getEditText().getText().toString().equals(""))
		{
			showInfoMessage(getString(R.string.book_date_blank_error));
			return false;
		}
		else if(spPrivacyOption.getSelectedItemPosition() == ONLY_FRIENDS_POSITION || spPrivacyOption.getSelectedItemPosition() == PRIVATE_POSITION)
		{
			
			final int privacyToSend = getPrivacy(spPrivacyOption.getSelectedItemPosition());
			
			int currentPrivacy = -1;
			
			if(Util.isObjectNotNull(currentBook)){
				currentPrivacy = currentBook.getBookStatus();
			}
			
			// A password is required when creating a book, or when editing and the chosen privacy
			// differs from the stored one; editing without changing privacy accepts an empty
			// password.
			if(stvPassword.getEditText().getText().toString().equals("") && (!isEditing || (currentPrivacy != -1 && privacyToSend != currentPrivacy)))
			{
				showInfoMessage(getString(R.string.blank_password_error));
				return false;
			}
			else if(audios.size() == 0  && (bookId== null || bookId.equals("")))
			{
				showCancelableDialog("", getString(R.string.no_music_selected_error), getString(R.string.add_music), getString(R.string.no_music), new OnSnapMessageDialogButtonClick() 
				{				
					@Override
					public void onButtonClick(SnapDialog maskedDialog,	int buttonClickedTag) 
					{
						if (buttonClickedTag == 2)
						{				
							mAddMusicListener.onClick(snsSong);
						}
						else
						{
							mCreateBookListener.onClick(snsSong);
						}
						maskedDialog.dismiss();
					}
				});
				return false;
			}
			else
			{
				return true;
			}
		}
		else if(audios.size() == 0 && (bookId== null || bookId.equals("")))
		{
			showCancelableDialog("", getString(R.string.no_music_selected_error), getString(R.string.add_music), getString(R.string.no_music), new OnSnapMessageDialogButtonClick() 
			{				
				@Override
				public void onButtonClick(SnapDialog maskedDialog,	int buttonClickedTag) 
				{
					if (buttonClickedTag == 2)
					{				
						mAddMusicListener.onClick(snsSong);
					}
					else
					{
						mCreateBookListener.onClick(snsSong);
					}
					maskedDialog.dismiss();
				}
			});
			return false;
		}

		return true;
	}
	
	@Override
	public void setListeners()
	{
		// Registers this activity for keyboard show/hide events from the main layout; see
		// onKeyboardStateChanged.
		llMainLayout.setListener(this);
		horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});

		horizontalBarDeleteBook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Asks for confirmation before deleting; tag 2 is the remove button, and any other
				// button only closes the dialog.
				SnapMessageDialog rmd = new SnapMessageDialog(CreateBookActivity.this, true, new OnSnapMessageDialogButtonClick()
				{
					@Override
					public void onButtonClick(SnapDialog maskedDialog, int buttonClickedTag)
					{
						maskedDialog.dismiss();
						
						if (buttonClickedTag == 2)
						{
							showLoadingDialog();
							
							if(Util.isObjectNotNull(book)){
								final User user = User.getInstance();

								mBookService.remove(new RemoveBookParameter(user.getFacebookToken(), user.getUserIdString(), user.getToken(), book.getBookId(), user.getImei()), new SafeCallback<StatusResponse>(){
									@Override
									public void onSuccess(StatusResponse statusResponse, Response response) {

										dismissLoadingDialog();
										
										if(statusResponse.isStatusOk()){
											
											String bookIdToQuery = String.valueOf(book.getBookId());
											// After the server confirms removal, the local Book,
											// Media and BookCover rows with this book id are
											// deleted, and the activity finishes with result code
											// 103.
											List<Book> books = Book.find(Book.class, "book_id = " + bookIdToQuery);
											
											if(books != null && books.size() > 0){
												book = books.get(0);
												book.delete();
											}
											
											String fkBookId = String.valueOf(book.getBookId());
											List<Media> medias = Media.find(Media.class, "book_id = "+fkBookId);

											String bookCoverId = String.valueOf(book.getBookId());
											List<BookCover> bookCovers = BookCover.find(BookCover.class, "book_id = "+bookCoverId);

											if(medias != null && medias.size() > 0){
												for(Media media : medias){
													media.delete();
												}
											}
											
											if(bookCovers != null && bookCovers.size() > 0){
												for(BookCover cover : bookCovers){
													cover.delete();
												}
											}
											
											CreateBookActivity.this.setResult(103);
											CreateBookActivity.this.finish();
										}else{
											Util.treatStatusNotOk(CreateBookActivity.this, statusResponse);
										}
									}

									@Override
									public void onFailure(RetrofitError error) {
										Util.treatRequestFailure(CreateBookActivity.this, error);
									}
								});
							}
						}
					}

				});
				
				rmd.setTittle(null);
				rmd.setCancelButtonTitle(getString(R.string.cancel));
				rmd.setOkButtonTitle(getString(R.string.remove));
				rmd.setMessage(getString(R.string.remove_book));
				rmd.hideTitle();
				rmd.show();
			}}
		);
		
		
		// Opens a month/year picker bound to stvBookDate, first filling the field with the current
		// month when it is empty.
		btBookDate.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				btBookDate.setAlpha(1);
				if (customAnimation != null)
				{
					view.startAnimation(customAnimation);
				}
				
				Calendar calnedar = Calendar.getInstance();
				
				if(stvBookDate.getText().toString().equals(""))
				{
					// Calendar.MONTH is 0-based, so index 2 gives "03" and index 10 gives "11";
					// the year part is its last two digits.
					stvBookDate.setText((calnedar.get(Calendar.MONTH) < 9 ? "0" + (calnedar.get(Calendar.MONTH) + 1) : calnedar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calnedar.get(Calendar.YEAR)).substring(2));
				}
				
				
				ddController = new DateDialog(CreateBookActivity.this, DateDialog.TYPE_MONTH_YEAR, CreateBookActivity.this, stvBookDate , -1);
				ddController.showTimeLessOption(true);
				ddController.getDialog().show();	
			}
		});
		
		// Builds and sends the add-book request; it is also called directly from the no-music
		// dialog, so it does not validate.
		mCreateBookListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String bookCoverOriginalURL = Util.isObjectNotNull(bookCover) && Util.isStringValid(bookCover.getGooglePhotosHigh()) ? bookCover.getGooglePhotosHigh() : "";
				String bookCoverFullURL = Util.isObjectNotNull(bookCover) && Util.isStringValid(bookCover.getGooglePhotosLow()) ? bookCover.getGooglePhotosLow() : "";
				
				// Placeholders are removed before renaming so that only real audios are named and
				// sent, and background sound is enabled on type 1 medias only when music remains.
				cleanAudios();
				setAudioNames();
				setMediaNames();
				setMediasBackgroundSong(audios.size() > 0);
				showLoadingDialog();
				final String bookDate = Util.getValidBookDate(stvBookDate.getText());
				final int privacy = getPrivacy(spPrivacyOption.getSelectedItemPosition());
				
				User currentUser = User.getInstance();
				
				// The cover's original and full URLs are its remote high and low links, or empty
				// strings when the cover has none.
				mBookService.add(new BookParameter(currentUser.getFacebookToken(), stvBookName.getText(), privacy, stvPassword.getText(), Util.isObjectNotNull(bookCover) ? bookCover.getFileName() : null, bookDate, audios, medias, -1, currentUser.getUserIdString(), currentUser.getToken(), bookCoverOriginalURL, bookCoverFullURL, currentUser.getImei()), mAddBookCallback);
			}
		};
		
		horizontalBarBottom.setRightButtonClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if(validateFields())
				{
					mCreateBookListener.onClick(view);
				}
			}
		});
		
		// Clicking the bar itself only acts in edit mode: it validates, then returns the edited
		// values instead of calling the service.
		horizontalBarBottom.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if(validateFields())
				{
					if(book != null && action != null && action.equals("edit_book"))
					{
						//intent to send the result back
						Intent i = new Intent();

						int newPrivacy = getPrivacy(spPrivacyOption.getSelectedItemPosition());
						
						// Change detection compares privacy, date and name with currentBook before
						// the setters below write the new values into book.
						if(newPrivacy != currentBook.getBookStatus()){
							CreateBookActivity.this.hasChanges = true;
						}
						
						String currentStringDate = Util.getValidBookDate(stvBookDate.getText().toString());
						String stringDateNow = "";
						if(Util.isObjectNotNull(currentBook)){

							if(currentBook.getStringDate() != null){
								stringDateNow = Util.getValidBookDate(currentBook);
							}

							if(!currentStringDate.equals(stringDateNow)){
								CreateBookActivity.this.hasChanges = true;
							}
							
							if(currentBook.getName() != null && !stvBookName.getEditText().getText().toString().equals(currentBook.getName())){
								CreateBookActivity.this.hasChanges = true;
							}
						}
						
						book.setName(stvBookName.getText());
						book.setDate(stvBookDate.getText());
						book.setBookStatus(getPrivacy(spPrivacyOption.getSelectedItemPosition()));

						i.putExtra("has_changes", hasChanges);
						i.putExtra(EXTRA_PASSWORD, stvPassword.getText());
						i.putExtra("book", book);
						i.putExtra(SelectMediaActivity.SELECTED_BOOK_COVER, bookCover);
						// cleanAudios removes placeholders from audios itself and returns that
						// same list.
						i.putParcelableArrayListExtra("audio_file", cleanAudios(audios));
						i.putParcelableArrayListExtra("removed_audios", removedAudios);
						setResult(RESULT_OK, i);
						MyBooksFragment.isMyBooksUpdating = true;
						finish();
					}
				}
			}
		});
		
		// Opens the app's music editor when a real song is already chosen, otherwise the system
		// audio picker; each has its own request code handled in onActivityResult.
		mAddMusicListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				int audiosSize = audios.size();
				if(audios != null && audiosSize > 0 && !audios.get(0).getName().equals("-") || audiosSize > 0 && !audios.get(1).getName().equals("-") || audiosSize > 0 && !audios.get(2).getName().equals("-"))
				{
					Intent in = new Intent(CreateBookActivity.this, AddMusicActivity.class);
					in.putParcelableArrayListExtra("audio_file", cleanAudios(audios));
					startActivityForResult(in, INTENT_GET_MUSIC_CREATE_BOOK);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(intent, INTENT_GET_MUSIC_CREATE_BOOK_LIBRARY);

				}
			}
		};
		
		snsSong.setOnClickListener(mAddMusicListener);
		
		ivCover.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Intent in = new Intent(CreateBookActivity.this, SelectMediaActivity.class);
				in.setAction("book_cover");
				startActivityForResult(in, INTENT_GET_BOOK_COVER);
			}
		});
		
		// Selecting a password-protected privacy shows the password field, focuses it and opens
		// the keyboard; other choices hide it.
		spPrivacyOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int pos, long id) 
			{
				if(pos == ONLY_FRIENDS_POSITION || pos == PRIVATE_POSITION)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					flBookPassword.setVisibility(View.VISIBLE);
					stvPassword.getEditText().requestFocus();
					imm.showSoftInput(stvPassword.getEditText(), 0);
				}
				else
				{
					flBookPassword.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
		});
	}
	
	/**
	 * Maps spinner index to BookPrivacy ordinal: 0 Public, 1 FriendsOnly, 2 Private, 3 Hidden; any
	 * other index falls back to Public.
	 */
	int getPrivacy(int selectedSpinnerIndex){
		
		switch (selectedSpinnerIndex) {
		case 0:
			return BookPrivacy.Public.ordinal();
		case 1:
			return BookPrivacy.FriendsOnly.ordinal();
		case 2:
			return BookPrivacy.Private.ordinal();
		case 3:
			return BookPrivacy.Hidden.ordinal();
		default:
			return BookPrivacy.Public.ordinal();
		}
	}
	
	@Override
	public void populateViews() 
	{
		if(Util.isStringValid(mBookName)){
			stvBookName.setText(mBookName);
			stvBookName.getEditText().clearFocus();
		}
		Calendar.getInstance();

		if(book != null)
		{
			// Dates shorter than 10 characters are shown as stored, while full dates go through
			// DateUtil.getMonthYearString; an empty or "0000-00-00" date shows "-".
			if(book.getStringDate() == null || book.getStringDate().length()<10)
			{
				stvBookDate.setText(book.getStringDate() == null || book.getStringDate().equals("")
						|| book.getStringDate().equals("0000-00-00") ? "-"
								: book.getStringDate());
			}	
			else
			{
				stvBookDate.setText(book.getStringDate() == null || book.getStringDate().equals("")
						|| book.getStringDate().equals("0000-00-00") ? "-"
								: DateUtil.getMonthYearString(book.getStringDate()));
			}
		} 
		else
		{
			if (Util.isListFilled(medias)) 
			{
				Collections.sort(medias, new Media.CompareByDateReverse());
				
				// With the same reverse-date sort as in setGlobalVariables, this takes the last
				// element, the opposite end of the list from the default cover.
				Media media = medias.get(medias.size() - 1);
                            
				if (Util.isObjectNotNull(media)) {
					
					if (Util.isStringValid(media.getStringDate())) {
												
						String tmp = media.getStringDate();
						// Expects a "yyyy-MM-..." prefix: characters 0-3 are the year and 5-6 the
						// month, shown as "MM/yyyy".
						if (tmp.length() > 7) {
							
							String year = tmp.substring(0, 4);
							String month = tmp.substring(5, 7);

							if (Util.isStringValid(year) && Util.isStringValid(month)) {
								stvBookDate.setText(month + "/" + year);
							}
						}
					}
				}
			}
		}

		// A date passed in the intent overrides any date derived above.
		if(Util.isStringValid(mBookDate)){
			stvBookDate.setText(mBookDate);
		}
		
		// Without audios, all three slots show "-"; otherwise the first three audio names fill the
		// slots and audios is padded with "-" placeholders up to three entries.
		if(audios.size() == 0)
		{
			selectedAudios.add(0, "-");
			selectedAudios.add(1, "-");
			selectedAudios.add(2, "-");
		}
		else
		{
			List<Audio> filtered = cleanAudios(audios);
			final int numberOfSongs = filtered.size();
			
			String audioTitle = "-";
			
			if(numberOfSongs == 1){
				audioTitle = filtered.get(0).getName();
			}else if(numberOfSongs > 0){
				audioTitle = getString(R.string.songs_selected, numberOfSongs);
			}
		
			snsSong.setMusicTitle(audioTitle, false);
			snsSong.showAddMusicButton(true);
			for(int i = 0; i < 3; i++)
			{
				if(audios.size() - 1 >= i)
				{
					selectedAudios.add(i, audios.get(i).getName());
				}
				else
				{
					selectedAudios.add(i, "-");
					audios.add(i, new Audio("","","","-",0d));
				}
			}
		}
		
		mPrivacyOptions = Arrays.asList(getResources().getStringArray(R.array.privacy_options));
		
		privacyOptionsSpinnerAdapter = new PrivacyOptionsSpinnerAdapter(this, mPrivacyOptions);
		spPrivacyOption.setAdapter(privacyOptionsSpinnerAdapter);
		
		if(Util.isStringValid(action) && action.equals("edit_book")) 
		{
			if(book != null && action != null && action.equals("edit_book"))
			{
				setEditBookCover();
				setEditBookFields();
			}
		}
		else
		{
			// A remote cover loads its thumbnail asynchronously, so the cover appears when Picasso
			// delivers it; a failed load leaves ivCover unchanged.
			if(Util.isObjectNotNull(bookCover) && bookCover.isFromGooglePhotos()){
				
				Picasso.with(this)
				   .load(bookCover.getGooglePhotosThumb())
                   .into(coverTarget = new Target() {
                	   
                       @Override
                       public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                           
                    	   bookCoverBitmap = bitmap;
                    	   setBookCover();
                       }

                       @Override
                       public void onBitmapFailed(Drawable drawable) {
                    	   
                       }

                       @Override
                       public void onPrepareLoad(Drawable drawable) {}
                   });
			}else{
				
				// A local cover is decoded from the content resolver unless setGlobalVariables
				// already produced a video thumbnail bitmap.
				if(!Util.isObjectNotNull(bookCoverBitmap) && Util.isObjectNotNull(bookCover)){
					bookCoverBitmap = bookCover.getImage(getContentResolver());
				}
				
				setBookCover();
			}
		}
	}

	private void setEditBookFields() 
	{
		stvBookName.setText(book.getName());
		
		horizontalBarTop.setTitle(getString(R.string.edit_story));
		
		horizontalBarBottom.hideLeftButtonImage(true);
		horizontalBarBottom.hideRightButtonImage(true);
		horizontalBarBottom.hideCenterButtonImage(true);
		horizontalBarBottom.setTitle(getString(R.string.OK_lower));
		
		horizontalBarDeleteBook.setVisibility(View.VISIBLE);
		
		// The spinner position is derived by passing the stored book status through getPrivacy.
		spPrivacyOption.setSelection(getPrivacy(book.getBookStatus()));//selected according to the book's privacy
		
		
		// Turning focusability off and back on drops any focus the name field had while keeping it
		// editable.
		hideKeyboard();
		stvBookName.getEditText().setFocusableInTouchMode(false);
		stvBookName.setFocusableInTouchMode(false);
		stvBookName.getEditText().setFocusable(false);
		stvBookName.setFocusable(false);
		stvBookName.getEditText().setFocusableInTouchMode(true);
		stvBookName.setFocusableInTouchMode(true);
		stvBookName.getEditText().setFocusable(true);
		stvBookName.setFocusable(true);
		
	}

	/**
	 * Uses the media store image when the book has a file id, otherwise its thumbnail link,
	 * otherwise the placeholder drawable; rounded bitmaps are cached under the id or the link.
	 */
	private void setEditBookCover() 
	{
		if(book.getFileId() > 0)
		{
			Bitmap bit = Cache.getInstance().getBitmapFromMemCache(String.valueOf(book.getFileId()));
			
			if(bit != null)
			{
				Util.setRoundedImage(this, ivCover, bit);
			}
			else
			{
				Bitmap cover = book.getImage(this.getContentResolver());
				
				if(cover != null)
				{
					Bitmap roundedBit = BitmapHelper.getRoundedBitmap(cover, (int)this.getResources().getDimension(R.dimen.rounded_bitmap));
					
					if(roundedBit != null)
					{
						Util.setRoundedImage(this, ivCover, roundedBit);
						Cache.getInstance().addBitmapToMemoryCache(String.valueOf(book.getFileId()), roundedBit);
					}
				}
			}
		}
		else if(book.getPhotoThumbLink() != null && !book.getPhotoThumbLink().equals("")) 
		{
			Bitmap bit = Cache.getInstance().getBitmapFromMemCache(String.valueOf(book.getPhotoThumbLink()));
			
			if(bit != null)
			{
				Util.setRoundedImage(this, ivCover, bit);
			}
			else
			{
				Bitmap roundedBit = BitmapHelper.getRoundedBitmap(book.getPhotoThumbLink(), CreateBookActivity.this, (int)this.getResources().getDimension(R.dimen.rounded_bitmap));
				
				if(roundedBit != null)
				{
					Util.setRoundedImage(this, ivCover, roundedBit);
					Cache.getInstance().addBitmapToMemoryCache(String.valueOf(book.getPhotoThumbLink()), roundedBit);
				}
			}
		}
		else
		{
			Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.story_placeholder);
			Util.setRoundedImage(this, ivCover, bit);
		}
	}
	
	/**
	 * Removes every "-" placeholder from the audios field in place.
	 */
	void cleanAudios()
	{
		Iterator<Audio> i = audios.iterator();
		while (i.hasNext()) 
		{
			Audio s = i.next();
			if(s.getName().equals("-"))
			{ 
				i.remove();
			}
		}
	}

	/**
	 * Same removal on the given list; the list is modified in place and returned, so passing
	 * audios changes the field.
	 */
	ArrayList<Audio> cleanAudios(ArrayList<Audio> list) {
		Iterator<Audio> i = list.iterator();
		while (i.hasNext()) 
		{
			Audio s = i.next();
			if(s.getName().equals("-"))
			{ 
				i.remove();
			}
		}
		return list;
	}

	List<Audio> cleanAudios(List<Audio> list) {
		Iterator<Audio> i = list.iterator();
		while (i.hasNext()) 
		{
			Audio s = i.next();
			if(s.getName().equals("-"))
			{ 
				i.remove();
			}
		}
		return list;
	}

	
	/**
	 * Turns background sound on or off for type 1 medias only; other types keep their setting.
	 */
	void setMediasBackgroundSong(boolean backgroundSndExists)
	{
		for(Media media : medias)
		{
			if(media.getFileType() == 1)
			{
				media.setBackgroundSound(backgroundSndExists ? 1 : 0);
			}
		}
	}

	void setBackgroundSound(boolean backgroundSndExists)
	{
		for(Media media : medias)
		{
			if(media.getFileType() == 1)
			{
				media.setBackgroundSound(backgroundSndExists ? 1 : 0);
			}
		}
	}
	
	/**
	 * Handles results only when resultCode is RESULT_OK; each branch that changes music or the
	 * cover also sets hasChanges.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if(requestCode == INTENT_GET_MUSIC_CREATE_BOOK)
			{
				if(data != null)
				{
					audios.clear();
					// The music editor's list replaces audios entirely, and removedAudios is taken
					// from the same result.
					audios = data.getExtras().getParcelableArrayList("audio_file");
					removedAudios = data.getExtras().getParcelableArrayList("removed_audios");
					setMusicTitle();
					hasChanges = true;
				}
			}
			else if(requestCode == INTENT_GET_BOOK_COVER)
			{
				if(resultCode == RESULT_OK)
				{
					// A newly picked cover is always marked for upload; remote covers load through
					// Picasso into coverTarget, local ones are decoded right away.
					bookCover = data.getParcelableExtra(SelectMediaActivity.SELECTED_BOOK_COVER);
					bookCover.setFileStatus(FileStatus.NeedToUpload.ordinal());
					
					if(bookCover.isFromGooglePhotos()){
						Picasso.with(this)
						   .load(bookCover.getGooglePhotosThumb())
		                   .into(coverTarget = new Target() {
		                	   
		                       @Override
		                       public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		                           
		                    	   bookCoverBitmap = bitmap;
		                    	   setBookCover();
		                       }

		                       @Override
		                       public void onBitmapFailed(Drawable drawable) {
		                    	   
		                       }

		                       @Override
		                       public void onPrepareLoad(Drawable drawable) {}
		                   });
					}else{
						bookCoverBitmap = bookCover.getImage(getContentResolver());
						setBookCover();
					}
					
					hasChanges = true;
				}
			}
			else if(requestCode == INTENT_GET_MUSIC_CREATE_BOOK_LIBRARY) {
				
				// A song from the system picker becomes the only real audio, padded to three slots
				// with "-" entries.
				if(data != null) {
					
					Uri uri = data.getData();
					
					new File(uri.getPath());
					
					String fileName = Util.getFileName(uri, getContentResolver());
					
					Audio a = Util.getAudioFile(fileName, getContentResolver());
					a.setFileStatus(FileStatus.NeedToUpload.ordinal());

					audios.clear();
					
					audios.add(0,a);
					
					audios.add(1, new Audio("","","","-",0d));
					audios.add(2, new Audio("","","","-",0d));
					
					// setMusicTitle runs cleanAudios on the field, so the two padding entries are
					// removed again right after being added.
					setMusicTitle();
					
					hasChanges = true;
				}
			}
		}
	}
	
	private void setBookCover()
	{
		if(bookCoverBitmap != null)
		{	
			bookCoverBitmap = BitmapHelper.getRoundedBitmap(bookCoverBitmap, (int)this.getResources().getDimension(R.dimen.rounded_bitmap));
			
			if(bookCoverBitmap != null)
			{
				Util.setRoundedImage(this, ivCover, bookCoverBitmap);
			}
		}
	}
	
	/**
	 * Shows "-" for no real songs, the song name for one, or the songs_selected count string for
	 * more.
	 */
	void setMusicTitle()
	{
		ArrayList<Audio> filtered = cleanAudios(audios);
		 if(filtered == null || filtered.size() == 0)
		 {
			 snsSong.setMusicTitle("-", false);
		 }
		 else if(filtered.size() == 1)
		 {
			snsSong.setMusicTitle(filtered.get(0).getName(), false);
		 }
		 else
		 {
			 snsSong.setMusicTitle(getString(R.string.songs_selected, filtered.size()), false);
		 }
	}
	
	@Override
	public void OnConfirmButton(String date, SnapEditText selectedEditText, int type) 
	{
		// Only type 2 confirmations write the chosen date into the field; every overload hides the
		// date button again.
		if(type == 2)
		{
		stvBookDate.setText(date);
		}
		btBookDate.setAlpha(0);
	}

	@Override
	public void OnConfirmButton(String date, TextView selectedTextView,
			int type, boolean timeLess) 
	{
		btBookDate.setAlpha(0);
	}

	@Override
	public void OnConfirmButton(String date, TextView selectedTextView, int type) 
	{
		btBookDate.setAlpha(0);
	}

	@Override
	public void onKeyboardStateChanged(int state) 
	{
		// State 1 means the keyboard is shown: both bottom bars are hidden, and the delete bar
		// returns on hide only in "edit_book" mode.
		if(state == 1)
		{
			//hide the bottom bars while the keyboard is up
			horizontalBarBottom.setVisibility(View.GONE);
			horizontalBarDeleteBook.setVisibility(View.GONE);
		}
		else
		{
			horizontalBarBottom.setVisibility(View.VISIBLE);
			if("edit_book".equals(action))
			{
				horizontalBarDeleteBook.setVisibility(View.VISIBLE);
			}
		}

	}
}
