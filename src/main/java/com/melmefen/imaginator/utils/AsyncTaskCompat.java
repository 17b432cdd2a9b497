package com.melmefen.imaginator.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class allows to execute AsyncTask with executeOnExecutor even on platforms lacking it.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static Executor THREAD_POOL_EXECUTOR;

    static {
        try {
            // try to get Android's pool executor
            THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
        }
        catch (NoSuchFieldError e) { // then, we need to make our own pool executor
            THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(8);
        }
    }
    
    /**
	 * Replacement for {@link #executeOnExecutor(java.util.concurrent.Executor, Object...)}
	 * which falls back to {@link #execute(Object...)} where that method is missing.
	 * Always runs on {@link #THREAD_POOL_EXECUTOR}.
	 */
	public void executeOnExecutorCompat(Executor exec, Params... params) {
    	try {
    		this.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    	} catch (NoSuchMethodError e) {
    		// Method does not exist, execute normally
    		this.execute(params);
    	} catch (NoSuchFieldError e) {
    		// Field does not exist, execute normally
    		this.execute(params);    		
    	}
    }
}
