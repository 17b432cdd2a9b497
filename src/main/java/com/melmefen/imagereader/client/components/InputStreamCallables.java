/*
 * Sources of input streams for the image decoders, each a Callable that opens a new stream on
 * every call: from an app file, an HTTP URL, a content URI with an optional fallback, or a
 * contact's display photo. Both HTTP variants buffer the whole response in memory before returning
 * it. FlushedInputStream is a separate wrapper whose skip keeps going until the requested count is
 * reached.
 */
package com.melmefen.imagereader.client.components;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class InputStreamCallables {
	/**
	 * Shared by every HttpGetInputStreamCallable built without its own client, and created on
	 * first use.
	 */
	static HttpClient staticHttpClient;
	
	public static class FileInputStreamCallable implements Callable<InputStream> {
		private Context context;
		private String file;
		public FileInputStreamCallable(Context context, String file) {
			super();
			this.context = context;
			this.file = file;
		}
		@Override
		public InputStream call() throws Exception {
			// Opens a file in the app's private files directory by name; the name must not contain
			// path separators.
			return context.openFileInput(file);
		}
		
	}
	
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }
	
	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int b = read();
	                  if (b < 0) {
	                      break;
	                  } else {
	                      bytesSkipped = 1; 
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}

	public static class HttpURLConnectionInputStreamCallable implements
			Callable<InputStream> {
		private String address;
		
		/**
		 * Kept as a field so disconnect can close the connection after the body is read.
		 */
		HttpURLConnection urlConnection;
		
		public HttpURLConnectionInputStreamCallable(String address) {
			this.address = address;
		}
		
		@Override
		public InputStream call() throws Exception {
			URL url = new URL(address);
			Log.d(getClass().getCanonicalName(), "urlconnect " + address);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = urlConnection.getInputStream();
			in = new BufferedInputStream(in);
			// Reads in 128 KiB chunks until read returns -1, then copies exactly totalread bytes
			// into a new array for the returned stream.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(131072);
			byte[] buffer = new byte[131072];
			int read = in.read(buffer);
			int totalread = 0;
			while (read > -1) {
				totalread += read;
				baos.write(buffer, 0, read);
				read = in.read(buffer);
			}
			// The body is already in memory, so the connection is closed before the stream is
			// returned.
			disconnect();
			byte[] byteArray = new byte[totalread];
			byte[] downloaded = baos.toByteArray();
			for (int i = 0; i < totalread; i++) {
				byteArray[i] = downloaded[i];
			}
			return new ByteArrayInputStream(byteArray);
		}
		
		private void disconnect() {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}


	public static class HttpGetInputStreamCallable implements
			Callable<InputStream> {
		private HttpClient client;
		private String address;
		
		public HttpGetInputStreamCallable(String address) {
			this(address, null);
		}
		
		public HttpGetInputStreamCallable(String address, HttpClient httpClient) {
			client = httpClient;
			this.address = address;
		}
		
		@Override
		public InputStream call() throws Exception {
			HttpGet httpRequest = new HttpGet(URI.create(address));
			HttpResponse response = null;
			// Without a client from the constructor, this callable adopts the shared static client
			// and keeps it for later calls.
			if (client == null) {
				if (staticHttpClient == null) {
					staticHttpClient = new DefaultHttpClient();
				}
				client = staticHttpClient;
			}
			response = client
					.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity holds the whole body in memory, so the returned content does not
			// depend on the open response.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			return bufHttpEntity.getContent();
		}
		
	}
	
	public static class ContentInputStreamCallable implements Callable<InputStream> {

		private Context context;
		private Uri uri;
		private Callable<InputStream> fallback;
		
		public ContentInputStreamCallable(Context context, Uri uri) {
			super();
			this.context = context;
			this.uri = uri;
			this.fallback = null;
		}

		public ContentInputStreamCallable(Context context, Uri uri, Callable<InputStream> fallback) {
			super();
			this.context = context;
			this.uri = uri;
			this.fallback = fallback;
		}
		
		public ContentInputStreamCallable(Context context, String uriString, Callable<InputStream> fallback) {
			super();
			this.context = context;
			this.uri = Uri.parse(uriString);
			this.fallback = fallback;
		}
		
		@Override
		public InputStream call() throws Exception {
			InputStream stream = null;
			// Without a fallback, any error from the resolver reaches the caller; with one, any
			// exception switches to the fallback's stream.
			if (fallback == null) {
				stream = context.getContentResolver().openInputStream(uri);
			} else {
				try {
					stream = context.getContentResolver().openInputStream(uri);
				} catch (Exception e) {
					stream = fallback.call();
				}
			}
			return stream;
		}
		
	}
	
	public static class ContactPhotoInputStreamCallable implements Callable<InputStream> {
		private Context context;
		private long contactId;
		
		public ContactPhotoInputStreamCallable(Context context, long contactId) {
			super();
			this.context = context;
			this.contactId = contactId;
		}
		
		private InputStream openContactPhoto(Context context, long contactId) throws Exception  {
			// Builds the contact's display-photo URI from the contacts content URI and the id.
			Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), 
			      ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
			AssetFileDescriptor fd =
			    context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			// The stream from the asset descriptor goes to the caller, who must close it.
			return fd.createInputStream();
		}
		
		@Override
		public InputStream call() throws Exception {
			return openContactPhoto(context, contactId);
		}
		
	}
}
