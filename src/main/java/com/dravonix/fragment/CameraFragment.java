/*
 * Runs the camera screen. It opens a device camera on resume, shows its live preview, and either
 * takes JPEG photos or records MP4 video into a tmp folder under the app's files directory. After
 * a capture it switches to a review layout where Close discards the capture, Save copies it into
 * DCIM/Camera on external storage, and Next passes the built Media on to book selection. The
 * listeners, the picture callback and the recording tasks share state through fields such as
 * mCamera, current_mode, current_flash_mode, imageData, videoFile, fileName, media and
 * fileSavedLocally. Starting and stopping a recording run as AsyncTasks, while a Handler drives
 * the timer and an accelerometer listener tracks how the device is held.
 */
package com.dravonix.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.dravonix.R;
import com.dravonix.activity.MainActivity;
import com.dravonix.activity.SelectBookActivity;
import com.dravonix.activity.SelectMediaActivity;
import com.dravonix.camera.CameraPreview;
import com.dravonix.model.BucketFile;
import com.dravonix.model.Media;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class represents the Camera.
 */
public class CameraFragment extends SnapFragment implements SensorEventListener {

    /**
     * Doubles as the log tag and as the Intent extra key under which ibNext hands over the
     * captured Media.
     */
    public static final String MEDIA_TO_ADD = "CameraFragment";
    /**
     * Tag to logcat purpose
     */
    private static final String TAG = MEDIA_TO_ADD;

    /**
     * current_mode holds one of these two constants; the shutter listener and switchCameraMode
     * compare it by reference (==), which works only because it is never assigned any other
     * string.
     */
    private static final String RECORD_MODE = "record_mode";
    private static final String PHOTO_MODE = "photo_mode";
    /**
     * current_flash_mode holds one of these three; it starts at off, so the first tap on ibFlash
     * selects auto, the next selects on and the one after that returns to off.
     */
    private static final String FLASH_AUTO_MODE = "flash_auto_mode";
    private static final String FLASH_ON_MODE = "flash_on_mode";
    private static final String FLASH_OFF_MODE = "flash_off_mode";
    /**
     * Values the orientation listener keeps in mOrientation; onPictureTake turns them into 90,
     * 270, 0 and 180 degrees respectively.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * Request code for the media library opened by ibOpenLibrary; it has the same value as
     * CAMERA_REQUEST.
     */
    public static final int INTENT_GET_MEDIAS = 101;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Stays -1 until the orientation listener first reports, so onPictureTake then takes its
     * default branch of 0 degrees.
     */
    private int mOrientation = -1;

    /**
     * Last Media built by createImageFile or StopRecordig; null until something has been captured,
     * and it is what ibNext passes on.
     */
    Media media;

    // Camera Properties
    private CameraPreview mPreview;
    /**
     * Built in registerCallbacks and handed to takePicture, so registerCallbacks must have run
     * before the shutter is used.
     */
    Camera.PictureCallback mPicture;
    /**
     * Null when no camera could be opened at resume, and again after releaseCamera has run on
     * pause.
     */
    Camera mCamera;

    // General Variables
    ExifInterface exif;

    // Variables To Save Files
    File imageFile, videoFile;

    // Views
    FrameLayout flCameraPreview, flPreview;
    /**
     * Created anew for each recording in StartRecording.onPreExecute and set back to null by
     * releaseMediaRecorder.
     */
    MediaRecorder mediaRecorder;
    ImageButton ibPhotoStartStop, ibChangeMode, ibNext, ibFlash, ibSwitchCamera, ibClose, ibSave, ibOpenLibrary;
    ImageView ivPreview;
    SnapTextView stvRecordingTime;
    View viewRecording;
    SnapHorizontalBar snapHorizontalBar;

    // Camera Properties
    int cameraCurrentlyLocked, defaultCameraId;
    int numberOfCameras;
    String current_mode = PHOTO_MODE;
    String current_flash_mode = FLASH_OFF_MODE;
    /**
     * Flipped by the shutter button before the start or stop task is launched, so the next tap
     * takes the other branch.
     */
    boolean recording = false;
    /**
     * Raw JPEG bytes of the last picture; createImageFile writes exactly these bytes, both to the
     * tmp file and, on Save, to DCIM/Camera.
     */
    byte[] imageData;
    boolean isFlashOn = false;

    // Files Properties
    File dir, external_storage;
    String fileName;
    /**
     * Written by onSensorChanged with one of 1, 3, 6 or 8; it is separate from mOrientation, which
     * the orientation listener keeps.
     */
    int orientation;

    // Setting video or audio duration
    Handler mPositionHandler;
    /**
     * Elapsed recording time in milliseconds, advanced by 500 on each tick of mPositionUpdater and
     * reset to 0 when a recording starts.
     */
    long mRecordTime = 0;
    /**
     * Runs every 500 ms once startCounter posts it: it refreshes the timer text on whole seconds
     * and blinks the recording dot on every tick.
     */
    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            mRecordTime += 500;
            // Example: successive ticks give 500, 1000, 1500 and 2000, and only 1000 and 2000
            // update the text, to one and two seconds. The integer division runs before the
            // multiply, so only whole seconds are ever passed.
            if ((mRecordTime % 1000) == 0) {
                stvRecordingTime.setText(DateUtil.fromMilisecondsToTime(mRecordTime / 1000 * 1.0));
            }
            // The dot toggles on each tick, so it is visible for 500 ms and then hidden for 500
            // ms.
            viewRecording.setVisibility((viewRecording.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
            // The chain reschedules itself, so it keeps running until removeCallbacks is called in
            // startCounter or in StopRecordig.
            if (mPositionHandler != null) {
                mPositionHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * True while the capture review screen is shown; createCamera then leaves the flash button as
     * showPreviewScreen set it.
     */
    boolean isDisplayingPreview = false;

    /**
     * Static tag
     */
    static final int CAMERA_REQUEST = 101;

    private SensorManager sensorManager;
    /**
     * Set by Save; Close deletes the recorded video only while this flag is false, then clears it.
     */
    boolean fileSavedLocally = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes the camera layout to SnapFragment, which inflates it.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_camera);
    }

    /**
     * Each resume opens a camera again, because onPause releases it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Create our Preview view and set it as the content of our activity.
        createCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();              // release the camera immediately on pause event
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setListeners registers it each time the view is created.
        sensorManager.unregisterListener(this);
    }

    public static CameraFragment newInstance() {
        CameraFragment cameraFragment = new CameraFragment();
        return cameraFragment;
    }

    @Override
    public void setGlobalVariables() {
        // Used as the modulo in switchCamera and as the bound of the back-camera loops, and it
        // decides whether populateViews shows the mode button.
        numberOfCameras = Camera.getNumberOfCameras();
        // Internal files directory; its tmp subfolder holds photos and videos until they are saved
        // or discarded.
        dir = mActivity.getFilesDir();
        external_storage = Environment.getExternalStorageDirectory();
    }

    @Override
    public void registerCallbacks() {
        // The camera calls this with the JPEG bytes after takePicture; it stores them, writes the
        // tmp file and shows a scaled, rotated copy in ivPreview.
        mPicture = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                showPreviewScreen();
                // Must be assigned before createImageFile runs, because that method reads
                // imageData and returns null while it is null.
                imageData = data;

                // fileName keeps the tmp path below dir, so Close can delete the photo.
                fileName = "/tmp/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()).toString() + ".jpg";
                // The extra leading slash is harmless, because java.io.File collapses duplicate
                // separators when it normalizes the path.
                imageFile = createImageFile("/" + dir.getAbsolutePath() + fileName);
                Bitmap b = Util.decodeFile(imageFile.getAbsolutePath());

                JniBitmapHolder holder = new JniBitmapHolder();
                int photoWidth, photoHeight;
                photoHeight = b.getHeight();
                photoWidth = b.getWidth();

                // 1080 by 1920 is the bound passed to Util.getNewMediaWidthNHeight, whose result
                // gives the width at index 0 and the height at index 1.
                int outWidth = 1080;
                int outHeight = 1920;

                int[] result = Util.getNewMediaWidthNHeight(photoWidth, photoHeight, outWidth, outHeight);

                photoWidth = result[0];
                photoHeight = result[1];

                // The holder takes the decoded bitmap, scales it with nearest-neighbour sampling
                // to the computed size and turns it 90 degrees clockwise before handing back the
                // result.
                holder.storeBitmap(b);
                holder.scaleBitmap(photoWidth, photoHeight, JniBitmapHolder.ScaleMethod.NearestNeighbour);
                holder.rotateBitmapCw90();
                Bitmap bm29 = holder.getBitmapAndFree();
                ivPreview.setImageBitmap(bm29);

                // Repeats the visibility switch that showPreviewScreen already made at the start
                // of the callback.
                flPreview.setVisibility(View.VISIBLE);
                mPreview.setVisibility(View.INVISIBLE);
            }
        };
    }

    @Override
    public void registerIds(View view) {
        flCameraPreview = (FrameLayout) view.findViewById(R.id.camera_preview);
        flPreview = (FrameLayout) view.findViewById(R.id.flPreview);
        ibPhotoStartStop = (ImageButton) view.findViewById(R.id.ibPhotoStartStop);
        ibChangeMode = (ImageButton) view.findViewById(R.id.ibChangeMode);
        ibFlash = (ImageButton) view.findViewById(R.id.ibFlash);
        ibSwitchCamera = (ImageButton) view.findViewById(R.id.ibSwitchCamera);
        ibClose = (ImageButton) view.findViewById(R.id.ibClose);
        ibNext = (ImageButton) view.findViewById(R.id.ibNext);
        ibSave = (ImageButton) view.findViewById(R.id.ibSave);
        ibOpenLibrary = (ImageButton) view.findViewById(R.id.ibOpenLibrary);
        stvRecordingTime = (SnapTextView) view.findViewById(R.id.stvRecordingTime);
        viewRecording = view.findViewById(R.id.viewRecording);
        snapHorizontalBar = (SnapHorizontalBar) view.findViewById(R.id.horizontalBarTopCameraFragment);
        ivPreview = (ImageView) view.findViewById(R.id.ivPreview);
        // Fetched here because setListeners registers the accelerometer through it and
        // onDestroyView unregisters it.
        sensorManager = (SensorManager) mActivity.getSystemService(mActivity.SENSOR_SERVICE);
    }

    @Override
    public void setListeners() {
        // Delivers accelerometer readings to onSensorChanged at the normal rate until
        // onDestroyView unregisters this fragment.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // The right bar button switches MainActivity to its tab at index 1.
        snapHorizontalBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).goToTab(1);
            }
        });
        ibPhotoStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a camera (another app held it at resume) there is nothing to shoot with.
                if (mCamera == null) {
                    return;
                }
                // In record mode each tap alternates between starting and stopping; both tasks do
                // their camera work off the UI thread.
                if (current_mode == RECORD_MODE) {
                    if (recording) {
                        // stop recording and release camera
                        recording = false;
                        new StopRecordig().execute();

                    } else {
                        // start recording
                        recording = true;

                        new StartRecording().execute();
                    }
                } else {
                    // get an image from the camera
                    takePhoto();
                }
            }
        });

        ibSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to the next camera
                switchCamera();
            }
        });

        ibChangeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change the mode that are recording video or photo
                switchCameraMode();
            }
        });

        ibFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycle the flash mode: on -> off -> auto -> on

                if (current_flash_mode.equals(FLASH_ON_MODE)) {
                    current_flash_mode = FLASH_OFF_MODE;
                    flashLightOff();
                } else if (current_flash_mode.equals(FLASH_OFF_MODE)) {
                    current_flash_mode = FLASH_AUTO_MODE;
                    flashLightOn(FLASH_AUTO_MODE);
                } else {
                    current_flash_mode = FLASH_ON_MODE;
                    flashLightOn(FLASH_ON_MODE);
                }
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard the unsaved file and return to the camera
                if (!fileSavedLocally && videoFile != null) {
                    // Only an unsaved recording is removed; after Save the tmp copy stays as well
                    // as the DCIM copy.
                    videoFile.delete();
                }

                fileSavedLocally = false;
                videoFile = null;
                setCameraTopBar();
                // fileName is the tmp photo path set in onPictureTaken, relative to dir, so this
                // removes the tmp photo while any DCIM copy made by Save stays.
                File file = new File(dir + fileName);
                file.delete();
                flPreview.setVisibility(View.INVISIBLE);
                mPreview.setVisibility(View.VISIBLE);
                // Restarts the preview that was stopped by taking the picture or by StopRecordig,
                // before the capture controls return.
                mCamera.startPreview();
                showInitialScreen();
            }
        });

        ibNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go on to choose a book for the media
                Intent intent = new Intent(mActivity, SelectBookActivity.class);
                // Passes the last Media built by createImageFile or StopRecordig; after a photo
                // has been saved this is the Media of the DCIM copy, and before any capture it is
                // null.
                intent.putExtra(MEDIA_TO_ADD, media);
                startActivity(intent);
            }
        });

        ibOpenLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SelectMediaActivity.class);
                intent.setAction("medias");
                // Android delivers the picker's result to this fragment's onActivityResult with
                // request code INTENT_GET_MEDIAS.
                startActivityForResult(intent, INTENT_GET_MEDIAS);

            }
        });

        ibSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File tmpFile;
                // A video is copied by name from the tmp folder into DCIM/Camera on external
                // storage and keeps its file name.
                if (current_mode.equals(RECORD_MODE)) {
                    tmpFile = videoFile;
                    Util.copyFile(dir.getAbsolutePath() + "/tmp/", videoFile.getName(), external_storage.getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/Camera/");
                } else {
                    // A photo is written again from imageData under a new timestamp name;
                    // createImageFile also builds and queues a new Media, so media now points at
                    // the DCIM copy.
                    File newImageFile = createImageFile(external_storage.getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/Camera/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()).toString() + ".jpg");
                }
                // Marks the capture as kept so Close no longer deletes the video, and hides Save
                // so it cannot run twice.
                fileSavedLocally = true;
                ibSave.setVisibility(View.INVISIBLE);
                setCameraFileSavedAlert();

                snapHorizontalBar.setVisibility(View.VISIBLE);
                // Shows the green saved bar for three seconds and then hides it; it returns,
                // purple again, through setCameraTopBar and showInitialScreen when Close is
                // pressed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snapHorizontalBar.setVisibility(View.GONE);
                    }
                }, 3000); // 3 seconds
            }
        });


        // Maps the sensor angle in degrees to one of the four ORIENTATION_ constants, using one
        // table when the default display reports a non-zero orientation and another when it
        // reports zero.
        mOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int currentOrientation = mOrientation;
                Display display = ((WindowManager) mActivity.getSystemService(mActivity.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                System.out.println(rotation + "");
                if(display.getOrientation() != 0) {
                    // LANDSCAPE
                    System.out.println("LANDSCAPE");
                    // Angles from 315 round through 44, and the -1 the listener sends when the
                    // device lies flat, fall outside this range and go to the else branch. An
                    // angle of exactly 45 enters the range but matches none of the inner tests, so
                    // mOrientation keeps its value.
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation < 315 && orientation >= 225) {
                            if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        } else if (orientation < 225 && orientation >= 135) {
                            if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        } else if (orientation < 135 && orientation > 45) {
                            if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                                mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                        }
                    } else {
                        if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    }
                } else {
                    // PORTRAIT
                    System.out.println("PORTRAIT");
                    // Example for this table: 270 gives LANDSCAPE_NORMAL, 180 gives
                    // PORTRAIT_INVERTED, 90 gives LANDSCAPE_INVERTED and 10 gives PORTRAIT_NORMAL.
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation < 315 && orientation >= 225) {
                            if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                        } else if (orientation < 225 && orientation >= 135) {
                            if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                            }
                        } else if (orientation < 135 && orientation > 45) {
                            if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                                mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        }
                    } else {
                        if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    }
                }

            }
        };
    }

    @Override
    public void populateViews() {
        /**
         * Check if device have more than 1 camera
         */
        if (numberOfCameras > 1) {
            // With a single camera the mode button keeps whatever visibility the layout gives it.
            ibChangeMode.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Turns the top bar green with the saved icon on the left; -1 is passed for the right button,
     * which is left without an image.
     */
    void setCameraFileSavedAlert() {
        snapHorizontalBar.setBarBackgroundColor(getResources().getColor(R.color.green));
        snapHorizontalBar.setRightButtonImage(-1);
        snapHorizontalBar.setLeftButtonImage(R.drawable.saved_device);
        snapHorizontalBar.setTitle(getString(R.string.file_saved_message));
    }

    /**
     * Restores the purple capture bar, with the proceed icon on the right and no image on the
     * left.
     */
    void setCameraTopBar() {
        snapHorizontalBar.setBarBackgroundColor(getResources().getColor(R.color.purple));
        snapHorizontalBar.setRightButtonImage(R.drawable.gravar_fotografar_prosseguir);
        snapHorizontalBar.setLeftButtonImage(-1);
        snapHorizontalBar.setTitle(getString(R.string.app_name_first));
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Serializes updates to orientation with any other code that locks on this fragment.
        synchronized (this) {
            // Example: x = 1, y = 9.8 gives 6; x = 9.8, y = -1 gives 1; x = 5, y = 5 matches
            // neither test and changes nothing. A reading of exactly 0 on the deciding axis also
            // leaves the value as it was.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // check whether the x-axis gravity acceleration is within +- 4 m/s2
                if ((sensorEvent.values[0] < 4 && sensorEvent.values[0] > -4)) {
                    // check the y-axis gravity
                    if (sensorEvent.values[1] > 0 && orientation != 6) {
                        orientation = 6;
                    }
                    else if (sensorEvent.values[1] < 0 && orientation != 8) {
                        orientation = 8;
                    }

                }
                // check whether the y-axis gravity acceleration is within +- 4 m/s2
                else if ((sensorEvent.values[1] < 4 && sensorEvent.values[1] > -4)) {
                    // check the x-axis gravity
                    if (sensorEvent.values[0] > 0 && orientation != 1) {
                        orientation = 1;
                    }
                    else if (sensorEvent.values[0] < 0 && orientation != 3) {
                        orientation = 3;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Reads every media file through the content resolver, turns each into a Media and sorts the
     * list with Media.CompareByDate; the first item's image then becomes the library button's
     * icon.
     */
    class GetFiles extends AsyncTask<Void, Void, Void> {

        ArrayList<BucketFile> bucketFiles;
        ArrayList<Media> items = new ArrayList<>();

        public GetFiles() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            bucketFiles = Util.getAllMediaFiles(mActivity.getContentResolver(), "");
            for (BucketFile bf : bucketFiles) {
                int mediaType = 1;
                // Every MIME type starting with "video/" counts as video (type 2); everything else is type 1.
                if (bf.getFileType().startsWith("video/")) {
                    mediaType = 2;
                }

                // The stored date is in seconds, and multiplying by 1000 gives milliseconds; for
                // example "1500000000" becomes 1500000000000, which is turned back into a string
                // for timestampToDate.
                long dateTime = Long.parseLong(bf.getStringDate()) * 1000L;
                String date = String.valueOf(dateTime);
                // Duration, size, coordinates and orientation are copied straight from the
                // BucketFile, and both boolean flags start as false.
                items.add(new Media(bf.getData(), bf.getName(), bf.getName(), bf.getFileId(), bf.getDuration(), mediaType, bf.getSize(), 0, DateUtil.getStringDateWithTime(DateUtil.timestampToDate(date)), false, false, bf.getLatitude(), bf.getLongitude(), bf.getOrientation()));
            }

            Collections.sort(items, new Media.CompareByDate());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no media at all, the library button is hidden rather than shown with an empty
            // icon.
            if (Util.itemExists(items, 0)) {
                Media m = items.get(0);
                ibOpenLibrary.setImageBitmap(m.getBiggerImage(mActivity, mActivity.getContentResolver()));
                ibOpenLibrary.setVisibility(View.VISIBLE);
            } else {
                ibOpenLibrary.setVisibility(View.INVISIBLE);
            }
        }
    }


    void takePhoto() {
        // The shutter and raw callbacks are null, so only mPicture receives the image, as JPEG
        // bytes.
        mCamera.takePicture(null, null, mPicture);
    }

    /**
     * Turns mOrientation into a rotation angle and builds a rotated copy of the decoded JPEG.
     */
    public void onPictureTake(byte[] bytes, Camera camera) {
        int orientation;

        // For example, a phone held upright (mOrientation 1) yields 90 degrees; the default branch
        // covers the -1 held before the listener has reported.
        switch (mOrientation) {
            case ORIENTATION_PORTRAIT_NORMAL: {
                orientation = 90;
            }
            break;

            case ORIENTATION_PORTRAIT_INVERTED: {
                orientation = 270;
            }
            break;

            case ORIENTATION_LANDSCAPE_NORMAL: {
                orientation = 0;
            }
            break;

            case ORIENTATION_LANDSCAPE_INVERTED: {
                orientation = 180;
            }
            break;
            default:
                orientation = 0;
        }

        // Rotating Bitmap
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // The copy covers the full source bitmap, and the filter flag smooths pixels during the
        // rotation.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Swaps to the review layout: the live preview and capture controls are hidden, and Next,
     * Close and Save are shown. isDisplayingPreview records this state for createCamera.
     */
    void showPreviewScreen() {
        isDisplayingPreview = true;
        flPreview.setVisibility(View.VISIBLE);
        mPreview.setVisibility(View.INVISIBLE);
        ibChangeMode.setVisibility(View.GONE);
        ibSwitchCamera.setVisibility(View.GONE);
        ibFlash.setVisibility(View.GONE);
        ibPhotoStartStop.setVisibility(View.GONE);
        snapHorizontalBar.setVisibility(View.GONE);
        ibNext.setVisibility(View.VISIBLE);
        ibClose.setVisibility(View.VISIBLE);
        ibSave.setVisibility(View.VISIBLE);
        ibOpenLibrary.setVisibility(View.GONE);
    }

    /**
     * Exact inverse of showPreviewScreen, returning to the capture controls and the library
     * button.
     */
    void showInitialScreen() {
        isDisplayingPreview = false;
        flPreview.setVisibility(View.INVISIBLE);
        mPreview.setVisibility(View.VISIBLE);
        ibChangeMode.setVisibility(View.VISIBLE);
        ibSwitchCamera.setVisibility(View.VISIBLE);
        ibFlash.setVisibility(View.VISIBLE);
        ibPhotoStartStop.setVisibility(View.VISIBLE);
        snapHorizontalBar.setVisibility(View.VISIBLE);
        ibNext.setVisibility(View.GONE);
        ibClose.setVisibility(View.GONE);
        ibSave.setVisibility(View.GONE);
        ibOpenLibrary.setVisibility(View.VISIBLE);
    }

    /**
     * Only makes sure dir/tmp exists and records the path in videoFile; the file itself is written
     * later by MediaRecorder. A single mkdir is enough because dir, the files directory, already
     * exists.
     */
    private File createVideoFile(String fileName) {

        // add file to a tmp folder
        File newDir = new File(dir.getAbsolutePath() + "/tmp");

        // create folder if not exists
        if (!newDir.exists()) {
            newDir.mkdir();
        }

        videoFile = new File(fileName);
        return videoFile;
    }

    /**
     * Writes imageData to the given path, creating any missing parent folders, then builds a photo
     * Media (type 1) for it and passes it to Media.addMediaToUploadQueue. Returns the written
     * file, or null when there are no bytes or the write fails.
     */
    File createImageFile(String fileName) {
        // Null means no picture has been captured yet, or the file could not be written; then no
        // Media is created.
        if (imageData == null) {
            return null;
        }

        // add file to its folder, the tmp folder or DCIM/Camera
        File newDir = new File(fileName).getParentFile();

        // create folder if not exists
        if (!newDir.exists()) {
            // mkdirs also creates a missing DCIM folder above Camera.
            newDir.mkdirs();
        }

        File newImageFile = new File(fileName);
        try {
            FileOutputStream outStream = new FileOutputStream(newImageFile);

            outStream.write(imageData);
            outStream.close();
        } catch (FileNotFoundException e) {
            Log.d("DG_DEBUG", "File not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.d("DG_DEBUG", "Error accessing videoFile: " + e.getMessage());
            return null;
        }

        // After a write error null is returned above, so media is built only for a written file.
        media = new Media(newImageFile.getAbsolutePath(), newImageFile.getName(), newImageFile.getName(), 0, Constants.MEDIA_DEFAULD_TIME, 1, 0d, 0, DateUtil.getStringDate(new Date(System.currentTimeMillis())), false, false, "0", "", "");
        // media holds whatever addMediaToUploadQueue returns, not necessarily the instance built
        // on the line above.
        media = Media.addMediaToUploadQueue(media);
        return newImageFile;

    }

    void setCameraProperties() {
        // Without a camera (another app holds it) there is nothing to configure.
        if (mCamera == null) {
            return;
        }
        // configuration of the camera properties
        Camera.Parameters p = mCamera.getParameters();
        p.setPictureFormat(ImageFormat.JPEG);
        // JPEG quality runs from 1 to 100. The fixed rotation set next applies to every picture,
        // whatever way the device is held.
        p.setJpegQuality(85);

        // Photo rotation
        p.setRotation(90);

        // A focus mode the camera does not offer makes setParameters throw, so a fixed-focus
        // camera keeps its own.
        if (current_mode.equals(RECORD_MODE)) {
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        } else {
            // Continuous focus for pictures
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }
        // None of the settings above reach the camera until this call; until then they sit only in
        // the local Parameters copy.
        mCamera.setParameters(p);
    }

    /**
     * Releases the current camera, opens the next id in turn and rebuilds the preview around the
     * new camera.
     */
    void switchCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        // Example with two cameras: cameraCurrentlyLocked 0 opens camera 1, and 1 opens camera 0.
        mCamera = Camera.open((cameraCurrentlyLocked + 1) % numberOfCameras);
        cameraCurrentlyLocked = (cameraCurrentlyLocked + 1) % numberOfCameras;
        setCameraProperties();
        // hasFlash is asked again because each camera reports its own flash modes.
        ibFlash.setVisibility(hasFlash() ? View.VISIBLE : View.INVISIBLE);
        mPreview = null;

        mPreview = new CameraPreview(mActivity, mCamera);
        // The old preview view is removed so that only the new one sits at index 0.
        flCameraPreview.removeAllViews();
        flCameraPreview.addView(mPreview, 0);

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Afterwards defaultCameraId holds the highest back-facing id, which the next createCamera
        // copies into cameraCurrentlyLocked.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }
    }

    /**
     * Toggles between photo and record mode, swaps the button icons and reapplies the focus mode
     * through setCameraProperties.
     */
    void switchCameraMode() {
        if (current_mode == RECORD_MODE) {
            current_mode = PHOTO_MODE;
            // With flash on, reapplying it lets flashLightOn, which reads the current_mode set
            // just above, choose flash-on for photos or torch for video.
            if (current_flash_mode.equals(FLASH_ON_MODE)) {
                flashLightOn(current_flash_mode);
            }
            ibPhotoStartStop.setImageDrawable(getResources().getDrawable(R.drawable.photo_active));
            ibChangeMode.setImageDrawable(getResources().getDrawable(R.drawable.film_inactive));

        } else {
            current_mode = RECORD_MODE;
            if (current_flash_mode.equals(FLASH_ON_MODE)) {
                flashLightOn(current_flash_mode);
            }
            ibPhotoStartStop.setImageDrawable(getResources().getDrawable(R.drawable.gravar_fotografar_shot));
            ibChangeMode.setImageDrawable(getResources().getDrawable(R.drawable.photo_inactive));

        }
        setCameraProperties();
    }

    void createCamera() {
        // Camera.open() with no id opens the first back-facing camera and returns null when none
        // can be opened. Then setCameraProperties does nothing and the preview stays empty.
        mCamera = getCameraInstance();

        // During review the flash button keeps the visibility that showPreviewScreen gave it.
        if (!isDisplayingPreview) {
            // Update Flash Light Icon
        ibFlash.setVisibility(hasFlash() ? View.VISIBLE : View.INVISIBLE);
        }

        // Set default camera
        cameraCurrentlyLocked = defaultCameraId;

        // Adjust camera properties
        setCameraProperties();

        // Create our Preview view and set it as the content of our activity. The preview of the
        // camera released at pause is removed first, as in switchCamera.
        mPreview = new CameraPreview(mActivity, mCamera);
        flCameraPreview.removeAllViews();
        flCameraPreview.addView(mPreview, 0);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // defaultCameraId is 0 on the first resume; this loop sets it for later resumes.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }
    }

    /**
     * Check if the device has FlashLight
     */
    public boolean hasFlash() {

        if (mCamera == null) {
            return false;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        // The camera reports a null current flash mode when it offers no flash control.
        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // Example: supported modes [off] give false, while [off, torch] give true.
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return true;
    }

    /**
     * Flash On
     */
    public void flashLightOn(String flashMode) {
        // Exceptions from reaching the camera or from setParameters are caught here and only
        // printed.
        try {
            // Devices without the camera-flash feature are skipped entirely, and even the icon
            // does not change.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = mCamera.getParameters();
                if (flashMode.equals(FLASH_AUTO_MODE)) {
                    p.setFlashMode(p.FLASH_MODE_AUTO);
                    ibFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_auto));
                } else {
                    // In record mode the light is set to torch, which stays lit for the whole
                    // video.
                    if (current_mode.equals(RECORD_MODE)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        // For photos the mode is first applied as off and the preview restarted;
                        // only then is it set to on and applied again below.
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(p);
                        mCamera.startPreview();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                    ibFlash.setImageDrawable(getResources().getDrawable(R.drawable.gravar_fotografar_flash));
                }
                mCamera.setParameters(p);
                mCamera.startPreview();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flash Off
     */
    public void flashLightOff() {
        try {
            // Same feature check as in flashLightOn; the icon changes only on devices that have a
            // flash.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                ibFlash.setImageDrawable(getResources().getDrawable(R.drawable.flash_disable));
                mCamera.setParameters(p);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Called on pause; the next createCamera opens a camera again.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }


    /**
     * Method to start counting video or audio duration
     */
    public final void startCounter() {
        // The Handler is created on first use and bound to the calling thread's looper, here the
        // UI thread from StartRecording.onPreExecute.
        if (mPositionHandler == null) {
            mPositionHandler = new Handler();
        } else {
            // Drops any pending tick so that a restart never runs two chains at once.
            mPositionHandler.removeCallbacks(mPositionUpdater);
        }
        // The first tick runs at once, so mRecordTime is already 500 right after starting.
        mPositionHandler.post(mPositionUpdater);
    }

    /**
     * Sets up the UI and the recorder on the UI thread, then configures and starts MediaRecorder
     * in the background.
     */
    class StartRecording extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            viewRecording.setVisibility(View.VISIBLE);
            stvRecordingTime.setVisibility(View.VISIBLE);
            mRecordTime = 0;
            stvRecordingTime.setText("00:00");
            startCounter();
            Log.d(TAG, "startRecording()");
            ibPhotoStartStop.setImageDrawable(getResources().getDrawable(R.drawable.stop));
            mediaRecorder = new MediaRecorder();
            // The recorder draws into the same surface that shows the live camera preview.
            mediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // MediaRecorder requires this order: unlock the camera before setCamera, set the
            // sources before setProfile, which sets the output format and encoders, and call
            // prepare after setOutputFile and before start; otherwise it throws
            // IllegalStateException.
            mCamera.unlock(); // let the MediaRecorder use the camera
            // Every video gets a 90 degree hint, independent of mOrientation.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.setCamera(mCamera);  // Step 1

            // Step 2: setup video Source and Audio Source
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Step 3: Set output format and encoding.
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

            // Step 4: Set the output file
            mediaRecorder.setOutputFile(createVideoFile("/" + dir.getAbsolutePath() + "/tmp/" + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()).toString() + ".mp4").getAbsolutePath());

            // If prepare or start fails, a toast is shown and the recorder is reset and released.
            try {
                mediaRecorder.prepare();                                   // Step 5
                mediaRecorder.start();                                     // Start Recording
            } catch (Exception e) {
                Log.wtf(TAG, "Failed to prepare MediaRecorder", e);
                // doInBackground has no looper, so the toast is shown on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Can't record", Toast.LENGTH_SHORT).show();
                    }
                });
                releaseMediaRecorder();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Stops the preview and the timer on the UI thread, stops and releases the recorder in the
     * background, builds a video Media and then shows its first frame.
     */
    class StopRecordig extends AsyncTask<Void, Void, Void> {

        Bitmap videoBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCamera.stopPreview();
            showPreviewScreen();
            viewRecording.setVisibility(View.GONE);
            stvRecordingTime.setVisibility(View.GONE);
            // mPositionHandler exists here because StartRecording called startCounter.
            mPositionHandler.removeCallbacks(mPositionUpdater);
            ibPhotoStartStop.setImageDrawable(getResources().getDrawable(R.drawable.gravar_fotografar_shot));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "stopRecording()");
            // When stopping fails, releaseRecordCamera deletes the output, so the check below
            // fails and no Media is built.
            releaseRecordCamera();

            // verify if file exists
            if (videoFile != null && videoFile.exists()) {
                videoBitmap = Util.getFirstFrame(videoFile.getAbsolutePath());
                // Media type 2 marks a video, and its status is set to NeedToProcess by ordinal.
                media = new Media(videoFile.getAbsolutePath(), videoFile.getName(), videoFile.getName(), 0, Constants.MEDIA_DEFAULD_TIME, 2, 0d, 0, DateUtil.getStringDate(new Date(System.currentTimeMillis())), false, false, "0", "", "");
                media.setFileStatus(FileStatus.NeedToProcess.ordinal());
            } else {
                Log.w(TAG, "File does not exist after stop: " +
                        videoFile.getAbsolutePath());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // videoBitmap stays null when no file was kept or no frame could be read, and
            // ivPreview then keeps its previous image.
            if (videoBitmap != null) {
                ivPreview.setImageBitmap(videoBitmap);
            }
        }
    }

    /**
     * reset clears the configuration before release frees the recorder, and nulling the field lets
     * the next recording create a fresh one.
     */
    void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
        }
    }

    /**
     * MediaRecorder.stop throws RuntimeException when no valid data was recorded, for example
     * after a very short take, and the output file is then deleted. The finally block releases the
     * recorder in either case.
     */
    void releaseRecordCamera() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.w("CameraFragment", "Failed to record", e);
            // remove the unusable output file
            if (videoFile != null && videoFile.exists()) {
                if (videoFile.delete()) {
                    Log.d("CameraFragment", "Deleted " + videoFile.getAbsolutePath());
                }
            }
        } finally {
            releaseMediaRecorder(); // release the MediaRecorder object
        }

    }
}
