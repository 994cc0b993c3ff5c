/*
 * Robolectric tests for the image editor and its helpers. Most tests start the activity through
 * ImageEditorStart.open and keep the controller and activity in fields; they then look up views
 * and read the preview's bitmap or the static croppedBitmap. The fixture photos share one
 * colour-band layout, so a pixel's colour shows whether rotation, cropping and dragging landed
 * where expected. The last three tests call UtilitiesHelper directly, without an activity.
 */
package com.solberix.tracker.social.activity;

import static com.solberix.tracker.social.activity.UtilitiesHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest
{
	// photo*.jpg: 64x96, rows 0-15 red, 16-79 green, 80-95 blue; turned by the EXIF orientation named
	private static final String PHOTOS = "src/test/resources/";
	private ActivityController<ActivityImageEditor> controller;
	private Activity editor;

	/**
	 * Sets controller and editor, which view, shown and the skin checks all read, so it must run
	 * first in a test.
	 */
	private <T extends View> T open(String path, Integer source, int id) throws Exception
	{
		controller = ImageEditorStart.open(path, source);
		editor = controller.get();
		return view(id);
	}

	private <T extends View> T view(int id)
	{
		return editor.findViewById(id);
	}

	private Bitmap shown()
	{
		// The cast assumes the preview's drawable is a BitmapDrawable.
		return ((BitmapDrawable) this.<PostImageView>view(R.id.imageview_preview).getDrawable()).getBitmap();
	}

	// JPEG shifts colours: compare high bits
	private static void assertColour(int colour, int pixel)
	{
		// The mask keeps alpha and the top bit of each channel: pure green 0xFF00FF00 and a
		// JPEG-shifted 0xFF05F702 both mask to 0xFF008000.
		assertEquals(colour & 0xFF808080, pixel & 0xFF808080);
	}

	@Test
	public void photoFileIsShownUpright() throws Exception
	{
		final View loading = open(PHOTOS + "photo-rotate-90.jpg", null, R.id.layout_editor_loading);

		assertEquals(View.INVISIBLE, loading.getVisibility());
		// The 64x96 file, turned a quarter by its EXIF tag, is 96 wide.
		assertEquals(96, shown().getWidth());
		// Turned clockwise, the red top rows stand at the right
		assertColour(Color.RED, shown().getPixel(90, 32));
	}

	@Test
	public void missingPhotoLeavesPreviewBlankAndCropAlerts() throws Exception
	{
		final View loading = open(PHOTOS + "photo-missing.jpg", null, R.id.layout_editor_loading);

		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertNull(shown());
		// With no bitmap there is nothing to crop, so the button alerts and the editor stays open.
		view(R.id.button_image_editor_right_item).performClick();
		final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There was a problem cropping the image.", shadowOf(alert).getMessage());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void uriIsShownAsDecoded() throws Exception
	{
		final Uri uri = Uri.fromFile(new File(PHOTOS + "photo-rotate-90.jpg"));
		// Opened as a URI with a source extra, the photo keeps its stored 64-pixel width, so this
		// route does not apply the EXIF turn.
		open(uri.toString(), 3888, R.id.imageview_preview);

		assertEquals(64, shown().getWidth());
		// Counting open descriptors before and after the decode checks that no stream is left
		// open.
		final int fds = new File("/proc/self/fd").list().length;
		new BitmapDownloaderTask(null).decodeBitmapFromUri(uri, 64, 64, editor.getContentResolver());
		assertEquals(fds, new File("/proc/self/fd").list().length);
	}

	@Test
	public void cropSquareSpansPreviewWidthCentredAfterEachLayout() throws Exception
	{
		// No image is needed to lay out the square.
		final View preview = open(null, null, R.id.imageview_preview);
		final View square = view(R.id.view_size_pattern);
		final int w = preview.getWidth();
		final int h = preview.getHeight();

		assertEquals(w, square.getRight());
		assertEquals((h - w) / 2, square.getTop());
		assertEquals(w, square.getHeight());
		// Laying the preview out at 200x300 must move the square: top (300-200)/2 = 50, height
		// 200.
		preview.layout(0, 0, 200, 300);
		assertEquals(200, square.getRight());
		assertEquals(50, square.getTop());
		assertEquals(200, square.getHeight());
	}

	@Test
	public void cropTakesTheMiddleSquareOfTheCoveringPhotoAndReturnsOk() throws Exception
	{
		// The photo turns to 96x64 and scales by width/64 to cover the square, so the square takes
		// its middle 64x64, columns 16 to 79. Those are all from the green band, so pixels near
		// both edges are green.
		open(PHOTOS + "photo-rotate-90.jpg", null, R.id.button_image_editor_right_item).performClick();

		assertEquals(64, croppedBitmap.getHeight());
		assertColour(Color.GREEN, croppedBitmap.getPixel(1, 32));
		assertColour(Color.GREEN, croppedBitmap.getPixel(62, 32));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void cropFollowsTheDraggedPhoto() throws Exception
	{
		final PostImageView preview = open(PHOTOS + "photo.jpg", null, R.id.imageview_preview);
		// One image row spans getScaleValue view pixels, so this turns 10 rows into a touch
		// distance.
		final float down = 10 * preview.getScaleValue();

		// Dragged down by 10 image rows, the square takes in red rows at its top
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160, 200 + down, 0));
		view(R.id.button_image_editor_right_item).performClick();
		assertColour(Color.RED, croppedBitmap.getPixel(32, 2));
		assertColour(Color.GREEN, croppedBitmap.getPixel(32, 12));
	}

	@Test
	public void backFinishesWithoutResult() throws Exception
	{
		open(null, null, R.id.button_image_editor_back).performClick();

		assertTrue(editor.isFinishing());
		// Only checks that the result isn't RESULT_OK, not which code was set.
		assertNotEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	private void assertSkin(int skin)
	{
		// getCurrent unwraps a container drawable to the one shown now, so plain colours can be
		// compared.
		final int colour = ((ColorDrawable) editor.getDrawable(skin).getCurrent()).getColor();
		for( int id : new int[] { R.id.layout_image_editor_titlebar, R.id.button_image_editor_back, R.id.button_image_editor_right_item } )
		{
			assertEquals(colour, ((ColorDrawable) view(id).getBackground().getCurrent()).getColor());
		}
	}

	@Test
	public void titleBarAndButtonsTakeTheSavedSkin() throws Exception
	{
		open(null, null, R.id.layout_image_editor_titlebar);
		// With no saved skin, the pink default applies.
		assertSkin(R.drawable.skin_pink);

		PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("skin", "blue").commit();
		// Pausing and resuming must reapply the skin, so the newly saved blue shows without
		// recreating the activity.
		controller.pause().resume();
		assertSkin(R.drawable.skin_blue);
	}

	@Test
	public void inSampleSizeIsTheLargestPowerOfTwoKeepingTheRequestedSize()
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Each row is width, height and expected size for a 960x640 request. 8000x3000 halves to
		// 4000x1500 and passes at 1 and 2; at 4, 375 is under 640, so 4 is returned.
		for( int[] c : new int[][] { { 600, 4000, 1 }, { 1920, 1280, 2 }, { 8000, 3000, 4 } } )
		{
			options.outWidth = c[0];
			options.outHeight = c[1];
			assertEquals(c[2], calculateInSampleSize(options, 960, 640));
		}
	}

	@Test
	public void bitmapIsTurnedByExifOrientation()
	{
		// 4x2, the left half red
		final Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		// A stride of 2 writes a 2x2 block at the origin, the left half.
		bitmap.setPixels(new int[] { Color.RED, Color.RED, Color.RED, Color.RED }, 0, 2, 0, 0, 2, 2);

		// Turned 180, the left half moves right, so (3,1) is red.
		assertEquals(Color.RED, rotateBitmapWithPath(bitmap, PHOTOS + "photo-rotate-180.jpg").getPixel(3, 1));
		// Turned by 270, the red half is at the bottom
		assertEquals(Color.RED, rotateBitmapWithPath(bitmap, PHOTOS + "photo-rotate-270.jpg").getPixel(1, 3));
		// A normal tag and an unreadable file both give back the same object.
		assertSame(bitmap, rotateBitmapWithPath(bitmap, PHOTOS + "photo.jpg"));
		assertSame(bitmap, rotateBitmapWithPath(bitmap, PHOTOS + "photo-missing.jpg"));
	}

	@Test
	public void cropIsClippedToTheBitmapOrNull()
	{
		final Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		final Matrix matrix = new Matrix();

		// A 10x20 view puts the square at rows 5 to 15, of which rows 5 to 10 lie on the bitmap
		getCroppedImage(bitmap, matrix, 10, 20, 1);
		assertEquals(5, croppedBitmap.getHeight());
		// Shifted 100 view pixels down, the bitmap lies wholly below the square at rows 0 to 10,
		// so nothing intersects.
		matrix.setTranslate(0, 100);
		getCroppedImage(bitmap, matrix, 10, 10, 1);
		assertNull(croppedBitmap);
		// A full crop sets the field again, so the null-bitmap call below must clear it by itself.
		getCroppedImage(bitmap, new Matrix(), 10, 10, 1);
		getCroppedImage(null, matrix, 10, 10, 1);
		assertNull(croppedBitmap);
	}
}
