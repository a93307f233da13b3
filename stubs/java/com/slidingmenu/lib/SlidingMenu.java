package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which is not served here: a plain left menu that lies
 * behind the activity's content. Opening moves the content right by the behind width and shows
 * the menu; closing moves it back and hides the menu. A horizontal drag opens or closes it, the
 * open and close listeners are told of each change. Only the members the app calls are offered.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;

	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private FrameLayout behind;
	private FrameLayout above;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindWidth;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean open;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	private int touchSlop;
	private float downX;
	private float downY;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The menu always lies on the left: LEFT is the only mode offered.
	 */
	public void setMode(int mode) {
	}

	/**
	 * TOUCHMODE_FULLSCREEN lets a drag anywhere on the content open the menu; TOUCHMODE_NONE
	 * lets no drag open it (an open menu can still be dragged or tapped shut).
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	/**
	 * How much the menu is faded while it is only partly open: 0 never, 1 fully when closed.
	 */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * Moves the views of the activity's content frame into this menu's content part and puts
	 * this menu in their place, so the activity still finds them, and the menu's views too.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		// the content hides the menu only where it is opaque: give it the window's background
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		above.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public void toggle() {
		setOpen(!open);
	}

	public void showContent() {
		setOpen(false);
	}

	private void setOpen(boolean show) {
		setOffset(show ? behindWidth : 0);
		if (show != open) {
			open = show;
			if (show && onOpenedListener != null) {
				onOpenedListener.onOpened();
			}
			if (!show && onClosedListener != null) {
				onClosedListener.onClosed();
			}
		}
	}

	private void setOffset(int x) {
		above.setTranslationX(x);
		behind.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		if (behindWidth > 0) {
			behind.setAlpha(1 - fadeDegree * (1 - (float) x / behindWidth));
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && behind.getVisibility() == View.VISIBLE) {
			int left = (int) above.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// a touch on the content beside the open menu is the menu's: it closes it
			return open && ev.getX() >= behindWidth;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return open || touchModeAbove == TOUCHMODE_FULLSCREEN;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				int x = (open ? behindWidth : 0) + (int) (ev.getX() - downX);
				setOffset(Math.max(0, Math.min(behindWidth, x)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// a drag right past a quarter of the menu opens it, one left as far closes it
				float dx = ev.getX() - downX;
				if (dx > behindWidth / 4) {
					setOpen(true);
				} else if (dx < -behindWidth / 4) {
					setOpen(false);
				} else {
					setOpen(open);
				}
			} else if (open && downX >= behindWidth) {
				setOpen(false);
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				setOpen(open);
			}
			dragging = false;
			return true;
		}
		return false;
	}

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
	}

	/**
	 * A drag starts once the finger has gone further sideways than up or down, past the touch
	 * slop: to the right from anywhere when closed in TOUCHMODE_FULLSCREEN, either way when open.
	 */
	private boolean startDrag(MotionEvent ev) {
		if (!dragging) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			boolean canSlide = open ? true : touchModeAbove == TOUCHMODE_FULLSCREEN && dx > 0;
			if (canSlide && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				dragging = true;
			}
		}
		return dragging;
	}
}
