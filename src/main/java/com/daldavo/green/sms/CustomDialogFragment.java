/*
 * Builds a simple alert dialog from settings made through setters before it is shown. Each setter
 * only stores a value. onCreateDialog then passes to an AlertDialog.Builder only the values that
 * were set, treating a zero resource id or a null reference as absent. A button appears only once
 * its listener setter has been called, labelled with the OK or Cancel string unless another text
 * was set.
 */
package com.daldavo.green.sms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class CustomDialogFragment extends DialogFragment {
	public final static String TAG = "CustomDialogFragment"; 
    /**
     * Zero means no title; the message and icon ids follow the same rule.
     */
    private int dialogTitleResId = 0;
    private int dialogMsgResId = 0;
    private String dialogMsgString;
    private int dialogIconResId = 0;
    private int dialogPositiveBtnResId = R.string.btn_ok;
    private int dialogNegativeBtnResId = R.string.btn_cancel;
    private DialogInterface.OnClickListener dialogClickOkListener;
    private DialogInterface.OnClickListener dialogClickCancelListener;
    private View dialogView;
    /**
     * Both buttons stay hidden until a listener is given, even if their text was changed.
     */
    private boolean showPositiveButton = false;
    private boolean showNegativeButton = false;
    
    public void setTitle(int titleResId) {
    	this.dialogTitleResId = titleResId;
    }
    
    public void setMessage(int msgResId) {
    	this.dialogMsgResId = msgResId;
    }
    
    public void setMessage(String msgString) {
    	this.dialogMsgString = msgString;
    }
    
    public void setIcon(int iconDrawable) {
    	this.dialogIconResId = iconDrawable;
    }
    
    public void setPositiveButtonText(int txtId) {
    	this.dialogPositiveBtnResId = txtId;
    }
    
    public void setNegativeButtonText(int txtId) {
    	this.dialogNegativeBtnResId = txtId;
    }
    
    /**
     * Also makes the positive button appear; passing null still shows the button, just with no
     * listener.
     */
    public void setPositiveListener(DialogInterface.OnClickListener okListener) {
    	this.dialogClickOkListener = okListener;
    	this.showPositiveButton = true;
    }
    
    public void setNegativeListener(DialogInterface.OnClickListener cancelListener) {
    	this.dialogClickCancelListener = cancelListener;
    	this.showNegativeButton = true;
    }
    
    public void setView(View myView) {
    	this.dialogView = myView;
    }
    
    /**
     * Returns a fragment with no arguments; every setting comes from the setters.
     */
    public static CustomDialogFragment newInstance() {
    	CustomDialogFragment fDialog = new CustomDialogFragment();
    	return fDialog;
	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	if (this.dialogTitleResId != 0)
    		builder.setTitle(this.dialogTitleResId);
    	
    	if (this.dialogMsgResId != 0)
    		builder.setMessage(this.dialogMsgResId);
    	
    	// Applied after the resource message, so a string message replaces it when both were set.
    	if (this.dialogMsgString != null)
    		builder.setMessage(this.dialogMsgString);
    	
    	if (this.dialogIconResId != 0)
    		builder.setIcon(this.dialogIconResId);
    	
    	if (this.dialogView != null)
    		builder.setView(this.dialogView);
    	
    	if (showPositiveButton)
    		builder.setPositiveButton(this.dialogPositiveBtnResId, this.dialogClickOkListener);
    	
    	if (showNegativeButton)
    		builder.setNegativeButton(this.dialogNegativeBtnResId, this.dialogClickCancelListener);
    	
		return builder.create();
	}
}
