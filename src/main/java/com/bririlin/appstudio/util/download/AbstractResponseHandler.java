/*
 * Base class for handlers that read the response of an HttpURLConnection. handleResponse records
 * the response code and content length, and subclasses call it first. A subclass then reads the
 * body with convertStreamToString, which reports progress through the optional Progress callback
 * and stops when cancel() has been called. sendMessage delivers the result to the caller's
 * Messenger.
 */
package com.bririlin.appstudio.util.download;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

public abstract class AbstractResponseHandler<T> {
	   private static final String TAG = AbstractResponseHandler.class.getSimpleName();
	   
	   /**
	    * Set by cancel() and checked between reads. Nothing in this class resets it, so a
	    * cancelled handler stays cancelled.
	    */
	   protected boolean isCancelled= false;
	   
	   public interface Progress
	   {
	           void handleProgress(long completedBytes, long totalBytes, int percentage);
	   }
	   protected Progress mProgressHandler;
	   public void setProgressHandler(Progress handler)
	   {
	           mProgressHandler = handler;
	   }
	   
	   /**
	    * Size of the char buffer used for each read of the response body.
	    */
	   protected static int BUFFER_SIZE = 2048;
	   protected int mResponseCode;
	   /**
	    * Content length recorded by handleResponse. It is the divisor for the progress percentage,
	    * so handleResponse must run before convertStreamToString.
	    */
	   protected long mLength;
	   
	   
	   
	   /**
	    * Returns null when cancelled or on a read error. The
	    * stream is always closed here.
	    */
	   protected String convertStreamToString(InputStream inputStream) {
			
			Writer writer = new StringWriter();
			long progress = 0;

			try {
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				char[] buffer = new char[AbstractResponseHandler.BUFFER_SIZE];

				int i;
				// read returns -1 only at end of stream, so a read of zero chars keeps the loop
				// going.
				while ((i = reader.read(buffer)) >= 0) {
					
					// Checked after each chunk is read but before it is written, so a cancelled
					// read discards the text gathered so far.
					if(isCancelled) {
						return null;
					}

					if (mProgressHandler != null) {
						progress += i;		
						// The product is taken in long arithmetic before the cast. For example,
						// 1024 chars read of a length of 4096 gives 1024*100/4096 = 25.
						int percentage = (int)(progress*100/mLength);
						mProgressHandler.handleProgress(progress, mLength, percentage);
					}

					writer.write(buffer, 0, i);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Failed to read response body", e);
				return null;
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			// no reason to go further if cancelled
			if(isCancelled()) {
				return null;
			}
			
			String status = writer.toString();

			return status;
			
		}


	    /**
	     * Stores only the status code and content length; the messenger is not used at this level.
	     */
	    public void handleResponse(final HttpURLConnection conn, Messenger mMessager) throws IOException {
	           mResponseCode = conn.getResponseCode();
	           mLength = conn.getContentLength();
	    }
	   
	   
	   public void cancel() {
		   this.isCancelled = true;
	   }
	   
	   public boolean isCancelled() {
		   return isCancelled;
	   }
	   
	   
	   /**
	    * arg1 carries the response code and obj the payload. A failing send, including one on a
	    * null messenger, is printed and not thrown.
	    */
	   public void sendMessage(int resCode, Object obj, Messenger messager) {
	           Message msg = Message.obtain();
			   msg.arg1 = resCode;
				   
	           try {
	                   msg.obj = obj;
	                   messager.send(msg );
	           } catch (Exception e1) {
	                   e1.printStackTrace();
	           }
	   }
	}
