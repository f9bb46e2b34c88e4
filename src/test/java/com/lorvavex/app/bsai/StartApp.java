/*
 * Starts the app as a launcher would, with the real BSApplication as its application and native
 * graphics so views really draw. It then prints the visible view tree of MainActivity's window,
 * depth first, and renders the decor view into a PNG under target. Nothing is asserted: the output
 * is the console listing and the image, which a person reads.
 */
package com.lorvavex.app.bsai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-ins, then the app as Android starts it (BSApplication, then the
 * launcher MainActivity); prints what the first screen shows and saves it as target/first-screen.png.
 */
@Config(application = BSApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandinTest {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, and visible() attaches the window. The attached
        // window gets measured and laid out, which gives the decor view the non-zero width and
        // height that Bitmap.createBitmap needs; it throws on a zero size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("First screen: " + activity.getClass().getSimpleName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws FileNotFoundException; try-with-resources closes the
        // stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so a
        // visible child of a hidden group is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // This covers every TextView subclass, such as Button or EditText, whose text is printed
        // in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Robolectric's WebView shadow records the URL last passed to loadUrl, and that URL is
        // printed instead of text; no page is actually fetched.
        if (view instanceof WebView) {
            text = " " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        // A view without an id has View.NO_ID (-1), so only positive ids are turned into resource
        // entry names.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Each level of recursion adds two spaces; a grandchild of the root is printed with
            // six, since the root starts with two.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
