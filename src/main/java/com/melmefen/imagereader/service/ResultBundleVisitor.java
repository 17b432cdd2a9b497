/*
 * Builds status messages in one shared Bundle and sends them to a ResultReceiver. Call setTarget
 * and setDefaultReceiver before any visit or send method. Each visit method writes some of the
 * event, progress, end, URI and item keys. Each send method runs one visit and then reportOK or
 * reportCancelled on the default receiver. The bundle is reused, so a key written by an earlier
 * message stays in later ones until it is overwritten. For example, a URI sent with one event is
 * still present when a later call sets only the event.
 */
package com.melmefen.imagereader.service;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.melmefen.imagereader.content.impl.DownloadJob;
import com.melmefen.imagereader.content.impl.DownloadStatus;

public class ResultBundleVisitor
{
    /**
     * Static, so every instance in the process draws message ids from one counter. The
     * pre-increment in publish makes the first id 0.
     */
    private static long sentId = -1;

    /**
     * Set by setTarget. Every visit method writes into it without a null check, so it must be set
     * before any of them runs.
     */
    private Bundle bundle;

    private ResultReceiver defaultReceiver;

    /**
     * With a null receiver nothing is sent and no id is used up. Otherwise the id is stamped into
     * the bundle just before sending, so each delivered message carries a distinct id.
     */
    private void publish (ResultReceiver rr, int resultCode, Bundle resultData)
    {
        if (rr != null)
        {
            resultData.putLong (DownloadStatus.BUNDLE_ITEM_UNIQUE_MESSAGE_ID, ++sentId);
            rr.send (resultCode, resultData);
        }
    }

    public void setTarget (Bundle aTarget)
    {
        this.bundle = aTarget;
    }

    public void setDefaultReceiver (ResultReceiver aReceiver)
    {
        this.defaultReceiver = aReceiver;
    }

    /**
     * Sets only the event, so progress, end, URI and item keep whatever earlier calls wrote.
     */
    public void visit (int event)
    {
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);
    }

    public void visit (int event, Uri aUri)
    {
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM_URI, aUri);

    }

    public void visit (int event, Uri aUri, Parcelable item)
    {
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM_URI, aUri);

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM, item);

    }

    public void visitParcel (int event, Parcelable item)
    {
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM, item);

    }

    public void visit (int progress, int end, int event)
    {
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_PROGRESS, progress);
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_END, end);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);
    }

    /**
     * Writes every message key at once, so no value from an earlier message survives.
     */
    public void visit (int progress, int end, int event, Uri aUri, Parcelable item)
    {
        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM, item);

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM_URI, aUri);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_PROGRESS, progress);
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_END, end);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);
    }

    public void visit (int progress, int end, int event, Uri aUri)
    {
        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM_URI, aUri);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_PROGRESS, progress);
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_END, end);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);
    }

    public void visitParcel (int progress, int end, int event, Parcelable item)
    {
        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_ITEM, item);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_PROGRESS, progress);
        bundle.putInt (DownloadStatus.BUNDLE_ITEM_END, end);

        bundle.putInt (DownloadStatus.BUNDLE_ITEM_EVENT, event);
    }

    /**
     * Updates the status on the DownloadJob stored in the bundle and writes the job back under the
     * same key. When the bundle holds no job, the key is set to null.
     */
    public void visitJobStatus (String jobStatus)
    {
        DownloadJob job = (DownloadJob) bundle.getParcelable (DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB);

        if (job != null)
        {
            job.setJobStatus (jobStatus);
        }

        bundle.putParcelable (DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB, job);
    }

    /**
     * Sends to the given receiver rather than the default one, with the bundle's current contents
     * and a result code of RESULT_OK.
     */
    public void reportOK (ResultReceiver aReceiver)
    {

        publish (aReceiver, Activity.RESULT_OK, bundle);

    }

    public void reportCancelled (ResultReceiver aReceiver)
    {

        publish (aReceiver, Activity.RESULT_CANCELED, bundle);

    }

    /*
     * OK group
     */

    public void sendOk ()
    {
        // Resends the bundle exactly as earlier calls left it, with only a new message id.
        reportOK (defaultReceiver);
    }

    public void sendOk (int event)
    {
        visit (event);
        reportOK (defaultReceiver);
    }

    public void sendOk (int event, Uri aUri)
    {
        visit (event, aUri);
        reportOK (defaultReceiver);
    }

    public void sendOk (int event, Uri aUri, Parcelable item)
    {
        visit (event, aUri, item);
        reportOK (defaultReceiver);
    }

    public void sendOkParcel (int event, Parcelable item)
    {
        visitParcel (event, item);
        reportOK (defaultReceiver);
    }

    public void sendOk (int progress, int end, int event)
    {
        visit (progress, end, event);
        reportOK (defaultReceiver);
    }

    public void sendOk (int progress, int end, int event, Uri aUri)
    {
        visit (progress, end, event, aUri);
        reportOK (defaultReceiver);
    }

    public void sendOk (int progress, int end, int event, Uri aUri, Parcelable item)
    {
        visit (progress, end, event, aUri, item);
        reportOK (defaultReceiver);
    }

    public void sendOkParcel (int progress, int end, int event, Parcelable item)
    {
        visitParcel (progress, end, event, item);
        reportOK (defaultReceiver);
    }

    /*
     * CANCEL group
     */

    public void sendCancel ()
    {
        // Same as sendOk with no arguments, but with a result code of RESULT_CANCELED.
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int event)
    {
        visit (event);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int event, Uri aUri)
    {
        visit (event, aUri);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int event, Uri aUri, Parcelable item)
    {
        visit (event, aUri, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancelParcel (int event, Parcelable item)
    {
        visitParcel (event, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int progress, int end, int event)
    {
        visit (progress, end, event);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int progress, int end, int event, Uri aUri)
    {
        visit (progress, end, event, aUri);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (int progress, int end, int event, Uri aUri, Parcelable item)
    {
        visit (progress, end, event, aUri, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancelParcel (int progress, int end, int event, Parcelable item)
    {
        visitParcel (progress, end, event, item);
        reportCancelled (defaultReceiver);
    }

    /*
     * Job versions
     */
    public void sendOk (String jobStatus)
    {
        // Job variants set the job status first and then run the matching visit. The two write
        // different keys, so their order does not affect the result.
        visitJobStatus (jobStatus);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int event)
    {
        visitJobStatus (jobStatus);
        visit (event);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int event, Uri aUri)
    {
        visitJobStatus (jobStatus);
        visit (event, aUri);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int event, Uri aUri, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visit (event, aUri, item);
        reportOK (defaultReceiver);
    }

    public void sendOkParcel (String jobStatus, int event, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visitParcel (event, item);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int progress, int end, int event)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int progress, int end, int event, Uri aUri)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event, aUri);
        reportOK (defaultReceiver);
    }

    public void sendOk (String jobStatus, int progress, int end, int event, Uri aUri, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event, aUri, item);
        reportOK (defaultReceiver);
    }

    public void sendOkParcel (String jobStatus, int progress, int end, int event, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visitParcel (progress, end, event, item);
        reportOK (defaultReceiver);
    }

    public void sendCancel (String jobStatus)
    {
        visitJobStatus (jobStatus);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int event)
    {
        visitJobStatus (jobStatus);
        visit (event);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int event, Uri aUri)
    {
        visitJobStatus (jobStatus);
        visit (event, aUri);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int event, Uri aUri, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visit (event, aUri, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancelParcel (String jobStatus, int event, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visitParcel (event, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int progress, int end, int event)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int progress, int end, int event, Uri aUri)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event, aUri);
        reportCancelled (defaultReceiver);
    }

    public void sendCancel (String jobStatus, int progress, int end, int event, Uri aUri, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visit (progress, end, event, aUri, item);
        reportCancelled (defaultReceiver);
    }

    public void sendCancelParcel (String jobStatus, int progress, int end, int event, Parcelable item)
    {
        visitJobStatus (jobStatus);
        visitParcel (progress, end, event, item);
        reportCancelled (defaultReceiver);
    }

}
