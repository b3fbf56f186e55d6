/*
 * Lets the user pick contacts' phone numbers, arranged by contact group, and hands the chosen ones
 * back to the caller as a list of ContactData. Three cursor loaders run one after another. The
 * group list gives groupList one empty list per group, the membership list pairs contact ids with
 * group ids, and the phone list puts each phone into every group its contact belongs to. Only then
 * is the pager built, with one ContactGroupSelector page per group that holds phones. On OK, a
 * background task gathers the checked phones, looks up names and nicknames, and finishes with the
 * result.
 */
package com.daldavo.green.sms;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.ArrayList;

public class ContactSelector extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener {
	/**
	 * Argument key under which each page receives the id of the group it shows.
	 */
	public static final String BUNDLE_CURRENT_GROUP_ID = "GROUP_ID";
	/**
	 * Extra key of the selected ContactData list in the result intent.
	 */
	public static final String intentSelList = "selList";
	
	private static final int CURSOR_LOADER_GROUP_LIST = 0;
	private static final int CURSOR_LOADER_CONTACT_GROUP = 1;
	private static final int CURSOR_LOADER_PHONE_LIST = 2;

	/**
	 * Full-screen progress view, shown from onCreate until all three loaders have reported.
	 */
	private Dialog myDialog;

	/**
	 * Group rows sorted by title, kept after initGroupList so the pager adapter can walk them for
	 * page order and titles.
	 */
	private Cursor groupCursor;
	/**
	 * Temporary copy of the membership rows in ascending contact id order, dropped once the phones
	 * are distributed.
	 */
	private ArrayList<GroupContact> listGroupContact;
	/**
	 * Maps a group id to the phones of that group's contacts; a phone whose contact is in several
	 * groups is the same InfoContact object in each list, so its isChecked flag is shared.
	 */
	public LongSparseArray<ArrayList<InfoContact>> groupList;
	
	private ViewPagerAdapter mPagerAdapter;
	private ViewPager pager;
	
	/**
	 * Loaders still to report; each onLoadFinished call decrements it, and the progress view
	 * closes when it reaches zero.
	 */
	private int cptCurLoaded = 3;
	/**
	 * Current search text, or null for no filter; it is applied again whenever a page is selected.
	 */
	public String mCurFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_selector);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        myDialog = new Dialog(ContactSelector.this, R.style.AppTheme);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.custom_progress_dialog);
		myDialog.show();
		
		// Starts the chain; each later loader is started only from onLoadFinished of the one
		// before it.
		getLoaderManager().initLoader(CURSOR_LOADER_GROUP_LIST, null, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok_cancel_select, menu);
		
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView sv = new SearchView(this);
        sv.setOnQueryTextListener(this);
        item.setActionView(sv);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text is stored as null so the pages get no filter rather than an empty one.
		mCurFilter = TextUtils.isEmpty(newText) ? null : newText;
		if (getCurrentFragment() != null)
			getCurrentFragment().setAdapterFilter(mCurFilter);
	    return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bItemProceeded = true;
		switch (item.getItemId()) {
		// Up navigation returns at once, without calling the superclass handler.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return bItemProceeded;
		case R.id.action_ok:
			btnOkClick();
			break;
		case R.id.action_cancel:
			btnCancelClick();
			break;
		case R.id.action_select_all:
			if (getCurrentFragment() != null)
				getCurrentFragment().selectAll(true);
			break;
		case R.id.action_unselect_all:
			if (getCurrentFragment() != null)
				getCurrentFragment().selectAll(false);
			break;
		case R.id.action_inverse_selected:
			if (getCurrentFragment() != null)
				getCurrentFragment().inverseSelected();
			break;
		default:
			break;
		}
		bItemProceeded = super.onOptionsItemSelected(item);
		return bItemProceeded;
	}
	
	/**
	 * Null when no group holds a phone, since the pager then has no page.
	 */
	private ContactGroupSelector getCurrentFragment() {
		if (mPagerAdapter.getCount() == 0)
			return null;
		return (ContactGroupSelector) mPagerAdapter.getItem(pager.getCurrentItem());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The newly shown page gets the same filter as the page just left, so the search text
		// keeps applying across pages.
		getCurrentFragment().setAdapterFilter(mCurFilter);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	private void initPager() {
    	PagerTabStrip pts = (PagerTabStrip) findViewById(R.id.pager_group_strip);
    	pts.setTabIndicatorColorResource(R.color.perso_background_bright);
    	
    	pager = (ViewPager) findViewById(R.id.content_group_frame);
		
		// The adapter reads groupCursor and groupList in its constructor, so initPager must run
		// only after all three loads have filled them.
		mPagerAdapter = new ViewPagerAdapter(getFragmentManager());
		// Keeps up to three pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(this);
    }
	
	/**
	 * Creates an empty phone list for each group id in column 0, so that later lookups by group id
	 * always find a list to add to.
	 */
	private void initGroupList(Cursor cur) {
		groupList = new LongSparseArray<>();
		groupCursor = cur;
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			ArrayList<InfoContact> contactList = new ArrayList<>();
			groupList.put(cur.getLong(0), contactList);
			cur.moveToNext();
		}
	}
	
	private class GroupContact {
		long contactId;
		long groupId;
	}
	
	/**
	 * Copies each membership row as a contact id (column 0) and a group row id (column 1), keeping
	 * the loader's ascending contact id order.
	 */
	private void initContactGroupList(Cursor cur) {
		listGroupContact = new ArrayList<>();
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			GroupContact groupContact = new GroupContact();
			groupContact.contactId = cur.getLong(0);
			groupContact.groupId = cur.getLong(1);
			listGroupContact.add(groupContact);
			cur.moveToNext();
		}
		// The rows have been copied, so the loader and its cursor are no longer needed.
		getLoaderManager().destroyLoader(CURSOR_LOADER_CONTACT_GROUP);
	}
	
	public class InfoContact {
		long phoneId;
		long contactId;
		String displayName;
		String mobilePhone;
		boolean isChecked = false;
	}
	
	/**
	 * Builds one InfoContact per phone row and adds it to the list of each group that its contact
	 * belongs to.
	 */
	private void initPhoneList(Cursor cur) {
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			InfoContact infoContact = new InfoContact();
			infoContact.phoneId		= cur.getLong(0);
			infoContact.contactId	= cur.getLong(1);
			infoContact.displayName	= cur.getString(2);
			infoContact.mobilePhone	= cur.getString(3);
			// Memberships are sorted by contact id
			for (GroupContact groupContact : listGroupContact)
			{
				if (groupContact.contactId == infoContact.contactId) {
					groupList.get(groupContact.groupId).add(infoContact);
				}
				// Later memberships only have larger contact ids, so the scan stops here. For
				// memberships of contacts 3, 3, 7, 9 and a phone of contact 7, both 3s are passed,
				// 7 adds the phone to its group, and 9 ends the loop.
				if (groupContact.contactId > infoContact.contactId) {
					break;
				}
			}
			cur.moveToNext();
		}
		// The memberships were needed only for this distribution.
		listGroupContact.clear();
		listGroupContact = null;
		getLoaderManager().destroyLoader(CURSOR_LOADER_PHONE_LIST);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		CursorLoader cursorLoader = null;
		Uri baseUri;
		String[] projection;
		String where;
		switch (loaderID) {
		case CURSOR_LOADER_GROUP_LIST:
			baseUri = ContactsContract.Groups.CONTENT_URI;
			projection = new String[] 
					{
			            ContactsContract.Groups._ID,
			            ContactsContract.Groups.TITLE
					};
			cursorLoader = new CursorLoader(ContactSelector.this, baseUri,
					projection, null, null, ContactsContract.Groups.TITLE);
			break;
			
		case CURSOR_LOADER_CONTACT_GROUP:
			baseUri = ContactsContract.Data.CONTENT_URI;
			projection = new String[]
					{
						ContactsContract.Data.CONTACT_ID, 
						ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
					};
			where = ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "="
					+ "'" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			// Only rows of the group-membership MIME type are loaded, sorted by contact id, which
			// the early exit in initPhoneList depends on.
			cursorLoader = new CursorLoader(ContactSelector.this, baseUri,
					projection, where, null, ContactsContract.Data.CONTACT_ID);
			break;
			
		case CURSOR_LOADER_PHONE_LIST:
			baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			projection = new String[] 
					{
			        	ContactsContract.CommonDataKinds.Phone._ID,
			        	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			        	ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			        	ContactsContract.CommonDataKinds.Phone.NUMBER 
					};
			
			where = ContactsContract.Data.MIMETYPE + "=" 
					+ "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
			
			
			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// When the mobile-only preference is set, the filter also requires the phone type
			// column (DATA2) to hold the mobile type.
			if (SP.getBoolean("chkBoxOnlyMobileNumber", false))
				where = where.concat(" AND " 
						+ ContactsContract.Data.DATA2 + "=" 
						+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			
			// Phones are ordered by display name, which sets the order inside each group's list.
			cursorLoader = new CursorLoader(ContactSelector.this, baseUri,
					projection, where, null, ContactsContract.Data.DISPLAY_NAME);
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each of the three loaders reports here once, in turn.
		cptCurLoaded--;
		
		switch (loader.getId()) {
		case CURSOR_LOADER_GROUP_LIST:
			if (data != null) {
				initGroupList(data);
				getLoaderManager().initLoader(CURSOR_LOADER_CONTACT_GROUP, null, this);
			}
			break;
			
		case CURSOR_LOADER_CONTACT_GROUP:
			if (data != null) {
				initContactGroupList(data);
				getLoaderManager().initLoader(CURSOR_LOADER_PHONE_LIST, null, this);
			}
			break;
			
		case CURSOR_LOADER_PHONE_LIST:
			if (data != null) {
				initPhoneList(data);
				// This is the last step: groupList is complete, so the pages can be built.
				initPager();
			}
			break;
		}
		
		if (cptCurLoaded == 0) {
			myDialog.dismiss();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	// One page per non-empty contact group
	private class ViewPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<ContactGroupSelector> fList = new ArrayList<>();
		private ArrayList<String> fTitle = new ArrayList<>();
		
		/**
		 * Walks the title-sorted group cursor and creates a page only for groups whose list holds
		 * at least one phone, passing the group id as the page's argument; fList and fTitle stay
		 * index-aligned.
		 */
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
			groupCursor.moveToFirst();
			while (!groupCursor.isAfterLast()) {
				if (groupList.get(groupCursor.getLong(0)).size() > 0) {
					ContactGroupSelector fGrpContactSel = new ContactGroupSelector();
					fList.add(fGrpContactSel);
					fTitle.add(groupCursor.getString(1));
					Bundle args = new Bundle();
					args.putLong(BUNDLE_CURRENT_GROUP_ID, groupCursor.getLong(0));
					fGrpContactSel.setArguments(args);
				}
				groupCursor.moveToNext();
			}
			// The group cursor has been read for the last time here, so its loader is released.
			getLoaderManager().destroyLoader(CURSOR_LOADER_GROUP_LIST);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the stored instance rather than creating a new one.
			return fList.get(position);
		}

		@Override
		public int getCount() {
			return fTitle.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fTitle.get(position);
		}
	}
	
	private void btnOkClick() {
		// Counts every entry in every group, checked or not and duplicates included, because
		// doInBackground publishes one progress step per entry; for example, groups of 4 and 2
		// phones give a maximum of 6.
		int size = 0;
		for (int i = 0; i < groupList.size(); i++) {
			ArrayList<InfoContact> contactList = groupList.get(groupList.keyAt(i));
			size += contactList.size();
		}
		
		new PrepareSelectedContact(size).execute();
		
	}
	
	class PrepareSelectedContact extends AsyncTask<Void, Void, ArrayList<ContactData>> {

		/**
		 * This task's own progress bar, separate from the activity's myDialog field.
		 */
		private ProgressDialog myDialog = new ProgressDialog(ContactSelector.this);
		
		public PrepareSelectedContact(int size) {
			myDialog.setTitle(getString(R.string.dlg_title_prepare_contacts));
			myDialog.setMessage(getString(R.string.dlg_msg_prepare_contacts_progress));
			myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myDialog.setMax(size);
			myDialog.setProgress(0);
		}
		
		@Override
		protected void onPreExecute() {
			myDialog.show();
		}
		
		@Override
		protected ArrayList<ContactData> doInBackground(Void... params) {
			ArrayList<ContactData> selList = new ArrayList<>();
			// Ids of phones already added, so a phone listed under several groups is returned only
			// once.
			ArrayList<Long> phoneIdList = new ArrayList<>();
			
			String nickName = "";
			
        	String[] projectionStructName = new String[] 
        			{
						ContactsContract.Data._ID,
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME 
			        };
			
			String[] projectionNickName = new String[] 
					{
						ContactsContract.Data._ID,
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.CommonDataKinds.Nickname.NAME
					};
			
			for (int i = 0; i < groupList.size(); i++) {
				long key = groupList.keyAt(i);
				ArrayList<InfoContact> contactList = groupList.get(key);
				for (InfoContact infoContact : contactList) {
					if (infoContact.isChecked) {
						boolean bAdd = true;
						// Avoid duplicate number
						for (Long idPhone : phoneIdList)
							if (idPhone == infoContact.phoneId) {
								bAdd = false;
								break;
							}
						if (bAdd) {
							// Get Nick Name
							nickName = "";
							// nickName was just reset, so a contact without a nickname row gets an
							// empty one; only the first row's name is used.
							String where = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'" +
									" AND " + ContactsContract.Data.CONTACT_ID + "=" + infoContact.contactId;
							Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionNickName, where, null, null);
							if (cur.moveToFirst()) {
								nickName = cur.getString(2);
							}
							cur.close();
							
							// Get first name, surname
							where = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
									" AND " + ContactsContract.Data.CONTACT_ID + "=" + infoContact.contactId;
							cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionStructName, where, null, null);
							// A phone is returned only if its contact has a structured-name row;
							// the ContactData takes display name, family name and given name from
							// columns 4, 3 and 2, and only then is the phone id recorded.
							if (cur.moveToFirst()) {
								ContactData cData = new ContactData(cur.getString(4), cur.getString(3),
										cur.getString(2), infoContact.mobilePhone, nickName);
								selList.add(cData);
								phoneIdList.add(infoContact.phoneId);
							}
							cur.close();
						}
					}
					// Called for every entry, checked or not, so the progress bar reaches the
					// maximum set in btnOkClick.
					publishProgress();
				}
			}
			return selList;
		}
		
		@Override
		protected void onProgressUpdate(Void...values) {
			myDialog.incrementProgressBy(1);
		}
		
		@Override
	    protected void onPostExecute(ArrayList<ContactData> selList) {
			if (myDialog.isShowing()) {
				myDialog.dismiss();
			}
			Intent intent = new Intent(ContactSelector.this, MainActivity.class);
			intent.putParcelableArrayListExtra(intentSelList, selList);
			// Hands the selected list to the caller under the intentSelList extra, with result
			// code 300.
			setResult(300, intent);
			finish();
		}
	}
	
	private void btnCancelClick() {
		// Finishes without calling setResult, so the caller gets the default canceled result.
		finish();
	}

}
