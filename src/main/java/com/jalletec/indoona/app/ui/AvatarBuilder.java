/*
 * Builds avatar images for an ImageView: a generated placeholder (a solid shape whose color comes
 * from a CRC32 of the name, with initials or an overlay drawn on top) and, when an image or
 * fallback URL is set, a Picasso load that shows that placeholder and applies the shape and blur
 * transformations. The setters only store fields and return the builder for chaining. getDrawable
 * builds the placeholder on first use and caches it, so setters called after the first getDrawable
 * or loadInto do not change it. The shape chosen by setShape drives both the background drawable
 * and the Picasso shape transformation.
 */
package com.jalletec.indoona.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.core.util.Logger;

import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class AvatarBuilder {

    public static final String INVALID_AVATAR_URL_ACTION = AvatarBuilder.class.getCanonicalName() + ".ACTION_INVALID_AVATAR_URL";
    
    public enum AvatarShape {
        NONE, CIRCLE, ROUNDRECT
    }

    Context context;
    String name;
    String firstName;
    String lastName;
    String initials;
    /**
     * Cached placeholder, built by updateDrawable only while it is null and never cleared by any
     * setter.
     */
    Drawable drawable;
    String imageUrl;
    String fallbackUrl;
    AvatarShape shape;
    /**
     * Blur transformation, added to the Picasso request after the shape transformation.
     */
    Transformation transformation;
    Transformation shapeTransform;
    /**
     * Read only for ROUNDRECT backgrounds; setShape resets it to 0 before reading the resource.
     */
    float cornerRadius;
    private final int defaultSizeRes = R.dimen.user_avatar_listing;
    /**
     * Pixel edge of the initials bitmap; 0 means createInitialsDrawable resolves the listing
     * dimension on first use and stores it here.
     */
    int size = 0;
    boolean showInitials = true;
    boolean showOverlay = false;
    Drawable overlay;

    /**
     * Defaults to CIRCLE with its matching transformation, so a builder that never calls setShape
     * yields circular images and oval backgrounds.
     */
    public AvatarBuilder(Context context) {
        this.context = context;
        shape = AvatarShape.CIRCLE;
        shapeTransform = new ViewUtils.CircleTransformation();
    }
    
    /**
     * Splits on single spaces and keeps only the first two pieces: "Ann Lee Ray" gives first name
     * "Ann" and last name "Lee", and "Ray" is dropped. A leading space gives an empty first name,
     * and an empty or null name leaves both parts empty.
     */
    public AvatarBuilder setFullName(String accountName, String name) {
        String firstName = "", lastName = "";
        if (!TextUtils.isEmpty(name)) {
                String[] nameComponents = name.split("\\ ");
                if(nameComponents != null && nameComponents.length > 0) {
                    firstName = nameComponents[0];
                    if (nameComponents.length > 1)
                        lastName = nameComponents[1];
                }
        }
        return setName(accountName, firstName, lastName);
    }

    public AvatarBuilder setName(String accountName, String firstName, String lastName) {
        name = accountName;
        this.firstName = firstName; 
        this.lastName = lastName;
        return this;
    }
    
    /**
     * When every name part is empty, name becomes "indoona" so the color key is not empty.
     * Initials take priority over the overlay: the overlay layer is used only when initials are
     * off and an overlay is set. Otherwise the background alone is used. Always returns true.
     */
    private boolean updateDrawable() {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
            name = "indoona";
        if (showInitials) {
            // Colored background with the initials drawn on top
            computeInitials(firstName, lastName);
            Drawable drawables[] = new Drawable[2];
            drawables[0] = createBackgroundDrawable(name, firstName, lastName);
            drawables[1] = createInitialsDrawable();
            drawable = new LayerDrawable(drawables);
        } else if (showOverlay && (overlay != null)) {
            Drawable drawables[] = new Drawable[2];
            drawables[0] = createBackgroundDrawable(name, firstName, lastName);
            drawables[1] = overlay;
            drawable = new LayerDrawable(drawables);
        } else
            drawable = createBackgroundDrawable(name, firstName, lastName);
        return true;
    }

    public AvatarBuilder setImageUrl(String url) {
        this.imageUrl = url;
        return this;
    }

    public AvatarBuilder setFallbackUrl(String url) {
        this.fallbackUrl = url;
        return this;
    }
    
    /**
     * Installs the blur transformation with the value 20 via setTransformSize; it does not touch
     * the size field.
     */
    public AvatarBuilder setDefaultSize() {
        return setTransformSize(20);
    }

    public AvatarBuilder setTransformSize(int size) {
        transformation = new ViewUtils.BlurTransformation(context, size);
        return this;
    }
    
    /**
     * A resource id of 0 leaves size unchanged, so the default is resolved later in
     * createInitialsDrawable.
     */
    public AvatarBuilder setSizeResource(int resId) {
        if (resId != 0)
            size = Indoona.getAppContext().getResources().getDimensionPixelSize(resId);
        return this;
    }

    /**
     * Each call replaces shapeTransform; NONE sets it to null, so Picasso applies no shape. With
     * ROUNDRECT, a resource id of 0 keeps square corners. cornerRadius is not passed to the
     * round-rect transformation, so it affects only the placeholder background.
     */
    public AvatarBuilder setShape(AvatarShape shape, int cornerRadiusResource) {
        this.shape = shape;
        switch (shape) {
            case CIRCLE:
                shapeTransform = new ViewUtils.CircleTransformation();
                break;
            case ROUNDRECT:
                cornerRadius = 0;
                if (cornerRadiusResource != 0)
                    cornerRadius = context.getResources().getDimension(cornerRadiusResource);
                shapeTransform = new ViewUtils.AvatarRoundRectTransformation();
                break;
            default:
                shapeTransform = null;
                break;
        }
        return this;
    }
    
    public AvatarBuilder setShowInitials(boolean showInitials) {
        this.showInitials = showInitials;
        return this;
    }
    
    public AvatarBuilder setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
        return this;
    }

    /**
     * The pending Picasso request for the view is cancelled first, so an earlier load cannot land
     * on a reused view. imageUrl wins when non-empty, otherwise fallbackUrl is used. With neither,
     * the placeholder is set directly and Picasso is not involved.
     */
    public void loadInto(ImageView imageView) {
        if (imageView == null)
            return;

        final Picasso picasso = Picasso.with(context);
        picasso.cancelRequest(imageView);
        String url = null;
        if (TextUtils.isEmpty(imageUrl)) {
            if (!TextUtils.isEmpty(fallbackUrl)) {
                url = fallbackUrl;
            }
        } else {
            url = imageUrl;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(getDrawable());
        } else {
            final String finalUrl = url;
            com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // Failures are logged with the chosen URL and passed to onLoadError.
                    Logger.error("avatar", "error loading avatar " + finalUrl);
                    AvatarBuilder.this.onLoadError(finalUrl);
                }
            };

            // The URL goes through ViewUtils.stripQuery before loading, and the generated drawable
            // is shown as the placeholder while the load runs.
            RequestCreator request = picasso.load(ViewUtils.stripQuery(url)).placeholder(getDrawable());
            // Picasso applies transformations in the order they are added, so the blur runs on the
            // already shaped image.
            if (shapeTransform != null)
                request.transform(shapeTransform);
            if (transformation != null)
                request.transform(transformation);
            request.into(imageView, callback);
        }
    }

    /**
     * Builds the placeholder on first call only, so later changes to name, shape or initials
     * settings are not reflected.
     */
    public Drawable getDrawable() {

            if (drawable == null)
                updateDrawable();
            return drawable;
    }

    private void onLoadError(String failedUrl) {
    }

    /**
     * Draws the initials in white on a transparent square bitmap that the background layer shows
     * through. The text size is 3/7 of the edge in integer math: an edge of 84 gives 36.
     */
    private Drawable createInitialsDrawable() {
        if (size == 0) {
            size = Indoona.getAppContext().getResources().getDimensionPixelSize(R.dimen.user_avatar_listing);
        }
        Bitmap bmpInitials = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpInitials);
        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(3 * (size) / 7);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect rect = new Rect();
        int y = 0;
        // The height of the first glyph's bounds centres the baseline: an edge of 84 with a
        // 26-pixel glyph gives y = 42 + 13 = 55. With empty initials, y stays 0 and an empty
        // string is drawn.
        if (initials.length() != 0) {
            textPaint.getTextBounds(initials, 0, 1, rect);
            y = (size) / 2 + rect.height() / 2;
        }
        canvas.drawText(initials, size / 2, y, textPaint);
        BitmapDrawable initialsDrawable = new BitmapDrawable(Indoona.getAppContext().getResources(), bmpInitials);

        return initialsDrawable;
    }

    public AvatarBuilder setOverlay(Drawable overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * An optional leading plus followed by 8 to 20 digits and nothing else.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?\\d{8,20}$");

    /**
     * A phone-like first name with no last name yields its last three characters: "+391234567890"
     * gives "890". Otherwise it takes the first code point of each non-empty part, using
     * offsetByCodePoints so surrogate pairs stay whole, and upper-cases the result with the
     * default locale. Empty parts give "".
     */
    private String computeInitials(String firstName, String lastName) {
        String result = "";
        // If the last name is missing and the first name looks like a phone
        // number then we are probably
        // rendering initials for a phone number and we should get the last
        // three numbers.
        if (TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(firstName) && PHONE_PATTERN.matcher(firstName).matches() && firstName.length() > 2) {
            result = firstName.substring(firstName.length() - 3, firstName.length());
        }
        if (TextUtils.isEmpty(result)) {
            if (!TextUtils.isEmpty(firstName) && Character.isValidCodePoint(((int) firstName.codePointAt(0))))
                result = firstName.substring(0, firstName.offsetByCodePoints(0, 1));
            if (!TextUtils.isEmpty(lastName) && Character.isValidCodePoint(((int) lastName.codePointAt(0))))
                result += lastName.substring(0, lastName.offsetByCodePoints(0, 1));
        }

        initials = result.toUpperCase();
        return initials;
    }

    /**
     * Concatenates name, first and last name, skipping null parts, and hashes the bytes in the
     * default charset. Equal inputs therefore always give the same color.
     */
    private Drawable createBackgroundDrawable(String name, String firstName, String lastName) {
        String combinedName = name;
        if (firstName != null)
            combinedName += firstName;
        if (lastName != null)
            combinedName += lastName;
        // The CRC32 checksum of the name is used as key for the palette,
        // so the same name always gets the same color.
        byte crcbytes[] = combinedName.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(crcbytes, 0, crcbytes.length);
        long crcValue = checksum.getValue();

        // CRC32 values are non-negative and below 2^32, so the remainder fits an int. The divisor
        // is the number of RGB triples: a CRC of 7 selects triple 7, which is PALETTE[21],
        // PALETTE[22] and PALETTE[23].
        int paletteidx = (int) (Math.abs(crcValue % (PALETTE.length / 3)));
        int red = PALETTE[paletteidx * 3];
        int green = PALETTE[paletteidx * 3 + 1];
        int blue = PALETTE[paletteidx * 3 + 2];

        int color = Color.rgb(red, green, blue);
        // Both gradient stops use the same color, so the background is a flat fill.
        int colors[] = new int[2];
        colors[0] = color;
        colors[1] = color;
        GradientDrawable drawableBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        // Each branch mutates the drawable before changing its shape. CIRCLE gives an oval,
        // ROUNDRECT uses cornerRadius, and NONE gives square corners.
        switch (shape) {
            case CIRCLE:
                drawableBackground.mutate();
                drawableBackground.setShape(GradientDrawable.OVAL);
                break;
            case ROUNDRECT:
                drawableBackground.mutate();
                drawableBackground.setCornerRadius(cornerRadius);
                drawableBackground.setShape(GradientDrawable.RECTANGLE);
                break;
            case NONE:
            default:
                drawableBackground.mutate();
                drawableBackground.setCornerRadius(0.0f);
                drawableBackground.setShape(GradientDrawable.RECTANGLE);

        }
        return drawableBackground;
    }

    /**
     * Flat RGB triples read three at a time; length / 3 rounds down, so any incomplete trailing
     * triple is never selected.
     */
    public static int[] PALETTE =
        { 246, 153, 136, 243, 108, 96, 232, 78, 64, 229, 28, 35, 221, 25, 29, 255, 81, 119, 255, 45, 111, 224, 0, 50,
         179, 157, 219, 149, 117, 205, 126, 87, 194, 81, 45, 168, 129, 212, 250, 79, 195, 247, 41, 182, 246, 3, 169,
         244, 3, 155, 229, 2, 136, 209, 2, 119, 189, 1, 87, 155, 128, 216, 255, 64, 196, 255, 0, 176, 255, 0, 145, 234,
         114, 213, 114, 66, 189, 65, 43, 175, 43, 37, 155, 36, 10, 143, 8, 18, 199, 0, 253, 216, 53, 251, 192, 45, 249,
         168, 37, 245, 127, 23, 244, 143, 177, 240, 98, 146, 236, 64, 122, 233, 30, 99, 216, 27, 96, 255, 64, 129, 245,
         0, 87, 197, 17, 98, 159, 168, 218, 121, 134, 203, 92, 107, 192, 63, 81, 181, 128, 222, 234, 77, 208, 225, 38,
         198, 218, 0, 188, 212, 0, 172, 193, 0, 151, 167, 0, 131, 143, 0, 96, 100, 54, 173, 170, 0, 229, 255, 0, 184,
         212, 81, 140, 125, 174, 213, 129, 156, 204, 101, 139, 195, 74, 124, 179, 66, 100, 221, 23, 255, 179, 0, 255,
         160, 0, 255, 143, 0, 255, 111, 0, 206, 147, 216, 186, 104, 200, 171, 71, 188, 156, 39, 176, 142, 36, 170, 224,
         64, 251, 213, 0, 249, 170, 0, 255, 175, 191, 255, 145, 167, 255, 115, 143, 254, 86, 119, 252, 128, 203, 196,
         77, 182, 172, 38, 166, 154, 0, 150, 136, 0, 137, 123, 0, 121, 107, 0, 105, 92, 0, 77, 64, 33, 193, 151, 101,
         201, 199, 29, 233, 182, 0, 191, 165, 177, 183, 41, 220, 231, 117, 212, 225, 87, 205, 220, 57, 192, 202, 51,
         255, 61, 0, 221, 44, 0, 245, 124, 0, 239, 108, 0, 230, 81, 0, 120, 206, 204 };

}
