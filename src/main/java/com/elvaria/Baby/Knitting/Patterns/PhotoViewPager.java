package com.elvaria.Baby.Knitting.Patterns;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo screens.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The page the pager is working on; the screens clear it when a page is selected.
     */
    public Object activePage;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
