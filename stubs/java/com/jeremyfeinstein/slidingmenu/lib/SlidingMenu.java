/*
 * Stand-in for the sliding menu library, which no registry here serves: only the members that this
 * app calls. The menu lies on the left behind the content; a swipe from the content's left edge
 * pulls the content aside to show it, and a swipe back or a tap on the content closes it again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu lies left of the content: the only side this stand-in has. */
	public static final int LEFT = 0;
	/** Only a swipe that starts at the content's edge opens the menu: the only touch mode here. */
	public static final int TOUCHMODE_MARGIN = 1;
	/** The activity's content slides; its action bar stays. */
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int margin;
	private final int touchSlop;
	private Drawable shadow;
	private int shadowWidth;
	private int behindWidth;
	private float fadeDegree;
	private boolean showing;
	private boolean tracking;
	private boolean dragging;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		margin = (int) (48 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOffset(0);
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getResources().getDrawable(resId);
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content views into the sliding part and puts this view in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public void showContent() {
		setOffset(0);
	}

	private void setOffset(float offset) {
		above.setTranslationX(offset);
		showing = offset > 0 && offset >= behindWidth;
		behind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		behind.setAlpha(behindWidth > 0 ? 1 - fadeDegree * (1 - offset / behindWidth) : 1);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			dragging = false;
			tracking = showing ? x >= behindWidth : x <= margin;
			return showing && tracking;
		case MotionEvent.ACTION_MOVE:
			if (tracking && Math.abs(x - downX) > touchSlop) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		float offset = Math.max(0, Math.min(behindWidth, (showing ? behindWidth : 0) + ev.getX() - downX));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				above.setTranslationX(offset);
				behind.setVisibility(VISIBLE);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A tap on the open menu's content closes it; a drag settles on the nearer side.
			setOffset(dragging && offset > behindWidth / 2 ? behindWidth : 0);
			tracking = false;
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) above.getTranslationX();
		if (shadow != null && left > 0) {
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}

}
