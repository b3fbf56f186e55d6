package com.daldavo.green.sms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.daldavo.green.sms.ui.emoji.EmojiTextView;

/**
 * Dialog that lists text items with icons. Set the text and icon arrays before showing it, and
 * make sure the host activity implements ListDialogFragmentListener. The title, texts and icons
 * are kept in the saved state, so a recreated dialog shows them again.
 */
public class ListDialogFragment extends DialogFragment {

	private ListDialogFragmentListener mCallback;
	private int dialogTitleResId;
	private String [] items_text;
	private Integer [] items_icons_id;
	private Drawable [] items_icon;
    public static String TAG = "ListDialogFragment";


	public interface ListDialogFragmentListener {
	    public void onListDialogFragmentItemSelected(int position);
	}
	
	public void setTextArray(String [] array) {
	    items_text = array;
	}
	
	public void setIconArray(Integer [] array) {
	    items_icons_id = array;
	}
	
	public void setTitle(int titleResId) {
	    dialogTitleResId = titleResId;
	}

    public static ListDialogFragment newInstance() {
        //  Create an instance of the dialog fragment and return it
        ListDialogFragment frag = new ListDialogFragment();

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A fragment that the system recreates gets its title, texts and icons back from its state
        if (savedInstanceState != null) {
            dialogTitleResId = savedInstanceState.getInt("title");
            items_text = savedInstanceState.getStringArray("texts");
            items_icons_id = (Integer[]) savedInstanceState.getSerializable("icons");
        }

        builder .setTitle(dialogTitleResId);

        // Populate icons list
        items_icon = new Drawable[items_icons_id.length];
        int cpt = 0;

        for (Integer i : items_icons_id) {
            items_icon[cpt++] = ContextCompat.getDrawable(getActivity(), i);
        }

        ListAdapter adapter = new CustomAdapter(items_text); 
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   // The 'item' argument contains the index position of the selected item
                    dialog.dismiss();
                    // The dialog is dismissed before the listener hears which index was chosen.
                    mCallback.onListDialogFragmentItemSelected(item);
               }
        });
 
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title", dialogTitleResId);
        outState.putStringArray("texts", items_text);
        outState.putSerializable("icons", items_icons_id);
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // A host activity that does not implement the listener fails here with a
        // ClassCastException.
        mCallback = (ListDialogFragmentListener) activity;
    }
        
    private class CustomAdapter extends ArrayAdapter {
        CustomAdapter(String [] list) {
            super(getActivity(), R.layout.dialog_fragment_list_item, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           View row = convertView;
           ViewHolder holder;

           // Rows are recycled, and the holder travels in the view's tag so recycled rows skip
           // findViewById.
           if (null == row) {
              LayoutInflater inflater = getActivity().getLayoutInflater();
              row = inflater.inflate(R.layout.dialog_fragment_list_item, null);
              holder = new ViewHolder(row);

              row.setTag(holder);
           } else {
              holder = (ViewHolder) row.getTag();
           }

           // Rows past the end of the icon array reuse the first icon. With 3 texts and 2 icons,
           // row 2 shows icon 0.
           int pos = (position < items_icon.length)?position:0;
           holder.title.setText(items_text[position]);
           holder.title.setCompoundDrawablesWithIntrinsicBounds(items_icon[pos], null, null, null);

           return row;
        }
    } 
    
    private class ViewHolder {
        EmojiTextView title = null;
        
        ViewHolder(View base) {
        	title = (EmojiTextView) base.findViewById(R.id.fragment_menu_text);
        }
     }
}
