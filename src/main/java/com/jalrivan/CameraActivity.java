/*
 * Takes a square photo with the device camera, or lets the user pick one from the gallery, and
 * hands it to FiltersActivity. onResume opens the camera, adds a preview and wires the capture
 * button, which applies the flash mode chosen by cycling the flash icon; onPause releases the
 * camera and removes the preview so the next resume starts fresh. The picture callback decodes a
 * downsampled bitmap, turns it upright, crops a square matching the on-screen photo frame, saves
 * it under Const.IMG_FILENAME and starts the filters screen with that name and the camera flag. A
 * gallery pick passes the chosen image URI instead.
 */
package com.jalrivan;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.jalrivan.util.U;

@SuppressWarnings("deprecation")
public class CameraActivity extends ActionBarActivity {

	public static final String PHOTO_BY_CAMERA = "KEY_PHOTO_BY_CAMERA";
	public static final String PICTURE_PATH = "picturePath";
	private static final int SELECT_PICTURE = 111;

	String TAG = "CameraActivity";

	private final int[] flashIcons = {
			R.drawable.ic_flash_auto,
			R.drawable.ic_flash_on,
			R.drawable.ic_flash_off
	};

	/**
	 * Index into flashIcons and into the flash switch: 0 auto, 1 on, 2 off.
	 */
	private int FLASH_STATE = 0;

	private Camera mCamera;
	private CameraPreview mPreview;

	FrameLayout photoFrame;
	/**
	 * Camera picture pixels per screen pixel along the long side; set in setCameraParamenters and
	 * used when cropping.
	 */
	float cameraScreenRatio = 0;

	@InjectView(R.id.camera_upper_dash) ImageView upperDash;
	private final int DISPLAY_ORIENTATION = 90;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mCamera = getCameraInstance();
		// Without a camera (in use or absent) only the gallery can give a photo.
		findViewById(R.id.button_capture).setEnabled(mCamera != null);
		if (mCamera == null) return;

		// 90 degrees matches the portrait preview; the same angle is written into the JPEG by
		// setRotation.
		mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);
        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);
        
        View takePictureBtn = findViewById(R.id.button_capture);
        
        takePictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply the selected flash mode, then get an image from the camera
            	Camera.Parameters params = mCamera.getParameters();

            	Log.i(TAG, "FLASH_STATE = " + FLASH_STATE);

            	// Values outside 0 to 2 leave the camera's current flash mode.
            	switch (FLASH_STATE) {
            	case 0:
            		params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            		break;
            	case 1:
            		params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            		break;
            	case 2:
            		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            		break;

            	default:
            		break;
            	}

            	mCamera.setParameters(params);

                mCamera.takePicture(null, null, mPicture);
            }
        });
        
        // Runs after the preview view is added and needs mCamera, which is non-null at this point.
        setCameraParamenters();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
		// The preview is bound to the released camera; onResume adds one for the next camera.
		((FrameLayout) findViewById(R.id.camera_preview)).removeView(mPreview);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_screen);
		
		ButterKnife.inject(this);
		
		photoFrame = (FrameLayout) findViewById(R.id.photo_frame);
		ViewGroup.LayoutParams params = photoFrame.getLayoutParams();
		// The height is set equal to the screen width, so the frame matches the square that is
		// later cropped.
		params.height = App.displayWidth;
		photoFrame.setLayoutParams(params);
	}

	private void setCameraParamenters() {
		Camera.Parameters params = mCamera.getParameters();

        // Continuous focus is set only where the camera lists it; otherwise the default focus mode
        // stays.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        	params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		Camera.Size previewCameraSize = U.getOptimalPreviewSize(DISPLAY_ORIENTATION, App.displayWidth, App.displayHeight, params.getSupportedPreviewSizes());

        params.setPreviewSize(previewCameraSize.width, previewCameraSize.height);
        
		Camera.Size pictureSize = U.getOptimalPreviewSize(DISPLAY_ORIENTATION, App.displayWidth, App.displayHeight, params.getSupportedPictureSizes());
		
		// With the picture rotated by 90 degrees its width lies along the screen height, e.g.
		// width 1920 over height 1280 gives 1.5 camera pixels per screen pixel.
		cameraScreenRatio = (float) pictureSize.width / App.displayHeight;
		
		params.setPictureSize(pictureSize.width, pictureSize.height);
		Log.i(TAG, "camera image size selected: w: " + pictureSize.width + " h: " + pictureSize.height + " camera/screen ratio: " + cameraScreenRatio);

		params.setRotation(90);
		params.setJpegQuality(100);
		
        mCamera.setParameters(params);
	}
	
	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance(){
	    Camera c = null;
	    try {
	        c = Camera.open(); // attempt to get a Camera instance
	    }
	    catch (Exception e){
	        // Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}
	
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

	    @Override
	    public void onPictureTaken(byte[] data, Camera camera) {
	    	BitmapFactory.Options opts = new BitmapFactory.Options();
	    	opts.inJustDecodeBounds = true;
	    	
	    	// The first pass reads only the JPEG's dimensions, so the sample size can be chosen
	    	// before any pixels are decoded.
	    	BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	    	
	    	opts.inSampleSize = U.calculateInSampleSize(opts, App.displayWidth, App.displayWidth);
	    	
			// Decoded pixels per screen pixel after subsampling, e.g. 1.5 with inSampleSize 2
			// gives 0.75.
			final float finalRatio = cameraScreenRatio / opts.inSampleSize;
			
			opts.inJustDecodeBounds = false;
			
	    	Bitmap roughBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	    	
	    	final Resources resources = getResources();
	    	final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
	    	
	    	// A landscape result is turned a quarter turn clockwise, so the crop below runs over a
	    	// portrait image.
	    	final boolean shouldTransform = roughBitmap.getWidth() > roughBitmap.getHeight() ? true : false;

			// if the bitmap is wider than tall, rotate it
	    	if (shouldTransform) {
	    		Matrix matrix = new Matrix();
		    	matrix.postRotate(90);
		    	
				roughBitmap = Bitmap.createBitmap(roughBitmap, 0, 0, roughBitmap.getWidth(), roughBitmap.getHeight(), matrix, false);
	    	}
	    	
	    	// vertical offset of the frame, plus 5 dp
			final int offset = Math.round(photoFrame.getY() * finalRatio + padding);
			
			// Screen width is converted to bitmap pixels and capped at the bitmap width, e.g. 720
			// × 0.75 = 540; with a frame top of 200 and 10 px padding, the offset is 160.
			final int supposedWidth = Math.round(App.displayWidth*finalRatio);
			final int width = roughBitmap.getWidth() < supposedWidth ? roughBitmap.getWidth() : supposedWidth;
			Crashlytics.log("CameraActivity: bitmap, w: " + roughBitmap.getWidth() + ", h: " + roughBitmap.getHeight() + " supposedWidth: " + supposedWidth);
			
			// Crops a width-by-width square starting at the offset; createBitmap throws if the
			// offset plus the width exceeds the bitmap height.
			Bitmap resultBitmap = Bitmap.createBitmap(roughBitmap, 0, offset, width, width);
			
			// The file is written before recycle, which frees the pixels.
			U.saveBitmap(getBaseContext(), resultBitmap, Const.IMG_FILENAME);
			resultBitmap.recycle();
	            
            Intent i = new Intent(CameraActivity.this, FiltersActivity.class);

            Bundle b = new Bundle();
            // Only the file name is passed; the flag tells the next screen that the image came
            // from the camera.
            b.putString(PICTURE_PATH, Const.IMG_FILENAME);
			b.putBoolean(PHOTO_BY_CAMERA, true);
            i.putExtras(b);

            startActivity(i);
	    }
	};

	private void releaseCamera(){
	    if (mCamera != null){
	        // The preview stops before release, and the field is nulled so a later resume opens a
	        // fresh camera.
	        mCamera.stopPreview();
	        mCamera.release();        // release the camera for other applications
	        mCamera = null;
	    }
	}

	@OnClick(R.id.flash_icon)
	public void onFlashClick() {
		// Steps 0, 1, 2 and then wraps to 0, showing the matching icon.
		if (FLASH_STATE < flashIcons.length-1)
			FLASH_STATE++;
		else
			FLASH_STATE = 0;

		mFlashIcon.setImageResource(flashIcons[FLASH_STATE]);
	}
	
	@InjectView(R.id.flash_icon)
	ImageView mFlashIcon;
	
	@OnClick(R.id.openGalleryButton)
	public void addPhoto() {
		// Opens a chooser over image pickers; the result arrives in onActivityResult with
		// SELECT_PICTURE.
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		Intent chooserIntent = Intent.createChooser(intent, "Select Picture");
		startActivityForResult(chooserIntent, SELECT_PICTURE);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent imageReturnedIntent) {
		if (resCode == RESULT_OK) {
			// Only an OK result for the gallery request is handled; the URI string goes in as
			// PICTURE_PATH without the camera flag.
			if (reqCode == SELECT_PICTURE) {
				Uri selectedImageUri = imageReturnedIntent.getData();
	            
	            Intent i = new Intent(this, FiltersActivity.class);

	            Bundle b = new Bundle();
	            b.putString(PICTURE_PATH, selectedImageUri.toString());
	            i.putExtras(b);

	            startActivity(i);
			}
		}
	}
}
