package com.elvaria.Baby.Knitting.Patterns;

import android.content.Context;
import android.widget.TextView;

/**
 * Puts a photo's title and caption into the views of its page; one instance serves every page.
 */
public class CaptionLoader {

    private static CaptionLoader instance;

    public static synchronized CaptionLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionLoader();
        }
        return instance;
    }

    public void load(TextView titleView, String title, TextView captionView, String caption) {
        titleView.setText(title);
        captionView.setText(caption);
    }
}
