package com.melrolin;

import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.melrolin.MovieWriter.waitFor;
import static org.junit.Assert.*;

public class PlaybackTest {
	ImPlayer player;

	@Before
	public void open() throws Exception {
		player = MovieWriter.open("ImPlayer", MovieWriter.sample());
	}

	@After
	public void close() {
		MovieWriter.close(player);
	}

	@Test
	public void framesAdvanceAtTheTempoAndWrap() throws Exception {
		// The worker picks up pendingFrame as the next frame to show.
		player.pendingFrame = 3;
		waitFor(() -> player.currentFrame == 3);
		long start = System.currentTimeMillis();
		waitFor(() -> player.currentFrame == 4);
		waitFor(() -> player.currentFrame == 1);
		long time = System.currentTimeMillis() - start;
		// Two steps, 3 to 4 and 4 back to 1, take about 200 ms at tempo 10. The bounds leave room
		// for scheduling.
		assertTrue(time + " ms", time > 150 && time < 1000);
	}

	@Test
	public void aHeldFrameWaitsUntilSkipped() throws Exception {
		player.pendingFrame = 2;
		waitFor(() -> player.currentFrame == 2);
		Thread.sleep(400);
		// Frame 2's tempo of -10 holds it. skipForward releases it, and it returns false once
		// nothing is held.
		assertEquals(2, player.currentFrame);
		assertTrue(player.skipForward());
		waitFor(() -> player.currentFrame == 3);
		assertFalse(player.skipForward());
	}

	@Test
	public void spritesShowTheirMembersOnTheStage() {
		// The worker is stopped so it does not change the frame during the paint.
		player.stop();
		BufferedImage stage = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		player.paint(stage.getGraphics());
		assertEquals(Color.red.getRGB(), stage.getRGB(20, 20));
		Color jpeg = new Color(stage.getRGB(70, 20));
		// JPEG is lossy, so the blue is checked by range.
		assertTrue(jpeg.toString(), jpeg.getBlue() > 200 && jpeg.getRed() < 60);
		int text = 0;
		for (int x = 10; x < 150; x++)
			for (int y = 70; y < 90; y++)
				text += stage.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
		assertTrue(text > 20);
		assertEquals(Color.white.getRGB(), stage.getRGB(100, 100));
	}

	@Test
	public void spriteAtFindsTheTopmostSprite() {
		// At 45,20 red (10 to 50) and blue (40 to 80) overlap, and channel 2 wins.
		assertEquals(2, player.spriteAt(45, 20, 0));
		assertEquals(1, player.spriteAt(20, 20, 0));
		assertEquals(-1, player.spriteAt(45, 20, 2));
		assertEquals(-1, player.spriteAt(100, 100, 0));
	}

	@Test(timeout = 10000)
	public void aClickRunsTheSpritesScript() throws Exception {
		player.handleEvent(new Event(player, 0, Event.MOUSE_DOWN, 60, 20, 0, 0));
		assertEquals(2, player.lastClick);
		assertTrue(player.buttonHandled);
		assertEquals("5", player.getFieldText(3));
		// clicks on the event thread that go to the other movie and back, while the worker plays
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; )
			EventQueue.invokeAndWait(() -> player.handleEvent(new Event(player, 0, Event.MOUSE_DOWN, 20,
				(player.duration == 1) ? 45 : 75, 0, 0)));
		assertTrue(player.worker.isAlive());
	}
}
