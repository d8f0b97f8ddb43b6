package me.clock.util.view;

/**
 * DTListView 的下拉刷新 / 加载更多回调。
 */
public interface DTListViewListener {

	/** 下拉超过头部高度后松手 */
	void onDTListRefresh();

	/** 在底部上拉后松手，或点击底部的加载更多 */
	void onDTListLoadMore();
}
