/*
 * Models a device address-book contact: an id, name data held as a display name or as NameParts,
 * and a list of address entries. Methods that read or change the list lock on it. toKeyBytes sorts
 * the list in place to build a matching key from the addresses and, optionally, the names. The
 * contact and its entries are both Parcelable, and each Parcel constructor reads fields in the
 * order its writeToParcel writes them.
 */
package com.jalletec.indoona.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalletec.indoona.core.util.ContactsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A class for holding data regarding a contact from the local device.
 */
public class DeviceContact extends NamedItem implements Parcelable, Serializable {

    /**
     * Stays 0 for contacts built from names and entries. equals compares only this id, so all such
     * contacts are equal to each other.
     */
    private int id;
    /**
     * Set only through setPhotoId, and carried through the parcel.
     */
    private int sourceType;
    private String displayName;
    private String fallbackName;
    private NameParts nameParts;
    private ArrayList<DeviceContactEntry> entries = new ArrayList<DeviceContactEntry>();

    public DeviceContact(int id, String displayName){
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * The joined name is stored as the nickname, displayName stays null, and the given list is
     * kept as the entries list, so getName returns the joined name.
     */
    public DeviceContact(String name, String surname, ArrayList<DeviceContactEntry> entries){
        String displayName = ContactsUtils.joinNames(name, surname);
        this.nameParts = new NameParts(name, surname, displayName);
        this.entries = entries;
    }

    @Override
    public String getName(){
        // Prefers displayName, then the NameParts nickname, which may itself be null, and gives ""
        // when there are no NameParts.
        return (TextUtils.isEmpty(displayName)) ? (nameParts != null ? nameParts.getNickname() : "")  : displayName;
    }

    public String getFirstName(){
        return (nameParts != null) ? nameParts.getName() : "";
    }

    public String getSurname(){
        return (nameParts != null) ? nameParts.getSurname() : "";
    }

    public int getId() {
        return id;
    }

    public ArrayList<DeviceContactEntry> getEntries(){
        return entries;
    }

    /**
     * Returns false when an entry with an equal address already exists, so each address is added
     * only once through this method.
     */
    public boolean addEntry(DeviceContactEntry entry){
        synchronized (entries){
            for(DeviceContactEntry e : entries)
                if (e.getAddress().equals(entry.getAddress()))
                    return false;

            entries.add(entry);
            return true;
        }
    }

    public boolean hasVisibleEntry(){
        synchronized (entries){
            for(DeviceContactEntry e : entries)
                if (e.isEnabled())
                    return true;

            return false;
        }
    }

    public ArrayList<DeviceContactEntry> getVisibleEntries(){
        ArrayList<DeviceContactEntry> res = new ArrayList<>();
        synchronized (entries){
            for(DeviceContactEntry e : entries)
                if (e.isEnabled())
                    res.add(e);

        }
        return res;
    }

    /**
     * True for an empty list, because no entry is there to clear the flag.
     */
    public boolean allDefault(){
        boolean all = true;
        synchronized (entries){
            for(DeviceContactEntry e : entries)
                all = all & e.isDefault();
        }
        return all;
    }

    public void setNameParts(NameParts nameParts) {
        this.nameParts = nameParts;
    }

    public void setPhotoId(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    /**
     * A name "N" gives "N", and no name but a surname "S" gives "". With neither, displayName is
     * used, else fallbackName, which may be null.
     */
    public String getTitle() {
        //If we have any name, let's show it!
        if (nameParts != null && !TextUtils.isEmpty(nameParts.name)) {
            return nameParts.name;
        //If we only have a surname, the title stays empty.
        } else if(getSurnameOrNull() != null && !TextUtils.isEmpty(getSurnameOrNull())) {
            return "";
        //Otherwise the display name, or the fallback one.
        } else if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        } else {
            return fallbackName;
        }
    }

    public String getSurnameOrNull() {
        return nameParts != null ? nameParts.surname : null;
    }

    /**
     * This method allows to obtain a byte array, representing a key for the contact matching.<br/>
     * See inner class: {@link com.jalletec.indoona.core.model.DeviceContact.EntryAddressComparator}
     * @param onlyEntries - if true all information in the contact relative to the entries address will be used
     *                      for the key, otherwise the key will be built including all available information.
     * @return byte array.
     */
    public byte[] toKeyBytes(boolean onlyEntries){
        String key = "";
        synchronized (entries) {
            // Sorting changes the shared list itself, so the order returned by getEntries changes
            // after this call.
            Collections.sort(entries, new EntryAddressComparator());
            for (DeviceContactEntry e : entries) {
                // Addresses are joined with no separator: entries "+2" and "+1" sort and give
                // "+1+2".
                key += e.address;
            }
        }
        // With onlyEntries false, the title and surname are appended, so contacts with equal
        // addresses but different names get different keys.
        if(!onlyEntries) {
            if (!TextUtils.isEmpty(getTitle()))
                key += getTitle();

            if (!TextUtils.isEmpty(getSurnameOrNull()))
                key += getSurnameOrNull();
        }
        // An empty key gives null instead of an empty array. The bytes use the platform default
        // charset.
        return key.length() > 0 ? key.getBytes() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(DeviceContact.class.getCanonicalName()).append(".");
        sb.append(" id: ").append(getId());
        sb.append(", ").append(getName()).append(" (n: ").append(getFirstName()).append(", sn: ").append(getSurname()).append(")");
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DeviceContact && id == ((DeviceContact) o).getId());
    }

    public static final Parcelable.Creator<DeviceContact> CREATOR = new Parcelable.Creator<DeviceContact>() {
        @Override
        public DeviceContact createFromParcel(Parcel in) {
            return new DeviceContact(in);
        }

        @Override
        public DeviceContact[] newArray(int size) {
            return new DeviceContact[size];
        }
    };

    /**
     * The three name strings are read as nickname, surname, name to match writeToParcel, and
     * NameParts.create gives null when all three are empty.
     */
    private DeviceContact(Parcel in) {
        id = in.readInt();
        sourceType = in.readInt();
        displayName = in.readString();
        fallbackName = in.readString();
        String nickname = in.readString();
        String surname = in.readString();
        String name = in.readString();
        nameParts = NameParts.create(name, surname, nickname);

        synchronized (entries) {
            entries = new ArrayList<DeviceContactEntry>();
            // Entries are read with this class's loader, through DeviceContactEntry.CREATOR.
            in.readList(entries, getClass().getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sourceType);
        dest.writeString(displayName);
        dest.writeString(fallbackName);
        // Without NameParts, three nulls are written so the reader's field order still lines up.
        String nickname = null;
        String surname = null;
        String name = null;
        if (nameParts != null){
            nickname = nameParts.getNickname();
            surname = nameParts.getSurname();
            name = nameParts.getName();
        }
        dest.writeString(nickname);
        dest.writeString(surname);
        dest.writeString(name);
        dest.writeList(entries);
    }

    /**
     * Immutable name triple. create is the only public factory and returns null rather than an
     * instance with all three parts empty.
     */
    public static class NameParts implements Serializable {
        private final String name;
        private final String surname;
        private final String nickname;

        public static NameParts create(String name, String surname, String nickname){
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(surname) && TextUtils.isEmpty(nickname))
                return null;
            else
                return new NameParts(name, surname, nickname);
        }

        private NameParts(String name, String surname, String nickname){
            this.name = name;
            this.surname = surname;
            this.nickname = nickname;
        }

        public String getName(){
            return name;
        }

        public String getSurname(){
            return surname;
        }

        public String getNickname(){
            return nickname;
        }
    }

    public static class DeviceContactEntry implements Parcelable, Serializable {
        private int type;
        private String address;
        private String label;
        private boolean enabled = true;
        private boolean defaultFlag = false;

        public static final Parcelable.Creator<DeviceContactEntry> CREATOR = new Parcelable.Creator<DeviceContactEntry>() {
            @Override
            public DeviceContactEntry createFromParcel(Parcel parcel) {
                return new DeviceContactEntry(parcel);
            }

            @Override
            public DeviceContactEntry[] newArray(int i) {
                return new DeviceContactEntry[i];
            }
        };

        /**
         * The default flag is not part of the parcel, so an entry read here has it false.
         */
        private DeviceContactEntry(Parcel in) {
            type = in.readInt();
            address = in.readString();
            label = in.readString();
            // The enabled flag is carried as one byte, 1 for true.
            enabled = (in.readByte() != 0 );
        }

        public DeviceContactEntry(String address, int type, String label){
            this.address = address;
            this.type = type;
            this.label = label;
        }

        public String getAddress(){
            return address;
        }

        public String getLabel(){
            return label;
        }

        public boolean isEnabled(){
            return enabled;
        }

        public void setEnabled(boolean value){
            enabled = value;
        }

        public boolean isDefault() {
            return defaultFlag;
        }

        public void setDefault(boolean aDefault) {
            this.defaultFlag = aDefault;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(address);
            dest.writeString(label);
            dest.writeByte((byte) (enabled ? 1 : 0));
        }

    }

    /**
     * Orders contacts by getName, ignoring case; a null name on either side counts as equal.
     * Arguments that are not DeviceContact throw ClassCastException.
     */
    public static class ContactNameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNames((DeviceContact)lhs, (DeviceContact)rhs);
        }

        public int compareNames(DeviceContact lhs, DeviceContact rhs) {
            return lhs.getName() != null && rhs.getName() != null
                    ? lhs.getName().compareToIgnoreCase(rhs.getName())
                    : 0;
        }
    }

    /**
     * Orders entries by address, case-sensitive, as toKeyBytes needs. A null address on either
     * side counts as equal.
     */
    public static class EntryAddressComparator implements Comparator{
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAddresses((DeviceContactEntry) lhs, (DeviceContactEntry) rhs);
        }

        public int compareAddresses(DeviceContactEntry lhs, DeviceContactEntry rhs) {
            return lhs.getAddress() != null && rhs.getAddress() != null
                    ? lhs.getAddress().compareTo(rhs.getAddress())
                    : 0;
        }
    }
}
