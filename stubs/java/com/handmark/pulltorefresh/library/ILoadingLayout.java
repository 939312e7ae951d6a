// Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout, written for this app from its
// callers: the labels PullToRefreshBase shows at the pulled end.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);
}
