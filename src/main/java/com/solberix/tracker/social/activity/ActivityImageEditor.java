/*
 * Shows a photo in a preview with a square crop overlay and returns once the crop succeeds.
 * onCreate reads the path and source from the launching intent and starts a BitmapDownloaderTask.
 * The task reports back through BitmapTaskHandler, which rotates the bitmap when it came from a
 * file path, shows it, and hides the loading view. clickRightItem crops the shown bitmap through
 * UtilitiesHelper, which holds the result in its static croppedBitmap field for the caller to
 * read.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.PostImageView;

import java.lang.ref.WeakReference;

public class ActivityImageEditor extends SuperActivity
{
	/**
	 * An image_source equal to this value marks selectedPhotoPath as a content URI string rather
	 * than a file path. Both the loading branch and the rotation step check it.
	 */
	private static final int OPEN_DOCUMENT_REQUEST = 3888;
	/**
	 * The handler keeps only a weak reference to the activity, so a pending task message does not
	 * keep a finished activity in memory.
	 */
	private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);
	private String selectedPhotoPath;
	private int selectedPhotoSource;
	private PostImageView previewImageView;
	private View loadingView;
	private View cropView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_editor);

		loadingView = findViewById(R.id.layout_editor_loading);
		((TextView)loadingView.findViewById(R.id.textView_loading)).setTextColor(Color.WHITE);

		previewImageView = findViewById(R.id.imageview_preview);
		// Both layout listeners recompute the crop square from the preview's current size, so the
		// overlay follows any resize of either view.
		previewImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				setCropViewRect( previewImageView.getWidth(), previewImageView.getHeight() );
			}
		});

		cropView = findViewById(R.id.view_size_pattern);
		cropView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				setCropViewRect( previewImageView.getWidth(), previewImageView.getHeight() );
			}
		});
		// Returning false leaves touches on the overlay unconsumed.
		cropView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return false;
			}
		});

		// Without extras the path stays null, so no task starts and nothing is loaded.
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			selectedPhotoPath = extras.getString("image_path");
			selectedPhotoSource = extras.getInt("image_source");
		}

		if( selectedPhotoPath != null )
		{
			loadingView.setVisibility(View.VISIBLE);
			if( selectedPhotoSource == OPEN_DOCUMENT_REQUEST )
			{
				// Content URI source: the task reads it through the content resolver
				BitmapDownloaderTask task = new BitmapDownloaderTask(1, bitmapHandler);

				Object[] parameter = new Object[4];
				parameter[0] = 640;
				parameter[1] = 960;
				parameter[2] = Uri.parse(selectedPhotoPath);
				parameter[3] = getContentResolver();
				task.execute(parameter);
			}
			else
			{
				BitmapDownloaderTask task = new BitmapDownloaderTask(0, bitmapHandler);

				Object[] parameter = new Object[3];
				parameter[0] = 640;
				parameter[1] = 960;
				parameter[2] = selectedPhotoPath;

				task.execute(parameter);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		// skinName is read first, before the backgrounds of the title bar and its two buttons are
		// set.
		setBackgroundById(R.id.layout_image_editor_titlebar);
		setBackgroundById(R.id.button_image_editor_back);
		setBackgroundById(R.id.button_image_editor_right_item);
	}

	private static class BitmapTaskHandler extends Handler
	{
		private final WeakReference<ActivityImageEditor> parentReference;

		public BitmapTaskHandler(ActivityImageEditor parent)
		{
			parentReference = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// If the activity has already been collected, the message is dropped without any
			// effect.
			ActivityImageEditor parentActivity = parentReference.get();
			Log.d("ActivityImageEditor", "handleMessage");
			if (msg != null && parentActivity != null)
			{
				Bitmap bitmap = (Bitmap) msg.obj;
				Log.d("ActivityImageEditor", "handleMessage->bitmap" + bitmap);
				// Rotation is looked up from the path, so it is only applied to file-path sources,
				// not to content URIs.
				if( parentActivity.selectedPhotoSource != OPEN_DOCUMENT_REQUEST ) {
					bitmap = UtilitiesHelper.rotateBitmapWithPath(bitmap, parentActivity.selectedPhotoPath);
				}
				parentActivity.previewImageView.setImageBitmap(bitmap);
				parentActivity.loadingView.setVisibility(View.INVISIBLE);
			}
		}
	}


	@Override
	public void onDestroy() {
		// Clearing the drawable drops the preview's reference to the loaded bitmap before
		// teardown.
		previewImageView.setImageDrawable( null );

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void clickRightItem(View v) {

		final Bitmap bitmap = ((BitmapDrawable)previewImageView.getDrawable()).getBitmap();
		// The crop result is not returned. It is read afterwards from the static
		// UtilitiesHelper.croppedBitmap, and null there means the crop failed.
		UtilitiesHelper.getCroppedImage(
				bitmap,
				previewImageView.getImageMatrix(),
				previewImageView.getWidth(),
				previewImageView.getHeight(),
				previewImageView.getScaleValue() );

		if( UtilitiesHelper.croppedBitmap != null )
		{
			// The launching intent is returned unchanged, so the caller must fetch the cropped
			// image from UtilitiesHelper.
			setResult(RESULT_OK, getIntent());
			finish();
		}else
		{
			// On failure the activity stays open and shows an alert, so the user can try again.
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setMessage("There was a problem cropping the image.");
			alert_box.setPositiveButton(getString(R.string.button_ok), null );
			alert_box.create().show();
		}

	}

	// Places a square crop area, as wide as the preview, centred vertically
	private void setCropViewRect(int imageW, int imageH)
	{
		// For a 640x960 preview, offset is 160 and the square spans 0..640 across and 160..800
		// down. A preview wider than tall gives a negative offset.
		final int offset = (imageH - imageW)/2;
		cropView.setLeft( 0 );
		cropView.setRight( imageW );
		cropView.setTop( offset );
		cropView.setBottom( imageW + offset );

	}

}
