package com.galnolor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

/**
 * An ImageView with built-in functionality for loading images by url.
 */
public class ImageViewPlus extends ImageView {
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	/**
	 * Cache of at most 30 bitmaps, shared by all instances and keyed by URL. mCachePosition lists
	 * the URLs oldest first.
	 */
	private static final int MAX_CACHED_IMAGES = 30;
	
	private static HashMap<String,Bitmap> mCache = new HashMap<String,Bitmap>();
	private static Vector<String> mCachePosition = new Vector<String>();
	
	private String mURL;
	private boolean loaded = false;
	private boolean loading = false;
	
	public ImageViewPlus(Context context) {
		super(context);
	}

	public ImageViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public synchronized void loadImage(String url) {
		mURL = url;
		loaded = false;
		
	    // The following deals with simple caching of images using a HashMap.  Images
	    // are optimistically set into the imageViewPlus object if they are present in
	    // the HashMap.  If they are not present, a blank image is set and the loading
	    // of the remote image is kicked off on a separate thread.
		if (!completeLoadImage() && getWidth() > 0) {
			Runnable loader = new Runnable() {
				public void run() {
					loadImageAsync();
				}
			};
    		new Thread(loader).start();
		}
	}
	
	private synchronized static Bitmap getCachedBitmap(String url) {
		return mCache.get(url);
	}
	
	private synchronized static void setCachedBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
		// the oldest image leaves the cache once it is full
		mCachePosition.remove(url);
		mCachePosition.add(url);
		if (mCachePosition.size() > MAX_CACHED_IMAGES) mCache.remove(mCachePosition.remove(0));
	}
	
	private boolean completeLoadImage() {
		Bitmap b = getCachedBitmap(mURL);
		if (b != null) {
				setImageBitmap(b);
				loaded = true;
		} else {
			setImageBitmap(null);
			loaded = false;
		}
		return loaded;
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		if (!loaded) {
			// Each layout retries until a cached bitmap has been shown.
			loadImage(mURL);
		}
	}
	
	private void loadImageAsync() {
		// the image is cached under the url it came from, even if the view has moved on since
		String sURL = mURL;
		InputStream is = null;
		try {
			// The image is scaled up to cover the view, then cropped at the centre. A 100x50 image
			// in a 200x200 view becomes 200x100, then 400x200, and is cropped at
			// x=(400-200)/2=100.
			float w = this.getWidth();
			float h = this.getHeight();
			URL url = new URL(sURL);
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			Bitmap bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
				
			if (bitmap == null) {
				// The handler ignores FAILURE, so the next layout tries the download again.
				mLoadHandler.sendEmptyMessage(FAILURE);
			}
			else {
				// Trim to fit, then cache
				float bmWidth = bitmap.getWidth();
				float bmHeight = bitmap.getHeight();
				boolean changed = false;
				if (bmWidth < w) {
					bmHeight *= (w/bmWidth); 
					bmWidth = w;
					changed = true;
				}
				if (bmHeight < h) {
					bmWidth *= (h/bmHeight); 
					bmHeight = h;
					changed = true;
				}
				if (changed) {
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)bmWidth, (int)bmHeight, false);
					bitmap.recycle();
					bitmap = scaled;
				}
				
				float x = 0;
				if (bmWidth > w) {
					x = (bmWidth - w)/2f;
				}
				
				Bitmap trimmed = Bitmap.createBitmap(bitmap, (int)x, 0, (int)w, (int)h);
				bitmap.recycle();
				setCachedBitmap(sURL, trimmed);
					
				mLoadHandler.sendEmptyMessage(SUCCESS);
			}
		} catch (IOException e) {
			Log.e("DEBUGTAG", "Remote Image Exception", e);
			try {
				if (is != null) is.close();
			} catch (IOException x) {
			}
		}
	}
	
	/**
	 * This handler is created on the thread that constructs the view, so setImageBitmap runs on
	 * that thread.
	 */
	private Handler mLoadHandler = new Handler() {
		public void handleMessage(Message m) {
			// The bitmap has been loaded into the cache, now do a last optimistic call
			// and if we got lucky and it got into the cache, set it into the view.
			// If not, no worries, we'll try again in onLayout().
			if (m.what == SUCCESS) {
				completeLoadImage();
			}
		}
	};
	
}
