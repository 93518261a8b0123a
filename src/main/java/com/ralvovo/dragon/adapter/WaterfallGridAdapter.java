/*
 * Binds GridItem entries into a two-column grid of buttons inside padded panels and forwards taps
 * to an ItemClickListener. Button height comes from computeItemWidth, so setAvailableWidth must be
 * called before rows are bound. Icon size and title gap are screen fractions read from dimension
 * resources. Each column takes half of the cell spacing on its inner side.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.util.DynamicHeightButton;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.GridItem;
import com.ralvovo.wwalarmdragon.R;

public class WaterfallGridAdapter extends ArrayAdapter<GridItem> {
	private final LayoutInflater inflater;
	private Context context;
	private ItemClickListener clickListener;
	/**
	 * Read once in the constructor from the default display.
	 */
	private int screenHeight, screenWidth;
	/**
	 * Zero until setAvailableWidth is called.
	 */
	private int availableWidth;

	public WaterfallGridAdapter(Context context, int resId) {
		super(context, resId);
		this.context = context;
		inflater = LayoutInflater.from(context);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		this.screenHeight = displayMetrics.heightPixels;
		this.screenWidth = displayMetrics.widthPixels;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GridItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_waterfall_grid_item,
					parent, false);
			holder = new GridItemHolder();
			holder.panel = (FrameLayout) convertView.findViewById(R.id.panel_content);
			holder.button = (DynamicHeightButton) convertView.findViewById(R.id.grid_item_layout);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.grid_item_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.grid_item_title);
			convertView.setTag(holder);
		} else {
			holder = (GridItemHolder) convertView.getTag();
		}

		final GridItem item = getItem(position);
		// A null item leaves the icon, title and background as the recycled view last had them.
		if (item != null) {
			holder.icon.setImageResource(item.iconRes);
			holder.title.setText(item.title);
			holder.button.setBackgroundResource(item.backgroundRes);
		}
		// compute the button height by its width.
		holder.button.setHeight(computeItemWidth());
		// A new listener is set on every bind so it captures this row's position and item, not
		// those of the item the view showed before.
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onGridItemClick(position, item);
			}
		});
		
		// apply the icon size by the window size.
		float imgSize = ViewUtils.getResourceFloat(
				context, R.dimen.gridview_icon_size);
		holder.icon.getLayoutParams().width = holder.icon.getLayoutParams().height = (int)(screenWidth * imgSize);
		int imgGap = (int) (screenHeight * ViewUtils.getResourceFloat(
				context, R.dimen.gridview_icon_gap));
		((ViewGroup.MarginLayoutParams) holder.title
				.getLayoutParams()).topMargin = imgGap;
		int gap = (int)context.getResources().getDimension(R.dimen.waterfall_cell_spacing);
		// Even positions get half the gap on their right, odd ones half on their left, so
		// neighbouring cells together add one gap; with a 12 px gap an even cell gets padding 0,
		// 12, 6, 0.
		if (position % 2 == 0)
			holder.panel.setPadding(0, gap, gap / 2, 0);
		else
			holder.panel.setPadding(gap / 2, gap, 0, 0);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getExtraCount() {
		return 0;
	}

	// calculate the button height by its width
	public int computeItemWidth() {
		int gap = (int)context.getResources().getDimension(R.dimen.waterfall_cell_spacing);
		// Three gaps are taken off and the rest split in three: 1080 px available with a 12 px gap
		// gives (1080 - 36) / 3 = 348 px; with the default width of 0 the result is minus one gap.
		return (availableWidth - (gap * 3)) / 3;
	}
	
	public void setAvailableWidth(int w) {
		availableWidth = w;
	}

	public void setItemClickListener(ItemClickListener listener) {
		// Only one listener is kept; a new one replaces it, and null makes taps do nothing.
		clickListener = listener;
	}

	static class GridItemHolder {
		FrameLayout panel;
		DynamicHeightButton button;
		ImageView icon;
		TextView title;
	}

	public interface ItemClickListener {
		/**
		 * Receives the tapped position and the item bound to that row.
		 */
		public void onGridItemClick(int index, GridItem item);
	}

}
