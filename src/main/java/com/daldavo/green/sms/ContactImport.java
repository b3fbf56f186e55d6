/*
 * Lets the user fill a block of contact text by typing it, reading a local file or downloading it
 * over HTTP, preview it as a list, and return it to the caller. The intent's load_mode extra (0
 * manual, 1 local, 2 HTTP) picks captions and hints by array index, sets which path controls show,
 * and prefills the last used path from InnerPreference. loadFile fills the content box: local
 * files synchronously, HTTP files through the LoadHttpFile AsyncTask, which shows progress in a
 * dialog and writes the text back on the UI thread. Both loaders cap content at 10240 bytes or
 * characters, and OK returns the box's text in the result intent.
 */
package com.daldavo.green.sms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ContactImport extends AppCompatActivity implements ListDialogFragment.ListDialogFragmentListener {

    /**
     * The three mode values also index the caption and hint string arrays, so their order must
     * match those arrays.
     */
    public static final int manualEntryFileMode = 0;
    public static final int localFileMode = 1;
    public static final int httpFileMode = 2;

    public static final String intentFileLoadMode = "load_mode";
    public static final String intentFileContent = "file_content";

    /**
     * Static, so both values outlive a single instance; when an intent carries no extras, loadMode
     * keeps its earlier value, 0 at first.
     */
    private static InnerPreference prefs;
    private static int loadMode;

    /**
     * The HTTP reader pulls bufferSize characters per read until its count reaches maxFileSize,
     * which is ten reads; the local loader caps its byte array at maxFileSize.
     */
    private static final int bufferSize = 1024;
    private static final int maxFileSize = 10240;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_import);
        final LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contact_import_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final String[] array_path_caption = getResources().getStringArray(R.array.import_contact_path_caption);
        final String[] array_path_hint = getResources().getStringArray(R.array.import_contact_path_hint);
        final String[] array_content_caption = getResources().getStringArray(R.array.import_contact_content_caption);
        final String[] array_content_hint = getResources().getStringArray(R.array.import_contact_content_hint);

        prefs = InnerPreference.getInstance(this);
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            final TextView capPath = (TextView)findViewById(R.id.path_caption);
            final TextView capContent = (TextView)findViewById(R.id.file_content_caption);
            final EditText txtPath = (EditText)findViewById(R.id.contact_import_file_path);
            final EditText txtContent = (EditText)findViewById(R.id.contact_import_file_content);
            final Button btnImport = (Button)findViewById(R.id.contact_import_btn_load);

            loadMode = extras.getInt(intentFileLoadMode);

            capPath.setText(array_path_caption[loadMode]);
            txtPath.setHint(array_path_hint[loadMode]);
            capContent.setText(array_content_caption[loadMode]);
            txtContent.setHint(array_content_hint[loadMode]);

            switch (loadMode) {
                case manualEntryFileMode:
                    capPath.setVisibility(View.INVISIBLE);
                    btnImport.setVisibility(View.INVISIBLE);
                    txtPath.setVisibility(View.INVISIBLE);
                    // Manual mode hides the path row and pulls the layout up by 130 dp (5 - 135 =
                    // -130) into the freed space; the other modes use a plain 5 dp margin.
                    setDpTopMargins(linearlayout, 5 - 135);
                    break;
                case localFileMode:
                    txtPath.setText(prefs.getlastContactLocalFile());
                    capPath.setVisibility(View.VISIBLE);
                    btnImport.setVisibility(View.VISIBLE);
                    txtPath.setVisibility(View.VISIBLE);
                    setDpTopMargins(linearlayout, 5);
                    break;
                case httpFileMode:
                    txtPath.setText(prefs.getlastContactHttpFile());
                    capPath.setVisibility(View.VISIBLE);
                    btnImport.setVisibility(View.VISIBLE);
                    txtPath.setVisibility(View.VISIBLE);
                    setDpTopMargins(linearlayout, 5);
                    break;
            }
        }
    }

    /**
     * Converts dp to pixels by screen density and truncates: 5 dp at density 2.0 gives 10 px, -130
     * dp at 1.5 gives -195 px. Views whose layout params carry no margins are left unchanged.
     */
    public void setDpTopMargins(View v, int topMargin) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            Resources r = getApplicationContext().getResources();
            p.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    topMargin, r.getDisplayMetrics());
            v.requestLayout();
        }
    }

    /**
     * The path is saved before loading, so it is remembered even if the load fails. Manual mode
     * has no case here; onCreate hides its load button.
     */
    public void loadFile(View view) {
        final EditText txtPath = (EditText)findViewById(R.id.contact_import_file_path);
        final EditText txtContent = (EditText)findViewById(R.id.contact_import_file_content);
        switch(loadMode) {
            case localFileMode:
                prefs.setlastContactLocalFile(txtPath.getText().toString());
                txtContent.setText(loadLocalFile(txtPath.getText().toString()));
                break;
            case httpFileMode:
                prefs.setlastContactHttpFile(txtPath.getText().toString());
                downloadFile(txtPath.getText().toString());
                break;
        }
    }

    /**
     * Only the first 500 characters are previewed, cut back to the last comma so the list does not
     * end in a partial entry: with the last comma at index 480, the preview keeps characters 0 to
     * 479.
     */
    public void previewFile(View view) {
        final EditText txtContent = (EditText)findViewById(R.id.contact_import_file_content);
        String preview = txtContent.getText().toString();
        if(preview.length() > 500) {
            int pos = preview.substring(0, 500).lastIndexOf(",");
            // No comma in the first 500 characters: cut at the limit instead
            if(pos < 0) {
                pos = 500;
            }
            preview = preview.substring(0, pos);
        }
        if(!preview.equals("")) {
            ListDialogFragment previewFragment = ListDialogFragment.newInstance();
            previewFragment.setTitle(R.string.dlg_title_preview_contact);
            // Entries split on commas, semicolons and line breaks; "\r\n" is tried before "\r", so
            // a Windows line end splits once instead of leaving an empty entry between \r and \n.
            previewFragment.setTextArray(preview.split(",|;|\\r\\n|\\r|\\n"));
            previewFragment.setIconArray(new Integer[]{R.drawable.ic_person});
            previewFragment.show(getFragmentManager(), ListDialogFragment.TAG);
        } else {
            Toast.makeText(this, getString(R.string.empty_content), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picking an entry in the preview list does nothing.
     */
    @Override
    public void onListDialogFragmentItemSelected(int item) {
    }

    private void downloadFile(final String fileUrl) {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The download starts only with a connected network; otherwise a toast is shown and the
        // content box is left as it is.
        if (networkInfo != null && networkInfo.isConnected()) {
            new LoadHttpFile().execute(fileUrl);
        } else {
            Toast.makeText(this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
        }
    }

    class LoadHttpFile extends AsyncTask<String, Integer, String> {
        /**
         * Denominator for progress: with bufferSize 1024 and len 10240, each read adds 10 percent.
         */
        private int len = maxFileSize;
        /**
         * Set false in doInBackground on failure and read by onPostExecute on the UI thread once
         * the background work has finished.
         */
        private Boolean bDownloadResult = true;
        private ProgressDialog myDialog;

        public LoadHttpFile() {
            myDialog = new ProgressDialog(ContactImport.this);
            myDialog.setTitle(getString(R.string.dlg_title_download));
            myDialog.setMessage(getString(R.string.dlg_msg_download_progress));
            myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar runs 0 to 100 to match the percentages readIt publishes.
            myDialog.setMax(100);
            myDialog.setProgress(0);
        }

        @Override
        protected void onPreExecute() {
            myDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            String result = "";
            try {
                result = downloadUrl(url[0]);
            } catch (IOException | ClassCastException e) {
                // URL parse errors are IOExceptions too, and an address that is not HTTP gives a
                // connection that is not an HttpURLConnection. The result then holds an error
                // message, and the flag makes onPostExecute show it as a toast instead of as content.
                bDownloadResult = false;
                result = getString(R.string.invalid_url);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            myDialog.setProgress(progress[0]);
        }

        // onPostExecute display the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if(myDialog.isShowing()) {
                myDialog.dismiss();
            }
            if(bDownloadResult)
                setContentFile(result);
            else
                Toast.makeText(ContactImport.this, result, Toast.LENGTH_SHORT).show();
        }

        private String downloadUrl(final String myUrl) throws IOException {
            InputStream is = null;
            try {
                URL url = new URL(myUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A read stalled for 10 s or a connect taking over 15 s throws
                // SocketTimeoutException, an IOException, so it ends in the invalid-URL toast.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // An HTTP error status makes getInputStream throw an IOException, which is
                // reported the same way as a bad URL.
                conn.connect();
                is = conn.getInputStream();

                return readIt(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        private String readIt(final InputStream stream) throws IOException {
            int currentLen = 0;
            // The body is decoded as UTF-8 whatever charset the server declares.
            Reader reader = new InputStreamReader(stream, "UTF-8");
            String text = "";
            char[] buffer = new char[bufferSize];
            int nbChar = reader.read(buffer, 0, bufferSize);
            // The counter grows by the full buffer size per read, not by nbChar, so the cap is ten
            // reads: after the first pass currentLen is 1024 and progress 10, after the tenth
            // 10240 and progress 100, and the loop ends with any further input unread.
            while(nbChar != -1 && currentLen < maxFileSize) {
                text += String.valueOf(buffer, 0, nbChar);
                nbChar = reader.read(buffer, 0, bufferSize);
                currentLen += bufferSize;
                publishProgress((int)((currentLen / (float)len) * 100));
            }
            return text;
        }
    }

    private void setContentFile(final CharSequence fileContent) {
        final EditText txtContent = (EditText)findViewById(R.id.contact_import_file_content);
        // Shows the content box even if it was hidden before the text arrives.
        txtContent.setVisibility(View.VISIBLE);
        txtContent.setText(fileContent);
    }

    private String loadLocalFile(final String fileName) {
        String content = "";
        try {
            FileInputStream is = new FileInputStream(fileName);
            // available() serves as the file size and is capped at maxFileSize; a single read then
            // fills at most that many bytes, so a 15000-byte file yields no more than its first
            // 10240. An empty file gives a zero-length array, read returns 0 and content stays
            // empty.
            int size = is.available();
            if(size > maxFileSize){ size = maxFileSize; }
            byte[] byteArray = new byte[size];
            if(is.read(byteArray, 0, byteArray.length) > 0) {
                // Bytes are decoded with the platform default charset, unlike the HTTP path's
                // UTF-8.
                content = new String(byteArray);
            }
            is.close();
        } catch(Exception ex) {
            // Any failure, such as a missing file, shows the exception message and returns an
            // empty string, which then clears the content box.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            content = "";
        }
        return content;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_ok:
                btnOkClick();
                break;
            case R.id.action_cancel:
                btnCancelClick();
                break;
        }
        // Home returns at once; OK and Cancel still reach super after calling finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the box's text as it stands, even when empty, under extra intentFileContent with
     * result code 200.
     */
    private void btnOkClick() {
        final EditText txtContent = (EditText)findViewById(R.id.contact_import_file_content);
        final String msgContent = txtContent.getText().toString();
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(intentFileContent, msgContent);
        setResult(200, intent);
        finish();
    }

    private void btnCancelClick() {
        finish();
    }

}
