/*
 * Custom RelativeLayout that inflates the feature_discovery layout into itself and arranges a
 * feature circle, a larger description circle, a title and content block and a background panel.
 * The constructors that take an AttributeSet inflate the children and read IndoonaFeatureDiscovery
 * attributes into fields. onFinishInflate then looks up the children and applies those fields as
 * sizes, margins, text, visibility, background and description position. Each public setter stores
 * its value and reapplies only the parts that depend on it, so it needs the child view fields to
 * be set first.
 */
package com.jalletec.indoona.core.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.ViewUtils;

public class FeatureDiscoveryView extends RelativeLayout {
    
    LayoutInflater inflater;
    RelativeLayout circleLayout;
    RelativeLayout backgroundLayout;
    RelativeLayout descriptionCircle;

    TextView titleView;
    TextView contentView;
    LinearLayout descriptionLayout;

    private int discoveryDuration;
    private int circleRadius;
    private int descriptionCircleRadius;
    private String titleText;
    private String contentText;
    private boolean titleVisible;
    private boolean contentVisible;
    private int marginTop;
    private int marginLeft;
    private int marginRight;
    private int marginBottom;
    private Drawable background;
    private int backgroundWidth;
    private int backgroundHeight;
    private int descriptionPosition;

    public FeatureDiscoveryView(Context context) {
        super(context);
        // onFinishInflate runs as the last phase of XML inflation, so this constructor looks the
        // children up itself. No attributes are read here: radii, margins and sizes stay 0, the
        // visibility flags false and the texts null, and the children keep their layout values
        // until the setters run.
        initViews(context);
        circleLayout = (RelativeLayout)findViewById(R.id.feature_circle);
        descriptionCircle = (RelativeLayout)findViewById(R.id.feature_description_circle);
        titleView = (TextView)findViewById(R.id.feature_description_title);
        contentView = (TextView)findViewById(R.id.feature_description_content);
        backgroundLayout = (RelativeLayout)findViewById(R.id.feature_background);
        descriptionLayout = (LinearLayout)findViewById(R.id.feature_description);
    }
    
    public FeatureDiscoveryView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        readAttributes(attrs); // read attributes AFTER init views
    }

    public FeatureDiscoveryView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
        readAttributes(attrs); // read attributes AFTER init views
    }
    
    protected void initViews(Context context){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this view, which lets findViewById on this
        // view find them afterwards.
        inflater.inflate(R.layout.feature_discovery, this);
    }
    
    /**
     * The index numbers must match the order of R.styleable.IndoonaFeatureDiscovery. The defaults
     * apply when an attribute is missing.
     */
    protected void readAttributes(AttributeSet attrs){
        // Screen width in pixels is the default description-circle radius, so by default that
        // circle is twice the screen width across.
        int defaultScreenWidth = ViewUtils.getScreenWidth();
        int defaultCircleRadius = Indoona.getAppContext().getResources().getDimensionPixelSize(R.dimen.feature_radius);

        TypedArray typedArray = Indoona.getAppContext().obtainStyledAttributes(attrs, R.styleable.IndoonaFeatureDiscovery, 0, 0);

        // A missing index 0 radius falls back to the feature_radius dimension.
        circleRadius = typedArray.getDimensionPixelSize(0,defaultCircleRadius);
        descriptionCircleRadius = typedArray.getDimensionPixelSize(1,defaultScreenWidth);
        titleText = typedArray.getString(2);
        contentText = typedArray.getString(3);
        titleVisible = typedArray.getBoolean(4,true);
        contentVisible = typedArray.getBoolean(5,true);
        // Index 6 is the top margin and index 7 the left one, so these reads run out of index
        // order. Missing margins default to 0.
        marginLeft = typedArray.getDimensionPixelSize(7,0);
        marginTop = typedArray.getDimensionPixelSize(6, 0);
        marginRight = typedArray.getDimensionPixelSize(8, 0);
        marginBottom = typedArray.getDimensionPixelSize(9, 0);
        background = typedArray.getDrawable(10);
        // A missing width or height keeps WRAP_CONTENT, which setLayoutWidth and setLayoutHeight
        // store straight into the layout params.
        backgroundWidth = typedArray.getDimensionPixelSize(11, ViewGroup.LayoutParams.WRAP_CONTENT);
        backgroundHeight = typedArray.getDimensionPixelSize(12, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A missing position defaults to 1, the top anchor in layoutDescription.
        descriptionPosition = typedArray.getInt(14, 1);
        discoveryDuration = typedArray.getInt(13, 6000);

        // The TypedArray must not be read after this call, so every value is copied into a field
        // first.
        typedArray.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The attribute constructors never looked these children up, so each one is found here
        // before use.
        circleLayout = (RelativeLayout)findViewById(R.id.feature_circle);
        // The same radius sets the circle's size and offsets its margins, which centers the circle
        // on the margin point.
        sizeCircle(circleRadius, circleLayout);
        applyMargins(marginLeft, marginTop, marginRight, marginBottom, circleRadius, circleLayout);
        
        descriptionCircle = (RelativeLayout)findViewById(R.id.feature_description_circle);
        sizeCircle(descriptionCircleRadius, descriptionCircle);
        applyMargins(marginLeft, marginTop, marginRight, marginBottom, descriptionCircleRadius, descriptionCircle);
        
        titleView = (TextView)findViewById(R.id.feature_description_title);
        setViewVisible(titleVisible, titleView);
        setTextIfPresent(titleText, titleView);
        
        contentView = (TextView)findViewById(R.id.feature_description_content);
        setViewVisible(contentVisible, contentView);
        setTextIfPresent(contentText, contentView);
        
        backgroundLayout = (RelativeLayout)findViewById(R.id.feature_background);
        // A missing background attribute leaves the layout's own background.
        setBackgroundIfPresent(background, backgroundLayout);
        setLayoutWidth(backgroundLayout, backgroundWidth);
        setLayoutHeight(backgroundLayout, backgroundHeight);
        
        descriptionLayout = (LinearLayout)findViewById(R.id.feature_description);
        // layoutDescription reads descriptionLayout, so the lookup just above must come first.
        layoutDescription(descriptionPosition);

    }
    
    
    /**
     * Turns a radius into a square diameter: radius 40 gives 80 by 80 pixels. The child's params
     * must be MarginLayoutParams or the cast throws ClassCastException. requestLayout is needed
     * because changing params fields alone does not start a new layout.
     */
    protected void sizeCircle(int size, ViewGroup layout){
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
        lp.width = size * 2;
        lp.height = size * 2;
        layout.invalidate();
        layout.requestLayout();
    }
    
    protected void applyMargins(int marginLeft, int marginTop, int marginRight, int marginBottom, int size, ViewGroup layout){
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
        // Pulls the left and top edges back by the radius so that the circle's center, not its
        // corner, sits at the margin point. Radius 40 and margin left 100 give a left margin of
        // 60, so the 80-pixel circle spans 60 to 140 and centers on 100. Right and bottom margins
        // are not offset.
        mp.setMargins(-size + marginLeft , -size + marginTop, marginRight, marginBottom);
        layout.invalidate();
        layout.requestLayout();
    }
    
    protected void setViewVisible(boolean visible, View view){
        if (visible){
            view.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so a hidden text view takes no space in the description
            // block.
            view.setVisibility(View.GONE);            
        }
        view.invalidate();
        view.requestLayout();        
    }
    
    
    protected void setTextIfPresent(String text, TextView view){
        // A null text leaves the current text in place, so a setter given null does not clear what
        // is shown.
        if (text != null){
            view.setText(text);
            view.invalidate();
            view.requestLayout();
        }        
    }
    
    protected void setImageIfPresent(Drawable image, ImageView view){
        if (image != null){
            view.setImageDrawable(image);
            view.invalidate();
            view.requestLayout();
        }        
    }
    
    protected void setBackgroundIfPresent(Drawable background, View view){
        if (background != null){
            // setBackground exists from API 16 (JELLY_BEAN), and older devices need the deprecated
            // setBackgroundDrawable. A null drawable keeps the current background.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(background);
            } else {
                view.setBackground(background);
            }
            view.invalidate();
            view.requestLayout();
        }        
    }
    
    protected void setLayoutWidth(RelativeLayout layout, int layoutWidth){
        // LayoutParams here means RelativeLayout.LayoutParams, so the layout's parent must be a
        // RelativeLayout. The width may be pixels or WRAP_CONTENT.
        LayoutParams lp = (LayoutParams)layout.getLayoutParams();
        lp.width = layoutWidth;
        layout.invalidate();
        layout.requestLayout();        
    }
    
    protected void setLayoutHeight(RelativeLayout layout, int layoutHeight){
        LayoutParams lp = (LayoutParams)layout.getLayoutParams();
        lp.height = layoutHeight;
        layout.invalidate();
        layout.requestLayout();
    }
    
    protected void layoutDescription(int position){
        int descriptionDimenWidth = Indoona.getAppContext().getResources().getDimensionPixelSize(R.dimen.feature_discovery_description_margin_left);
        // With a description radius of 300, a marginLeft of 40 and a 16-pixel dimension, the left
        // margin is 300 - 40 + 16 = 276.
        int descriptionLeft = descriptionCircleRadius - marginLeft + descriptionDimenWidth;
        
        // getDimensionPixelOffset truncates the pixel value, while getDimensionPixelSize above
        // rounds it. The top offset starts from the feature circle's radius.
        int descriptionDimenHeight = Indoona.getAppContext().getResources().getDimensionPixelOffset(R.dimen.feature_discovery_description_margin_top);
        int descriptionTop = circleRadius +  descriptionDimenHeight;
        
        LayoutParams lp = (LayoutParams)descriptionLayout.getLayoutParams();
        
        // position 0 anchors the description to the bottom, 1 to the top
        int descriptionBottom = 0;
        // Passing 0 removes a rule, so both anchors are cleared first and a repositioned block
        // never keeps both top and bottom alignment.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        switch(position){
            case 0:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // For the bottom anchor the computed top offset plus the description radius
                // becomes the bottom margin. Circle radius 40, top dimension 16 and description
                // radius 300 give 356.
                descriptionBottom = descriptionTop + descriptionCircleRadius;
                descriptionTop = 0;
                break;
            case 1:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // For the top anchor the same sum becomes the top margin: 40 + 16 + 300 = 356.
                descriptionTop += descriptionCircleRadius;
                descriptionBottom = 0;
                break;
            default:
                // Any other position leaves the block unanchored with no top or bottom margin, but
                // the left margin still applies.
                descriptionTop = 0;
                descriptionBottom = 0;
                break;
        }
        
        lp.setMargins(descriptionLeft, descriptionTop, 0, descriptionBottom);
        
        int descriptionDimenLeft = Indoona.getAppContext().getResources().getDimensionPixelSize(R.dimen.feature_discovery_description_margin_left);
        int descriptionDimenRight = Indoona.getAppContext().getResources().getDimensionPixelSize(R.dimen.feature_discovery_description_margin_right);
        
        // Full screen width minus the two side dimensions, e.g. 1080 - 16 - 16 = 1048 pixels.
        // marginRight plays no part.
        int descriptionWidth = ViewUtils.getScreenWidth() - descriptionDimenLeft - descriptionDimenRight;
        
        lp.width = descriptionWidth;
        
        descriptionLayout.invalidate();
        descriptionLayout.requestLayout();
    }
    
    public RelativeLayout getFeatureCircle(){
        return circleLayout;
    }
    
    public RelativeLayout getFeatureDescriptionCircle(){
        return descriptionCircle;
    }
    
    public int getFeatureCircleRadius(){
        return circleRadius;
    }

    /**
     * Needs circleLayout, which is set by the one-argument constructor or by onFinishInflate.
     */
    public void setFeatureCircleRadius(int circleRadius){
        this.circleRadius = circleRadius;
        sizeCircle(circleRadius, circleLayout);
    }
    
    public int getFeatureDescriptionCircleRadius(){
        return descriptionCircleRadius;
    }
    
    public void setFeatureDescriptionCircleRadius(int descriptionCircleRadius){
        this.descriptionCircleRadius = descriptionCircleRadius;
        sizeCircle(descriptionCircleRadius, descriptionCircle);
    }
    
    public String getFeatureDescriptionTitleText(){
        return titleText;
    }
    
    public void setFeatureDescriptionTitleText(String titleText){
        // titleView must already be found. A null text is stored, but the shown text stays
        // unchanged.
        this.titleText = titleText;
        setTextIfPresent(this.titleText, titleView);
    }
    
    public String getFeatureDescriptionContentText(){
        return contentText;
    }
    
    public void setFeatureDescriptionContentText(String contentText){
        this.contentText = contentText;
        setTextIfPresent(this.contentText, contentView);
    }
    
    public void setFeatureDescriptionTitleVisible(boolean visible){
        this.titleVisible = visible;
        setViewVisible(this.titleVisible, titleView);
    }
    
    public void setFeatureDescriptionContentVisible(boolean visible){
        this.contentVisible = visible;
        setViewVisible(this.contentVisible, contentView);
    }
    
    public int getFeatureDiscoveryMarginTop(){
        return marginTop;
    }
    
    /**
     * Reapplies the margins to both circles, since each combines the shared margins with its own
     * radius.
     */
    public void setFeatureDiscoveryMarginTop(int marginTop){
        this.marginTop = marginTop;
        applyMargins(marginLeft, this.marginTop, marginRight, marginBottom, circleRadius, circleLayout);
        applyMargins(marginLeft, this.marginTop, marginRight, marginBottom, descriptionCircleRadius, descriptionCircle);
    }
    
    public int getFeatureDiscoveryMarginLeft(){
        return marginLeft;
    }
    
    public void setFeatureDiscoveryMarginLeft(int marginLeft){
        this.marginLeft = marginLeft;
        applyMargins(this.marginLeft, marginTop, marginRight, marginBottom, circleRadius, circleLayout);
        applyMargins(this.marginLeft, marginTop, marginRight, marginBottom, descriptionCircleRadius, descriptionCircle);
        // Unlike the other margin setters, this one also lays out the description again, because
        // its left offset subtracts marginLeft.
        layoutDescription(descriptionPosition);
    }
    
    public int getFeatureDiscoveryMarginRight(){
        return marginRight;
    }
    
    public void setFeatureDiscoveryMarginRight(int marginRight){
        this.marginRight = marginRight;
        applyMargins(marginLeft, marginTop, this.marginRight, marginBottom, circleRadius, circleLayout);
        applyMargins(marginLeft, marginTop, this.marginRight, marginBottom, descriptionCircleRadius, descriptionCircle);
    }
    
    public int getFeatureDiscoveryMarginBottom(){
        return marginBottom;
    }
    
    public void setFeatureDiscoveryMarginBottom(int marginBottom){
        this.marginBottom = marginBottom;
        applyMargins(marginLeft, marginTop, marginRight, this.marginBottom, circleRadius, circleLayout);
        applyMargins(marginLeft, marginTop, marginRight, this.marginBottom, descriptionCircleRadius, descriptionCircle);
    }
    
    public Drawable getFeatureBackground(){
        return background;
    }

    public void setFeatureBackground(Drawable background){
        this.background = background;
        // A null drawable is stored and returned by the getter, but the layout keeps its current
        // background.
        setBackgroundIfPresent(this.background, backgroundLayout);
    }
    
    public int getFeatureBackgroundWidth(){
        return backgroundWidth;
    }
    
    public void setFeatureBackgroundWidth(int backgroundWidth){
        this.backgroundWidth = backgroundWidth;
        // Takes pixels or a LayoutParams constant such as WRAP_CONTENT.
        setLayoutWidth(backgroundLayout, this.backgroundWidth);
    }
    
    public int getFeatureBackgroundHeight(){
        return backgroundHeight;
    }
    
    public void setFeatureBackgroundHeight(int backgroundHeight){
        this.backgroundHeight = backgroundHeight;
        setLayoutHeight(backgroundLayout, this.backgroundHeight);
    }
    
    public int getFeatureDescriptionPosition(){
        return descriptionPosition;
    }

    public void setFeatureDescriptionPosition(int position){
        this.descriptionPosition = position;
        layoutDescription(this.descriptionPosition);
    }
    
    public int getFeatureDiscoveryDuration(){
        return discoveryDuration;
    }
    
    public void setFeatureDiscoveryDuration(int discoveryDuration){
        // Only stored and returned; nothing in this view reads it.
        this.discoveryDuration = discoveryDuration;
    }

}
