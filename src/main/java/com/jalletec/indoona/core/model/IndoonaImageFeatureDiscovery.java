/*
 * Feature-discovery view that adds an image panel to the inherited background layout. initViews
 * inflates the panel and readAttributes reads the drawable from the layout attributes.
 * onFinishInflate then attaches the panel and shows the drawable. setFeatureResource swaps the
 * drawable later through the same helper.
 */
package com.jalletec.indoona.core.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;

public class IndoonaImageFeatureDiscovery extends FeatureDiscoveryView {

    RelativeLayout container;
    ImageView image;

    private Drawable featureDrawable;

    public IndoonaImageFeatureDiscovery(Context context) {
        super(context);
    }

    public IndoonaImageFeatureDiscovery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndoonaImageFeatureDiscovery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        // Inflated without a parent; it joins the view tree only when onFinishInflate adds it to
        // backgroundLayout.
        container = (RelativeLayout) inflater.inflate(R.layout.feature_discovery_image, null);
    }

    @Override
    protected void readAttributes(AttributeSet attrs) {
        super.readAttributes(attrs);
        TypedArray array = Indoona.getAppContext().obtainStyledAttributes(attrs, R.styleable.IndoonaImageFeatureDiscovery, 0, 0);
        // Index 0 of the R.styleable.IndoonaImageFeatureDiscovery array; null when the attribute is
        // absent.
        featureDrawable =  array.getDrawable(0);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundLayout.addView(container);
        // The image is looked up only after the panel is added. Until onFinishInflate runs, the
        // image field is still null when setFeatureResource passes it on.
        image = (ImageView) findViewById(R.id.feature_image);
        setImageIfPresent(featureDrawable, image);
    }

    public Drawable getFeatureResource() {
        return featureDrawable;
    }

    public void setFeatureResource(Drawable featureDrawable) {
        this.featureDrawable = featureDrawable;
        setImageIfPresent(this.featureDrawable, image);
    }
}
