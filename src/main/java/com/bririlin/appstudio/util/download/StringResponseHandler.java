/*
 * Reads the whole response body as UTF-8 text and, unless the handler was cancelled, sends it with
 * the response code to the messenger.
 */
package com.bririlin.appstudio.util.download;

import android.os.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

public class StringResponseHandler extends AbstractResponseHandler<String> implements Serializable{
	private static final long serialVersionUID = 0L;
	
	
	@Override
	public void handleResponse(HttpURLConnection conn, Messenger messager) throws IOException {
		super.handleResponse(conn, messager);
		
		InputStream input = conn.getInputStream();
		String status = super.convertStreamToString(input);
		
		// A read error gives a null status, which is still sent when the handler was not
		// cancelled.
		if(!isCancelled) {	
			this.sendMessage(mResponseCode, status, messager);
		}
	}
}
