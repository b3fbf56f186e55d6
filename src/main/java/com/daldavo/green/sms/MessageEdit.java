/*
 * Activity for editing one message's title and text. It is started with extras giving a mode
 * (create or update), a title and, in update mode, the content. As the text changes, a TextWatcher
 * recounts the characters and the number of SMS parts the SmsManager would split it into, and
 * colors the info line to match. An emoji popup and a tag dialog both insert text at the current
 * selection, and a preview dialog formats the text against the last selected contact list. The OK
 * action puts the title, the content and the received mode into a result intent and finishes.
 */
package com.daldavo.green.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daldavo.green.sms.ui.emoji.EmojiEditText;

import io.klpu.emoji.EmojiPopup;
import io.klpu.emoji.EmojiView;

import java.util.ArrayList;

public class MessageEdit extends AppCompatActivity implements ListDialogFragment.ListDialogFragmentListener, EmojiView.EventListener, EmojiPopup.OnSoftKeyboardOpenCloseListener, PopupWindow.OnDismissListener {

    public static final String intentMsgContent = "content";
    public static final String intentMode = "mode";
    public static final String intentModeUpdate = "update";
    public static final String intentMsgTitle = "title";
    public static final String intentModeCreate = "create";
    /**
     * Set from the incoming extras and sent back in the result, so the caller can tell a create
     * from an update. It is static, so every instance of this activity shares it.
     */
    public static String msgMode;

    private TextView txtMsgInfo;
    private EditText txtMsgTitle;
    private EmojiEditText txtMsgContent; 
	/**
	 * Tag strings loaded from resources in onCreate. The index chosen in the tag dialog is looked
	 * up here, so the dialog list and this array must keep the same order.
	 */
	private static String[] tag_array;
	/**
	 * Records which list dialog was opened last: 0 for the tag menu, 1 for the preview. Only 0
	 * makes a selection change the text.
	 */
	private static int dialogType;	
	private ImageView emojiButton;
	private EmojiPopup popup;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		

		txtMsgInfo = (TextView) findViewById(R.id.txtMsgInfo);
		
		tag_array = getResources().getStringArray(R.array.msg_dynamic_tag_field);

		txtMsgTitle = (EditText) findViewById(R.id.txtInput1);
		txtMsgContent = (EmojiEditText) findViewById(R.id.txtInput2);
		emojiButton = (ImageView) findViewById(R.id.emoji_btn);
		View rootView = findViewById(R.id.root_view);		
		
		// build EmojiPopup
		popup = new EmojiPopup(rootView, this);
		popup.setSizeForSoftKeyboard();
		popup.setOnDismissListener(this);
		popup.setOnSoftKeyboardOpenCloseListener(this);
		
		// handle emoji
		popup.setEventListener(this);
		emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// There are three cases. If the popup is showing, it is dismissed. If the keyboard
				// is open, the popup is shown at the bottom straight away. Otherwise the content
				// field takes focus, showAtBottomPending is called and the soft keyboard is
				// requested.
				if (!popup.isShowing()) {
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						changeEmojiKeyboardIcon(emojiButton,
								R.drawable.ic_keyboard);
					} else {
						txtMsgContent.setFocusableInTouchMode(true);
						txtMsgContent.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(txtMsgContent,
								InputMethodManager.SHOW_IMPLICIT);
						// The button shows the keyboard image while the popup is up, and onDismiss
						// switches it back to the smiley.
						changeEmojiKeyboardIcon(emojiButton,
								R.drawable.ic_keyboard);
					}
				} else {
					popup.dismiss();
				}
			}
		});  
		
		// Retrieve data from previous activity
		Bundle extras = getIntent().getExtras();
		// Without extras the fields stay empty and msgMode keeps whatever value it last held.
		if (extras != null) {
			msgMode = extras.getString(intentMode);
			String title = extras.getString(intentMsgTitle);
			
			if (msgMode.equals(intentModeUpdate)) {
				String msg = extras.getString(intentMsgContent);
				txtMsgContent.setText(msg);
				setTitle(getString(R.string.message));
			}
			
			if (msgMode.equals(intentModeCreate)) {
				setTitle(getString(R.string.message_new));
			}
			// Needed here because the TextWatcher is only added below, so the setText above does
			// not trigger it. This call fills the info line for the starting text.
			calculateTextLenght(txtMsgContent.getText());
			txtMsgContent.requestFocus();

			txtMsgTitle.setText(title);
		}
		
		// Updates the message length and SMS counter
		txtMsgContent.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {calculateTextLenght(s); }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		    public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	}

	/**
	 * Shows the character count and the SMS part count through plural resources chosen by the
	 * character count. More than one part turns the line orange; one part or fewer turns it green.
	 * For example, 200 GSM characters split into 2 parts and show in orange.
	 */
	private void calculateTextLenght(Editable s) {
        String msg = s.toString();
        int msgSize = msg.length();
        int smsCount = getSmsCount(msg);
        
        if (smsCount > 1 ) {
        	txtMsgInfo.setText(getResources().getQuantityString(R.plurals.msg_long, msgSize, msgSize, smsCount));
        	txtMsgInfo.setTextColor(getResources().getColor(R.color.holo_orange_dark));
        }
        else {
        	txtMsgInfo.setText(getResources().getQuantityString(R.plurals.msg_short, msgSize, msgSize, smsCount));
        	txtMsgInfo.setTextColor(getResources().getColor(R.color.holo_green_dark));
        }
	}

	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
	    iconToBeChanged.setImageResource(drawableResourceId);
	}	
	
	/**
	 * Returns the number of parts that SmsManager.divideMessage produces, or 0 if getDefault gives
	 * no manager.
	 */
	private int getSmsCount(String msg) {
		int smsCount = 0;

		SmsManager smsMgr = SmsManager.getDefault();
		if (smsMgr != null) {
			ArrayList<String> parts = smsMgr.divideMessage(msg);
			smsCount = parts.size();
		}
		return smsCount;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()){
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    case R.id.action_ok:
			btnOkClick();
	        break;
	    case R.id.action_cancel:
			btnCancelClick();
	        break;
	    default:
	        break;
    }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Packs the edited title and content, together with the mode received at start, into the
	 * result intent with result code 100. MessageList reads these extras in onActivityResult.
	 */
	private void btnOkClick() {
		String msgTitle = txtMsgTitle.getText().toString();
		String msgContent = txtMsgContent.getText().toString();
		
        Intent intent = new Intent(MessageEdit.this, MainActivity.class);
        intent.putExtra(intentMsgTitle, msgTitle);	
        intent.putExtra(intentMsgContent, msgContent); 
        intent.putExtra(intentMode, msgMode);	
		
		setResult(100, intent);
		finish();
	}

	private void btnCancelClick() { 
		finish();
	}	
	
    /**
     * Opens the tag list dialog. The chosen index comes back through
     * onListDialogFragmentItemSelected while dialogType is 0.
     */
    public void displayMenuTag(View view) {
    	dialogType = 0;
    	ListDialogFragment menuFragment = ListDialogFragment.newInstance();
    	menuFragment.setTitle(R.string.dlg_title_insert_dynamic_tag);
    	menuFragment.setTextArray(tag_array);
    	Integer[] icon_array = {R.drawable.ic_action_labels};
    	menuFragment.setIconArray(icon_array);						
    	menuFragment.show(getFragmentManager(), ListDialogFragment.TAG);
    }
    
  
    /**
     * Formats the current text for at most 25 contacts of the last selected list and shows the
     * results in a list dialog. A null array means the list has no contacts, so a toast is shown
     * instead.
     */
    public void previewMessages(View view) {
    	String[] msgPreview = null;
    	
    	InnerPreference prefs = InnerPreference.getInstance(this);   	
    	MessageFormat msgFormat = new MessageFormat(prefs.getLastSelectedListId(), txtMsgContent.getText().toString(), this);
    	msgPreview = msgFormat.getFormatMsgArray(25);    	

    	if (msgPreview != null) {
        	dialogType = 1;
        	ListDialogFragment menuFragment = ListDialogFragment.newInstance();
        	menuFragment.setTitle(R.string.dlg_title_msg_preview); 
         	menuFragment.setTextArray(msgPreview);
        	Integer[] icon_array = {R.drawable.ic_maps_local_post_office};
        	menuFragment.setIconArray(icon_array);						
        	menuFragment.show(getFragmentManager(), ListDialogFragment.TAG);  
        	
    	}
    	else {
    		Toast.makeText(this,
    				getString(R.string.msg_preview_contact_list_empty),
    				Toast.LENGTH_SHORT).show();
    	}
    }
    
	@Override
	public void onListDialogFragmentItemSelected(int item) {
		// Replaces the selection with the chosen tag, or inserts it at the cursor when nothing is
		// selected, then puts the cursor just after the tag. For example, with "Hi !" and the
		// cursor at 3, a 6-character tag gives the tag between "Hi " and "!", with the cursor at 3
		// + 6 = 9.
		if (dialogType == 0) {						
			int selStart = txtMsgContent.getSelectionStart();
			int selEnd = txtMsgContent.getSelectionEnd();
			// selection may be reversed when made backwards
			int pos1 = Math.min(selStart, selEnd);
			int pos2 = Math.max(selStart, selEnd);
			
			String strMsg = txtMsgContent.getText().toString();
			String strBefore = strMsg.substring(0, pos1);
			String strAfter = strMsg.substring(pos2, strMsg.length());	
			String strLabel = tag_array[item];

			txtMsgContent.setText(strBefore + strLabel + strAfter);
			txtMsgContent.setSelection(pos1 + strLabel.length());
		}
		
	} 
	 

	@Override
	public void onBackspace() {
		// Sends a DEL key-down to the field, so the deletion goes through the field's normal key
		// handling.
		txtMsgContent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL));
	}

	@Override
	public void onEmojiSelected(String emojiCode) {
		// The code is parsed as a hexadecimal code point. For example, "1F600" becomes 0x1F600 =
		// 128512, which is above 0xFFFF, so Character.toChars returns two chars (a surrogate
		// pair).
		String ns = "0x" + emojiCode;
		int i = Integer.decode(ns);
		char[] chars = Character.toChars(i);	
		String s = String.valueOf(chars);
		
		int start = txtMsgContent.getSelectionStart();
		int end = txtMsgContent.getSelectionEnd();		
		// A negative selection start means the field has no cursor, so the emoji goes at the end.
		// Otherwise it replaces the selection, using min and max because a backward selection has
		// start greater than end.
		if (start < 0) {
			txtMsgContent.append(s);
		} else {
			txtMsgContent.getText().replace(Math.min(start, end),
					Math.max(start, end), s, 0, s.length());
		}
	}

	@Override
	public void onDismiss() {
		changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_smiley);		
	}

	@Override
	public void onKeyboardOpen(int keyBoardHeight) {
	}

	@Override
	public void onKeyboardClose() {
		// Closing the keyboard also closes the emoji popup, and the dismiss listener set in
		// onCreate then restores the smiley icon.
		if (popup.isShowing())
			popup.dismiss();
	}

}
