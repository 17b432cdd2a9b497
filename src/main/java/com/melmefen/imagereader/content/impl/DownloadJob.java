/*
 * Carries a download job's id, progress, type and status across Android process or component
 * boundaries as a Parcelable. The CREATOR rebuilds instances through the Parcel constructor, which
 * hands off to readFromParcel, while the no-argument constructor starts a job with id -1.
 */
package com.melmefen.imagereader.content.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for the data of a download job
 */
public class DownloadJob implements Parcelable {

    /**
     * Taken from the hash of the canonical class name, so it stays fixed for this name but is not
     * guaranteed unique.
     */
    public static final int PARCELABLE_TYPE = DownloadJob.class.getCanonicalName().hashCode(); 

	
	private String jobType;
	private String jobStatus;
	private int jobProgress;
	private long jobId;
	
	public DownloadJob() {
		// Gives an unparcelled job an id of -1 rather than the default 0.
		jobId = -1;
	}
	
	public DownloadJob(Parcel p) {
		readFromParcel(p);
	}
	
	
	@Override
	public int describeContents() {
		return PARCELABLE_TYPE;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// A Parcel is read back in sequence, so readFromParcel must keep this exact order: long,
		// int, string, string.
		p.writeLong(jobId);
		p.writeInt(jobProgress);
		p.writeString(jobType);
		p.writeString(jobStatus);
	}

	public void readFromParcel(Parcel p) {
		jobId = p.readLong();
		jobProgress = p.readInt();
		jobType = p.readString();
		jobStatus = p.readString();
	}
	
	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public int getJobProgress() {
		return jobProgress;
	}

	public void setJobProgress(int jobProgress) {
		this.jobProgress = jobProgress;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	
    public static final Parcelable.Creator<DownloadJob> CREATOR = new Parcelable.Creator<DownloadJob>() {
    	public DownloadJob createFromParcel(Parcel in) {
    		return new DownloadJob(in);
    	}
    	
    	public DownloadJob[] newArray(int size) {
    		return new DownloadJob[size];
    	}
    };
	
}
