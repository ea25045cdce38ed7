package nxm.sys.lib;

/**
 * @serial exclude
 */

/**
 * The interface for framed data file access.
 * <p>
 * The typical use is to create the file object with a name, open it with the open()
 * method, use getDataBuffer() to get a data object of the appropriate structure, and
 * then read data frames from the file into that data object with the read() method.
 * When all desired frames have been read, close() is called to close the file.
 */

public interface FrameFile
{

/**
 * Return the URL associated with this object.
 *
 * @see #getName
 */

String getURL();

/**
 * Return the file name object of this file object.
 *
 * @see #getURL
 */

FileName getName();

/**
 * Return the size of the file (in frames).
 */

double getSize();

/**
 * Open the object for reading/writing.
 *
 * @param dir - the access direction.
 */

boolean open(int dir);


/**
 * Return true if this object is open.
 *
 * @see #open
 */

boolean isOpen();


/**
 * Return the format code from this object.
 */

String getFormat();

/**
 * Return a data buffer object for reading frames into or writing frames from.
 *
 * @param bytes - the minimum buffer size that is acceptable.
 * @see #open
 */

Data getDataBuffer(int bytes);


/**
 * Read one frame into the data buffer.
 *
 * @param buffer - a data buffer, created first by calling getDataBuffer.
 * @param dl     - the space in the buffer (in bytes) to hold the data.
 * @see #open
 * @see #getDataBuffer
 */

int read(Data buffer, int dl);


/**
 * Seek to the l'th frame.
 *
 * @see #open
 * @see #read
 */

int seek(double l);


/**
 * Return the current frame position.
 *
 * @see #open
 * @see #read
 * @see #seek
 */

double seek();


/**
 * Return the number of frames available.
 *
 * @see #read
 */

double avail();

/**
 * Close after reading/writing.
 * @see #open
 */

void close();


}
