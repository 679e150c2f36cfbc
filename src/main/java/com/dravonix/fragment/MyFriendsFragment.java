/*
 * Shows the signed-in user's friends in a list, lets the user follow or unfollow a friend with a
 * row checkbox, search for users, and open a friend's books screen. The base class's onCreateView
 * calls setGlobalVariables, registerIds, registerCallbacks, setListeners and populateViews in that
 * order. Becoming visible shows the loading dialog and requests the friends, whose callback stores
 * mFriends and mTopUsers and hands them to setFriendsList, which builds the adapter in a
 * SetFriendsScreen task. Search results go into mFriendsSuggestions. While that list is non-empty,
 * row clicks and checkbox clicks index into it instead of mFriends.
 */
package com.dravonix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.activity.FriendBooksActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.adapter.AutoCompleteTextViewCustomAdapter;
import com.dravonix.adapter.MyFriendsAdapter;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.listener.OnKeyboardStateChangedListener;
import com.dravonix.model.FacebookUser;
import com.dravonix.model.Friend;
import com.dravonix.model.TopUser;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.FollowerParameter;
import com.dravonix.restclient.parameter.GetUsersParameter;
import com.dravonix.restclient.parameter.SearchParameter;
import com.dravonix.restclient.response.GetUsersResponse;
import com.dravonix.restclient.response.SearchResponse;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.util.AnimationUtil;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapLinearLayout;
import com.dravonix.view.SnapSearchBar;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFriendsFragment extends SnapFragment implements OnFavoriteClickListener, OnSearchListener, OnKeyboardStateChangedListener {
	
	/**
	 * Intent extra keys read by the friend books screen. FRIEND_BOOKS_REQUEST lets
	 * onActivityResult recognise its return.
	 */
	public static final String IS_FAVORITE_EXTRA = "is_favorite";
	public static final String USER_ID_EXTRA = "user_id";
	public static final int FRIEND_BOOKS_REQUEST = 101;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	AutoCompleteTextViewCustomAdapter mActvAdapter;
	SnapSearchBar snapSearchBar;
	ListView lvFriends;
	/**
	 * Friends from the last successful getusers response. Row positions index into it whenever
	 * mFriendsSuggestions is empty.
	 */
	ArrayList<Friend> mFriends;
	ArrayList<TopUser> mTopUsers;
	/**
	 * Set by onFavoriteClick and read by mFollowerCallback. Only one target is kept, so the reply
	 * acts on whichever friend was stored last.
	 */
	Friend mCurrentFollowingUser;
	/**
	 * Users from the last search. Emptied by clearSuggestions, which switches position lookups
	 * back to mFriends.
	 */
	ArrayList<FacebookUser> mFriendsSuggestions;
	SafeCallback<StatusResponse> mFollowerCallback;
	SafeCallback<GetUsersResponse> mGetUsersCallback;
	SafeCallback<SearchResponse> mSearchCallback;
	MyFriendsAdapter mMyFriendsAdapter;
	SnapHorizontalBar horizontalBarTop;
	private ImageFetcher mImageFetcher;
	SnapLinearLayout llMainLayout;
	LinearLayout llSuggestions;

	public static MyFriendsFragment newInstance(){
		MyFriendsFragment friendsFragment = new MyFriendsFragment();
		return friendsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_my_friends);
	}

	@Override
	public void setGlobalVariables() {
		// Runs first in the base onCreateView, before the views or callbacks exist.
		mUserService = HttpClientController.getInstance().provideUserService();
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mActivity, "thumbs");
		mImageThumbSize = mActivity.getResources().getDimensionPixelSize(R.dimen.rounded_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
		// The cache params are set up before addImageCache, which takes them, is called.
		cacheParams.setMemCacheSizePercent(0.08f);
		
		mImageFetcher = new ImageFetcher(mActivity, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.user_placeholder);
		mImageFetcher.addImageCache(mActivity.getSupportFragmentManager(), cacheParams);
	}

	@Override
	public void registerCallbacks() {
		// On success the stored flag is toggled, e.g. isFavorite() true gives setFavorite(0) and
		// false gives 1. The same value is then copied to the entry with the same user id in
		// mFriends, because the clicked object may come from the search results.
		mFollowerCallback = new SafeCallback<StatusResponse>() {

			@Override
			public void onSuccess(StatusResponse status, Response response) {
				// On a non-OK status the favorite flag is left unchanged, and the row is redrawn from it.
				if(!status.isStatusOk()){
					Util.treatStatusNotOk(mActivity, status);
					mMyFriendsAdapter.notifyDataSetChanged();
				}else{
					if(mCurrentFollowingUser != null){
						mCurrentFollowingUser.setFavorite(mCurrentFollowingUser.isFavorite()? 0:1);
						mMyFriendsAdapter.setFriendFollowedStatus(mCurrentFollowingUser);
						
						if(Util.isListFilled(mFriends)){
							for(Friend friend : mFriends){
								if(friend.getUserId().equals(mCurrentFollowingUser.getUserId())){
									friend.setFavorite(mCurrentFollowingUser.getFavorite());
									// User ids are taken as unique, so the scan stops at the first
									// match.
									break;
								}
							}
						}
					}
				}
			}

			@Override
			public void onFailure(RetrofitError error) {
				Util.treatRequestFailure(mActivity, error);				
				// Redrawing puts the checkbox the user already toggled back to the unchanged
				// stored flag.
				mMyFriendsAdapter.notifyDataSetChanged();
			}
		};
		this.registerCallback(mFollowerCallback);


		mGetUsersCallback = new SafeCallback<GetUsersResponse>() {


			@Override
			public void onSuccess(GetUsersResponse getUsersResponse, Response response) {
				if(getUsersResponse.isStatusOk()){
					
					// setMenuVisibility(false) hides the list, so it is shown again here.
					lvFriends.setVisibility(ListView.VISIBLE);
					mFriends = getUsersResponse.getFriends();
					mTopUsers = getUsersResponse.getTopUsers();
					
					setFriendsList(mFriends, mTopUsers);
				}else{
					Util.treatStatusNotOk(mActivity, getUsersResponse);
					// On success the dialog is dismissed later, in SetFriendsScreen.onPostExecute,
					// so only the error paths dismiss it here.
					dismissLoadingDialog();
				}
			}

			@Override
			public void onFailure(RetrofitError error) {
				Util.treatRequestFailure(mActivity, error);
				dismissLoadingDialog();
			}
		};
		this.registerCallback(mGetUsersCallback);

		mSearchCallback = new SafeCallback<SearchResponse>(){


			@Override
			public void onSuccess(SearchResponse searchResponse, Response response) {
				mFriendsSuggestions = searchResponse.getUsers();
				
				// Copying into a new list means a later clearSuggestions does not empty the list
				// handed to the adapter. Top users are not shown for search results.
				ArrayList<Friend> friends = new ArrayList<Friend>();
				friends.addAll(mFriendsSuggestions);
				setFriendsList(friends, null);
			}

			// A failed search leaves the current list and suggestions as they were.
			@Override
			public void onFailure(RetrofitError error) {
			}

		};
		this.registerCallback(mSearchCallback);
	}
	
	/**
	 * Skipped while the fragment is not attached. A null friends list is shown as an empty list by
	 * the task.
	 */
	private void setFriendsList(ArrayList<Friend> friends, ArrayList<TopUser> topUsers){
		if(isAdded())
			new SetFriendsScreen(friends, topUsers).execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher load images again after onPause and redraws rows so their images
		// reload.
		if (Util.isObjectNotNull(mImageFetcher)) {
			mImageFetcher.setExitTasksEarly(false);
			if(Util.isObjectNotNull(mMyFriendsAdapter))
				mMyFriendsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first and cancels the registered callbacks before the image cache
		// closes.
		if (Util.isObjectNotNull(mImageFetcher)) {
			mImageFetcher.closeCache();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (Util.isObjectNotNull(mImageFetcher)) {
			// Unpauses any held work and makes pending loads exit early, then writes the cache out
			// while the screen is hidden.
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	public void registerIds(View v) {
		horizontalBarTop = (SnapHorizontalBar) v.findViewById(R.id.horizontalBarTopMyFriendsFragment);
		lvFriends = (ListView) v.findViewById(R.id.lvFriendsMyFriendsFragment);
		snapSearchBar = (SnapSearchBar) v.findViewById(R.id.searchBarMyFriendsFragment);
		snapSearchBar.setFieldHighlighted(true);
		llMainLayout = (SnapLinearLayout) v.findViewById(R.id.llMyFriendsMainLayout);
	}

	@Override
	public void populateViews() {
	}

	@Override
	public void setListeners() {
		llMainLayout.setListener(this);
		
		// The cast requires the host activity to be a MainActivity. The button switches it to tab
		// 1.
		horizontalBarTop.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)mActivity).goToTab(1);
			}
		});
		
		horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSearch();
			}
		});
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The extras are read before clearSuggestions runs, because the index must resolve
				// against the list the user actually clicked.
				hideSearchBar();
				Intent friendBooksIntent = new Intent(mActivity, FriendBooksActivity.class);

				if(Util.isListFilled(mFriendsSuggestions)){
					friendBooksIntent.putExtra(USER_ID_EXTRA, mFriendsSuggestions.get(position).getUserId());
					friendBooksIntent.putExtra(IS_FAVORITE_EXTRA, mFriendsSuggestions.get(position).isFavorite());
				}
				else {
					friendBooksIntent.putExtra(USER_ID_EXTRA, mFriends.get(position).getUserId());
					friendBooksIntent.putExtra(IS_FAVORITE_EXTRA, mFriends.get(position).isFavorite());
				}
				horizontalBarTop.setVisibility(View.VISIBLE);
				snapSearchBar.getTextField().setText("");
				snapSearchBar.getTextField().clearFocus();
				snapSearchBar.enableBackButton(false);
				setFriendsList(mFriends, mTopUsers);
				clearSuggestions();
				// Started for a result, so a RESULT_OK return reloads the friends in
				// onActivityResult.
				startActivityForResult(friendBooksIntent, FRIEND_BOOKS_REQUEST);
			}
		});
		
		snapSearchBar.setSearchListener(this, false);

		// Autocomplete items are FacebookUser objects. The screen opens as not followed and
		// without a result, so no reload follows. The literal key has the same value as
		// USER_ID_EXTRA.
		snapSearchBar.getTextField().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setFriendsList(mFriends, null);
				FacebookUser faceUser = (FacebookUser) parent.getItemAtPosition(position);
				snapSearchBar.getTextField().setText("");

				Intent intent = new Intent(mActivity, FriendBooksActivity.class);
				intent.putExtra("user_id", faceUser.getUserId());
				intent.putExtra(IS_FAVORITE_EXTRA, false);
				startActivity(intent);
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the friends without the loading dialog. The response replaces mFriends and
		// mTopUsers.
		if(requestCode == FRIEND_BOOKS_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				User user = User.getInstance();
				this.mUserService.getusers(new GetUsersParameter(user.getFacebookToken(), user.getUserIdString(), user.getToken(), user.getImei()), mGetUsersCallback);
			}
		}
	}
	
	/**
	 * Used as the signal that this page became visible: visible triggers a fresh load behind the
	 * dialog. Hidden only hides the list, and the null check covers calls that arrive before
	 * registerIds.
	 */
	@Override
	public void setMenuVisibility(boolean isVisibleToUser) {
		super.setMenuVisibility(isVisibleToUser);
		if(isVisibleToUser){
			showLoadingDialog();
			User u = User.getInstance();
			mUserService.getusers(new GetUsersParameter(User.getInstance().getFacebookToken(), u.getUserIdString(), u.getToken(), u.getImei()), mGetUsersCallback);
		}else{
			if(Util.isObjectNotNull(lvFriends)){
				lvFriends.setVisibility(ListView.GONE);
			}
		}
	}

	/**
	 * The checkbox tag holds the row position as an Integer. Its checked state has already flipped
	 * when this runs, so checked means follow and unchecked means unfollow.
	 */
	@Override
	public void onFavoriteClick(View v) {
		CheckBox cbString = (CheckBox) v;
		
		if(Util.isListFilled(mFriendsSuggestions)){
			mCurrentFollowingUser = mFriendsSuggestions.get((Integer)cbString.getTag());
		}else{
			mCurrentFollowingUser = mFriends.get((Integer)cbString.getTag());
		}
		User u = User.getInstance();
		if(cbString.isChecked()){
			mUserService.addfollower(new FollowerParameter(u.getFacebookToken(), u.getUserIdString(), u.getToken(), mCurrentFollowingUser.getUserId(), u.getImei()), mFollowerCallback);
		}
		else{
			mUserService.removefollower(new FollowerParameter(u.getFacebookToken(), u.getUserIdString(), u.getToken(), mCurrentFollowingUser.getUserId(), u.getImei()), mFollowerCallback);
		}
	}

	@Override
	public void onSearchListener(int text) {
		User u = User.getInstance();
		mUserService.search(new SearchParameter(snapSearchBar.getSearchText(), u.getFacebookToken(), u.getUserIdString(), u.getToken(), u.getImei()), mSearchCallback);
	}
	
	private void openSearch() {
		snapSearchBar.setFieldHighlighted(true);
		AnimationUtil.AnimationListener anListener = new AnimationUtil.AnimationListener() {

			@Override
			public boolean onAnimationStart(View view) {
				return false;
			}

			@Override
			public boolean onAnimationEnd(View view) {
				snapSearchBar.getTextField().requestFocus();
				snapSearchBar.enableBackButton(true);
				mActivity.showKeyboard();
				return false;
			}

			@Override
			public boolean onAnimationCancel(View view) {
				return false;
			}
		};
		
		// A reveal animation is used from Lollipop on, otherwise a 1000 ms fade. Either way,
		// focus, the back button and the keyboard come only when the animation ends.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			AnimationUtil.reveal(snapSearchBar, anListener);
		}else{
			AnimationUtil.fadeInView(snapSearchBar, 1000, anListener);
		}
	}

	@Override
	public void onEmptySearchListener() {
		// Shows the full friends list again, without top users.
		setFriendsList(mFriends, null);
		clearSuggestions();
	}

	private void clearSuggestions() {
		if(Util.isListFilled(mFriendsSuggestions))
			mFriendsSuggestions.clear();
	}

	@Override
	public void onNothingFoundListener() {
		// Null friends become an empty list in the task, so the list shows no rows.
		setFriendsList(null, null);
		clearSuggestions();
	}

	@Override
	public void onSearchCleanedListener() {
	}
	
	@Override
	public void onBackPressedListener() {
		hideSearchBar();
		mActivity.hideKeyboard();
		setFriendsList(mFriends, mTopUsers);
		clearSuggestions();
	}

	@Override
	public void onKeyboardStateChanged(int state) {
	}
	
	@Override
	public void onFocusChangeListener(boolean hasFocus) {
		// Gaining focus swaps the top bar for the search bar's back button. Losing it closes the
		// search and restores the full list.
		if(hasFocus){
			horizontalBarTop.setVisibility(View.GONE);
			snapSearchBar.enableBackButton(true);
		}else{
			hideSearchBar();
			horizontalBarTop.setVisibility(View.VISIBLE);
			snapSearchBar.enableBackButton(false);
			setFriendsList(mFriends, mTopUsers);
			clearSuggestions();
		}
	}
	
	private void hideSearchBar() {
		snapSearchBar.enableBackButton(false);
		snapSearchBar.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the adapter in the background and attaches it on the UI thread. The adapter is kept
	 * in the task and stored in mMyFriendsAdapter only when it is attached.
	 */
	class SetFriendsScreen extends AsyncTask<Void, Void, Void>{
		
		ArrayList<Friend> friends = new ArrayList<Friend>();
		ArrayList<TopUser> topUsers = new ArrayList<TopUser>();
		MyFriendsAdapter friendsAdapter;
		
		public SetFriendsScreen(ArrayList<Friend> friends, ArrayList<TopUser> topUsers) {
			this.friends = friends;	
			this.topUsers = topUsers;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Null input, as from onNothingFoundListener, becomes an empty list so the adapter
			// always gets a list.
			if(!Util.isObjectNotNull(this.friends)){
				this.friends = new ArrayList<Friend>();
			}

			friendsAdapter = new MyFriendsAdapter(mActivity, this.friends, MyFriendsFragment.this, mImageFetcher);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The fragment may detach while the task runs. In that case the adapter is dropped and
			// the dialog is left alone.
			if(isAdded()){
				lvFriends.setVisibility(ListView.VISIBLE);
				mMyFriendsAdapter = friendsAdapter;
				lvFriends.setAdapter(mMyFriendsAdapter);
				dismissLoadingDialog();
			}
		}
	}
}
