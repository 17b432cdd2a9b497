/*
 * Launches the main activity inside an AppHost and prints its title, the blog name, the post and
 * page counts, and the texts on page 1 after a move there. The window is then drawn into a bitmap
 * and saved as a PNG. Native graphics mode and the fixed portrait xhdpi qualifiers give the window
 * a real size for that bitmap.
 */
package com.melmefen.imagereader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmefen.imagereader.client.components.MultiViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host here (README: the start command): the Tumblr API stand-in on loopback,
 * MainActivity through resume, the first download landed. Prints what the screen shows and writes
 * the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = AppHost.launch();
        MainAdapter adapter = AppHost.adapter(activity);
        MultiViewPager pager = AppHost.pager(activity);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Blog: " + adapter.getBlog().getName() + " (" + adapter.getPosts().size() + " posts, "
                + adapter.getCount() + " pages)");
        // The 1000 ms settle lets the page move finish before the current item is read.
        pager.moveToItem(1, "start");
        AppHost.settle(1000);
        System.out.println("Current page: " + pager.getCurrentItem() + " of " + adapter.getCount()
                + (adapter.isInCarousel(pager.getCurrentItem()) ? " (carousel)" : ""));
        System.out.println("On the screen:");
        // Only the current page's fragment view is walked, not the whole window.
        printTexts(adapter.getFragmentAt(pager.getCurrentItem()).getView(), "  ");

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, so drawing covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        host.stop();
    }

    /** The texts of the shown views, depth first. */
    static void printTexts(View view, String indent) {
        // An invisible or gone view skips its whole subtree, and an empty text view prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each view prints on one line; the indent passes down
            // unchanged, so all lines share it.
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
