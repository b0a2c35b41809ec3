package com.melrolin;

import java.awt.Label;
import java.awt.Window;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

import static com.melrolin.MovieWriter.waitFor;
import static org.junit.Assert.*;

public class ScriptTest {
	ImPlayer player;

	@After
	public void close() {
		MovieWriter.close(player);
	}

	// Runs each script as the player runs a frame's script; each puts its result into the field.
	String[] run(MovieWriter movie, String... scripts) throws Exception {
		// The scripts added below take member numbers from here on.
		int first = movie.members.size() + 1;
		for (String script : scripts)
			movie.script("test", script + " str 'title field exit");
		player = MovieWriter.open("ImPlayer", movie);
		// The player is stopped so frame scripts do not overwrite the field between runs.
		player.stop();
		String[] results = new String[scripts.length];
		for (int i = 0; i < scripts.length; i++) {
			player.runScript(first + i);
			results[i] = player.getFieldText(3);
		}
		return results;
	}

	@Test(timeout = 10000)
	public void operatorsListsAndColours() throws Exception {
		String[] results = run(MovieWriter.sample(), "int 7 int 3 sub int 4 mul", "str 'a str 'b cat", "int 7 int 2 gt",
				"int 1 str 'a list 2", "int 1 int 2 int 3 list 3 int 2 op 98 2", "int 5 str 'x plist 1",
				"int 5 str 'x plist 1 int 5 get", "int 1 int 2 int 3 op 125 3",
				"str 'colour str 'red op 57 2 str 'colour op 94 1", "int 1 int 1 str 'a,b item chunk",
				"int 2 int 2 str 'a,b item chunk", "int 5 str 'x plist 1 str 'y op 99 2 int 1 add", "str 'abc op 93 1",
				"str '[1,[2,3],4] op 93 1", "int 5 str 'x int 6 str 'y plist 2 dup int 2 op 59 2 dup int 7 str 'z op 50 3",
				"op 136 0 int 1 add");
		// (7 - 3) * 4 = 16, and a true comparison shows as 1.
		assertArrayEquals(new String[] { "16", "ab", "1", "[1,\"a\"]", "2", "[5:\"x\"]", "x", "[10:1,11:2,12:3]", "red",
			"a", "b", "1", "abc", "[1,[2,3],4]", "[5:\"x\",7:\"z\"]" }, Arrays.copyOf(results, 15));
		// The last result varies from run to run, so only its range is checked.
		int ticks = Integer.parseInt(results[15]);
		assertTrue(results[15], (ticks > 0) && (ticks < 600));
	}

	@Test
	public void aHandlerGetsItsArgumentsAndReturnsItsValue() throws Exception {
		MovieWriter movie = MovieWriter.sample();
		int sum = movie.script("sum", "arg 0 arg 1 add ret");
		assertArrayEquals(new String[] { "7" }, run(movie, "int 2 int 5 call " + sum + " 2"));
	}

	@Test
	public void goToMarkerAndGoToMovieKeepingTheGlobals() throws Exception {
		MovieWriter movie = MovieWriter.sample();
		int away = movie.script("away", "int 42 setglobal 0 void str 'second go exit");
		// The marker is found regardless of case, so "END" reaches "end", frame 4.
		run(movie, "str 'END void go");
		assertEquals(4, player.pendingFrame);
		player.pendingFrame = 0;
		player.runScript(away);
		assertTrue(player.movieUrl.toString().endsWith("second.imv"));
		// The value set as the sample's global 0 ("count") shows as global 1 in second.imv, where
		// "count" is global 1.
		assertEquals(42, player.ranto.globals.getValue(1));
		assertEquals(1, player.duration);
	}

	@Test(timeout = 10000)
	public void aScriptMovesASpriteAndTheFrameKeepsIt() throws Exception {
		// Property 8 moves the left edge to 90 and keeps the 40-pixel width.
		assertArrayEquals(new String[] { "[90,10,130,50]", "2" },
			run(MovieWriter.sample(), "int 1 sprite int 8 int 90 set int 1 sprite int 18 get",
				"int 1 sprite int 13 int 2 set int 1 sprite int 14 get"));
		// After the seek, the sprite stays where the script put it.
		player.seekTo(2);
		assertEquals(1, player.spriteAt(100, 20, 0));
		assertEquals(90, player.spriteProperty(1, 8));
		assertEquals(2, player.spriteProperty(1, 14));
	}

	@Test
	public void aFrameScriptSetsAField() throws Exception {
		player = MovieWriter.open("ImPlayer", MovieWriter.sample());
		waitFor(() -> "Hello 1".equals(player.getFieldText(3)));
	}

	@Test
	public void anErrorIsReportedAndThePlayerGoesOn() throws Exception {
		MovieWriter movie = MovieWriter.sample();
		int bad = movie.script("bad", "int 1 sprite int 99 get str 'title field exit");
		player = MovieWriter.open("ImPlayer", movie);
		// runScript does not return while the dialog shows, so it runs on its own thread, and the
		// dialog is disposed until that thread ends.
		Thread script = new Thread(() -> player.runScript(bad));
		script.start();
		waitFor(() -> dialog() != null);
		Window dialog = dialog();
		assertEquals("Unknown property 99", ((Label) dialog.getComponent(0)).getText());
		for (int i = 0; i < 50 && script.isAlive(); i++) {
			dialog.dispose();
			script.join(100);
		}
		// The failed get gives -1, and the rest of the script still puts it in the field.
		assertEquals("-1", player.getFieldText(3));
		int frame = player.currentFrame;
		waitFor(() -> player.currentFrame != frame);
	}

	static Window dialog() {
		for (Window window : Window.getWindows())
			if (window instanceof MessageDialog && window.isShowing())
				return window;
		return null;
	}
}
