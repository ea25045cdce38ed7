/*
 * Reads and writes SDDS packet streams for a DataFile by keeping one 64-byte header image and
 * cutting data into fixed 1024-byte payloads. Headers either sit inline before each payload in the
 * data stream or, once setFileName has attached a header file, go to that separate record file.
 * The setters fill the header image that write emits at each packet boundary, and read refills it
 * so the getters can decode it. The intra-packet offset left by dataToPacketOffset, read and write
 * decides when the next header is due, and sequence gaps counted on read are reported by close.
 */
package nxm.sys.lib;

import nxm.sys.inc.PacketHandler;

/** Packet handler for SDDS packets.
*
*/
public class SDDSPacket implements PacketHandler, Cloneable
{
	public static final int	UDP = 0x0001;	// open packets as (HdrList+Data) elements
	public static final int	ICE = 0x0002;	// UDP option with ICE keys

// packet header

	private int		fixedSize = 1024;
	/**
	 * In plain mode the first 8 bytes of the image (keys, port, address) are neither read nor
	 * written; UDP mode moves all 64 bytes.
	 */
	private int		headerOffset = 8;
	private int		headerLength = 56;
	private int		dataLength = 1024;
	private int		totalLength = headerLength + dataLength;

	private int		size;		// element size
	private int		bytes;		// data size
	private int		count;		// packet count
	private int		bpa = 1;	// bytes per sample
	private int		ipoff;		// intra packet data offset, data remaining to be written/read
	private int		missed;		// packet sequence missed
	private int		flags;

	private boolean	header = false;	// reading a packet header flag
	private boolean	udp = false;	// open packets as (HdrList+Data) elements
	private boolean	ice = false;	// UDP option with ICE keys

	private boolean	tc1ms = true;	// dynamically evaluates if current time encoding fits raw data region

	/**
	 * Header image: bytes 0-1 keys, 2-3 port, 4-7 address, 8 format and flags, 9 bits per sample,
	 * 10-11 count, 12-13 time code status and offset, 16-23 time code tics.
	 */
	private byte[]	buf = new byte[64];

	private double	npktoff;		// data period , number of packets offset
	/**
	 * Zero means not yet computed; setTC works it out once from the first absolute time and reuses
	 * it afterwards.
	 */
	private double	yearInSeconds;	// explicit seconds elapsed between A.D. and beginning of year.

	private final byte	TCS_1MSV = (byte) 0x80;	// first sample time has 1 milliseconds accuracy
	private final byte	TCS_TTV = (byte) 0x40;	// TT value
	private final byte	TCS_SSC = (byte) 0x20;	// sample site count

	private static final long	ticsPerSecond = 4000000000L;
	private static final long	ticsPerMilliSecond = 4000000L;
	private static final double	secondsPerYear = 3.1536e7;

	public SDDSPacket()
	{
		this("SB", 0);
	}

	public SDDSPacket(String format, int flags)
	{
		this.flags = flags;

		setCount(0);
		setFormat(format);
		setTC(0, 0, 0, 0);		// with a fake offset

		if((flags & ICE) != 0)
		{
			setICE(true);
		}
		else
		if((flags & UDP) != 0)
		{
			setUDP(true);
		}
	
		setKeys(0xAA55);
		setPort(0); 
		setAddress(0);
	}

	public void setUDP(boolean state)
	{
		udp = state;

		// ICE depends on UDP, so turning UDP off clears ICE as well.
		if(udp == false) ice = false;

		if(udp)
		{
			headerOffset = 0;
			headerLength = 64;		
		}
		else
		{
			headerOffset = 8;
			headerLength = 56;
		}

		totalLength = headerLength + dataLength;
	}

	public void setICE(boolean state)
	{
		ice = state;
		// setICE(false) therefore also switches UDP off.
		setUDP(state);
	}

	public void setAddress(int addr)
	{
		buf[4] = (byte)(addr >> 24 & 0xff);
		buf[5] = (byte)(addr >> 16 & 0xff);
		buf[6] = (byte)(addr >>  8 & 0xff);
		buf[7] = (byte)(addr >>  0 & 0xff);
	}

	public int getAddress()
	{
		return((buf[4] & 0xff) << 24 | (buf[5] & 0xff) << 16 | (buf[6] & 0xff) << 8 | (buf[7] & 0xff));
	}

	public String getAddrStr()
	{
		return(getAddrStr(buf[4]) + "." + getAddrStr(buf[5]) + "." + getAddrStr(buf[6]) + "." + getAddrStr(buf[7]));
	}

	private String getAddrStr(byte b)
	{
		int i = b;

		i &= 0x00ff;

		return("" + i);
	}

	public void setPort(int port)
	{
		buf[2] = (byte)(port >> 8 & 0xff);
		buf[3] = (byte)(port >> 0 & 0xff);
	}

	public int getPort()
	{
		return(buf[2] << 8 & 0xff00 | buf[3] & 0xff);
	}

	public void setKeys(int key)
	{
		buf[0] = (byte)(key >> 8 & 0xff);
		buf[1] = (byte)(key >> 0 & 0xff);
	}

	public void setBits(int bits)
	{
		bpa = bits/8;
	
		// Each call resets byte 8 to the 1 ms flag before OR-ing the width code 0, 1 or 2 into its
		// low bits.
		buf[8] = TCS_1MSV;
		buf[9] = (byte) bits;

		if(bits <= 4)		// also nibble
		{
			buf[8] |= 0;
		}
		else
		if(bits <= 8)		// signed 8 bits
		{
			buf[8] |= 1;
		}
		else
		if(bits <= 16)		// signed 16 bits
		{
			buf[8] |= 2;
		}
	}

	public int getBits()
	{
		return(0x1f & buf[9]);
	}

	public void setCount(int count)
	{
		// The count wraps at 65536 to fit the two header bytes.
		count &= 0xffff;

		this.count = count;
		buf[10] = (byte)(count >> 8 & 0xff);
		buf[11] = (byte)(count & 0xff);
	}

	public void upCount()
	{
		// Values whose low five bits are 31 are skipped: from 30 the count goes to 32, and from 62
		// to 64.
		if((++count & 0x1f) == 31) count++;		// packet count is defined to accommodate site count
		setCount(count);
	}

	public void setFormat(String format)
	{
		if(format.equals("SI"))
			setBits(16);
		else
		if(format.equals("SN"))
			setBits(4);
		else
			setBits(8);
	}

	public void setTC(int offset, double delta, double wsec, double fsec)
	{
		long	tics; 

		// Times longer than one 365-day year are taken as absolute and reduced to seconds within
		// the year.
		if(wsec > secondsPerYear)	// assured to be a TC
		{
			if(yearInSeconds == 0)		// skips A.D. to start of year conversion
			{
				yearInSeconds = new Time(wsec, fsec).getYiS();
			}
			wsec -= yearInSeconds;
		}

		// Tics are units of 1/4,000,000,000 s; for example wsec 2 and fsec 0.25 give 8e9 + 1e9 =
		// 9e9 tics.
		tics = (long)(wsec*ticsPerSecond) + (long)(fsec*ticsPerSecond);
        Convert.packX(buf, 16, tics, (byte) 'I');

		int		mask = 0;
		int		mtic;
		int		msec;

		// The TT valid bit is set whenever a positive sample period is given.
		if(delta > 0) mask |= TCS_TTV;

		if(tc1ms && delta > 0)
		{
			// msec is the next whole millisecond and mtic the samples until it; with fsec 0.0004
			// and delta 1e-6, msec is 1, mtic is 600, and 600*1 < 1024 sets the 1 ms bit.
			msec = (int)(fsec*1000) + 1;
			mtic = (int)((msec*0.001 - fsec)/delta);

			// Sets the 1 ms valid bit when the offset to the next millisecond fits in 1024 data
			// bytes.
			if(mtic*bpa < 1024) mask |= TCS_1MSV;
		}

		buf[12] = (byte) mask;
	}

	public Time getTC()
	{
		return( SDDSPacket.getTC(buf, 0, 0) );
	}
	
	public static Time getTC(byte[] buf, int off, long lbuf)
	{
		long	tics = 0;

		if(buf != null)
		{
			// A header with neither the 1 ms nor the TT valid bit set has no time code, so null is
			// returned.
			if((buf[off+12] & 0xc0) == 0) return(null);

			tics = Convert.unpackX(buf, off+16, (byte)'I');	// bytes swap
		}
		else
		if(lbuf != 0)
		{
			// Without an array, the 8 tic bytes are copied from the native address; with neither
			// source, tics stay 0 and time zero is returned.
			byte[] tcbuf = new byte[8];
	
			Native.p2ja(lbuf, off+16, tcbuf, 0, 8);
			
			tics = Convert.unpackX(tcbuf, 0, (byte)'I');	// bytes swap			
		}
		
		// 6e9 tics split into 1 whole second and 2e9 tics, which is 0.5 s.
		long	wsec = tics/ticsPerSecond;
		long	fsec = tics - wsec*ticsPerSecond;

		return(new Time(wsec, fsec*(1.0/ticsPerSecond) ));
	}

	public int getTCO()
	{
		int		off;

		if((buf[12] & TCS_1MSV) == 0) return(-1);

		// The 11-bit offset takes its high bits from the low 3 bits of byte 12 and its low bits
		// from byte 13, so it ranges up to 2047.
		off = buf[12]<<8 & 0x0700 | buf[13] & 0xff;

		return(off);
	}

	public int getCount()
	{
		int		count;

		// Reads the image, not the field, so after read this is the count just received.
		count = buf[10]<<8 & 0xff00 | buf[11] & 0xff;

		return(count);
	}
	
	public String getFormat()
	{
		if(bpa == 2) return("SI");
	
		return("SB");
	}

	public int getSize()
	{
		// The 1024 payload bytes hold 512 16-bit elements.
		if(bpa == 2) return(fixedSize>>1);
	
		return(fixedSize);
	}
	
	public int getBytes()
	{
		return(fixedSize);
	}

	/**
	 * Compares the received count with the expected successor of the previous one and adds any gap
	 * to missed.
	 */
	private void updateCount()
	{
		int ncount = getCount();

		// A stored count of 0 means no earlier packet, so the first header only sets the sequence.
		if(count != 0)
		{
			if((++count & 0x1f) == 31) count++;		// packet count is defined to accomodate site count

			// With a previous count of 5 and a received 8, the expected value is 6, so missed
			// grows by 2.
			if(ncount > count) missed += (ncount - count); 
		}

		count = ncount;
	}

// PacketHandler

	@Override
	public String getConfiguration(DataFile df)
	{
		String		config = "SDDS";
		String		aux;

		if(ice)
			config += "/ICE";
		else
		if(udp)
			config += "/UDP";

		// DET marks a separate header file, with its aux text appended when present.
		if(df.hp != null)
		{
			config += "/DET";

			if((aux = df.hp.getAux()) != null && aux.length() > 0) config += "=" + aux;
		}

		return(config);
	}

	@Override
	public void setFileName(DataFile df, FileName filename)
	{
		DataFile hp = new DataFile();
		String	srec;

		// Headers go to a separate record file whose subrecords lay out the image fields.
		hp.init(null, filename, "3000", "NH", df.getPacketHandlerFlags());

		srec = "FORM|SB,BPS|SB,FRAM|SI,SOFF|SI,OTIC|SI,YTIC|CL,PTIC|SL,SSC|6I,SSD|4B,AAD|5L";

		// UDP adds fields for the first 8 bytes so each record matches the full 64-byte image.
		if(udp) srec = "KEY|2B,PORT|SI,ADDR|4B,"+ srec;

		hp.setSubRecords(srec);
		hp.setDataRep("IEEE");

		df.hp = hp;
	}

	@Override
	public double naturalDataOffset(DataFile df, double boffset)
	{
		int		bpp = fixedSize;
		double	npkt;

		if(bpp == 0) bpp = getBytes();

        // Rounds down to the start of a packet: 2500 gives 2048.
        npkt = Math.floor(boffset/bpp);

        return(npkt*bpp);
	}

	@Override
	public double dataToPacketOffset(DataFile df, double boffset)
	{
		int		bpp = fixedSize;		
		double	npkt = Math.floor(boffset/bpp);
		double	bpkthdr;

		bpkthdr = npkt*headerLength;
		
		// Sets ipoff as a side effect; the next read or write uses it to decide whether a header
		// is due.
		ipoff = (int)(boffset - npkt*bpp);

		if(df.hp == null)
		{
			boffset += bpkthdr;

			// Inline headers: 2500 gives 2 packets, ipoff 452, so 2500 + 112 + 56 = 2668, skipping
			// the partial packet's header too.
			if(ipoff > 0) boffset += headerLength;
		}
		else
		{
			// With a header file the data offset is unchanged; npktoff counts headers already
			// consumed, including the one before a partial packet.
			if(ipoff > 0) npkt++;
	
			npktoff = npkt;
		}

		return(boffset);
	}

	@Override
	public double packetToDataOffset(DataFile df, double boffset)
	{
		double	npkt;

		if(df.hp != null) return(boffset);

		int bpp = fixedSize;
		// Returns the data offset of the packet's start: 2668 / 1080 floors to 2, giving 2048.
		npkt = Math.floor(boffset/(bpp+headerLength));

		return(npkt*bpp);
	}

	@Override
	public void seek(DataFile df, double boffset)
	{
		// Must run first, as it sets npktoff and ipoff for the seeks below.
		boffset = dataToPacketOffset(df, boffset);

		if(df.hp != null) df.hp.seek(npktoff);

		if(df.io != null) df.io.seek((long)(df.getDataStart() + boffset));
	}

	@Override
	public void open(DataFile df)
	{
		setFormat(df.getFormat());

		if(df.hp != null) df.hp.open();

		missed = 0;
	}

	@Override
	public int read(DataFile df, byte buf[], int boff, int bytes, long lbuf)
	{
		int		nbp;
		int		nb;

		// A header is due only at a packet boundary.
		header = ipoff == 0;
		if(header)
		{
			int		nh;
			if(df.hp != null)
				nh = df.hp.read(this.buf, headerOffset, headerLength);
			else
				nh = df.io.read(this.buf, headerOffset, headerLength);
			// no packet (yet): nothing read, the header is read again next time
			if(nh <= 0) return(nh);
		}

		// The sequence check runs only after a new header has been read.
		if(header) updateCount();

// .. data reading

		nbp = getBytes();
		// Never reads past the payload's end, so the next header stays aligned.
		nb = Math.min(bytes, nbp-ipoff);

		if(buf != null)
		{
			nb = df.io.read(buf, boff, nb);
		}
		else
		{
			nb = df.io.read(lbuf, boff, nb);
		}

		if(nb <= 0) return(nb);

		ipoff += nb;
		if(ipoff == nbp) ipoff = 0;

		// Continues into the next packet; a negative result there is clamped to 0 so bytes already
		// read are still returned.
		if(bytes > nb) nb += Math.max(0, this.read(df, buf, boff+nb, bytes-nb, lbuf));

		return(nb);
	}

	@Override
	public int write(DataFile df, byte buf[], int boff, int bytes, long lbuf)
	{
		int		nbp;
		int		nb;

		header = ipoff == 0;
		// The header written is whatever the image holds, so setCount, upCount or setTC must be
		// called before the write that crosses a boundary.
		if(header)
		{
			if(df.hp != null)
				df.hp.write(this.buf, headerOffset, headerLength);
			else
				df.io.write(this.buf, headerOffset, headerLength);
		}

// .. data writing

		nbp = getBytes();
		nb = Math.min(bytes, nbp-ipoff);

		if(buf != null)
		{
			nb = df.io.write(buf, boff, nb);
		}
		else
		{
			nb = df.io.write(lbuf, boff, nb);
		}

		if(nb < 0) return(nb);

		ipoff += nb;
		if(ipoff == nbp) ipoff = 0;

		if(bytes > nb) nb += this.write(df, buf, boff+nb, bytes-nb, lbuf);

		return(nb);
	}

	@Override
	public void close(DataFile df)
	{
		if(df.hp != null) df.hp.close();

		// Reports the gaps counted by updateCount since open.
		if(missed > 0) Shell.warning("Packet sequence inconsistency, missed "+missed+" packets");
	}

	@Override
	public boolean hasHeader()
	{
		// Reflects the most recent step, which is the innermost recursive call of read or write.
		return(header);
	}

	@Override
	public String listHeader()
	{
		Time	t = getTC();
		String	ts = t != null ? t.toString(12) : null;
		String	list;
	
		list = "SDDS-Packet" +
			" Addr=" + getAddrStr() +
			" Port=" + getPort() +
			" Count=" +  getCount() +
			" Elem=" + getSize() +
			" Bits=" + getBits() +
			" TC=" + ts +
			" 1msOff=" + getTCO();

		return(list);
	}

	@Override
	public PacketHandler cloneOf()
	{
		PacketHandler ph = null;

		// Object.clone is shallow, so the copy shares the same header array as this one; null is
		// returned if cloning throws.
		try { ph = (PacketHandler)clone(); } catch(Exception e) { }
	
		return(ph);
	}
	
	public void setBuffer(byte[] buffer, int boff)
	{
		System.arraycopy(buffer, boff, buf, 0, 64);
	}

	public void getBuffer(byte[] buffer, int boff)
	{
		System.arraycopy(buf, 0, buffer, boff, 64);
	}

	public byte[] getBuffer()
	{
		// Returns the live array, so changes made through it alter the header that is written.
		return(buf);
	}
}
