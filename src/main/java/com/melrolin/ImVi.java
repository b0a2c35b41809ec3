package com.melrolin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// Plays a linked sound file, frames as in a sound member of type 4, streamed from its URL.
class ImVi extends AudioApplet implements Runnable
{
  URL url;
  int duration;
  int position;
  int volume = 255;
  AudioStreamBase stream;
  Thread feeder;

  final boolean loadResource(URL url, String id)
  {
    try {
      URLConnection connection = url.openConnection();
      // An unknown length of -1 gives 0 ms; 65 * 25 bytes give 1000.
      duration = ImPlayer.frameSamples(connection.getContentLength()) / 8;
      // Only the length is needed.
      connection.getInputStream().close();
      this.url = url;
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  final int getDuration()
  {
    return duration;
  }

  public final void start()
  {
    if (!isReady()) {
      stream = ImPlayer.newStream();
      feeder = new Thread(this);
      feeder.start();
    }
  }

  public final void stop()
  {
    if (stream != null)
      stream.stop();

    feeder = null;
  }

  final boolean isReady()
  {
    return feeder != null && feeder.isAlive();
  }

  final void seekTo(int ms)
  {
    // While playing, it restarts from the new position; otherwise the position waits for start().
    position = ms;

    if (isReady()) {
      stop();
      start();
    }
  }

  final void setVolume(int n)
  {
    volume = n;

    if (stream != null)
      stream.setVolume(n);
  }

  public final void run()
  {
    // the stream that start() made; a thread that stop() or a later start() passed over ends
    AudioStreamBase stream = this.stream;
    if (feeder != Thread.currentThread())
      return;
    // One 65-byte frame covers 40 ms, so 510 ms starts at frame 12: 780 bytes in, with 3840 fewer
    // samples.
    int frames = position / 40;

    try (InputStream in = url.openStream()) {
      // A file that is too short ends in EOFException, caught like the other errors.
      in.skipNBytes(frames * 65L);
      stream.setVolume(volume);
      stream.startPlayback();
      stream.fillFromStream(in, duration * 8 - frames * 320);
    }
    catch (IOException e) {
    }

    stream.playOut();
  }
}
