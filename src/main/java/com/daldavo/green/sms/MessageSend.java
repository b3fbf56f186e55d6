/*
 * Sets up an SMS campaign from a chosen contact list and message, starts it and shows its
 * per-contact send log. The fragment reads the list and message from DbContactList, creates a
 * campaign row, and starts SmsIntentService with the list, message and campaign ids. Local
 * broadcasts handled by CampaignProgressReceiver reload the log and refresh the status text or end
 * the campaign. The log comes from SendListLoader through loader 5, which reads static fields that
 * onCreateView must set before the loader first runs. The shown log can be written to a CSV file
 * in app storage by a background task and offered to an email chooser.
 */
package com.daldavo.green.sms;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

// *************************************************************************************************

public class MessageSend extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Static so the static SendListLoader can read it. onCreateView loads it from the preferences
     * and displayOnlySentError changes it. When true, both the log and the CSV export use the
     * error-and-in-progress query instead of the full one.
     */
    static private boolean bShowOnlySentError = false;
    /**
     * Static for the loader as well; a value of 0 or less makes the loader return null, which
     * leaves the list empty. It comes from the preferences in onCreateView, is replaced by
     * setCampaignInfo when that row is gone, and is replaced again by startCampaign.
     */
    static private int currentCampaignId;
    /**
     * Set in onCreateView before initLoader; the loader and the CSV task also use it off the UI
     * thread.
     */
    static private DbContactList mDb;

    /**
     * Changed through setCurrentList(int) only while no campaign is running or paused;
     * setCampaignInfo reads it from the campaign row.
     */
    private int currentListId;
    private String currentMsg;
    /**
     * Character count of currentMsg; zero makes checkCampaign refuse to start.
     */
    private int currentMsgCarCount;
    /**
     * Contact count of the current list, set by setCurrentList(); zero blocks a start, and it is
     * the total in the progress text.
     */
    private int currentListCount;
    /**
     * Written to the preferences as the message in use while a campaign runs or is paused, and 0
     * is written otherwise.
     */
    private int currentMsgId = 0;
    /**
     * Stopped means no campaign in progress. startCampaign sets in progress on start and then
     * toggles between in progress and in pause. updateCampaignUI shows the progress text for the
     * one and the pause text for the other.
     */
    private int campaignStatus = DbContactList.CAMPAIGN_STATUS_STOP;

    /**
     * Known error texts, built on first export; extractPhoneNumber looks for them at the end of an
     * errored row's phone column.
     */
    private ArrayList<String> smsSendErrorList;
    /**
     * Scratch value for one exported error row: set to the unknown-error text, then replaced by
     * extractPhoneNumber when a known text matches.
     */
    private String lastSendError;

    /**
     * Lives in getFilesDir; each export deletes and rewrites it, and sendCsvEmail shares it by
     * content URI.
     */
    private static final String EXPORT_CAMPAIGN_CSV_FILENAME = "Sms_Campaign_Log.csv";

    private TextView txtList;
    private TextView txtMsgTitle;
    private TextView txtCampaignState;
    private Button imgBtnCampaign;
    private CustomCursorAdapter myAdapter;
    private LoaderManager loaderManager;
    private CampaignProgressReceiver receiver;
    private InnerPreference prefs;

    // ---------------------------------------------------------------------------------------------

    private class ViewHolder
    {
        TextView txtContactName = null;
        TextView txtContactPhone = null;
        TextView txtSendDate = null;
        TextView txtSendTime = null;
        ImageView imgStatus = null;
        
        /**
         * Looks the row's views up once, so bindView can reuse them from the row's tag.
         */
        ViewHolder(View base)
        {  
            txtContactName = (TextView) base.findViewById(R.id.txtContactName);
            txtContactPhone = (TextView) base.findViewById(R.id.txtContactPhone);
            txtSendDate = (TextView) base.findViewById(R.id.txtSendDate);
            txtSendTime = (TextView) base.findViewById(R.id.txtSendTime);
            imgStatus = (ImageView) base.findViewById(R.id.img_msg_status);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static class SendListLoader extends CursorLoader
    {
       public SendListLoader(Context context)
       {
          super(context);
       }

       /**
        * Runs on the loader's background thread and reads the static fields at that moment, so a
        * change to them shows only after restartLoader(5).
        */
       @Override public Cursor loadInBackground()
       {
          return ((currentCampaignId > 0)
                ? ((bShowOnlySentError) ? mDb.getCampaignDErrorAndProgressCursor(currentCampaignId) : mDb.getCampaignDCursor(currentCampaignId))
                : (null));
       }
    }

    // ---------------------------------------------------------------------------------------------

    private class CustomCursorAdapter extends CursorAdapter
    {
        /**
         * One rotation animation shared by every in-progress row.
         */
        private final Animation myAnimation;
        private final Drawable img_status[];

        public CustomCursorAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);

            myAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_360_nostop);
            // Indexed by the status in cursor column 6: OK is the check icon, error the error icon,
            // in progress the sync icon. Any other status would overflow this array in bindView.
            img_status = new Drawable[3];
            img_status[DbContactList.SMS_SEND_STATUS_OK] = ContextCompat.getDrawable(getActivity(), R.drawable.ic_check);
            img_status[DbContactList.SMS_SEND_STATUS_ERROR] = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error);
            img_status[DbContactList.SMS_SEND_STATUS_IN_PROGRESS] = ContextCompat.getDrawable(getActivity(), R.drawable.ic_sync);
        }

        // -----------------------------------------------------------------------------------------

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Inflated against the parent but not attached; the holder goes into the tag for
            // bindView.
            View row = getActivity().getLayoutInflater().inflate(R.layout.msg_send_list_item, parent, false);
            ViewHolder holder = new ViewHolder(row);

            row.setTag(holder);
            return (row);
        }

        // -----------------------------------------------------------------------------------------

        @Override public void bindView(View row, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) row.getTag();

            // Columns used here: 2 phone, 3 name, 4 date, 5 time, 6 status. For error rows, the
            // export strips a trailing error text from column 2, so the list shows that column as
            // stored.
            holder.txtContactName.setText(cursor.getString(3));
            holder.txtContactPhone.setText(cursor.getString(2));
            holder.txtSendDate.setText(cursor.getString(4));
            holder.txtSendTime.setText(cursor.getString(5));

            // A send in progress has a spinning icon.
            if (cursor.getInt(6) == DbContactList.SMS_SEND_STATUS_IN_PROGRESS)
            {
                holder.imgStatus.startAnimation(myAnimation);
            }
            else
            {
                // Rows are recycled, so a reused row that spun for an in-progress send must have
                // its animation cleared.
                holder.imgStatus.clearAnimation();
            }

            holder.imgStatus.setImageDrawable(img_status[cursor.getInt(6)]);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public class CampaignProgressReceiver extends BroadcastReceiver
    {
        /**
         * The only action registered in registerReceiver; the PARAM_STATE extra then picks the
         * case in onReceive.
         */
        public static final String ACTION_PROGRESS = "SmsCampaign.CampaignProgressReceiver";

        public static final String PARAM_STATE = "progress";

        /**
         * PARAM_STATE values: sms_sent refreshes the log, and any other value is treated as the
         * end of the campaign.
         */
        public static final String PARAM_SMS_SENT = "sms_sent";
        public static final String PARAM_FINISHED_STEP1 = "finished1";
        public static final String PARAM_FINISHED_STEP2 = "finished2";

        // -----------------------------------------------------------------------------------------

        @Override public void onReceive(Context context, Intent intent)
        {
            String intentStr = intent.getStringExtra(PARAM_STATE);

            if (intentStr.equals(PARAM_SMS_SENT))
            {
                // The log is always reloaded, but the progress text is refreshed only while the
                // status isn't stop, so it doesn't overwrite the text set when the campaign ended.
                loaderManager.restartLoader(5, null, MessageSend.this);

                if (campaignStatus != DbContactList.CAMPAIGN_STATUS_STOP)
                {
                    updateCampaignUI();
                }
            }
            else
            {
                // The campaign is marked stopped, the button shows the play icon and the message
                // is no longer marked in use; finished1 shows the waiting-for-status text and any
                // other value shows the start prompt.
                campaignStatus = DbContactList.CAMPAIGN_STATUS_STOP;
                Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_av_play_circle_outline);
                imgBtnCampaign.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

                if (intentStr.equals(PARAM_FINISHED_STEP1))
                {
                    txtCampaignState.setText(getString(R.string.msg_send_waiting_msg_sent_status));
                }
                else
                {
                    txtCampaignState.setText(getString(R.string.msg_send_start_campaign));
                }

                prefs.setCampaignMsgIdInUse(0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the activity's inflater, not the one passed in; the view isn't attached to the
        // container.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.msg_send, container, false);

        // The statics must be set before initLoader below, since the loader reads them when it
        // runs.
        mDb = DbContactList.getInstance(getActivity());
        prefs = InnerPreference.getInstance(getActivity());
        bShowOnlySentError = prefs.getShowSentErrorStatus();

        txtList = (TextView) view.findViewById(R.id.txtList);
        txtMsgTitle = (TextView) view.findViewById(R.id.txtMsgTitle);
        txtCampaignState = (TextView) view.findViewById(R.id.txtCampaignStateDescription);
        imgBtnCampaign = (Button) view.findViewById(R.id.btnCampaignStart);
        ListView listCampaignProgress = (ListView) view.findViewById(R.id.sendList);

        // With a saved campaign, its list, message and status come from the database. A running or
        // paused one also reloads the labels and progress text and marks its message in use. With
        // no saved campaign, the list id comes from the "CURRENT_LIST" argument; the status is
        // still stop, so setCurrentList(int) accepts it.
        currentCampaignId = prefs.getLastCampaignId();

        if (currentCampaignId > 0)
        {
            setCampaignInfo();

            if (isCampaignInProgress())
            {
                setCurrentList();
                setCurrentMessage();
                updateCampaignUI();
                prefs.setCampaignMsgIdInUse(currentMsgId);
            }
            else
            {
                prefs.setCampaignMsgIdInUse(0);
            }
        }
        else
        {
            prefs.setCampaignMsgIdInUse(0);
            setCurrentList(getArguments().getInt("CURRENT_LIST"));
        }

        // Starts without a cursor; onLoadFinished supplies one.
        myAdapter = new CustomCursorAdapter(getActivity().getApplicationContext(), null, 0);
        listCampaignProgress.setAdapter(myAdapter);

        // Every reload in this class restarts this same loader id, 5.
        loaderManager = getActivity().getLoaderManager();
        loaderManager.initLoader(5, null, this);

        // Unregistered in onDestroyView.
        registerReceiver();

        return (view);
    }

    // ---------------------------------------------------------------------------------------------

    public interface MessageSendListener
    {
        void onMessageSendLoadFinished();
    }

    /**
     * Cast in onAttach, so a host that doesn't implement MessageSendListener throws
     * ClassCastException there.
     */
    private MessageSendListener mCallback;

    // ---------------------------------------------------------------------------------------------

    public void displayOnlySentError(boolean bShow)
    {
        // Set before the restart, because the loader reads the flag on its background thread.
        bShowOnlySentError = bShow;
        loaderManager.restartLoader(5, null, this);
    }

    // ---------------------------------------------------------------------------------------------

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mCallback = (MessageSendListener) activity;
    }

    // ---------------------------------------------------------------------------------------------

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with registerReceiver in onCreateView, which creates a new receiver for each view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    // ---------------------------------------------------------------------------------------------

    @Override public void onDetach()
    {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    // ---------------------------------------------------------------------------------------------

    private void setCampaignInfo()
    {
        // on recherche l'id de la liste et du message en cour

        Cursor cur = mDb.getCampaignCursor(currentCampaignId);

        // If the saved campaign row is gone, falls back to the last campaign in the database and
        // switches currentCampaignId to it, so the log follows. Columns read: 1 list id, 2 message
        // id, 6 status. If no row exists either way, the fields keep their values and the status
        // stays stop.
        if (cur.getCount() == 0)
        {
            cur.close();
            currentCampaignId = mDb.getLastCampaignId();
            cur = mDb.getCampaignCursor(currentCampaignId);
        }

        if (cur.getCount() != 0)
        {
            currentListId = cur.getInt(1);
            currentMsgId = cur.getInt(2);
            campaignStatus = cur.getInt(6);
        }

        cur.close();
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isCampaignInProgress()
    {
        // True while running and also while paused.
        return  campaignStatus != DbContactList.CAMPAIGN_STATUS_STOP;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean isCampaignInProgress(int idList)
    {
        // Same as above, but also requires the active campaign to use the given list.
        return (campaignStatus != DbContactList.CAMPAIGN_STATUS_STOP && currentListId == idList);
    }

    // ---------------------------------------------------------------------------------------------

    public void setCurrentList(int listId)
    {
        // Ignored while a campaign is running or paused, so its list can't change underneath it;
        // an accepted choice is also saved as the last selected list.
        if (!isCampaignInProgress())
        {
            prefs.setLastSelectedListId(listId);
            currentListId = listId;
            setCurrentList();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void setCurrentList()
    {
        // The count is kept for checkCampaign and the progress total.
        int cpt = mDb.getContactCount(currentListId);
        currentListCount = cpt;

        Cursor cur = mDb.getList(currentListId);

        // Label is "name :  N contacts" with only the name bold: the name starts at 0, so the span
        // ends at its length; a list "Team" with 3 contacts has characters 0 to 4 bold. Column 1
        // of the list cursor is the name.
        SpannableStringBuilder span = new SpannableStringBuilder(cur.getString(1) + " :  " + getResources().getQuantityString(R.plurals.contacts, cpt, cpt));
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, cur.getString(1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtList.setText(span);
        cur.close();
    }

    // ---------------------------------------------------------------------------------------------

    public void setCurrentMessage(int msgId)
    {
        // Ignored while a campaign is running or paused; an accepted choice is saved as the last
        // selected message.
        if (!isCampaignInProgress())
        {
            currentMsgId = msgId;
            prefs.setLastSelectedMsgId(currentMsgId);
            setCurrentMessage();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void setCurrentMessage()
    {
        // Column 1 is the title and column 2 the text. The plural is chosen by character count,
        // and getSmsCount must run after currentMsg is set.
        Cursor cur = mDb.getMessage(currentMsgId);
        currentMsg = cur.getString(2);
        currentMsgCarCount = currentMsg.length();

        SpannableStringBuilder span = new SpannableStringBuilder(cur.getString(1) + " :  " +
                getResources().getQuantityString(R.plurals.msg_length, currentMsgCarCount, currentMsgCarCount, getSmsCount()));

        span.setSpan(new StyleSpan(Typeface.BOLD), 0, cur.getString(1).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMsgTitle.setText(span);
        cur.close();
    }

    // ---------------------------------------------------------------------------------------------

    private int getSmsCount()
    {
        // Counts the parts the default SmsManager would split currentMsg into, for example 2 for a
        // text that needs two SMS; it stays 0 when getDefault returns null.
        int smsCount = 0;
        SmsManager smsManager = SmsManager.getDefault();

        if (smsManager != null)
        {
            ArrayList<String> parts = smsManager.divideMessage(currentMsg);
            smsCount = parts.size();
        }

        return smsCount;
    }

    // ---------------------------------------------------------------------------------------------

    public void deleteLastCampaignHistory()
    {
        // Removes the detail rows of every campaign, not just the current one, then reloads the
        // log.
        mDb.removeAllCampaignD();
        loaderManager.restartLoader(5, null, this);
    }

    // ---------------------------------------------------------------------------------------------

    public void startCampaign()
    {
        // A failed check only shows its toast. Otherwise a stopped campaign is created and
        // started, and a running or paused one is toggled.
        if (checkCampaign())
        {
            if (!isCampaignInProgress())
            {
                // Only one campaign is kept: earlier campaign rows and all detail rows are removed
                // before the new one is added.
                if (mDb.getCampaignCount() != 0)
                {
                    mDb.removeAllCampaign();
                    deleteLastCampaignHistory();
                }

                currentCampaignId = mDb.addCampaign(currentListId, currentMsgId);
                prefs.setLastCampaignId(currentCampaignId);
                // Clears any detail rows already under the new id, so the log and the sent count
                // start empty.
                mDb.removeCampaignD(currentCampaignId);

                // The status and in-use message are set before the service starts, so
                // updateCampaignUI shows the progress text at once.
                campaignStatus = DbContactList.CAMPAIGN_STATUS_IN_PROGRESS;
                prefs.setCampaignMsgIdInUse(currentMsgId);
                updateCampaignUI();

                // The service gets only the three ids; its progress comes back through
                // CampaignProgressReceiver.
                Intent msgIntent = new Intent(getActivity().getApplicationContext(), SmsIntentService.class);
                msgIntent.putExtra(SmsIntentService.PARAM_IN_LIST_ID, currentListId);
                msgIntent.putExtra(SmsIntentService.PARAM_IN_MSG_ID, currentMsgId);
                msgIntent.putExtra(SmsIntentService.PARAM_IN_CAMPAIGN_ID, currentCampaignId);

                getActivity().startService(msgIntent);
            }
            else
            {
                // Pressing the button again toggles between running and paused. The new status is
                // then written to the campaign row.
                if (campaignStatus == DbContactList.CAMPAIGN_STATUS_IN_PROGRESS)
                {
                    campaignStatus = DbContactList.CAMPAIGN_STATUS_IN_PAUSE;
                    updateCampaignUI();
                }
                else if (campaignStatus == DbContactList.CAMPAIGN_STATUS_IN_PAUSE)
                {
                    campaignStatus = DbContactList.CAMPAIGN_STATUS_IN_PROGRESS;
                    updateCampaignUI();
                }

                // The toggled status is stored in the campaign row.
                mDb.setCampaignStatus(currentCampaignId, campaignStatus);
            }

            // Persists the preference values set above, on both the start and the toggle path.
            prefs.savePreferences();
        }
    }

    // ---------------------------------------------------------------------------------------------

    // controlle si l'envoie des sms est impossible

    private Boolean checkCampaign()
    {
        // Checks run in order and only the first failure shows a toast: with no telephony feature,
        // an empty list isn't reported.
        Boolean b = true;

        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            Toast.makeText(getActivity(), getString(R.string.msg_send_no_telephony_feature), Toast.LENGTH_SHORT).show();
            b = false;
        }
        else if (currentListCount == 0)
        {
            Toast.makeText(getActivity(), getString(R.string.msg_send_contact_list_empty), Toast.LENGTH_SHORT).show();
            b = false;
        }
        else if (currentMsgCarCount == 0)
        {
            Toast.makeText(getActivity(), getString(R.string.msg_send_contact_msg_empty), Toast.LENGTH_SHORT).show();
            b = false;
        }

        return (b);
    }

    // ---------------------------------------------------------------------------------------------

    private void updateCampaignUI()
    {
	    // The pause icon is the default and covers a campaign in progress. For a stopped one
	    // neither case runs, so only the icon is set.
	    Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_av_pause_circle_outline);

	    switch (campaignStatus)
	    {
		    // Shows the sent count, the number of detail rows for the campaign, over
		    // currentListCount; for example 4 rows of a 10-contact list give 4 and 10.
		    case DbContactList.CAMPAIGN_STATUS_IN_PROGRESS: txtCampaignState.setText(getString(R.string.msg_send_campaign_in_progress, mDb.getCampaignDCount(currentCampaignId), currentListCount));
			    break;

		    case DbContactList.CAMPAIGN_STATUS_IN_PAUSE:
			    d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_av_play_circle_outline);
			    txtCampaignState.setText(getString(R.string.msg_send_campaign_in_pause, mDb.getCampaignDCount(currentCampaignId), currentListCount));
			    break;
	    }

	    imgBtnCampaign.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    // ---------------------------------------------------------------------------------------------

    public void stopCampaign()
    {
        // Writes only the stop status to the campaign row; in this class, campaignStatus and the
        // button change when onReceive gets a non-sms_sent broadcast.
        mDb.setCampaignStatus(currentCampaignId, DbContactList.CAMPAIGN_STATUS_STOP);
        prefs.savePreferences();
    }

    // ---------------------------------------------------------------------------------------------

    public void previewMessages()
    {
        // A null array from MessageFormat means nothing to preview, and the empty-list toast is
        // shown instead of the dialog.
        MessageFormat msgFormat = new MessageFormat(currentListId, currentMsg, getActivity());

        String[] msgPreview = msgFormat.getFormatMsgArray(25);

        if (msgPreview != null)
        {
            // A single icon, passed to the dialog together with the preview texts.
            Integer img[] = new Integer[1];
            img[0] = R.drawable.ic_maps_local_post_office;

            ListDialogFragment menuFragment = ListDialogFragment.newInstance();
            menuFragment.setTitle(R.string.dlg_title_campaign_preview);
            menuFragment.setTextArray(msgPreview);
            menuFragment.setIconArray(img);
            menuFragment.show(getActivity().getFragmentManager(), ListDialogFragment.TAG);
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.msg_preview_contact_list_empty), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void registerReceiver()
    {
        // Uses a local broadcast manager, so only broadcasts sent in this app's process reach the
        // receiver.
        receiver = new CampaignProgressReceiver();
        IntentFilter intentFilter = new IntentFilter(CampaignProgressReceiver.ACTION_PROGRESS);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    // ---------------------------------------------------------------------------------------------

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Both id and args are ignored; every loader id gets the same campaign log loader.
        return new SendListLoader(getActivity().getApplicationContext());
    }

    // ---------------------------------------------------------------------------------------------
    // Quand l'adapteur est rempli ou mis à jour !

    @Override public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // swapCursor doesn't close the old cursor, which is left to the loader. The host is told
        // after every load, including restarts caused by broadcasts and filter changes.
        myAdapter.swapCursor(cursor);
        mCallback.onMessageSendLoadFinished();
    }

    // ---------------------------------------------------------------------------------------------

    @Override public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        // Drops the adapter's reference before the loader releases its cursor.
        myAdapter.swapCursor(null);
    }

    // ---------------------------------------------------------------------------------------------

    class CreateCsvFile extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Built when the task is constructed on the UI thread, before execute.
         */
        private ProgressDialog myDialog = new ProgressDialog(getActivity());

        public CreateCsvFile()
        {
            myDialog.setTitle(getString(R.string.dlg_title_export_csv_campaign));
            myDialog.setMessage(getString(R.string.dlg_msg_export_csv_campaign));
            myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the number of rows the list shows now, and the export publishes one
            // step per row it reads.
            myDialog.setMax(myAdapter.getCount());
            myDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute()
        {
            myDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused)
        {
            // Runs on a worker thread; only publishProgress reaches the dialog from here.
            return (exportCampaignResultToCsv());
        }


        @Override
        protected void onProgressUpdate(Void... unused)
        {
            myDialog.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Acts only if the dialog is still showing; otherwise the result is dropped without
            // the email or the error toast.
            if (myDialog.isShowing())
            {
                myDialog.dismiss();

                if (result)
                {
                    sendCsvEmail();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.campaign_export_csv_error_export), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // -----------------------------------------------------------------------------------------

        public boolean exportCampaignResultToCsv()
        {
            boolean bExportOk = true;

            // Built lazily on the worker thread on the first export and kept in the fragment for
            // later ones.
            if (smsSendErrorList == null)
            {
                initSmsErrorSendList();
            }

            try
            {
                File file = new File(getActivity().getFilesDir(), EXPORT_CAMPAIGN_CSV_FILENAME);
                // The old file is deleted so that append mode starts from empty; if the delete
                // fails, nothing is written and the export reports failure.
                bExportOk = !file.exists() || file.delete();

                if (bExportOk)
                {
                    FileWriter fileWriter = new FileWriter(file, true);
                    // Every field is wrapped in double quotes, and fields are joined by the
                    // "lstCsvExportStyle" preference, a comma by default: a header row looks like
                    // "Name","Phone","Date","Time","Status".
                    String separator = "\"";
                    String newLine = "\n";

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    String lineSeparator = sharedPref.getString("lstCsvExportStyle", ",");

                    // Header row of five columns; the last has no trailing separator before the
                    // newline.
                    fileWriter.append(separator.concat(getString(R.string.campaign_export_csv_header_contact_name)).concat(separator)).append(lineSeparator);
                    fileWriter.append(separator.concat(getString(R.string.campaign_export_csv_header_contact_phone)).concat(separator)).append(lineSeparator);
                    fileWriter.append(separator.concat(getString(R.string.campaign_export_csv_header_send_date)).concat(separator)).append(lineSeparator);
                    fileWriter.append(separator.concat(getString(R.string.campaign_export_csv_header_send_time)).concat(separator)).append(lineSeparator);
                    fileWriter.append(separator.concat(getString(R.string.campaign_export_csv_header_status)).concat(separator));
                    fileWriter.append(newLine);

                    // The rows are read from a cursor of the task's own, the same query as the
                    // list's, since the list moves and replaces its cursor on the UI thread.
                    Cursor c = (bShowOnlySentError) ? mDb.getCampaignDErrorAndProgressCursor(currentCampaignId) : mDb.getCampaignDCursor(currentCampaignId);
                    for (; !c.isAfterLast(); c.moveToNext())
                    {
                        // Only finished rows are exported: OK and error.
                        if (c.getInt(6) != DbContactList.SMS_SEND_STATUS_IN_PROGRESS) // on n'exporte pas les SMS en cour d'envoie donc status "PROGRESS"
                        {
	                        String phone;
	                        String status;

                            if (c.getInt(6) == DbContactList.SMS_SEND_STATUS_ERROR) // si en erreur ...
                            {
                                lastSendError = getString(R.string.sms_result_error_unknow);
                                // On a match, extractPhoneNumber replaces lastSendError with the
                                // matched error text, so that text becomes the status and the
                                // phone loses the suffix.
                                phone = extractPhoneNumber(c.getString(2));
                                // If no known error text matched, the phone is kept whole and the
                                // status is the unknown error.
                                status = lastSendError;
                            }
                            else
                            {
                                phone = c.getString(2);
                                status = getString(R.string.msg_send_status_ok);
                            }

                            fileWriter.append(separator.concat(c.getString(3)).concat(separator)).append(lineSeparator);
                            fileWriter.append(separator.concat(phone).concat(separator)).append(lineSeparator);
                            fileWriter.append(separator.concat(c.getString(4)).concat(separator)).append(lineSeparator);
                            fileWriter.append(separator.concat(c.getString(5)).concat(separator)).append(lineSeparator);
	                        fileWriter.append(separator.concat(status).concat(separator));
                            fileWriter.append(newLine);
                        }
                        // Progress counts every row read, skipped in-progress ones included, to
                        // match the dialog maximum taken from the adapter.
                        publishProgress();
                    }
                    c.close();

                    fileWriter.flush();
                    fileWriter.close();
                }
            }
            catch (IOException e)
            {
                // Any write or open failure gives false, which onPostExecute turns into the error
                // toast.
                bExportOk = false;
            }

            return (bExportOk);
        }

        // -----------------------------------------------------------------------------------------

        private void initSmsErrorSendList()
        {
            smsSendErrorList = new ArrayList<String>();
            smsSendErrorList.add(getString(R.string.sms_result_error_generic_failure));
            smsSendErrorList.add(getString(R.string.sms_result_error_no_service));
            smsSendErrorList.add(getString(R.string.sms_result_error_null_pdu));
            smsSendErrorList.add(getString(R.string.sms_result_error_radio_off));
            smsSendErrorList.add(getString(R.string.sms_result_error_unknow));
            smsSendErrorList.add(getString(R.string.sms_result_error_invalid_number));
        }

        // -----------------------------------------------------------------------------------------

        private String extractPhoneNumber(String msg)
        {
            for (String errMsg : smsSendErrorList)
            {
                // The column must be strictly longer than the error text and end with it.
                if (msg.length() > errMsg.length() && msg.substring(msg.length() - errMsg.length()).equals(errMsg))
                {
                    lastSendError = errMsg;
                    // Drops the error text and the one character in front of it: a 20-character
                    // value ending in a 9-character error text keeps substring(0, 10).
                    msg = msg.substring(0, msg.length() - errMsg.length() - 1);
                    // The first match in list order wins.
                    break;
                }
            }

            return (msg);
        }

        // -----------------------------------------------------------------------------------------

        private void sendCsvEmail()
        {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name).concat(" CSV"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.campaign_export_csv_email_text));

            // Gives the receiving app a content URI for the exported file through FileProvider
            // under this authority, not a file path.
            Uri csvUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "fr.daldavo.sms.campaign.fileprovider",
                    new File(getActivity().getFilesDir(), EXPORT_CAMPAIGN_CSV_FILENAME));
            emailIntent.putExtra(Intent.EXTRA_STREAM, csvUri);

            try
            {
                // If no app can handle the send intent, the toast below is shown.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.campaign_export_csv_email_send_chooser_title)));
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(getActivity(), getString(R.string.campaign_export_csv_no_email_client), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void eMailCsvExport()
    {
        // The check uses the rows shown now, so with the error filter on, an empty filtered log
        // blocks the export.
        if (myAdapter.getCount() > 0)
        {
            CreateCsvFile task = new CreateCsvFile();
            task.execute();
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.campaign_export_csv_empty_log), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------------

}

// *************************************************************************************************
