/*
 * Shows the signed-in user's profile screen and lets them manage the Story TV link. On every
 * resume it fetches the profile through the user service, stores the result in the User singleton
 * and fills in photo, name, view count and the Story TV button label. The tap handlers then read
 * from that singleton: the views row opens the views list only when the count is above zero, and
 * the Story TV button either asks to confirm disassociation or opens the code screen. A confirmed
 * disassociation calls the service and logs out on success. getProfile relies on mUserService and
 * mUserInfoCallback being set by setGlobalVariables and registerCallbacks before onResume runs.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.enums.StoryTVStatus;
import com.dravonix.listener.OnSwipeTouchListener;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.GetProfileParameter;
import com.dravonix.restclient.parameter.LoginInformationParameter;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.util.Util;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.RetrofitError;

public class ProfileInitialScreenActivity extends SnapActivity {

	// LAYOUT
	private ImageView ivUser;
	/**
	 * Used only as a size reference: the user photo is resized to one pixel smaller than this view
	 * in each dimension.
	 */
	private ImageView ivCloud;
	private SnapImageButton ibSettings;
	private SnapImageButton ibClose;

	private SnapTextView stvUserName;
	private SnapTextView stvViews;

	private View btSyncStoryTV;
	private SnapTextView stvSyncStoryTV;

	private LinearLayout llMain;
	private LinearLayout llViews;

	/**
	 * Loaded in setGlobalVariables and played on the views row when it is tapped; the tap handler
	 * skips it if it is still null.
	 */
	private Animation customAnimation;

	// REQUEST
	private SafeCallback<UserInfoResponse> mUserInfoCallback;
	private SafeCallback<StatusResponse> mDisassociateUserCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hands the layout id to the SnapActivity overload instead of calling setContentView here.
		super.onCreate(savedInstanceState, R.layout.activity_profile_initial_screen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		GoogleAnalyticsTracker.trackScreen("Profile");

		// Runs on every resume, not just on creation, so changes made on screens opened from here,
		// such as settings or the Story TV code screen, show up when the user comes back.
		getProfile();
	}

	////////////////////////////////////////////////////////////
	////////////// Override Methods - SnapActivity /////////////
	////////////////////////////////////////////////////////////
	@Override
	public void setGlobalVariables() {
		/* USER SERVICE */
		mUserService = HttpClientController.getInstance().provideUserService();
		customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
	}

	@Override
	public void registerCallbacks() {
		mUserInfoCallback = new SafeCallback<UserInfoResponse>() {
			@Override
			public void onSuccess(UserInfoResponse userResponse, retrofit.client.Response response) {
				// Dismissed before the status check, so the dialog closes for both ok and not-ok
				// responses.
				dismissLoadingDialog();

				if (userResponse.isStatusOk()) {
					// The singleton is updated first, so the views tap and the Story TV button
					// later act on this response's values.
					User.getInstance().updateUser(userResponse);

					// Photo choice: if a cached UserCover exists and its first entry has an S3
					// file name, a signed URL is used. If signing gives an invalid string,
					// photoURL stays empty and the placeholder is shown; the response photo is not
					// used in that case. With no covers, or no file name, the response photo is
					// used.
					String photoURL = "";
					List<UserCover> userCoverList = UserCover.findAll();
					if (Util.isListFilled(userCoverList)) {
						UserCover userCover = userCoverList.get(0);
						if (Util.isStringValid(userCover.getS3FileName())) {
							String url = Util.generateSignedUrl(ProfileInitialScreenActivity.this,
									userCover.getS3FileName());
							if (Util.isStringValid(url)) {
								photoURL = url;
							}
						} else {
							photoURL = userResponse.getPhoto();
						}
					} else {
						photoURL = userResponse.getPhoto();
					}

					if (Util.isStringValid(photoURL)) {
						Picasso.with(ProfileInitialScreenActivity.this)
								.load(photoURL)
								.into(ivUser, new com.squareup.picasso.Callback() {
									@Override
									public void onSuccess() {
										android.view.ViewGroup.LayoutParams bitmapParams = ivUser
												.getLayoutParams();
										// The view is sized from the cloud's dimensions as they
										// are when the load finishes; for example, a 200x200 cloud
										// gives a 199x199 photo.
										bitmapParams.width = ivCloud.getWidth() - 1;
										bitmapParams.height = ivCloud.getHeight() - 1;
										ivUser.setLayoutParams(bitmapParams);
									}

									@Override
									public void onError() {

									}
								});
					} else {
						// Applies the same one-pixel-smaller sizing as the load path, so the
						// placeholder lines up with the cloud the same way a real photo does.
						ivUser.setImageDrawable(getResources().getDrawable(R.drawable.user_placeholder));
						android.view.ViewGroup.LayoutParams bitmapParams = ivUser.getLayoutParams();
						bitmapParams.width = ivCloud.getWidth() - 1;
						bitmapParams.height = ivCloud.getHeight() - 1;
						ivUser.setLayoutParams(bitmapParams);
					}

					stvViews.setText(String.valueOf(userResponse.getViews()));
					stvUserName.setText(userResponse.getName());

					//UPDATE STORY TV VIEW
					if (userResponse.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()) {
						stvSyncStoryTV.setText(R.string.disassociate_story_tv);
					} else {
						stvSyncStoryTV.setText(R.string.sync_story_tv);
					}
				} else {
					Util.treatStatusNotOk(ProfileInitialScreenActivity.this, userResponse);
				}
			}

			@Override
			public void onFailure(RetrofitError retrofitError) {
				Util.treatRequestFailure(ProfileInitialScreenActivity.this, retrofitError);
			}
		};

		mDisassociateUserCallback = new SafeCallback<StatusResponse>() {
			@Override
			public void onSuccess(StatusResponse statusResponse, retrofit.client.Response response) {
				dismissLoadingDialog();

				if (statusResponse.isStatusOk()) {
					// A successful disassociation ends the session instead of refreshing this
					// screen.
					Util.logOut(ProfileInitialScreenActivity.this, false);
				} else {
					Util.treatStatusNotOk(ProfileInitialScreenActivity.this, statusResponse);
				}
			}

			@Override
			public void onFailure(RetrofitError retrofitError) {
				Util.treatRequestFailure(ProfileInitialScreenActivity.this, retrofitError);
			}
		};

		// Both callbacks are handed to the SnapActivity helper after they are created; registering
		// before assignment would pass null.
		registerCallback(mUserInfoCallback);
		registerCallback(mDisassociateUserCallback);
	}

	@Override
	public void registerIds(View rootView) {
		// LAYOUT
		ivUser = (ImageView) findViewById(R.id.ivUser);
		ivCloud = (ImageView) findViewById(R.id.ivCloud);
		ibSettings = (SnapImageButton) findViewById(R.id.ivSettings);

		stvUserName = (SnapTextView) findViewById(R.id.stvUserName);
		stvViews = (SnapTextView) findViewById(R.id.stvViews);

		llMain = (LinearLayout) findViewById(R.id.llMain);
		llViews = (LinearLayout) findViewById(R.id.llViews);
		ibClose = (SnapImageButton) findViewById(R.id.ibClose);

		btSyncStoryTV = findViewById(R.id.sync_tv_button);
		stvSyncStoryTV = (SnapTextView) findViewById(R.id.sync_tv_text_view);
	}

	@Override
	public void populateViews() {
	}

	@Override
	public void setListeners() {
		llViews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customAnimation != null) {
					v.startAnimation(customAnimation);
				}

				// The count comes from the singleton, so it reflects the last successful profile
				// fetch, not the text shown in stvViews.
				if (User.getInstance().getViews() > 0) {
					Intent intent = new Intent(ProfileInitialScreenActivity.this, BooksViewsActivity.class);
					startActivity(intent);
				} else {
					showInfoMessage(getString(R.string.no_views_error));
				}
			}
		});

		ibSettings.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileInitialScreenActivity.this, ProfileActivity.class);
				startActivity(intent);
			}
		});

		ibClose.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only swipe up does anything beyond the base behavior, acting like the back key; the
		// other overrides just call super.
		OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(ProfileInitialScreenActivity.this) {
			@Override
			public void onSwipeUp() {
				super.onSwipeUp();
				onBackPressed();
			}

			@Override
			public void onSwipeLeft() {
				super.onSwipeLeft();
			}

			@Override
			public void onSwipeRight() {
				super.onSwipeRight();
			}

			@Override
			public void onSwipeDown() {
				super.onSwipeDown();
			}

			@Override
			public void onClick() {
				super.onClick();
			}

			@Override
			public void onDoubleClick() {
				super.onDoubleClick();
			}

			@Override
			public void onLongClick() {
				super.onLongClick();
			}
		};
		llMain.setOnTouchListener(swipeListener);

		btSyncStoryTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = User.getInstance();
				// Decided from the singleton's status rather than the button label, though both
				// come from the same profile response.
				if (user.getStoryTvStatus() == StoryTVStatus.Associated.ordinal()) {
					showDisassociateDialog();
				} else {
					// Builds a response object from the current user, and IS_LOGIN false tells the
					// code screen it was opened from the profile rather than during login.
					showStoryTVCodeScreen(new UserInfoResponse(user));
				}
			}
		});

	}

	////////////////////////////////////////////////////////////
	////////////////////// Methods - User //////////////////////
	////////////////////////////////////////////////////////////
	void getProfile() {
		// Closed in the callback's onSuccess once the response arrives.
		showLoadingDialog();

		User user = User.getInstance();
		// Argument order here is Facebook token, session token, user id, IMEI;
		// LoginInformationParameter in disassociateUser takes the id before the session token.
		mUserService.getProfile(new GetProfileParameter(this, user.getFacebookToken(), user.getToken(),
				String.valueOf(user.getUserId()), user.getImei()), mUserInfoCallback);
	}

	////////////////////////////////////////////////////////////
	////////////////// Private Methods - UI ////////////////////
	////////////////////////////////////////////////////////////

	private void showStoryTVCodeScreen(UserInfoResponse userInfoResponse) {
		Intent intent = new Intent(this, StoryTVCodeActivity.class);
		intent.putExtra("IS_LOGIN", false);
		intent.putExtra("USER", userInfoResponse);
		startActivity(intent);
	}

	private void showDisassociateDialog() {
		showCancelableDialog("",
				getString(R.string.disassociate_confirmation),
				getString(R.string.disassociate_story_tv),
				getString(R.string.cancel),
				new OnSnapMessageDialogButtonClick() {
					@Override
					public void onButtonClick(SnapDialog snapDialog, int button) {
						// 2 is the confirm (disassociate) button
						if (button == 2) {
							disassociateUser();
						}
						// The dialog is closed whichever button is pressed, after any disassociate
						// request has been started.
						snapDialog.dismiss();
					}
				});
	}

	private void disassociateUser() {
		showLoadingDialog();

		User user = User.getInstance();
		// Order is Facebook token, user id, session token, IMEI, which differs from the
		// GetProfileParameter order in getProfile.
		LoginInformationParameter loginParams = new LoginInformationParameter(
				user.getFacebookToken(), String.valueOf(user.getUserId()), user.getToken(), user.getImei());
		// The result goes to mDisassociateUserCallback, which logs out on an ok status.
		mUserService.disassociateUser(loginParams, mDisassociateUserCallback);
	}
}
