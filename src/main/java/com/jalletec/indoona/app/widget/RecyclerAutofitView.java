package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A grid that fits as many columns of android:columnWidth (100dp when unset) as its width holds,
 * and never fewer than one. It lays itself out with its own GridLayoutManager.
 */
public class RecyclerAutofitView extends RecyclerEmptyView {

	private final GridLayoutManager gridManager;
	private final int columnWidth;

	public RecyclerAutofitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
		columnWidth = array.getDimensionPixelSize(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				context.getResources().getDisplayMetrics()));
		array.recycle();
		gridManager = new GridLayoutManager(context, 1);
		setLayoutManager(gridManager);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		gridManager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
	}
}
