/*
 * Opens a native video reader for a file path and holds its handle. The other methods pass that
 * handle to native calls for size, frame rate, duration, frame count, start time, stream flags and
 * frame grabbing. release stops the reader and zeroes the handle, so a second call does nothing.
 */
package app.encode;

import android.graphics.Bitmap;

import app.util2.AppLogger;
import com.elrirel.data.MySize;
import com.elrirel.natives.NativeMethods;

public class VideoGrabber
{
	public long nativeHandle;
	public String path;
	public VideoGrabber(String path){
		// A zero handle means the open failed, and the constructor throws.
		nativeHandle=NativeMethods.beginGraber(path);
		if(nativeHandle==0){
			throw new RuntimeException("Failed to open video :"+path);
		}
		this.path=path;
	}

	public MySize getVideoSize()
	{
		// Only a two-element result is taken, as width then height; anything else throws.
		int[] nativeSize = NativeMethods.getVideoSize( nativeHandle);
		if (nativeSize != null && nativeSize.length == 2) {
			return new MySize(nativeSize[0], nativeSize[1]);
		} else {
			throw new IllegalStateException("Failed to getVideoSize,path:" + path);
		}
	}

	public float getFrameRate()
	{
		return  NativeMethods.getFrameRate(nativeHandle);
	}

	public float getTotalDuration()
	{
		return  NativeMethods.getTotalDuration(nativeHandle);
	}
	public int getFrameCount(){
		return  NativeMethods.getFrameCount(nativeHandle);
	}
	public long getVideoStartTime(){
		return NativeMethods.getVideoStartTime(nativeHandle);
	}
	public int  grabFrame(Bitmap bitmap,long timeMS,boolean seekToKeyFrame){
		return NativeMethods.grabFrame(nativeHandle,  bitmap, timeMS, seekToKeyFrame);
	}
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		release();
	}
	public  boolean hasAlpha(){
		return NativeMethods.graber_hasAlpha(nativeHandle);
	}
	public boolean hasAudio(){
		return NativeMethods.graber_hasAudio(nativeHandle);
	}
	public boolean hasImage(){
		return NativeMethods.graber_hasImage(nativeHandle);
	}
	/**
	 * Native errors here are logged, not thrown.
	 */
	public void release(){
		try {
			if (nativeHandle != 0) {
				NativeMethods.stopGraber(nativeHandle);
				nativeHandle = 0;
			}
		}catch (Exception ex){
			AppLogger.error("MyVideoGrabber",ex);
		}

	}

}
