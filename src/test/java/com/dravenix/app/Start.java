/*
 * Launches the home screen against a live CardServer so it can be inspected by hand. It prints the
 * visible texts of the view tree depth-first and renders the whole decor view into a PNG file.
 */
package com.dravenix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.CardServer;

/**
 * Starts the app here: the server's stand-in on a free loopback port, then BaseActivity with the
 * sample extras under Robolectric. Prints the screen's texts and saves it as target/start.png.
 * Not a test (mvn test leaves it out): run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        CardServer server = new CardServer(Paths.get("stubs/cards.txt"));
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class, Sample.extras(server.port())).setup().get();
        // The decor view holds the whole window, so the action bar and the content are both
        // printed and drawn.
        View screen = home.getWindow().getDecorView();
        System.out.println("Title: " + home.getTitle());
        print(screen);
        // The size comes from the layout done by setup(); a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/start.png");
        server.stop();
    }

    private static void print(View view) {
        // A view that is not visible prunes its whole subtree, including children that are
        // themselves set visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView also covers buttons and edit fields, so their texts print too.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
