/*
 * Runs a plain GET on an AsyncTask background thread and reads the whole body into memory as
 * UTF-8. It then delivers the body to the delegate in onPostExecute, on the main thread. Any
 * exception, including the IOException that getInputStream throws for an error status, yields an
 * empty string instead.
 */
package com.dravenix.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a GET request off the main thread and hands the answer's body to the callback on the
 * main thread; a failed request hands on an empty answer.
 */
public class MyAsyncTaskUrl extends AsyncTask<Void, Void, String> {
    private final AsyncResponseUrl delegate;
    private final String url;

    public MyAsyncTaskUrl(AsyncResponseUrl delegate, Context context, String url, String header, int kind) {
        this.delegate = delegate;
        // Base64 values with Android's DEFAULT flags end their lines with "\n"; decoders skip them.
        this.url = url.replace("\n", "");
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream; it never returns 0 for a non-empty
                // buffer, so the loop ends only at the end or on an exception.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                // The stream has already been closed by try-with-resources when this runs, and it
                // also runs when reading fails.
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Only the log sees the cause; callers get just the empty body.
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String output) {
        delegate.processFinish(output);
    }
}
