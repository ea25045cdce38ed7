/*
 * Keeps file contents in memory as growable byte buffers, shared by name through M.pipes so a
 * writer and later readers of one name see the same buffer. RamFile holds the bytes, the logical
 * length and a modification time, and RamResource adds a read/write offset over it. open() must
 * run before read or write: a writer (dir > 0) adopts or registers the shared RamFile, and a
 * reader takes the registered one or fails.
 */
package nxm.sys.lib;

import java.io.FilenameFilter;

public class RamResource extends IOResource {

	public static class RamFile {
		/** The maximum size of a ramfile, which is 2^31 - 1 bytes */
		public static final int MAX_SIZE = Integer.MAX_VALUE;
		/** The maximum initial size of a ramfile, which is 16 MiB */
		public static final int MAX_INITIAL = 0x01000000; // 2^24
		private static final int MAX_INCREMENT = 0x00400000; // 2^22 = 4MiB

		public int length = 0;
		public byte[] buffer;
		private int increment = 1024;
		double lastModified = Time.current();

		/**
		 * Changes the logical length and reallocates only when the buffer is null or too small,
		 * adding increment bytes of slack that grows toward MAX_INCREMENT. Example: a first call
		 * with 100 allocates 1124 bytes and sets increment to 200, and a later call with 2000
		 * allocates 2200 and sets increment to 4000.
		 */
		public void setLength(long bytes) {
			if (bytes > MAX_SIZE) {
				throw new MidasException("Cannot set RamFile size larger then " 
						+ "2 GiB limit [" + bytes + "]");
			}
			if (bytes < 0) {
				throw new MidasException("Cannot set RamFile size to negative [" 
						+ bytes + "]");
			}
			byte[] oldbuffer = buffer;
			int oldlength = length;
			length = (int)bytes;
			if (oldbuffer == null) {
				// A first allocation never exceeds MAX_INITIAL, so the length can end below the
				// request and the caller must call again to reach it.
				bytes = Math.min(MAX_INITIAL, bytes);
				length = (int)bytes; // we bound the allocation
			} else if (length <= oldbuffer.length) {
				return;
			}
			int newBufSize = (int)Math.min(MAX_SIZE, bytes + increment);
			buffer = new byte[newBufSize];
			if (increment < MAX_INCREMENT) {
				increment = (int)Math.min(MAX_INCREMENT, 2*bytes);
			}
			if (oldbuffer != null) {
				System.arraycopy(oldbuffer, 0, buffer, 0, Math.min(oldlength, length));
			}
		}

		public double getLastModified() {
			return lastModified;
		}
	}

	public RamResource() {
	}

	public String name;
	public RamFile ramfile = new RamFile();

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public void setURL(String urlstr) {
		super.setURL(urlstr);
		// The name is the URL text after its first four characters and is the key in M.pipes.
		name = urlstr.substring(4);
	}

	@Override
	public boolean exists() {
		return M.pipes.containsKey(name);
	}

	@Override
	public boolean open() {
		isOpen = false;
		if (dir > 0) {
			RamFile prevRamfile = (RamFile)M.pipes.get(name);
			if (prevRamfile!=null) {
				// An existing buffer of the same name is kept and resized to this resource's
				// length, so every writer shares one RamFile.
				prevRamfile.setLength(ramfile.length);
				ramfile = prevRamfile;
			} else {
				M.pipes.put(name, ramfile);
			}
		} else if (dir <= 0) {
			ramfile = (RamFile)M.pipes.get(name);
		}
		isOpen = (ramfile != null);
		return isOpen;
	}

	@Override
	public boolean close() {
		return true;
	}
	
	@Override
	public boolean delete() {
		M.pipes.remove(name);
		return true;
	}

	@Override
	public long getLength() {
		return ramfile.length;
	}

	@Override
	public void setLength(long bytes) {
		ramfile.setLength(bytes);
	}

	@Override
	public boolean seek(long offset) {
		this.offset = offset;
		return true;
	}

	@Override
	public int read(byte[] buf, int boff, int bytes) {
		// Reads at most what remains after offset: with length 10, offset 8 and bytes 5, two bytes
		// are copied, and -1 means nothing was left.
		long bytesToRead = Math.min(bytes, ramfile.length-offset);
		if (bytesToRead <= 0) { return -1; }
		int status = (int)bytesToRead;
		System.arraycopy(ramfile.buffer, (int)offset, buf, boff, status);
		offset += status;
		return status;
	}

	@Override
	public int write(byte[] buf, int boff, int bytes) {
		if (offset+bytes > ramfile.length) {
			ramfile.setLength(offset+bytes);
			// A first allocation is capped at MAX_INITIAL, so a larger first write grows it again.
			if (offset+bytes > ramfile.length) {
				ramfile.setLength(offset+bytes);
			}
		}
		System.arraycopy(buf, boff, ramfile.buffer, (int)offset, bytes);
		offset += bytes;
		ramfile.lastModified = Time.current();
		return bytes;
	}

	@Override
	public String[] getEntryList(FilenameFilter filter) {
		return filterEntries(filter, M.pipes.getKeys());
	}

	@Override
	public IOResource getEntry(String name) {
		return null;
	}

	@Override
	public Time lastModifiedTime() {
		return new Time(ramfile.lastModified);
	}

	@Override
	public long lastModified() {
		return (long)Time.toJ1970(ramfile.lastModified);
	}
	
}
