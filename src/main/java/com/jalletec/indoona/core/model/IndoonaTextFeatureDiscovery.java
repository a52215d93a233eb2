/*
 * Feature-discovery view that adds a text panel to the inherited background layout. initViews
 * inflates the panel and readAttributes reads the text from the layout attributes. onFinishInflate
 * then attaches the panel and shows the text. setFeatureText replaces the text later through the
 * same helper.
 */
package com.jalletec.indoona.core.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;

public class IndoonaTextFeatureDiscovery extends FeatureDiscoveryView {

    RelativeLayout container;
    TextView textView;

    private String featureText;

    public IndoonaTextFeatureDiscovery(Context context) {
        super(context);
    }

    public IndoonaTextFeatureDiscovery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndoonaTextFeatureDiscovery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        // Inflated without a parent; it joins the view tree only when onFinishInflate adds it to
        // backgroundLayout.
        container = (RelativeLayout) inflater.inflate(R.layout.feature_discovery_text, null);
    }

    @Override
    protected void readAttributes(AttributeSet attrs) {
        super.readAttributes(attrs);
        TypedArray array = Indoona.getAppContext().obtainStyledAttributes(attrs, R.styleable.IndoonaTextFeatureDiscovery, 0, 0);
        // Index 0 of the R.styleable.IndoonaTextFeatureDiscovery array; null when the attribute is
        // absent.
        featureText =  array.getString(0);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundLayout.addView(container);
        // The text view is looked up only after the panel is added. Until onFinishInflate runs,
        // textView is still null when setFeatureText passes it on.
        textView = (TextView) findViewById(R.id.feature_text);
        setTextIfPresent(featureText, textView);
    }

    public String getFeatureText() {
        return featureText;
    }

    public void setFeatureText(String featureText) {
        this.featureText = featureText;
        setTextIfPresent(this.featureText, textView);
    }
}
