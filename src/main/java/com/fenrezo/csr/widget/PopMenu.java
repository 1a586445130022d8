/*
 * A title-bar drop-down menu: a PopupWindow whose content is a ListView backed by an inner adapter
 * over itemList. addItems appends entries and refreshes the list, and the caller's item listener
 * receives list positions, which are indexes into itemList in the order items were added. Entries
 * made only of digits are parsed as drawable resource ids and shown as images, and all other
 * entries are shown as text. Each kind has its own row layout and view type, so recycled rows keep
 * the right child views.
 */
package com.fenrezo.csr.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrezo.csr.R;

import java.util.ArrayList;

/**
 * 标题栏下拉菜单：PopupWindow 里的一个列表。
 * 菜单项为文字；全为数字的菜单项按 drawable 资源 id 显示为图片（SettingActivity 的用法）。
 */
public class PopMenu {

	private Context context;
	/**
	 * Grows only through addItems; nothing here removes items, so positions stay stable once
	 * added.
	 */
	private ArrayList<String> itemList = new ArrayList<String>();
	private PopupWindow popupWindow;
	private ListView listView;

	public PopMenu(Context context) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new PopAdapter());

		float density = context.getResources().getDisplayMetrics().density;
		// The width is 160 dp converted to pixels, so density 2 gives 320 px; the height follows
		// the list.
		popupWindow = new PopupWindow(view, (int) (160 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		// 有背景才能点外部关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Focusable plus outside-touchable lets a tap outside the window or the back key dismiss
		// it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	/** 点击菜单项，position 为菜单项下标 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// The position passed to the listener indexes itemList directly, as getItemId returns the
		// position.
		listView.setOnItemClickListener(listener);
	}

	/**
	 * Items are appended after any already present; calling this twice shows both arrays in
	 * sequence.
	 */
	public void addItems(String[] items) {
		for (String s : items) {
			itemList.add(s);
		}
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/** 在 parent 下方显示 */
	public void showAsDropDown(View parent) {
		popupWindow.showAsDropDown(parent);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	private static boolean isResId(String item) {
		// An item such as "2130837504" counts as a resource id, while "12a" or "" is shown as
		// text.
		return item.length() > 0 && item.matches("\\d+");
	}

	private final class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// One type for image rows and one for text rows, matching the two values
			// getItemViewType returns.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Keeping the type per position makes the list hand getView only a convertView
			// inflated from the same layout.
			return isResId(itemList.get(position)) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = itemList.get(position);
			// A digit item must fit in an int; Integer.parseInt throws NumberFormatException for
			// longer digit strings.
			if (isResId(item)) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.popmenu_name_iv_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.imageView_name)).setImageResource(Integer.parseInt(item));
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.pomenu_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.textView)).setText(item);
			}
			return convertView;
		}
	}
}
