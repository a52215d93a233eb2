/*
 * Binds a list of chat stanzas to list rows, picking one of 19 row layouts per item from its
 * class, message type and direction, and groups rows under sticky date headers keyed by start of
 * day. getView asks getItemViewType for a type code, inflateItemView maps that code to a layout
 * when no recycled row is given, and a per-kind binder fills the row using the shared bindTime,
 * bindAvatar and bindSenderName helpers. Voice rows share one RingtonePlayer and the
 * playingMessageId field: a tap starts, pauses, resumes or switches playback, and a polling task
 * refreshes the list every half second while the player plays or prepares. When a voice message
 * has no usable local file, its file info is requested from the server and playback retries once
 * the answer arrives.
 */
package com.jalletec.indoona.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.PeerProfileActivity;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.helpers.UiUtils;
import com.jalletec.indoona.app.helpers.ViewUtils;
import com.jalletec.indoona.app.ui.AvatarBuilder;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.app.ui.RingtonePlayer;
import com.jalletec.indoona.app.widget.LinkifyedTextView;
import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.call.CallSession2;
import com.jalletec.indoona.core.call.SipController;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ConferenceCallEvent;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.MucNotifyEvent;
import com.jalletec.indoona.core.message.PaymentMessage;
import com.jalletec.indoona.core.message.UserEventMessage;
import com.jalletec.indoona.core.roster.RosterContact;
import com.jalletec.indoona.core.model.BitmapTarget;
import com.jalletec.indoona.core.model.ContactGroup;
import com.jalletec.indoona.core.model.ContactProfile;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.operation.MessagingService;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.service.QueueManagementService;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.StaticMapUrls;
import com.jalletec.indoona.core.util.XmppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Implements StickyListHeadersAdapter, so adjacent rows with the same getHeaderId value are
 * grouped under one header view from getHeaderView.
 */
public class ChatAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
    /**
     * Tag for this adapter's Logger output, shared by the inner listener and the polling task.
     */
    private static final String logTag = ChatAdapter.class.getCanonicalName();

    /**
     * Used for inflation, most Picasso loads, contact lookups, starting the profile screen and the
     * onDataChanged callback; notifyDataSetChanged and startPlayback check it for null.
     */
    private BaseActivity activity;
    /**
     * Application-wide context taken at construction, used for resources, the content resolver,
     * preview transformations and the payment logo load.
     */
    private Context context = Indoona.getAppContext();
    /**
     * The constructor replaces this with the caller's list reference, so the adapter reads that
     * list directly and sees the caller's changes once notifyDataSetChanged runs.
     */
    private List<BaseStanza> messages = new ArrayList<BaseStanza>();
    private LayoutInflater inflater;
    /**
     * Read in getView for the checked state of each position, which decides the row background.
     */
    private ListView listView;
    
    /**
     * Runs the posted reset of the playing state and receives the callbacks of the file-info
     * request made in resolveMediaUri.
     */
    private Handler handler;
    private String peerId;
    /**
     * Set once from XmppUtils.isLocalDomain on the peer id; only when true do incoming rows show a
     * sender name and avatar.
     */
    private boolean isGroup;
    /**
     * Packet id of the voice message tied to the player, or null when none; getSoundView compares
     * each row's packet id with it, and the click listener treats an empty value as idle.
     */
    private String playingMessageId = null;

    /**
     * Created lazily on the first voice row and then shared by all of them; each play button
     * carries its Message2 as its tag, so the one listener can tell which message was tapped.
     */
    private View.OnClickListener playClickListener;
    
    /**
     * peerId decides isGroup once here, and listView must be the list this adapter is attached to,
     * since getView reads checked positions from it.
     */
    public ChatAdapter(BaseActivity activity, Handler handler, String peerId, ListView listView, List<BaseStanza> messages)
    {
        this.activity = activity;
        this.handler = handler;
        this.listView = listView;
        this.messages = messages;
        this.inflater = LayoutInflater.from(activity);
        this.peerId = peerId;
        this.isGroup = XmppUtils.isLocalDomain(peerId);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Refreshes the list first, then tells the activity; the polling task calls this twice a
        // second during playback, so onDataChanged runs that often too.
        super.notifyDataSetChanged();
        Logger.log(logTag, "notifyDataSetChanged() called");

        if (activity != null) {
            activity.onDataChanged();
        }
    }

    public String getPlayingMessageId()
    {
        return playingMessageId;
    }

    public void setPlayingMessageId(String playingMessageId)
    {
        this.playingMessageId = playingMessageId;
    }

    public int getCount()
    {
        return messages.size();
    }
    
    public Object getItem(int position)
    {
        // Positions at or past the end return null instead of throwing, and the type and header
        // code treat that null as a generic or dateless item.
        return position >= getCount() ? null : messages.get(position);
    }
    
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the slot, not the message, when items
        // are inserted or removed.
        return position;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // ListView requires every type from getItemViewType to be below this count; codes run from
        // 0 to 18, so 19 slots are declared, and a new code needs this raised.
        return 19;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every branch below assigns a code, so the -1 start value is never returned.
        int type = -1;

        // A null from getItem matches no instanceof test and ends up as the generic notification
        // code 12.
        BaseStanza stanza = (BaseStanza) getItem(position);

        if (stanza instanceof Message2)
        {
        	Message2 message = (Message2) stanza;
        	
            // For codes 0 to 11 an outgoing message gets the even code and an incoming one the odd
            // code, e.g. an incoming PICTURE gives 3 and an outgoing VOICE gives 4.
            switch (message.getType())
            {
                // Position, picture and movie share the media layouts; getTextView later picks a
                // map preview or an image preview by type.
                case POSITION:
                case PICTURE:
                case MOVIE:
                    // media message out / in
                    type = message.isOutgoing() ? 2 : 3;
                    break;

                case SOUND:
                case VOICE:
                    // sound message out / in
                    type = message.isOutgoing() ? 4 : 5;
                    break;

                case STICKER:
                    // sticker message out / in
                    type = message.isOutgoing() ? 6 : 7;
                    break;

                case CONTACT:
                    // contact message out / in
                    type = message.isOutgoing() ? 8 : 9;
                    break;

                case FILE:
                    // file message out / in
                    type = message.isOutgoing() ? 10 : 11;
                    break;

                // For TEXT and any type without its own case, isSingleParticipant selects the link
                // layouts 17 and 18, otherwise the plain text layouts 0 and 1; e.g. an incoming
                // message with isSingleParticipant true gives 18.
                case TEXT:
                default:
                    // link message out / in, otherwise text message out / in
                    type = message.isSingleParticipant() ?
                            (message.isOutgoing() ? 17 : 18) :
                            (message.isOutgoing() ? 0 : 1);
                    break;
            }
        }
        // user events: missed call or notification
        else if (stanza instanceof UserEventMessage)
        {
            UserEventMessage eventMessage = (UserEventMessage) stanza;
            // A missed call gets 13, its own layout that isEnabled reports as not clickable; any
            // other user event uses the generic notification code 12.
            type = UserEventMessage.UserEventType.MISSED_CALL.equals(eventMessage.getType()) ?
                    13 :
                    12;
        }
        // payment event: done (15) or failed (16)
        else if (stanza instanceof PaymentMessage)
        {
            PaymentMessage payment = (PaymentMessage) stanza;
            // Only the result code "ok" gives the payment layout 15; any other code, null
            // included, gives 16, which getView renders with the notification binder.
            type = "ok".equals(payment.getResultCode()) ?
                    15 :
                    ("error".equals(payment.getResultCode()) || "cancel".equals(payment.getResultCode())) ?
                            16 :
                            16;
        }
        // ongoing conference call
        else if (stanza instanceof ConferenceLifecycleEvent)
        {
            ConferenceLifecycleEvent event = (ConferenceLifecycleEvent) stanza;
            // A BEGIN event gets the active-call code 14 only when the queue service is ready and
            // the roster entry for this peer reports unread; every other case falls back to 12.
            if (event.getState() == ConferenceLifecycleEvent.LifecycleState.BEGIN && QueueManagementService.isServiceReady())
            {
                // The roster entry for the chat's peer is looked up through the manager returned
                // by XmppGeneralManager.trimCompleted.
                XmppGeneralManager manager = XmppGeneralManager.trimCompleted();
                RosterContact contact = manager.findEntry(peerId);
                if (contact != null && contact.hasUnread())
                {
                    type = 14;
                }
                else
                {
                    type = 12;
                }
            }
            else
            {
                type = 12;
            }
        }
        else if (stanza instanceof MucNotifyEvent
                || stanza instanceof ConferenceCallEvent)
        {
            type = 12;
        }
        // unknown or unhandled items
        else
        {
            // Any other stanza class also gets 12, so getNotificationView shows it with empty
            // text.
            type = 12;
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // The checked state comes from the ListView's choice mode and is applied after binding
        // through UiUtils.setListItemBackground.
        boolean isSelected = listView.isItemChecked(position);

        // Each case binds the row and then sets the background; the binders assume a recycled view
        // already has the layout of this code, which ListView guarantees by recycling per view
        // type.
        switch (getItemViewType(position))
        {
            case 0:
            case 1:
            case 2:
            case 3:
                // Media codes 2 and 3 also go through getTextView, which fills only the views that
                // the inflated layout actually contains.
                view = getTextView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            case 4:
            case 5:
                view = getSoundView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            case 17:
            case 18:
                view = getLinkView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            case 8:
            case 9:
                view = getContactView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            case 10:
            case 11:
                view = getFileView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            case 6:
            case 7:
                view = getStickerView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            // Failed payments (16) reuse the notification binder, which shows
            // PaymentMessage.getMessageText.
            case 12:
            case 13:
            case 14:
            case 16:
                view = getNotificationView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            // Only a successful payment uses the dedicated payment binder with logo, service name
            // and amount.
            case 15:
                view = getPaymentView(position, view, parent);
                UiUtils.setListItemBackground(view, isSelected);
                break;
            // getItemViewType produces no code outside those listed, so this branch would return
            // the convertView unchanged.
            default:
                break;
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        boolean isEnabled;

        switch (getItemViewType(position))
        {
            case 14:
                // enabled only when no call is in progress: none held, or the held one has ended
                CallSession2 call = SipController.getInstance().getCurrentCall();
                isEnabled = call == null || !call.isActive();
                break;

            // Plain notifications and missed calls cannot be tapped or selected; every other row,
            // payments included, stays enabled.
            case 12:
            case 13:
                isEnabled = false;
                break;

            default:
                isEnabled = true;
                break;
        }

        return isEnabled;
    }

    private View getNotificationView(int position, View view, ViewGroup parent)
    {
        // A recycled view is used as it is, because ListView only hands back views of the same
        // view type.
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        // Picks the text by the stanza's class, tested in this order; a class matching none gives
        // an empty string. getItem is called again for each test, so the list must not change
        // while a row binds.
        String text = getItem(position) instanceof MucNotifyEvent ?
                ((MucNotifyEvent) getItem(position)).getDescription(activity) :
                (getItem(position) instanceof ConferenceLifecycleEvent ?
                ((ConferenceLifecycleEvent) getItem(position)).getDescription(activity) :
                (getItem(position) instanceof ConferenceCallEvent ?
                ((ConferenceCallEvent) getItem(position)).getDescription(activity) :
                (getItem(position) instanceof UserEventMessage ?
                ((UserEventMessage) getItem(position)).getEventText(activity) :
                        (getItem(position) instanceof PaymentMessage ?
                                ((PaymentMessage) getItem(position)).getMessageText() : ""))));

        TextView tv = (TextView) view.findViewById( R.id.notification_tv );
        if (tv != null) tv.setText(text);

        // Notifications show a time when their timestamp is non-zero, and bindTime clears any
        // status icon for non-message stanzas.
        bindTime(view, (BaseStanza) getItem(position));

        return view;
    }

    private View getContactView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        Message2 mm = (Message2) getItem(position);
        // CONTACT messages need a non-null getContact here, since its name and entries are read
        // without a check.
        DeviceContact contact = mm.getContact();

        TextView tv = (TextView) view.findViewById( R.id.display_name_tv );
        if (tv != null) tv.setText(contact.getName());

        LinearLayout ll = (LinearLayout) view.findViewById( R.id.entries_ll );
        // Removes entry rows left by a recycled view before adding one row per contact entry;
        // without this, entries of an earlier contact would remain under the new one.
        ll.removeAllViews();

        for (DeviceContact.DeviceContactEntry entry : contact.getEntries())
        {
            // Inflated against the container for its layout params but not attached, then added
            // explicitly on the next step.
            View entryView = inflater.inflate( R.layout.view_chat_item_contact_phone_entry, ll, false );
            ((TextView) entryView.findViewById( R.id.label )).setText(entry.getLabel());
            ((TextView) entryView.findViewById( R.id.number )).setText(entry.getAddress());
            ll.addView( entryView );
        }

        bindTime(view, mm);
        bindAvatar(view, mm);

        return view;
    }

    private void loadMediaPreview(Message2.TransferInfo info, Message2 message, ImageView imageView)
    {
        // The thumbnail name wins; the original name is used only for pictures, so a movie without
        // a thumbnail gets no load here and keeps what the view already shows.
        String url = null;
        if (info.thumb != null)
        {
            url = info.thumb.name;
        }
        else if (Message2.MessageType.PICTURE.equals( message.getType() ) && info.original != null)
        {
            url = info.original.name;
        }

        if (url != null)
        {
            Drawable placeholder = null;

            // A BitmapTarget left in the tag by loadImageAttachment supplies its drawable as the
            // placeholder; otherwise the view is resized from the thumb or original size, and only
            // when neither exists is the type placeholder used without resizing.
            Object bitmapTarget = imageView.getTag();
            if (bitmapTarget instanceof BitmapTarget)
            {
                placeholder = ((BitmapTarget) bitmapTarget).getBitmapDrawable();
            }

            if (placeholder == null)
            {
                if (info.thumb != null)
                {
                    placeholder = applyPreviewSize( imageView, info.thumb.width, info.thumb.height, message );
                }
                else if (info.original != null)
                {
                    placeholder = applyPreviewSize( imageView, info.original.width, info.original.height, message );
                }
                else
                {
                    placeholder = ResourcesCompat.getDrawable( context.getResources(), getMediaPlaceholder( message ), null );
                }
            }

            // The name is parsed as a uri and loaded without the fade animation, through the chat
            // preview transformation.
            Picasso.with( activity ).load( Uri.parse( url ) )
                    .noFade()
                    .transform( new ViewUtils.ChatPreviewTransformation(context, true) )
                    .placeholder( placeholder )
                    .into( imageView );
        }
    }

    /**
     * attachment.thumb must be non-null; only its uri may be null, in which case main is used.
     * With inJustDecodeBounds set, decoding reads only the image size and allocates no pixels.
     */
    private void loadImageAttachment(Message2.Attachment attachment, Message2 message, final ImageView imageView)
    {
        // Prefers the thumbnail uri and falls back to the main uri; with neither, uri stays null
        // and no bounds are read.
        Uri uri = null;
        if (attachment.thumb.uri != null)
        {
            uri = attachment.thumb.uri;
        }
        else if (attachment.main != null && attachment.main.uri != null)
        {
            uri = attachment.main.uri;
        }

        int width = 0;
        int height = 0;

        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;

        if (uri != null)
        {
            try
            {
                InputStream inputStream = context.getContentResolver().openInputStream( uri );

                // Afterwards outWidth and outHeight hold the encoded size; if the stream cannot be
                // decoded they stay -1, which keeps width and height non-positive and selects the
                // fallback load below.
                BitmapFactory.decodeStream( inputStream, null, imageOptions );

                // handle orientation here
                int orientation = com.jalletec.indoona.app.media_recorder.ImageOrientationHelper.queryOrientation( context, uri );
                // A 90 or 270 degree orientation swaps the sides, e.g. a 4000x3000 photo rotated
                // by 90 is sized as 3000 wide and 4000 high.
                if (orientation == 90 || orientation == 270)
                {
                    width = imageOptions.outHeight;
                    height = imageOptions.outWidth;
                }
                else
                {
                    width = imageOptions.outWidth;
                    height = imageOptions.outHeight;
                }

                inputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }

        // Picasso delivers to this Target instead of straight to the ImageView, so the target sets
        // the bitmap and the placeholder on the view itself.
        BitmapTarget target = new BitmapTarget()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                if (bitmap != null)
                {
                    imageView.setImageBitmap( bitmap );
                }
                super.onBitmapLoaded( bitmap, from );
            }

            @Override
            public void onBitmapFailed(Drawable drawable)
            {
                super.onBitmapFailed( drawable );
            }

            @Override
            public void onPrepareLoad(Drawable drawable)
            {
                imageView.setImageDrawable( drawable );
                super.onPrepareLoad( drawable );
            }
        };

        // Keeping the target in the view's tag holds a strong reference while Picasso, which keeps
        // targets only weakly, finishes the load, and lets loadMediaPreview reuse its drawable
        // later.
        imageView.setTag( target );

        // With a known size the view is resized through applyPreviewSize and the preview
        // transformation applies; with an unknown size only the type placeholder is set and no
        // transformation runs.
        if (height > 0 && width > 0)
        {
            Drawable placeholder = applyPreviewSize( imageView, width, height, message );

            Picasso.with( activity ).load( uri )
                    .transform( new ViewUtils.ChatPreviewTransformation(context, true) )
                    .noFade()
                    .placeholder( placeholder )
                    .into( target );
        }
        else
        {
            Picasso.with( activity ).load( uri )
                    .noFade()
                    .placeholder( getMediaPlaceholder( message ) )
                    .into( target );
        }
    }

    private View getFileView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        Message2 message = (Message2) getItem(position);

        ImageView iv = (ImageView) view.findViewById(R.id.file_icon_iv);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);

        // The icon shows the file glyph once an attachment exists or the download state is
        // DOWNLOADED or FAILED, the download glyph for NONE, and a spinner while DOWNLOADING; any
        // other state leaves the recycled view's icon and spinner as they were.
        if (message.getAttachment() != null)
        {
            // we already have the file
            iv.setImageResource(R.drawable.ic_chat_item_file);
            iv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
        else if (Message2.DownloadState.NONE.equals(message.getDownloadState()))
        {
            iv.setImageResource(R.drawable.ic_action_download_inverse);
            iv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
        else if (Message2.DownloadState.DOWNLOADING.equals(message.getDownloadState()))
        {
            iv.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }
        else if (Message2.DownloadState.DOWNLOADED.equals(message.getDownloadState()))
        {
            iv.setImageResource(R.drawable.ic_chat_item_file);
            iv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
        else if (Message2.DownloadState.FAILED.equals(message.getDownloadState()))
        {
            iv.setImageResource(R.drawable.ic_chat_item_file);
            iv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        // The displayed name is the full local path of the attachment, or of the transfer when
        // there is no attachment; when both are missing the name and extension stay null.
        Message2.Attachment attachment = message.getAttachment();
        String fileName1 = null;
        if (attachment != null)
        {
            fileName1 = attachment.localPath;
        }
        else
        {
            Message2.TransferInfo transferInfo = message.getTransfer();
            if (transferInfo != null) fileName1 = transferInfo.localPath;
        }

        String fileName = fileName1;
        String fileExtension = null;

        if (!TextUtils.isEmpty(fileName1))
        {
            // The extension is whatever follows the last dot of the whole path, e.g.
            // "/a/b/report.pdf" gives "pdf"; a path with no dot leaves it null.
            int index = fileName1.lastIndexOf(".");
            if (index != -1)
            {
                fileExtension = fileName1.substring(index + 1, fileName1.length());
            }
        }

        TextView tv = (TextView) view.findViewById(R.id.file_name_tv);
        tv.setText(fileName);

        tv = (TextView) view.findViewById(R.id.file_extension_tv);
        tv.setText(fileExtension);

        bindTime(view, message);
        bindAvatar(view, message);

        return view;
    }

    /**
     * Resizes the image view so the preview height starts from the balloon_preview_size dimension,
     * the width follows the image aspect, and the aspect is clamped between 2:3 and 3:2; it
     * returns the type placeholder for the caller's load.
     */
    private Drawable applyPreviewSize(ImageView imageView, int width, int height, Message2 message)
    {
        Drawable placeholder = ResourcesCompat.getDrawable( context.getResources(), getMediaPlaceholder( message ), null );

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The dimension is truncated to whole pixels before being used as a float base.
        float a1 = (int) context.getResources().getDimension( R.dimen.balloon_preview_size );
        // height must be non-zero; the aspect is width over height, e.g. a 400x100 image gives 4.
        float a2 = width / (float) height;

        float w = a1 * a2;
        float h = a1;

        double ratio = (double) w / h;
        // Wider than 3:2: the width is capped at 1.5 times the base, e.g. a base of 200 and a
        // 400x100 image give 300x200.
        if (ratio > 1.5)
        {
            w = (int) ((double) a1 * 1.5);
            h = a1;
        }
        else if (ratio < 0.6666666666666666)
        {
            h = (int) ((double) w * 1.5);
            // w not change
        }

        // Rescales so the height equals the base while keeping w to h; continuing the example, 50
        // / (75 / 200) gives a width of 133 and a height of 200, a 2:3 box.
        if (h < a1)
        {
            // scale h and w to a1 once maintaining ratio
            int size = (int) a1;
            params.width = (int) (w / ((double) h / size));
            params.height = size;
        }
        else
        {
            // set dimensions
            params.width = (int) w;
            params.height = (int) h;
        }

        // apply layout params
        imageView.setLayoutParams( params );

        return placeholder;
    }

    private View getStickerView(int position, View view, ViewGroup parent)
    {
        Message2 message = (Message2) getItem(position);

        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.preview_iv);
        String uri = null;

        // The oob url is treated as a name relative to the sticker directory, both for the local
        // file and for the remote base URL.
        String localPath = StickerManager.STICKERS_DIRECTORY + message.getOobUrl();
        File file = new File(localPath);
        // The canonical-path check keeps a name containing segments such as "../" from reaching
        // files outside the sticker directory; files of 500 bytes or less are treated as absent
        // and fetched from the remote address instead.
        if (isInsideDirectory(file, String.valueOf(StickerManager.STICKERS_DIRECTORY))
                && file.exists() && file.length() > 500)
        {
            uri = Uri.fromFile(file).toString();
        }
        else
        {
            String baseUrl = StickerManager.getInstance().getStickersBaseUrl();
            if (!TextUtils.isEmpty(baseUrl))
            {
                uri = baseUrl + "/" + message.getOobUrl();
            }
        }

        // With neither a usable local file nor a base URL, nothing is loaded and the recycled view
        // keeps its previous image.
        if (!TextUtils.isEmpty(uri))
        {
            Picasso.with(activity).load(uri)
                    .noFade()
                    .placeholder( getMediaPlaceholder(message) )
                    .resizeDimen( R.dimen.balloon_sticker_size, R.dimen.balloon_sticker_size )
                    .centerInside()
                    .into(iv);
        }

        bindAvatar(view, message);
        bindTime(view, message);

        return view;
    }
    
    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links, and
     * appends a separator to the base so a sibling such as "stickers2" is not taken as inside
     * "stickers"; any IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File file, String directory)
    {
        try
        {
            String base = new File(directory).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private View getSoundView(int position, View view, ViewGroup parent)
    {
    	Message2 mm = (Message2) getItem(position);
    	
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        ImageView playPause = (ImageView) view.findViewById(R.id.play_pause_iv);
        ProgressBar prepareProgress = (ProgressBar) view.findViewById(R.id.progress_bar_prepare);

        Logger.log(logTag, "current mess sound: " + playingMessageId);

        // Only the row whose packet id equals playingMessageId reflects the player; e.g. after
        // clearPlayingState sets the id to null, every row shows the play icon again.
        boolean isCurrentSoundFile = (!TextUtils.isEmpty(playingMessageId) && playingMessageId.equals(mm.getPacketId()));
        if (isCurrentSoundFile)
        {
            // While preparing, the button is hidden and a spinner shown; playing shows pause, and
            // a paused or stopped player shows play.
            if (player != null && player.isPreparing())
            {
                Logger.log(logTag, "preparing sound...");

                playPause.setVisibility(View.INVISIBLE);
                prepareProgress.setVisibility(View.VISIBLE);
            }
            else if (player != null && player.isPlaying())
            {
                playPause.setImageResource(R.drawable.ic_chat_sound_pause);
                playPause.setVisibility(View.VISIBLE);
                prepareProgress.setVisibility(View.INVISIBLE);
            }
            else
            {
                playPause.setImageResource(R.drawable.ic_chat_sound_play);
                playPause.setVisibility(View.VISIBLE);
                prepareProgress.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            playPause.setImageResource(R.drawable.ic_chat_sound_play);
            playPause.setVisibility(View.VISIBLE);
            prepareProgress.setVisibility(View.INVISIBLE);
        }

        if (playClickListener == null)
        {
            playClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tag is reset on every bind below, so it always names the message the row
                    // shows now, even after recycling.
                    Message2 message2 = (Message2) view.getTag();
                    // Idle starts this message; the same message toggles pause and resume, and
                    // resume starts a new poll task because the old one ends at the first refresh
                    // after the pause; a different message stops the current player and starts
                    // this one.
                    if (TextUtils.isEmpty(getPlayingMessageId()))
                    {
                        Logger.log(logTag, "play button clicked");

                        playMessage(message2);
                    }
                    else if (getPlayingMessageId().equals(message2.getPacketId()))
                    {
                        if (player != null)
                        {
                            if (player.isPlaying())
                            {
                                player.pause();
                            }
                            else
                            {
                                player.resume();
                                new PlaybackPollTask().execute();
                            }
                        }
                    }
                    else
                    {
                        stopPlayback();
                        playMessage(message2);
                    }
                }
            };
        }

        playPause.setTag(mm);
        playPause.setOnClickListener(playClickListener);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_playback);
        TextView durationTv = (TextView) view.findViewById(R.id.duration_tv);

        // Progress is shown only for the playing row once the player is past preparing and reports
        // a non-zero duration; other rows are reset to 0 of 100 with no time text, clearing values
        // left by recycling.
        boolean correctPlayingItem = playingMessageId != null &&
                playingMessageId.equals(mm.getPacketId())
                && player != null && !player.isPreparing() && player.getDuration() != 0;

        if (correctPlayingItem)
        {
            progressBar.setMax(player.getDuration());
            progressBar.setProgress(player.getPosition());
            // The label shows the current position, not the total length.
            durationTv.setText(DateUtils.formatMinuteSecond( player.getPosition() ));
        }
        else
        {
            progressBar.setMax(100);
            progressBar.setProgress(0);
            durationTv.setText("");
        }

        Logger.log(logTag, "progress duration: " + progressBar.getMax());
        Logger.log(logTag, "progress progress: " + progressBar.getProgress());
	
        bindAvatar(view, mm);
        bindTime(view, mm);

        TextView tv = (TextView) view.findViewById(R.id.time_tv);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.sound_item);
        // The bubble background is chosen on every bind, since a recycled view may come from a
        // message of the other direction only if both share a view type.
        if (mm.isOutgoing())
        {
            rl.setBackgroundResource(R.drawable.shape_chat_sound_sent);
        }
        else
        {
            rl.setBackgroundResource(R.drawable.shape_chat_sound_received);
        }

        return view;
    }
   
    /**
     * Also binds media rows: text, container and preview views are each filled only when found in
     * the inflated layout, so text and media layouts can share this method.
     */
    private View getTextView(int position, View view, ViewGroup parent)
    {
        Message2 message = (Message2) getItem(position);

        String text = message.getStanza().getBody();
        
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        LinkifyedTextView messageText = (LinkifyedTextView) view.findViewById(R.id.message_text_tv);
        if (messageText != null)
        {
            // The autolink mask is set before setText because Android applies it while the text is
            // set; emails, web addresses and phone numbers become links.
            messageText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            messageText.setText(text);
            messageText.setLinksClickable(true);
            messageText.setLinkTextColor(context.getResources().getColor(R.color.blue_1374BC));
            messageText.setMovementMethod(null);
        }

        LinearLayout mc = (LinearLayout) view.findViewById(R.id.message_text_container);
        if (mc != null)
        {
            if (Message2.MessageType.TEXT.equals(message.getType()))
            {
                int n = text != null ? text.length() : 0;
                // Text longer than 15 characters stacks the container vertically, e.g. a
                // 7-character message keeps it horizontal; a null body counts as length 0.
                if (n > 15)
                {
                    mc.setOrientation(LinearLayout.VERTICAL);
                }
                else
                {
                    mc.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }

        ImageView iv = (ImageView) view.findViewById(R.id.preview_iv);
        if (iv != null)
        {
            // Position messages get a fixed-height frame and a static map of the stored
            // coordinates, requested as a square of balloon_location_size pixels and rounded by
            // the corner radius; without a geolocation nothing is loaded.
            if (Message2.MessageType.POSITION.equals(message.getType()))
            {
                int size = context.getResources().getDimensionPixelSize( R.dimen.balloon_location_size );
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
                iv.setLayoutParams(params);

                // let's display a static map preview
                Geolocation geolocation = message.getPosition();
                if (geolocation != null)
                {
                    String staticMapUrl = StaticMapUrls.buildStaticMapUrl(
                            geolocation.getLatitude(),
                            geolocation.getLongitude(),
                            context.getResources().getDimensionPixelSize( R.dimen.balloon_location_size ),
                            context.getResources().getDimensionPixelSize( R.dimen.balloon_location_size ) );

                    // apply rounded corners transformation
                    int corner = context.getResources().getDimensionPixelSize( R.dimen.balloon_media_corner_radius );
                    Picasso.with( activity ).load( staticMapUrl )
                            .noFade()
                            .placeholder( getMediaPlaceholder( message ) )
                            .transform( new ViewUtils.RoundRectTransformation( corner ) )
                            .into( iv );
                }
            }
            else
            {
                // Other media get the preview height; a transfer wins over a local attachment, and
                // with neither the type placeholder is set directly.
                int size = context.getResources().getDimensionPixelSize( R.dimen.balloon_preview_size );
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
                iv.setLayoutParams(params);

                if (message.getTransfer() != null)
                {
                    loadMediaPreview( message.getTransfer(), message, iv );
                }
                else if (message.getAttachment() != null)
                {
                    Message2.Attachment attachment = message.getAttachment();
                    if (attachment != null)
                    {
                        loadImageAttachment( attachment, message, iv );
                    }
                }
                else
                {
                    iv.setImageResource( getMediaPlaceholder( message ) );
                }
            }

            // The play overlay is shown only for movies; INVISIBLE keeps its space for the other
            // types.
            iv = (ImageView) view.findViewById(R.id.video_overlay_iv);
            if (iv != null)
            {
                if (Message2.MessageType.MOVIE.equals(message.getType()))
                {
                    iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    iv.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Avatar and sender name are filled only for incoming group rows; the time is bound for
        // all.
        bindAvatar(view, message);
        bindSenderName(view, message);
        bindTime(view, message);

        return view;
    }
    
    private View getLinkView(int position, View view, ViewGroup parent)
    {
        Message2 message = (Message2) getItem(position);
        String text = message.getStanza().getBody();
        
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        LinkifyedTextView messageText = (LinkifyedTextView) view.findViewById(R.id.message_text_tv);
        if (messageText != null && text!=null)
        {
            messageText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            messageText.setText(text);
            messageText.setLinksClickable(true);
            messageText.setLinkTextColor(context.getResources().getColor(R.color.blue_1374BC));
            messageText.setMovementMethod(null);
        }

        // first of all, let's check conversation readiness
        boolean isConversationComplete = message.getConversation()!=null && message.getConversation().isComplete();
        if (isConversationComplete)
        {
            bindLinkPreview(view, message);
        }
        else
        {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.message_og_container);
            TextView opengraphTitle = (TextView) view.findViewById(R.id.abstract_tv);
            ImageView opengraphImage = (ImageView) view.findViewById(R.id.preview_og);
            View line = (View) view.findViewById(R.id.message_og_line);
            
            ll.setVisibility(View.GONE);
            opengraphTitle.setVisibility(View.GONE);
            opengraphImage.setVisibility(View.GONE);
            line.setVisibility(View.GONE);

            // no results: apply formatting like for text message
            if (message.getConversation() == null)
            {
                LinearLayout mc = (LinearLayout) view.findViewById(R.id.message_text_container);
                if (mc != null)
                {
                    if (Message2.MessageType.TEXT.equals(message.getType()))
                    {
                        int n = text != null ? text.length() : 0;
                        if (n > 15)
                        {
                            mc.setOrientation(LinearLayout.VERTICAL);
                        }
                        else
                        {
                            mc.setOrientation(LinearLayout.HORIZONTAL);
                        }
                    }
                }
            }
        }

        bindAvatar(view, message);
        bindSenderName(view, message);
        bindTime(view, message);

        return view;
    }
    
    private View getPaymentView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = inflateItemView(position, parent);
        }

        String balloonText;
        ContactGroup contactGroup;
        PaymentMessage message;

        // Only PaymentMessage items get type 15, so through getView this branch is always taken.
        if (getItem(position) instanceof PaymentMessage)
        {
            message = (PaymentMessage) getItem(position);
            balloonText = message.getBalloonText();
            // The service entry is looked up by the receiver JID.
            contactGroup = PaymentManager.getInstance().findService(message.getReceiverJid());
        }
        else
        {
            contactGroup = null;
            balloonText = "";
            message = null;
        }

        // contactGroup must be non-null here, meaning findService has to know the receiver,
        // because its location and key are read without a check.
        String serviceLogoUrl = contactGroup.getLocation();

        ImageView logo = (ImageView) view.findViewById(R.id.icon_tv);
        if (logo != null)
        {
            Picasso.with( context ).load( serviceLogoUrl ).into( logo );
        }

        TextView tv = (TextView) view.findViewById(R.id.service_tv);
        if (tv != null)
        {
            tv.setText(contactGroup.getKey());
        }

        tv = (TextView) view.findViewById(R.id.amount_tv);
        if (tv != null)
        {
            // The amount string is parsed for the currency, reformatted, and prefixed with the
            // currency symbol and a space.
            String currency = message.getCurrency();
            String amount = message.getSenderJid();

            PaymentManager paymentManager = PaymentManager.getInstance();
            double amountDouble = paymentManager.parseAmount(amount, currency);
            amount = paymentManager.formatAmount(amountDouble, currency);
            tv.setText(paymentManager.getSymbolForCode(currency) + " " + amount);
        }

        tv = (TextView) view.findViewById(R.id.notification_tv);
        if (tv != null) tv.setText(balloonText);

        bindTime(view, (BaseStanza) getItem(position));

        return view;
    }

    /**
     * A zero timestamp leaves the time view as it was, text and icon included, which matters for
     * recycled rows.
     */
    private void bindTime(View view, BaseStanza message)
    {
        TextView tv = (TextView) view.findViewById(R.id.time_tv);
        if (tv != null && message.getTimestamp()!=0)
        {
            String text = DateUtils.formatHourMinute(message.getTimestamp());
            tv.setText(text);

            // Outgoing messages get a status icon at the end of the time; incoming messages keep
            // whatever drawable the view had, while non-message stanzas have their drawables
            // cleared.
            if (message instanceof Message2)
            {
                Message2 msg = (Message2) message;
                if (msg.isOutgoing())
                {
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, getStatusIcon(msg), 0);
                    tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.margin_standard_small));
                }
            }
            else
            {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    private void bindSenderName(View view, Message2 message)
    {
        // Only incoming rows in group chats get a name; it starts as the first field of the
        // sender's resource and is replaced by the contact name when the contacts service knows
        // the peer number.
        if (isGroup && !message.isOutgoing())
        {
            TextView tv = (TextView) view.findViewById(R.id.display_name_tv);
            if (tv != null)
            {
                String name;
                if (isGroup)
                {
                    name = XmppUtils.getFirstField(org.jivesoftware.smack.util.StringUtils.parseResource(message.getStanza().getFrom()));
                }
                else
                {
                    name = "";
                }

                UserAddress address = activity.getContactsService().findContact(message.getPeerNumber());
                if (address != null)
                {
                    name = address.getName();
                    // A contact profile adds its profile name in brackets, e.g. a contact named A
                    // with profile B shows "A (B)".
                    if (address instanceof ContactProfile)
                    {
                        name += " (" + ((ContactProfile) address).getProfileName() + ")";
                    }
                }

                tv.setText(name);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the preview from cache entry fields: getLastName feeds the title, getPhone the
     * description, getPhotoUrl the site name, getFirstName the page kind, and getEmail the address
     * of the image or icon.
     */
    private void bindLinkPreview(View view, Message2 message)
    {
        CacheEntry conversation = message.getConversation();
        
        TextView opengraphTitle = (TextView) view.findViewById(R.id.title_tv);
        TextView opengraphDescription = (TextView) view.findViewById(R.id.abstract_tv);
        TextView opengraphSite = (TextView) view.findViewById(R.id.site_tv);
        final ImageView opengraphImage = (ImageView) view.findViewById(R.id.preview_og);
        final ImageView favicon = (ImageView) view.findViewById(R.id.icon_og);
        
        View line = (View) view.findViewById(R.id.message_og_line);
        // The separator is shown here because getLinkView hides it while the entry is incomplete.
        line.setVisibility(View.VISIBLE);
        LinearLayout metadata_ll = (LinearLayout) view.findViewById(R.id.message_og_container);
        final String url = conversation.getEmail();
        
        // retrieve title (title)
        if (!LinkUtils.isEmpty((CharSequence) conversation.getLastName()))
        {
            Spanned info = Html.fromHtml(conversation.getLastName());
            if (!LinkUtils.isEmpty(info))
            {
                opengraphTitle.setText(info.toString());
                opengraphTitle.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            opengraphTitle.setVisibility(View.GONE);
        }

        // retrieve description (description)
        if (!LinkUtils.isEmpty((CharSequence) conversation.getPhone()))
        {
            Spanned info = Html.fromHtml(conversation.getPhone());
            if (!LinkUtils.isEmpty(info))
            {
                opengraphDescription.setText(info);
                opengraphDescription.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            opengraphDescription.setVisibility(View.GONE);
        }

        // retrieve site name (website), falling back to the host of the first link in the message
        opengraphSite.setVisibility(View.GONE);
        // The fallback URL is lowercased before parsing, so the host shows in lower case; a
        // MalformedURLException hides the site view.
        if (conversation.getPhotoUrl() != null)
        {
            Spanned info = Html.fromHtml(conversation.getPhotoUrl());
            if (!LinkUtils.isEmpty(info))
            {
                opengraphSite.setText(info);
                opengraphSite.setVisibility(View.VISIBLE);
            }
            else
            {
                String myCustomUrl = LinkUtils.addHttpScheme(LinkUtils.firstUrl(message.getStanza().getBody()));

                try {
                    URL urlCompleto = new URL(myCustomUrl.toLowerCase());
                    opengraphSite.setText(urlCompleto.getHost());
                    opengraphSite.setVisibility(View.VISIBLE);
                } catch (MalformedURLException e) {
                    opengraphSite.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            String myCustomUrl = LinkUtils.addHttpScheme(LinkUtils.firstUrl(message.getStanza().getBody()));

            try {
                URL urlCompleto = new URL(myCustomUrl.toLowerCase());
                opengraphSite.setText(urlCompleto.getHost());
                opengraphSite.setVisibility(View.VISIBLE);
            } catch (MalformedURLException e) {
                opengraphSite.setVisibility(View.GONE);
            }
        }

        // No page kind: the large image is hidden, the description gets four lines, and the
        // address is tried as a small icon that becomes visible only after a successful load.
        if (LinkUtils.isEmpty((CharSequence) conversation.getFirstName()))
        {
        	opengraphImage.setVisibility(View.GONE);
        	opengraphDescription.setMaxLines(4);

            if (LinkUtils.isWebUrl(url))
            {
                Picasso.with(activity).load(url)
                        .resizeDimen(R.dimen.opengraph_icon_size, R.dimen.opengraph_icon_size)
                        .into(favicon, new com.squareup.picasso.Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                favicon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError()
                            {
                                Logger.log( logTag, "error loading " + url );
                                favicon.setVisibility(View.GONE);
                            }
                        });
            }
            else
            {
                favicon.setVisibility(View.GONE);
            }
            metadata_ll.setVisibility(View.VISIBLE);
        }
        else if (conversation.getFirstName().equals("article") || conversation.getFirstName().equals("blog") || (conversation.getFirstName().contains("video")))
        {
        	favicon.setVisibility(View.GONE);
        	opengraphImage.setVisibility(View.GONE);
        	if (conversation.getFirstName().equals("video"))
        		opengraphDescription.setMaxLines(5);
        	else
        		opengraphDescription.setMaxLines(7);

            if (LinkUtils.isWebUrl(url))
            {
            	// The image is made visible before loading so the animated placeholder shows; a
            	// failed load hides it again.
            	opengraphImage.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(url)
                        .resizeDimen(R.dimen.opengraph_preview_width, R.dimen.opengraph_preview_height)
                        .placeholder(R.drawable.loader_animimation)
                        .noFade()
                        .into(opengraphImage, new com.squareup.picasso.Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                            }

                            @Override
                            public void onError()
                            {
                            	Logger.log( logTag, "error loading " + url );
                            	opengraphImage.setVisibility(View.GONE);
                            }
                        });
            }
            else
            {
            	opengraphImage.setVisibility(View.GONE);
            }
            metadata_ll.setVisibility(View.VISIBLE);
        }
        else
        {
            // Any other kind is handled like a missing kind: icon only, four description lines.
            opengraphImage.setVisibility(View.GONE);
            favicon.setVisibility(View.GONE);
            opengraphDescription.setMaxLines(4);

            if (LinkUtils.isWebUrl(url))
            {
                Picasso.with(activity).load(url)
                        .resizeDimen(R.dimen.opengraph_icon_size, R.dimen.opengraph_icon_size)
                        .into(favicon, new com.squareup.picasso.Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                favicon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError()
                            {
                                Logger.log( logTag, "error loading " + url );
                                favicon.setVisibility(View.GONE);
                            }
                        });
            }
            else
            {
                favicon.setVisibility(View.GONE);
            }
            metadata_ll.setVisibility(View.VISIBLE);
        }
    }

    private void bindAvatar(View view, Message2 mm)
    {
        // Only incoming group rows get an avatar; the side checkbox is hidden and tapping the
        // avatar opens the sender's profile by peer number.
        if (isGroup && !mm.isOutgoing())
        {
            ImageView avatarCheckbox = (ImageView) view.findViewById(R.id.side_checkbox_iv);
            FrameLayout avatar = (FrameLayout) view.findViewById(R.id.side_avatar_fl);

            if (avatarCheckbox != null) avatarCheckbox.setVisibility(View.GONE);
            if (avatar != null)
            {
                final String peerNumber = mm.getPeerNumber();

                ImageView imageView = (ImageView) view.findViewById(R.id.avatar_iv);
                ImageView ivBadge = (ImageView) view.findViewById(R.id.ivBadge);
                
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PeerProfileActivity.startPeerProfile(activity, peerNumber, 0);
                    }
                });

                // The name falls back to the first field of the sender's resource when the sender
                // is in the local domain, and to an empty string otherwise.
                String name = "";
                if (XmppUtils.isLocalDomain(mm.getStanza().getFrom()))
                {
                    name = XmppUtils.getFirstField(org.jivesoftware.smack.util.StringUtils.parseResource(mm.getStanza().getFrom()));
                }
                String imageUrl = "";
                String fullName = "";
                UserAddress address = null;

                ContactsService contactsService = activity.getContactsService();
                if (contactsService != null)
                {
                    address = contactsService.findContact(peerNumber);
                }

                if (address != null)
                {
                    name = address.getName();
                    fullName = address.getName();
                    imageUrl = address.getAvatarUrl();
                    if (address instanceof ContactProfile)
                    {
                        name += " (" + ((ContactProfile) address).getProfileName() + ")";
                    }
                }

                // Contact profiles and peer numbers for which XmppUtils.isXPrefixed is true get an
                // overlay avatar without initials, built from the plain contact name; everyone
                // else gets the default builder with the display name.
                if (address instanceof ContactProfile)
                {
                    Drawable userimageoverlay = ResourcesCompat.getDrawable( context.getResources(), R.drawable.defaultavatar_thirdparty_contact, null );

                    new AvatarBuilder( activity )
                            .setFullName( peerNumber, fullName )
                            .setImageUrl( imageUrl )
                            .setFallbackUrl( "" )
                            .setShowInitials( false )
                            .setShowOverlay( true )
                            .setOverlay( userimageoverlay )
                            .setSizeResource( R.dimen.user_avatar_muc )
                            .loadInto( imageView );
                }
                else if (XmppUtils.isXPrefixed(peerNumber))
                {
                    Drawable userimageoverlay = ResourcesCompat.getDrawable( context.getResources(), R.drawable.defaultavatar_thirdparty_contact, null );

                    new AvatarBuilder( activity ).setFullName( peerNumber, fullName )
                            .setImageUrl( imageUrl )
                            .setFallbackUrl( "" )
                            .setShowInitials( false )
                            .setShowOverlay( true )
                            .setOverlay( userimageoverlay )
                            .setSizeResource( R.dimen.user_avatar_muc )
                            .loadInto( imageView );
                }
                else
                {
                    AvatarBuilder avatarLoader = new AvatarBuilder( activity )
                                    .setFullName( peerNumber, name )
                                    .setImageUrl( imageUrl )
                                    .setFallbackUrl( "" )
                                    .setSizeResource( R.dimen.user_avatar_muc );

                    avatarLoader.loadInto( imageView );
                }

                // The badge shows the profile's status image for contact profiles, with the
                // settings icon as placeholder or when the value is empty, the settings icon alone
                // for peers with isXPrefixed true, and is hidden otherwise.
                if (address instanceof ContactProfile)
                {
                    String smallAvatar = ((ContactProfile) address).getProfileStatus();

                    if (TextUtils.isEmpty(smallAvatar))
                    {
                        ivBadge.setImageResource(R.drawable.ic_action_settings);
                    }
                    else
                    {
                        Picasso.with( activity ).load( smallAvatar )
                                .placeholder(R.drawable.ic_action_settings)
                                .transform(new ViewUtils.CircleTransformation())
                                .into( ivBadge );
                    }
                    ivBadge.setVisibility(View.VISIBLE);
                }
                else if (XmppUtils.isXPrefixed(peerNumber))
                {
                    ivBadge.setImageResource(R.drawable.ic_action_settings);
                    ivBadge.setVisibility(View.VISIBLE);
                }
                else
                {
                    ivBadge.setVisibility(View.GONE);
                }

                avatar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each of the 19 codes from getItemViewType maps to one layout, inflated with the list as
     * parent but not attached, as adapter rows must be; an unknown code would return null.
     */
    private View inflateItemView(int position, ViewGroup parent)
    {
        View view = null;

        switch (getItemViewType(position))
        {
            case 0:
                view = inflater.inflate(R.layout.view_chat_item_sent, parent, false);
                break;

            case 1:
                view = inflater.inflate(R.layout.view_chat_item_received, parent, false);
                break;

            case 2:
                view = inflater.inflate(R.layout.view_chat_item_media_sent, parent, false);
                break;

            case 3:
                view = inflater.inflate(R.layout.view_chat_item_media_received, parent, false);
                break;
                
            case 4:
        		view = inflater.inflate(R.layout.view_chat_item_sound_sent, parent, false);
                break;
                
            case 5:
        		view = inflater.inflate(R.layout.view_chat_item_sound_received, parent, false);
                break;
                
            case 17:
                view = inflater.inflate(R.layout.view_chat_item_link_sent, parent, false);
                break;
                
            case 18:
                view = inflater.inflate(R.layout.view_chat_item_link_received, parent, false);
                break;
                
            case 8:
                view = inflater.inflate(R.layout.view_chat_item_contact_sent, parent, false);
                break;
                
            case 9:
                view = inflater.inflate(R.layout.view_chat_item_contact_received, parent, false);
                break;
                
            case 10:
                view = inflater.inflate(R.layout.view_chat_item_file_sent, parent, false);
                break;
                
            case 11:
                view = inflater.inflate(R.layout.view_chat_item_file_received, parent, false);
                break;
                
            case 6:
                view = inflater.inflate(R.layout.view_chat_item_sticker_sent, parent, false);
                break;

            case 7:
                view = inflater.inflate(R.layout.view_chat_item_sticker_received, parent, false);
                break;
                
            case 12:
                view = inflater.inflate(R.layout.view_chat_item_notification, parent, false);
                break;
                
            case 13:
                view = inflater.inflate(R.layout.view_chat_item_missed_call, parent, false);
                break;

            case 14:
                view = inflater.inflate(R.layout.view_chat_item_active_conf_call_notification, parent, false);
                break;

            case 15:
                view = inflater.inflate(R.layout.view_chat_item_payment, parent, false);
                break;

            case 16:
                view = inflater.inflate(R.layout.view_chat_item_failed_payment, parent, false);
                break;
                
            default:
                break;
        }

        return view;
    }
    
    private int getStatusIcon(Message2 message)
    {
    	int icon = 0;
    	
    	// A notified message shows the double check whatever its status; otherwise PENDING shows
    	// the wait icon, SENT a single check and FAILED the fail icon, the first two in an
    	// attachment variant. Any other status returns 0, which clears the end drawable.
    	if (message.isNotified())
    	{
    		icon = hasAttachment(message) ? R.drawable.msg_check2_attachments : R.drawable.msg_check2;
    	}
    	else
    	{
	    	switch (message.getStatus())
	    	{
		    	case PENDING:
		    		icon = hasAttachment(message) ? R.drawable.msg_wait_attachments : R.drawable.msg_wait;
		    		break;
		    		
		    	case SENT:
		    		icon = hasAttachment(message) ? R.drawable.msg_check_attachments : R.drawable.msg_check;
		    		break;

                case FAILED:
                    icon = R.drawable.msg_fail;
                    break;
	    	}
    	}
    	
    	return icon;
    }

    private boolean hasAttachment(Message2 message)
    {
    	// && binds tighter than ||, so POSITION always counts, and other types count only when
    	// they carry media and are not sticker, file or voice; e.g. a PICTURE with media is true
    	// and a VOICE with media is false.
    	boolean hasAttachment = message.hasMedia() 
    			&& !Message2.MessageType.STICKER.equals(message.getType()) 
    			&& !Message2.MessageType.FILE.equals(message.getType())
    			&& !Message2.MessageType.VOICE.equals( message.getType() )
    			|| Message2.MessageType.POSITION.equals(message.getType());
    	
    	return hasAttachment;
    }

    private int getMediaPlaceholder(Message2 message)
    {
        // Only sticker, picture, movie and position have placeholders, each by direction; other
        // types return 0.
        int res = 0;

        switch (message.getType())
        {
            case STICKER:
                res = message.isOutgoing() ? R.drawable.chat_media_placeholder_sticker_sent :
                        R.drawable.chat_media_placeholder_sticker_received;
                break;

            case PICTURE:
                res = message.isOutgoing() ? R.drawable.shape_media_sent_image_placeholder :
                        R.drawable.shape_media_received_image_placeholder;
                break;

            case MOVIE:
                res = message.isOutgoing() ? R.drawable.shape_media_sent_video_placeholder :
                        R.drawable.shape_media_received_video_placeholder;
                break;

            case POSITION:
                res = message.isOutgoing() ? R.drawable.chat_media_placeholder_location_sent :
                        R.drawable.chat_media_placeholder_location_received;
                break;
        }

        return res;
    }

    private long getItemTime(int position)
    {
        // The timestamp is cut to the start of its day, so all messages of one day share a header
        // id; a null item gives 0.
        long time = 0;

        Object item = getItem(position);
        if (item instanceof BaseStanza)
        {
            time = DateUtils.startOfDay(((BaseStanza) item).getTimestamp());
        }

        return time;
    }
    
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent)
    {
        // The header layout is inflated once per recycled header and its label refilled with the
        // localized date.
        if (view == null)
        {
            view = inflater.inflate(R.layout.view_chat_item_datetime_milestone, parent, false);
        }
        
        String text = DateUtils.formatLocalDate(activity, getItemTime(position));
        TextView tv = (TextView) view.findViewById(R.id.label);
        if (tv != null) tv.setText(text);

        return view;
    }

    @Override
    public long getHeaderId(int position)
    {
        // Adjacent rows with equal ids share one header, so the day start doubles as the header
        // id.
        return getItemTime(position);
    }

    
    ///////////////////////// VOICE HANDLING ///////////////////////////////////////////////////////

    private void playMessage(Message2 message)
    {
        // Uses the local attachment while its file still exists; a missing file drops the
        // attachment and falls back to resolveMediaUri, which may return null after queuing a
        // request that calls this method again on success.
        Uri uri = null;

        if (message.getAttachment() != null)
        {
            uri = message.getAttachment().main.uri;

            // check the file presence
            String filePath = MediaUtils.getFilePathFromUri( activity, uri );
            if (TextUtils.isEmpty( filePath ) || !(new File( filePath ).exists()))
            {
                // reset the attachment
                message.setAttachment( null );

                // if file doesn't exist anymore, request for the file
                uri = resolveMediaUri( message );
            }
        }
        else
        {
            uri = resolveMediaUri( message );
        }

        if (uri != null)
        {
            // Marks this message as current and refreshes the rows before playback starts, so the
            // chosen row leaves the plain play state.
            setPlayingMessageId(message.getPacketId());
            notifyDataSetChanged();

            startPlayback(uri);
        }
    }

    private void clearPlayingState()
    {
        // The reset goes through the handler, so the id change and refresh run on the handler's
        // thread whichever thread calls this.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setPlayingMessageId(null);
                notifyDataSetChanged();
            }
        });
    }

    private void startPlayback(Uri uri)
    {
        Logger.log(logTag, "play uri requested: " + uri);

        if (activity != null)
        {
            // A new player on the music stream is created for each playback; both runnables passed
            // to it reset the playing state.
            player = new RingtonePlayer(activity, AudioManager.STREAM_MUSIC, false, new Runnable()
            {
                @Override
                public void run()
                {
                    clearPlayingState();
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                    clearPlayingState();
                }
            });
            player.loadAndPrepare(uri);

            // A poll task starts at once so the rows follow preparation and progress.
            new PlaybackPollTask().execute();
        }
    }

    private void stopPlayback()
    {
        // The field keeps the stopped instance until the next startPlayback replaces it.
        if (player != null)
        {
            player.stop();
        }
    }

    /**
     * Shared by the voice rows, the click listener and the poll task; null until the first
     * playback.
     */
    private RingtonePlayer player;

    private Uri resolveMediaUri(final Message2 message)
    {
        // Returns the original file name from the transfer info as a uri when known; otherwise it
        // returns null at once and queues a file-info request to the server.
        Uri uri = null;

        if (message.getTransfer() != null)
        {
            Message2.FileInfo info = message.getTransfer().original;
            if (info != null)
            {
                uri = Uri.parse(info.name);
            }
        }
        else
        {
            Logger.log(logTag, "requesting rfd to server...");

            // The request carries the oob url, the user part of the peer JID and the packet id.
            final MessagingService.FileInfoRequest fileInfoRequest = new MessagingService.FileInfoRequest(
                    message.getOobUrl(), org.jivesoftware.smack.util.StringUtils.parseName(message.getPeerJid()), message.getPacketId() );
            OperationQueue.enqueueOn(MessagingService.trimCompleted(),
                    fileInfoRequest, handler, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JSONObject result = (JSONObject) fileInfoRequest.getResult();
                            if (result != null)
                            {
                                // On success the parsed transfer info is stored on the message, so
                                // the retry through playMessage takes the transfer branch above.
                                Message2.TransferInfo info = MediaParser.parseMessageAttachment( result );
                                message.setTransfer( info );

                                SqliteOperationHandler.SaveFileInfoOp operation = new SqliteOperationHandler.SaveFileInfoOp(
                                        message.getPacketId(), result.toString()
                                );
                                // The file info is saved with no handler or callbacks, so playback
                                // does not wait for the write.
                                OperationQueue.enqueueOn( SqliteOperationHandler.trimCompleted(), operation, null, null, null, 0L );

                                // let's call again the method
                                playMessage(message);
                            }
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On failure only the error code is logged; the playing id was never
                            // set, so no row changes.
                            Logger.log("INDOONA3", "Error on file info: " + (Integer) fileInfoRequest.getError());
                        }
                    }, 0L);
        }

        return uri;
    }

    /**
     * Ticks every 500 ms on a background thread and refreshes the list on the UI thread through
     * onProgressUpdate; the loop ends after the first update that finds no player, or one neither
     * playing nor preparing.
     */
    private class PlaybackPollTask extends AsyncTask<Void, Void, Void>
    {
        final long delayMs = 500;
        boolean polling = true;

        @Override
        protected Void doInBackground(Void... params)
        {
            while (polling)
            {
                try
                {
                    Thread.sleep(delayMs);
                }
                catch (InterruptedException ie)
                {
                }
                // The first refresh comes one delay after start; polling is written only in
                // onProgressUpdate, on the UI thread.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);

            if (player != null)
            {
                // Preparing counts as active, so polling continues through the time before
                // playback begins.
                polling = player.isPlaying() || player.isPreparing();
            }
            else
            {
                polling = false;
            }

            // Each tick rebinds the visible rows, which moves the progress bar and position text
            // of the playing row.
            notifyDataSetChanged();
        }
    }
}
