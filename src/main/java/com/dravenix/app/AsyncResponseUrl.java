/*
 * Callback that MyAsyncTaskUrl calls with each fetched body, which is empty when the request
 * fails.
 */
package com.dravenix.app;

/** Receives the body of a server answer, on the main thread. */
public interface AsyncResponseUrl {
    void processFinish(String output);
}
