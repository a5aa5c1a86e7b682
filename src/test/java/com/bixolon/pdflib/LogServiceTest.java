/*
 * Tests LogService. A long message is expected in logcat in pieces of at most 4048 characters.
 * After setLogInit(true, dir), each message should also be appended to BxlPdfLog.log in that
 * folder as "tag : message" and still be logged to logcat.
 */
package com.bixolon.pdflib;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.bixolon.stubs.ShadowLogcat;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLogcat.class)
public class LogServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void logcatOnly() {
		// isSaveLog is static, so file saving turned on by setLogInit would otherwise stay on for
		// later tests.
		LogService.isSaveLog = false;
	}

	@Test
	public void writesLongMessagesToLogcatInPieces() {
		char[] message = new char[10000];
		Arrays.fill(message, 'x');

		LogService.e("PDF", new String(message));

		List<Integer> pieces = ShadowLog.getLogsForTag("PDF").stream()
				.filter(item -> item.type == Log.ERROR).map(item -> item.msg.length())
				.collect(Collectors.toList());
		// 10000 = 4048 + 4048 + 1904: the message is cut every 4048 characters and the last piece
		// takes the rest.
		assertEquals(Arrays.asList(4048, 4048, 1904), pieces);
	}

	@Test
	public void savesEachMessageAsALineOfTheLogFile() throws Exception {
		// The test does not create this folder, so LogService is expected to make it before
		// writing the file.
		File directory = new File(folder.getRoot(), "logs");

		LogService.setLogInit(true, directory.getPath());
		LogService.d("PDF", "first");
		LogService.d("PDF", "second");

		File file = new File(directory, "BxlPdfLog.log");
		assertEquals(file.getPath(), LogService.filePath);
		assertEquals(Arrays.asList("PDF : first", "PDF : second"),
				Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		// Saving to the file does not replace logcat: both d calls are expected under the tag as
		// well.
		assertEquals(2, ShadowLog.getLogsForTag("PDF").size());
	}
}
