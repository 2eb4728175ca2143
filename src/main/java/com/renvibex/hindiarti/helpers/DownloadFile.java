/*
 * Downloads each named media file into a local folder in the background and records in the default
 * shared preferences whether the whole set is on disk. setDetails must be called before execute,
 * because doInBackground reads the folder path and the context. Each file's URL is the "mediaurl"
 * preference, or a default base, followed by the file's name. onPostExecute counts the files that
 * now exist and sets "downloadstatus" to 1 only when every name is present; once that flag is 1,
 * later runs skip all downloads.
 */
package com.renvibex.hindiarti.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class DownloadFile extends AsyncTask<String, Integer, String> {
	private String MEDIA_PATH;
	private Context context;
	private int downloaded;
	String[] urls;
	private SharedPreferences sprefs;

	/**
	 * Call before execute(): the path is joined directly to each name, so it needs a trailing
	 * separator, e.g. "/sdcard/arti/" + "a.mp3".
	 */
	public void setDetails(String mediapath, Context ctx) {
		MEDIA_PATH = mediapath;
		context = ctx;

	}

	@Override
	public String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		sprefs = PreferenceManager.getDefaultSharedPreferences(context);
		// 0 means the set is not yet complete; only onPostExecute raises it to 1.
		downloaded = sprefs.getInt("downloadstatus", 0);
		// Kept so onPostExecute checks exactly the names passed to this run.
		urls = sUrl;
		if (downloaded == 0) {
			for (int i = 0; i < sUrl.length; i++) {

				String outputFileName = sUrl[i];
				String fileName = MEDIA_PATH + outputFileName;
				File file = new File(fileName);
				// Files already on disk are never fetched again.
				if (!file.exists()) {
					String musicUrl = sprefs.getString("mediaurl",
							"https://downloads.example/media/") + sUrl[i];
					// When offline, this file is skipped for the whole run rather than retried.
					if (InternetUtility.isInternetOn(context)) {
						try {

							URL url = new URL(musicUrl);
							URLConnection connection = url.openConnection();
							connection.connect();
							connection.getContentLength();

							// download the file
							input = new BufferedInputStream(url.openStream());
							output = new FileOutputStream(MEDIA_PATH
									+ outputFileName);

							// Copies in 1024-byte chunks until read returns -1 at the end of the
							// stream.
							byte data[] = new byte[1024];
							int count;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}
							output.flush();
							output.close();
							input.close();
						} catch (MalformedURLException e) {
						} catch (UnknownHostException e) {
						} catch (IOException e) {
							// A transfer cut off partway leaves no partial file, so a later run
							// fetches it again.
							try {
								if (output != null) {
									output.close();
								}
								if (input != null) {
									input.close();
								}
							} catch (IOException closeError) {
							}
							file.delete();
						}

					}
				}
			}
		}
		// Writes back the value read above unchanged; the flag only changes in onPostExecute.
		SharedPreferences.Editor editor = sprefs.edit();
		editor.putInt("downloadstatus", downloaded);
		editor.commit();
		return null;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected void onPostExecute(String result) {
		int count = 0;
		// E.g. with 3 names and 2 files on disk, count is 2, so the flag stays 0 and the next run
		// fetches the missing file.
		for (int i = 0; i < urls.length; i++) {

			String outputFileName = urls[i];
			String fileName = MEDIA_PATH + outputFileName;
			File file = new File(fileName);
			if (file.exists()) {
				count++;
			}
		}
		if (urls.length == count) {
			downloaded = 1;
			SharedPreferences.Editor editor = sprefs.edit();
			editor.putInt("downloadstatus", downloaded);
			editor.commit();

		}
		if (InternetUtility.isInternetOn(context)) {

		}
	}
}
