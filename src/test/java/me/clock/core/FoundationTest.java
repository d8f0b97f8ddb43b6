/*
 * Checks two core behaviours. A profile request with no session must throw DTException carrying
 * the server's message, and bytes sent with upload must come back from FileFetcher, first as a
 * download and then from its cache.
 */
package me.clock.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import me.clock.DTTestBase;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.util.image.FileFetcher;
import stub.server.StubServer;

public class FoundationTest extends DTTestBase {

	@Test
	public void aMissingSessionBecomesADTExceptionWithTheServersMessage() throws Exception {
		try {
			// No user is logged in here, so getinfo has to throw; reaching fail means the request
			// returned a profile.
			DTHttpClient.getinfo("get", DTHttpUrl.GET_ME);
			fail("the profile came without a session");
		} catch (DTException e) {
			assertEquals("请先登录", e.getMsg());
		}
	}

	@Test
	public void anUploadThroughIOIsDownloadedAndCachedByFileFetcher() throws Exception {
		loginAs("13800000003", "阿强");
		final byte[] data = "ID3 not really an mp3".getBytes("UTF-8");
		// The download address is the voice host plus the name that upload returns for the stored
		// bytes.
		String url = "http://voice-cdn.example/" + upload(data);
		File file = FileFetcher.downloadFile(RuntimeEnvironment.getApplication(), url);
		assertNotNull(file);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		// After StubServer.reset(), the second download is expected to return the very same File
		// with the same bytes, taken from FileFetcher's cache rather than fetched again.
		StubServer.reset();
		File again = FileFetcher.downloadFile(RuntimeEnvironment.getApplication(), url);
		assertEquals("a cached file is not fetched again", file, again);
		assertArrayEquals(data, Files.readAllBytes(again.toPath()));
	}
}
