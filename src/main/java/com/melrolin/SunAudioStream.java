/*
 * Feeds the ring to sun.audio.AudioPlayer, which pulls bytes through read; each byte is one 16-bit
 * sample scaled by volume and encoded as mu-law. Playback position is estimated from wall-clock
 * time at 8 samples per millisecond and capped at the samples already handed out. If starting or
 * stopping the player throws, failed is set and later start and stop calls do nothing.
 */
package com.melrolin;

import sun.audio.AudioPlayer;

class SunAudioStream extends AudioStreamBase
{
  int startPosition;
  long startTime;

  final void clearBuffer()
  {
    readPos = 0;
    writePos = 0;
  }

  final int getPlaybackPosition()
  {
    int delta = (int) (System.currentTimeMillis() - startTime);
    delta = startPosition + (delta * 8);

    if (position < delta)
      delta = position;

    return delta;
  }

  final void setPosition(int pos)
  {
    ready = false;
    position = pos;
  }

  /**
   * An empty ring yields 0xff, the same byte a zero sample encodes to: 0 plus the bias of 132
   * falls in the lowest range, (132 >> 3) & 0xf is 0, and the positive sign mask makes it 0xff.
   */
  public final int read()
  {
    int code;
    int value, signMask;
    int pos = readPos;

  	if (pos != writePos) {
      value = ((buffer[pos] << 8) | (buffer[pos + 1] & 0xff));
      pos += 2;

      if (pos == buffer.length)
        pos = 0;

      readPos = pos;
      position++;

      // Scales by volume/256, so 128 halves the sample.
      if (volume != 255)
  	    value = (value * volume) >> 8;

  	  // Negatives take the magnitude plus 132 and a mask that leaves bit 7 clear. The biased
  	  // value's range then picks the segment and the next 4 bits give the mantissa, with values
  	  // past 0x7fff clipped to the top code.
  	  if (value < 0) {
  	    value = 132 - value;
  	    signMask = 127;
  	  }
  	  else {
        value += 132;
  	    signMask = 255;
  	  }
  
  	  if (value <= 0x0fff) {
        if (value <= 0xff)
          code = ((value >> 3) & 0xf) ^ signMask;
        else if (value <= 0x01ff) {
          value >>= 4;
          code = (0x10 + (value & 0xf)) ^ signMask;
        }
        else if (value <= 0x03ff) {
          value >>= 5;
          code = (0x20 + (value & 0xf)) ^ signMask;
        }
        else if (value <= 0x07ff) {
          value >>= 6;
          code = (0x30 + (value & 0xf)) ^ signMask;
        }
        else {
          value >>= 7;
          code = (0x40 + (value & 0xf)) ^ signMask;
        }
      }
      else if (value <= 0x1fff) {
        value >>= 8;
        code = (0x50 + (value & 0xf)) ^ signMask;
      }
      else if (value <= 0x3fff) {
        value >>= 9;
        code = (0x60 + (value & 0xf)) ^ signMask;
      }
      else if (value <= 0x7fff) {
        value >>= 10;
        code = (0x70 + (value & 0xf)) ^ signMask;
      }
      else
        code = 0x7f ^ signMask;

      code &= 0xff;
    }
    else
  	  code = 0xff;

    return code;
  }

  public final int read(byte[] buffer, int offset, int count)
  {
    int i;
    int value;

    // read() here never returns -1, so the loop always fills count bytes.
    for (i = 0; i < count; i++) {
      if ((value = read()) == -1) {
        i++;
        break;
      }

      buffer[offset++] = (byte) value;
    }

    return i;
  }

  final void startPlayback()
  {
    if (!failed) {
      try {
        AudioPlayer.player.start(this);
        startPosition = position;
        startTime = System.currentTimeMillis();
      }
      catch (Throwable e) {
        failed = true;
      }
    }
  }

  final void stopOutput()
  {
    if (!failed) {
      try {
        AudioPlayer.player.stop(this);
      }
      catch (Throwable e) {
        failed = true;
      }
    }
  }
}
