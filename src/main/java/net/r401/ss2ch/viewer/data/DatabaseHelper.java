/*
 * Stores and reads a viewer's local SQLite history. A cache table holds list items keyed by item
 * id, type, sort, order, page and search text, and author and tag tables each have their own
 * autoincrement jid key. getInstance creates one shared instance, which holds a writable and a
 * readable handle for all calls. Each save first looks up the row's jid, then inserts or updates
 * by it, and looks the jid up again to return it; the mark, read-state and line helpers build on
 * saveItem and then patch single columns. History and marked lists page through the cache table
 * sixty rows at a time, and deleteExpired prunes old read rows.
 */
package net.r401.ss2ch.viewer.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.data.model.BIConverter;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.data.model.Tag;

/**
 * Suppresses the lint warning raised by String.format calls that use the default locale.
 */
@SuppressLint("DefaultLocale")
public class DatabaseHelper extends SQLiteOpenHelper {

	protected static final String TAG = DatabaseHelper.class.getSimpleName();
	
	/**
	 * Created lazily by getInstance; once set, it is reused for every later call, whatever Context
	 * is passed.
	 */
	static private DatabaseHelper instance;
	
    /**
     * Projection for cache reads. loadItem, queryMarked and queryHistory read by position, so
     * index 0 is jid, 16 is mark0, 20 is read, 21 is line and 22 is search; reordering this array
     * shifts every getX index. last_url is absent, so getLastUrl uses its own projection.
     */
    static private final String[] cacheColumns 
                        = {"jid", "id", "name", "type", "date", "tag_id", "tag_name", "site_id",
                                  "site_name", "author_id", "author_name",
                                  "hash", "access_date", "asort", "aorder", "page",
                                  "mark0", "mark1", "mark2", "mark3", "read", "line", "search", "updated_at"};
    /**
     * Positions here match getAuthors: 0 jid, 1 id, 2 name, 3 uid, 4 type.
     */
    static private final String[] authorColumns = {"jid", "id", "name", "uid", "type"};
    static private final String[] tagColumns = {"jid", "id", "name"};

	/**
	 * Returns a new Item filled from the cache row that matches item on the six key columns; when
	 * no row matches, the returned Item keeps whatever a fresh Item holds.
	 */
	public Item loadItem(Item item, Boolean isDirty) {

        String whereClause  = "id = ? AND type = ? AND asort = ? AND aorder = ? AND page = ? AND search = ?";
		String[] whereArgs  = {String.valueOf(item.itemId), item.type.getKey(), item.layout, item.viewMode, String.valueOf(item.page), item.filter};
		Cursor cursor = readDb.query("cache", cacheColumns, whereClause, whereArgs, null, null, null);	
		Boolean  ret = cursor.moveToFirst();

		Item stored = new Item();
		if(ret) {
			stored.itemId = cursor.getInt(1);
			stored.title = cursor.getString(2);
	        stored.type = ListType.fromKey(cursor.getString(3));
			
	        stored.date = cursor.getLong(4);
	        stored.tagId = cursor.getInt(5);
	        stored.tagName = cursor.getString(6);
	        stored.siteId = cursor.getInt(7);
	        
	        stored.siteName = cursor.getString(8);
	        stored.authorId = cursor.getInt(9);
	        stored.authorName = cursor.getString(10);
	        stored.hash = cursor.getString(11);
	        // Position 12 is access_date, so updatedAt carries the last access time written by
	        // updateAccess, not the updated_at column.
	        stored.updatedAt = cursor.getLong(12);

	        stored.layout = cursor.getString(13);
	        stored.viewMode = cursor.getString(14);
	        stored.page = cursor.getInt(15);

	        stored.mark = cursor.getInt(16);
	        // read is stored as 0 or 1; any other stored value reads as false.
	        stored.read = cursor.getInt(20) == 1;
	        stored.line = cursor.getInt(21);
	        stored.filter = cursor.getString(22);	        
		}
        cursor.close();

        // 改めて既読判定する
        if(isDirty && item.type == ListType.ARCHIVE) {
        	// isRead searches all read cache rows by hash or title, so an archive item can count
        	// as read even when its own row is missing or unread.
        	stored.read = this.isRead(item);
        }
        
		return stored;
	}
	
    /**
     * Returns the jid of the cache row matching the same six-column key as loadItem, or 0 when
     * none exists; SQLite autoincrement keys start at 1, so 0 never names a real row.
     */
    public int findItemJid(Item item) {
        String where  = "id = ? AND type = ? AND asort = ? AND aorder = ? AND page = ? AND search = ?";
        String[] args = {String.valueOf(item.itemId), item.type.getKey(), item.layout, item.viewMode, String.valueOf(item.page), item.filter};
        Cursor c = readDb.query("cache", cacheColumns, where, args, null, null, null);
        
        int result = 0;
        if(c.moveToFirst()) {
        	result = c.getInt(0);
        }
        c.close();
        return result;
    }    
	
	/**
	 * Version 22 drives onCreate for a new file and onUpgrade for older ones; both handles are
	 * opened here so every method can use them without further setup.
	 */
	private DatabaseHelper(Context context) {
		super(context, "history2.db", null, 22);
		this.writeDb = getWritableDatabase();
		this.readDb  = getReadableDatabase();
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }	
	
	/**
	 * Collects the uid column (position 3) of author rows with type 1, while getAuthorIds reads
	 * the numeric id of type 0 rows.
	 */
	public Set<String> getAuthorNames() {
        Set<String> ids = new HashSet<String>();
        String sql  = "type = 1";
        String[] values = {};
        Cursor cursor = readDb.query("author", authorColumns, sql, values, null, null, "", null);
        Boolean forward = cursor.moveToFirst();
        while(forward) {
        	ids.add(cursor.getString(3));
        	forward = cursor.moveToNext();
        }
        cursor.close();
        return ids;		
	}
	
  public Set<Integer> getAuthorIds() {
	  Set<Integer> ids = new HashSet<Integer>();
	  String sql  = "type = 0";
	  String[] values = {};
	  Cursor cursor = readDb.query("author", authorColumns, sql, values, null, null, "", null);
	  Boolean forward = cursor.moveToFirst();
	  while(forward) {
		  ids.add(cursor.getInt(1));
		  forward = cursor.moveToNext();
	  }
	  cursor.close();
	  return ids;		
  }	
	
  /**
   * Returns every author row, ordered by type, then name, then uid.
   */
  public ArrayList<Author> getAuthors() {
      String sql  = "";
      String[] values = {};
      Cursor cursor = readDb.query("author", authorColumns, sql, values, null, null, "type, name, uid", null);  
      
      Boolean forward = cursor.moveToFirst();
      ArrayList<Author> authors = new ArrayList<Author>();
      while(forward) {
      	Author author = new Author();
      	
      	author.jid  = cursor.getInt(0);
      	author.id   = cursor.getInt(1);
      	author.name = cursor.getString(2);
      	author.uid  = cursor.getString(3);
      	author.type = cursor.getInt(4);
      	
      	authors.add(author);
      	forward = cursor.moveToNext();
      }
      cursor.close();
      return authors;
  }
  
  /**
   * Matches on all four stored fields, so a jid is found only when a row holds exactly these
   * values; otherwise it returns 0.
   */
  public int findAuthorJid(Author author) {
      String sql  = "id = ? AND name = ? AND uid = ? AND type = ?";
      String[] values = {String.valueOf(author.id), author.name, author.uid, String.valueOf(author.type)};
      Cursor cursor = readDb.query("author", authorColumns, sql, values, null, null, "type, name, uid", null);

      int result = 0;
      if(cursor.moveToFirst()) {
    	  result  = cursor.getInt(0);
      }
      cursor.close();
      return result;
  }  
  
  /**
   * Because the lookup uses every bound field, the update branch writes back the values the row
   * already holds, and any changed field leads to an insert. The jid is looked up again after
   * execute so that, after an insert, callers get the new row's key.
   */
  public int saveAuthor(Author author) {
      String sql;
      int jid = this.findAuthorJid(author);
      Boolean forward = false;
      if(jid == 0) {
	      sql = "INSERT INTO author(id, name, uid, type) VALUES(?,?,?,?)";
      }
      else {
	      sql = "UPDATE author SET id = ?, name = ?, uid = ?, type = ? WHERE jid = ? ";
	      forward = true;
      }
        
      SQLiteStatement   stat = writeDb.compileStatement(sql);
      stat.bindLong(  1, author.id);
      stat.bindString(2, author.name);
      stat.bindString(3, author.uid);
      stat.bindLong(  4, author.type);
      if(forward) {
        // The fifth placeholder exists only in the UPDATE text, so it is bound only on that
        // branch.
        stat.bindLong(5, jid);    	  
      }
      stat.execute();
      
      return this.findAuthorJid(author);
  }
	
	/**
	 * Collects the id column of every tag row.
	 */
	public Set<Integer> getTagIds() {
        Set<Integer> ids = new HashSet<Integer>();
        String sql  = "";
        String[] values = {};
        Cursor cursor = readDb.query("tag", tagColumns, sql, values, null, null, "", null);
        Boolean forward = cursor.moveToFirst();
        while(forward) {
        	ids.add(cursor.getInt(1));
        	forward = cursor.moveToNext();
        }
        cursor.close();
        return ids;		
	}
	
  	public ArrayList<Tag> getTags() {
      String sql  = "";
      String[] values = {};
      Cursor cursor = readDb.query("tag", tagColumns, sql, values, null, null, "name, id", null);
	      
	  Boolean forward = cursor.moveToFirst();
	  ArrayList<Tag> tags = new ArrayList<Tag>();
	  while(forward) {
		  Tag tag = new Tag();
		  	
		  tag.jid  = cursor.getInt(0);
		  tag.id   = cursor.getInt(1);
		  tag.label = cursor.getString(2);
		  	
		  tags.add(tag);
		  forward = cursor.moveToNext();
	  }
	  cursor.close();
	  return tags;	      
	}
  	
  /**
   * Matches on id alone; when several rows share an id, the first in name order wins.
   */
  public int findTagJid(Tag tag) {
      String sql  = "id = ?";
      String[] values = {String.valueOf(tag.id)};
      Cursor cursor = readDb.query("tag", tagColumns, sql, values, null, null, "name", null);  
      
      int result = 0;
      if(cursor.moveToFirst()) {
    	  result =  cursor.getInt(0);
      }
      cursor.close();
      return result;
  }
	
  /**
   * Since the lookup uses only id, saving a tag with a known id and a new label rewrites that
   * row's name in place.
   */
  public int saveTag(Tag tag) {
      String sql;
      int jid = this.findTagJid(tag);
      Boolean forward = false;
      if(jid == 0) {
	      sql = "INSERT INTO tag(id, name) VALUES(?,?)";
      }
      else {
	      sql = "UPDATE tag SET id = ?, name = ? WHERE jid = ? ";
	      forward = true;
      }
        
      SQLiteStatement   stat = writeDb.compileStatement(sql);
      stat.bindLong(  1, tag.id);
      stat.bindString(2, tag.label);
      if(forward) {
        stat.bindLong(3, jid);    	  
      }
      stat.execute();
      
      return this.findTagJid(tag);
  }  
  
  /**
   * Inserts a cache row when none matches the key. When one exists, it updates every column only
   * if isDirty is true, and otherwise returns the existing jid untouched. The returned jid comes
   * from a fresh lookup, which after an insert is the new row.
   */
  public int saveItem(Item item, Boolean isDirty) {

      int jid = this.findItemJid(item);
      String sql;
      
      long dt;
      Boolean forward = false;
      
      if(jid == 0) {
        sql = "INSERT INTO cache(id, name, type, date, tag_id, tag_name, site_id, site_name, author_id, author_name, hash, access_date, asort, aorder, page, mark0, mark1, mark2, mark3, read, line, search, updated_at) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)";       
      }
      else {
    	// With isDirty false an existing row keeps its stored values, which lets updateAccess and
    	// saveLineAndUrl make sure a row exists without overwriting it.
    	if(!isDirty) {
    		return jid;
    	}
	    sql = "UPDATE cache SET " 
	            + "id = ?, name = ?, type = ?, date = ?, tag_id = ?, tag_name = ?, "
	            + " site_id = ?, site_name = ?, author_id = ?, author_name = ?, hash = ?, "
	            + " access_date = ?, asort = ?, aorder = ?, "
	            + " page = ?, "
	            + " mark0 = ?, mark1 = ?, mark2 = ?, mark3 = ?, read = ?, line = ?, "
	            + " search = ?, updated_at = ?"
            + " WHERE jid = ? ";
	    forward = true;
      }
        
      SQLiteStatement stat = writeDb.compileStatement(sql);      
      
      // updated_at always gets the time of this write, not item.updatedAt.
      dt = System.currentTimeMillis();
      
      stat.bindLong(  1, item.itemId);
      stat.bindString(2, item.title);
      stat.bindString(3, item.type.getKey());
      stat.bindLong(  4, item.date);

      stat.bindLong(  5, item.tagId);
      stat.bindString(6, item.tagName);
      stat.bindLong(  7, item.siteId);
      
      stat.bindString(8,  item.siteName);
      stat.bindLong(  9,  item.authorId);
      stat.bindString(10, item.authorName);
      stat.bindString(11, item.hash);
      // item.updatedAt goes to access_date, matching loadItem, which reads access_date back into
      // updatedAt.
      stat.bindLong(  12, item.updatedAt);
      stat.bindString(13, item.layout);
      stat.bindString(14, item.viewMode);
      stat.bindLong(  15, item.page);

      stat.bindLong(  16, item.mark);
      // mark1 to mark3 are always written as 0, so rows saved here pass deleteExpired's zero
      // checks on them.
      stat.bindLong(  17, 0);
      stat.bindLong(  18, 0);
      stat.bindLong(  19, 0);
      stat.bindLong(  20, item.read ? 1 : 0);
      stat.bindLong(  21, item.line);
      stat.bindString(22, item.filter);
      stat.bindLong(  23, dt);
      if(forward) {
        stat.bindLong(24, jid);
      }
      
      stat.execute();
      
      return this.findItemJid(item);
  }

  /**
   * Saves the whole item, then writes item.mark into mark0 of its row. For example, filter "abc"
   * with title "X" gives title "X [検索:abc]", and a second call leaves it as is.
   */
  public void saveMark(Item item) {
	  // Changes the caller's item, adding the suffix once. name is not part of the lookup key, so
	  // the same row is still found.
	  String suffix = String.format(" [検索:%s]", item.filter);
	  if(!item.filter.isEmpty() && !item.title.endsWith(suffix)) {
		 item.title += suffix;
	  } 
	  
      // isDirty true forces the update branch, so the changed title and all other fields reach an
      // existing row.
      int jid = this.saveItem(item, true);
      
      String sql = "UPDATE cache SET mark0 = ? WHERE jid = ?";
      SQLiteStatement stat = writeDb.compileStatement(sql);
      stat.bindLong(1, item.mark);
      stat.bindLong(2, jid);
      stat.execute();
  }
  
  /**
   * Makes sure a row exists without overwriting it, then records the read flag and stamps
   * access_date with the current time.
   */
  public void updateAccess(Item item) {
	  int jid = this.saveItem(item, false);
	  
	  String sql = "UPDATE cache SET read = ?, access_date = ? WHERE jid = ?";
	  SQLiteStatement stat = writeDb.compileStatement(sql);
	  stat.bindLong(1, item.read ? 1 : 0);
	  stat.bindLong(2, System.currentTimeMillis());
	  stat.bindLong(3, jid);
      stat.execute();  
      
      // loadItem maps access_date to updatedAt, so the logged value is the time just written.
      Item stored = this.loadItem(item, false);
      Logger.info(TAG, "setRecent:" + stored.updatedAt);
  }  

  /**
   * Makes sure a row exists for item and, when lasturl is not null, stores the line and the last
   * URL on it.
   */
  public void saveLineAndUrl(Item item, int line, String lasturl) {
	  int jid = this.saveItem(item, false);
    
	  if(item == null || lasturl == null) {
		  return;
	  }
	  
	  String sql = "UPDATE cache SET line = ?, last_url = ? WHERE jid = ?";
	  SQLiteStatement stat = writeDb.compileStatement(sql);
	  stat.bindLong( 1, line);
	  stat.bindString(2, lasturl);
	  stat.bindLong( 3, jid);
      stat.execute();
  }
  
  /**
   * True only when the matching cache row has mark0 above 0; a null item gives false.
   */
  public Boolean existsItem(Item item) {
	  if(item == null)
		  return false;
	  Item stored = this.loadItem(item, false);
	  return stored.mark > 0;
  }
  
  /**
   * Converts the Base to an Item and checks it the same way.
   */
  public Boolean existsBase(Base base) {
	  return existsItem(BIConverter.toItem(base));
  }
  
  /**
   * Cutoff example: days 7 gives now minus 604,800,000 ms. The first statement deletes read rows
   * with no marks that were accessed before the cutoff. The second clears the read flag on the
   * read rows still older than the cutoff, which are the ones with a mark set. Order matters:
   * clearing read first would leave nothing for the delete to match.
   */
  public void deleteExpired(int days) {
	  
	  long now = System.currentTimeMillis();
	  long rel = now - 24L * 3600L * 1000L * days;
	  
	  String sql = "DELETE FROM cache WHERE read = 1 AND mark0 = 0 AND mark1 = 0 AND mark2 = 0 AND mark3 = 0 AND access_date < ?";
	  SQLiteStatement stat = writeDb.compileStatement(sql);
	  stat.bindLong(1, rel);
      stat.execute();
      
      sql = "UPDATE cache SET read = 0 WHERE read = 1 AND access_date < ?";
      stat = writeDb.compileStatement(sql);
      stat.bindLong(1, rel);
      stat.execute();
  }
  
  public void deleteAuthor(int jid) {
	  String sql = "DELETE FROM author WHERE jid = ?";
	  SQLiteStatement stat = writeDb.compileStatement(sql);
	  stat.bindLong(1, jid);
      stat.execute();
  }
  
  public void deleteTag(int jid) {
	  String sql = "DELETE FROM tag WHERE jid = ?";
	  SQLiteStatement stat = writeDb.compileStatement(sql);
	  stat.bindLong(1, jid);
      stat.execute();
  }  
  
  /**
   * True when any read cache row has the same title or, if item.hash is not empty, the same hash;
   * only rows with read = 1 count.
   */
  public Boolean isRead(Item item) {
	  String sql;
	  String[] values;
	  
	  if(item.hash.isEmpty()) {
		  sql  = "name = ? AND read = 1";
		  values = new String[]{item.title};
	  }
	  else {
		  sql    = "(hash = ? OR name = ?) AND read = 1";
		  values = new String[]{item.hash, item.title};
	  }
	  
	  Cursor cursor = readDb.query("cache", cacheColumns, sql, values, null, null, null);
	  Boolean result = cursor.moveToFirst();
	  cursor.close();
	  return result;
  }
  
  /**
   * Looks up the item's jid and returns its last_url. It returns "" when the column is NULL or no
   * row matches, which includes a jid of 0.
   */
  public String getLastUrl(Item param) {
      String sql  = "jid = ?";
      String[] values = {String.valueOf(this.findItemJid(param))};
      // The projection is a single string naming two columns; SQLite expands it, so position 1 is
      // last_url.
      Cursor cursor = readDb.query("cache", new String[]{"jid, last_url"}, sql, values, null, null, null);  
      
      if(cursor.moveToFirst()) {
    	  String url = cursor.getString(1);
    	  cursor.close();
    	  return url != null ? url : "";
      }
      else {
    	  cursor.close();
    	  return "";
      }
  }
  
  /**
   * Reads every row with a nonzero mark0 into one list whose pageCount is fixed at 1; no ordering
   * or limit is applied.
   */
  public ItemList queryMarked() {
      String sql  = " mark0 != 0 ";
      String[] values = {};
      Cursor cursor = readDb.query("cache", cacheColumns, sql, values, null, null, null, null);  
      ItemList list = new ItemList();
      list.info = new Base();
      
      Boolean result = cursor.moveToFirst();
      while(result) {
          Item item = new Item();
          item.itemId = cursor.getInt(1);
          item.title = cursor.getString(2);
          item.type = ListType.fromKey(cursor.getString(3));

          item.date = cursor.getLong(4);
          item.tagId = cursor.getInt(5);
          item.tagName = cursor.getString(6);
          item.siteId = cursor.getInt(7);

          item.siteName = cursor.getString(8);
          item.authorId = cursor.getInt(9);
          item.authorName = cursor.getString(10);
          item.hash = cursor.getString(11);
          item.updatedAt = cursor.getLong(12);
          
          item.layout = cursor.getString(13);
          item.viewMode = cursor.getString(14);
          item.page = cursor.getInt(15);
          item.mark = cursor.getInt(16);
          item.read = cursor.getInt(20) == 1;
          item.line = cursor.getInt(21);          
          item.filter = cursor.getString(22);
          list.items.add(item);
          result = cursor.moveToNext();
      }
      
      cursor.close();
      list.info.pageCount = 1;
      return list;
  }
  
  /**
   * Builds the same WHERE clause as getPageCount: marked rows (mark0 = 1) for MARK, otherwise read
   * archive rows, plus an optional title substring filter.
   */
  public ItemList queryHistory(Base param) {
      String sql;
      String[] values = {};
      
      if(param.type == ListType.MARK) {
    	  sql  = " mark0 = 1 ";
      }
      else {
    	  sql  = " read = 1 AND type = 'archive' ";
      }
      
      if(!param.filter.isEmpty()) {
    	  sql += " AND name like ? ";
    	  values = new String[1];
    	  // The filter is wrapped in % for a LIKE substring match; % or _ inside the filter still
    	  // act as wildcards.
    	  values[0] = "%" + param.filter + "%";
      }
      
      String orderBy;
      
      // "col2" sorts by access time and any other layout by name; type comes first either way.
      if(param.layout.equals("col2")) {
    	  orderBy = " type, access_date ";
      }
      else {
    	  orderBy = " type, name ";
      }
      
      // DESC applies only to the last sort column, so type stays ascending.
      if(param.viewMode.equals("d")) {
    	  orderBy += " DESC";
      }
      
      // Offset and count for LIMIT: page 3 gives "120, 61", which skips 120 rows and returns up to
      // 61, one more than a 60-row page.
      String limit  = String.format("%s, %s", (param.page - 1) * 60, 61);
      Cursor cursor = readDb.query("cache", cacheColumns, sql, values, null, null, orderBy, limit);
      ItemList list = new ItemList();
      // info is the caller's Base, so setting pageCount below changes the caller's object.
      list.info = param;
      
      Boolean result = cursor.moveToFirst();
      while(result) {
          Item item = new Item();
          item.itemId = cursor.getInt(1);
          item.title = cursor.getString(2);
          item.type = ListType.fromKey(cursor.getString(3));

          item.date = cursor.getLong(4);
          item.tagId = cursor.getInt(5);
          item.tagName = cursor.getString(6);
          item.siteId = cursor.getInt(7);

          item.siteName = cursor.getString(8);
          item.authorId = cursor.getInt(9);
          item.authorName = cursor.getString(10);
          item.hash = cursor.getString(11);
          item.updatedAt = cursor.getLong(12);
          
          item.layout = cursor.getString(13);
          item.viewMode = cursor.getString(14);
          item.page = cursor.getInt(15);
          item.mark = cursor.getInt(16);
          item.read = cursor.getInt(20) == 1;
          item.line = cursor.getInt(21);          
          item.filter = cursor.getString(22);
          list.items.add(item);
          result = cursor.moveToNext();
      }
      
      cursor.close();
      list.info.pageCount = this.getPageCount(param);
      return list;
  }
  
  /**
   * Counts rows under the same conditions as queryHistory and divides by 60, rounding up: 121 rows
   * give ceil(121 / 60.0) = 3, and 0 rows give 0. Its WHERE clause must stay in step with
   * queryHistory, or page counts will not match the pages shown.
   */
  public int getPageCount(Base param) {
	  String sql;
	  String[] values = {};
	  
	  if(param.type == ListType.MARK) {
		  sql  = " mark0 = 1 ";
	  }
	  else {
		  sql  = " read = 1 AND type = 'archive' ";
	  }
	  
	  if(!param.filter.isEmpty()) {
		  sql += " AND name like ? ";
	      values = new String[1];
	      values[0] = "%" + param.filter + "%";		  
	  }
	  
	  double cnt = DatabaseUtils.queryNumEntries(readDb, "cache", sql, values);
	  return (int) Math.ceil(cnt / 60.0);
  }

  /**
   * Runs only when the database file is first created; the cache table already includes last_url,
   * so new installs need no upgrade step.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
	  Logger.info(TAG, "CreateDB");
      db.execSQL( "CREATE TABLE cache(jid INTEGER primary key autoincrement, "
                 + " id INTEGER, name TEXT, type TEXT, date INTEGER, "
                 + " tag_id INTEGER, tag_name TEXT, site_id INTEGER, "
                 + " site_name TEXT, author_id INTEGER, author_name TEXT, "
                 + " hash TEXT, access_date INTEGER, "
                 + " asort TEXT, aorder TEXT, page INTEGER, "
                 + " mark0 INTEGER, mark1 INTEGER, mark2 INTEGER, mark3 INTEGER, "
                 + " read INTEGER, line INTEGER, search TEXT, updated_at INTEGER, last_url TEXT)");
      db.execSQL("CREATE TABLE author(jid INTEGER primary key autoincrement, id INTEGER, name TEXT, uid, TEXT, type INTEGER)");
      db.execSQL("CREATE TABLE tag(jid INTEGER primary key autoincrement, id INTEGER, name TEXT)");
  }

  /**
   * Adds last_url only when moving from a version below 22 to exactly 22; any other version pair
   * changes nothing.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	  Logger.info(TAG, "UpdateDB");
	  if(oldVer < 22 && newVer == 22) {
		  db.execSQL("ALTER TABLE cache ADD last_url TEXT");
	  }
  }
  
  /**
   * Both handles come from this helper in the constructor; methods read through readDb and write
   * through writeDb.
   */
  private SQLiteDatabase writeDb;
  private SQLiteDatabase readDb;
}
