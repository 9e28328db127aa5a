/*
 * Drives the game's online record submission with key presses against a loopback HTTP server that
 * logs each request and answers with a reply the test can change. serve starts that server on a
 * free port and points the JVM's HTTP proxy properties at it, so the game's request to its fixed
 * address lands there. stopServer undoes both after every test. Tests reach the send page, type a
 * name with number keys, then check the logged request and the page the reply selects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Online record submission, played by keys. The game posts to its fixed address; the proxy
 * settings send that request to a server on loopback that answers with the reply under test.
 */
public class NetworkJobsTest extends Harness {
	/**
	 * Key codes equal to the ASCII codes of the digits 2, 3 and 4; two presses of KEY_2 give "B"
	 * in the name editor.
	 */
	static final int KEY_2 = 50;
	static final int KEY_3 = 51;
	static final int KEY_4 = 52;
	HttpServer server;
	/**
	 * Each entry is the request URI, a space and the whole body, appended on the server's thread.
	 */
	final List<String> bodies = new ArrayList<>();
	String reply;

	void serve(String answer) throws Exception {
		reply = answer;
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/gamma/req", exchange -> {
			// The "\\A" delimiter makes next() return the entire body as one token; the URI is
			// absolute because the request arrives as a proxy request.
			bodies.add(exchange.getRequestURI() + " " + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			// The reply is read per request, so reassigning it changes the answer to the next send
			// without restarting.
			byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(out);
			}
		});
		server.start();
		proxyTo(server.getAddress().getPort());
	}

	/** The game's requests go to this loopback port. */
	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@After
	public void stopServer() {
		// Tests that never call serve leave this null.
		if (server != null) {
			server.stop(0);
		}
		// Clearing keeps the proxy from leaking into later tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Main menu, Records, the first mode's first level, its record panel, select: page 36. */
	static void toSendPage() throws Exception {
		press(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE, FIRE);
		assertSame(MainCanvas.sendPage, MainCanvas.currentMenu);
	}

	@Test
	public void aRecordIsSentAndTheReplyPicksThePage() throws Exception {
		serve("INF/Wynik_zostal_wprowadzony.  ");
		toMainMenu();
		// These values become the last three fields of the body, after mode 1 and level 0.
		GameState.levelRecords[1][0] = new int[] { 125, 400, 2 };
		toSendPage();
		press(FIRE);
		assertTrue(MainCanvas.inNameEntry);
		press(KEY_2, KEY_2);
		assertEquals("B", MainCanvas.instance.nameEditor.text.toString());
		press(SOFT_LEFT);
		waitFor(() -> MainCanvas.currentMenu == MainCanvas.sentPage, 10000);
		assertEquals("http://games.example:8080/gamma/req? MAXX3X/R/B/1/0/125/400/2", bodies.get(0));
		assertEquals("B", GameState.playerName);
		press(SOFT_RIGHT);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		assertTrue("back on the record panel", MainCanvas.inRecordPanel);

		reply = "ERR/Bad_record.";
		press(FIRE, FIRE);
		assertEquals("the name is kept", "B", MainCanvas.instance.nameEditor.text.toString());
		press(SOFT_LEFT);
		waitFor(() -> MainCanvas.currentMenu == MainCanvas.sendFailedPage, 10000);
		assertEquals(2, bodies.size());
		press(SOFT_RIGHT);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		assertTrue(MainCanvas.inRecordPanel);
	}

	@Test
	public void anEmptyNameIsNotSentAndRightSoftKeyGoesBack() throws Exception {
		serve("INF/Wynik_zostal_wprowadzony.");
		toMainMenu();
		toSendPage();
		press(FIRE);
		assertEquals("", MainCanvas.instance.nameEditor.text.toString());
		press(SOFT_LEFT);
		assertTrue(MainCanvas.inNameEntry);
		assertSame(MainCanvas.nameEntryPage, MainCanvas.currentMenu);
		press(SOFT_RIGHT);
		assertFalse(MainCanvas.inNameEntry);
		assertSame(MainCanvas.levelMenu, MainCanvas.currentMenu);
		assertTrue(bodies.isEmpty());
	}

	@Test
	public void aFullNameKeepsItsLastLetterWhenAnotherKeyIsTappedTwice() throws Exception {
		toMainMenu();
		toSendPage();
		press(FIRE);
		// Five rounds of KEY_2, KEY_3 fill all ten characters.
		for (int i = 0; i < 5; i++) {
			press(KEY_2, KEY_3);
		}
		press(KEY_4, KEY_4);
		assertEquals("ADADADADAD", MainCanvas.instance.nameEditor.text.toString());
	}

	@Test
	public void noServerShowsTheFailurePage() throws Exception {
		toMainMenu();
		// Nothing is expected to listen on port 1, so the connection fails.
		proxyTo(1);
		toSendPage();
		press(FIRE, KEY_2, SOFT_LEFT);
		waitFor(() -> MainCanvas.currentMenu == MainCanvas.sendFailedPage, 10000);
	}
}
