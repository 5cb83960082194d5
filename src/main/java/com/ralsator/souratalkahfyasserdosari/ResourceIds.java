package com.ralsator.souratalkahfyasserdosari;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class ResourceIds {
    public static final class Styleable {
        /** The scrim layouts' one attribute, read at index 0. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    }
}
