package com.gardedex.ncsmusic2018;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what the track-info dialog shows for one track, on a worker thread. The result goes to the subclass's
 * listener, or a failed lookup (an I/O error, a server out of reach, a file the media retriever can't read) runs
 * the error Runnable; either on the main thread when the lookup ends, and neither after cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final Runnable onError;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask makes what doInBackground
     * wrote visible there.
     */
    private boolean failed;

    TrackInfoTask(Runnable onError) {
        this.onError = onError;
    }

    /** The lookup itself, on the worker thread, for the first of the execute arguments. */
    abstract Result lookUp(Params param) throws IOException;

    /** Hands the lookup's result to the listener, on the main thread. */
    abstract void deliver(Result result);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            // Only the first argument is looked up. Executing with no argument throws
            // ArrayIndexOutOfBoundsException, which is caught below and counts as a failure.
            return lookUp(params[0]);
        } catch (IOException | RuntimeException e) {
            // null is also a valid result, so only this flag tells a failure apart from a lookup
            // that found nothing.
            failed = true;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        // AsyncTask skips onPostExecute for a cancelled task, so neither the listener nor onError
        // runs then.
        if (failed) {
            onError.run();
        } else {
            deliver(result);
        }
    }
}
