/*
 * Settings row that shows a single button from a fixed layout and forwards its clicks to a
 * listener supplied by the caller.
 */
package com.jalletec.indoona.core.model;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.jalletec.indoona.R;

public class IndoonaButtonPreference extends Preference {

    View.OnClickListener clickListener;

	public IndoonaButtonPreference(Context context) {
		super(context);		
        setLayoutResource(R.layout.view_settings_button_reset_all);
	}
	
	public IndoonaButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        setLayoutResource(R.layout.view_settings_button_reset_all);
	}
	
	public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
	
	/**
	 * The listener is attached each time the row is bound, so setClickListener must be called
	 * before binding. A later change takes effect only when the row is bound again.
	 */
	@Override
	protected void onBindView (View view) {
		super.onBindView(view);
        Button button = ((Button)view.findViewById(R.id.reset_button));
        button.setOnClickListener(clickListener);
	}
}
