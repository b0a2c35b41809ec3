package com.melrolin;

import java.awt.Event;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

import static com.melrolin.MovieWriter.waitFor;
import static org.junit.Assert.*;

public class ConsoleTest {
	ImPlayerConsole console;

	@After
	public void close() {
		MovieWriter.close(console);
	}

	/**
	 * Presses and releases 4 px right of x.
	 */
	void click(int x) {
		console.handleEvent(new Event(console, 0, Event.MOUSE_DOWN, x + 4, 130, 0, 0));
		console.handleEvent(new Event(console, 0, Event.MOUSE_UP, x + 4, 130, 0, 0));
	}

	// Whether the bar's counter shows the text, drawn as the console draws it.
	boolean counterReads(String text) {
		BufferedImage bar = (BufferedImage) console.buffer;
		BufferedImage expected = new BufferedImage(bar.getWidth(), 24, BufferedImage.TYPE_INT_RGB);
		int right = console.buttonX[4];
		Graphics graphics = expected.getGraphics();
		graphics.setFont(bar.getGraphics().getFont());
		graphics.setColor(console.foregroundColor);
		graphics.drawString(text, right - graphics.getFontMetrics().stringWidth(text) - 6, 17);
		for (int x = right - console.textWidth; x < right; x++)
			for (int y = 0; y < 24; y++)
				if (bar.getRGB(x, y) != expected.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	public void eachButtonDoesItsJob() throws Exception {
		console = MovieWriter.open("ImPlayerConsole", MovieWriter.sample());
		assertArrayEquals(new int[] { 1, 2, 4 }, console.markerPositions);
		waitFor(() -> console.buffer != null);
		// Stopping first keeps the worker from moving on between the seek and the check.
		console.stop();
		console.seekTo(1);
		click(96);
		// No worker runs, so the jump waits.
		assertEquals(2, console.pendingFrame);
		console.start();
		waitFor(() -> console.currentFrame == 2);
		waitFor(() -> counterReads("2/3"));
		// The old text is gone, not drawn over.
		assertFalse(counterReads("1/3"));
		click(96);
		waitFor(() -> console.currentFrame == 3);

		click(68);
		assertTrue(console.paused);
		int frame = console.currentFrame;
		// A paused movie stays on its frame.
		Thread.sleep(300);
		assertEquals(frame, console.currentFrame);
		click(68);
		assertFalse(console.paused);

		// Toggles the sound level between 0 and 255.
		click(console.buttonX[4]);
		assertEquals(0, console.soundLevel);
		click(console.buttonX[4]);
		assertEquals(255, console.soundLevel);

		console.stop();
		console.seekTo(3);
		click(40);
		assertEquals(1, console.currentFrame);
		console.stop();
		console.seekTo(4);
		click(12);
		assertEquals(1, console.currentFrame);
	}
}
