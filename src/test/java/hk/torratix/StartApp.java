/*
 * Renders each screen at a fixed 480 by 800 pixel size, prints its visible non-empty texts and
 * draws its decor view into a bitmap saved as a PNG named after the activity's simple class name.
 * start() calls show() once per screen. show() measures and lays out the decor view before the
 * text walk and the drawing, because neither gets real sizes otherwise.
 */
package hk.torratix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.torratix.consult.onboarding.OnBoardingFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches each launcher activity in
 * Robolectric against the server stand-in, prints the texts it shows and saves a picture of it
 * under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        show(Robolectric.setupActivity(SignInActivity.class));
        show(Robolectric.setupActivity(OnBoardingFragmentActivity.class));
    }

    private void show(Activity activity) throws Exception {
        // The condition is already true, so this call does not hold back the layout for any view
        // state.
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the saved image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The walk is depth first. A shown TextView with text is printed and not walked further. Empty
     * or hidden TextViews print nothing. Children of a hidden group fail isShown(), so they print
     * nothing either.
     */
    private void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
