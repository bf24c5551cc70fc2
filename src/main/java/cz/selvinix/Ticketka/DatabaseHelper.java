package cz.selvinix.Ticketka;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Makes the app's database, Profily30.sqlite, with its one table Coords: the profiles of the
 * users who logged in on this device, the last one marked with last=1.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Profily30.sqlite";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Coords (IDuzivatele INTEGER, login TEXT, email TEXT, jmeno TEXT, "
				+ "zlatych INTEGER, zlatychMesicne INTEGER, normalnich INTEGER, normalnichMesicne INTEGER, mesic INTEGER, "
				+ "ziskaneObedy INTEGER, specialnich INTEGER, updated INTEGER, "
				+ "odsouhlasenePodminky INTEGER NOT NULL DEFAULT 0, heslo TEXT, last INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
