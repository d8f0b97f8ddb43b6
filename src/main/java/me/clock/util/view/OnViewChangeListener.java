package me.clock.util.view;

/**
 * 分页控件（DTScrollLayout / SwitchLayout）的页面切换回调。
 */
public interface OnViewChangeListener {

	/**
	 * @param page 切换到的页面序号；SwitchLayout 在最后一页继续向后滑时报 getChildCount()
	 */
	void onViewChange(int page);
}
