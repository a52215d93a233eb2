/*
 * View and bitmap helpers: Picasso image loading with a circular crop, screen size queries, expand
 * and collapse height animations, and a set of Picasso Transformations. The transformations built
 * on BaseBitmapTransformation run preProcess, then paint the result through a shader inside
 * drawShape, then recycle the intermediate bitmap. BlurTransformation uses RenderScript instead,
 * and ZoomOutPageTransformer animates ViewPager pages.
 */
package com.jalletec.indoona.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.view.ViewPager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.util.Logger;

public class ViewUtils {

    /**
     * Cuts at the first '?': "a/b.png?x=1" becomes "a/b.png". A URL without '?' is returned
     * unchanged.
     */
    @Deprecated
    public static String stripQuery(String url) {
        int index = url.indexOf('?');
        if (index > -1)
            return url.substring(0, index);
        return url;
    }

    /**
     * Loads an image into an {@link android.widget.ImageView}.
     *
     * @param context The {@link android.content.Context}.
     * @param url URL of the image to be downloaded.
     * @param view The view to load the image into.
     */
    public static void loadImage(Context context, String url, final ImageView view) {
        // Picasso loads the URL without its query string, and the result is cropped to a circle
        // with a shadow overlay.
        Picasso.with(context)
                .load(stripQuery(url))
                .transform(new CircleTransformation())
                .into(view);
    }

    /**
     * Returns the default display's widthPixels, read through the application context's
     * WindowManager.
     */
    public static int getScreenWidth(){
        @SuppressWarnings("deprecation")

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) Indoona.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.widthPixels;
        return screenHeight;
    }

    /**
     * Returns the default display's heightPixels minus the system "status_bar_height" dimension
     * when that resource exists. For example, 1920 − 72 gives 1848. When the lookup returns 0, the
     * full height is returned.
     */
    public static int getScreenHeight(){
        @SuppressWarnings("deprecation")

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) Indoona.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);
        int height1 = dm.heightPixels;
        int resourceId = Indoona.getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height2;
        int screenHeight;
        if (resourceId > 0) {
            height2 = Indoona.getAppContext().getResources().getDimensionPixelSize(resourceId);
            screenHeight = height1 - height2;
        } else {
            screenHeight = height1;
        }
        return screenHeight;
    }

    /**
     * An {@link Animation} that will animate a {@link View} to its natural height.
     *
     * @param v View to animate.
     * @param duration The duration of the effect.
     *
     */
    public static void expand(final View v, int duration) {
        // Measures the view first so the final height is known before its layout height is forced
        // down.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The view starts at 1 px and becomes visible at once, so the animation grows it from
        // almost nothing.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets height to target × progress; for example, a target of 200 at
                // 0.25 gives 50. On the last frame the height switches to WRAP_CONTENT, so later
                // content changes still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that layout bounds change on every
                // frame.
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * An {@link Animation} that will collapse a {@link View} and then set the {@link View}'s
     * "{@code visibility}" property to {@code "gone"}.
     *
     * @param v The {@link View} to collapse.
     * @param duration The duration of the effect.
     */
    public static void collapse(final View v, int duration) {
        // Starts from the last measured height, so the view must already have been laid out or the
        // animation runs from 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame only sets GONE and leaves the layout height at its previous
                // frame's value. expand resets the height itself.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Height shrinks linearly; for example, 200 at progress 0.5 gives 200 − 100 =
                    // 100.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * Template for Picasso shape transformations. Subclasses supply drawShape and getKey, and
     * optionally preProcess.
     */
    public abstract static class BaseBitmapTransformation implements com.squareup.picasso.Transformation {

        // Pre-process of the source bitmap, to be overridden if necessary
        protected Bitmap preProcess(Bitmap source) {
            return source;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Pre process
            Bitmap ret = preProcess(source);
            // Recycles the source only when preProcess created a new bitmap, as Picasso's
            // Transformation contract requires. It is skipped when preProcess returned the source
            // itself, so the bitmap is not freed while still in use.
            if (ret != source)
                source.recycle();

            // output keeps the pre-processed size and config. Pixels that drawShape does not paint
            // stay transparent.
            final Bitmap output = Bitmap.createBitmap(ret.getWidth(), ret.getHeight(), ret.getConfig());

            final Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            // The shader maps pixels of ret at the same coordinates, so whatever shape drawShape
            // fills shows the image beneath it.
            paint.setShader(new BitmapShader(ret, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);

            drawShape(canvas, paint);

            // Once drawn, output holds its own pixels, so the intermediate bitmap is freed.
            ret.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso includes transformation keys in its cache key, so a transformation drawing a
            // different shape needs a different key.
            return getKey();
        }

        // Main method to draw the silhouette, to be overridden
        public abstract void drawShape(Canvas canvas, Paint paint);

        // Key name
        public abstract String getKey();
    }

    /**
     * Rounds corners with a fixed radius in pixels, set once at construction.
     */
    public static class RoundRectTransformation extends BaseBitmapTransformation {

        float radius;

        public RoundRectTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public String getKey() {
            return "roundrect";
        }

        @Override
        public void drawShape(final Canvas canvas, Paint paint) {
            // The clip bounds cover the whole output bitmap, so the rounded rectangle fills the
            // full image.
            final RectF rect = new RectF(canvas.getClipBounds());
            Logger.d("graphic rr", "drawing silhouette, rect=" + rect.width() + ", radius=" + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    /**
     * Rounds corners with a radius proportional to the image width.
     */
    public static class AvatarRoundRectTransformation extends BaseBitmapTransformation {

        @Override
        public void drawShape(final Canvas canvas, Paint paint) {
            final RectF rect = new RectF(canvas.getClipBounds());
            // The radius is one eighth of the width, so a 96 px avatar gets 12 px corners.
            final float radius = rect.width() / 8f;
            Logger.d("graphic rr", "drawing silhouette, rect=" + rect.width() + ", radius=" + radius);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public String getKey() {
            return "avatar_roundrect";
        }
    }

    /**
     * Crops the image around its centre to at most 3:2 landscape or 2:3 portrait. It then
     * optionally scales the result to the preview height and draws it with the balloon corner
     * radius.
     */
    public static class ChatPreviewTransformation extends RoundRectTransformation {
        private final String tag = ChatPreviewTransformation.class.getCanonicalName();
        final private double ratio = 1.5; // 3:2 ratio

        boolean resize = false;
        Context context;
        int previewSize;

        public ChatPreviewTransformation(Context context, boolean resize) {
            super(context.getResources().getDimensionPixelSize(R.dimen.balloon_media_corner_radius));
            this.context = context;
            previewSize = context.getResources().getDimensionPixelSize(R.dimen.balloon_preview_size);
            this.resize = resize;
        }

        @Override
        public String getKey() {
            return "chat_preview";
        }

        @Override
        protected Bitmap preProcess(Bitmap source) {
            // First crop to a given ratio and to the center of original image,
            int sourceW = source.getWidth();
            int sourceH = source.getHeight();
            double sourceRatio = (double)sourceW / sourceH;

            int croppedW = sourceW;
            int croppedH = sourceH;
            int x = 0;
            int y = 0;
            // Wide images lose their sides: 1600×900 (ratio 1.78) becomes 1350×900 at x = 125.
            // Tall images lose their top and bottom: 600×1200 (ratio 0.5) becomes 600×900 at y =
            // 150. Ratios between 2:3 and 3:2 keep the full image.
            if (sourceRatio > ratio) {
                // Crop left and right
                croppedW = (int)(croppedH * ratio);
                x = (int)((sourceW - croppedW) / 2.0);
                y = 0;
            } else if (sourceRatio < 1 / ratio) {
                // Crop top and bottom
                croppedH = (int)(croppedW * ratio);
                x = 0;
                y = (int)((sourceH - croppedH) / 2.0);
            }

            // createBitmap can return the source itself when the region covers the whole image.
            // The identity check keeps the source alive in that case.
            Bitmap cropped = Bitmap.createBitmap(source, x, y, croppedW, croppedH);
            if (cropped != source)
                source.recycle();

            Logger.v(tag, String.format("Source bitmap: %d x %d", sourceW, sourceH));
            Logger.v(tag, String.format("Cropped bitmap: %d x %d", croppedW, croppedH));

            // Finally resize the cropped bitmap to the preview height, if requested
            if (resize) {
                int height = previewSize;
                // The width keeps the cropped aspect ratio. For example, 1350×900 scaled to a 300
                // px preview gives 900/300 = 3, so the width is 450.
                int width = (int)(croppedW / (croppedH / (double)height));
                Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, false);
                if (scaled != cropped)
                    cropped.recycle();

                Logger.v(tag, String.format("Resized bitmap: %d x %d", width, height));

                return scaled;
            } else {
                return cropped;
            }
        }
    }

    /**
     * Transforms an {@link android.graphics.Bitmap} into a circular image. This transformation
     * will make the largest inscribed circle of the {@link android.graphics.Bitmap} in its
     * center and transparent pixels in the remaining space outside the circle.
     */
    public static class CircleTransformation extends BaseBitmapTransformation {
        /**
         * Crops the centre square, draws the largest circle inside it, then paints a translucent
         * circle over the result in addShadow.
         */
        @Override
        public String getKey() {
            return "circle";
        }

        @Override
        protected Bitmap preProcess(Bitmap source) {
            // 400×300 gives size 300 taken from x = 50, y = 0.
            final int size = Math.min(source.getWidth(), source.getHeight());
            return Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        }

        @Override
        public void drawShape(final Canvas canvas, Paint paint) {
            // For the square produced by preProcess, r is half the side, so the circle touches all
            // four edges.
            final float r = Math.min(canvas.getWidth(), canvas.getHeight()) / 2f;
            canvas.drawCircle(r, r, r, paint);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The base transform has already recycled the source and the intermediate square
            // before the overlay is drawn.
            source = super.transform(source);
            return addShadow(source);
        }

        /**
         * Copies the bitmap into a mutable ARGB_8888 bitmap and fills a circle of half the width
         * at its centre, using a fixed colour.
         */
        public Bitmap addShadow(Bitmap squaredBitmap) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#07000000"));

            final Bitmap output = squaredBitmap.copy(Bitmap.Config.ARGB_8888, true);
            final Canvas canvas = new Canvas(output);

            canvas.drawCircle(squaredBitmap.getWidth() / 2, squaredBitmap.getHeight() / 2, squaredBitmap.getWidth() / 2, paint);

            return output;
        }
    }


    /**
     * Transforms an {@link Bitmap} using blur effect
     */
    public static class BlurTransformation implements com.squareup.picasso.Transformation {

        /**
         * This default value is always overwritten by the constructor argument.
         */
        private int radius = 10;
        RenderScript renderScript;

        /**
         * RenderScript creation can fail at runtime or be missing from the runtime. renderScript
         * then stays null, and transform() returns the source unblurred.
         */
        public BlurTransformation(Context context, final int radius) {
            // Exceptions and NoSuchMethodError from RenderScript.create are swallowed, which
            // leaves renderScript null.
            this.radius = radius;
            try{
                renderScript = RenderScript.create(context);
            }
            catch (Exception ignored){
            }
            catch (NoSuchMethodError e) {
            }
        }


        @Override
        public Bitmap transform(final Bitmap source) {

            if (renderScript != null) {
                // finalBitmap receives the blurred pixels. If blurring throws, it is returned with
                // the unblurred source pixels.
                Bitmap finalBitmap = Bitmap.createBitmap(source);

                Allocation input = null;
                Allocation output = null;
                ScriptIntrinsicBlur script = null;
                try{
                    input = Allocation.createFromBitmap(
                            renderScript,
                            source,
                            Allocation.MipmapControl.MIPMAP_FULL,
                            128
                    );
                    output = Allocation.createTyped(renderScript, input.getType());
                    // The blur script is created for four 8-bit channels per pixel.
                    // ScriptIntrinsicBlur.setRadius accepts only values above 0 up to 25, and
                    // other radii throw into the catch blocks below.
                    script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

                    script.setInput(input);
                    script.setRadius(radius);
                    script.forEach(output);

                    output.copyTo(finalBitmap);
                }
                catch (RSRuntimeException e) {
                    Logger.v("INDOONA3", "RSRuntimeException: " + e.getMessage());
                }
                catch (Exception e) {
                    Logger.v("INDOONA3", "Exception: " + e.getMessage());
                }
                finally {
                    // Script and allocations are destroyed in reverse order of creation whether
                    // the blur succeeded or failed. renderScript itself is kept for later calls.
                    if (script != null)
                        script.destroy();
                    if (output != null)
                        output.destroy();
                    if (input != null)
                        input.destroy();
                }

                // Bitmap.createBitmap(source) may return the source itself, so the source is
                // recycled only when a distinct bitmap was produced.
                if (finalBitmap != source) {
                    source.recycle();
                }

                return finalBitmap;
            }
            else {
                return source;
            }
        }

        @Override
        public String key() {
            return "blur";
        }
    }


    /**
     * Pages left of or at the centre keep the default slide. A page in (0,1] stays pinned in place
     * while fading and shrinking. For example, position 0.5 gives alpha 0.5, translation −width/2
     * and scale 0.75 + 0.25 × 0.5 = 0.875. Pages further away are fully transparent.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;
        private static final float MIN_ALPHA = 0.0f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(MIN_ALPHA);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Translation and scale are reset because a page can arrive here still carrying
                // values set while it was in the (0,1] range.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Scale is applied equally on both axes so the page shrinks without distortion.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(MIN_ALPHA);
            }
        }
    }

}
