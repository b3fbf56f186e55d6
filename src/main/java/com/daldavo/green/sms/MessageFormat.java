/*
 * Fills a message template with per-contact values for the preview. The constructor finds which
 * resource tags occur in the text and maps each one to a contact cursor column. getFormatMsgArray
 * then walks the list's contact cursor and replaces each found tag with that row's column value.
 */
package com.daldavo.green.sms;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class MessageFormat {
	/**
	 * Static and reloaded by every constructor, so all instances share the latest copy.
	 */
	private static String[] tag_array;
	
	int mList = 0;
	String mMessage;
	DbContactList mDb;
	private ArrayList<CustomTag> used_tag_array;
	
	public MessageFormat(int idList, String msgContent, Context ctx) {
		mList = idList;
		mMessage = msgContent;
		mDb = DbContactList.getInstance(ctx);
		tag_array = ctx.getResources().getStringArray(R.array.msg_dynamic_tag_field);
		setUsedTagArray();
	}	
	
	/**
	 * Keeps only the tags that occur in the message, so formatting each contact skips absent tags.
	 */
	private void setUsedTagArray() {
		used_tag_array = new ArrayList<CustomTag>();
		
		for (String tag: tag_array) {
			if (mMessage.contains(tag)) {
				CustomTag myTag = new CustomTag(tag);
				used_tag_array.add(myTag);
			}
		}
	}
	
	public String getFormatMessage(Cursor curContact) {
		String formatMsg = mMessage;
		
		for (CustomTag tag:used_tag_array) {
			int fieldId = tag.getFieldId();

			// Only mapped tags (columns 2 to 6) are replaced; a tag mapped to -1 stays as written.
			// A null column value becomes an empty string.
			if (fieldId > 1) {
				String data = curContact.getString(fieldId);
				if (data == null)
					data = "";
				formatMsg = formatMsg.replace(tag.getTag(), data);				
			}
		}
		
		return formatMsg;	
	}
	
	/**
	 * Returns null when the list has no contacts. Otherwise it returns one string per contact,
	 * capped at msgMax: for example, 40 contacts with msgMax 25 give 25 strings. Each string is
	 * read from the cursor's current row before the loop advances it.
	 */
	public String[] getFormatMsgArray(int msgMax) {
		Cursor curContactList = mDb.getContactListCursor(mList);
		String[] msgPreview = null;
		
		int cpt = mDb.getContactCount(mList); 
		
		if (cpt < 1)
			msgPreview = null;
		else {
			// Don't display more than msgMax
			if (cpt > msgMax)
				cpt = msgMax;

			msgPreview = new String[cpt];
			for (int i=0; i < cpt; i++) {
				msgPreview[i] = getFormatMessage(curContactList);
				curContactList.moveToNext();
			}
		}
		curContactList.close();
		
		return msgPreview;
	}	
	
	private class CustomTag {
		private String tagStr;
		private int fieldId;
		
		public CustomTag (String tag) {
			this.tagStr = tag;
			this.fieldId = getFieldIdFromTag(tag);
		}
		
		public String getTag() {
			return this.tagStr;
		}
		
		public int getFieldId() {
			return this.fieldId;
		}
	}
	
	// fieldId is the contact cursor column index of the tag's field, -1 if unknown
	private int getFieldIdFromTag(String tag) {
		int fieldId = -1;
		
		if (tag_array[0].equals(tag)) fieldId = 2;
		else if (tag_array[1].equals(tag)) fieldId = 3;
		else if (tag_array[2].equals(tag)) fieldId = 4;
		else if (tag_array[3].equals(tag)) fieldId = 5;
		else if (tag_array[4].equals(tag)) fieldId = 6;

		return fieldId;
	}
}
