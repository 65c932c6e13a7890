/*
 * Writes every bookmarked item from the current database to a JSON file and reads such a file back
 * into the database. exportToFile builds {"mark": [ ... ]} with one object per item and overwrites
 * the file at filePath, while importFromFile parses that same shape and saves each entry in turn.
 * The key names on both sides must stay identical, or older backup files stop importing. Both
 * methods print the stack trace and return false on an I/O or JSON error, and return true
 * otherwise.
 */
package net.r401.ss2ch.viewer.mark;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ブックマークリストのバックアップと復元を JSON 形式で行う
 */
public class BackupV3
{
    protected static final String TAG = "BackupV3";
    private Context context;
    private String filePath;

    public BackupV3(Context context, String filePath)
    {
        this.context = context;
        this.filePath = filePath;
    }

    public boolean exportToFile()
    {
        // If no items are marked, the loop below is skipped and the file holds {"mark":[]}, which
        // imports as zero items.
        ItemList list = DatabaseHelper.getInstance(context).queryMarked();

        JSONObject root = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try
        {
            for (Item item : list.items)
            {
                JSONObject json = new JSONObject();
                json.put("id", item.itemId);
                json.put("name", item.title);
                json.put("date", item.date);
                // The type is stored as its key string, and importFromFile turns it back into a
                // type with ListType.fromKey.
                json.put("type", item.type.getKey());
                json.put("tid", item.tagId);
                json.put("tname", item.tagName);
                json.put("sid", item.siteId);
                json.put("sname", item.siteName);

                json.put("aid", item.authorId);
                json.put("aname", item.authorName);

                // Several keys differ from field names: access_date holds updatedAt, asort holds
                // layout, aorder holds viewMode. Renaming a key here or in importFromFile breaks
                // files already written.
                json.put("access_date", item.updatedAt);
                json.put("asort", item.layout);
                json.put("aorder", item.viewMode);

                json.put("page", item.page);
                json.put("mark", item.mark);
                json.put("read", item.read);
                json.put("line", item.line);
                json.put("search", item.filter);

                jsonArray.put(json);
            }
        
            root.put("mark", jsonArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            File file = new File(filePath);
            // FileWriter without an append flag truncates any existing file, so each export
            // replaces the previous backup; this writer and the read in importFromFile both use
            // the platform default charset.
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter pw = new PrintWriter(bw);
            pw.write(root.toString());
            // Closing the PrintWriter flushes the buffered text to the file; without it the file
            // may be left empty or cut short.
            pw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean importFromFile()
    {
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        try
        {
            File file = new File(filePath);
            InputStream is = new FileInputStream(file);
            // The buffer is sized from available() and filled by one read call before the bytes
            // are turned into a string.
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            String contents = new String(data);

            JSONObject root = new JSONObject(contents);
            // A file without a "mark" array makes getJSONArray throw, so nothing is imported and
            // false is returned.
            JSONArray jsonArray = root.getJSONArray("mark");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject json = jsonArray.getJSONObject(i);

                Item item = new Item();

                // Each get call throws JSONException when its key is missing or has the wrong
                // type, which ends the loop at this entry; entries saved in earlier passes stay in
                // the database.
                item.itemId = json.getInt("id");
                item.title = json.getString("name");
                item.date = json.getLong("date");
                item.type = ListType.fromKey(json.getString("type"));
                item.tagId = json.getInt("tid");
                item.tagName = json.getString("tname");
                item.siteId = json.getInt("sid");
                item.siteName = json.getString("sname");

                item.authorId = json.getInt("aid");
                item.authorName = json.getString("aname");

                item.updatedAt = json.getLong("access_date");
                item.layout = json.getString("asort");
                item.viewMode = json.getString("aorder");

                item.page = json.getInt("page");
                item.mark = json.getInt("mark");
                item.read = json.getBoolean("read");
                item.line = json.getInt("line");
                item.filter = json.getString("search");

                Logger.info(TAG, "NAME:" + item.title);
                // Each entry is saved as soon as it is parsed, not after the whole file has been
                // checked.
                db.saveItem(item, Boolean.TRUE);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
