/*
 * Creates and upgrades the app's local SQLite database, named after the package and kept at schema
 * version 3, which holds saved shipping addresses and favorites. A fresh install gets both tables
 * from onCreate, with latitude and longitude already present. onUpgrade only adds those two
 * columns.
 */
package com.app.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
	
	public AppDatabaseHelper(Context context)
	{
		super(context, context.getPackageName(), null, 3);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS \"shipping_address\" (" +
			"\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			" \"name\" TEXT NOT NULL," +
			" \"phone\" TEXT NOT NULL," +
			" \"province_id\" INTEGER NOT NULL," +
			" \"province\" TEXT NOT NULL," +
			" \"city_id\" INTEGER NOT NULL," +
			" \"city\" TEXT NOT NULL," +
			" \"postal_code\" INTEGER NOT NULL," +
			" \"address\" TEXT NOT NULL," +
			" \"latitude\" TEXT NOT NULL DEFAULT ''," +
			" \"longitude\" TEXT NOT NULL DEFAULT ''" +
		");");
	
		db.execSQL("CREATE TABLE IF NOT EXISTS \"favorites\" (" +
			"\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			" \"customer_id\" TEXT NOT NULL DEFAULT \"\"," +
			" \"phone\" TEXT NOT NULL DEFAULT \"\"," +
			" \"product_id\" TEXT NOT NULL," +
			" \"provider_id\" INTEGER NOT NULL," +
			" \"voucher_id\" INTEGER NOT NULL," +
			" \"last_order\" INTEGER NOT NULL DEFAULT 0" +
		");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion)
	{
		// SQLite only lets ALTER TABLE add a NOT NULL column when it has a non-null default, so
		// the empty-string default is required; it also fills the rows that already exist.
		db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"latitude\" TEXT NOT NULL DEFAULT '';");
		db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"longitude\" TEXT NOT NULL DEFAULT '';");
	}
}
