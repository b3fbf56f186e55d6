/*
 * Shows the contacts of the current list, read from DbContactList through a CursorLoader into a
 * CursorAdapter, and adds contacts to that list through three background tasks that each show a
 * horizontal progress dialog. The static fields mDb and currentList are shared by the static
 * loader and the tasks, so the list chosen at insert or load time is whatever currentList holds
 * then. Every reload restarts loader 2, and each finished load swaps the cursor, which clears the
 * row selection. The host activity must implement MainPhoneListListener, since load completion and
 * selection changes are reported through mCallback.
 */
package com.daldavo.green.sms;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.ArrayList;

public class MainPhoneList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Static so the static ContactListLoader can query it; it is reassigned on every onCreateView.
	 */
	private static DbContactList mDb;
	private ListView myList;
	private LoaderManager loaderManager;
	/**
	 * Read on each iteration of the task loops and on each loader run, so changing it with
	 * updateList redirects later inserts and loads to the new list.
	 */
	private static int currentList;
	private CustomCursorAdapter myAdapter;
	private Button btnAddContact;
	private MainPhoneListListener mCallback;
	private Animation myListAnim;
	/**
	 * True for the first load and after updateList; reloads caused by edits or imports set it
	 * false so the list does not replay its appear animation.
	 */
	private boolean animateList = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.main_list, container, false);
        
		mDb = DbContactList.getInstance(getActivity());
		myList = (ListView) view.findViewById(R.id.phoneList);
		btnAddContact = (Button) view.findViewById(R.id.btnAddContact);
		myListAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.list_appear);
		
		// Needs the fragment to have been created with an arguments bundle holding CURRENT_LIST.
		currentList = getArguments().getInt("CURRENT_LIST");
		
        // Starts with no cursor; rows appear only once onLoadFinished swaps one in.
        myAdapter = new CustomCursorAdapter(getActivity().getApplicationContext(), null, 0);
        myList.setAdapter(myAdapter);
        
        loaderManager = getActivity().getLoaderManager();
        // Every reload uses the same id 2 with restartLoader, so onCreateLoader builds a fresh
        // loader that reads the current value of currentList.
        loaderManager.initLoader(2, null, this);
		
		return view;
	}
	
	public void updateList(int curList) {
		currentList = curList;
		animateList = true;
		loaderManager.restartLoader(2, null, this);
	}
	
	public void updateCurrentList() {
		animateList = false;
		loaderManager.restartLoader(2, null, this);
	}
	
	public int getSelectedCount() {
		return myAdapter.getSelectedCount();
	}
	
	/**
	 * Deletes the checked contact ids; the reload that follows swaps the cursor, which empties the
	 * selection.
	 */
	public void removeSelectedContact() {
		mDb.removeContactList(myAdapter.selectedItems);
		updateCurrentList();
	}
	
	public void AddContactsFromArrayList(ArrayList<ContactData> selList, boolean bProVersion) {
		new SaveContactArrayToDb(selList.size(), bProVersion).execute(selList);
	}
	
	public void copyListContacts(int idFromList) {
		new CopyDbContacts(mDb.getContactCount(idFromList)).execute(idFromList);
	}
	
	public void copyCampaignRecipientsWithError(int idCampaign) {
		new CopyCampaignRcptErr(mDb.getCampaignDErrorCount(idCampaign)).execute(idCampaign);
	}
	
	public void AddNumbersFromString(String result, boolean bProVersion) {
		if(!result.equals("")) {
			// Splits on commas, semicolons or line breaks, and CRLF counts as one break.
			// "a;b\r\nc" gives three numbers, and "a,,b" gives two, since empty entries are
			// skipped.
			String [] pList = result.split(",|;|\\r\\n|\\r|\\n");
			ArrayList<ContactData> selList = new ArrayList<>();
			
			for(String sel : pList) {
				// Blank entries are skipped, but kept entries are stored untrimmed, so " 555"
				// keeps its leading space as the phone number.
				if(sel.trim().equals("")) continue;
				// The number goes in the fourth constructor slot and the other fields are empty
				// strings.
				ContactData c = new ContactData("", "", "", sel, "");
				selList.add(c);
			}
        
			int cpt = selList.size();
			new SaveContactArrayToDb(cpt, bProVersion).execute(selList);
		} else
			Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.msg_end_load, 0, 0), Toast.LENGTH_SHORT).show();
	}
	
	public void removeAllContacts() {
		mDb.removeAllListContacts(currentList);
		animateList = false;
		loaderManager.restartLoader(2, null, this);
	}

	/**
	 * Refreshes without animation and reports how many contacts were recorded, using the plural
	 * form for cpt.
	 */
	private void updateContactList(int cpt) {
		animateList = false;
		loaderManager.restartLoader(2, null, this);
				
		Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.msg_end_load, cpt, cpt), Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Inserts the given contacts into currentList. Without the pro flag it stops once the list
	 * would exceed 50 contacts and afterwards asks the host to suggest buying.
	 */
	class SaveContactArrayToDb extends AsyncTask<ArrayList<ContactData>, Void, Integer> {
	    private ProgressDialog myDialog;
	    private boolean bProVersion, bDisplayBuySuggest;
	    private int contactCount = 0;

	    public SaveContactArrayToDb(int size, boolean bPro) {
        	bProVersion = bPro;
        	bDisplayBuySuggest = false;
			myDialog = new ProgressDialog(getActivity());
			myDialog.setTitle(getString(R.string.dlg_title_record_contacts));
			myDialog.setMessage(getString(R.string.dlg_msg_record_contacts_progress));
			myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myDialog.setMax(size);
			myDialog.setProgress(0);
			
			// Counted once, before the task runs, so the limit check uses the size the list had at
			// creation time.
			if(!bProVersion)
				contactCount = mDb.getContactCount(currentList);
		}
		
		@Override
		protected void onPreExecute() {
			myDialog.show();
		}	

	    protected Integer doInBackground(ArrayList<ContactData>... selList) {
	    	int cpt = 0;

	    	for(ContactData sel : selList[0]) {
				if(!bProVersion) {
					// Example: with 48 contacts already stored, the first two entries pass (48 and
					// 49 are not above 49) and are added, the third sees 50 and stops, returning
					// 2. With 50 or more stored, nothing is added and 0 is returned.
					if((contactCount + cpt) > 49) {
						bDisplayBuySuggest = true;
						return cpt;
					}

					// Only the non-pro path counts; in pro mode cpt stays 0 and the size of the
					// whole list is returned.
					cpt ++;
				}

	    		mDb.addContact(currentList, sel);
	    		publishProgress();
	    	}

	        return selList[0].size();
	    }
	    
	    protected void onProgressUpdate(Void ... unused) {
	    	myDialog.incrementProgressBy(1);
	    }

	    protected void onPostExecute(Integer size) {
	    	// The refresh and the buying suggestion happen only if the progress dialog is still
	    	// showing.
	    	if(myDialog.isShowing()) {
	    		myDialog.dismiss();
	    		updateContactList(size);

	    		if(bDisplayBuySuggest)
	    			((MainActivity)(getActivity())).suggestBuyingProVersion();
	    	}
	    }
	}

	/**
	 * Copies every contact of another list into currentList, reading name and number fields from
	 * cursor columns 2 to 6.
	 */
	class CopyDbContacts extends AsyncTask<Integer, Void, Integer> {
	    private ProgressDialog myDialog;
	    
	    public CopyDbContacts(int size) {
			myDialog = new ProgressDialog(getActivity());
			myDialog.setTitle(getString(R.string.dlg_title_copy_contacts));
			myDialog.setMessage(getString(R.string.dlg_msg_copy_contacts_progress));
			myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myDialog.setMax(size);
			myDialog.setProgress(0);
		}
	    
		@Override
		protected void onPreExecute() {
			myDialog.show();
		}	
	    
	    protected Integer doInBackground(Integer ...idList) {
	    	int cpt = 0;
	    	Cursor cur = mDb.getContactListCursor(idList[0]);
	    	
	    	if(cur != null) { 
		    	// The loop reads before moving, so it relies on the cursor already being on its
		    	// first row; an empty cursor is already after its last row and copies nothing.
		    	while(!cur.isAfterLast()) {
					ContactData cData = new ContactData(cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6));
					mDb.addContact(currentList, cData);
		    		publishProgress();
		    		cur.moveToNext();
		    	}
		    	// The row count equals the number of contacts copied, since each row is inserted
		    	// once.
		    	cpt = cur.getCount();
		    	cur.close();
	    	}
	    	
	        return cpt;
	    }

	    protected void onProgressUpdate(Void ... unused) {
	    	myDialog.incrementProgressBy(1);
	    }

	    protected void onPostExecute(Integer size) {
	    	if(myDialog.isShowing() == true) {
	    		myDialog.dismiss();
	    		updateContactList(size);
	    	}
	    }
	}

	/**
	 * Copies the recipients that a campaign recorded with an error into currentList, reading
	 * cursor columns 0 to 4.
	 */
	class CopyCampaignRcptErr extends AsyncTask<Integer, Void, Integer> {
	    private ProgressDialog myDialog;
	    
	    public CopyCampaignRcptErr(int size) {
			myDialog = new ProgressDialog(getActivity());
			myDialog.setTitle(getString(R.string.dlg_title_copy_contacts));
			myDialog.setMessage(getString(R.string.dlg_msg_copy_contacts_progress));
			myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myDialog.setMax(size);
			myDialog.setProgress(0);
		}
	    
		@Override
		protected void onPreExecute() {
			myDialog.show();
		}	
	    
	    protected Integer doInBackground(Integer ...idCampaign) {
	    	int cpt = 0;
	    	Cursor cur = mDb.getCampaignDContactError(idCampaign[0]);
	    	
	    	if(cur != null) {
	    	
		    	while(!cur.isAfterLast()) {
					ContactData cData = new ContactData(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4));
					mDb.addContact(currentList, cData);
		    		publishProgress();
		    		cur.moveToNext();
		    	}
		    	cpt = cur.getCount();
		    	cur.close();
	    	}
	    	
	        return cpt;
	    }

	    protected void onProgressUpdate(Void ... unused) {
	    	myDialog.incrementProgressBy(1);
	    }

	    protected void onPostExecute(Integer size) {
	    	if(myDialog.isShowing() == true) {
	    		myDialog.dismiss();
	    		updateContactList(size);
	    	}
	    }
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		return new ContactListLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The overridden swapCursor also clears the selection and reports a count of 0 before the
		// load-finished callback.
		myAdapter.swapCursor(cursor);
		mCallback.onMainPhoneListLoadFinished();
		
		// An empty list shows the add-contact button instead of the list animation.
		if(myAdapter.getCount() == 0) {
			btnAddContact.setVisibility(View.VISIBLE);
		} else {
			btnAddContact.setVisibility(View.INVISIBLE);
			if(animateList)
				myList.startAnimation(myListAnim);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		myAdapter.swapCursor(null);
	}

	static private class ContactListLoader extends CursorLoader {
        public ContactListLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
        	return mDb.getContactListCursor(currentList);
        }
    }
    	
	private class CustomCursorAdapter extends CursorAdapter {
	    final String errLetter = "#";
	    final int errColor = getResources().getColor(R.color.holo_red_dark);
	    Animation myAnim;
	    ArrayList<Integer> selectedItems = new ArrayList<>();
	    ColorGenerator generator;

        public CustomCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			myAnim = AnimationUtils.loadAnimation(context, R.anim.list_item_drop);
			generator = ColorGenerator.MATERIAL;
		}
	    
	    /**
	     * Colour comes from the phone number in column 5 and the letter from the first character
	     * of the name in column 2. For name "Ann" and number "555" the icon is "A" in the colour
	     * ColorGenerator maps "555" to; an empty name gives "#" and an empty number gives the red
	     * error colour.
	     */
	    private TextDrawable getIcon(Cursor cur) {
	    	int color = errColor;
	    	String letter = errLetter;

	    	if(cur.getString(5).length() > 0)
	    		color = generator.getColor(cur.getString(5));

	    	if(cur.getString(2).length() > 0)
	    		letter = cur.getString(2).substring(0, 1);

	    	return TextDrawable.builder().buildRound(letter, color);
	    }

	    private TextDrawable getIcon(int contactId) {
	    	// Reopens the contact row to rebuild its icon when a check mark is removed; this
	    	// relies on the returned cursor already being positioned on that row.
	    	Cursor cur = mDb.getContactCursor(contactId);
	    	TextDrawable txtDraw = getIcon(cur);
	    	cur.close();
	    	return txtDraw;
	    }

	    private Drawable getCheckedIcon() {
			return ContextCompat.getDrawable(getActivity(), R.drawable.ic_face_check);
	    }
	    
	    public int getSelectedCount() {
	    	return selectedItems.size();
	    }

		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	       // The listeners are attached once per inflated row and read the contact id from the
	       // view tag, which bindView resets, so a recycled row acts on the contact it currently
	       // shows.
	       View row = getActivity().getLayoutInflater().inflate(R.layout.main_list_item, parent, false);
	       ViewHolder holder = new ViewHolder(row);

	       row.setTag(holder);
	       
	       View.OnClickListener edit = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int contactId = (Integer) v.getTag();

					Intent i = new Intent(getActivity(), ContactEdit.class);
					i.putExtra(ContactEdit.intentContactId, contactId);
					startActivityForResult(i, 400);
				}
	       };
	    
	       holder.imgDel.setOnClickListener(edit); 
	       
	       View.OnClickListener face = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int contactId = (Integer) v.getTag();

					// Clicking the face toggles the contact in selectedItems and swaps its icon
					// between the check mark and the letter icon.
					if(selectedItems.indexOf(contactId) == -1) {
						selectedItems.add(contactId);
						((ImageView) v).setImageDrawable(getCheckedIcon());
					} else {
						// indexOf gives an int, so remove deletes by position rather than looking
						// the Integer up as an object.
						selectedItems.remove(selectedItems.indexOf(contactId));
						((ImageView) v).setImageDrawable(getIcon(contactId));
					}

					mCallback.onRecipientSelectionChanged(selectedItems.size());
				}
		   };
		    
	       holder.imgFace.setOnClickListener(face);
	       
	       return row;
	    }

	    @Override
	    public void bindView(View row, Context context, Cursor cursor) {
		    int contactId = cursor.getInt(0);
	    	ViewHolder holder = (ViewHolder) row.getTag();
	    	
		    holder.txtName.setText(cursor.getString(2));
		    holder.txtPhone.setText(cursor.getString(5));
		    holder.imgDel.setTag(cursor.getInt(0));
		    holder.imgFace.setTag(contactId);
		    
		    // Restores the check mark on recycled rows whose contact is still selected.
		    if(selectedItems.indexOf(contactId) == -1)
		    	holder.imgFace.setImageDrawable(getIcon(cursor));
		    else
		    	holder.imgFace.setImageDrawable(getCheckedIcon());
	    }
	    
		@Override
	    public Cursor swapCursor(Cursor newCursor) {
	        Cursor old = super.swapCursor(newCursor);
	        
	        // Selected ids belong to the old cursor, so they are dropped and the host is told the
	        // count is now 0.
	        selectedItems.clear();
	        mCallback.onRecipientSelectionChanged(selectedItems.size());
	        
	        return old;
	    }
	}
	
	private class ViewHolder {
	    TextView txtName = null;
	    TextView txtPhone = null;
	    ImageView imgDel = null;
	    ImageView imgFace = null;
	    
	    ViewHolder(View base) {
	    	txtName = (TextView) base.findViewById(R.id.contact_name);
	    	txtPhone = (TextView) base.findViewById(R.id.contact_phone);
	    	imgDel = (ImageView) base.findViewById(R.id.img_del);
	    	imgFace = (ImageView) base.findViewById(R.id.img_face);
	    }
	 }
	
    public interface MainPhoneListListener {
    	public void onRecipientSelectionChanged(int selCount);
    	public void onMainPhoneListLoadFinished();
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	// Throws ClassCastException if the host activity does not implement MainPhoneListListener.
    	mCallback = (MainPhoneListListener) activity;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       	switch(requestCode) { 
       		// 400 is the request code used when the edit screen is opened from a row.
       		case 400 : 
       			if(data != null) {
       				// A missing extra defaults to true, so the list reloads unless the edit screen
       				// explicitly reports no change; null data causes no reload.
       				boolean updateRecipientsList = data.getBooleanExtra(ContactEdit.intentContactUpdated, true);

       				if(updateRecipientsList)
       					updateCurrentList();
       			}
       		break;
       	} 
	}
}
