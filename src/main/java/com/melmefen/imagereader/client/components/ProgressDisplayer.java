/*
 * Declares the callbacks a component implements to hear of a DownloadJob's progress, completion or
 * cancellation for a Uri, with a Bundle of extra data.
 */
package com.melmefen.imagereader.client.components;

import android.net.Uri;
import android.os.Bundle;

import com.melmefen.imagereader.content.impl.DownloadJob;

public interface ProgressDisplayer {
	/**
	 * Reports progress as a count out of total for the job's Uri.
	 */
	void onJobProgress(DownloadJob job, Uri uri, int progress, int total, Bundle data);
	void onJobComplete(DownloadJob job, Uri uri, Bundle data);
	
	void onJobCancelled(DownloadJob job, Uri uri, Bundle data);
}
