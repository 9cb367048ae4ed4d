/*
 * Downloads the file attached to one chat message on a background thread and reports the result
 * back to ChatActivity. The constructor takes the URL and message type from the message JSON, and
 * doInBackground streams the file to a path chosen by that type. onPostExecute then stores the
 * path in the JSON, resets Uploading in the database and passes the message on with its list
 * index.
 */
package com.talrera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.talrera.ChatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

	Context context;
	JSONObject jOBjChatMessage;
	int updateIndex = 0;
	constants.CHAT_MSG_TYPE chatMessageType;
	String fileUrl = "";
	Databasehelper objDatabase;
	/**
	 * Static, so all instances share this reference and each constructor overwrites it.
	 */
	static SharedPreferences prefs;

	public DownloadFileAsync(Context context, JSONObject jOBjChatMessage, int updateIndex){
		try {
			this.updateIndex = updateIndex;
			this.jOBjChatMessage = jOBjChatMessage;
			this.fileUrl = jOBjChatMessage.getString("file");
			// chatType is used as an index into the enum, and a missing key gives 0, the first
			// constant. An out-of-range value throws and is printed, leaving the later fields
			// unset.
			this.chatMessageType = constants.CHAT_MSG_TYPE.values()[jOBjChatMessage.optInt("chatType")];
			this.context = context;
			objDatabase = new Databasehelper(context);

			prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.v("onPreExecute", "Start File Dwonloading : " + fileUrl);
	}

	@Override
	protected String doInBackground(String... aurl) {
		File file = null;
		try {
			URL url = new URL(fileUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			int lenghtOfFile = conexion.getContentLength();
			Log.d("ANDRO_ASYNC", "Length of file: " + lenghtOfFile);

			// The bytes come through a second stream from the URL; the first connection only
			// supplied the length.
			InputStream input = new BufferedInputStream(url.openStream());


			Log.d("TAG", "fileUrl: "+ fileUrl);
			String fileName = Utils.getFileNameFromURL(fileUrl);
			file = Utils.getFilepathForDownload(chatMessageType, fileName);

			OutputStream output = new FileOutputStream(file);

			byte data[] = new byte[1024];

			long total = 0;

			int bytes;
			while ((bytes = input.read(data)) != -1) {
				// For a 4096-byte file, 1024 bytes read gives a progress value of 25.
				total += bytes;
				// a server that gives no length gets no progress
				if (lenghtOfFile > 0)
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				output.write(data, 0, bytes);
			}

			output.flush();
			output.close();
			input.close();

		} catch (Exception e) {
			e.printStackTrace();
			// a failed or cut download leaves no file and gives no path
			if (file != null)
				file.delete();
			return null;
		}
		return file.getAbsolutePath();
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		Log.v("onProgressUpdate", "Downloading: " + progress[0] + "%");
	}

	@Override
	protected void onPostExecute(String filePath) {
		try {

			Log.v("onPostExecute", "Finish Download : " + filePath);

			ChatActivity chatActivity = (ChatActivity)context;

			// without a path the message keeps its link, and the row offers the download again
			if (filePath != null) {
				jOBjChatMessage.remove("localLink");
				jOBjChatMessage.put("localLink", filePath);
			}

			// This runs whether or not the download succeeded, so Uploading becomes "0" in both
			// cases.
			objDatabase.updateUploading(jOBjChatMessage.getInt("chatContentId"), "0", prefs);
			chatActivity.updateImageInDatabase(jOBjChatMessage, false, updateIndex);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
