/*
 * Lets the user position an image under a darkened overlay with a clear circle, cuts out a centred
 * square, scales it to a 320 by 320 PNG and uploads it either as a media attachment or as the
 * profile avatar. onCreate restores its inputs from saved state or fragment arguments: the name of
 * a private file holding the source image, the online avatar URL, a source URI and the media flag.
 * onCreateView decodes the image, wires the buttons and draws the overlay. The done button then
 * crops, scales, compresses and enqueues an upload on MessagingService. Its callbacks either
 * return the new URL to the calling activity and finish it, or show an error dialog.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.RegistrationActivity;
import com.jalletec.indoona.app.widget.SelectorView;
import com.jalletec.indoona.app.widget.TouchImageView;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.parser.ProfileParser;
import com.jalletec.indoona.core.operation.MessagingService.AvatarUploadRequest;
import com.jalletec.indoona.core.operation.MessagingService.MediaUploadRequest;
import com.jalletec.indoona.core.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

public class AvatarEditFragment extends BaseFragment {

    /**
     * Inflated layout, kept so later lookups can reach the image view, selector and buttons.
     */
    private View rootView;

    private TouchImageView fullImageView;

    private SelectorView cropSelector;

    /**
     * Created lazily by showProgress and dismissed by both upload callbacks.
     */
    ProgressDialog progressDialog;

    /**
     * Image decoded from avatarBitmapFile. It stays null when no file name was given.
     */
    private Bitmap sourceBitmap;
    /**
     * Result of the last crop and scale, which is compressed for upload.
     */
    private Bitmap croppedBitmap;

    /** Url del bitmap sorgente */
    private Uri avatarUri;

    /** Url dell'avatar online */
    private String avatarUrl;

    /**
     * Name of a file in the app's private storage, opened with openFileInput rather than as a
     * path.
     */
    private String avatarBitmapFile;

    /**
     * Side in pixels of the square image that is uploaded.
     */
    final private int avatarSize = 320;

    /**
     * Disabled while an upload runs and re-enabled by either callback, so a second tap cannot
     * enqueue a duplicate request.
     */
    ImageButton doneButton;

    /**
     * When true the done button calls uploadMedia, otherwise uploadAvatar.
     */
    private boolean mediaUpload = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);


        // Saved state wins over the arguments, so a recreated fragment keeps what it had rather
        // than its original inputs.
        if (savedInstanceState != null) {
            avatarBitmapFile = savedInstanceState.getString("EXTRA_AVATAR_BITMAP");
            avatarUrl = savedInstanceState.getString("EXTRA_AVATAR_URL");
            setAvatarUri(savedInstanceState.getString("EXTRA_AVATAR_URI"));
            mediaUpload = savedInstanceState.getBoolean("EXTRA_AVATAR_MEDIA");
        } else {
            Bundle arguments = getArguments();

            if (arguments != null) {
                avatarBitmapFile = arguments.getString("EXTRA_AVATAR_BITMAP");
                avatarUrl = arguments.getString("EXTRA_AVATAR_URL");
                // From the arguments the URI is read only when no avatar URL is present, so
                // avatarUri stays null whenever avatarUrl is set.
                if (avatarUrl == null) {
                    setAvatarUri(arguments.getString("EXTRA_AVATAR_URI"));
                }
                mediaUpload = arguments.getBoolean("EXTRA_AVATAR_MEDIA", false);
            }
        }
    }

    /**
     * Null-tolerant wrapper, since Uri.parse cannot take a missing bundle entry.
     */
    private void setAvatarUri(String uri) {
        if (uri != null) {
            avatarUri = Uri.parse(uri);
        } else {
            avatarUri = null;
        }
    }

    /**
     * Decodes the private file into sourceBitmap. If the file cannot be opened or closed, the
     * trace is printed and sourceBitmap keeps its previous value. BitmapFactory.decodeStream
     * returns null for data it cannot decode.
     */
    private void loadSavedBitmap() {
        try {
            if (avatarBitmapFile != null) {
                FileInputStream fis = getMainActivity().openFileInput(this.avatarBitmapFile);
                try {
                    sourceBitmap = BitmapFactory.decodeStream(fis);
                } finally {
                    // Closing in finally releases the file handle even if decoding throws.
                    fis.close();
                }
            } else {
                sourceBitmap = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file name and URL are written only when a bitmap actually loaded, so a failed load
        // is not carried into the recreated fragment.
        if (sourceBitmap != null) {
            outState.putString("EXTRA_AVATAR_BITMAP", avatarBitmapFile);
            outState.putString("EXTRA_AVATAR_URL", avatarUrl);
        }
        if (avatarUri != null) {
            outState.putString("EXTRA_AVATAR_URI", avatarUri.toString());
        }
        outState.putBoolean("EXTRA_AVATAR_MEDIA", mediaUpload);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_avatar, container, false);
        // Portrait is requested here because the overlay and crop are sized from the current
        // display dimensions.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getMainActivity().getSupportActionBar().setTitle(getString(R.string.registration_avatar_status_bar_title));
        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMainActivity().getSupportActionBar().setHomeButtonEnabled(true);

        // Must run before the image view is filled and before the done button can be tapped, since
        // both read sourceBitmap.
        loadSavedBitmap();

        fullImageView = (TouchImageView) rootView.findViewById(R.id.full_image_view);

        if (sourceBitmap != null) {
            fullImageView.setImageBitmap(sourceBitmap);
        }

        cropSelector = (SelectorView) rootView.findViewById(R.id.rectimage);

        ImageButton cancel_button = (ImageButton)rootView.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A known avatar URL pops back within the activity. Without one the whole activity
                // is closed.
                if (avatarUrl != null)
                    getMainActivity().onBackPressed();
                else
                    getActivity().finish();
            }
        });


        doneButton = (ImageButton)rootView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cropAvatar falls back to the full view image on failure, so the null check only
                // covers a null view bitmap. The source image is used in that case.
                croppedBitmap = cropAvatar();
                if(croppedBitmap==null)
                    croppedBitmap = sourceBitmap;
                // The crop is square, so scaling to 320 by 320 keeps the aspect ratio. For
                // example, a 1080 square is scaled by 320/1080, about 0.296, on both axes.
                croppedBitmap = scaleBitmap(croppedBitmap, avatarSize, avatarSize);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument of 0 does not reduce fidelity.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                doneButton.setEnabled(false);
                showProgress();
                if (mediaUpload)
                    uploadMedia(bs, "image.png");
                else
                    uploadAvatar(bs, "avatar.png", null, null);
            }
        });
        // The overlay is rebuilt on each view creation because its size depends on the screen at
        // that moment.
        Bitmap cropImage = buildSelectorBitmap();
        cropSelector.setImageBitmap(cropImage);

        TextView moveText = (TextView) rootView.findViewById(R.id.moveText);
        moveText.setTextColor(Color.WHITE);
        moveText.setText(getString(R.string.registration_avatar_crop));
        return rootView;
    }

    /**
     * Picks the circle radius from the shorter screen side: half the width in portrait, half the
     * height in landscape. On a 1080 by 1920 portrait screen the circle is centred at 540, 960
     * with radius 540. When the orientation is neither value, null is returned and the selector
     * gets no image.
     */
    public Bitmap buildSelectorBitmap() {
        DisplayMetrics displayMetrics = Indoona.getAppContext().getResources().getDisplayMetrics();
        Bitmap cropImage = null;
        float x = displayMetrics.widthPixels;
        float y = displayMetrics.heightPixels;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
             cropImage = createCropOverlay((int) x ,(int) y ,(int)x/2 , (int) y/2 ,(int)y/2);
        }else   if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            cropImage = createCropOverlay((int) x ,(int) y ,(int)x/2 , (int) y/2 ,(int)x/2);
        }
        return cropImage;
    }


    @Override
    public void onReady() {

    }

    /**
     * Takes the shorter side of the selector bitmap as a square side and cuts that square from the
     * centre of the image view's bitmap. Example: with both views 1080 by 1920 the side is 1080,
     * xoffset is 540 minus 540, giving 0, and yoffset is 960 minus 540, giving 420. The result is
     * a 1080 square starting at 0, 420, which matches the overlay circle's bounding box in
     * portrait.
     */
    public Bitmap cropAvatar() {
        Logger.log("INDOONA3", "Start Avatar crop : ");
        Bitmap fullImage = fullImageView.getViewBitmap();
        Bitmap cropImage = cropSelector.getViewBitmap();

        if (cropImage != null) {
            int width = cropImage.getWidth();
            int height = cropImage.getHeight();
            int resultWidth;
            if (width > height)
                resultWidth = height;
            else
                resultWidth = width;

            int resultHeight = resultWidth;
            int xoffset = fullImage.getWidth() / 2 - resultWidth / 2;
            int yoffset = fullImage.getHeight() / 2 - resultHeight / 2;
            // Bitmap.createBitmap throws when the square extends past the source, for example if
            // the image view is smaller than the selector. The whole view image is returned
            // instead, so the caller always gets a bitmap.
            try {
                cropImage = Bitmap.createBitmap(fullImage, xoffset, yoffset, resultWidth, resultHeight);
            } catch (Exception e) {
                Logger.log("INDOONA3", "Avatar crop failed : " + e.getMessage());
                cropImage = fullImage;
            }
        } else {
            // Without a selector bitmap there is no crop size, so the uncropped view image is
            // used.
            cropImage = fullImage;
        }
        return cropImage;
    }

    /**
     * Builds the scaled copy from a scale matrix over the full source, so the output size is
     * newWidth by newHeight apart from rounding. Passing false disables bilinear filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {

        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();

        Matrix m = new Matrix();
        m.postScale(newWidth / (float) width, newHeight / (float) height);

        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, m, false);

    }

    // Schermo scurito con un cerchio trasparente al centro per la selezione
    public Bitmap createCropOverlay(int imageWidth, int imageHeight, int selectionCenterX, int selectionCenterY, int selectionSideLength)
    {
        // The bitmap and circle centre come from the display metrics, so the overlay always covers
        // the full screen with the circle at its middle.
        DisplayMetrics displayMetrics = Indoona.getAppContext().getResources().getDisplayMetrics();
        float x = displayMetrics.widthPixels;
        float y = displayMetrics.heightPixels;
        Bitmap finalPic = Bitmap.createBitmap((int)x,(int)y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalPic);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // CLEAR mode makes the circle erase the tint, leaving fully transparent pixels through
        // which the image shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        finalPic.eraseColor(0);
        // Semi-transparent black over the cleared bitmap gives the dimmed area outside the
        // selection.
        canvas.drawColor(Color.parseColor("#55000000"));
        // One pixel less than the radius keeps the clear circle just inside the crop square taken
        // by cropAvatar.
        canvas.drawCircle(x/2,y/2,selectionSideLength-1,paint);
        canvas.drawBitmap(finalPic,0,0,null);
        return finalPic;

    }

    private void uploadMedia(InputStream bs, String filename) {

        // The request gets the PNG stream and file name, with the remaining options left null or
        // false.
        final MediaUploadRequest request = new MediaUploadRequest(bs, filename, null, null, null, false, null, null);

        // The first Runnable handles success and the second handles failure. Both run through this
        // fragment's handler and so touch views from that thread.
        OperationQueue.enqueueOn(MessagingService.getInstance(), request, getHandler(), new Runnable()
        {
            @Override
            public void run()
            {

                JSONObject resu = (JSONObject) request.getResult();
                doneButton.setEnabled(true);
                // The dialog is dismissed only while the activity is alive, because dismissing
                // after the window is gone can throw.
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                // The returned JSON is parsed as a message attachment, and its original file name
                // becomes the avatar URL returned to the caller.
                Message2.TransferInfo ti = MediaParser.parseMessageAttachment((JSONObject) request.getResult());
                avatarUrl = ti.original.name;
                ProfileParser.setCachedJson(resu);
                Intent returnData = new Intent();
                returnData.putExtra("EXTRA_AVATAR_URL", avatarUrl);
                // The URL goes under two keys, and the starting section tells the registration
                // flow to resume at the user step.
                returnData.putExtra(RegistrationActivity.EXTRA_AVATAR_JSON_URL, avatarUrl);
                returnData.putExtra(RegistrationActivity.EXTRA_STARTING_SECTION, RegistrationActivity.RegistrationStep.USER);
                if (getMainActivity() != null) {
                    getMainActivity().setResult(Activity.RESULT_OK, returnData);
                    getMainActivity().finish();
                }

                Logger.log("INDOONA3", "Upload Image ok resu: " +resu);
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // The error is read as an HTTP status code. When it is null the dialog is
                // dismissed but no message is shown.
                Integer err = (Integer) request.getError();
                doneButton.setEnabled(true);
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                Logger.log("INDOONA3", "Upload Image err: "  + err);
                if (getMainActivity() != null) {
                    if (err != null) {
                        String message;
                        // 415, unsupported media type, gets its own message. Every other code
                        // shares a generic upload failure message.
                        if(err == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
                            message = getString(R.string.screen_registration_media_alert_unsupported_media_type);
                        else
                            message = getString(R.string.screen_registration_media_alert_unsupported_upload);
                        getMainActivity().showErrorDialog(message);
                    }
                }
            }
        }, 0);
    }


    /**
     * Same flow as uploadMedia, except that the URL is read from the returned profile JSON. The
     * notification arguments are passed straight into the request, and the done button supplies
     * null for both.
     */
    private void uploadAvatar(InputStream bs, String filename, String notificationKey, URI notificationUri) {

        final AvatarUploadRequest request = new AvatarUploadRequest(bs, filename, notificationKey, notificationUri);
        OperationQueue.enqueueOn(MessagingService.getInstance(), request, getHandler(), new Runnable() {
            @Override
            public void run() {

                JSONObject resu = (JSONObject) request.getResult();
                doneButton.setEnabled(true);
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                // The profile JSON is cached, so later profile reads can see the new avatar
                // without another request.
                avatarUrl = ProfileParser.getAvatarUrl(resu);
                ProfileParser.setCachedJson(resu);
                Intent returnData = new Intent();
                returnData.putExtra("EXTRA_AVATAR_URL", avatarUrl);
                returnData.putExtra(RegistrationActivity.EXTRA_AVATAR_JSON_URL, avatarUrl);
                returnData.putExtra(RegistrationActivity.EXTRA_STARTING_SECTION, RegistrationActivity.RegistrationStep.USER);
                if (getMainActivity() != null) {
                    getMainActivity().setResult(Activity.RESULT_OK, returnData);
                    getMainActivity().finish();
                }


                Logger.log("INDOONA3", "Upload Image ok resu: " +resu);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Integer err = (Integer) request.getError();
                doneButton.setEnabled(true);
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                Logger.log("INDOONA3", "Upload Image err: " + err);
                if (getMainActivity() != null) {
                    if (err != null) {
                        String message;
                        if (err == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
                            message = getString(R.string.screen_registration_media_alert_unsupported_media_type);
                        else
                            message = getString(R.string.screen_registration_media_alert_unsupported_upload);
                        getMainActivity().showErrorDialog(message);
                    }
                }


            }

        }, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The action bar home arrow behaves like the system back button. Other items fall through
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            consumed = true;
            getMainActivity().onBackPressed();
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Reuses an existing dialog when there is one. Otherwise it creates one with
     * ProgressDialog.show, which displays it at once. The style calls after show only set its
     * indeterminate spinner mode.
     */
    public void showProgress(){
        if (progressDialog != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        } else {


            progressDialog = ProgressDialog.show(getMainActivity(), getString(R.string.screen_editavatar_alert_spinner_title),
                    getString(R.string.screen_editavatar_alert_spinner_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }

    }

}
