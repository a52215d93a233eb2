package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose auto-linked spans open on tap without a movement method, so touches outside a
 * link still reach the list row or container around it.
 */
public class LinkifyedTextView extends TextView {

	public LinkifyedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && getText() instanceof Spanned) {
			Layout layout = getLayout();
			if (layout != null) {
				int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
				int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
				int line = layout.getLineForVertical(y);
				int offset = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
				// A tap beyond the end of a line is not on the link that ends it.
				if (links.length > 0 && x <= layout.getLineRight(line)) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(this);
					}
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
