/*
 * Plays the ring through a javax.sound SourceDataLine opened for 8000 Hz, 16-bit, mono, signed
 * big-endian samples with a 65536-byte line buffer. pump copies one contiguous ring segment into
 * the line per call and advances readPos and position. Playback position comes from the line's
 * frame counter plus an offset, or from wall-clock time while the counter has not moved since the
 * last flush. Without a line, output calls do nothing and positions read 0.
 */
package com.melrolin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class JavaSoundStream extends AudioStreamBase
{
  SourceDataLine line;
  FloatControl gainControl;
  int positionOffset, lastFramePosition;
  int startPosition;
  long startTimeMillis;

  /**
   * Free space is the smaller of the ring's and the line's, in samples.
   */
  final int getFreeSamples()
  {
    int free;

    if (line != null) {
      free = super.getFreeSamples();
      int max = line.available() >> 1;
      return free < max ? free : max;
    }

    return 0;
  }

  final void stop()
  {
    super.stop();

    if (line != null) {
      line.close();
      line = null;
    }
  }

  protected final void finalize()
  {
    stop();
  }

  final void clearBuffer()
  {
    if (line != null) {
      line.flush();
      // Recorded so getPlaybackPosition can tell that the counter has not moved since the flush.
      lastFramePosition = line.getFramePosition();
    }

    readPos = 0;
    writePos = 0;
  }

  static final AudioFormat FORMAT = new AudioFormat(8000.0f, 16, 1, true, true);

  JavaSoundStream()
  { 
    DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);

    try {
      line = (SourceDataLine) AudioSystem.getLine(info);
      line.open(FORMAT, 65536);
  
      if (line.isControlSupported(FloatControl.Type.MASTER_GAIN))
        gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);

      if (gainControl != null)
        gainControl.setValue(6.0f);
    }
    catch (LineUnavailableException e) {
      line = null;
    }
  }

  final int getPlaybackPosition()
  {
    if (line == null)
      return 0;

    int position = line.getFramePosition();

    // Estimates from elapsed milliseconds at 8 samples each (500 ms after starting at 0 gives
    // 4000) and stores the offset, so later counter values continue from the estimate.
    if (position == lastFramePosition) {
      position = (int) (System.currentTimeMillis() - startTimeMillis);
      position = startPosition + (int) ((position * 8000L) / 1000);
      positionOffset = position - lastFramePosition;
    }
    else
      position += positionOffset;

    return position;
  }

  final void setPosition(int n)
  {
    position = n;
    
    if (line != null)
      positionOffset = position - line.getFramePosition();
  }

  public final int read()
  {
    return -1;
  }

  final void setVolume(int n)
  {
    if (gainControl == null)
      return;

    float f;

    // A volume of 0 mutes at -80 dB; otherwise the gain rises linearly from about -9.9 dB at 1 to
    // +6 dB at 255, the value set at construction.
    if (n == 0)
      f = -80.0f;
    else
      f = -10.0f + ((16.0f * (float) n) / 255.0f);

    gainControl.setValue(f);
  }

  final void startPlayback()
  {
    if (line != null)
      line.start();

    startPosition = position;
    startTimeMillis = System.currentTimeMillis();
  }

  final void stopOutput()
  {
    if (line != null)
      line.stop();
  }

  final void pump()
  {
    if (line == null)
      return;

    int pos = readPos;
    int size = writePos - pos;

    if (size < 0)
      size += buffer.length;

    if (size == 0)
      return;

    // Only writes up to the array end; the wrapped part goes out on the next call.
    int toEnd = buffer.length - pos;

    if (size > toEnd)
      size = toEnd;

    size = line.write(buffer, pos, size);
    position += size >> 1;

    if ((pos += size) == buffer.length)
      pos = 0;

    readPos = pos;
  }
}
