package com.LorsaNia.zongi;

public class ViewAttributes {
    public static class Styleable {
        // Index 0: the panel's fade duration, written android:duration in a layout.
        public static final int[] SlidingPanel = { android.R.attr.duration };
    }
}
