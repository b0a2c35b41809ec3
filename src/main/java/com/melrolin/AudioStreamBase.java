/*
 * Decodes compressed speech frames into 16-bit big-endian samples held in a circular byte buffer,
 * from which a subclass hands them to an output device. Each 160-sample block is unpacked from a
 * bit stream into filter codes, pitch lags, gains and 13 pulse codes per 40-sample subframe. The
 * pulses then pass through long-term lag prediction, an 8-stage synthesis filter whose
 * coefficients are blended with the previous block's, and a one-pole output filter. The decoder
 * advances writePos; while the reader has not freed enough room, it calls pump and sleeps.
 * Subclasses supply position tracking, clearing, and starting and stopping of output.
 */
package com.melrolin;

import java.io.IOException;
import java.io.InputStream;

abstract class AudioStreamBase extends InputStream
{
  /**
   * Ring of 16-bit big-endian samples; readPos == writePos means empty, so writers always leave at
   * least one sample slot free.
   */
  byte[]  buffer;
  int readPos, writePos;
  /**
   * Holds one 65- or 33-byte coded frame; frameOffset and bitsLeft form the read cursor into it.
   */
  byte[]  frame;
  boolean ready;
  /**
   * Sample position set through setPosition and moved by subclasses; playOut waits for the
   * playback position to reach it, and advance measures skips from it.
   */
  int position;
  int frameOffset;
  boolean stopped, failed;
  int volume;

  /**
   * Eight scale steps, indexed by the 3-bit step that decodeExponent produces from each gain code.
   */
  private static final int[]  filterTable = { 18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767 };
  /**
   * Lag prediction coefficients, selected by each subframe's 2-bit index.
   */
  private static final int[]  lagCoeffs = { 3277, 11469, 21299, 32767 };

  private int[] lagCoeffIndices;
  private int[] residualBuffer;
  private int[] subframeOut;
  private int[] gainParams;
  private int filterSwitch;
  private int[] lsfCodes;
  private int[] tmpVector;
  /**
   * Two coefficient sets used in turn: filterSwitch picks the one the new block overwrites, while
   * the other still holds the previous block's set.
   */
  private int[][] lsfHistory;
  private int[] gridOffsets;

  /**
   * Last output of the one-pole filter applied to each written sample, carried across blocks.
   */
  private int outState;
  private int[] lags;
  /**
   * Most recent valid pitch lag, reused when a decoded lag falls outside 40..120; reset sets it to
   * 40.
   */
  private int lastOffset;
  private int[] excitation;
  /**
   * Unread low bits of the current frame byte, used by readBits.
   */
  private int bitsLeft;
  private int[] synthState;
  private int[] outputBuffer;
  private int[] pitchGains;
  private int[] codebook;
  private int[] subVector;

  /**
   * Counts free bytes from writePos forward to readPos and treats equal pointers as a wholly free
   * ring. One sample is kept in reserve so the writer never makes the pointers equal; an empty
   * 64000-byte ring gives 32000 - 1 = 31999.
   */
  int getFreeSamples()
  {
    int free = readPos - writePos;

    if (free <= 0)
      free += buffer.length;

    return (free >> 1) - 1;
  }

  void stop()
  {
    stopped = true;
    stopOutput();
  }

  // keeps the output fed until all that was decoded has been played, then stops it
  final void playOut()
  {
    // Runs while samples remain in the ring or the reported playback position is behind position,
    // unless stop is called meanwhile.
    while ((!isBufferEmpty() || getPlaybackPosition() < position) && !stopped) {
      pump();
      sleepMillis(10);
    }

    stop();
  }

  final boolean isBufferEmpty()
  {
    return readPos == writePos;
  }

  /**
   * Reads and decodes whole frames until nsamples is used up: 320 or more remaining takes a
   * 65-byte frame and less takes a 33-byte one, so 480 reads one of each. A remainder that is not
   * a multiple of 160 still costs a full 33-byte frame. Short reads are retried until the frame is
   * complete.
   */
  final void fillFromStream(InputStream in, int nsamples) throws IOException
  { 
    int nbytes;
    int offset;
    int n;
    int frameSamples;

    while (nsamples > 0) {
      if (nsamples >= 320) {
        nbytes = 65;
        frameSamples = 320;
        nsamples -= 320;
      }
      else {
        nbytes = 33;
        frameSamples = 160;
        nsamples -= 160;
      }

      offset = 0;

      while (nbytes > 0) {
        if ((n = in.read(frame, offset, nbytes)) <= 0)
          throw new IOException("eof");

        offset += n;
        nbytes -= n;
      }

      // Frames are still read while stopped or failed, which keeps the stream aligned on frame
      // boundaries; they just are not decoded.
      if (stopped || failed)
        continue;

      // The bit reader starts at the top bit of the first frame byte.
      frameOffset = 0;
      bitsLeft = 8;
      decodeFrames(frameSamples);
    }
  }

  /**
   * Only 65 bytes (two 160-sample blocks) or 33 bytes (one block) are accepted; any other length
   * throws Error.
   */
  final void loadFrame(byte[] buffer, int offset, int nbytes)
  {
    int nsamples;

    if (nbytes == 65)
      nsamples = 320;
    else if (nbytes == 33)
      nsamples = 160;
    else
      throw new Error();

    System.arraycopy(buffer, offset, frame, 0, nbytes);

    frameOffset = 0;
    bitsLeft = 8;
    decodeFrames(nsamples);
  }

  final void decodeUlaw(byte[] data, int offset, int nbytes)
  {
    int v, t;
    int writePosition = writePos;

    while (nbytes > 0) {
      // expand one mu-law byte to a 16-bit linear sample
      v = ~data[offset++];
      // The inverted byte holds a 4-bit mantissa in bits 0-3, a segment in bits 4-6 and the sign
      // in bit 7; the biased mantissa is shifted by the segment and the bias of 132 removed. For
      // byte 0xFF, v is 0, t is 132 and the sample is 0.
      t = (((v & 0x0f) << 3) + 132) << ((v & 0x70) >>> 4);

      if ((v & 0x80) != 0)
        t = 132 - t;
      else
        t -= 132;

      int newPos = writePosition + 2;

      if (newPos == buffer.length)
        newPos = 0;

      // The next slot would make the pointers equal, so this publishes what has been written so
      // far and lets the reader drain before continuing.
      while (newPos == readPos) {
        writePos = writePosition;
        pump();
        sleepMillis(100);
      }

      buffer[writePosition] = (byte) (t >> 8);
      buffer[writePosition + 1] = (byte) t;

      writePosition = newPos;
      nbytes--;
    }

    writePos = writePosition;
    pump();
  }

  abstract void clearBuffer();

  final int getPlaybackFrames()
  {
    return getPlaybackPosition() / 8;
  }

  abstract int getPlaybackPosition();
  abstract void setPosition(int pos);

  /**
   * Jumps to nframes units of 8 samples. The ring is cleared, but when moving forward readPos is
   * moved ahead by the smaller of the buffered bytes and the skip, so samples past the target
   * still play. With position 800, nframes 120 gives 960, a 320-byte skip; with 1000 bytes
   * buffered, readPos moves 320 ahead. Moving back, or having nothing buffered, leaves the ring
   * empty.
   */
  final void advance(int nframes)
  {
    int pos = nframes * 8;
    int delta = (pos - position) << 1;
    int oldReadPos = readPos;
    int oldWritePos = writePos;
    int tmp;

    clearBuffer();

    if (delta > 0) {
      tmp = oldWritePos - oldReadPos;

      if (tmp < 0)
        tmp += buffer.length;

      if (tmp > delta)
        tmp = delta;

      if (tmp > 0) {
        tmp += oldReadPos;

        if (tmp >= buffer.length)
          tmp -= buffer.length;

        readPos = tmp;
        writePos = oldWritePos;
      }
    }

    setPosition(pos);
  }

  void setVolume(int v)
  {
    volume = v;
  }

  abstract void startPlayback();
  abstract void stopOutput();

  final void sleepMillis(int millis)
  {
    if (millis > 0) {
      try {
        Thread.sleep(millis);
      }
      catch (InterruptedException e) {
      }
    }
  }

  void pump()
  {
  }

  private static final int saturatedAdd(int a, int b)
  {
    int sum = a + b;

    if (sum < -32768)
      return -32768;
    else if (sum > 32767)
      return 32767;
    else
      return sum;
  }

  /**
   * Turns 13 three-bit pulse codes into odd levels -7..7 and scales them by the table step. It
   * adds half the divisor for rounding and shifts right by 6 minus the shift passed in clamp. Code
   * 7 with step 32767 and shift 0: 28672 scales to 28671, plus 32, shifted by 6 gives 448.
   */
  private final void decodeSubframe(int[] a, int aOffset, int clamp, int index, int[] out)
  {
    int scale = filterTable[index];
    int round = clampDiff(6, clamp);
    int bias = shiftLeft(1, clampDiff(round, 1));
    int count = 13;
    int n;

    for (int outOffset = 0; count-- > 0; outOffset++) {
      n = mulRound(scale, (a[aOffset++] << 1) - 7 << 12) + bias;
      out[outOffset] = shiftRight(clamp16(n), round);
    }
  }

  /**
   * A negative shift reverses direction; shifts of 16 or more saturate to 0, or to the sign fill
   * on the right-shift side.
   */
  private static final int shiftLeft(int v, int shift)
  {
    if (shift >= 16)
      return 0;
    else if (shift <= -16)
      return v < 0 ? -1 : 0;
    else if (shift < 0)
      return shiftRight(v, -shift);
    else
      return v << shift;
  }

  private static final int shiftRight(int v, int shift)
  {
    if (shift >= 16)
      return v < 0 ? -1 : 0;
    else if (shift <= -16)
      return 0;
    else if (shift < 0)
      return v << -shift;
    else
      return v >> shift;
  }

  /**
   * Yields three quarters of v1 plus a quarter of v2, built from saturated halves and quarters.
   */
  private static final void mixVectors(int[] v1, int[] v2, int[] out)
  {
    for (int i = 0; i < 8; i++) {
      out[i] = saturatedAdd(v1[i] >> 2, v2[i] >> 2);
      out[i] = saturatedAdd(out[i], v1[i] >> 1);
    }
  }

  private static final void averageVectors(int[] v1, int[] v2, int[] out)
  {
    for (int i = 0; i < 8; i++)
      out[i] = saturatedAdd(v1[i] >> 1, v2[i] >> 1);
  }

  /**
   * Yields a quarter of v1 plus three quarters of v2.
   */
  private static final void interpolateVectors(int[] v1, int[] v2, int[] out)
  {
    for (int i = 0; i < 8; i++) {
      out[i] = saturatedAdd(v1[i] >> 2, v2[i] >> 2);
      out[i] = saturatedAdd(out[i], v2[i] >> 1);
    }
  }

  private static final void copyVector(int[] v1, int[] out)
  {
    for (int i = 0; i < 8; i++)
      out[i] = v1[i];
  }

  /**
   * Centres each code by subtracting half its field's range (fields of 6, 6, 5, 5, 4, 4, 3 and 3
   * bits) and moves it into the upper bits. All but the first two are also offset by a constant,
   * and each is scaled by its own constant and doubled with saturation.
   */
  private static final void lsfToLpc(int[] in, int[] out)
  {
    int v;

    v = mulRound(0x3333, saturatedAdd(in[0], -32) << 10);
    out[0] = saturatedAdd(v, v);
    v = mulRound(0x3333, saturatedAdd(in[1], -32) << 10);
    out[1] = saturatedAdd(v, v);
    v = mulRound(0x3333, clampDiff(saturatedAdd(in[2], -16) << 10, 4096));
    out[2] = saturatedAdd(v, v);
    v = mulRound(0x3333, clampDiff(saturatedAdd(in[3], -16) << 10, -5120));
    out[3] = saturatedAdd(v, v);
    v = mulRound(0x4b17, clampDiff(saturatedAdd(in[4], -8) << 10, 188));
    out[4] = saturatedAdd(v, v);
    v = mulRound(0x4444, clampDiff(saturatedAdd(in[5], -8) << 10, -3584));
    out[5] = saturatedAdd(v, v);
    v = mulRound(0x7ade, clampDiff(saturatedAdd(in[6], -4) << 10, -682));
    out[6] = saturatedAdd(v, v);
    v = mulRound(0x740c, clampDiff(saturatedAdd(in[7], -4) << 10, -2288));
    out[7] = saturatedAdd(v, v);
  }

  /**
   * Each block takes 260 bits, so a 65-byte frame carries two blocks back to back and the bit
   * cursor runs on between them. Each 40-sample subframe gets its pulses and lag prediction, and
   * its newest 40 samples are gathered into outputBuffer before the whole block is filtered.
   */
  private final void decodeFrames(int nsamples)
  {
    int n, i, j, outOffset, samplePos, free;

    while (nsamples >= 160) {
      readBits(lsfCodes, 0, 2, 6);
      readBits(lsfCodes, 2, 4, 5);
      readBits(lsfCodes, 4, 6, 4);
      readBits(lsfCodes, 6, 8, 3);
      readBits(lags, 0, 4, 7);
      readBits(lagCoeffIndices, 0, 4, 2);
      readBits(gridOffsets, 0, 4, 2);
      readBits(pitchGains, 0, 4, 6);
      readBits(codebook, 0, 52, 3);

      for (outOffset = 0, i = 0; i < 4; i++) {
        processSubframe(pitchGains[i], gridOffsets[i], codebook, i * 13, subframeOut);
        updateHistory(lags[i], lagCoeffIndices[i], subframeOut, residualBuffer);

        for (j = 0; j < 40; j++)
          outputBuffer[outOffset + j] = residualBuffer[120 + j];

        outOffset += 40;
      }

      synthesizeFrame(lsfCodes, outputBuffer);
      samplePos = writePos;

      // wait until the ring buffer has room for the decoded frame
      for (n = 100; ; ) {
        // More than 320 free bytes (160 samples) are needed, so the block can never make the
        // pointers equal.
        free = readPos - samplePos;

        if (free <= 0)
          free += buffer.length;

        if (free > 320)
          break;

        // If the playback position is still 0 after 100 waits of 100 ms, output is marked failed
        // and decoding stops.
        if (getPlaybackPosition() == 0 && --n == 0) {
          System.out.println("Audio not working");
          failed = true;
          return;
        }

        sleepMillis(100);
        pump();
      }

      int sample;

      // Each sample feeds back the previous output, is doubled with its low 3 bits cleared,
      // clamped and stored high byte first. The wrap is checked only after the whole 320-byte
      // block, so a block must start where 320 bytes fit; 64000 is a multiple of 320.
      for (i = 0; i < 160; i++) {
        sample = clamp16(excitation[i] + mulRound(outState, 0x6e14));
        outState = sample;
        sample = (sample + sample) & 0xfffffff8;

        if (sample < -32768)
          sample = -32768;
        else if (sample > 32767)
          sample = 32767;

        buffer[samplePos++] = (byte) (sample >> 8);
        buffer[samplePos++] = (byte) sample;
      }

      if (samplePos == buffer.length)
        samplePos = 0;

      writePos = samplePos;
      nsamples -= 160;
      pump();
    }
  }

  /**
   * The ring is 64000 bytes, i.e. 32000 samples.
   */
  AudioStreamBase()
  {
    buffer = new byte[64000];
    frame = new byte[65];
    lagCoeffIndices = new int[4];
    residualBuffer = new int[280];
    subframeOut = new int[40];
    gainParams = new int[2];
    lsfCodes = new int[8];
    tmpVector = new int[8];
    lsfHistory = new int[2][8];
    gridOffsets = new int[4];
    lags = new int[4];
    excitation = new int[160];
    synthState = new int[9];
    outputBuffer = new int[160];
    pitchGains = new int[4];
    codebook = new int[52];
    subVector = new int[13];

    reset();
    volume = 255;
  }

  public final void reset()
  {
    ready = false;
    filterSwitch = 0;
    lastOffset = 40;
    setPosition(0);
  }

  /**
   * Maps each magnitude through a continuous three-piece curve and restores the sign. Below 11059
   * it is doubled, below 20070 it gains 11059, and otherwise a quarter plus 26112 is taken,
   * saturated. So 10000 gives 20000, 15000 gives 26059, and 30000 gives 32767. -32768 is taken as
   * 32767 because its negation overflows.
   */
  private static final void limitVector(int[] v)
  {
    int n;

    for (int i = 0; i < 8; i++) {
      if (v[i] < 0) {
        n = -v[i];

        if (v[i] == -32768)
          n = 32767;

        if (n < 11059)
          n <<= 1;
        else if (n < 20070)
          n += 11059;
        else
          n = saturatedAdd(n >> 2, 26112);

        v[i] = -n;
      }
      else {
        n = v[i];

        if (n < 11059)
          n <<= 1;
        else if (n < 20070)
          n += 11059;
        else
          n = saturatedAdd(n >> 2, 26112);

        v[i] = n;
      }
    }
  }

  /**
   * Adds lag prediction to 40 new samples at slots 120..159 of a 160-sample window. A lag of at
   * least 40 always reads older samples; a lag of 120 reads slots 0..39. Shifting left by 40
   * afterwards keeps the last 120 samples as history.
   */
  private final void updateHistory(int offset, int index, int[] a, int[] out)
  {
    int coeff = lagCoeffs[index];
    int i;

    if (offset < 40 || offset > 120)
      offset = lastOffset;

    lastOffset = offset;

    for (i = 0; i <= 39; i++)
      out[120 + i] = clamp16(a[i] + mulRound(coeff, out[120 + i - offset]));

    System.arraycopy(out, 40, out, 0, 120);
  }

  /**
   * Multiplies 15-bit fractions with rounding; -32768 squared would be +1.0, so it returns 32767.
   */
  private static final int mulRound(int a, int b)
  {
    if (b == -32768 && a == -32768)
      return 32767;
    else
      return clamp16((a * b + 16384) >> 15);
  }

  /**
   * Spreads 13 pulses over 40 slots, one every third slot, starting at grid offset 0..3. The
   * switch falls through so that offset k writes k leading zeros. With offset 0, the result is one
   * pulse, twelve groups of two zeros and a pulse, then 3 trailing zeros, 40 slots in all.
   */
  private static final void expandSamples(int offset, int[] a, int[] out)
  {
    int count = 13;
    int aOffset = 0;
    int outOffset = 0;

    switch (offset) {
      case 3:
        out[outOffset++] = 0;
      case 2:
        out[outOffset++] = 0;
      case 1:
        out[outOffset++] = 0;
      case 0:
        out[outOffset++] = a[aOffset++];
        count--;
    }

    while (true) {
      out[outOffset++] = 0;
      out[outOffset++] = 0;
      out[outOffset++] = a[aOffset++];

      if (--count <= 0)
        break;
    }

    for (int i = offset + 1; i < 4; i++)
      out[outOffset++] = 0;
  }

  private final void processSubframe(int gain, int offset, int[] data, int index, int[] dst)
  {
    decodeExponent(gainParams, gain);
    decodeSubframe(data, index, gainParams[0], gainParams[1], subVector);
    expandSamples(offset, subVector, subframeOut);
  }

  private static final int clamp16(int a)
  {
    if (a < -32768)
      return -32768;
    else if (a > 32767)
      return 32767;
    else
      return a;
  }

  /**
   * Filters the 160 samples in four runs: 13 with three quarters old and a quarter new, 14
   * averaged, 13 with a quarter old and three quarters new, and 120 with the new set. Toggling
   * filterSwitch makes this block's set the old one next time.
   */
  private final void synthesizeFrame(int[] a, int[] out)
  {
    int[] v1 = lsfHistory[filterSwitch];
    int[] v2 = lsfHistory[filterSwitch ^= 1];

    lsfToLpc(a, v1);

    mixVectors(v2, v1, tmpVector);
    limitVector(tmpVector);
    lpcFilter(tmpVector, 13, out, excitation, 0);

    averageVectors(v2, v1, tmpVector);
    limitVector(tmpVector);
    lpcFilter(tmpVector, 14, out, excitation, 13);

    interpolateVectors(v2, v1, tmpVector);
    limitVector(tmpVector);
    lpcFilter(tmpVector, 13, out, excitation, 27);

    copyVector(v1, tmpVector);
    limitVector(tmpVector);
    lpcFilter(tmpVector, 120, out, excitation, 40);
  }

  /**
   * Runs 8 stages per sample from the last coefficient down; each stage subtracts the scaled
   * stored state and updates the next stage's state. synthState persists, so all runs and blocks
   * form one continuous filter.
   */
  private final void lpcFilter(int[] a, int n, int[] in, int[] out, int offset)
  {
    int i, j, coeff, sample, state, inOffset, outOffset;

    for (inOffset = offset, outOffset = offset; n-- > 0; ) {
      for (sample = in[inOffset++], i = 8; i-- > 0; ) {
        coeff = a[i];
        state = synthState[i];

        sample -= (coeff == -32768 && state == -32768) ? 32767 : clamp16((coeff * state + 16384) >> 15);

        if (sample < -32768)
          sample = -32768;
        else if (sample > 32767)
          sample = 32767;

        coeff = (coeff == -32768 && sample == -32768) ? 32767: clamp16((coeff * sample + 16384) >> 15);
        synthState[i + 1] =  clamp16(synthState[i] + coeff);
      }

      out[outOffset++] = sample;
      synthState[0] = sample;
    }
  }

  private static final int clampDiff(int a, int b)
  {
    return clamp16(a - b);
  }

  /**
   * Reads n-bit fields, most significant bit first. From a fresh byte, a 6-bit field drops bits to
   * 2 and takes the top 6 bits. A second 6-bit field drops bits to -4, shifts in the next byte so
   * bits becomes 4, and takes the last 2 bits of the first byte plus the top 4 of the second.
   */
  private final void readBits(int[] dst, int offset, int limit, int n)
  {
    int mask = 255 >> (8 - n);
    int i, j, k;
    int value = frame[frameOffset];
    int bits = bitsLeft;

    for (i = offset; i < limit; i++) {
      if ((bits -= n) < 0) {
        j = frame[++frameOffset];
        value = (value << 8) | (j & 0xff);

        bits += 8;
      }

      k = (value >> bits);

      dst[i] = k & mask;
    }

    bitsLeft = bits;
  }

  /**
   * Codes above 15 start with a shift of (n >> 3) - 1, and smaller steps are doubled upward,
   * lowering the shift each time. 20 gives shift 1 and step 4; 5 gives -1 and 3; 63 gives 6 and 7;
   * 0 is fixed at -4 and 7.
   */
  private final void decodeExponent(int[] result, int n)
  {
    int shift = 0;
    int gain;

    if (n > 15) 
      shift = (n >> 3) - 1;

    gain = n - (shift << 3);

    if (gain != 0) {
      while (gain <= 7) {
        gain = (gain << 1) | 1;
        shift--;
      }

      gain -= 8;
    }
    else {
      shift = -4;
      gain = 7;
    }

    result[0] = shift;
    result[1] = gain;
  }
}
