package com.beldario.appid910.map_module;

import android.os.AsyncTask;

/**
 * An AsyncTask which encapsulates the error and the result to avoid dealing with
 * types in instances of this class
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C>
{
    private Throwable error;

    public boolean hasError()
    {
        return error != null;
    }

    public String getErrorMessage()
    {
        if (hasError())
        {
            return error.getMessage();
        }
        return "No Error";
    }

    /**
     * Any Throwable from saveDoInBackground is stored rather than rethrown, and the result becomes
     * null. Check hasError before using the result.
     */
    @Override
    protected C doInBackground( A... params )
    {
        try
        {
            return saveDoInBackground(params);
        } catch (Throwable t)
        {
            error = t;
            return null;
        }
    }

    protected abstract C saveDoInBackground( A... params ) throws Exception;
}
