/*
 * Decodes an image off the UI thread, scaled down toward a requested size, from either a file path
 * or a content Uri, and hands the Bitmap to a Handler. doInBackground reads height, width, the
 * source and, for a Uri, a ContentResolver from its params in that order, then picks a decoder by
 * decodeType. onPostExecute posts the result, which may be null, as msg.obj. Each decoder makes
 * two passes: first reading only the bounds, then decoding with a sample size from
 * UtilitiesHelper.calculateInSampleSize.
 */
package com.solberix.tracker.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.solberix.tracker.social.activity.UtilitiesHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {

	/**
	 * 0 path  1 uri
	 */
	private final int PATH = 0;
	
	/**
	 * Defaults to PATH (0); any other value takes the Uri branch in doInBackground.
	 */
	private int decodeType = PATH;
	
	private Handler resultHandler;
	
	
	public BitmapDownloaderTask(int type,Handler h) {
		Log.d("BitmapDownloaderTask", "constructor->type" + type);
		this.decodeType = type;
		this.resultHandler = h;
	}
	
	public BitmapDownloaderTask(Handler h) {
		this.resultHandler = h;
	}
	
	public void setDecodeType(int type) {
		decodeType = type;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params) {
		
		Log.d("BitmapDownloaderTask", "doInBackground");
			
		// Params give height before width, while the decoders take width first, so execute(300,
		// 400, path) requests 400 wide by 300 high.
		int reqHeight = Integer.valueOf(params[0].toString());
		int reqWidth = Integer.valueOf(params[1].toString());
		Bitmap bitmap = null;
		if (decodeType == PATH) {
			String reqPath = params[2].toString();
			bitmap = decodeSampledBitmapFromFile(reqPath, reqWidth,
					reqHeight);
		} else {
			
			Uri uri = (Uri) params[2];
			ContentResolver resolver = (ContentResolver) params[3];
			bitmap = decodeBitmapFromUri(uri, reqWidth, reqHeight, resolver);
		}
		
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the UI thread after doInBackground; a failed decode still sends a message, with
		// msg.obj set to null.
		Log.d("BitmapDownloaderTask", "onPostExecute->bitmap" + bitmap);
		if (resultHandler != null) {
			Message msg = resultHandler.obtainMessage();
			msg.obj = bitmap;
			resultHandler.sendMessage(msg);
		}
	}

	/**
	 * down sample according to the requested size
	 * 
	 */
	public  Bitmap decodeSampledBitmapFromFile(String imagePath,
			int reqWidth, int reqHeight) {

		
		 if (imagePath != null) {
		Log.d("BitmapDownloaderTask", "decodeSampledBitmapFromFile->imagePath" + imagePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		File file = new File(imagePath);
		
		// A missing or zero-length file returns null without calling BitmapFactory.
		if(!file.exists() || file.length() <= 0) {
			
			return null;
		}
		try {

		// With inJustDecodeBounds set, this fills only the size fields of options and returns no
		// pixels, so the sample size can be computed cheaply.
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		    
		options.inSampleSize = UtilitiesHelper.calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		 return BitmapFactory.decodeFile(imagePath, options);
		} catch(OutOfMemoryError e) {
			// Memory exhaustion while decoding is absorbed here, and the method falls through to
			// return null.
			Log.d("BitmapDownloaderTask", "decodeSampledBitmapFromFile->out of memory error");
		}
		 }
		 return null;
	}

	public  Bitmap decodeBitmapFromUri(Uri uri, int reqWidth, int reqHeight,
			ContentResolver resolver) {
		Log.d("BitmapDownloaderTask", "decodeBitmapFromUri");
		Bitmap retBitmap = null;
		// The try-with-resources block closes the descriptor on exit; an IOException from opening
		// the Uri leaves retBitmap null.
		try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r")) {
		    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		    if (uri != null) {
		     BitmapFactory.Options options = new BitmapFactory.Options();
		     options.inJustDecodeBounds = true;
		     // read the image bounds only
		     BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		     
		     options.inSampleSize = UtilitiesHelper.calculateInSampleSize(options, reqWidth, reqHeight);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				 retBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		    }
		}catch (IOException e ) {}
		
		return retBitmap;
	}

}
