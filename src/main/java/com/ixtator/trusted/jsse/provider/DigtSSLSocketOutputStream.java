package com.ixtator.trusted.jsse.provider;

import com.ixtator.trusted.util.Arrays;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide an implementation for the OutputStream that works
 * with the native SSL library.
 *
 * Written data is logged in clear form at the FINER level
 * of the com.ixtator.trusted.jsse.provider.DigtSSLOutputStream logger.
 */
public final class DigtSSLSocketOutputStream extends OutputStream {
  private static Logger log = Logger.getLogger("com.ixtator.trusted.jsse.provider.DigtSSLOutputStream");

  // Address of SSL structure.
  long ssl = 0;

  // Receives address of SSL native structure.
  public DigtSSLSocketOutputStream(long ssl) {
    this.ssl = ssl;
  }

  // Writes a single byte
  @Override
  public void write(int b) throws IOException {
    nativeWrite(b);
    if (log.isLoggable(Level.FINER)) {
      byte[] a = new byte[1];
      a[0] = (byte)b;
      log.finer("Wrote one byte\n" + Arrays.toString(a, 0, 1));
    }
  }

  // Writes the byte array.
  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  // Writes array with offset and limit.
  @Override
  public void write(byte[] b, int offset, int limit) throws IOException {
    nativeWriteArray(b, offset, limit);
    if (log.isLoggable(Level.FINER)) {
      log.finer("Writing " + limit + " bytes, offset " + offset + "\n" + Arrays.toString(b, offset, limit));
    }
  }

  // Native methods that do the writing.
  private native void nativeWrite(int b);
  private native void nativeWriteArray(byte[] b, int offset, int limit);
}
