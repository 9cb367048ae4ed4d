/*
 * Gives the app a local SQLite chat store that ships as a prebuilt asset file and is copied into
 * the app's database folder on first use. createDatabase has to run before the query methods,
 * because they open that file by path and no tables are created in code. Most query methods open
 * the shared myDataBase handle, run one statement against chat_message and close it again.
 * addMessagetoDatabase and getData take a connection from getWritableDatabase instead. The query
 * methods catch and print their exceptions, so a failed read returns false, zero or an empty
 * array.
 */
package com.talrera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Databasehelper extends SQLiteOpenHelper {
	private Context context;

	/**
	 * Handle shared by the query methods. Each open method and addMessagetoDatabase replaces it,
	 * and closeDataBase closes whatever it holds. It is null until one of them has run, so calling
	 * closeDataBase first throws a NullPointerException.
	 */
	private SQLiteDatabase myDataBase;

	public Databasehelper(Context context) {

		// Version 1, with empty onCreate and onUpgrade: the schema is whatever the copied asset
		// holds.
		super(context, "yo_yo_db.sqlite", null, 1);
		this.context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDatabase() throws IOException {

		// The test is only whether the file exists; a present file is kept whatever its contents.
		boolean dbExist = checkDataBase();

		if ( dbExist ) {
			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into the default system path
			// of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();

			try {
				// The handle opened above is closed so nothing holds the file while it is
				// overwritten. An IOException from the copy becomes an Error, which handlers
				// catching Exception do not catch.
				this.close();
				copyDataBase();

			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		boolean checkDB = false;

		try {
			File dbFile = context.getDatabasePath("yo_yo_db.sqlite");
			checkDB = dbFile.exists();

		} catch ( SQLiteException e ) {
			e.printStackTrace();
		}


		return checkDB;

	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException {

		String outFileName = context.getDatabasePath("yo_yo_db.sqlite").getPath();

		OutputStream myOutput = new FileOutputStream(outFileName);

		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open("yo_yo_db.sqlite");

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Each read fills at most 1024 bytes, and the loop stops on the first read that yields
		// none.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myInput.close();
		myOutput.flush();
		myOutput.close();

	}

	public void openDatabase() throws SQLException {
		//Open the database
		String myPath = context.getDatabasePath("yo_yo_db.sqlite").getPath();
		// Opens by path in read-write mode, apart from the helper's own connection, and leaves the
		// handle in myDataBase for the caller to use and close.
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}

	public void writeDatabase() throws SQLException {
		//Open the database
		String myPath = context.getDatabasePath("yo_yo_db.sqlite").getPath();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}
	/**
	 * Read-only: any write through this handle throws.
	 */
	public void readDatabase() throws SQLException {
		//Open the database
		String myPath = context.getDatabasePath("yo_yo_db.sqlite").getPath();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	public void closeDataBase() throws SQLException {

		myDataBase.close();

	}

	public boolean chkDuplicateMessage(int chatContentId){
		boolean isDuplicate = false;
		try {

			openDatabase();

			// Any row with this chatContentId counts, whichever user it belongs to. If opening or
			// querying fails, the result stays false.
			String query1 = "SELECT * from chat_message where chatContentId=" + chatContentId;
			Log.v("TotalCountQuery", "Query: " + query1);
			Cursor cursor = myDataBase.rawQuery(query1, null);

			if(cursor != null && cursor.getCount() > 0){
				isDuplicate = true;
			}
			cursor.close();

			closeDataBase();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDuplicate;
	}


	public void deleteMessage(int chatContentId){
		try {

			openDatabase();

			// Deletes every row carrying this chatContentId for all users; a failure is printed
			// and otherwise ignored.
			String query1 = "DELETE from chat_message where chatContentId=" + chatContentId;
			Log.v("TotalCountQuery", "Query: " + query1);
			myDataBase.execSQL(query1);

			closeDataBase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public int getTotalCountOfChatHistory(SharedPreferences prefs, int customerId) {

		int count = 0;
		try {

			openDatabase();

			// Count the records of the conversation that getChatMessages pages through
			String query = "SELECT Count(*) from chat_message where (sender=" + PrefUtils.getUser(prefs) + " or receiver=" + PrefUtils.getUser(prefs) + ") and (sender=? or receiver=?)" ;
			Log.v("TotalCountQuery", "Query: " + query);
			// The user id is written into the SQL text, and customerId is bound once for each
			// placeholder. For user 7 and customer 12, a row matches only when 7 and 12 fill
			// sender and receiver between them, in either direction.
			Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(customerId), String.valueOf(customerId) });


			if(cursor != null && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();

			closeDataBase();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Function to get Chat history in paginated result
	 */
	public JSONArray getChatMessages(int messageId, int count, SharedPreferences prefs, String  customerId){

		JSONArray jsonArray = new JSONArray();

		try {

			openDatabase();

			String query = "select Id,chatContentId,chatType,sender,receiver,senderName," +
					"IFNULL(receiverName, ''),IFNULL(content, '')," +
					"IFNULL(file, ''),IFNULL(localLink, '')," +
					"Uploading,Exist," +
					"createDate,createTime,chatSessionId,lastMsgDate,userId from chat_message " +
					"where (sender=" + PrefUtils.getUser(prefs) + " or receiver=" + PrefUtils.getUser(prefs) + ") " +
					"and (sender=? or receiver=?)" ;

			// A positive messageId pages backward to rows with a smaller Id; zero or less starts
			// from the newest row.
			if(messageId > 0){
				query += " and  Id<" + messageId + "";
			}

			// Descending order makes LIMIT keep the newest rows: messageId 120 with count 20
			// fetches up to 20 rows from Id 119 downward.
			query += " ORDER BY Id DESC LIMIT " + count;

			Log.v("getChatMessages", "Query: " + query );

			Cursor mCursor = myDataBase.rawQuery(query, new String[] { customerId, customerId });
			if(mCursor != null && mCursor.getCount() > 0){
				// Walking from the last cursor position to the first returns rows in ascending Id
				// order: a result of 119, 118, 117 comes back as 117, 118, 119.
				for (int i = mCursor.getCount() - 1; i < mCursor.getCount() && i >= 0; i--) {
					mCursor.moveToPosition(i);
					JSONObject chatContentObject = new JSONObject();
					chatContentObject.put("Id", mCursor.getInt(0));
					chatContentObject.put("chatContentId", mCursor.getInt(1));
					chatContentObject.put("chatType", mCursor.getInt(2));
					chatContentObject.put("sender", mCursor.getInt(3));
					chatContentObject.put("receiver", mCursor.getInt(4));
					chatContentObject.put("senderName", mCursor.getString(5));
					chatContentObject.put("receiverName", mCursor.getString(6));
					chatContentObject.put("content", mCursor.getString(7));
					chatContentObject.put("file",mCursor.getString(8));
					chatContentObject.put("localLink", mCursor.getString(9));
					// The keys isUploading and isExists are the ones addMessagetoDatabase reads
					// back, not the column names Uploading and Exist; the userId column is
					// reported as customerID.
					chatContentObject.put("isUploading", mCursor.getString(10));
					chatContentObject.put("isExists", mCursor.getInt(11));
					chatContentObject.put("createDate", mCursor.getString(12));
					chatContentObject.put("createTime", mCursor.getString(13));
					chatContentObject.put("chatSessionId", mCursor.getString(14));
					chatContentObject.put("lastAddedDate", mCursor.getString(15));
					chatContentObject.put("customerID", mCursor.getInt(16));
					jsonArray.put(chatContentObject);
				}
			}
			mCursor.close();

		}catch (Exception e) {
			e.printStackTrace();
		}

		// This sits outside the try, so it also runs after the query has thrown.
		closeDataBase();
		return jsonArray;
	}


	/**
	 * Function to execute any query on Database
	 */
	public ArrayList<Cursor> getData(String query) {

		// Uses the helper's own connection rather than myDataBase, so the shared handle is left
		// alone.
		SQLiteDatabase myDB = this.getWritableDatabase();
		String[] columns = new String[] { "message" };
		// There are always two slots. Slot 0 gets the result cursor only when rows came back, and
		// stays null for an empty result or a failure. Slot 1 holds a one-column message cursor
		// with Success or the exception text.
		ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
		MatrixCursor Cursor2 = new MatrixCursor(columns);
		alc.add(null);
		alc.add(null);
		try {
			// Execute the query
			android.database.Cursor c = myDB.rawQuery(query, null);

			// Add value to second tab
			Cursor2.addRow(new Object[] { "Success" });
			alc.set(1, Cursor2);

			// Add value to first tab if rows are present
			if (null != c && c.getCount() > 0) {

				// Add data to first object
				alc.set(0, c);
				// Left open and positioned on the first row; whoever receives it owns it and has
				// to close it.
				c.moveToFirst();
			}
			return alc;
		} catch (SQLException sqlEx) {
			Log.d("printing exception", sqlEx.getMessage());

			// Add Exception to second tab
			Cursor2.addRow(new Object[] { "" + sqlEx.getMessage() });
			alc.set(1, Cursor2);
			return alc;
		} catch (Exception ex) {
			Log.d("printing exception", ex.getMessage());

			// Add exception to second tab
			Cursor2.addRow(new Object[] { "" + ex.getMessage() });
			alc.set(1, Cursor2);
			return alc;
		}
	}

	/**
	 * Function to add new message in local Database
	 */
	public void addMessagetoDatabase(JSONObject chatContentObject, String sessionId,
									 String lastAddedDate, SharedPreferences prefs){

		// The helper's connection is stored in myDataBase and closed in the finally block.
		myDataBase = this.getWritableDatabase();
		myDataBase.beginTransaction();
		try {

			SQLiteStatement sqLiteStatement = myDataBase.compileStatement("Insert into chat_message(userId,chatContentId,chatType," +
							"sender,receiver,senderName,receiverName,content," +
							"file,localLink,Uploading,Exist," +
							"createDate,createTime,chatSessionId,lastMsgDate) values " +
							"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// Sixteen values are bound in column order, and Id is not among them. A missing JSON
			// key throws before execute, so the transaction is never marked successful and
			// endTransaction rolls the insert back.
			sqLiteStatement.bindLong(1, PrefUtils.getUser(prefs));
			sqLiteStatement.bindLong(2, chatContentObject.getInt("chatContentId"));
			sqLiteStatement.bindLong(3, chatContentObject.getInt("chatType"));
			sqLiteStatement.bindLong(4, chatContentObject.getInt("sender"));
			sqLiteStatement.bindLong(5, chatContentObject.getInt("receiver"));
			sqLiteStatement.bindString(6, chatContentObject.getString("senderName"));
			sqLiteStatement.bindString(7, chatContentObject.getString("receiverName"));
			sqLiteStatement.bindString(8, chatContentObject.getString("content"));
			sqLiteStatement.bindString(9, chatContentObject.getString("file"));
			sqLiteStatement.bindString(10, chatContentObject.getString("localLink"));

			if(chatContentObject.getInt("sender") == PrefUtils.getUser(prefs)){
				sqLiteStatement.bindString(11, chatContentObject.getString("isUploading"));
			}else{
				sqLiteStatement.bindString(11, chatContentObject.getString("isUploading"));
			}

			sqLiteStatement.bindLong(12, chatContentObject.getInt("isExists"));
			sqLiteStatement.bindString(13, chatContentObject.getString("createDate"));
			sqLiteStatement.bindString(14, chatContentObject.getString("createTime"));
			sqLiteStatement.bindString(15, sessionId);
			sqLiteStatement.bindString(16, lastAddedDate);

			sqLiteStatement.execute();
			myDataBase.setTransactionSuccessful();



		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (myDataBase != null) {
				myDataBase.endTransaction();
				myDataBase.close();
			}
		}
	}

	/**
	 * Function to update existing chat message on local Database
	 */
	public void updateChatMessage(JSONObject chatContentObject, SharedPreferences prefs, boolean isFromUpload){
		try{
			openDatabase();

			String localLink = chatContentObject.getString("localLink");
			String file = chatContentObject.getString("file");


			// Only the signed-in user's own messages get their date, time and file rewritten. A
			// received message only has localLink stored and its Uploading flag cleared.
			if(chatContentObject.getInt("sender") == PrefUtils.getUser(prefs)){

				String query1;
				// After an upload, the row is found by its localLink, takes chatContentId from the
				// object and gets Exist set to '1'. Otherwise the row is found by chatContentId
				// and localLink is rewritten.
				if(isFromUpload){
					query1 = "update chat_message set " +
							"chatContentId="+chatContentObject.getInt("chatContentId")+", createDate=?, createTime=?, " +
							"file=?, Uploading='0', Exist='1' where userId="+PrefUtils.getUser(prefs)+" AND localLink=?";
				}else{
					query1 = "update chat_message set " +
							"chatContentId="+chatContentObject.getInt("chatContentId")+", createDate=?, createTime=?, " +
							"file=?, Uploading='0', localLink=? where userId="+PrefUtils.getUser(prefs)+" AND chatContentId="+chatContentObject.getInt("chatContentId")+"";
				}

				// Text values are bound as arguments in placeholder order
				String[] args = new String[] { chatContentObject.getString("createDate"),
						chatContentObject.getString("createTime"), file, localLink };
				// Both forms have four placeholders ending with localLink, in WHERE for the upload
				// form and in SET for the other, so one argument array fits both. Passed to
				// rawQuery, the update runs when getCount steps the cursor.
				Cursor cursor = myDataBase.rawQuery(query1, args);

				if(cursor != null && cursor.getCount() > 0){
					Log.v("TAG", "Inside Cursor");
				}
				cursor.close();
			}else{

				String query1 = "update chat_message set localLink=?, Uploading='0'" +
						" where userId="+PrefUtils.getUser(prefs)+" AND chatContentId="+chatContentObject.getInt("chatContentId")+"";
				Cursor cursor = myDataBase.rawQuery(query1, new String[] { localLink });

				if(cursor != null && cursor.getCount() > 0){
					Log.v("TAG", "Inside Cursor");
				}
				cursor.close();
			}

			closeDataBase();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Function to update Uploading status on local Database
	 */
	public void updateUploading(int chatContentId, String Uploading, SharedPreferences prefs){
		try{
			openDatabase();
			// Limited to the signed-in user's row with this chatContentId; DownloadFileAsync
			// passes "0" once its download ends.
			String query1 = "update chat_message set Uploading=?" +
					" where userId="+PrefUtils.getUser(prefs)+" AND chatContentId="+chatContentId+"";
			Cursor cursor = myDataBase.rawQuery(query1, new String[] { String.valueOf(Uploading) });

			if(cursor != null && cursor.getCount() > 0){
				Log.v("TAG", "Inside Cursor");
			}
			cursor.close();

			closeDataBase();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
