/*
 * Loads stubs/sample.properties and turns it into the launch Intent. tab_id becomes an int, and
 * usr_info and apps_info become lists indexed by key suffix, with {port} replaced by the given
 * port. rate_info becomes the '|'-split fields of rate.1, rate.2 and so on, joined in order until
 * the first missing number. waitFor lets tests poll the main looper until an asynchronous answer
 * has been handled.
 */
package com.dravenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The launch extras of stubs/sample.properties, for the start and the tests. */
final class Sample {
    private Sample() {
    }

    static Intent extras(int port) throws IOException {
        Properties sample = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/sample.properties"))) {
            sample.load(in);
        }
        Intent intent = new Intent();
        intent.putExtra("tab_id", Integer.parseInt(sample.getProperty("tab_id")));
        intent.putStringArrayListExtra("usr_info", list(sample, "usr_info.", port));
        intent.putStringArrayListExtra("apps_info", list(sample, "apps_info.", port));
        ArrayList<String> rates = new ArrayList<>();
        // The numbering must have no gaps: a missing number ends the loop, so any later rates are
        // dropped.
        for (int i = 1; sample.containsKey("rate." + i); i++) {
            // Limit -1 keeps trailing empty fields, so "a||" adds three entries and every rate
            // keeps its full field count.
            rates.addAll(Arrays.asList(sample.getProperty("rate." + i).split("\\|", -1)));
        }
        intent.putStringArrayListExtra("rate_info", rates);
        return intent;
    }

    private static ArrayList<String> list(Properties sample, String prefix, int port) {
        ArrayList<String> list = new ArrayList<>();
        for (String key : sample.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // A non-numeric suffix such as "usr_info.x" throws NumberFormatException.
                int index = Integer.parseInt(key.substring(prefix.length()));
                // Properties come in no set order, so the list is padded with "" up to the index;
                // an index that is never given stays "".
                while (list.size() <= index) {
                    list.add("");
                }
                list.set(index, sample.getProperty(key).replace("{port}", String.valueOf(port)));
            }
        }
        return list;
    }

    /** Runs the main looper until done holds (a server answer has arrived), for 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled at least once even if done already holds; on timeout the method
        // returns quietly and leaves the caller's assertions to fail.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the server's thread time to answer before the next idle.
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
