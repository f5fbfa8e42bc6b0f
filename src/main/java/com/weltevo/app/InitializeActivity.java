/*
 * The launcher, which the widgets open too. Behind the splash screen it copies the harmonics file
 * from the assets into the app's own data directory, where HarmonicsFile looks when it is given no
 * file, hands it to HarmonicsFileSI and has the station provider create its database from it,
 * with a progress dialog while there is work to do. It then asks for the location permission and
 * opens HomeActivity, whatever the answer. A failure shows the matching alert and closes the app.
 */
package com.weltevo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenreno.app.R;
import com.weltevo.targets.app.provider.StationContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InitializeActivity extends Activity {

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		File harmonics = new File(getApplicationInfo().dataDir, "h.tcd");
		// The copy is made on the first start and again after each update of the app, which may
		// bring a new harmonics file.
		long updated = 0;
		try {
			updated = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
		}
		boolean copy = !harmonics.exists() || harmonics.lastModified() < updated;
		boolean dbExists = getDatabasePath("harmonics.db").exists();

		if (copy || !dbExists) {
			mProgressDialog = ProgressDialog.show(this, getString(R.string.initializing),
					getString(dbExists ? R.string.upgradind_db_message : R.string.initializing_message), true);
		}
		new InitializeAsyncTask(harmonics, copy).execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		openHome();
	}

	private void openHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	/**
	 * Copies the harmonics file when asked and creates the station database; the result is the
	 * string of the alert to show, or 0 when all went well.
	 */
	private class InitializeAsyncTask extends AsyncTask<Void, Void, Integer> {

		private File mFile;
		private boolean mCopy;

		public InitializeAsyncTask(File file, boolean copy) {
			mFile = file;
			mCopy = copy;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (mCopy) {
				try {
					InputStream in = getAssets().open("h.tcd");
					OutputStream out = new FileOutputStream(mFile);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0)
						out.write(buffer, 0, read);
					out.close();
					in.close();
				} catch (IOException e) {
					// A partial copy is not left for the next start to take as complete.
					mFile.delete();
					return R.string.alert_cant_copy_assets;
				}
			}
			HarmonicsFileSI.setFile(mFile);

			// The first query opens the database, so StationDBOpenHelper creates it from the file.
			try {
				Cursor cursor = getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/stations"),
						new String[] { "_id" }, null, null, null);
				if (cursor == null)
					return R.string.alert_cant_create_db;
				int count = cursor.getCount();
				cursor.close();
				return count > 0 ? 0 : R.string.alert_cant_create_db;
			} catch (SQLException e) {
				return R.string.alert_cant_create_db;
			}
		}

		@Override
		protected void onPostExecute(Integer alert) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			if (alert != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InitializeActivity.this);
				builder.setTitle(R.string.alert);
				builder.setMessage(alert);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.show();
			} else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				openHome();
			} else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			}
		}
	}
}
