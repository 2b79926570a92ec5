/*
 * Adds a pull-to-refresh header to a ListView as row 0 and drives it from onTouchEvent through
 * four states. A pull that starts with the list at its top turns the drag distance into the
 * header's top padding and the PULL or RELEASE state. Lifting in RELEASE enters REFRESHING and
 * calls the listener, which must later call onRefreshComplete to return to REST. The header is
 * hidden by selecting position 1, so setAdapter and onRefreshComplete rely on it being position 0.
 */
package com.telmevia.joke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmevia.joke.activity.R;

/**
 * A ListView whose first row is a header that a downward pull from the top of the list reveals;
 * released past its height it refreshes. At rest the header sits above the first item, out of
 * sight.
 */
public class PullToRefreshListView extends ListView {

	private static final int REST = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private View header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView label;
	private int headerHeight;
	private int state = REST;
	private float downY = -1;
	private ListAdapter adapter;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		label = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		// Measured once here with no constraint, so headerHeight is the pull distance that arms a
		// refresh; a header whose size changes later keeps this threshold.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
		// Position 1 is the first adapter item, so selecting it scrolls the header just out of
		// view.
		setSelection(1);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Puts the header back to rest and shows the adapter's changed data; with scrollToTop the list
	 * goes back to its first item.
	 */
	public void onRefreshComplete(boolean scrollToTop) {
		setState(REST);
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
		if (scrollToTop) {
			setSelection(1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, pulls are ignored and the list scrolls normally until
		// onRefreshComplete.
		if (state == REFRESHING) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downY = -1 marks a gesture that began away from the top; its moves give distance 0
			// and never become a pull.
			downY = atTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			float distance = downY < 0 ? 0 : event.getY() - downY;
			if (distance > 0) {
				setState(distance > headerHeight ? RELEASE : PULL);
				// A top padding of distance minus headerHeight slides the header in: with a 60 px
				// header, a 30 px drag gives -30 and shows half of it, and a 90 px drag gives 30
				// px of space above it and RELEASE.
				header.setPadding(0, (int) distance - headerHeight, 0, 0);
				setSelection(0);
				return cancelScroll(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE) {
				setState(REFRESHING);
				// setState has reset the padding to 0, so selecting position 0 keeps the whole
				// header in view while the refresh runs.
				setSelection(0);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
				return cancelScroll(event);
			} else if (state == PULL) {
				setState(REST);
				// A pull released short of the threshold hides the header again without
				// refreshing.
				setSelection(1);
				return cancelScroll(event);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The list is at its top when the first item, or the header above it, starts at the top edge.
	 */
	private boolean atTop() {
		// An empty list counts as being at its top.
		return getChildCount() == 0 || getFirstVisiblePosition() == 0
				|| (getFirstVisiblePosition() == 1 && getChildAt(0).getTop() >= 0);
	}

	/**
	 * The pull takes over the gesture, so the list's own scrolling is told it ended.
	 */
	private boolean cancelScroll(MotionEvent event) {
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private void setState(int newState) {
		state = newState;
		// Only the pull states set their padding from the drag; every other state shows the header
		// at its natural height.
		if (newState != PULL && newState != RELEASE) {
			header.setPadding(0, 0, 0, 0);
		}
		arrow.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		progress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		if (newState == RELEASE) {
			label.setText(R.string.pull_to_refresh_release_label);
		} else if (newState == REFRESHING) {
			label.setText(R.string.pull_to_refresh_refreshing_label);
		} else {
			label.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
