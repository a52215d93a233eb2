/*
 * Serializable model of one conversation row: text, flags, media paths, timestamps, ordering
 * numbers and participant ids, identified by its key. Setters fill it in groups and getters read
 * it back. The nested comparators and CollectionUtils predicates order and filter lists of
 * conversations by priority, sort index, title, flags, creation time and scale. Local media paths
 * are built on each call by prefixing the current sticker catalog version, so they change when
 * that version changes.
 */
package com.jalletec.indoona.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jalletec.indoona.core.analytics.StickerManager;
import com.jalletec.indoona.core.util.CollectionUtils;

public class Conversation implements Serializable {

    private String key;
    private String title;
    private String subtitle;
    private String preview;

    private boolean encrypted;
    private boolean deleted;
    private boolean favorite;
    private boolean notify;
    private boolean unread;
    private boolean hidden;
    private boolean archived;
    private boolean muted;

    private String avatarPath, thumbPath, fullPath, mediaPath;
    /**
     * Fraction set from a percent by setScalePercent. It stays 0 until then, and the filters below
     * test it against 0.
     */
    private float scale;
    private long createdAt;
    private long lastReadAt;
    private long lastMessageAt;
    /**
     * Both ordering values start at Integer.MAX_VALUE, so under the comparators below an entry
     * never assigned one sorts after every entry with a smaller value.
     */
    private int priority = Integer.MAX_VALUE;
    private int sortIndex = Integer.MAX_VALUE;

    /**
     * Protected so subclasses can reorder it directly. setParticipants and addParticipant write
     * into this same list object rather than replacing it.
     */
    protected ArrayList<String> participants = new ArrayList<String>();

    public Conversation(String key) {
        this.key = key;
    }

    public void setTitleInfo(String title, String subtitle, String preview) {
        this.title = title;
        this.subtitle = subtitle;
        this.preview = preview;
    }

    public void setPaths(String avatarPath, String thumbPath, String fullPath) {
        this.avatarPath = avatarPath;
        this.thumbPath = thumbPath;
        this.fullPath = fullPath;
    }

    public void setFlags(boolean encrypted, boolean deleted, boolean favorite, boolean notify, boolean unread) {
        this.encrypted = encrypted;
        this.deleted = deleted;
        this.favorite = favorite;
        this.notify = notify;
        this.unread = unread;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setScalePercent(int scale) {
        // Integer percent to fraction: 50 becomes 0.5 and 150 becomes 1.5. Dividing by the float
        // 100f avoids integer division, which would turn 50 into 0.
        float scaleFloat = scale / 100f;
        this.scale = scaleFloat;
    }

    public void setTimes(long lastReadAt, long lastMessageAt, long createdAt) {
        this.lastReadAt = lastReadAt;
        this.lastMessageAt = lastMessageAt;
        this.createdAt = createdAt;
    }

    public void addParticipant(String participant) {
        participants.add(participant);
    }

    public void setParticipants(List<String> participants) {
        // Clearing first replaces the old participants. The given list's elements are copied in,
        // so later changes to the caller's list do not show here. A null list throws
        // NullPointerException after the clear, leaving this list empty.
        this.participants.clear();
        this.participants.addAll(participants);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPreview() {
        return preview;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isMuted() {
        return muted;
    }

    public String getAvatarLocalPath() {
        // Prefixes the catalog version and a slash: a catalog version of 3 and an avatar path of
        // a.png give 3/a.png. An unset path is appended as the text null.
        return StickerManager.getInstance().getCatalogVersion()+"/"+avatarPath;
    }

    public String getThumbLocalPath() {
        return StickerManager.getInstance().getCatalogVersion()+"/"+thumbPath;
    }

    public String getFullLocalPath() {
        return StickerManager.getInstance().getCatalogVersion()+"/"+fullPath;
    }

    public String getMediaLocalPath() {
        return StickerManager.getInstance().getCatalogVersion()+"/"+mediaPath;
    }

    public float getScale() {
        return scale;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastMessageAt() {
        return lastMessageAt;
    }

    public int getPriority() {
        return priority;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Live list, so callers that change it change this conversation.
     */
    public ArrayList<String> getParticipants() {
        return participants;
    }

    public boolean equals(Object o) {
        // Equal only by key. A conversation with a null key equals nothing, not even itself, and
        // any non-Conversation gives false.
        return key != null && o != null && (o instanceof Conversation) ? key.equals(((Conversation) o).getKey()) : false;
    }
    
    @Override
    public int hashCode() {
        // Falls back to identity hashing for a null key, which stays consistent because such an
        // object equals nothing.
        return key != null ? key.hashCode() : super.hashCode();
    }

    public String toString() {
        // Gives the class name, title, key and flag codes, e.g.
        // com.jalletec.indoona.core.model.Conversation: Work (id: k1) Flags: En,Un,
        return String.format("%s: %s (id: %s) Flags: %s",
                Conversation.class.getCanonicalName(),
                getTitle(), getKey(), describeFlags());
    }

    public String describeFlags() {
        // Appends a code with a trailing comma for each set flag among the five from setFlags plus
        // hidden. Encrypted and unread give En,Un, and no flags give an empty string.
        String desc = "";
        desc += encrypted ? "En," : "";
        desc += deleted ? "De," : "";
        desc += favorite ? "Fe," : "";
        desc += notify ? "Ne," : "";
        desc += unread ? "Un," : "";
        desc += hidden ? "Do," : "";
        return desc;
    }


    /**
     * Raw Comparator, so any element that is not a Conversation throws ClassCastException on the
     * cast.
     */
    public static class PriorityComparator implements java.util.Comparator {
        public int compare(Object left, Object right) {
            return compareConversations((Conversation) left, (Conversation) right);
        }

        public int compareConversations(Conversation left, Conversation right) {
            // Subtraction gives the right sign only while the difference fits in an int, which
            // holds when both priorities are nonnegative. Priorities 2 and 5 give -3, so lower
            // values come first.
            return left.getPriority() - right.getPriority();
        }
    }

    public static class SortIndexComparator implements java.util.Comparator {
        public int compare(Object left, Object right) {
            return compareConversations((Conversation) left, (Conversation) right);
        }

        public int compareConversations(Conversation left, Conversation right) {
            // Same subtraction rule as PriorityComparator. Lower sort indexes come first, and
            // unset ones at Integer.MAX_VALUE come last as long as the others are nonnegative.
            return left.getSortIndex() - right.getSortIndex();
        }
    }

    public static class NameComparator implements java.util.Comparator {
        public int compare(Object left, Object right) {
            return compareConversations((Conversation) left, (Conversation) right);
        }

        public int compareConversations(Conversation left, Conversation right) {
            // Case-sensitive String ordering by character code. A null title on either side throws
            // NullPointerException.
            return left.getTitle().compareTo(right.getTitle());
        }
    }

    public static class VisibleActiveFilter implements CollectionUtils.Predicate<Conversation> {
        @Override
        public boolean test(Conversation conversation) {
            // Keeps conversations that are not hidden, not archived and already created (createdAt
            // not 0). An unread one passes only when its scale is above 0, so an unread
            // conversation whose scale was never set is dropped. A RecentsConversation never
            // passes because its isHidden always returns true.
            return conversation != null
                    && !conversation.isHidden()
                    && !conversation.isArchived()
                    && conversation.getCreatedAt() != 0
                    && (!conversation.isUnread() || conversation.getScale() > 0);
        }

    }

    public static class HiddenOrArchivedFilter implements CollectionUtils.Predicate<Conversation> {
        @Override
        public boolean test(Conversation conversation) {
            // Only the hidden and archived checks, with no creation or unread tests, so a
            // RecentsConversation always matches.
            return conversation != null  && (conversation.isHidden() || conversation.isArchived());
        }

    }

    public static class ProtectedFilter implements CollectionUtils.Predicate<Conversation> {
        @Override
        public boolean test(Conversation conversation) {
            // Requires a scale of 0 or less, then keeps encrypted or hidden conversations.
            return conversation != null && !(conversation.getScale() > 0) && (conversation.isEncrypted() || conversation.isHidden());
        }
    }

    public static class EncryptedFavoriteFilter implements CollectionUtils.Predicate<Conversation> {
        public boolean test(Conversation conversation) {
            // Requires a scale of 0 or less and both the encrypted and the favorite flag.
            return conversation != null && !(conversation.getScale() > 0) && conversation.isEncrypted() && conversation.isFavorite();
        }
    }

    public static class NotDeletedFilter implements CollectionUtils.Predicate<Conversation> {
        public boolean test(Conversation conversation) {
            // Keeps conversations with a scale of 0 or less that are not marked deleted.
            return conversation != null && !(conversation.getScale() > 0) && !conversation.isDeleted();
        }
    }
}
