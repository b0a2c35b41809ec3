package com.melrolin;

import java.awt.Dimension;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MovieControllerTest {
	MovieController controller;

	@Before
	public void open() throws Exception {
		controller = MovieWriter.open("MovieController", MovieWriter.sample());
		// With autoplay off and the applet stopped, the movie holds still while the test reads and
		// sets it.
		controller.setAutoPlay(false);
		controller.stop();
	}

	@After
	public void close() {
		MovieWriter.close(controller);
	}

	@Test
	public void theMovie() {
		URL base = ((ImPlayer) controller).movieUrl;
		assertEquals(4, controller.getDuration());
		assertEquals(1300, controller.getRunningTime());
		controller.setFrameRate(20);
		assertEquals(1150, controller.getRunningTime());
		controller.jumpTo(3);
		assertEquals(3, controller.getCurrentTime());
		controller.setSize(200, 150);
		assertEquals(new Dimension(200, 150), controller.getBounds().getSize());
		// There is no missing.imv. The duration stays 4, so a failed load keeps the movie that was
		// open.
		controller.setMovieUrl(base, "missing.imv");
		assertEquals(4, controller.getDuration());
		// second.imv has one frame.
		controller.setMovieUrl(base, "second.imv");
		assertEquals(1, controller.getDuration());
		assertNull(controller.ranto.globals.getValue(1));
		controller.setMovieUrl(base, "sample.imv");
		// Reloading sample.imv leaves chunk 1 empty. After ten prefetches it holds all of voice's
		// 65 * 25 bytes.
		assertEquals(0, controller.chunkFill[1]);
		for (int i = 0; i < 10; i++)
			controller.prefetchChunk();
		assertEquals(65 * 25, controller.chunkFill[1]);
		controller.setAutoPlay(true);
		assertNotNull(controller.worker);
	}

	@Test
	public void theTrack() {
		controller.setTrackIndex(6);
		assertEquals("song", controller.getTrackTitle());
		assertEquals("song.snd", controller.getTrackLocation());
		// song.snd holds 50 frames of 65 bytes. At 320 samples a frame and 8000 samples a second,
		// that is 2000 ms.
		assertEquals(8000, controller.getTrackRate());
		assertEquals(2000, controller.getTrackDuration());
		controller.setTrackLocation("other.snd");
		assertEquals("other.snd", controller.getTrackLocation());
		controller.setTrackTitleString("beep");
		assertEquals(5, controller.getTrackIndex());
		assertEquals(-1, controller.findTrackIndex("nothing"));
		controller.setTrackKey("bleep");
		assertEquals("bleep", controller.getTrackTitle());
		// Titles match without regard to case, and the old title no longer matches.
		assertEquals(5, controller.findTrackIndex("BLEEP"));
		assertEquals(-1, controller.findTrackIndex("beep"));
		controller.setVolume(77);
		// Member 5 is resources entry 5 + 7, since members follow the movie's eight head records.
		assertEquals(77, controller.resources[5 + 7].getInt(6));
		controller.setTrackIndex(12);
		controller.appendTrack(5);
		assertEquals(500, controller.getTrackDuration());
		assertEquals(8000, controller.getTrackRate());
		controller.setTrackIndex(14);
		controller.appendTrack(3);
		assertEquals("Hello", controller.getTrackLocation());
		assertEquals(-1, controller.findTrackIndex("nothing"));
		controller.setTrackIndex(13);
		assertEquals("", controller.getTrackLocation());
		controller.setVideoIndex(3);
		controller.setVideoTimeScale(14);
		controller.paint(controller.getGraphics());
	}

	@Test
	public void theVideo() {
		controller.setVideoIndex(1);
		assertEquals(40, controller.getVideoWidth());
		controller.setVideoWidth(60);
		controller.setVideoHeight(30);
		controller.seekTo(2);
		assertEquals(60, controller.getVideoWidth());
		assertEquals(30, controller.getVideoHeight());
		controller.setVideoName("blue");
		assertEquals(2, controller.spriteProperty(1, 14));
		assertEquals(4, controller.getVideoFrameCount());
		assertEquals(10, controller.getVideoValue(1, 2));
		controller.setVideoIndex(4);
		controller.setVideoTimeValue(1000);
		assertEquals(1000, controller.getCurrentFrame());
		controller.setVideoVolume(50);
		assertEquals(50, controller.getVideo(4).volume);
		controller.setVideoBalance(100);
		assertEquals(100, controller.getVideo(4).volume);
		controller.setVideoPlaying(true);
		assertTrue(controller.isVideoPlaying());
		controller.setVideoPlaying(false);
		assertFalse(controller.isVideoPlaying());
	}

	@Test
	public void theRange() {
		controller.setRange(20, 20);
		assertEquals(1, controller.getRangeIndex());
		controller.setRange(150, 110);
		assertEquals(0, controller.getRangeIndex());
	}
}
