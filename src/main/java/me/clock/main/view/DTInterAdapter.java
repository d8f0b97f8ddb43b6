/*
 * Feeds a list of plain text rows from a fixed string array, one inter_text_layout row per entry.
 */
package me.clock.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.zenroria.R;

/**
 * 贪睡间隔列表：第 i 行显示 items[i]，点击的位置即 Alarm.clock_inter。
 */
public class DTInterAdapter extends BaseAdapter {
	private Context context;
	private String[] items;

	public DTInterAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index itself, the value the picker stores.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when the list has none to recycle; the text is set on every
			// call so a reused row never keeps an old label.
			convertView = LayoutInflater.from(context).inflate(R.layout.inter_text_layout, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.inter_text);
		text.setText(items[position]);
		return convertView;
	}
}
