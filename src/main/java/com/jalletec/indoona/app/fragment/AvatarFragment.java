/*
 * Lets a subclass screen change its avatar. showAvatarOptionsDialog offers gallery, camera and,
 * when there is an avatar, removal, and onResult acts on the choice. A gallery pick (request 101)
 * or a camera shot (request 102) comes back through handleActivityResult. openAvatarEditor then
 * writes the picture to a private file and opens the editor under request 103. The editor's result
 * sets avatarUrl, loads it into avatarView and calls updateAvatarView, which removal also calls,
 * with an empty URL. avatarView must be set by the subclass before a 103 result arrives.
 */
package com.jalletec.indoona.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.AvatarImageActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.activity.MultiImagePickerGalleryActivity;
import com.jalletec.indoona.app.dialog.BaseAlertDialog;
import com.jalletec.indoona.app.dialog.SelectorDialog;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.media_recorder.ImageOrientationHelper;
import com.jalletec.indoona.app.resultreceiver.DialogsResultReceiver;
import com.jalletec.indoona.app.resultreceiver.SelectorDialogResultReceiver;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A screen with an avatar picked from the gallery or the camera: the picture is cropped and
 * uploaded by AvatarImageActivity, which returns its URL (request 103).
 */
public abstract class AvatarFragment extends BaseFragment {
    /**
     * Log tag for a failed save in openAvatarEditor.
     */
    private static final String TAG = AvatarFragment.class.getCanonicalName();

    /**
     * Read when a request 103 result arrives, so it must be set by then.
     */
    protected ImageView avatarView;
    /**
     * The uploaded avatar's URL; "" once the avatar is removed.
     */
    protected String avatarUrl;
    protected String avatarTitles;

    /**
     * Called before the options are shown, e.g. to hide the keyboard.
     */
    public abstract void prepareAvatar();

    public abstract String getAvatarUserId();

    /**
     * Called when avatarUrl has changed.
     */
    public abstract void updateAvatarView();

    /**
     * When true, removing the avatar is offered.
     */
    public abstract boolean hasAvatar();

    public void showAvatarOptionsDialog(String title, String cancel) {
        // Runs before the dialog is built, so the subclass can adjust its screen first.
        prepareAvatar();

        SelectorDialogResultReceiver receiver = new SelectorDialogResultReceiver(getHandler());
        // selectedIds keeps the order of the cases in onResult; candidateIds is what is shown.
        receiver.selectedIds = new ArrayList<Integer>();
        receiver.selectedIds.add(R.string.registration_avatar_use_camera_roll);
        receiver.selectedIds.add(R.string.registration_avatar_use_camera);
        receiver.selectedIds.add(R.string.registration_avatar_remove);
        receiver.candidateIds = new ArrayList<Integer>(receiver.selectedIds);
        // Removal is offered only when the subclass allows it and there is a non-empty URL; after
        // case 2 sets "", the next dialog hides it.
        if (!hasAvatar() || avatarUrl == null || avatarUrl.isEmpty()) {
            // Boxed so that List.remove(Object) drops the string id by value; a bare int would
            // pick remove(int) and treat the id as an index.
            receiver.candidateIds.remove(Integer.valueOf(R.string.registration_avatar_remove));
        }
        // The tag passed here is the one onResult checks before acting on the selection.
        showDialogForResult("DIALOG_TAG_SELECTOR_AVATAR", this, receiver);
        Bundle bundle = SelectorDialog.createArguments(0, title,
                SelectorDialog.resolveStrings(Indoona.getAppContext(), receiver.candidateIds), receiver, cancel);
        BaseAlertDialog.showFragment(getFragmentManager(), SelectorDialog.class.getCanonicalName(), bundle);
    }

    @Override
    public void onResult(DialogsResultReceiver receiver, int resultCode, Bundle resultData) {
        super.onResult(receiver, resultCode, resultData);
        if (receiver instanceof SelectorDialogResultReceiver && "DIALOG_TAG_SELECTOR_AVATAR".equals(receiver.getTag())) {
            SelectorDialogResultReceiver srr = (SelectorDialogResultReceiver) receiver;
            // Cases count positions in the full three-item list, so removal stays 2 even when only
            // two options were shown.
            switch (SelectorDialog.findPosition(SelectorDialog.getSelection(resultData), srr.candidateIds, srr.selectedIds)) {
                case 0:
                    Intent openGalleryIntent = new Intent(getActivity(), MultiImagePickerGalleryActivity.class);
                    openGalleryIntent.putExtra("EXTRA_MAX_SELECTION_COUNT", 1);
                    openGalleryIntent.putExtra("EXTRA_ACTIVITY_TITLE_RESID", R.string.registration_avatar_use_camera_roll);
                    openGalleryIntent.putExtra("EXTRA_ACTIVITY_ICON_RESID", R.drawable.ic_launcher);
                    // Single pick; the result returns with request 101.
                    startActivityForResult(openGalleryIntent, 101);
                    break;
                case 1:
                    CameraRecorderActivity.startPhotoRecorder(this, null, null, 102);
                    break;
                case 2:
                    // An empty URL marks a removed avatar; updateAvatarView decides how to show
                    // it.
                    avatarUrl = "";
                    updateAvatarView();
                    break;
            }
        }
        // Runs for every receiver, not only the avatar selector.
        registerResultReceiver(receiver);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result stops here. Only a camera result that carries the ERROR flag
        // explains itself, with the camera permission message.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (requestCode == 102 && data != null && data.getBooleanExtra("ERROR", false) && getMainActivity() != null) {
                getMainActivity().showErrorDialog(getString(R.string.permission_denied_camera));
            }
            return;
        }
        if (requestCode == 101) {
            // Only the first picked image is used; its file path is turned back into a content Uri
            // for openAvatarEditor.
            Uri[] uris = MultiImagePickerGalleryActivity.getImageUris(data);
            if (uris != null && uris.length > 0) {
                openAvatarEditor(MediaUtils.getUriForImagePath(Indoona.getAppContext(), uris[0].getPath()));
            }
        } else if (requestCode == 102) {
            openAvatarEditor(data.getData());
        } else if (requestCode == 103 && data.hasExtra("EXTRA_AVATAR_URL")) {
            avatarUrl = data.getStringExtra("EXTRA_AVATAR_URL");
            // The image is loaded before updateAvatarView runs, so the subclass sees avatarUrl and
            // the view both updated.
            ViewUtils.loadImage(Indoona.getAppContext(), avatarUrl, avatarView);
            updateAvatarView();
        }
    }

    /**
     * Saves the picture, turned upright and scaled to the screen height, for AvatarImageActivity.
     */
    private void openAvatarEditor(Uri uri) {
        // Without a Uri or an attached activity, neither the file nor the editor can be opened.
        if (uri == null || getActivity() == null) {
            return;
        }
        // Each call reuses this name, so MODE_PRIVATE overwrites the previous picture.
        String filename = "myImage";
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(Indoona.getAppContext().getContentResolver(), uri);
            int height = getResources().getDisplayMetrics().heightPixels;
            // Rotation is applied first, then the scaling to the screen height.
            bitmap = MediaUtils.scaleBitmap(ImageOrientationHelper.rotateBitmapByUri(uri, bitmap), height);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 100, held in memory before it is written out.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(bytes.toByteArray());
            } finally {
                // Closed even when the write throws; the outer catch then logs it.
                outputStream.close();
            }
        } catch (Exception e) {
            // Any failure, from decoding to writing, skips the editor, so no 103 result follows.
            Logger.error(TAG, "avatar picture not saved: " + e);
            return;
        }
        Intent intent = new Intent(getActivity(), AvatarImageActivity.class);
        // The editor receives the file name, not the bitmap itself.
        intent.putExtra("EXTRA_AVATAR_BITMAP", filename);
        intent.putExtra("EXTRA_AVATAR_MEDIA", true);
        startActivityForResult(intent, 103);
    }
}
