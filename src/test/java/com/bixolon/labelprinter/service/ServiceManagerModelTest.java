/*
 * Checks how setPrinterModel maps a reported name to the model, the inch size, the getmPrintDpi
 * value and the RFID bounds. A name that contains a known model takes that model. The SRP-770
 * family needs an exact name. An unknown name resets the model to empty and the numbers to zero.
 */
package com.bixolon.labelprinter.service;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerModelTest {

	private ServiceManager serviceManager;

	@Before
	public void create() {
		// A plain Handler on the main looper is enough here because these tests read only getters,
		// never UI messages.
		serviceManager = new ServiceManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), Looper.getMainLooper());
	}

	private void assertModel(String model, int inch, int dpi) {
		assertEquals(model, serviceManager.getPrinterModel());
		assertEquals(inch, serviceManager.getPrinterInch());
		assertEquals(dpi, serviceManager.getmPrintDpi());
	}

	@Test
	public void takesTheFirstModelThatTheNameContains() {
		// The name has text after the model, and only the model is expected to be kept.
		serviceManager.setPrinterModel("SLP-DX423 Label Printer");
		assertModel("SLP-DX423", 4, 3);

		serviceManager.setPrinterModel("XT5-46N");
		assertModel("XT5-46N", 4, 6);

		serviceManager.setPrinterModel("SPP-L410II");
		assertModel("SPP-L410II", 4, 2);
	}

	@Test
	public void matchesTheSrp770FamilyOnlyByExactName() {
		serviceManager.setPrinterModel("SRP-770III");
		assertModel("SRP-770III", 4, 2);

		serviceManager.setPrinterModel("SRP-770IV");
		// SRP-770IV does not match, and the model from the previous call is expected to stay.
		assertModel("SRP-770III", 4, 2);
	}

	@Test
	public void setsRfidBoundsOnlyForTheRModels() {
		serviceManager.setPrinterModel("XD5-43tR");
		assertModel("XD5-43tR", 4, 3);
		assertEquals(-450, serviceManager.getMinRFIDPosition());
		assertEquals(12000, serviceManager.getMaxRFIDPosition());

		// The RFID bounds are expected to be unchanged after this call.
		serviceManager.setPrinterModel("XT5-40");
		assertModel("XT5-40", 4, 2);
		assertEquals(-450, serviceManager.getMinRFIDPosition());
		assertEquals(12000, serviceManager.getMaxRFIDPosition());
	}

	@Test
	public void clearsTheModelForAnUnknownName() {
		// A known model is set first to show that the unknown name clears it rather than leaving
		// it in place.
		serviceManager.setPrinterModel("SLP-T403");
		serviceManager.setPrinterModel("ABC-100");
		assertModel("", 0, 0);
	}
}
