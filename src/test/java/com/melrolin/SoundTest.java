package com.melrolin;

import java.awt.Event;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.melrolin.MovieWriter.waitFor;
import static org.junit.Assert.*;

public class SoundTest {
	ImPlayer player;

	@Before
	public void open() throws Exception {
		player = MovieWriter.open("ImPlayer", MovieWriter.sample());
		player.stop();
	}

	@After
	public void close() {
		MovieWriter.close(player);
	}

	@Test
	public void aScriptsMuLawSoundReachesTheLineAndEnds() throws Exception {
		// 20,20 is sprite 1, whose hop script plays beep, a 4000-byte mu-law sound.
		player.handleEvent(new Event(player, 0, Event.MOUSE_DOWN, 20, 20, 0, 0));
		assertNotEquals(Thread.State.NEW, player.soundThreads[0].getState());
		waitFor(() -> !player.isSoundPlaying(0));
		assertTrue(player.soundStreams[0] instanceof JavaSoundStream);
		// A position of 4000 means all of beep's bytes reached the line.
		assertEquals(4000, player.soundStreams[0].position);
	}

	@Test
	public void stopSoundEndsALoopingSound() throws Exception {
		player.playSound(1, 4 + 7, true);
		player.startSound();
		Thread.sleep(300);
		Thread feeder = player.soundThreads[1];
		assertTrue(player.isSoundPlaying(1));
		// voice is 25 frames of 320 samples, so a position past 25 * 320 shows that it looped.
		assertTrue(player.soundStreams[1].position > 25 * 320);
		player.stopSound(1);
		assertFalse(player.isSoundPlaying(1));
		feeder.join(5000);
		assertFalse(feeder.isAlive());
	}

	@Test
	public void aSoundsVolumeHoldsBetweenItsTimes() throws Exception {
		player.setElementValue(5, 0, 1000, 0);
		player.playSound(0, 5 + 7, false);
		player.startSound();
		waitFor(() -> !player.isSoundPlaying(0));
		assertEquals(-80, ((JavaSoundStream) player.soundStreams[0]).gainControl.getValue(), 0.1);
		player.setElementValue(5, 0, 250, 0);
		player.playSound(0, 5 + 7, false);
		player.startSound();
		waitFor(() -> !player.isSoundPlaying(0));
		assertEquals(6, ((JavaSoundStream) player.soundStreams[0]).gainControl.getValue(), 0.1);
	}

	@Test
	public void sunAudioStreamGivesBackTheMuLawBytes() {
		ImList beep = player.resources[5 + 7];
		byte[] data = player.memberData(beep);
		int offset = beep.getInt(11);
		SunAudioStream stream = new SunAudioStream();
		// Decoding and then reading must give back the same mu-law bytes.
		stream.decodeUlaw(data, offset, 4000);
		byte[] played = new byte[4000];
		stream.read(played, 0, 4000);
		assertArrayEquals(Arrays.copyOfRange(data, offset, offset + 4000), played);
	}

	@Test
	public void aLinkedSoundPlaysThroughImVi() throws Exception {
		ImVi video = player.getVideo(4);
		// Member 1 is an image, so it gives no video.
		assertNull(player.getVideo(1));
		// At 8000 samples a second, song's 50 * 320 samples last 2000 ms, voice's 25 * 320 last
		// 1000 ms and beep's 4000 bytes last 500 ms.
		assertEquals(2000, video.getDuration());
		assertEquals(2000, player.getElementDuration(6 + 7));
		assertEquals(1000, player.getElementDuration(4 + 7));
		assertEquals(500, player.getElementDuration(5 + 7));
		video.start();
		assertTrue(video.isReady());
		waitFor(() -> !video.isReady());
		assertEquals(50 * 320, video.stream.position);
	}
}
