/*
 * Lists the users who liked, or who viewed, one book, depending on the usersType extra (likes by
 * default). Setup reads the book id, looks up the stored Book and builds a thumbnail ImageFetcher
 * with its cache. populateViews shows a loading dialog and calls getLikes or getViews, and both
 * answer through one callback. On success the callback fills in the count and icon, then a
 * ListLikes task builds the adapter and attaches it to the list. onPause and onResume stop and
 * restart the fetcher's work, and onDestroy closes its cache.
 */
package com.dravonix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.adapter.LikesAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.model.Book;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.GetLikesParameter;
import com.dravonix.restclient.response.GetLikesResponse;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LikesActivity extends SnapActivity {

	public static final String USERS_TYPE = "usersType";

	public static final String USERS_TYPE_LIKES = "usersTypeLikes";

	public static final String USERS_TYPE_VIEWS = "usersTypeViews";

	String bookId;

	Book book;

	ImageCache.ImageCacheParams cacheParams;

	private ImageFetcher mImageFetcher;

	private int mImageThumbSize;

	private int mImageThumbSpacing;

	ListView lvLikes;

	String usersType = USERS_TYPE_LIKES;

	SnapTextView stvLikes;

	ImageView ivUsersType, ivClose;

	LikesAdapter mLikesAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_likes);
	}

	SafeCallback<GetLikesResponse> getLikesResponseCallback;

	@Override
	public void setGlobalVariables() {

		// Every check below compares only against USERS_TYPE_LIKES, so any other value behaves as
		// views.
		if (Util.isObjectNotNull(getIntent()) && getIntent().hasExtra(USERS_TYPE)) {
			usersType = getIntent().getStringExtra(USERS_TYPE);
		}

		this.mBookService = HttpClientController.getInstance().provideBookService();

		// populateViews passes this to Long.parseLong, so the extra must hold a decimal number.
		this.bookId = getIntent().getStringExtra("book_id");

		if (bookId != null && !bookId.isEmpty()) {
			// The first matching row is kept; book stays null when the query returns nothing.
			List<Book> books = (List<Book>) Book.find(Book.class, "book_id = ?", bookId);
			if (books.size() > 0) {
				book = books.get(0);
			}
		}

		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");

		cacheParams.setMemCacheSizePercent(0.08F);

		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.user_placeholder);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	@Override
	protected void onResume() {
		super.onResume();

		GoogleAnalyticsTracker.trackScreen("Likes");

		// This undoes the setExitTasksEarly(true) set in onPause. The adapter is refreshed so
		// visible rows request their images again.
		mImageFetcher.setExitTasksEarly(false);

		if (mLikesAdapter != null) {
			mLikesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mImageFetcher.closeCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// The pending work is stopped and the cache is flushed while the screen is hidden;
		// onResume restores the first of these.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void registerCallbacks() {
		getLikesResponseCallback = new SafeCallback<GetLikesResponse>() {

			@Override
			public void onSuccess(GetLikesResponse getLikesResponse, Response response) {

				if (getLikesResponse.isStatusOk()) {

					// The displayed count and the icon both follow usersType: likes gives getLikes
					// and the like icon, and any other value gives getViews and the eye icon.
					stvLikes.setText(usersType.equals(USERS_TYPE_LIKES) ? getLikesResponse.getLikes() : getLikesResponse.getViews());
					ivUsersType.setImageDrawable(getResources().getDrawable(usersType.equals(USERS_TYPE_LIKES) ? R.drawable.palmas_icon_like : R.drawable.long_press_eye));
					// With a null or empty user list no ListLikes task runs, so the loading dialog
					// must be dismissed here, because only onPostExecute would otherwise dismiss
					// it.
					if (getLikesResponse.getUsers() != null && getLikesResponse.getUsers().size() > 0) {
						new ListLikes(getLikesResponse.getUsers()).execute();
					} else {
						dismissLoadingDialog();
					}

				} else {
					Util.treatStatusNotOk(LikesActivity.this, getLikesResponse);
				}
			}

			@Override
			public void onFailure(RetrofitError retrofitError) {
				Util.treatRequestFailure(LikesActivity.this, retrofitError);
			}
		};

		registerCallback(getLikesResponseCallback);
	}

	@Override
	public void registerIds(View view) {
		ivClose = (ImageView) findViewById(R.id.ivClose);
		stvLikes = (SnapTextView) findViewById(R.id.stvLikes);
		ivUsersType = (ImageView) findViewById(R.id.ivUsersType);
		lvLikes = (ListView) findViewById(R.id.lvLikes);
	}

	@Override
	public void setListeners() {
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void populateViews() {
		showLoadingDialog();

		User user = User.getInstance();

		if (usersType.equals(USERS_TYPE_LIKES)) {
			// Both branches send the same GetLikesParameter built from the current User's tokens,
			// id and IMEI; only the endpoint differs.
			mBookService.getLikes(new GetLikesParameter(user.getFacebookToken(), Long.parseLong(bookId), user.getUserIdString(), user.getToken(), user.getImei()), getLikesResponseCallback);

		} else {
			mBookService.getViews(new GetLikesParameter(user.getFacebookToken(), Long.parseLong(bookId), user.getUserIdString(), user.getToken(), user.getImei()), getLikesResponseCallback);
		}
	}

	/**
	 * The adapter is created in doInBackground, then attached in onPostExecute, which runs on the
	 * UI thread, where the ListView may be touched.
	 */
	class ListLikes extends AsyncTask<Void, Void, Void> {

		ArrayList<User> users = new ArrayList<User>();

		public ListLikes(ArrayList<User> users) {
			super();
			this.users = users;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			mLikesAdapter = new LikesAdapter(LikesActivity.this, users);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissLoadingDialog();
			// The loading dialog shown in populateViews is dismissed just before the list gets its
			// adapter.
			lvLikes.setAdapter(mLikesAdapter);
		}
	}
}
