/*
 * Stores send lists, their contacts, message texts, campaigns and per-recipient campaign detail
 * rows in one SQLite database, and offers count, lookup, insert, update and delete methods over
 * them. The single instance returned by getInstance owns a DbHelper that creates the five tables
 * on first open and rebuilds some of them on upgrade. Contacts point to a list through id_list,
 * campaigns point to a list and a message through id_list and id_msg, and detail rows point to a
 * campaign and to a contact. Methods that return a Cursor hand it to the caller to close, while
 * the count and single-value lookups close their own cursors.
 */
package com.daldavo.green.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;


public class DbContactList 
{
	
	
	/**
	 * Campaign states kept in the campaign status column: addCampaign writes IN_PROGRESS,
	 * setCampaignStop writes STOP, and getCampaignStatus falls back to STOP when no row matches.
	 */
	public static final int CAMPAIGN_STATUS_STOP = 0;
	public static final int CAMPAIGN_STATUS_IN_PROGRESS = 1;
	public static final int CAMPAIGN_STATUS_IN_PAUSE = 2;
	
	/**
	 * Per-recipient send states kept in campaign_detail.status; getCampaignDErrorAndProgressCursor
	 * relies on OK being the smallest value, because it selects every row whose status is greater
	 * than 0.
	 */
	public static final int SMS_SEND_STATUS_OK = 0;
	public static final int SMS_SEND_STATUS_ERROR = 1;
	public static final int SMS_SEND_STATUS_IN_PROGRESS = 2;
	
	
	
	/**
	 * Table and column names shared by the query strings below and by the CREATE statements in
	 * DbHelper; several tables reuse the same column names such as name, phone_number, id_list and
	 * status.
	 */
	public static final String LIST_TABLE_NAME = "send_list";
	public static final String LIST_FIELD_NAME = "name";
	
	public static final String CONTACT_TABLE_NAME = "contact_list";
	public static final String CONTACT_NICK_NAME = "nick_name";
	public static final String CONTACT_FIELD_DISPLAY_NAME = "name";
	public static final String CONTACT_FIELD_LAST_NAME = "last_name";
	public static final String CONTACT_FIELD_FIRST_NAME = "first_name";
	public static final String CONTACT_FIELD_PHONE = "phone_number";
	/**
	 * Links a contact to send_list._id; getListCursor joins on it, and getContactCount and
	 * removeAllListContacts filter by it.
	 */
	public static final String CONTACT_FIELD_ID_LIST = "id_list";
	
	
	public static final String MESSAGE_TABLE_NAME = "message";
	public static final String MESSAGE_FIELD_TITLE = "msg_title";
	public static final String MESSAGE_FIELD_MSG = "msg_text";
	
	public static final String CAMPAIGN_TABLE_NAME = "campaign";
	public static final String CAMPAIGN_FIELD_NAME = "name";
	public static final String CAMPAIGN_FIELD_START = "date_start";
	public static final String CAMPAIGN_FIELD_STOP = "date_stop";
	public static final String CAMPAIGN_FIELD_LIST = "id_list";
	public static final String CAMPAIGN_FIELD_MSG = "id_msg";
	public static final String CAMPAIGN_FIELD_STATUS = "status";
	
	/**
	 * Each campaign_detail row records one recipient of one campaign, with the phone and name
	 * copied in at insert time and the send date and time stored as locale-formatted text.
	 */
	public static final String CAMPAIGN_D_TABLE_NAME = "campaign_detail";
	public static final String CAMPAIGN_D_FIELD_CAMPAIGN_ID = "id_campaign";
	public static final String CAMPAIGN_D_FIELD_CONTACT_ID = "id_contact";
	public static final String CAMPAIGN_D_FIELD_CONTACT_PHONE = "phone_number";
	public static final String CAMPAIGN_D_FIELD_CONTACT_NAME = "name";
	public static final String CAMPAIGN_D_FIELD_DATE_SEND = "date_send";
	public static final String CAMPAIGN_D_FIELD_TIME_SEND = "time_send";
	public static final String CAMPAIGN_D_FIELD_STATUS = "status";
	
	
	private DbHelper mDb;
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static DbContactList sInstance = null;
	
	/**
	 * Builds the instance on the first call and returns the same object afterwards, so the context
	 * is used only on that first call; the application context is stored so the helper does not
	 * keep an activity reachable.
	 */
	public static DbContactList getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DbContactList(context.getApplicationContext());
		}
		return sInstance;
	}
	

	
	private DbContactList(Context context) {
		mDb = new DbHelper(context);
	}
	
	/**
	 * count(*) always yields exactly one row, so moveToFirst succeeds even on an empty send_list
	 * and the result is then 0.
	 */
	public int getListCount()
	{
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from send_list;";


        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
	}

	
	/**
	 * Returns true only when exactly one send_list row has this _id; as _id is the primary key,
	 * the count can only be 0 or 1.
	 */
	public boolean isListExist(int id)
	{
		
		boolean listIsExist = true;
		
		
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from send_list where (_id = "+String.valueOf(id)+");";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        if (cr.getInt(0)==1)
        {
        	listIsExist = true;
        }
        else
        {
        	listIsExist = false;
        }
        cr.close();

		return listIsExist;
		
	}

	/**
	 * Reads the name column from the first row returned for this _id.
	 */
	public String getListName(int id)
	{
		String listName="";
		
		
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select "+LIST_FIELD_NAME+" from send_list where (_id = "+String.valueOf(id)+");";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        
        listName = cr.getString(0);
        
        cr.close();

		return listName;
		
	}
	
	
	/**
	 * Inserts a list row and returns its new _id narrowed to int; SQLiteDatabase.insert returns -1
	 * when the insert fails, and that -1 is passed straight through.
	 */
	public int addList(String listName)
	{
		
		
		int list_id = -1;		
		
		ContentValues lValues = new ContentValues();
		lValues.put(DbContactList.LIST_FIELD_NAME, listName);

    	list_id = (int)mDb.getWritableDatabase().insert(DbContactList.LIST_TABLE_NAME, DbContactList.LIST_FIELD_NAME, lValues);
		
		return list_id;
		
		
	}
	
	

	/**
	 * Changes the name of the row matching id through a bound ? argument; when no row has that id,
	 * nothing changes.
	 */
	public void renameList(int id, String listName)
	{
		ContentValues lValues = new ContentValues();
		lValues.put(DbContactList.LIST_FIELD_NAME, listName);

		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(id) };
    	mDb.getWritableDatabase().update(DbContactList.LIST_TABLE_NAME, lValues, lWhere, lSelArgs);

    }
	
	/**
	 * Deletes only the send_list row; contacts whose id_list points at it stay in contact_list
	 * until removeAllListContacts is called with the same id.
	 */
	public void removeList(int id)
	{
		
		mDb.getWritableDatabase().execSQL("delete from "+LIST_TABLE_NAME+" where (_id = "+String.valueOf(id)+");");
    	
	}
	
	/**
	 * Returns one row per list with _id, name and contact_count. The left outer join keeps lists
	 * that have no contacts, and count(c._id) counts only matched contact rows, so such a list
	 * shows 0 rather than 1. Example: list 3 with contacts 10 and 11 gives (3, name, 2). The
	 * cursor comes back positioned on its first row.
	 */
	public Cursor getListCursor()
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select a."+"_id, a."+LIST_FIELD_NAME+", count(c."+"_id"+") as contact_count from "+LIST_TABLE_NAME+" a left outer join "+
        CONTACT_TABLE_NAME+" c on a._id = c."+CONTACT_FIELD_ID_LIST+" group by a."+"_id, a."+LIST_FIELD_NAME+";";
        
        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        return cr;
        
	}
	
	/**
	 * Returns every column of the list with this _id, already moved to the first row.
	 */
	public Cursor getList(int _id)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+LIST_TABLE_NAME+" where (_id = "+String.valueOf(_id)+");";
        
        
        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        return cr;
        
	}
	

	/**
	 * Counts contact rows whose id_list equals id, giving 0 for an unknown or empty list.
	 */
	public int getContactCount(int id)
	{
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from "+CONTACT_TABLE_NAME+" where ("+CONTACT_FIELD_ID_LIST+" = "+String.valueOf(id)+");";


        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
	}
	
	/**
	 * Copies the five ContactData fields into a new contact row tied to listId; the new _id is not
	 * returned to the caller.
	 */
	public void addContact(int listId, ContactData contactData)
	{
		
		
		ContentValues lValues = new ContentValues();
		lValues.put(CONTACT_FIELD_ID_LIST, listId);
		lValues.put(CONTACT_FIELD_DISPLAY_NAME, contactData.displayName);
		lValues.put(CONTACT_FIELD_LAST_NAME, contactData.lastName);
		lValues.put(CONTACT_FIELD_FIRST_NAME, contactData.firstName);
		lValues.put(CONTACT_FIELD_PHONE, contactData.mobilePhone);
		lValues.put(CONTACT_NICK_NAME, contactData.nickName);
    	
		mDb.getWritableDatabase().insert(CONTACT_TABLE_NAME, CONTACT_FIELD_DISPLAY_NAME, lValues);

	}
	
	/**
	 * Returns all contact columns of one list, in table order: _id, id_list, name, last_name,
	 * first_name, phone_number, nick_name.
	 */
	public Cursor getContactListCursor(int listId)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        query = "select * from "+CONTACT_TABLE_NAME+" where "+CONTACT_FIELD_ID_LIST+" = "+String.valueOf(listId)+" ;";

        
        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        
        return cr;
		
		
	}

	public void removeAllListContacts(int id)
	{
		
		mDb.getWritableDatabase().execSQL("delete from "+CONTACT_TABLE_NAME+" where ("+CONTACT_FIELD_ID_LIST+" = "+String.valueOf(id)+");");
		
	}
	
	
	/**
	 * Returns null when no contact has this _id. Otherwise it builds ContactData from columns 2 to
	 * 6 by position, which follows CONTACT_TABLE_CREATE: name, last_name, first_name,
	 * phone_number, nick_name. Adding a column before these would shift every argument.
	 */
	public ContactData getContact(int idContact)
	{
		
		ContactData cd = null;
		
		String query;
        SQLiteDatabase db = mDb.getReadableDatabase();
        
        query = "select * from "+CONTACT_TABLE_NAME+" where (_id = "+String.valueOf(idContact)+");";
        Cursor cr = db.rawQuery(query, null);
        if (cr.moveToFirst())
        {
        	cd = new ContactData(cr.getString(2), cr.getString(3), cr.getString(4), cr.getString(5), cr.getString(6));
        	
        }
        cr.close();
        
        return cd;
		
		
	}
	
	
	/**
	 * Unlike getContact, hands back the open cursor on the matching row, or closes it and returns
	 * null when nothing matches, so callers test for null instead of checking the cursor position.
	 */
	public Cursor getContactCursor(int idContact)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+CONTACT_TABLE_NAME+" where (_id = "+String.valueOf(idContact)+");";
        Cursor csr = db.rawQuery(query, null);
        if (csr.moveToFirst())
        {
        	cr = csr;
        }
        else
        {
        	csr.close();
        	cr = null;
        }
        
        return cr;
		
		
	}

	
	/**
	 * Overwrites the five contact fields of the row with this _id; _id is written back with the
	 * same value, and id_list is left unchanged.
	 */
	public void updateContact(int idContact, ContactData contactData)
	{
		
		
		ContentValues lValues = new ContentValues();
		lValues.put("_id", idContact);
		lValues.put(CONTACT_FIELD_DISPLAY_NAME, contactData.displayName);
		lValues.put(CONTACT_FIELD_LAST_NAME, contactData.lastName);
		lValues.put(CONTACT_FIELD_FIRST_NAME, contactData.firstName);
		lValues.put(CONTACT_FIELD_PHONE, contactData.mobilePhone);
		lValues.put(CONTACT_NICK_NAME, contactData.nickName);
    	
		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(idContact) };
    	mDb.getWritableDatabase().update(DbContactList.CONTACT_TABLE_NAME, lValues, lWhere, lSelArgs);

	}
	
	/**
	 * Issues one delete per element; an empty list does nothing, and ids that match no row change
	 * nothing.
	 */
	public void removeContactList(ArrayList<Integer> arId)
	{
		
	    for (Integer id : arId)
	    {
	    	
	    	String lWhere = "_id = ?";
			String lSelArgs[] = {  String.valueOf(id) };
	    	mDb.getWritableDatabase().delete(DbContactList.CONTACT_TABLE_NAME, lWhere, lSelArgs);
	    	
	    }		
		
	}
	
	
	/**
	 * count(*) always returns one row, so an empty message table gives 0.
	 */
	public int getMessageCount()
	{
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from "+MESSAGE_TABLE_NAME+";";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
	}

	/**
	 * Returns every message row; unlike the other cursor getters it does not call moveToFirst, so
	 * the caller must position the cursor.
	 */
	public Cursor getMessageListCursor()
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+MESSAGE_TABLE_NAME+";";
        
        
        cr = db.rawQuery(query, null);
        
        return cr;
        
	}
	
	/**
	 * Inserts a title and text and returns the new _id, or -1 if insert fails.
	 */
	public int addMessage(String title, String msg)
	{

		
		int msg_id = -1;
		
		ContentValues lValues = new ContentValues();
		lValues.put(DbContactList.MESSAGE_FIELD_TITLE, title);
		lValues.put(DbContactList.MESSAGE_FIELD_MSG, msg);

    	msg_id = (int)mDb.getWritableDatabase().insert(DbContactList.MESSAGE_TABLE_NAME, DbContactList.MESSAGE_FIELD_TITLE, lValues);

    	return msg_id;
    	
	}

	/**
	 * Deletes the message row only; campaigns that refer to it through id_msg are left as they
	 * are.
	 */
	public void removeMessage(int id)
	{
		
		mDb.getWritableDatabase().execSQL("delete from "+MESSAGE_TABLE_NAME+" where (_id = "+String.valueOf(id)+");");
    	
	}
	
	/**
	 * Returns the message row with this _id, positioned on its first row.
	 */
	public Cursor getMessage(int id)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+MESSAGE_TABLE_NAME+" where (_id = "+String.valueOf(id)+");";
        
        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        return cr;
        
	}

	
	/**
	 * Replaces title and text of the message with this _id through a bound argument.
	 */
	public void updateMessage(int idMsg, String title, String msg)
	{
		
		
		ContentValues lValues = new ContentValues();
		lValues.put(DbContactList.MESSAGE_FIELD_TITLE, title);
		lValues.put(DbContactList.MESSAGE_FIELD_MSG, msg);
    	
		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(idMsg) };
    	mDb.getWritableDatabase().update(DbContactList.MESSAGE_TABLE_NAME, lValues, lWhere, lSelArgs);

	}
	

	
	/**
	 * Creates a campaign row for a list and a message, already in the IN_PROGRESS state, with
	 * date_start set to today's date; name and date_stop are not set. Returns the new _id, or -1
	 * on failure.
	 */
	public int addCampaign(int idList, int idMsg)
	{
		
		
		int campaign_id = -1;		
		
		ContentValues lValues = new ContentValues();
		
		Date dt = new Date();
		String dateString;
		
		
		lValues.put(DbContactList.CAMPAIGN_FIELD_LIST, idList);
		lValues.put(DbContactList.CAMPAIGN_FIELD_MSG, idMsg);
		
		DateFormat df;
		// getDateInstance formats with the device's default locale and style, so the stored date
		// text depends on the locale at insert time.
		df=DateFormat.getDateInstance();
		dateString = df.format(dt);
		lValues.put(DbContactList.CAMPAIGN_FIELD_START, dateString);
    	
		lValues.put(DbContactList.CAMPAIGN_FIELD_STATUS, DbContactList.CAMPAIGN_STATUS_IN_PROGRESS);
    	campaign_id = (int)mDb.getWritableDatabase().insert(DbContactList.CAMPAIGN_TABLE_NAME, DbContactList.CAMPAIGN_FIELD_LIST, lValues);
		
		return campaign_id;

		
	}
	

	
	public int getCampaignCount()
	{
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from "+DbContactList.CAMPAIGN_TABLE_NAME+";";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
	}	
	
	/**
	 * Empties the campaign table only; detail rows are cleared separately by removeAllCampaignD.
	 */
	public void removeAllCampaign()
	{
		mDb.getWritableDatabase().execSQL("delete from "+DbContactList.CAMPAIGN_TABLE_NAME+";"); 
	}
	
	/**
	 * Writes the given status as is, leaving date_start and date_stop untouched.
	 */
	public void setCampaignStatus(int id, int status)
	{
		ContentValues lValues = new ContentValues();
		lValues.put(DbContactList.CAMPAIGN_FIELD_STATUS, status);
    	
		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(id) };
    	mDb.getWritableDatabase().update(DbContactList.CAMPAIGN_TABLE_NAME, lValues, lWhere, lSelArgs);

	}

	/**
	 * Returns STOP (0) when no campaign matches, so a missing campaign reads the same as a stopped
	 * one.
	 */
	public int getCampaignStatus(int idCampaign)
	{
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        int campaignStatus = CAMPAIGN_STATUS_STOP;
        
        query = "select "+CAMPAIGN_FIELD_STATUS+" from "+DbContactList.CAMPAIGN_TABLE_NAME+" where (_id = "+String.valueOf(idCampaign)+");";

        Cursor cr = db.rawQuery(query, null);
        if (cr.moveToFirst()) 
        {
        	campaignStatus = cr.getInt(0);
        }
        cr.close();
        
        return campaignStatus;
	}	

	/**
	 * Returns every column of the campaign with this _id, positioned on its first row.
	 */
	public Cursor getCampaignCursor(int idCampaign)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+CAMPAIGN_TABLE_NAME+" where (_id = "+String.valueOf(idCampaign)+");";
        
        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        return cr;
        
	}

	/**
	 * Sets the stop state and today's date in date_stop in one update, so both columns change
	 * together.
	 */
	public void setCampaignStop(int id)
	{
		ContentValues lValues = new ContentValues();
		
		Date dt = new Date();
		String dateString;
		
		DateFormat df;
		df=DateFormat.getDateInstance();
		dateString = df.format(dt);
		lValues.put(DbContactList.CAMPAIGN_FIELD_STOP, dateString);
    	
		lValues.put(DbContactList.CAMPAIGN_FIELD_STATUS, DbContactList.CAMPAIGN_STATUS_STOP);
    	
		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(id) };
    	mDb.getWritableDatabase().update(DbContactList.CAMPAIGN_TABLE_NAME, lValues, lWhere, lSelArgs);
    	
	}
	

	/**
	 * max(_id) always returns one row, so moveToFirst succeeds; on an empty table that row holds
	 * NULL. Because autoincrement ids are never reused, the maximum is the most recently created
	 * campaign that still exists.
	 */
	public int getLastCampaignId()
	{
		
    	int lastId = -1;

        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        query = "select max(_id) from "+CAMPAIGN_TABLE_NAME+" ;";
        Cursor cr = db.rawQuery(query, null);
    	cr.moveToFirst();
    	
        lastId = cr.getInt(0);

        cr.close();
        
        return lastId;
        
	}

	/**
	 * Reads the id_list of one campaign; getCampaignDContactError uses it to limit its join to
	 * that campaign's list.
	 */
	public int getCampaignListId(int campaignId)
	{

    	int listId = -1;

        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        query = "select "+DbContactList.CAMPAIGN_FIELD_LIST+" from "+CAMPAIGN_TABLE_NAME+" where _id = "
        		+String.valueOf(campaignId)+" ;";
        Cursor cr = db.rawQuery(query, null);
    	cr.moveToFirst();
    	
    	listId = cr.getInt(0);
    	
    	cr.close();
    	
    	return listId;	
		
	}
	
	
	/**
	 * Inserts one recipient row for campaign id with the given status and contact id, and stamps
	 * date_send and time_send from the same Date so both fields describe one instant. Returns the
	 * new _id, or -1 on failure.
	 */
	public int addCampaignD(int id, String phone, String name, int status, int id_contact)
	{
		
		int campaignd_id = -1;		
		
		ContentValues lValues = new ContentValues();
		
		Date dt = new Date();
		String dateString;
		
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_CAMPAIGN_ID, id);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_CONTACT_PHONE, phone);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_CONTACT_NAME, name);
		
		DateFormat df;
		df=DateFormat.getDateInstance();
		dateString = df.format(dt);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_DATE_SEND, dateString);

		// getTimeInstance formats only the time of day, taken from the same Date used for the date
		// column above.
		DateFormat tf;
		tf=DateFormat.getTimeInstance();
		dateString = tf.format(dt);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_TIME_SEND, dateString);
    	
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_STATUS, status);
		
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_CONTACT_ID, id_contact);
		
    	campaignd_id = (int)mDb.getWritableDatabase().insert(DbContactList.CAMPAIGN_D_TABLE_NAME, DbContactList.CAMPAIGN_D_FIELD_CONTACT_PHONE, lValues);
		
		return campaignd_id;
				
	}
	
	/**
	 * Matches one detail row by its own _id, not by campaign id. It replaces the phone and status
	 * and refreshes date_send and time_send to now, so the timestamps follow the latest status
	 * change; the stored name is not touched.
	 */
	public void updateCampaignDStatus(int idCampaignD, String phone, int status)
	{
		ContentValues lValues = new ContentValues();

		Date dt = new Date();
		String dateString;		

		lValues.put(DbContactList.CAMPAIGN_D_FIELD_CONTACT_PHONE, phone);

		lValues.put(DbContactList.CAMPAIGN_D_FIELD_STATUS, status);

		DateFormat df;
		df=DateFormat.getDateInstance();
		dateString = df.format(dt);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_DATE_SEND, dateString);

		DateFormat tf;
		tf=DateFormat.getTimeInstance();
		dateString = tf.format(dt);
		lValues.put(DbContactList.CAMPAIGN_D_FIELD_TIME_SEND, dateString);
		

		String lWhere = "_id = ?";
		String lSelArgs[] = {  String.valueOf(idCampaignD) };
    	mDb.getWritableDatabase().update(DbContactList.CAMPAIGN_D_TABLE_NAME, lValues, lWhere, lSelArgs);
    	
		
	}	

	/**
	 * Counts every detail row of one campaign, whatever its status.
	 */
	public int getCampaignDCount(int idCampaign)
	{
		
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from "+DbContactList.CAMPAIGN_D_TABLE_NAME+" where ("+DbContactList.CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+
        		String.valueOf(idCampaign)+");";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
        
	}
	
	/**
	 * Counts only rows of this campaign whose status equals SMS_SEND_STATUS_ERROR (1); in-progress
	 * rows are not included.
	 */
	public int getCampaignDErrorCount(int idCampaign)
	{
		
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select count(*) from "+DbContactList.CAMPAIGN_D_TABLE_NAME+" where ("+DbContactList.CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+
        		String.valueOf(idCampaign)+") and ("+DbContactList.CAMPAIGN_D_FIELD_STATUS+" = "+String.valueOf(DbContactList.SMS_SEND_STATUS_ERROR)+");";

        Cursor cr = db.rawQuery(query, null);
        cr.moveToFirst();
        int count = cr.getInt(0);
        cr.close();
        return count;
        
	}	
	
	/**
	 * Returns every detail row of one campaign, positioned on the first row.
	 */
	public Cursor getCampaignDCursor(int idCampaign)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+CAMPAIGN_D_TABLE_NAME+" where "+CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+String.valueOf(idCampaign)+" ;";

        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        
        return cr;	
		
	}
	

	/**
	 * Selects rows whose status is above OK, which with the current constants means ERROR (1) and
	 * IN_PROGRESS (2). Example: statuses 0, 1, 2, 1 in one campaign return the three non-zero
	 * rows.
	 */
	public Cursor getCampaignDErrorAndProgressCursor(int idCampaign)
	{
		
		Cursor cr;
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select * from "+CAMPAIGN_D_TABLE_NAME+" where "+CAMPAIGN_D_FIELD_STATUS+" > "+String.valueOf(SMS_SEND_STATUS_OK)+" and "+
        CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+String.valueOf(idCampaign)+" ;";

        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        
        return cr;	
		
	}
	
	
	
	/**
	 * Takes a campaign id, not a detail row id, and deletes every detail row of that campaign.
	 */
	public void removeCampaignD(int id)
	{
		
		mDb.getWritableDatabase().execSQL("delete from "+CAMPAIGN_D_TABLE_NAME+" where ("+CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+String.valueOf(id)+");");
    	
	}

	public void removeAllCampaignD()
	{
		
		mDb.getWritableDatabase().execSQL("delete from "+CAMPAIGN_D_TABLE_NAME+";");
    	
	}	
	
	

	/**
	 * Joins failed detail rows to contact_list on id_contact = contact _id and returns name,
	 * last_name, first_name, phone_number and nick_name for each. It first reads the campaign's
	 * list through getCampaignListId and keeps only contacts still in that list, so a contact
	 * deleted since sending drops out through the inner join.
	 */
	public Cursor getCampaignDContactError(int idCampaign)
	{
		
		Cursor cr;

		int listId = getCampaignListId(idCampaign);
		
		
			
        SQLiteDatabase db = mDb.getReadableDatabase();
        String query;
        
        query = "select b."+DbContactList.CONTACT_FIELD_DISPLAY_NAME+", b."+DbContactList.CONTACT_FIELD_LAST_NAME+", b."+DbContactList.CONTACT_FIELD_FIRST_NAME
        		+", b."+DbContactList.CONTACT_FIELD_PHONE+", b."+DbContactList.CONTACT_NICK_NAME+" from "+CAMPAIGN_D_TABLE_NAME+" a "+
        		"inner join "+DbContactList.CONTACT_TABLE_NAME+" b on a."+DbContactList.CAMPAIGN_D_FIELD_CONTACT_ID+" = b._id "+
        		"where a."+DbContactList.CAMPAIGN_D_FIELD_STATUS+" = "+String.valueOf(DbContactList.SMS_SEND_STATUS_ERROR)+" and "+
        		"a."+DbContactList.CAMPAIGN_D_FIELD_CAMPAIGN_ID+" = "+String.valueOf(idCampaign)+
        		" and b."+DbContactList.CONTACT_FIELD_ID_LIST+" = "+String.valueOf(listId)+" ;";
		        
        
        

        cr = db.rawQuery(query, null);
        cr.moveToFirst();
        
        return cr;	
		
	}	
	
	
	
    /**
     * Opens the database file named db; SQLiteOpenHelper calls onCreate when the file does not
     * exist yet and onUpgrade when its stored version is lower than DATABASE_VERSION.
     */
    private class DbHelper extends SQLiteOpenHelper 
    {

        private static final String DATABASE_NAME = "db";
        /**
         * Raising this number makes the next open run onUpgrade with the old and new versions, so
         * each schema change also needs a matching case there.
         */
        private static final int DATABASE_VERSION = 11;


        
        /**
         * Every table uses an autoincrement integer _id key, so deleted ids are not handed out
         * again; getLastCampaignId depends on that.
         */
        private static final String LIST_TABLE_CREATE = 
            	"CREATE TABLE " + LIST_TABLE_NAME + " (" + 
            	"_id"+" integer primary key autoincrement, " + 
            	LIST_FIELD_NAME +" text);";
        						
        
        private static final String CONTACT_TABLE_CREATE = 
        		"CREATE TABLE " + CONTACT_TABLE_NAME +" (" + 
        		"_id"+" integer primary key autoincrement, " + 
        		CONTACT_FIELD_ID_LIST+" integer, "+
        		CONTACT_FIELD_DISPLAY_NAME+" text, " +
        		CONTACT_FIELD_LAST_NAME+" text, " +
        		CONTACT_FIELD_FIRST_NAME+" text, " +
        		CONTACT_FIELD_PHONE+" text, " +
        	    CONTACT_NICK_NAME+" text);";

        
        private static final String MSG_TABLE_CREATE = 
        		"CREATE TABLE " + MESSAGE_TABLE_NAME +" (" + 
        		"_id"+" integer primary key autoincrement, " + 
        		MESSAGE_FIELD_TITLE+" text, " +
        	    MESSAGE_FIELD_MSG+" text);";

        
        private static final String MSG_CAMPAIGN_CREATE = 
        		"CREATE TABLE " + CAMPAIGN_TABLE_NAME +" (" + 
        		"_id"+" integer primary key autoincrement, " + 
        		CAMPAIGN_FIELD_LIST+" integer, "+
        	    CAMPAIGN_FIELD_MSG+" integer, "+
        		CAMPAIGN_FIELD_NAME+" text, " +
        	    CAMPAIGN_FIELD_START+" text, " +
        	    CAMPAIGN_FIELD_STOP+" text, " +
        	    CAMPAIGN_FIELD_STATUS+" integer);";
        
        private static final String MSG_CAMPAIGN_D_CREATE = 
        		"CREATE TABLE " + CAMPAIGN_D_TABLE_NAME +" (" + 
        		"_id"+" integer primary key autoincrement, " + 
        		CAMPAIGN_D_FIELD_CAMPAIGN_ID+" integer, "+
        		CAMPAIGN_D_FIELD_CONTACT_PHONE+" text, " +
        	    CAMPAIGN_D_FIELD_CONTACT_NAME+" text, " +
        	    CAMPAIGN_D_FIELD_DATE_SEND+" text, " +
        	    CAMPAIGN_D_FIELD_TIME_SEND+" text, " +
        	    CAMPAIGN_D_FIELD_STATUS+" integer, " +
        	    CAMPAIGN_D_FIELD_CONTACT_ID+" integer);";

        
        		
        
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        
        /**
         * Builds all five tables at their current layout on a fresh install; onUpgrade does not
         * run in that case, so the CREATE strings must already include every upgrade step.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	
        	
        	db.execSQL(LIST_TABLE_CREATE);

        	db.execSQL(CONTACT_TABLE_CREATE);
        	
        	db.execSQL(MSG_TABLE_CREATE);

        	db.execSQL(MSG_CAMPAIGN_CREATE);

        	db.execSQL(MSG_CAMPAIGN_D_CREATE);
        	
        }


        /**
         * Applies the case for each version from oldVersion+1 to newVersion in order, and versions
         * with no case change nothing. Example: going from 6 to 11 runs 7 (campaign rebuilt), 8
         * (contact_list rebuilt) and 11 (campaign_detail rebuilt).
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {

        	// apply each version's schema change in turn
        	for (int i = oldVersion + 1; i <= newVersion; i++) 
			{
        		switch (i)
				{
        		
        			// Version 2 adds both campaign tables using the current CREATE strings; later
        			// cases for versions 4, 7 and 11 drop and recreate them again.
        			case 2:
        				db.execSQL(MSG_CAMPAIGN_CREATE);
        				db.execSQL(MSG_CAMPAIGN_D_CREATE);
        				
        				break;

        			
        			// Drop then create discards every existing campaign_detail row along with the
        			// old layout.
        			case 4:

                		db.execSQL("drop table "+CAMPAIGN_D_TABLE_NAME+" ;");
                		db.execSQL(MSG_CAMPAIGN_D_CREATE);

	                	break;
	                	
        			case 7:
        				db.execSQL("drop table "+CAMPAIGN_TABLE_NAME+" ;");
                		db.execSQL(MSG_CAMPAIGN_CREATE);
        				break;
        				
        			// Dropping contact_list removes every stored contact, not only the old column
        			// layout.
        			case 8:
        				db.execSQL("drop table "+CONTACT_TABLE_NAME+" ;");
                		db.execSQL(CONTACT_TABLE_CREATE);
        				break;
        				
        			case 11:
        				db.execSQL("drop table "+CAMPAIGN_D_TABLE_NAME+" ;");
                		db.execSQL(MSG_CAMPAIGN_D_CREATE);
        				break;        			

        			
    	        }
			}
        }

    }
	    
	
	
}
