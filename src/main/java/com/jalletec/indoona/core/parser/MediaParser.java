/*
 * Parses media payloads: sticker packs into Conversation objects, chat block entries into Setting
 * objects, and file listings into TransferInfo records built from FileInfo parts. parseFileList
 * calls parseMessageAttachment per file, which calls parseMediaInfo for the file, preview and
 * playable variants. Required fields are read with get* so a missing one drops the whole item,
 * while optional fields sit in their own try blocks and fall back to null, zero or the field
 * default. putSticker is the one method that changes its input.
 */
package com.jalletec.indoona.core.parser;

import com.jalletec.indoona.core.message.Message2.FileInfo;
import com.jalletec.indoona.core.message.Message2.TransferInfo;
import com.jalletec.indoona.core.model.Conversation;
import com.jalletec.indoona.core.model.Setting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaParser {

    public static final String getStorage(JSONObject jdata) {
        String stg = null;
        try {
            stg = jdata.getString("storage");
        } catch (JSONException e) {
        }
        return stg;
    }

    /**
     * Catching Exception also covers a null jdata, so a missing key, a non-numeric value or a null
     * source all give 0.
     */
    public static final long getModifiedAt(JSONObject jdata) {
        long modifiedAt = 0;
        try {
            modifiedAt = jdata.getLong("modified_at");
        } catch (Exception e) {
        }
        return modifiedAt;
    }

    /**
     * Returns null, not an empty list, when "stickers" is missing, when any JSONException escapes,
     * and when the stickers object has no keys, since names() is null then. A sticker that
     * parseSticker rejects is skipped without failing the rest.
     */
    public static final List<Conversation> parseStickers(JSONObject jdata) {

        try {
            JSONObject stickers = jdata.getJSONObject("stickers");
            JSONArray names = stickers.names();
            if (names != null) {
                List<Conversation> rta = new ArrayList<Conversation>();
                for (int i = 0; i < names.length(); i++) {
                    String id = names.getString(i);
                    Conversation conv = parseSticker(id, stickers.getJSONObject(id));
                    if (conv != null) {
                        rta.add(conv);
                    }
                }
                return rta;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keys read with get* are required, and any one missing discards the sticker by returning
     * null; "uninstalled", "position", "purchased", "archive" and "ids" are optional and default
     * to false, 0, 0, unset and no participants. "price" is stored through setScalePercent.
     */
    public static final Conversation parseSticker(String id, JSONObject js) {
        Conversation sticker = new Conversation(id);
        try {

            sticker.setTitleInfo(js.getString("name"), js.getString("description"), js.getString("copy"));
            sticker.setFlags(js.getBoolean("enabled"), js.getBoolean("default"), js.getBoolean("featured"),
                    js.getBoolean("new"), js.has("uninstalled") ? js.getBoolean("uninstalled") : false);
            sticker.setPriority(js.has("position") ? js.getInt("position") : 0);
            sticker.setScalePercent(js.getInt("price"));
            sticker.setTimes(js.getLong("created_at"), js.getLong("modified_at"),
                    js.has("purchased") ? js.getLong("purchased") : 0);
            sticker.setPaths(js.getString("tabimage"), js.getString("cover"), js.getString("display"));
            if (js.has("archive")) {
                sticker.setMediaPath(js.getString("archive"));
            }
            if (js.has("ids")) {
                JSONArray ids = js.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    sticker.addParticipant(ids.getString(i));
                }
            }

        } catch (JSONException e) {
            sticker = null;
        }
        return sticker;
    }

    /**
     * Adds or replaces the sticker under id inside inData's "stickers" object in place and returns
     * that same inData; without a "stickers" object the data comes back unchanged after a printed
     * trace.
     */
    public static JSONObject putSticker(String id, JSONObject sticker, JSONObject inData) {
        try {
            inData.getJSONObject("stickers").put(id, sticker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inData;
    }

    /**
     * Example: {"chat_xid":"c1","blocked":false,"time_left":30} yields Setting("c1", true, 30),
     * because the presence of "time_left" forces blocked to true; without it blocked defaults to
     * false and timeleft to 0. An item missing "chat_xid" ends the loop, keeping the settings
     * added before it, and a missing section gives an empty list.
     */
    public static List<Setting> parseChatBlocks(JSONObject json, String section) {
        List<Setting> rta = new ArrayList<Setting>();
        try {
            JSONArray array = json.getJSONArray(section);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String xid = item.getString("chat_xid");
                boolean blocked = item.has("blocked") ? item.getBoolean("blocked") : false;
                int timeleft = 0;
                if (item.has("time_left")) {
                    timeleft = item.getInt("time_left");
                    blocked = true;
                }
                rta.add(new Setting(xid, blocked, timeleft));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rta;
    }

    // Returns null when there are no files to list.
    public static final List<TransferInfo> parseFileList(JSONObject jdata) {
        List<TransferInfo> files = null;
        try {
            if (jdata != null) {
                // total_count is read as a string and parsed; the loop runs to this count rather
                // than to the array length, so a count of 3 with only 2 files throws on the third
                // and the method returns null for the whole list. An attachment lacking id or type
                // is added as a null element.
                int total = Integer.parseInt(jdata.getString("total_count"));

                if (total > 0) {
                    files = new ArrayList<TransferInfo>();
                    JSONArray jsonfiles = jdata.getJSONArray("files");
                    for (int i = 0; i < total; i++) {
                        files.add(parseMessageAttachment(jsonfiles.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return files;
    }

    /**
     * "id" and "type" are required and give null when missing; every other part falls back on its
     * own without affecting the rest.
     */
    public static final TransferInfo parseMessageAttachment(JSONObject fileJson) {
        String id = null, type = null, fileName, messageId;
        long messageTime;
        FileInfo file, preview, playable;
        try {
            id = fileJson.getString("id");
            type = fileJson.getString("type");
            fileName = messageId = null;
            messageTime = 0;

            // message_id and message_time share one try: when message_id is missing the time is
            // never read and stays 0, while a present message_id with no time keeps the id and
            // leaves the time 0.
            try {
                messageId = fileJson.getString("message_id");
                messageTime = fileJson.getLong("message_time");
            } catch (Exception e) {
            }

            try {
                fileName = fileJson.getString("name");
            } catch (Exception e) {
                fileName = null;
            }

            try {
                file = parseMediaInfo(fileJson.getJSONObject("file"));
            } catch (Exception e) {
                file = null;
            }

            try {
                preview = parseMediaInfo(fileJson.getJSONObject("preview"));
            } catch (Exception e) {
                preview = null;
            }

            try {
                playable = parseMediaInfo(fileJson.getJSONObject("playable"));
            } catch (Exception e) {
                playable = null;
            }

            return new TransferInfo(id, messageId, type, fileName, messageTime, file, preview, playable);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "url" and "mime_type" are required, and a null jfile also fails here, so both return null.
     * The url is stored in the name field; every later field is optional and keeps the FileInfo
     * default when absent.
     */
    public static final FileInfo parseMediaInfo(JSONObject jfile) {
        String url;
        FileInfo newInfo;
        try {
            url = jfile.getString("url");
            newInfo = new FileInfo();
            newInfo.name = url;
            newInfo.mimeType = jfile.getString("mime_type");
        } catch (Exception e) {
            return null;
        }

        try {
            newInfo.size = jfile.getLong("size");
        } catch (Exception e) {
        }

        try {
            newInfo.duration = jfile.getInt("duration");
        } catch (Exception e) {
        }

        // width and height share a try, so a width without a height still sets width.
        try {
            newInfo.width = jfile.getInt("width");
            newInfo.height = jfile.getInt("height");
        } catch (Exception e) {
        }

        // "channels" and "bps" go into thumbWidth and thumbHeight, and "maker" into path.
        try {
            newInfo.thumbWidth = jfile.getInt("channels");
        } catch (Exception e) {
        }

        try {
            newInfo.thumbHeight = jfile.getInt("bps");
        } catch (Exception e) {
        }

        try {
            newInfo.path = jfile.getString("maker");
        } catch (Exception e) {
        }

        return newInfo;
    }
}
