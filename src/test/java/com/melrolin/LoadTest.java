package com.melrolin;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.*;

public class LoadTest {
	@Test
	public void findsMembersMarkersAndGlobalsByName() throws Exception {
		ImPlayer player = MovieWriter.open("ImPlayer", MovieWriter.sample());
		player.stop();
		// Member names match regardless of case.
		assertEquals(2, player.findResource(4, "BLUE"));
		assertEquals(-1, player.findResource(4, "green"));
		assertEquals(4, player.findLabel("end"));
		assertEquals(0, player.findLabel("nowhere"));
		assertEquals(4, player.labelFrame(4));
		assertEquals(0, player.findCast("second"));
		assertEquals("blue", player.getElement(9).getValue(5));
		assertEquals("Hello", player.getFieldText(3));
		assertEquals(1, player.countOf(2, 0));
		player.ranto.globals.setObject(0, "kept");
		assertEquals("kept", player.ranto.loadVariables().get("count"));
		MovieWriter.close(player);
	}

	@Test
	public void readWaitsForAChunkThatArrivesLate() throws Exception {
		byte[] movie = MovieWriter.sample().bytes();
		// The last 65 * 25 bytes are held back; member 4 is that long and needs them.
		int late = movie.length - 65 * 25;
		PipedOutputStream out = new PipedOutputStream();
		// The pipe is as large as the movie, so the writes never block.
		PipedInputStream in = new PipedInputStream(out, movie.length);
		out.write(movie, 0, late);
		// The handler serves the pipe, and load() resolves "sample.imv" against this URL using it.
		URL url = new URL(null, "late:/sample.imv", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return in;
					}
				};
			}
		});
		ImPlayer player = new ImPlayer();
		// load() returns with member 4 still missing, since it waits only for what it reads.
		assertTrue(player.load(url, "sample.imv"));
		Thread reader = new Thread(() -> player.openResource(4 + 7));
		reader.start();
		Thread.sleep(300);
		// The reader is still waiting in fillChunk().
		assertTrue(reader.isAlive());
		out.write(movie, late, movie.length - late);
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertEquals(65 * 25, player.elementLength());
	}

	@Test
	public void aMissingFileDoesNotLoad() throws Exception {
		URL dir = Files.createTempDirectory("movie").toUri().toURL();
		// A missing file makes load() return false.
		assertFalse(new ImPlayer().load(dir, "missing.imv"));
	}
}
