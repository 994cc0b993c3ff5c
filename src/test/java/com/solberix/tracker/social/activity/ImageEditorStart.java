/*
 * Robolectric harness that starts the image editor with an image path and an optional source
 * extra, then waits for its loading overlay to hide; ImageEditorTest reuses open for that. The
 * start test reads both values from system properties and draws the window's decor view into a
 * bitmap. It writes that bitmap as a PNG under target and prints the path.
 */
package com.solberix.tracker.social.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solberix.tracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start (see README.md)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorStart
{
	@Test
	public void start() throws Exception
	{
		final View screen = open(System.getProperty("image_path"), Integer.getInteger("image_source")).get().getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try( FileOutputStream out = new FileOutputStream("target/screen.png") )
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("target/screen.png");
	}

	// Starts the editor and idles until the loading overlay hides
	static ActivityController<ActivityImageEditor> open(String imagePath, Integer imageSource) throws InterruptedException
	{
		final Intent intent = new Intent().putExtra("image_path", imagePath);
		// The extra is only added when given, so a null source leaves it absent from the intent.
		if( imageSource != null )
			intent.putExtra("image_source", imageSource.intValue());
		final ActivityController<ActivityImageEditor> editor = Robolectric.buildActivity(ActivityImageEditor.class, intent).setup();
		final View loading = editor.get().findViewById(R.id.layout_editor_loading);
		// Each pass sleeps, then runs queued main-looper tasks, so work posted back to the main
		// thread can hide the overlay; after 1000 passes, about 20 seconds, it returns whatever
		// the state.
		for( int i = 0; i < 1000 && loading.getVisibility() == View.VISIBLE; i++ )
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return editor;
	}
}
