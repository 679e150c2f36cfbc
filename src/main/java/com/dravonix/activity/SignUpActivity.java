/*
 * Collects a new user's name, email, password and optional profile photo, checks them on screen
 * and sends a registration request, returning the created user and password to the caller as the
 * activity result. Setup hooks fill the view and service fields that later handlers read. A join
 * tap runs validateFields, then the terms check, then registerUser, whose asynchronous callback
 * either finishes with the result or shows an error dialog. A photo picked through
 * SelectMediaActivity is turned into a UserCover and a rotated preview in onActivityResult; the
 * success callback rebuilds its key with the new user id and saves it.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.dravonix.R;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.model.BookCover;
import com.dravonix.model.User;
import com.dravonix.model.UserCover;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.response.StatusResponse;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;
import com.dravonix.view.SnapEditText;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class SignUpActivity extends SnapActivity {

	/**
	 * Intent extra keys read by the caller; the result is sent with USER_CREATED rather than
	 * RESULT_OK, so the caller must compare resultCode against this value.
	 */
	public static final String USER  ="user";
	public static final String USER_PASSWORD  ="user_password";
	public static final int USER_CREATED  =110;
	private SnapTextView stvLabel,stvJoin,stvTerms;
	private SnapEditText setPassword,setPasswordConfirm,setEmail,setName;
	private SnapImageButton ibBack;

    private FrameLayout flUserPhoto;
    private ImageView ivUser;
    private LinearLayout llAddPhotoLabel;

    private ImageView ivCloud;
    private CheckBox cbTerms;

    /**
     * Stays null until a photo result arrives; the success callback saves a cover only when this
     * is non-null, so registering without a photo saves nothing.
     */
    private UserCover userCover;
    private Bitmap userCoverBitmap;

	private SafeCallback<UserInfoResponse> mUserInfoCallback;
	private Animation customAnimation;
    /**
     * Read from the IS_STORY_TV extra, default false, and sent in the register request as "1" or
     * "0".
     */
    private boolean isStoryTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_sign_up);
	}

	@Override
	public void setGlobalVariables() {
		// mUserService is inherited; registerUser calls register on it, so it must be set before
		// the join button can be used.
		mUserService = HttpClientController.getInstance().provideUserService();
		customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        if (Util.isObjectNotNull(getIntent())) {
            isStoryTv = getIntent().getBooleanExtra("IS_STORY_TV", false);
        }
	}

	@Override
	public void registerCallbacks() {
		mUserInfoCallback = new SafeCallback<UserInfoResponse>() {

			@Override
			public void onSuccess(UserInfoResponse userInfo, Response response) {
				dismissLoadingDialog();
				// When the server reports a non-OK status, an empty message becomes null so the
				// error dialog is shown with null instead of blank text.
				if (userInfo.isStatusOk()) {
                    if (Util.isObjectNotNull(userCover)) {
                        //user joined with profile picture
                        userCover.setS3FileName(Util.getUserCoverKey(String.valueOf(userInfo.getUserId()), userCover.getS3FileName()));
                        UserCover.saveUserCover(userCover);
                    }
					Intent i = new Intent();
					i.putExtra(USER, userInfo);
					i.putExtra(USER_PASSWORD, setPassword.getText());
					// Sets the result and closes the screen only on success; every failure path
					// leaves the user on the form.
					setResult(USER_CREATED, i);
					finish();
				} else {
					showRequestErrorDialog(!"".equals(userInfo.getMessage()) ?  userInfo.getMessage() : null);
				}
			}

			@Override
			public void onFailure(RetrofitError retrofitError) {
				// Each missing link (error, response, body, non-blank text, parseable JSON) falls
				// back to the generic error dialog; only a fully parsed StatusResponse shows the
				// server's own message.
				if (Util.isObjectNotNull(retrofitError)) {
                    if (Util.isObjectNotNull(retrofitError.getResponse())) {
                        TypedInput typedInput = retrofitError.getResponse().getBody();
                        if (Util.isObjectNotNull(typedInput)) {
                            // The cast requires the error body to be a TypedByteArray, and the
                            // bytes are decoded with the platform default charset.
                            String statusResponseJson = new String(((TypedByteArray) typedInput).getBytes());
                            if (Util.isStringValid(statusResponseJson)) {
                                StatusResponse statusResponse = parseStatusResponse(statusResponseJson);
                                if (Util.isObjectNotNull(statusResponse)) {
                                    showMessageDialog("", statusResponse.getMessage(), new OnSnapMessageDialogButtonClick() {
                                        @Override
                                        public void onButtonClick(SnapDialog dialog, int buttonIndex) {
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    showRequestErrorDialog(null);
                                }
                            } else {
                                showRequestErrorDialog(null);
                            }
                        } else {
                            showRequestErrorDialog(null);
                        }
                    } else {
                        showRequestErrorDialog(null);
                    }
                } else {
                    showRequestErrorDialog(null);
                }

				// Runs after whichever dialog was chosen, so the loading dialog is cleared on
				// every failure path.
				dismissLoadingDialog();
			}

		};
		registerCallback(mUserInfoCallback);
	}

	@Override
	public void registerIds(View root) {
		stvLabel = (SnapTextView) findViewById(R.id.stvLabel);
		ivCloud = (ImageView)findViewById(R.id.ivCloud);
		stvJoin = (SnapTextView) findViewById(R.id.stvJoinSignUpActivity);
		setPassword = (SnapEditText) findViewById(R.id.setPasswordSignUpActivity);
		setPasswordConfirm = (SnapEditText) findViewById(R.id.setPasswordConfirmSignUpActivity);
		setEmail = (SnapEditText) findViewById(R.id.setEmailSignUpActivity);
		setName = (SnapEditText) findViewById(R.id.setNameSignUpActivity);
		ibBack = (SnapImageButton) findViewById(R.id.ibBack);

        flUserPhoto = (FrameLayout) findViewById(R.id.flUserPhoto);
        ivUser = (ImageView) findViewById(R.id.ivUser);
        llAddPhotoLabel = (LinearLayout) findViewById(R.id.llAddPhotoLabel);

        stvTerms = (SnapTextView) findViewById(R.id.stvTermsLink);
        cbTerms = (CheckBox) findViewById(R.id.cbTerms);
	}

	@Override
	public void setListeners() {
		ibBack.setButtonClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		stvJoin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                if (customAnimation != null) {
                    v.startAnimation(customAnimation);
                }

				// The && short-circuits: the terms box is checked, and its message shown, only
				// after all fields pass, so at most one message appears per tap.
				if(validateFields() && userAgreedWithTerms()) {
					// ok, we have successfully validated the fields
					registerUser();
				}
			}
		});

        flUserPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //open select media activity
                Intent intent = new Intent(SignUpActivity.this, SelectMediaActivity.class);
                intent.setAction("user_cover");

                // 105 is the request code that onActivityResult matches to handle the picked
                // photo.
                startActivityForResult(intent, 105);
            }
        });

        stvTerms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (customAnimation != null) {
                    v.startAnimation(customAnimation);
                }

                // A Handler created here on the UI thread posts the WebViewActivity launch 500 ms
                // later, so the alpha animation starts before the new screen opens.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.terms));
                        intent.putExtra(WebViewActivity.EXTRA_URL, "http://company.example/terms-of-use");
                        startActivity(intent);
                    }
                }, 500);
            }
        });
	}

    private boolean userAgreedWithTerms()
    {
        if(!cbTerms.isChecked())
        {
            showInfoMessage(getString(R.string.terms_not_selected_error));
            return false;
        }
        return true;
    }

	/**
	 * Returns null for malformed JSON instead of throwing; the caller treats null as the generic
	 * error case.
	 */
	private static StatusResponse parseStatusResponse(String json) {
		try {
			return new Gson().fromJson(json, StatusResponse.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	private void registerUser() {
		showLoadingDialog();
		RegisterParameter register;
		// The name goes through removeSpacesAtTheEnd twice, email and password once; the confirm
		// field is only compared, never sent.
		register = new RegisterParameter(this, Util.removeSpacesAtTheEnd(Util.removeSpacesAtTheEnd(setName.getEditText().getText().toString())), Util.removeSpacesAtTheEnd(setEmail.getEditText().getText().toString()), Util.removeSpacesAtTheEnd(setPassword.getEditText().getText().toString()),"","", isStoryTv ? "1" : "0");
		// The request is asynchronous; the loading dialog shown above is dismissed in both
		// mUserInfoCallback branches.
		mUserService.register(register, mUserInfoCallback);
	}

	@Override
	public void populateViews() {
		stvLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        setEmail.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //set frame layout size
        ivUser.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = ivUser.getLayoutParams();
                // For example, a 300 by 240 cloud image gives a 299 by 239 photo view.
                params.width = ivCloud.getWidth() - 1; //size is one pixel smaller than cloud layout container
                params.height = ivCloud.getHeight() - 1; //size is one pixel smaller than cloud layout container

                ivUser.setLayoutParams(params);
            }
        });
    }

	/**
	 * Checks, in order: name, email (lowercased), non-empty password, non-empty confirmation,
	 * matching passwords. Only the first failure shows its message, and the method returns false.
	 */
	boolean validateFields() {
		boolean response = true;
		// The name must be non-empty and pass Util.validateFullName with false as its second
		// argument; otherwise the blank-name message is shown.
		if (!setName.getEditText().getText().toString().equals("") && Util.validateFullName(setName.getEditText().getText().toString(),false)) {
			// name is not empty, now lets validate email
			if (!Util.isValidEmail(setEmail.getEditText().getText().toString().toLowerCase())) {
				// email is not valid
				showInfoMessage(getString(R.string.user_email_error));
				response = false;
			}else {
				// email is ok, now lets validate the password
				if (setPassword.getEditText().getText().toString().equals("")) {
					// password fields is empty
					showInfoMessage(getString(R.string.blank_password_error));
					response = false;
				}else {
					// now, lets make sure the confirm password has the same data
					if (setPasswordConfirm.getEditText().getText().toString().equals("")) {
						// empty confirm password error
						showInfoMessage(getString(R.string.blank_password_confirm_error));
						response = false;
					}else {
						// make sure both passwords are the same
						if (!setPassword.getEditText().getText().toString().equals(setPasswordConfirm.getEditText().getText().toString())) {
							// passwords are not the same
							showInfoMessage(getString(R.string.passwords_do_not_match_error));
							response = false;
						}
					}
				}
			}
		}else {
			showInfoMessage(getString(R.string.user_name_blank_error));
			response = false;
		}
		return response;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with request code 105 is handled; in that case data is
        // dereferenced without a null check.
        if (resultCode == RESULT_OK) {
            if (requestCode == 105) {

                BookCover bc = data.getParcelableExtra(SelectMediaActivity.SELECTED_BOOK_COVER);
                User user = User.getInstance();

                String fileName = "";
                //get fileName for cover file
                //if the local file name starts with "cover-" --> fileName = substring(coverAndroidPath, after last "/")
                //else fileName = bookCover.getFileName()
                if (bc.getLocalfileName().startsWith("cover-")) {
                    // For example, an Android path "/x/y/cover-7.jpg" gives the file name
                    // "cover-7.jpg".
                    fileName = bc.getAndroidPath().substring(bc.getAndroidPath().lastIndexOf("/") + 1);
                } else {
                    fileName = bc.getFileName();
                }
                // The User singleton holds no id for the new user yet, so the key is built again
                // with the new id once registration succeeds.
                String key = Util.getUserCoverKey(String.valueOf(user.getUserId()), fileName);
                userCover = new UserCover(bc.getAndroidPath(), bc.getFileName(), bc.getLocalfileName(), bc.getFileId(), bc.getOrientation(), bc.getWidth(), bc.getHeight(), key, bc.isFromGooglePhotos(), bc.getGooglePhotosHigh(), bc.getGooglePhotosLow(), bc.getGooglePhotosThumb());
                // Marked for upload, stored as the enum ordinal rather than the enum itself.
                userCover.setFileStatus(FileStatus.NeedToUpload.ordinal());

                //setup UI
                userCoverBitmap = userCover.getImage(getContentResolver());

                //rotate bitmap according to orientation
                if (Util.isObjectNotNull(userCoverBitmap)) {
                    // The bitmap is copied into the native holder, rotated there, and the result
                    // of getBitmapAndFree replaces userCoverBitmap.
                    JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
                    jniBitmapHolder.storeBitmap(userCoverBitmap);
                    // Orientation is matched as a string; any value other than "90", "180" or
                    // "270", including "0", leaves the image unrotated.
                    switch (userCover.getOrientation()) {
                        case "90":
                            jniBitmapHolder.rotateBitmapCw90();
                            break;
                        case "180":
                            jniBitmapHolder.rotateBitmap180();
                            break;
                        case "270":
                            jniBitmapHolder.rotateBitmapCcw90();
                            break;
                        default:
                            // 0
                            break;
                    }
                    userCoverBitmap = jniBitmapHolder.getBitmapAndFree();
                }

                // Checked again because the native holder's returned bitmap replaces the earlier
                // one.
                if (Util.isObjectNotNull(userCoverBitmap)) {
                    ivUser.setImageBitmap(userCoverBitmap);
                    // The add-photo label is hidden with INVISIBLE, not GONE, so it keeps its
                    // space in the layout.
                    llAddPhotoLabel.setVisibility(View.INVISIBLE);

                    //set frame layout size
                    ivUser.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = ivUser.getLayoutParams();
                            params.width = ivCloud.getWidth() - 1; //size is one pixel smaller than cloud layout container
                            params.height = ivCloud.getHeight() - 1; //size is one pixel smaller than cloud layout container

                            ivUser.setLayoutParams(params);
                        }
                    });
                }
            }

        }
    }
}
