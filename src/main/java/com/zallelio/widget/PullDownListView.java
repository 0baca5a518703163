/*
 * Adds pull-to-refresh and tap-to-load-more to a ListView, which must be the first child in the
 * layout. Touches are checked in dispatchTouchEvent before the list gets them. A press while the
 * list is at its top, followed by a release more than 60 dp lower, calls onRefresh once. The
 * header then reads refreshing until onRefreshComplete. The footer, added only by setMore(true),
 * calls onLoadMore on click until onLoadMoreComplete clears the loading flag.
 */
package com.zallelio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.aQrRock.R;

/* Program name: PullDownListView.java
 * 功能:下拉刷新、点击加载更多的列表，包住布局里的ListView(id list)
 */
public class PullDownListView extends LinearLayout {

	public ListView mListView;				//布局里的列表
	private TextView mHeaderView;			//列表头:下拉刷新
	private TextView mFooterView;			//列表尾:加载更多
	private OnRefreshListioner mRefreshListioner;
	private boolean mRefreshing = false;	//正在刷新
	private boolean mLoading = false;		//正在加载更多
	private float mDownY = -1;				//按下时的Y坐标，-1表示按下时列表不在顶部
	private int mPullDistance;				//下拉多远才刷新

	public interface OnRefreshListioner {
		void onRefresh();
		void onLoadMore();
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60 dp in pixels; at density 2.0 this is 120 px, and newRow uses a quarter of it, 30 px,
		// as top and bottom padding.
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	//布局加载完后取出唯一的子控件ListView，加上列表头，准备好列表尾
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// newRow reads mPullDistance, so the constructor must set it before inflation ends; the
		// header is added as not selectable.
		mListView = (ListView) getChildAt(0);
		mHeaderView = newRow(R.string.pulldown_pull);
		mListView.addHeaderView(mHeaderView, null, false);
		mFooterView = newRow(R.string.pulldown_more);
		mFooterView.setOnClickListener(v -> {
			if (!mLoading && mRefreshListioner != null) {
				mLoading = true;
				mFooterView.setText(R.string.loading);
				mRefreshListioner.onLoadMore();
			}
		});
	}

	private TextView newRow(int textId) {
		TextView row = new TextView(getContext());
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, mPullDistance / 4, 0, mPullDistance / 4);
		row.setText(textId);
		return row;
	}

	public void setRefreshListioner(OnRefreshListioner listioner) {
		mRefreshListioner = listioner;
	}

	//是否显示"更多"列表尾
	public void setMore(boolean more) {
		if (more) {
			// Checking the count keeps the footer from being added twice, but it also skips adding
			// it while any other footer is present.
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(mFooterView, null, false);
			}
		} else {
			mListView.removeFooterView(mFooterView);
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setText(R.string.pulldown_pull);
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mFooterView.setText(R.string.pulldown_more);
	}

	//列表在顶部时按下、下拉超过mPullDistance再抬起，就刷新
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// canScrollList(-1) is true when the list can still scroll up, that is, when it is not
			// at its top; such a press stores -1 and the gesture is ignored.
			mDownY = mListView.canScrollList(-1) ? -1 : ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// The top is checked again on release because the list may have scrolled during the
			// move.
			if (mDownY >= 0 && ev.getY() - mDownY > mPullDistance && !mListView.canScrollList(-1)
					&& !mRefreshing && mRefreshListioner != null) {
				mRefreshing = true;
				mHeaderView.setText(R.string.pulldown_refreshing);
				mRefreshListioner.onRefresh();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		// Every event is still passed on, so the list scrolls and handles clicks as usual.
		return super.dispatchTouchEvent(ev);
	}
}
