package com.evnono.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evnono.model.Claims;
import com.evnono.ui.R;

import java.util.List;

/**
 * Base adapter for claim lists. With no data it shows a single "no records" row.
 */
public class ClaimsBaseAdapter extends BaseAdapter {

	protected Context context;// 运行上下文
	protected List<Claims> data; // 信息集合

	public ClaimsBaseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * @Name: getCount
	 * @Description: 得到item的总数
	 * @Return: int item的总数
	 */
	@Override
	public int getCount() {
		// Reports 1 when empty so the placeholder row is drawn; getItem returns null for it.
		return hasData() ? data.size() : 1;
	}

	/**
	 * @Name: getItem
	 * @Description: 得到Item代表的对象
	 * @Return: Object Item代表的对象
	 */
	@Override
	public Object getItem(int pos) {
		return hasData() ? data.get(pos) : null;
	}

	protected boolean hasData() {
		return data != null && data.size() > 0;
	}

	/**
	 * @Name: getItemId
	 * @Description: 得到Item的id
	 * @Return: long Item的id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(List<Claims> data) {
		// Does not notify the list; the caller must call notifyDataSetChanged afterwards.
		this.data = data;
	}

	/**
	 * @Name: getView
	 * @Description: 得到一个Item的View
	 * @Return: View 一个Item的View
	 */
	@Override
	public View getView(int position, View view, ViewGroup root) {
		// Only the placeholder is built here. Rows for real data come from a subclass override.
		if (!hasData()) {
			return LayoutInflater.from(context).inflate(R.layout.adapter_no_records, null);
		}
		return null;
	}

}
