/*
 * Wraps an optional native processing library that is addressed through an opaque handle. The
 * constructor loads the library and allocates the handle only when the caller asks for it and
 * hasNative() reports an implementation. open(), process() and close() then forward to the native
 * init, work and free calls, or return 0 when running without native code. The typed key accessors
 * pack and unpack values through Convert byte buffers around the native setkey and getkey calls,
 * and throw MidasException on a negative status.
 */
package nxm.dsp.lib;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class DSPLib implements Constants {

  /**
   * Returned by alloc(); zero means allocation failed, and every other native call receives this
   * value.
   */
  protected long handle;
  /**
   * True only when the constructor flag was set, hasNative() returned true and the library loaded.
   */
  protected boolean useNative;

  public native long alloc();

  public native int setkey(long h, int key, byte buf[], int size);

  public native int getkey(long h, int key, byte buf[], int size);

  public native int init(long h);

  public native int work(long h);

  public native int free(long h);

  /**
   * Return true if we have a native implementation.
   */
  public boolean hasNative() {
    // The base class always answers false, so it never loads a library; a subclass with native
    // code must override this.
    return false;
  }

  public DSPLib(boolean flag) {

    if (flag && hasNative()) {
      // The library name is the runtime class's fully qualified name, so each subclass loads its
      // own library.
      useNative = Shell.loadLibrary(this.getClass().getName());

      if (useNative) {
        handle = alloc();
        if (handle == 0) {
          throw new MidasException(
              "Problem with native library alloc()");
        }
      }
    }
  }

  /**
   * Open the DSP library.
   */
  public int open() {
    // Returns the native init status, or 0 when no native code is in use.
    if (useNative) {
      return init(handle);
    } else {
      return 0;
    }
  }

  public int process() {
    if (useNative) {
      return work(handle);
    } else {
      return 0;
    }
  }

  public int close() {
    if (useNative) {
      return free(handle);
    } else {
      return 0;
    }
  }

  /**
   * The double travels as an 8-byte buffer from Convert.packD; a negative native status raises an
   * exception naming the key and value.
   */
  public void setKeyD(int key, double value) {
    byte sv[] = new byte[8];

    Convert.packD(sv, 0, value);

    if (setkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException(
          "Problem setting key=" + key + " to value=" + value);
    }
  }

  public double getKeyD(int key) {
    byte sv[] = new byte[8];

    // The buffer size matches the value type, 8 bytes here and 4 for the float and int variants.
    if (getkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException("Problem getting key=" + key);
    }

    return Convert.unpackD(sv, 0);
  }

  public void setKeyF(int key, float value) {
    byte sv[] = new byte[4];

    Convert.packF(sv, 0, value);

    if (setkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException(
          "Problem setting key=" + key + " to value=" + value);
    }
  }

  public float getKeyF(int key) {
    byte sv[] = new byte[4];

    if (getkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException("Problem getting key=" + key);
    }

    return Convert.unpackF(sv, 0);
  }

  /**
   * The int is packed into 4 bytes with Convert.packL, the same width as the float variant.
   */
  public void setKeyL(int key, int value) {
    byte sv[] = new byte[4];

    Convert.packL(sv, 0, value);

    if (setkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException(
          "Problem setting key=" + key + " to value=" + value);
    }
  }

  public int getKeyL(int key) {
    byte sv[] = new byte[4];

    if (getkey(handle, key, sv, sv.length) < 0) {
      throw new MidasException("Problem getting key=" + key);
    }

    return Convert.unpackL(sv, 0);
  }
}
