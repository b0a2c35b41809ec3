package com.melrolin;

import org.junit.Test;

import static com.melrolin.MovieWriter.waitFor;
import static org.junit.Assert.assertTrue;

// The README's start commands: each applet on the sample movie, in the applet host's window.
public class SampleTest {
	@Test
	public void eachAppletPlaysTheSample() throws Exception {
		for (String name : new String[] { "ImPlayer", "ImPlayerConsole", "MovieController" }) {
			// This path is relative to the working directory and needs the sample that main writes
			// there.
			ImPlayer player = MovieWriter.open(name, "sample/sample.imv");
			assertTrue(player.isShowing());
			waitFor(() -> player.currentFrame == 2);
			MovieWriter.close(player);
		}
	}
}
