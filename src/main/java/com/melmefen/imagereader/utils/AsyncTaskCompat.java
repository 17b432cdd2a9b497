/*
 * Lets subclasses start on a single-thread executor, a shared parallel pool or an executor the
 * caller passes in. Each start method tries executeOnExecutor and falls back to plain execute() if
 * the runtime throws NoSuchMethodError or NoSuchFieldError. The parallel pool is chosen once, in
 * the static initializer.
 */
package com.melmefen.imagereader.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask with helpers to run on a serial, parallel or given executor,
 * falling back to execute() when executeOnExecutor is not available.
 */
@SuppressLint("NewApi")
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set once at class load and not final, so other code could reassign it.
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("NewApi")
    public static Executor THREAD_POOL_EXECUTOR ;
    static {

        // AsyncTask.THREAD_POOL_EXECUTOR may be missing on older platforms; use an own pool then
        Executor lExec; 
        try{ 
            lExec = AsyncTask.THREAD_POOL_EXECUTOR;
        }catch(NoSuchFieldError ex){
            // This fallback pool has eight fixed threads and is never shut down here.
            lExec =Executors.newFixedThreadPool(8);
        }
        THREAD_POOL_EXECUTOR = lExec;
        
    }

    /**
     * A single thread, so tasks started here run one at a time in submission order.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newFixedThreadPool(1);

    public void executeOnSerialExecutorCompat(Params... params) {
        try {
            executeOnExecutor(SERIAL_EXECUTOR, params);
            return;
        }
        catch (NoSuchMethodError ex) {
            // NoSuchMethodError comes from a runtime that lacks executeOnExecutor.
            execute(params);
        } catch(NoSuchFieldError ex){
            execute(params);
        }

    }

    public void executeOnParallelExecutorCompat(Params... params) {
        try {
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            return;
        }
        catch (NoSuchMethodError ex) {
            execute(params);
        } catch(NoSuchFieldError ex){
            execute(params);
        }

    }

    @SuppressWarnings("unchecked")
    public void forceExecuteOnExecutorCompat(Executor executor, Params... params) {
        try {
            // When the fallback is used, the given executor is ignored.
            executeOnExecutor(executor, params);
            return;
        }
        catch (NoSuchMethodError ex) {
            execute(params);
        } catch(NoSuchFieldError ex){
            execute(params);
        }

    }

}
