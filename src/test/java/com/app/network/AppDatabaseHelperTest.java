/*
 * Opens the database through AppDatabaseHelper, inserts one favourite and one shipping address
 * with only some of their columns, then reads back columns it left out. This pins the schema's
 * column names and the default values those columns take.
 */
package com.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {
	@Test
	public void favouriteAndShippingAddressAreStoredInTheirTables() {
		SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues favorite = new ContentValues();
		favorite.put("phone", "08123");
		favorite.put("product_id", "pulsa");
		favorite.put("provider_id", 3);
		favorite.put("voucher_id", 7);
		// insertOrThrow raises SQLException on a missing table or column or a failed constraint,
		// so a schema mismatch fails the test here rather than as an empty query.
		db.insertOrThrow("favorites", null, favorite);
		ContentValues address = new ContentValues();
		address.put("name", "Budi");
		address.put("phone", "08123");
		address.put("province_id", 1);
		address.put("province", "Jawa Barat");
		address.put("city_id", 2);
		address.put("city", "Bandung");
		address.put("postal_code", 40111);
		address.put("address", "Jl. Merdeka 1");
		db.insertOrThrow("shipping_address", null, address);

		try (Cursor c = db.rawQuery("SELECT customer_id, voucher_id, last_order FROM favorites WHERE product_id = ?", new String[]{"pulsa"})) {
			assertTrue(c.moveToFirst());
			// customer_id was never given, so reading "" here shows its column default is an empty
			// string. Likewise last_order reads 0.
			assertEquals("", c.getString(0));
			assertEquals(7, c.getInt(1));
			assertEquals(0, c.getInt(2));
		}
		try (Cursor c = db.rawQuery("SELECT city, latitude FROM shipping_address WHERE name = ?", new String[]{"Budi"})) {
			assertTrue(c.moveToFirst());
			assertEquals("Bandung", c.getString(0));
			// The latitude column is not set either and comes back as an empty string, not null.
			assertEquals("", c.getString(1));
		}
	}
}
