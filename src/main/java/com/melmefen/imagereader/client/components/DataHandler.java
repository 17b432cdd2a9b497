/*
 * Keeps one shared hub that relays download-job status messages to the progress displayers that
 * have registered with it. Displayers are held through soft references, so a displayer the
 * collector has cleared is dropped the next time a message is dispatched. Each receiver from
 * newResultReceiver is an inner instance of the singleton, so all receivers share the same
 * listener list and the same last-forwarded message id. Messages are classified by their event
 * code into complete, cancelled or progress callbacks.
 */
package com.melmefen.imagereader.client.components;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.melmefen.imagereader.content.impl.DownloadJob;
import com.melmefen.imagereader.content.impl.DownloadStatus;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A singleton class that receives {@link DownloadJob} notifications and
 * forwards them to the registered {@link ProgressDisplayer}s.
 */
public class DataHandler {

	private static final boolean DEBUG = false;

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static DataHandler instance = null;

	/**
	 * Stays null until the first registration, so every reader checks for null before iterating.
	 */
	private List<SoftReference<ProgressDisplayer>> progressListeners;
	
	/**
	 * Id of the last message that was forwarded; -1 before any message arrives. Only the
	 * immediately preceding id is compared, so ids 5, 5, 6, 5 forward 5, 6, 5.
	 */
	private long lastforwardedMessageId = -1;

	public static final DataHandler getInstance() {
		if ( instance == null ) {
			instance = new DataHandler();
		}
		return instance;
	}
	
	/**
	 * Duplicates are found by identity against the referents that are still live, so registering
	 * the same displayer twice keeps a single entry.
	 */
	public void registerProgressDisplayer( ProgressDisplayer displayer ) {
		if ( progressListeners == null ) {
			progressListeners = new ArrayList<SoftReference<ProgressDisplayer>>();
		}
		
		boolean dupefound = false;
		
		
		if ( progressListeners.size() > 0 ) {
			for ( SoftReference<ProgressDisplayer> soft : progressListeners ) {
				if ( soft != null && soft.get() == displayer ) {
					dupefound = true;
				}
			}
		}
		
		if ( !dupefound ) {
			progressListeners.add( new SoftReference<ProgressDisplayer>( displayer ) );
		}
	}
	
	/**
	 * Removes only the first entry whose referent is the given displayer, then stops. Entries
	 * whose referents were cleared are left for onReceiveResult to prune.
	 */
	public void unregisterProgressDisplayer( ProgressDisplayer displayer ) {
		if ( ( progressListeners != null ) && ( progressListeners.size() > 0 ) ) 
		{
			Iterator<SoftReference<ProgressDisplayer>> iterator = progressListeners.iterator();
			while ( iterator.hasNext() ) {
				SoftReference<ProgressDisplayer> soft = iterator.next();
				if ( soft == null ) {
					continue;
				}
				
				ProgressDisplayer currentDisplayer = soft.get();
				if ( currentDisplayer == displayer ) {
					iterator.remove();
					return;
				}
			}
		
		}
		
	}
	
	static int countupdatecompletes = 0;
	
	/**
	 * Receives job notifications and forwards each new message to the
	 * registered progress displayers, dropping displayers that were
	 * garbage collected.
	 */
	public class DataResultReceiver extends ResultReceiver {

		public DataResultReceiver(Handler handler) {
			super(handler);
		}
		
		/**
		 * Runs on the thread of the Handler passed to the constructor. A missing id key reads as
		 * 0, which still counts as a new id after -1.
		 */
		@Override
		protected void onReceiveResult( int resultCode, Bundle resultData) {

			long newMessageId = resultData.getLong( DownloadStatus.BUNDLE_ITEM_UNIQUE_MESSAGE_ID );
			
			if ( newMessageId == lastforwardedMessageId ) {
				return;
			} else {
				// The id is recorded before the listeners are checked, so a message still counts
				// as forwarded when nobody is registered.
				lastforwardedMessageId = newMessageId;
			}
			
			int progress = resultData.getInt( DownloadStatus.BUNDLE_ITEM_PROGRESS );
			int end = resultData.getInt( DownloadStatus.BUNDLE_ITEM_END );
			
			int event = resultData.getInt ( DownloadStatus.BUNDLE_ITEM_EVENT );
			
			boolean isComplete = false;
			boolean isCancelled = false;
			DownloadJob job = resultData.getParcelable( DownloadStatus.BUNDLE_ITEM_DOWNLOAD_JOB );
			
			Uri itemUri = resultData.getParcelable ( DownloadStatus.BUNDLE_ITEM_ITEM_URI );
					        
			// Both flags are set again for each displayer from the same event, so every live
			// displayer gets the same kind of callback for one message.
			if ( progressListeners != null && progressListeners.size() > 0 ) {
				
				Iterator<SoftReference<ProgressDisplayer>> iterator = progressListeners.iterator();
				
				while ( iterator.hasNext() ) {
					
					SoftReference<ProgressDisplayer> soft = iterator.next();
					// Null or cleared references are removed here through the iterator, which is
					// the only place the list is pruned.
					if ( soft == null ) {
						iterator.remove();
						continue;
					}
					
					ProgressDisplayer displayer = soft.get();
					if ( displayer == null ) {
						iterator.remove();
						continue;
					}
					
					// Events that end in saved or complete select onJobComplete. The init and
					// update no-network, not-found and not-needed events select onJobCancelled.
					// Any other event resets both flags and reports progress together with end.
					switch( event ) {

					case DownloadStatus.IMAGE_SAVED_END:
						isComplete = true;
						break;
					
					case DownloadStatus.API_INIT_COMPLETE:
						isComplete = true;
						break;
						
					case DownloadStatus.API_INIT_NO_NETWORK:
						isCancelled = true;
						break;
						
					case DownloadStatus.API_INIT_NOT_FOUND:
						isCancelled = true;
						break;
					
					case DownloadStatus.API_INIT_NOT_NEEDED:
						isCancelled = true;
						break;
						
					case DownloadStatus.API_UPDATE_COMPLETE:
						isComplete = true;
						break;
					
					case DownloadStatus.API_UPDATE_NO_NETWORK:
						isCancelled = true;
						break;
						
					case DownloadStatus.API_UPDATE_NOT_FOUND:
						isCancelled = true;
						break;
					
					case DownloadStatus.API_UPDATE_NOT_NEEDED:
						isCancelled = true;
						break;
						
					default:
						isComplete = false;
						isCancelled = false;
						break;
						
					}
					
					if ( isComplete ) {
						displayer.onJobComplete( job , itemUri, resultData );	
					} else if ( isCancelled ) {
						displayer.onJobCancelled( job , itemUri, resultData );
					} else {
						displayer.onJobProgress( job , itemUri, progress, end, resultData );
					}
	
				}
			}
			
		}
	};
	
	/**
	 * Each call wraps a new receiver around the given handler, but all of them feed the same
	 * singleton state.
	 */
	public ResultReceiver newResultReceiver( Handler handler ) {
		return new DataResultReceiver( handler );
	}

}
