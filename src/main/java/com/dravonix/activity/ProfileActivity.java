/*
 * Shows and edits the signed-in user's profile, reading its values from the User singleton and
 * saving changes through the user service. The base activity receives the layout in onCreate and
 * drives the overridden hooks that load services, register the update callback, bind views, attach
 * listeners and fill the views. A photo picked in SelectMediaActivity comes back through
 * onActivityResult as a UserCover, which is previewed at once but only stored and queued for
 * upload when the bottom bar is tapped and validation passes. That tap sends the profile update,
 * and the registered callback refreshes the User singleton and closes the screen.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.listener.OnKeyboardStateChangedListener;
import com.dravonix.model.BookCover;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.UpdateProfileParameter;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.service.FileStatus;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.ImageLoaderHelper;
import com.dravonix.util.Util;
import com.dravonix.view.SnapCheckBox;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapLinearLayout;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends SnapActivity implements OnKeyboardStateChangedListener {

	SnapEditText setName;
	SnapEditText setEmail;
	SnapEditText setPassword;
	SnapEditText setPasswordConfirm;
	SnapEditText setVisualizations;
	SnapEditText setFollowers;
	SnapEditText setPlan;
	SnapEditText setContactEmailProfileActivity;
	ImageView ivProfile;
	SnapTextView stvLogout;
	SnapCheckBox scbNotifications;
	SnapHorizontalBar horizontalBarTop;
	SnapHorizontalBar horizontalBarBottom;
	SnapLinearLayout llMainLayout;
	/**
	 * Shared by registerCallbacks and the save handler, so registerCallbacks must run before the
	 * bottom bar is tapped.
	 */
	SafeCallback<UserInfoResponse> mUserInfoCallback;

	boolean shouldUpdateProfile = false;
	/**
	 * Checked state the notifications box starts with: the box shows the inverse of
	 * pushFromFollowers, and this is read from the User singleton when the activity object is
	 * built.
	 */
	boolean currentCheckBoxPosition = !User.getInstance().getPushFromFollowers();

	SnapImageButton sibSubscriptionDescription;

	Button btVisualizations;
	Button btContactEmail;

	/**
	 * Cover picked in this session; it stays null until onActivityResult builds one, and only a
	 * non-null cover is saved and uploaded.
	 */
	UserCover userCover;
	Bitmap userCoverBitmap;
	/**
	 * Kept in a field because Picasso holds Targets only weakly, so a target held only by a local
	 * could be collected before the thumbnail arrives.
	 */
	Target userCoverTarget;

	Animation customAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_profile);
	}

	@Override
	public void setGlobalVariables() {
		mUserService = HttpClientController.getInstance().provideUserService();
		customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
	}

	@Override
	public void registerCallbacks() {
		mUserInfoCallback = new SafeCallback<UserInfoResponse>() {
			@Override
			public void onSuccess(UserInfoResponse result, Response response) {
				dismissLoadingDialog();

				if (result.isStatusOk()) {
					User.getInstance().updateUser(result);
					setResult(RESULT_OK);
				} else {
					Util.treatStatusNotOk(ProfileActivity.this, result);
				}
				finish();
			}

			@Override
			public void onFailure(RetrofitError error) {
				Util.treatRequestFailure(ProfileActivity.this, error);
			}
		};
		registerCallback(mUserInfoCallback);
	}

	@Override
	public void registerIds(View parent) {
		horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopProfileActivity);
		horizontalBarBottom = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomProfileActivity);
		stvLogout = (SnapTextView) findViewById(R.id.textViewLogout);
		ivProfile = (ImageView) findViewById(R.id.ivProfileActivity);
		setName = (SnapEditText) findViewById(R.id.setNameProfileActivity);
		setEmail = (SnapEditText) findViewById(R.id.setEmailProfileActivity);
		// Email, views, followers, plan and contact email are display-only fields; only name,
		// password and confirmation are edited here.
		setEmail.setEditTextEnabled(false);
		setPassword = (SnapEditText) findViewById(R.id.setPasswordProfileActivity);
		setPasswordConfirm =
			(SnapEditText)findViewById(R.id.setPasswordConfirmProfileActivity);
		btVisualizations = (Button) findViewById(R.id.btVisualizations);
		btContactEmail = (Button) findViewById(R.id.btContactEmail);
		setVisualizations =
			(SnapEditText)findViewById(R.id.setVisualizationsProfileActivity);
		setVisualizations.setEditTextEnabled(false);
		setFollowers = (SnapEditText) findViewById(R.id.setFollowersProfileActivity);
		setFollowers.setEditTextEnabled(false);
		setPlan = (SnapEditText) findViewById(R.id.setPlanProfileActivity);
		setPlan.setEditTextEnabled(false);
		setContactEmailProfileActivity = (
			SnapEditText)findViewById(R.id.setContactEmailProfileActivity);
		setContactEmailProfileActivity.setEditTextEnabled(false);
		scbNotifications =
			(SnapCheckBox)findViewById(R.id.scbNotificationsProfileActivity);
		llMainLayout = (SnapLinearLayout) findViewById(R.id.llProfileMainLayout);
		// The bottom bar doubles as the save button, which its click listener below makes clear.
		horizontalBarBottom.setCenterTextColor(getResources().getColor(R.color.white));
		sibSubscriptionDescription = (SnapImageButton) findViewById(R.id.sibSubscriptionDescription);
	}

	@Override
	public void setListeners() {
		sibSubscriptionDescription.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ProfileActivity.this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.terms));
				intent.putExtra(WebViewActivity.EXTRA_URL, "http://vendor.example/terms-of-use");
				startActivity(intent);
			}
		});

		// Routes keyboard show and hide events to onKeyboardStateChanged.
		llMainLayout.setListener(this);

		ivProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ProfileActivity.this, SelectMediaActivity.class);
				intent.setAction("user_cover");
				// Request code 105 must match the check in onActivityResult or the picked cover is
				// ignored.
				startActivityForResult(intent, 105);
			}

		});

		stvLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancelableDialog("", getString(R.string.log_out_confirmation), getString(R.string.log_out_camel), getString(R.string.cancel), new OnSnapMessageDialogButtonClick() {
					@Override
					public void onButtonClick(SnapDialog snapDialog, int buttonClickedPosition) {
						// Only button position 2 logs out; any other position just closes the
						// dialog.
						if (buttonClickedPosition == 2) {
							Util.logOut(ProfileActivity.this, true);
						}
						snapDialog.dismiss();
					}
				});
			}
		});

		horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		horizontalBarBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved or uploaded unless validateFields passes, and it shows its own
				// error message when it fails.
				if (validateFields()) {
					showLoadingDialog();

					/**
					 * If user has a cover to be uploaded, save it as a
					 * UserCover, that will be fetched by the upload service
					 */
					if (Util.isObjectNotNull(userCover)) {
						// Saving comes before starting the service so the service finds the stored
						// cover when it looks for it.
						UserCover.saveUserCover(userCover);
						startUploadService(ProfileActivity.this);
					}

					User user = User.getInstance();

					mUserService.updateprofile(
						new UpdateProfileParameter(
							ProfileActivity.this,
							user.getFacebookToken(),
							setName.getText(),
							(scbNotifications.getCheckBox().isChecked()) ? 0 : 1,
							user.getToken(),
							String.valueOf(user.getUserId()),
							user.getEmail(),
							setPassword.getText(),
							"",
							user.getImei()),
						mUserInfoCallback);
				}

			}
		});

		scbNotifications.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Marks an update as needed only while the box differs from its starting state, so
				// checking and then unchecking it sets the flag back to false.
				if (currentCheckBoxPosition == isChecked) {
					shouldUpdateProfile = false;
				} else {
					shouldUpdateProfile = true;
				}
			}
		});

		btVisualizations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is reset to alpha 0 in onResume, so tapping makes it visible while
				// the alpha animation runs.
				btVisualizations.setAlpha(1);
				if (customAnimation != null) {
					view.startAnimation(customAnimation);
				}
				// With zero views the list would be empty, so a message is shown instead and the
				// button is hidden again.
				if (User.getInstance().getViews() > 0) {
					startActivity(new Intent(ProfileActivity.this, BooksViewsActivity.class));
				} else {
					showInfoMessage(getString(R.string.no_views_error));
					btVisualizations.setAlpha(0);
				}
			}
		});

		btContactEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btContactEmail.setAlpha(1);
				if (customAnimation != null) {
					view.startAnimation(customAnimation);
				}
				// ACTION_SENDTO with a mailto URI offers only apps that send email, and the
				// chooser lets the user pick one.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts(
						"mailto", getString(R.string.contact_email), null));
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
			}
		});
	}

	/**
	 * Validates the fields.
	 *
	 * @return true, if valid, false otherwise
	 */
	boolean validateFields() {
		boolean valid = false;

		//name
		if (setName.getEditText().getText().toString().equals("") ||
			!Util.validateFullName(setName.getEditText().getText().toString(), true)) {
			showInfoMessage(getString(R.string.user_name_blank_error));
		} else

		//passwords
		if (setPasswordConfirm.getEditText().getText().toString().equals("") &&
			!setPassword.getEditText().getText().toString().equals("")) {
			showInfoMessage(getString(R.string.blank_password_confirm_error));
		} else if (!setPassword.getEditText().getText().toString().equals(setPasswordConfirm.getEditText().getText().toString())) {
			showInfoMessage(getString(R.string.passwords_do_not_match_error));
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	protected void onResume() {
		super
			.onResume();
		GoogleAnalyticsTracker.trackScreen("Settings");
		// Hides both overlay buttons each time the screen returns; they stay clickable because
		// only their alpha changes.
		btVisualizations.setAlpha(0);
		btContactEmail.setAlpha(0);
	}

	@Override
	public void populateViews() {
		Bitmap bitmap = null;
		User user = User.getInstance();
		scbNotifications.setChecked(!user.getPushFromFollowers());
		setName.setText(user.getName());
		setEmail.setText(user.getEmail());
		setVisualizations.setText(String.valueOf(user.getViews()));
		setFollowers.setText(String.valueOf(user.getFollowers()));
		setPlan.setText(user.getPlanDescription());
		setContactEmailProfileActivity.setText(getString(R.string.contact_email));
		// A locally stored UserCover wins over the server photo, so a picked but not yet uploaded
		// cover is still shown.
		List<UserCover> userCoverList = UserCover.findAll();
		if (Util.isListFilled(userCoverList)) {
			// From local
			UserCover userCover = userCoverList.get(0);
			String userCoverUrl;
			if (Util.isStringValid(userCover.getS3FileName())) {
				// A cover with an S3 file name is shown through a signed URL; if signing yields no
				// valid URL the bitmap stays null and the image view is left as it is.
				userCoverUrl = Util.generateSignedUrl(this, userCover.getS3FileName());
				if (Util.isStringValid(userCoverUrl)) {
					bitmap = BitmapHelper.getRoundedBitmap(userCoverUrl, this, 150);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable
					.user_placeholder);
			}
		} else {
			// From server
			if (Util.isStringValid(user.getPhoto())) {
				// Evicting the URL from both image loader caches forces a fresh download, so a
				// photo replaced under the same URL is not served stale.
				MemoryCacheUtils.removeFromCache(user.getPhoto(), ImageLoaderHelper.getInstance(this).getMemoryCache());
				DiskCacheUtils.removeFromCache(user.getPhoto(), ImageLoaderHelper.getInstance(this).getDiskCache());
				bitmap = BitmapHelper.getRoundedBitmap(user.getPhoto(), this, 150);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable
					.user_placeholder);
			}
		}

		if (bitmap != null) {
			Util.setRoundedImage(ProfileActivity.this, ivProfile, bitmap);
		}

		// Toggling focusability off and then on again leaves the name field focusable in touch
		// mode, both the wrapper and its inner edit text.
		setName.getEditText().setFocusableInTouchMode(false);
		setName.setFocusableInTouchMode(false);
		setName.getEditText().setFocusable(false);
		setName.setFocusable(false);
		setName.getEditText().setFocusableInTouchMode(true);
		setName.setFocusableInTouchMode(true);
		setName.getEditText().setFocusable(true);
		setName.setFocusable(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 105) {
				BookCover bookCover = data.getParcelableExtra(SelectMediaActivity.SELECTED_BOOK_COVER);

				User user = User.getInstance();

				// Cover file name for S3
				String coverFileName;
				String localFileName = bookCover.getLocalfileName();
				// Names that start with "cover-" take the last segment of the Android path
				// instead, so "/sdcard/DCIM/img_1.jpg" gives "img_1.jpg"; other covers keep their
				// own file name.
				if (localFileName.startsWith("cover-")) {
					String androidPath = bookCover.getAndroidPath();
					coverFileName = androidPath.substring(androidPath.lastIndexOf("/") + 1);
				} else {
					coverFileName = bookCover.getFileName();
				}
				// The S3 key combines the user id and that cover file name, and it is stored on
				// the UserCover for the upload.
				String s3Key = Util.getUserCoverKey(
					String.valueOf(user.getUserId()),
					coverFileName);

				userCover = new UserCover(
					bookCover.getAndroidPath(),
					bookCover.getFileName(),
					bookCover.getLocalfileName(),
					bookCover.getFileId(),
					bookCover.getOrientation(),
					bookCover.getWidth(),
					bookCover.getHeight(),
					s3Key,
					bookCover.isFromGooglePhotos(),
					bookCover.getGooglePhotosHigh(),
					bookCover.getGooglePhotosLow(),
					bookCover.getGooglePhotosThumb()
				);
				// Marked for upload here, but the cover is only saved when the user taps save;
				// leaving the screen first discards it.
				userCover.setFileStatus(FileStatus.NeedToUpload.ordinal());

				// Google Photos covers load the thumbnail asynchronously through Picasso; a failed
				// load leaves the previous image in place.
				if (bookCover.isFromGooglePhotos()) {
					userCoverTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							ProfileActivity.this.userCoverBitmap = bitmap;
							if (Util.isObjectNotNull(ProfileActivity.this.userCoverBitmap)) {
								Bitmap rounded_bitmap = BitmapHelper.getRoundedBitmap(
									ProfileActivity.this.userCoverBitmap,
									(int)getResources()
										.getDimension(R.dimen.rounded_bitmap));
								if (rounded_bitmap != null) {
									Util.setRoundedImage(ProfileActivity.this, ivProfile, rounded_bitmap);
								}
							}
						}

						@Override
						public void onBitmapFailed(Drawable drawable) {
						}

						@Override
						public void onPrepareLoad(Drawable drawable) {
						}
					};
					Picasso.with(this).load(bookCover.getGooglePhotosThumb()).into(userCoverTarget);
				} else {
					// Local covers are decoded synchronously through the content resolver, then
					// rotated in native memory by the stored orientation.
					userCoverBitmap = userCover.getImage(getContentResolver());
					if (Util.isObjectNotNull(userCoverBitmap)) {
						JniBitmapHolder bitmapHolder = new JniBitmapHolder();
						bitmapHolder.storeBitmap(userCoverBitmap);
						String orientation = userCover.getOrientation();
						// Only "90", "180" and "270" rotate the bitmap; any other value keeps it
						// as decoded.
						if (orientation.equals("90")) {
							bitmapHolder.rotateBitmapCw90();
						} else if (orientation.equals("180")) {
							bitmapHolder.rotateBitmap180();
						} else if (orientation.equals("270")) {
							bitmapHolder.rotateBitmapCcw90();
						}
						// Returns the rotated bitmap and frees the native copy, so the holder must
						// not be used after this call.
						userCoverBitmap = bitmapHolder.getBitmapAndFree();
						if (Util.isObjectNotNull(userCoverBitmap)) {
							Bitmap rounded_bitmap = BitmapHelper.getRoundedBitmap(
								userCoverBitmap,
								(int)getResources().getDimension(R.dimen.rounded_bitmap));
							if (rounded_bitmap != null) {
								Util.setRoundedImage(this, ivProfile, rounded_bitmap);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Closes without calling setResult, so the caller gets RESULT_CANCELED unless a save
		// already set RESULT_OK.
		finish();
	}

	@Override
	public void onKeyboardStateChanged(int state) {
		// State 1 hides the bottom save bar while the keyboard covers the screen; any other state
		// shows it again.
		if (state == 1) {
			horizontalBarBottom.setVisibility(View.GONE);
		} else {
			horizontalBarBottom.setVisibility(View.VISIBLE);
		}
	}
}
