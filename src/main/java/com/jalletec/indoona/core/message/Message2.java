/*
 * Wraps a Smack message stanza with the chat-level facts the app needs: a message kind, whether
 * the local user sent it, and mutable delivery, download, notification and transfer state kept
 * beside the stanza. Outgoing messages are built by the create* factories, which fill a new stanza
 * and attach the OOB, contact or geolocation extension matching the kind. Received or stored
 * stanzas come in through fromStanza, where detectType infers the kind from those same extensions.
 * The media, position and contact getters first check the kind and then read the extension back
 * from the stanza, and getDisplayText turns kind and direction into a localized summary line.
 */
package com.jalletec.indoona.core.message;

import android.net.Uri;
import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.e.extensions.ContactExtension;
import com.jalletec.indoona.core.e.extensions.Geolocation;
import com.jalletec.indoona.core.e.extensions.OobExtension;
import com.jalletec.indoona.core.model.DeviceContact;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.MediaUtils;
import com.jalletec.indoona.core.util.XmppUtils;

import org.jivesoftware.smack.util.StringUtils;

import java.io.Serializable;

public class Message2 extends BaseStanza
{
	public static enum MessageType
	{
		TEXT,
		PICTURE,
		MOVIE,
		SOUND,
		VOICE,
		POSITION,
		STICKER,
		CONTACT,
		FILE
	}
	
	public static enum MessageStatus
	{
		NONE,
		
		PENDING,
		
		@Deprecated
		PENDING_MEDIA,
		
		SENT,
		
		FAILED,
		
		@Deprecated
		FAILED_MEDIA;
	}
	
	public static enum DownloadState
	{
		NONE,
		DOWNLOADING,
		DOWNLOADED,
		FAILED;
	}
	
	/**
	 * outgoing is fixed at construction; type can change later when setTransfer rewrites the OOB
	 * extension.
	 */
	private final boolean outgoing;	private MessageType type;
	/**
	 * Both start at NONE; the outgoing factory constructors raise status to PENDING, while
	 * createTextMessage and fromStanza leave it at NONE.
	 */
	private DownloadState downloadState = DownloadState.NONE;	private MessageStatus status = MessageStatus.NONE;
	private boolean notified = false;
	/**
	 * Each setTransfer call clears attachment, so setting transfer info drops any local attachment
	 * set before it.
	 */
	private TransferInfo transfer;	private Attachment attachment;
	private CacheEntry conversation;
	private boolean resent = false;
	private boolean dismissed = false; 

	/**
	 * TEXT, POSITION and CONTACT return false; this gate also makes getOobUrl and getOobName
	 * return null for those kinds even if the stanza has an OOB extension.
	 */
	public boolean hasMedia()
	{
		switch (type)
		{
			case PICTURE:
			case MOVIE:
			case SOUND:
			case VOICE:
			case STICKER:
			case FILE:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isSingleParticipant()
	{
		// True only when the body holds exactly one URL: a body with two links, with none, or a
		// missing stanza all give false.
		return getStanza() != null && LinkUtils.containsUrl(getStanza().getBody()) && LinkUtils.extractUrls(getStanza().getBody()).size() == 1;
	}
	
	public String getOobUrl()
	{
		if (!hasMedia())
			return null;
		
		// The extension is read from the stanza on every call rather than cached, so a replacement
		// made by setTransfer is seen at once.
		org.jivesoftware.smack.packet.PacketExtension extension = getStanza().getExtension("x", "indoona:x:oob");
		if (extension == null || !(extension instanceof OobExtension))
			return null;
		
		return ((OobExtension) extension).getUrl();
	}
	
	public String getOobName()
	{
		if (!hasMedia())
			return null;
		
		org.jivesoftware.smack.packet.PacketExtension extension = getStanza().getExtension("x", "indoona:x:oob");
		if (extension == null || !(extension instanceof OobExtension))
			return null;
		
		return ((OobExtension) extension).getName();
	}

	public Geolocation getPosition()
	{
		// Returns null unless the kind is POSITION and the geoloc extension was parsed as
		// Geolocation; getContact follows the same pattern for CONTACT.
		if (!MessageType.POSITION.equals(type))
			return null;
		
		org.jivesoftware.smack.packet.PacketExtension extension = getStanza().getExtension("geoloc", "http://jabber.org/protocol/geoloc");
		if (extension == null || !(extension instanceof Geolocation))
			return null;
		
		return (Geolocation) extension;
	}
	
	public DeviceContact getContact()
	{
		if (!MessageType.CONTACT.equals(type))
			return null;
		
		org.jivesoftware.smack.packet.PacketExtension extension = getStanza().getExtension("contact", "indoona:x:contact");
		if (extension == null || !(extension instanceof ContactExtension))
			return null;
		
		return ((ContactExtension) extension).getContact();
	}

	/**
	 * Creates a text message with a generated packet ID.
	 * 
	 * @param from From field
	 * @param text Text body
	 * @return Message
	 */
	public static Message2 createTextMessage(final String from, final String text) {
		return new Message2(from, text);
	}

	/**
	 * Creates a new text message.
	 * 
	 * @param id XMPP packet ID
	 * @param from From field
	 * @param to To field
	 * @param text Text body
	 * @return Message
	 */
	public static Message2 createChatMessage(final String id, final String from, final String to, final String text) {
		return new Message2(id, from, to, text);
	}
	
	/**
	 * Creates a new sticker message; the URL is carried in the OOB extension.
	 */
	public static Message2 createStickerMessage(final String id, final String from, final String to, final String thumb, final String url) {
		return new Message2(id, from, to, thumb, url);
	}
	
	/**
	 * Creates a new attachment message.
	 * 
	 * @param id XMPP packet ID
	 * @param from From field
	 * @param to To field
	 * @param mime Media kind of the file to send
	 * @param file URI to file contents
	 * @param thumb URI to thumb contents
	 * @return Message
	 */
	public static Message2 createAttachmentMessage(final String id, final String from, final String to, final String mime, final Uri file, final Uri thumb) {
		return new Message2(id, from, to, mime, file, thumb);
	}
	
	public static Message2 createContactMessage(final String id, final String from, final String to, final ContactExtension ext) {
		return new Message2(id, from, to, ext);
	}
	
	public static Message2 createPositionMessage(final String id, final String from, final String to, double lon, double lat, String info) {
		return new Message2(id, from, to, lon, lat, info);
	}
	
	/**
	 * Creates an empty message.
	 */
	public static Message2 createEmptyMessage(final String id) {
		return new Message2(id, null, null, "");
	}
	
	/**
	 * Entry point for received or stored stanzas; null gives null, and anything else is wrapped
	 * with its direction and kind derived in the private constructor.
	 */
	public static Message2 fromStanza(final org.jivesoftware.smack.packet.Message stanza) {
		
		if (stanza == null) {
			return null;
		} else {
			return new Message2(stanza);
		}
	}
	
	public DownloadState getDownloadState()
	{
		return downloadState;
	}

	public void setStatus(MessageStatus status)
	{
		this.status = status;
	}
	
	public MessageStatus getStatus()
	{
		return status;
	}

	public boolean isFailed()
	{
		// Only FAILED counts; the deprecated FAILED_MEDIA value returns false here.
		return MessageStatus.FAILED.equals(status);
	}

	public boolean isOutgoing()
	{
		return outgoing;
	}

	public void setDownloadState(DownloadState downloadState)
	{
		this.downloadState = downloadState;
	}

	public boolean isNotified()
	{
		return notified;
	}

	public void setNotified(boolean value)
	{
		notified = value;
	}

	public boolean matchesSender(boolean includeNumber)
	{
		// For a local-domain sender the compared value is the second field of the from address's
		// resource; otherwise it is the bare address when includeNumber is true and the full from
		// address when false, and the match is a substring test against the local JID from
		// XmppUtils.
		final String sender = XmppUtils.getFullJid(!includeNumber, true);
		final String testee = XmppUtils.isLocalDomain(getStanza().getFrom()) ? XmppUtils.getSecondField(StringUtils.parseResource(getStanza().getFrom())) : 
			includeNumber ? StringUtils.parseBareAddress(getStanza().getFrom()) : getStanza().getFrom();
		
		return !TextUtils.isEmpty(sender) && sender.contains(testee);
	}
	
	public String getPeerJid()
	{
		// The peer is the recipient for outgoing messages and the sender for incoming ones,
		// reduced to a bare address.
		return StringUtils.parseBareAddress(outgoing ? getStanza().getTo() : getStanza().getFrom());
	}

	public String getPeerNumber()
	{
		// Reads the from address whatever the direction, while the domain test runs on getPeerJid;
		// local-domain peers yield the resource's second field, others the JID's node part.
		String peerJid = getStanza().getFrom();

		if (XmppUtils.isLocalDomain(getPeerJid()))
			return XmppUtils.getSecondField(StringUtils.parseResource(peerJid));
		else
			return StringUtils.parseName(peerJid);
	}
	
	public String getPeerPhone()
	{
		String peerJid = getStanza().getFrom();

		// Non-local peers have no phone value and get an empty string rather than null.
		if (XmppUtils.isLocalDomain(getPeerJid()))
			return XmppUtils.getFirstField(StringUtils.parseResource(peerJid));
		else
			return "";
	}

	public Attachment getAttachment()
	{
		return attachment;
	}
	
	public static class UriHolder implements Serializable
	{
		public Uri uri;
	}

	public static class Attachment
	{
		public UriHolder main;
		public UriHolder thumb;
		public String kind;
		public String localPath;

		public Attachment(final String mime, final Uri _main, final Uri _thumb)
		{
			kind = mime;
			main = new UriHolder();
			main.uri = _main;
			// localPath depends on the kind: for example "picture" gets getFileNameAsJpeg of the
			// main URI, while "voice" or "sticker" get an empty string (see getFilePath).
			localPath = getFilePath(mime, _main);
			thumb = new UriHolder();
			thumb.uri = _thumb;
		}
		
		public Attachment(final String mime, final String _main, final String _thumb)
		{
			kind = mime;
			main = new UriHolder();
			// An empty or null main string leaves main.uri and localPath null; the thumb holder is
			// always created and may likewise hold a null uri.
			if (!TextUtils.isEmpty(_main)) {
				main.uri = Uri.parse(_main);
				localPath = getFilePath(mime, Uri.parse(_main));
			}
			thumb = new UriHolder();
			if (!TextUtils.isEmpty(_thumb)) thumb.uri = Uri.parse(_thumb);
		}
	}

	public void setAttachment(Attachment attachment)
	{
		this.attachment = attachment;
	}
	
	public void setConversation(CacheEntry conversation) {
		this.conversation = conversation;
	}

	public void setTransfer(TransferInfo transfer) {
		// The one-argument form never touches the OOB extension; it only stores the info and
		// clears the attachment.
		setTransfer(transfer, false);
	}

	public TransferInfo getTransfer()
	{
		return transfer;
	}

	public CacheEntry getConversation()
	{
		return conversation;
	}
	
	/**
	 * Sets the transfer info and clears the attachment.
	 * @param info Transfer info.
	 * @param locked True to also replace the OOB extension from the info.
	 * @return True if the OOB extension was replaced.
	 */
	public boolean setTransfer(TransferInfo info, boolean locked)
	{
		transfer = info;
		attachment = null;
		
		// Unless locked is set and info, its original file info and the stanza are all present,
		// only the field updates above take effect and false is returned.
		if (!locked || info == null || info.original == null || getStanza() == null)
			return false;
		
		final String oob = getOobName();
		// Continues only when the current OOB name is file, movie, picture or sound, or when there
		// is none; getOobName is null for non-media kinds and stanzas without an OOB extension, so
		// those continue too.
		if (!"file".equals(oob) && !"movie".equals(oob) && !"picture".equals(oob) && !"sound".equals(oob) && 
			 oob != null)
		{
			return false;
		}
		
		final String url = info.url;
		
		// An empty URL returns false and keeps the existing extension.
		if (!TextUtils.isEmpty(url) && !url.equals(getOobName()))
		{
			// The old OOB extension is removed before the new one is added, and the kind is then
			// recomputed.
			org.jivesoftware.smack.packet.PacketExtension extension = getStanza().getExtension("x", "indoona:x:oob");
			if (extension instanceof OobExtension)
				getStanza().removeExtension((OobExtension) extension);
			
			OobExtension oobext = new OobExtension(url, "DUMMY");
			getStanza().addExtension(oobext);
			type = typeForMime(url);
			return true;
		}
		
		return false;
	}
	
	public boolean isResent()
	{
		return resent;
	}
	
	public void markResent()
	{
		resent = true;
	}
	
	public boolean isDismissed() {
		return dismissed;
	}
	
	public void dismiss() {
		this.dismissed = true;
	}

	private Message2(
			final org.jivesoftware.smack.packet.Message stanza) {
		
		super(stanza);
		
		final String from = stanza.getFrom();
		// Direction is derived, not read from the stanza: a local-domain sender is outgoing when
		// its address contains the second field of this connection's key, any other when its bare
		// address equals the local bare JID.
		if (XmppUtils.isLocalDomain(from)) {
			outgoing = from.contains(XmppUtils.getSecondField(XmppUtils.getConnectionKey(true)));
		} else {
			outgoing = StringUtils.parseBareAddress(from).equals(XmppUtils.getBareJid(true));
		}
		
		type = detectType(stanza);
	}

	private Message2(
			final String from, 
			final String text) {
		
		// Builds the stanza with a fresh random UUID as packet ID and no recipient; the message is
		// marked incoming and its status stays NONE.
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(XmppUtils.randomUuid());
			setFrom(from);
			setBody(text);
		}});
		
		type = MessageType.TEXT;
		outgoing = false;
	}

	private Message2(
			final String id, 
			final String from, 
			final String to, 
			final String text) {
		
		// Shared by createChatMessage and createEmptyMessage; the latter passes null from and to
		// and an empty body, yet still gets outgoing true and PENDING status.
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(id);
			setFrom(from);
			setTo(to);
			setBody(text);
		}});
		
		type = MessageType.TEXT;
		
		outgoing = true;
		notified = false;
		status = MessageStatus.PENDING;
	}
	
	private Message2(
			final String id, 
			final String from, 
			final String to, 
			final String sticker, 
			final String url) {
		
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(id);
			setFrom(from);
			setTo(to);
		}});
		
		OobExtension ext = new OobExtension("sticker", url);
		getStanza().addExtension(ext);
		// typeForMime("sticker") gives STICKER, so hasMedia is true and the OOB getters read this
		// extension.
		type = typeForMime("sticker");
		
		outgoing = true;
		notified = false;
		status = MessageStatus.PENDING;
	}

	private Message2(
			final String id, 
			final String from, 
			final String to, 
			final String mime, 
			final Uri _file,
			final Uri _thumb) {
		
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(id);
			setFrom(from);
			setTo(to);
		}});
		
		// The kind comes from the mime word, e.g. "movie" gives MOVIE and an unknown word gives
		// TEXT; no OOB extension is added here, and without a file URI no attachment is created.
		type = typeForMime(mime);
		if (_file != null)
			attachment = new Attachment(mime, _file, _thumb);
		
		outgoing = true;
		notified = false;
		status = MessageStatus.PENDING;
	}
	
	private Message2(
			final String id, 
			final String from, 
			final String to, 
			final ContactExtension ext) {
		
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(id);
			setFrom(from);
			setTo(to);
		}});
		
		getStanza().addExtension(ext);
		type = MessageType.CONTACT;
		
		outgoing = true;
		notified = false;
		status = MessageStatus.PENDING;
	}
	
	private Message2(
			final String id, 
			final String from, 
			final String to, 
			final double lon, 
			final double lat, 
			final String info) {
		
		super(new org.jivesoftware.smack.packet.Message() {{
			setPacketID(id);
			setFrom(from);
			setTo(to);
		}});
		
		// The factory takes longitude before latitude, but the extension is built latitude first;
		// both become decimal strings, e.g. 45.5 becomes "45.5".
		Geolocation ext = new Geolocation(String.valueOf(lat), String.valueOf(lon), info);
		getStanza().addExtension(ext);
		type = MessageType.POSITION;
		
		outgoing = true;
		notified = false;
		status = MessageStatus.PENDING;
	}
	
	private MessageType detectType(org.jivesoftware.smack.packet.Message stanza)
	{
		MessageType result = MessageType.TEXT;
		
		// Only one extension decides the kind, checked in the order OOB, contact, geolocation; a
		// stanza with none of them, or with an OOB name typeForMime does not know, is TEXT.
		org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "indoona:x:oob");
		if (extension != null && extension instanceof OobExtension)
			result = typeForMime(((OobExtension) extension).getName());
		else if ((extension = stanza.getExtension("contact", "indoona:x:contact")) != null && 
			extension instanceof ContactExtension)
			result = MessageType.CONTACT;
		else if ((extension = stanza.getExtension("geoloc", "http://jabber.org/protocol/geoloc")) != null && 
			extension instanceof Geolocation)
			result = MessageType.POSITION;
		
		return result;
	}
	
	private MessageType typeForMime(String mime)
	{
		// Matches exact lowercase words: "voice" gives VOICE, while "Picture" or null gives TEXT.
		if ("picture".equals(mime))
			return MessageType.PICTURE;
		else
		if ("movie".equals(mime))
			return MessageType.MOVIE;
		else
		if ("sound".equals(mime))
			return MessageType.SOUND;
		else
		if ("voice".equals(mime))
			return MessageType.VOICE;
		else
		if ("file".equals(mime))
			return MessageType.FILE;
		else
		if ("sticker".equals(mime))
			return MessageType.STICKER;

		return MessageType.TEXT;
	}
	
	/**
	 * Serializable record of one file's properties; TransferInfo holds one each for the original,
	 * thumb and preview.
	 */
	public static class FileInfo implements Serializable
	{
		public String mimeType;
		public String path;
		public int width;
		public int height;
		public int duration;
		public int thumbWidth;
		public int thumbHeight;
		public long size;
		public String name;
	}

	public static class TransferInfo implements Serializable
	{
		public String mimeType;
		public String url;
		public String localPath;
		public long length;
		public FileInfo original;
		public FileInfo thumb;
		public FileInfo preview;
		public String name;

		public TransferInfo(String name, String mimeType, String url, String localPath, long length, FileInfo original, FileInfo thumb, FileInfo preview)
		{
			this.name = name;
			this.mimeType = mimeType;
			this.url = url;
			this.localPath = localPath;
			this.length = length;
			this.original = original;
			this.thumb = thumb;
			this.preview = preview;
		}
	}
	
	public String getDisplayText(BaseActivity activity, boolean groupChat, boolean implicit)
	{
		String result = "";
		// A null activity yields an empty string before the kind is examined.
		if (activity == null)
			return result;

		switch (getType())
		{
			case PICTURE:
				result = formatText(activity, groupChat, implicit, R.string.m_pic, R.string.m_pic_out, R.string.gm_pic, R.string.m_pic_implicit);
				break;

			case MOVIE:
				result = formatText(activity, groupChat, implicit, R.string.m_mov, R.string.m_mov_out, R.string.gm_mov, R.string.m_mov_implicit);
				break;

			case SOUND:
				result = formatText(activity, groupChat, implicit, R.string.m_snd, R.string.m_snd_out, R.string.gm_snd, R.string.m_snd_implicit);
				break;

			case VOICE:
				result = formatText(activity, groupChat, implicit, R.string.m_voc, R.string.m_voc_out, R.string.gm_voc, R.string.m_voc_implicit);
				break;

			case STICKER:
				result = formatText(activity, groupChat, implicit, R.string.m_stk, R.string.m_stk_out, R.string.gm_stk, R.string.m_stk_implicit);
				break;
				
			case FILE:
				result = formatText(activity, groupChat, implicit, R.string.m_file, R.string.m_file_out, R.string.gm_file, R.string.m_file_implicit);
				break;
				
			case POSITION:
				result = formatText(activity, groupChat, implicit, R.string.m_loc, R.string.m_loc_out, R.string.gm_loc, R.string.m_loc_implicit);
				break;
			
			case CONTACT:
				result = formatText(activity, groupChat, implicit, R.string.m_cont, R.string.m_cont_out, R.string.gm_cont, R.string.m_cont_implicit);
				break;
				
			case TEXT:
				// Plain text is shown as the bare body in one-to-one chats; in group chats the
				// gm_text resource is formatted with the sender label and the body.
				result = groupChat ? activity.getString(R.string.gm_text, getSenderLabel(activity, groupChat), getStanza().getBody()) : getStanza().getBody();
				break;

			default:
				result = getStanza().getBody();
		}

		return result;
	}
	
	public String formatText(BaseActivity activity, boolean groupChat, boolean implicit, int personal, int outgoing, int group, int plain)
	{
		String result = "";
		if (activity == null)
			return result;
		
		// Direction wins over chat kind: an outgoing message always uses the outgoing resource,
		// even in a group. An incoming picture in a group uses gm_pic with the sender's name; in a
		// one-to-one chat it uses m_pic_implicit when implicit is set, otherwise m_pic.
		if (isOutgoing())
		{
			result = activity.getString(outgoing);
		}
		else
		if (groupChat)
		{
			result = activity.getString(group, getSenderLabel(activity, groupChat));
		}
		else
		if (implicit)
		{
			result = activity.getString(plain);
		}
		else
		{
			// groupChat is false in this branch, so getSenderLabel passes an empty string as the
			// format argument.
			result = activity.getString(personal, getSenderLabel(activity, groupChat));
		}
		
		return result;
	}
	
	private String getSenderLabel(BaseActivity activity, boolean groupChat)
	{
		if (!groupChat)
			return "";
		
		if (isOutgoing())
			return activity.getString(R.string.group_participant_myself);
		
		// Incoming group messages resolve the peer number and phone through the activity's contact
		// data to a display name.
		return activity.loadContactData(getPeerNumber(), getPeerPhone()).getDisplayName();
	}
	
	public MessageType getType() {
		return this.type;
	}
	
	private static String getFilePath(String mime, Uri uri)
	{
		// Maps each supported kind to a MediaUtils naming helper; "voice", "sticker" and any other
		// word give an empty path.
		if ("file".equals(mime))
			return MediaUtils.getFileName(uri);

		if ("picture".equals(mime))
			return MediaUtils.getFileNameAsJpeg(uri);

		if ("movie".equals(mime))
			return MediaUtils.getFileNameAsMp4(uri);

		if ("sound".equals(mime))
			return MediaUtils.getFileNameAsMp3(uri);
		
		return "";
	}
}
