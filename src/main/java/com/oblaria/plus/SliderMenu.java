/*
 * Builds a left-side sliding menu for an activity. The constructor only stores the activity. init
 * creates, styles and attaches the menu, then returns it so the caller can keep the reference.
 */
package com.oblaria.plus;

import android.app.Activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SliderMenu {

    private Activity mContext;
    private SlidingMenu slidingMenu;

    /**
     * The activity serves twice in init: as the context for the new menu and as the host it is
     * attached to.
     */
    public SliderMenu(Activity c) {
        mContext = c;
    }
/**
 * Initiate slide menu
 * */
    public SlidingMenu init() {
        // customize the SlidingMenu
        slidingMenu = new SlidingMenu(mContext);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidth(50);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidth(320);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(mContext, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.menu1);

        return slidingMenu;

    }

}
