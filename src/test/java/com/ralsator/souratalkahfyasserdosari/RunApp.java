/*
 * Resolves the launcher activity through the package manager, builds it with Robolectric and idles
 * the Host so that posted and service work has finished. It then walks the view tree for texts and
 * draws the decor view into a bitmap. Native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app in Robolectric as its host. Launches the activity the manifest marks
 * LAUNCHER, prints the texts the screen shows and saves it as target/screen.png.
 * mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setPackage limits the query to this app; get(0) throws if no activity is marked
        // LAUNCHER, and with several the first one resolved is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(host.app, launchers.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(main.getComponent().getClassName()), main).setup().get();
        host.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view has its size from the layout pass in setup(); createBitmap throws for a
        // width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    /**
     * Depth first: a view that is not VISIBLE is skipped together with its whole subtree, and each
     * TextView with non-empty text prints in child order.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
