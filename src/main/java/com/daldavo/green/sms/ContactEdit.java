package com.daldavo.green.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Edits one recipient, given by the extra contact_id. OK saves it and returns contact_updated.
 */
public class ContactEdit extends AppCompatActivity {
	public static final String intentContactId = "contact_id";
	public static final String intentContactUpdated = "contact_updated";

	private int contactId;
	private EditText txtDisplayName, txtLastName, txtFirstName, txtPhone, txtNickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.contact_edit));

		txtDisplayName = (EditText) findViewById(R.id.txtDisplayName);
		txtLastName = (EditText) findViewById(R.id.txtLastName);
		txtFirstName = (EditText) findViewById(R.id.txtFirstName);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtNickName = (EditText) findViewById(R.id.txtNickName);

		contactId = getIntent().getIntExtra(intentContactId, 0);
		ContactData cd = DbContactList.getInstance(this).getContact(contactId);
		if (cd != null) {
			txtDisplayName.setText(cd.displayName);
			txtLastName.setText(cd.lastName);
			txtFirstName.setText(cd.firstName);
			txtPhone.setText(cd.mobilePhone);
			txtNickName.setText(cd.nickName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_ok:
			btnOkClick();
			break;
		case R.id.action_cancel:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void btnOkClick() {
		DbContactList.getInstance(this).updateContact(contactId, new ContactData(
				txtDisplayName.getText().toString(), txtLastName.getText().toString(),
				txtFirstName.getText().toString(), txtPhone.getText().toString(),
				txtNickName.getText().toString()));
		Intent intent = new Intent();
		intent.putExtra(intentContactUpdated, true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
