/*
 * Shared base for the app's screens. It starts other activities with optional extras, owns one
 * reusable progress dialog, and maps the action bar Up button to a back press. Subclasses show the
 * dialog with showProgress and react to a cancel or a button tap by overriding the two empty
 * hooks. onDestroy dismisses whatever dialog is left.
 */
package sk.mellerix.growbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Created on the first showProgress call and reused after that, so the cancellable flag and
	 * the cancel listener are fixed by that first call.
	 */
	private ProgressDialog progressDialog;

	public void openScreen(Class<? extends Activity> c) {
		openScreen(c, null);
	}

	public void openScreen(Class<? extends Activity> c, Bundle b) {
		Intent screen = new Intent(this, c);
		if (b != null) {
			screen.putExtras(b);
		}
		startActivity(screen);
	}

	protected void showProgress(
			String text,
			boolean cancellable,
			String buttonText) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(cancellable);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onProgressCancelled();
				}
			});
		}

		progressDialog.setMessage(text);
		// The message and the button are set on every call, so a reused dialog shows the latest
		// text and button label.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onProgressButtonClick();
					}
				});
		progressDialog.show();
	}

	protected void onProgressCancelled() {
		// override method
	}

	protected void onProgressButtonClick() {
		// override method
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			// hide keeps the dialog object for the next showProgress; only onDestroy dismisses it.
			progressDialog.hide();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			handled = true;

		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	protected void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
