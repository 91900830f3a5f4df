/*
 * Inflates a layout into a full-size overlay that showPopoverFromRectInViewGroup adds to a group.
 * The content is placed just below the given screen rect and clamped to stay inside the group. A
 * touch-down that reaches the overlay, or a call to dismiss(), removes it again. The delegate is
 * told before and after both showing and dismissing.
 */
package com.Solmenia.technicalpublications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for the PopoverView widget the screens used (not served by any registry): only the
 * members DownloadScreen and PDFViewerScreen call. Showing lays a full-size overlay on the given
 * group with the inflated layout beside the tapped rect; a touch on the overlay outside the
 * content, or dismiss(), removes it.
 */
public class PopoverView extends RelativeLayout implements View.OnTouchListener {

	public interface PopoverViewDelegate {
		void popoverViewWillShow(PopoverView view);
		void popoverViewDidShow(PopoverView view);
		void popoverViewWillDismiss(PopoverView view);
		void popoverViewDidDismiss(PopoverView view);
	}

	private final View contentView;
	private Point contentSize = new Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	private PopoverViewDelegate delegate;
	private ViewGroup superview;

	public PopoverView(Context context, int layoutId) {
		super(context);
		contentView = LayoutInflater.from(context).inflate(layoutId, this, false);
		contentView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		setOnTouchListener(this);
	}

	public void setContentSizeForViewInPopover(Point size) {
		contentSize = size;
	}

	public void setDelegate(PopoverViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * A touch down on the overlay, outside the content, closes a shown popover; with no event
	 * nothing happens.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event != null && superview != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			dismiss();
		}
		return true;
	}

	/**
	 * Adds the popover to the group at once, its content below the rect (given in screen
	 * coordinates, as getFrameForView makes it), kept inside the group.
	 */
	public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirection, boolean animated) {
		if (delegate != null) delegate.popoverViewWillShow(this);
		int[] origin = new int[2];
		group.getLocationOnScreen(origin);
		int width = group.getWidth() > 0 ? Math.min(contentSize.x, group.getWidth()) : contentSize.x;
		int height = group.getHeight() > 0 ? Math.min(contentSize.y, group.getHeight()) : contentSize.y;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = Math.max(0, Math.min(rect.left - origin[0], group.getWidth() - width));
		params.topMargin = Math.max(0, Math.min(rect.bottom - origin[1], group.getHeight() - height));
		addView(contentView, params);
		group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		superview = group;
		if (delegate != null) delegate.popoverViewDidShow(this);
	}

	public void dismiss() {
		if (superview == null) return;
		if (delegate != null) delegate.popoverViewWillDismiss(this);
		superview.removeView(this);
		removeView(contentView);
		superview = null;
		if (delegate != null) delegate.popoverViewDidDismiss(this);
	}

	public static Rect getFrameForView(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
	}
}
