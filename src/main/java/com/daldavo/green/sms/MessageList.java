/*
 * Fragment that lists stored messages through a CursorLoader with id 3. Every add, update or
 * delete restarts that loader, and onLoadFinished puts the new cursor into the adapter, checks the
 * selected row again and reports the selection to the hosting activity. Each row has edit and
 * delete buttons tagged with the message id. Edit starts MessageEdit for a result, and
 * onActivityResult writes the update back. The message in use by a campaign can be neither edited
 * nor deleted, and deletion is refused when only one message remains.
 */
package com.daldavo.green.sms;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class MessageList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Static because the static MessageListLoader reads it in loadInBackground. It is set in
	 * onCreateView before the loader starts.
	 */
	private static DbContactList mDb;
	/**
	 * Id of the selected message. A value of 0 or less means none is selected, and onLoadFinished
	 * then picks the first row.
	 */
	private int currentMsgId;
	/**
	 * Id of the message opened for editing, kept so onActivityResult knows which message to
	 * update.
	 */
	private int ModifMsgId;

	// Widgets
	private ListView myList;
	private CustomCursorAdapter myAdapter;
	
	// Preferences
	private static InnerPreference prefs;
	
	// Callback handler
	private MessageListListener mCallback;

	// Loader
	private LoaderManager loaderManager;
	    
	private static class MessageListLoader extends CursorLoader {
		public MessageListLoader(Context context) {
		    super(context);
		}

		@Override
		public Cursor loadInBackground() {
			return mDb.getMessageListCursor();
		}
    }
	
    public interface MessageListListener {
        void onMessageSelected(int msgId);
        void onMessageListLoadFinished();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(R.layout.msg_list, container, false);
		
		prefs = InnerPreference.getInstance(getActivity());
		currentMsgId = prefs.getLastSelectedMsgId();
		
		mDb = DbContactList.getInstance(getActivity());
		myList = (ListView) view.findViewById(R.id.msg_list);
		
		// Seeds a default message so the list is not empty on first display.
		if (mDb.getMessageCount() == 0)
			mDb.addMessage(getString(R.string.message_title_default), ":)");

		myAdapter = new CustomCursorAdapter(getActivity().getApplicationContext(), null, 0);
    	myList.setAdapter(myAdapter);
    	myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    			Cursor cur = (Cursor) myAdapter.getItem(position);
    			// In the message cursor, column 0 is the id, column 1 the title and column 2 the
    			// content; bindView reads the same columns.
    			getActivity().setTitle(cur.getString(1));
    			currentMsgId = (int) id;
    			mCallback.onMessageSelected(currentMsgId);
    		}
    	});
    	
    	loaderManager = getActivity().getLoaderManager();
    	// The same id 3 is used by restartLoader after each database change, so the list reloads.
    	loaderManager.initLoader(3, null, this);
		
    	return view;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mCallback = (MessageListListener) activity;
	}	
	
	public void addMessage(String title, String msg) {
		mDb.addMessage(title, msg);
		loaderManager.restartLoader(3, null, this);
	}
    	
    private void updateMessage(int idMsg, String title, String msg) {
    	mDb.updateMessage(idMsg, title, msg);
    	loaderManager.restartLoader(3, null, this); 
    }
    
    public void deleteMessage(int idMsg) {
		mDb.removeMessage(idMsg);
    	// Resetting the selection to 0 makes the next onLoadFinished select the first row.
    	if (idMsg == currentMsgId)
    		currentMsgId = 0;
		loaderManager.restartLoader(3, null, this);
    }
    
    /**
     * Linear search of the adapter for the row with this id. It returns position 0 when the id is
     * not positive or is not found.
     */
    private int getItemPositionFromId(long idItem) {
    	int position = 0;
    	
    	if (idItem > 0) {
        	for (int i=0; i< myAdapter.getCount(); i++) {
        		if (myAdapter.getItemId(i) == idItem) {
        			position = i;
        			break;
        		}
        	}   		
    	}

    	return position;
    }

	private class CustomCursorAdapter extends CursorAdapter {
		public CustomCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View row = getActivity().getLayoutInflater().inflate(R.layout.msg_list_item, parent, false);
			
			ViewHolder holder = new ViewHolder(row);
			row.setTag(holder);		
	
			View.OnClickListener deleteListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The tagged id is compared with the campaign's message id, and the edit
					// listener does the same, so the message in use can be neither deleted nor
					// edited.
					if (prefs.getCampaignMsgIdInUse() != (Integer) v.getTag()) {
						final CustomDialogFragment myDialog = CustomDialogFragment.newInstance();
						myDialog.setTitle(R.string.dlg_title_delete_msg);
						myDialog.setMessage(getString(R.string.dlg_msg_delete_msg, getMessageTitle((Integer)v.getTag())));
						myDialog.setIcon(R.drawable.ic_action_warning);
						myDialog.setPositiveListener(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								int msgId = (Integer)v.getTag();
								
								// Counted at confirmation time, so the last message is kept. The
								// row plays the drop animation and is deleted only when the
								// animation ends.
								if (mDb.getMessageCount() > 1) {
									Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.list_item_drop);
									deleteOnAnimationComplete(myAnim, msgId);
									row.startAnimation(myAnim);
	    		        		}
								else
	    		        			Toast.makeText(getActivity(), getString(R.string.msg_last_msg), Toast.LENGTH_SHORT).show();
	    		        }});
		    		myDialog.setNegativeListener(null);			 
		    		myDialog.show(getFragmentManager(), CustomDialogFragment.TAG);
				}
				else
					Toast.makeText(getActivity(), getString(R.string.msg_send_not_allowed_while_campaign_msg), Toast.LENGTH_SHORT).show();
				}        	
			};
			holder.btnDel.setOnClickListener(deleteListener);
	
			View.OnClickListener editListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (prefs.getCampaignMsgIdInUse() != (Integer) v.getTag()) {
						int msgId = (Integer) v.getTag();
						// Stored for onActivityResult, because the result intent carries no
						// message id.
						ModifMsgId = msgId;
						
						Cursor cur = mDb.getMessage(msgId);
						String title = cur.getString(1);
						String msg = cur.getString(2);
						cur.close();   
						
				        Intent editIntent = new Intent(getActivity(), MessageEdit.class);
				        editIntent.putExtra(MessageEdit.intentMode, MessageEdit.intentModeUpdate);
				        editIntent.putExtra(MessageEdit.intentMsgTitle, title);
				        editIntent.putExtra(MessageEdit.intentMsgContent, msg);
					 	// Request code 100 is the case that onActivityResult matches.
					 	startActivityForResult(editIntent, 100);
					}
					else
						Toast.makeText(getActivity(), getString(R.string.msg_send_not_allowed_while_campaign_msg), Toast.LENGTH_SHORT).show();
				}
			};
			holder.btnEdit.setOnClickListener(editListener);
	
			return row;
		}
	
		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) row.getTag();
			
			TextView txtTitle = holder.txtTitle;
			txtTitle.setText(cursor.getString(1));
			
			TextView txtMsg = holder.txtMsg; 
			txtMsg.setText(cursor.getString(2));
			
			// Both buttons carry the row's message id, which the click listeners read back. It is
			// set in bindView because recycled rows get rebound to other messages.
			holder.btnDel.setTag(cursor.getInt(0));
			holder.btnEdit.setTag(cursor.getInt(0));
		}
	}
	   
	// Caches the row's child views
    private class ViewHolder {
    	TextView txtMsg = null;
    	TextView txtTitle = null;
    	ImageView btnDel = null ;
    	ImageView btnEdit = null;

    	ViewHolder(View base) {
    		txtMsg = (TextView) base.findViewById(R.id.txtMsg);
    		txtTitle = (TextView) base.findViewById(R.id.txtTitle);
    		btnDel = (ImageView) base.findViewById(R.id.img_del);
    		btnEdit = (ImageView) base.findViewById(R.id.img_edit);
    	}
    }
        
	private String getMessageTitle(int idMsg) {
		Cursor cur = mDb.getMessage(idMsg);
		String str = cur.getString(1);
		cur.close();
		
		return str;
	}
	
    public String getCheckedMsgTitle() {
        return getMessageTitle(getCheckedMsgId());
    }
    
    public int getCheckedMsgId() {
    	return currentMsgId;
    }
    
    private void deleteOnAnimationComplete(Animation fadeout, final int idMsg) {
    	fadeout.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				deleteMessage(idMsg);
			}
		});

    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);   
     	switch (requestCode) {
     	case (100) : {
     		if (data != null) {
				String msgTitle = data.getStringExtra(MessageEdit.intentMsgTitle);
				String msgContent = data.getStringExtra(MessageEdit.intentMsgContent);
			     			
				// Only an update result is saved here, and it goes to the message stored in
				// ModifMsgId.
				if (data.getStringExtra(MessageEdit.intentMode).equals(MessageEdit.intentModeUpdate)) {
					updateMessage(ModifMsgId, msgTitle, msgContent);
				}
				
				// Keeps the activity title in step when the edited message is the selected one.
				if (currentMsgId == ModifMsgId)
					getActivity().setTitle(msgTitle);
     		}
  		break;}
     	}
     }

    // Loader must implement LoaderManager.LoaderCallbacks<Cursor> in order to use these two methods
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new MessageListLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The new cursor must be in the adapter before getItemId and the position lookup below
        // read it.
        myAdapter.swapCursor(cursor);
        mCallback.onMessageListLoadFinished();
        
    	// Check first item if no last selected msg
    	if (currentMsgId < 1) {
    		currentMsgId = (int) myAdapter.getItemId(0);
    		prefs.setLastSelectedMsgId(currentMsgId);
     	}
    	
    	// Checks the selected row again after each reload; an id that no longer exists falls back
    	// to position 0.
    	myList.setItemChecked(getItemPositionFromId(currentMsgId), true);
    	mCallback.onMessageSelected(currentMsgId);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the cursor so the adapter stops using it once the loader releases it.
		myAdapter.swapCursor(null);
	}	
	
}
