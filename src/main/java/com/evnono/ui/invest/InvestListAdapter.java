/*
 * Feeds the invest list with one fixed banner row followed by one row per Invest. Row 0 is a
 * single ImageView, created once and reused. Every other position is shifted by one into the data
 * list and shown in an inflated row whose ViewHolder caches its child views. The list is set by
 * reference through setData, so changes made to it appear after notifyDataSetChanged.
 */
package com.evnono.ui.invest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnono.model.Invest;
import com.evnono.ui.R;
import com.evnono.util.CustomUtils;
import com.evnono.util.MoneyUtil;
import com.evnono.widget.RoundProgressBar;

import java.util.List;

public class InvestListAdapter extends BaseAdapter {
	private ImageView firstImage = null;
	Context context;
	private List<Invest> data;

	public InvestListAdapter(Context ctx) {
		this.context = ctx;

	}

	@Override
	public int getCount() {
		// One extra row for the banner; with no data set the count is 1.
		return data != null ? data.size() + 1 : 1;
	}

	@Override
	public Object getItem(int pos) {
		// Positions are shifted down by one, so list position 1 is data element 0.
		return data != null ? data.get(pos - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (firstImage == null) {
				firstImage = new ImageView(context);
				firstImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				firstImage.setLayoutParams(lp);
				firstImage.setImageResource(R.drawable.invest_list_auto);
			}
			return firstImage;
		}
			Invest invest = (Invest) getItem(position);
			// A recycled banner ImageView has no holder, so a new row is inflated instead of
			// reusing it.
			if ((convertView == null) || (convertView instanceof ImageView)) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_invest_list, null);
				ViewHolder holder = new ViewHolder();
				holder.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
				holder.orderIcon = (ImageView) convertView.findViewById(R.id.order_icon);
				holder.loan = (TextView) convertView.findViewById(R.id.loan);
				holder.interest = (TextView) convertView.findViewById(R.id.interest);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.repayType = (TextView) convertView.findViewById(R.id.repayType);
				holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.progressBar);
				holder.investId = (TextView) convertView.findViewById(R.id.invest_id);
				holder.createTime = (TextView) convertView.findViewById(R.id.invest_create_time);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// Below 1.0 gets the day icon, 1.0 to 3.0 inclusive gets the 1–3 month icon, and above
			// 3.0 the 6–12 month icon. For example, 0.5 gives the day icon and 3.0 the 1–3 month
			// icon.
			if (invest.loanDuration < 1.0) {

				holder.durationIcon.setImageResource(R.drawable.duration_icon_day);
			} else if (invest.loanDuration <= 3.0) {

				holder.durationIcon.setImageResource(R.drawable.duration_icon_1_3_month);
			} else {

				holder.durationIcon.setImageResource(R.drawable.duration_icon_6_12_month);
			}
			// An order of 0 shows the auto icon; any other value shows the manual icon.
			if (invest.order == 0) {

				holder.orderIcon.setImageResource(R.drawable.order_auto);
			} else {
				holder.orderIcon.setImageResource(R.drawable.order_manual);

			}
			holder.loan.setText(MoneyUtil.formatWithTwoDecimal(invest.loanAmount));
			holder.interest.setText(CustomUtils.decimal2Percent(invest.returnRate));
			holder.time.setText(CustomUtils.parseMonth(invest.loanDuration));
			holder.repayType.setText(invest.repaymentMethod);
			holder.progressBar.setMax(100);
			// Progress is on a 0–100 scale and truncated to int, as on the detail page.
			holder.progressBar.setProgress((int) invest.progressRate);
			holder.investId.setText(invest.id);
			holder.createTime.setText(invest.borrowTime);
			return convertView;
		}

	public void setData(List<Invest> data) {
		this.data = data;
	}

	public static class ViewHolder {
		ImageView durationIcon; // 标期图标
		ImageView orderIcon; // 手动、自动图标
		TextView loan; // 借款金额
		TextView interest; // 年化利率
		TextView time; // 投标期限
		TextView repayType; // 还款方式
		RoundProgressBar progressBar;
		TextView investId;
		TextView createTime;
	}
}
