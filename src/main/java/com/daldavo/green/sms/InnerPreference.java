/*
 * Holds a few last-used values in memory: campaign, list and message ids, a message id in use, two
 * contact-file locations and a show-sent-error flag. They are read once from a private
 * SharedPreferences file when getInstance first builds the singleton. Setters change only the
 * in-memory fields; nothing is stored until savePreferences writes all seven back, so callers must
 * call it for changes to outlast the process.
 */
package com.daldavo.green.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;


public class InnerPreference 
{

	private static InnerPreference sInstance = null;
	private static final String PREFS_NAME = "inner_preference";
	private SharedPreferences preferences;

	private int lastCampaignId;
	private int lastSelectedListId;
	private int lastSelectedMsgId;
	private int campaignMsgIdInUse;
	private String lastContactHttpFile;
	private String lastContactLocalFile;
	private Boolean showSentError;

	private static final String LAST_CAMPAIGN_ID = "lastCampaignId";	
	private static final String LAST_SELECTED_LIST_ID = "lastSelectedListId";
	private static final String LAST_SELECTED_MSG_ID = "lastSelectedMsgId";
	private static final String CAMPAIGN_MSG_ID_IN_USE = "campaignMsgIdInUse";
	private static final String LAST_CONTACT_HTTP_FILE = "lastContactHttpFile";
	private static final String LAST_CONTACT_LOCAL_FILE = "lastContactLocalFile";
	private static final String SHOW_SENT_ERROR = "showSentError";
	

	/**
	 * Creates the instance on the first call, using the application context, and returns that same
	 * object afterwards.
	 */
	public static InnerPreference getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InnerPreference(context.getApplicationContext());
		}
		return sInstance;
	}

	
	
	private InnerPreference(Context context)
	{
    	preferences = context.getSharedPreferences(PREFS_NAME,
		        Context.MODE_PRIVATE);
 
    	
    	// Each id defaults to 0 when it has never been saved.
    	lastCampaignId = preferences.getInt(LAST_CAMPAIGN_ID, 0);
    	lastSelectedListId = preferences.getInt(LAST_SELECTED_LIST_ID, 0);
    	lastSelectedMsgId = preferences.getInt(LAST_SELECTED_MSG_ID, 0);
    	campaignMsgIdInUse = preferences.getInt(CAMPAIGN_MSG_ID_IN_USE, 0);
    	lastContactHttpFile = preferences.getString(LAST_CONTACT_HTTP_FILE, "http://www.domain.com/contacts.txt");
    	// The local default is contacts.txt at the root of external storage, resolved when the
    	// instance is built.
    	lastContactLocalFile = preferences.getString(LAST_CONTACT_LOCAL_FILE, Environment.getExternalStorageDirectory()+"/contacts.txt");
    	
        // The flag defaults to false until it has been saved once.
        showSentError = preferences.getBoolean(SHOW_SENT_ERROR, false);

	}
	
	public int getLastCampaignId()
	{
		return lastCampaignId;
	}
	
	public void setLastCampaignId(int id)
	{
		lastCampaignId = id;
	}
	
	public int getLastSelectedListId()
	{
		return lastSelectedListId;
	}	

	public void setLastSelectedListId(int id)
	{
		lastSelectedListId = id;
	}	
	
	public int getLastSelectedMsgId()
	{
		return lastSelectedMsgId;
	}	
	
	public void setLastSelectedMsgId(int id)
	{
		lastSelectedMsgId = id;
	}	

	public int getCampaignMsgIdInUse()
	{
		return campaignMsgIdInUse;
	}

	public void setCampaignMsgIdInUse(int id)
	{
		campaignMsgIdInUse = id;
	}
	
	public String getlastContactHttpFile()
	{
		return lastContactHttpFile;
	}	

	public void setlastContactHttpFile(String file)
	{
		lastContactHttpFile = file;
	}
	
	public String getlastContactLocalFile()
	{
		return lastContactLocalFile;
	}	

	public void setlastContactLocalFile(String file)
	{
		lastContactLocalFile = file;
	}	
	
	public Boolean getShowSentErrorStatus()
	{
		return showSentError;
	}	

	public void setShowSentErrorStatus(Boolean bShow)
	{
		showSentError = bShow;
	}	
	
    /**
     * Writes all seven fields through one editor; apply updates the in-memory preferences at once
     * and writes to disk in the background, so no success or failure is returned.
     */
    public void savePreferences() 
    {
    	
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putInt(LAST_CAMPAIGN_ID, lastCampaignId);
        
        editor.putInt(LAST_SELECTED_LIST_ID, lastSelectedListId);
        
        editor.putInt(LAST_SELECTED_MSG_ID, lastSelectedMsgId);
        
        editor.putInt(CAMPAIGN_MSG_ID_IN_USE, campaignMsgIdInUse);
        
        editor.putString(LAST_CONTACT_HTTP_FILE, lastContactHttpFile);
       
        editor.putString(LAST_CONTACT_LOCAL_FILE, lastContactLocalFile);

        editor.putBoolean(SHOW_SENT_ERROR, showSentError);
        
        editor.apply();
        
    }    

	
}
