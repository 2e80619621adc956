package com.syrerix.rtc.net;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Reassembles MJPEG frames from media packets and reads their channel index. */
public final class JpegFrameBuilder {

  public ByteArrayOutputStream buffer = new ByteArrayOutputStream(32768);
  public boolean collecting;
  public int packetCount;

  /**
   * Appends {@code chunk} to the active accumulator when a burst is open. Drops the burst once it
   * exceeds 8192 packets or 4 MiB.
   */
  public final boolean append(final byte[] chunk) {
    if (!collecting || chunk == null || chunk.length == 0) {
      return false;
    }
    // Written as a subtraction so size plus chunk length cannot overflow int. The count rises
    // before the check, so packet 8193 drops the burst. The size limit is 4 MiB (4194304 bytes).
    if (++packetCount > 8192 || buffer.size() > 4194304 - chunk.length) {
      reset();
      return false;
    }
    // Only reached while collecting, so no bytes are buffered outside an open burst.
    buffer.write(chunk, 0, chunk.length);
    return true;
  }

  /** Clears the accumulator so the next media burst starts empty. */
  public final void reset() {
    buffer = new ByteArrayOutputStream(32768);
    collecting = false;
    packetCount = 0;
  }

  /**
   * Splits the buffered bytes into a complete JPEG frame and returns it, or {@code null} when there
   * is none. Always resets the builder.
   */
  public final MjpegFrame extractFrame() {
    // Take a copy first so the reset below leaves the builder empty whether or not a frame is
    // found.
    final byte[] window = buffer.toByteArray();
    reset();

    // Cut from the first JPEG SOI (FFD8) through the last EOI (FFD9).
    byte[] imageBuffer = null;
    final int soi = indexMarker(window, (byte) 0xD8, 0, false);
    if (soi >= 0) {
      // The search runs backward and stops at soi, so trailing bytes after the final EOI are cut
      // off.
      final int eoi = indexMarker(window, (byte) 0xD9, soi, true);
      if (eoi >= soi) {
        // eoi + 2 keeps the FF D9 pair, and eoi is at most length - 2, so the end index stays in
        // range.
        imageBuffer = Arrays.copyOfRange(window, soi, eoi + 2);
      }
    }

    if (imageBuffer == null || imageBuffer.length == 0) {
      return null;
    }

    // Frames without a recognised channel segment go to channel 0.
    int ch = 0;
    final Integer foundCh = readChannelIndex(imageBuffer);
    if (foundCh != null) {
      ch = foundCh;
    }
    return new MjpegFrame(ch, imageBuffer);
  }

  /**
   * Finds the marker {@code FF second}: the first one at or after {@code from}, or with {@code
   * last} the last one at or after {@code from}. Returns the index of the 0xFF byte or -1.
   */
  private static int indexMarker(
      final byte[] data, final byte second, final int from, final boolean last) {
    if (last) {
      // Starts at length - 2 so data[i + 1] stays in bounds.
      for (int i = data.length - 2; i >= from; i--) {
        if (data[i] == (byte) 0xFF && data[i + 1] == second) {
          return i;
        }
      }
      return -1;
    } else {
      for (int i = from; i < data.length - 1; i++) {
        if (data[i] == (byte) 0xFF && data[i + 1] == second) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Scans the JPEG markers for an APP15 segment starting with {@code "TCAB"} and 0x01, then reads
   * the channel byte. Returns {@code null} when the segment is absent.
   */
  private static Integer readChannelIndex(final byte[] data) {
    // Image buffers from extractFrame always begin with FF D8, so only the length check can fail
    // for them.
    if (data.length < 16 || data[0] != (byte) 0xFF || data[1] != (byte) 0xD8) {
      return null;
    }
    int pos = 2;
    while (pos + 4 <= data.length) {
      if (data[pos] != (byte) 0xFF) {
        pos++;
        continue;
      }
      final int code = data[pos + 1] & 0xff;
      // EOI ends the image and SOS begins entropy-coded data, so no header segments can follow
      // either.
      if (code == 0xd9 || code == 0xda) {
        break;
      }
      if (code == 0 || code == 0xd8) {
        // Markers without a length field.
        pos += 2;
        continue;
      }
      // Big-endian length that counts its own two bytes: 00 10 gives 16, so the next marker is at
      // pos + 18.
      final int segLen = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
      if (segLen < 2 || pos + 2 + segLen > data.length) {
        break;
      }
      // The bounds check above keeps pos + 9 inside data, so the channel byte can be read.
      if (code == 0xef && segLen >= 14 && hasTcabMarker(data, pos)) {
        // Segment body = "TCAB" + 0x01 + ch; the APP marker is at pos, the body starts at pos+4.
        final int chByte = data[pos + 9] & 0xff;
        if (chByte == 0x41 || chByte == 0x01) {
          return 0; // A channel → 0
        }
        if (chByte == 0x42 || chByte == 0x02) {
          return 1; // B channel → 1
        }
        // An unknown channel byte ends the scan, and the frame falls back to channel 0.
        break;
      }
      pos += 2 + segLen;
    }
    return null;
  }

  private static boolean hasTcabMarker(final byte[] data, final int pos) {
    final String tcab = "TCAB";
    for (int i = 0; i < 4; i++) {
      // A negative byte casts to a char at or above 0xFF80, so it never matches a letter.
      if ((char) data[pos + 4 + i] != tcab.charAt(i)) {
        return false;
      }
    }
    return data[pos + 8] == 1;
  }

  /**
   * Feeds one packet by msgFlag and returns a frame only when a burst completes. Returns null
   * otherwise.
   */
  public final MjpegFrame feed(final ProtocolPacket packet) {
    if (packet == null) {
      return null;
    }
    final byte[] p = packet.payload;
    if (p == null || p.length == 0) {
      return null;
    }
    switch (packet.msgFlag) {
      case -1 -> {
        // Whole frame in a single packet.
        reset();
        collecting = true;
        if (!append(p)) {
          return null;
        }
        return extractFrame();
      }
      case -6 -> {
        // First packet of a frame.
        reset();
        collecting = true;
        // If the first packet is rejected, collecting is cleared and the middle packets that
        // follow are dropped.
        append(p);
        return null;
      }
      case -5 -> {
        // Middle packet of a frame.
        if (!collecting) {
          reset();
          return null;
        } else {
          append(p);
          return null;
        }
      }
      case -4 -> {
        // Last packet of a frame.
        if (!collecting) {
          reset();
          collecting = true;
        }
        if (!append(p)) {
          return null;
        }
        return extractFrame();
      }
      default -> {
        // Unknown flag: drop the partial frame.
        reset();
        return null;
      }
    }
  }
}
