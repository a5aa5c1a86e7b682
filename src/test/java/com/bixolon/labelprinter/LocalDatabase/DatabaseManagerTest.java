/*
 * Runs DatabaseManager against a database made fresh for each test. ConnectOption and ImageOption
 * each keep one row. The first insert creates that row, and later inserts overwrite it.
 */
package com.bixolon.labelprinter.LocalDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private DatabaseManager databaseManager;

	@Before
	public void open() {
		// The fallback test relies on each test starting with no rows.
		databaseManager = new DatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue(databaseManager.checkDatabaseState());
	}

	@Test
	public void storesTheConnectionOptionRowAndUpdatesItInPlace() {
		// The second insert overwrites the first, so the count stays 1 and every getter returns
		// the second call's values.
		assertTrue(databaseManager.insertConnectionInfo(1, 0, "192.0.2.7", 9100));
		assertTrue(databaseManager.insertConnectionInfo(0, 2, "00:11:22:33:44:55", 0));

		assertEquals(1, databaseManager.getColumnCount("ConnectOption"));
		assertEquals(0, databaseManager.getInterfaceType());
		assertEquals(2, databaseManager.getPrinterType());
		assertEquals("00:11:22:33:44:55", databaseManager.getPrinterAddress());
		assertEquals(0, databaseManager.getPrinterPort());
	}

	@Test
	public void storesTheImageOptionRowAndUpdatesItInPlace() {
		assertTrue(databaseManager.insertImageInfo(1, "/a.png", 0, 384, 1, 90, 50, 2, 128));
		// The apostrophe in the path is stored and read back unchanged.
		assertTrue(databaseManager.insertImageInfo(2, "/b's.png", 1, 832, 0, 180, 60, 3, 100));

		assertEquals(1, databaseManager.getColumnCount("ImageOption"));
		assertEquals(2, databaseManager.getImageCommand());
		assertEquals("/b's.png", databaseManager.getImagePath());
		assertEquals(1, databaseManager.getImageAlignment());
		assertEquals(832, databaseManager.getImageWidth());
		assertEquals(0, databaseManager.getImageDither());
		assertEquals(180, databaseManager.getImageRotate());
		assertEquals(60, databaseManager.getImageBrightness());
		assertEquals(3, databaseManager.getImageSplitCount());
		assertEquals(100, databaseManager.getImageThreshold());
	}

	@Test
	public void fallsBackWhenNoRowIsStored() {
		// With no row, the numeric getters give -1, the address null and the image path "". An
		// update fails and adds no row.
		assertEquals(-1, databaseManager.getInterfaceType());
		assertNull(databaseManager.getPrinterAddress());
		assertEquals(-1, databaseManager.getPrinterPort());
		assertEquals(-1, databaseManager.getImageCommand());
		assertEquals("", databaseManager.getImagePath());
		assertFalse(databaseManager.updateConnectionInfo(1, 0, "x", 1));
		assertEquals(0, databaseManager.getColumnCount("ConnectOption"));
	}

	@Test
	public void updatesNothingWhenTheOnlyRowIsNotTheFirst() {
		// Inserts a row whose index is not the one the manager reads and updates, so insert fails
		// and the getters still fall back.
		databaseManager.db.execSQL("insert into ConnectOption (idx, Interface) values (5, 1)");

		assertFalse(databaseManager.insertConnectionInfo(0, 0, "x", 1));
		assertEquals(-1, databaseManager.getInterfaceType());
	}
}
