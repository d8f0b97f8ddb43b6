package me.clock.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import me.clock.DTTestBase;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginUser;
import me.clock.core.model.UserInfo;
import me.clock.util.DTMD5;
import me.clock.util.image.FileFetcher;
import stub.server.StubServer;

public class FoundationTest extends DTTestBase {

	@Test
	public void refusedLogInAndMissingSessionBecomeDTExceptionsWithTheServersMessage() throws Exception {
		register("13800000001", "123456", "阿明");
		try {
			DTHttpClient.postinfo("post", DTHttpUrl.LOGIN, new String[] { "phone", "password" },
					new Object[] { "13800000001", DTMD5.md5("wrong") });
			fail("a wrong password logged in");
		} catch (DTException e) {
			assertTrue(e.getMsg().length() > 0);
			assertTrue(!e.getMsg().equals(RuntimeEnvironment.getApplication().getString(me.zenroria.R.string.server_error)));
		}
		try {
			DTHttpClient.getinfo("get", DTHttpUrl.GET_ME);
			fail("the profile came without a session");
		} catch (DTException e) {
			assertEquals("请先登录", e.getMsg());
		}
	}

	@Test
	public void theSessionIsCarriedOnceLoggedIn() throws Exception {
		loginAs("13800000002", "小红");
		UserInfo me = new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.GET_ME), LoginUser.class).getUser();
		assertEquals("小红", me.getNickname());
	}

	@Test
	public void anUploadThroughIOIsDownloadedAndCachedByFileFetcher() throws Exception {
		loginAs("13800000003", "阿强");
		final byte[] data = "ID3 not really an mp3".getBytes("UTF-8");
		String url = "http://voice-cdn.example/" + upload(data);
		File file = FileFetcher.downloadFile(RuntimeEnvironment.getApplication(), url);
		assertNotNull(file);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		StubServer.reset();
		File again = FileFetcher.downloadFile(RuntimeEnvironment.getApplication(), url);
		assertEquals("a cached file is not fetched again", file, again);
		assertArrayEquals(data, Files.readAllBytes(again.toPath()));
	}
}
