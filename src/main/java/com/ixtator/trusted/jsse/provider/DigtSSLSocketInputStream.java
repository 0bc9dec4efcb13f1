package com.ixtator.trusted.jsse.provider;

import com.ixtator.trusted.util.Arrays;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DigtSSLSocketInputStream extends InputStream {
  private static final Logger log = Logger.getLogger("com.ixtator.trusted.jsse.provider.DigtSSLInputStream");

  // Address of SSL structure
  private long ssl = 0;

  public DigtSSLSocketInputStream(long ssl) {
    this.ssl = ssl;
  }

  // Read single byte.
  @Override
  public int read() throws IOException {
    int b = nativeRead();
    if (log.isLoggable(Level.FINER)) {
      byte[] a = new byte[1];
      a[0] = (byte)b;
      log.finer("Read one byte\n" + Arrays.toString(a, 0, 1));
    }
    return b;
  }

  // Read bytes to array.
  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  // Read bytes to array with offset and limit.
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int bytes = 0;
    // Some error handling here...
    if (b == null) {
      throw new NullPointerException();
    } else if (len < 0 || off < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    }
    // If anything to read...
    if (len > 0) {
      // Read data from the native part.
      bytes = nativeReadArray(b, off, len);
      // If stream returns zero, transform that to
      // -1 as the read() method desires.
      if (bytes == 0) {
        bytes = -1;
      }
    }
    if (log.isLoggable(Level.FINER)) {
      log.finer("Read " + bytes + " bytes, offset " + off + "\n" + Arrays.toString(b, off, bytes));
    }
    // Return what we read.
    return bytes;
  }

  @Override
  public int available() throws IOException {
    return nativeAvailable();
  }

  // Native methods that do real work.
  private native int nativeRead();
  private native int nativeAvailable();
  private native int nativeReadArray(byte[] b, int offset, int len);
}
