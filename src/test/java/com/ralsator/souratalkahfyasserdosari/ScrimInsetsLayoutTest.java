/*
 * Checks the three scrim inset layouts. Each is given insets of left 5, top 10, right 15 and
 * bottom 20, laid out at 100 by 100 and drawn into a bitmap. With insetForeground set to opaque
 * red, each inset band must come out red and the centre transparent. Without the attribute, the
 * top band stays transparent.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Lets the constructor references of three unrelated classes share one drawing helper.
     */
    private interface Factory {
        ViewGroup create(Context context, AttributeSet attrs);
    }

    private static Bitmap drawWithInsets(Factory factory, AttributeSet attrs) {
        ViewGroup layout = factory.create(RuntimeEnvironment.getApplication(), attrs);
        boolean consumed;
        // The Rect carries insets rather than a rectangle: left 5, top 10, right 15, bottom 20.
        // fitSystemWindows is called through each concrete type, and the helper requires it to
        // report them consumed.
        if (layout instanceof ScrimInsetsFrameLayout) consumed = ((ScrimInsetsFrameLayout) layout).fitSystemWindows(new Rect(5, 10, 15, 20));
        else if (layout instanceof ScrimInsetsLinearLayout) consumed = ((ScrimInsetsLinearLayout) layout).fitSystemWindows(new Rect(5, 10, 15, 20));
        else consumed = ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(new Rect(5, 10, 15, 20));
        assertTrue(consumed);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void eachLayoutDrawsItsScrimOverTheFourInsetBandsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (Factory factory : new Factory[] { ScrimInsetsFrameLayout::new, ScrimInsetsLinearLayout::new, ScrimInsetsRelativeLayout::new }) {
            Bitmap bitmap = drawWithInsets(factory, attrs);
            // The sample points fall inside one band each. y 5 is in the top band 0 to 10, y 90 is
            // in the bottom band 80 to 100, x 2 is in the left band 0 to 5 and x 90 is in the
            // right band 85 to 100. The point 50,50 lies in none of them.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top
            assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom
            assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left
            assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void withoutInsetForegroundNothingIsDrawnInTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        Bitmap bitmap = drawWithInsets(ScrimInsetsFrameLayout::new, attrs);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
    }
}
