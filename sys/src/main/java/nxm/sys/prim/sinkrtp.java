package nxm.sys.prim;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/*
 * Primitive: sinkrtp.
 *
 * Send samples using RTP/UDP to the given host. 
 *
*/
public class sinkrtp extends Primitive {

	//args
	private String rthost;
	private int port, rtport, prange;

	//locals
	private byte[] rtbuf;
	private short[] outbuf;	//linear 16 bit buffer out
	private DataFile hin,hout;
	private Data outdata;
	private DatagramPacket rtpack;
	private DatagramSocket dsock;

	//tmp
	private int reopen=-1;
	private int reopen_tries=0;

	//runtime inputs (side-effects)
	private int mode, chan=3;

	//state
	private int seq=0xABCD;
	private int ts=1193046;
	private int src;

	//transfer length in samples and in bytes
	private int tl, twotl;

	//pacing
	private double time, tdelay, tlast = 0.0;

	//cm
	private static String modeList = "LEFT,RIGHT,BOTH,NONE,RESYNC";

	//for detecting socket problems
	private boolean sockisok = false;

	//class stuff
	private boolean selfpace=false;
	private double scale = 1.0;

	//audio decoder
	private int type;			//input audio type
	private short[] decodeTable;	//for MULAW conversion
	private byte[] inbuf;		//for MULAW input
	private Data inint;			//for LIN8 input
	private short[] inshort;	//for LIN8 input
	private static final String typeList = "LIN8,MULAW";
	private static final int T_LIN8 = 1, T_MULAW = 2;

	//RTP constants
	private static final int RTP_PT_LIN8 = 11;
	private static final int RTP_PT_LIN16 = 13;
	private static final int RTP_PT_PCMU = 0;
	private static final int RTP_VERSION = 2;
	private static final int RTP_BYE = 203;
	private static final int RTP_CC = 1;	//one csrc after header

	//array packing indexes
	private static final int VER = 0;		//header 2 bit ver and 1 bit pad
	private static final int SEQ = 2;		//seq on 2 bytes
	private static final int TS = 4;		//time stamp on 4 bytes
	private static final int SSRC = 8;		//synch source ID
	private static final int CHAN = 12;	//contributing source ID list
	private static final int DATA = 16;	//begin data section

	/**
	 * Default transfer length in samples. Each sample goes out as 2 bytes, so the default payload
	 * is 4096 bytes after the 16-byte header.
	 */
	private static final int PLEN = 2048;

	public int open()
	{

		String tmpStr;

		try {
			//required
			rthost = MA.getS("HOST").toLowerCase();
			rtport = MA.getL("PORT");
			tl = MA.getL("/TL",PLEN);
			// Payload size in bytes. Both input types are widened to 16-bit samples before
			// packing.
			twotl = tl * 2;
			port = MA.getL("/PORT",7101);
			prange = MA.getL("/PRANGE",8);
			tmpStr = null;

			//reopen the port periodically?
			if(MA.isPresent("/REOPEN"))
			{
				tmpStr = MA.getS("/REOPEN");
				if(tmpStr.equals(""))
					reopen = 5;
				else
					reopen = MA.getL("/REOPEN",reopen);
			}

			//required
			Random rng = new Random();
			// A new random synchronization source ID is drawn on every open.
			src = Math.abs(rng.nextInt());

			// The first sequence number is the low 16 bits of src, so it is also random per
			// stream.
			seq = src & 0xffff;

			//we don't switch type or mode once we start sending
			if(dsock==null)
			{
				//decide on the type of data we're getting
				type = MA.getChoice("/TYPE",typeList,T_LIN8);
				mode = MA.getChoice("/MODE",modeList,3);
			}

			//get the local port and hostname for socket setup
			InetAddress rtaddr=null;

			// Tries successive local ports starting at /PORT. Each failure decrements prange, and
			// open returns 9 when it reaches zero. With /PORT 7101 and /PRANGE 8, at most ports
			// 7101 to 7108 are tried.
			while(dsock==null)
			{
				//try successive local ports until one opens
				try {
					//port is the local port number
					dsock = new DatagramSocket(port);

					M.info("Connected to RTP Socket port");

					//HOST is assumed remote hostname
					rtaddr = InetAddress.getByName(rthost);
				} catch(Exception e) {
					M.warning("Opening socket: " + e.getMessage());
					if(--prange==0)
						return 9;
					port++;
					continue;
				}
			}

			//input (context data)
			hin = MA.getDataFile("IN","1000", "S*",0);
			if(hin==null)
			{
				M.info("Invalid Input File");
				return 0;
			}
			hin.open();
			// Seconds of input carried by one packet. For example, 2048 samples at 1/8000 s
			// spacing is 0.256 s.
			tdelay = tl * hin.getXDelta();
			// Only file input is paced here. Live input arrives at its own rate.
			selfpace = hin.isFile();

			//this is what we read from input file
			//we need a byte array for MULAW data and a Data obj for linear8 data
			inbuf = new byte[tl];
			inint = hin.getDataBuffer(tl,(byte)'I');

			//16 bit samples for the optional output file
			outbuf = new short[tl];

			//generate the decoding table if we're going to need it
			decodeTable = build_mu_decode_table();

			//the packet we'll send over the socket
			rtbuf = new byte[DATA+twotl];
			// rtbuf is reused for every packet, so the header bytes written once in makeRTPHeader
			// stay in place between sends.
			rtpack = new DatagramPacket(rtbuf,rtbuf.length,rtaddr,rtport);

			//set up RTP header
			makeRTPHeader();

			//optional
			if(MA.find("OUT"))
			{

				//output is written from the 16 bit samples
				hout = MA.getDataFile("OUT",hin,0);
				hout.setFormat("SI");
				hout.setType(1000);
				hout.open();

				outdata = new Data(hout.getFormat(),tl);
			}

		} catch(Exception e) {
			M.printStackTrace("Open error:",e);
			return 9;
		}

		// Open errors are logged and return 9; a completed open returns 0.
		return 0;
	}

	public int process()
	{
		try {
			short newval = 0;

			if(hin==null)
			{
				M.info("Null Input");
				return -1;
			}

			//careful to get this right
			int n;

			if(type == T_MULAW)
			{
				n = hin.read(inbuf,0,tl);
			} else {
				if(inint == null)
					M.warning("Null in ints");
				n = hin.read(inint);
			}

			if(n==0)
				return -1;
			else if(n<0)
				return 9;

			// A signed byte from -128 to 127, plus 128, indexes the 256-entry table.
			if(type == T_MULAW)
			{
				//packed for transport
				for(int i=0,j=0;i<n;i++) {
					//mu-law decode
					newval = decodeTable[inbuf[i]+128];

					//adjust the volume, pack into RTP byte array
					short adjval = adjustVolume(newval,scale);
					// Each sample takes two big-endian bytes, so the byte offset j advances by 2
					// while i advances by 1.
					pack(rtbuf,DATA+j,adjval,2);

					//pack into outshort (16 bit)
					//used for HOUT if it's defined
					if(hout!=null)
						outbuf[i] = adjval;

					j+=2;
				}

			} else {
				// The short view from castI is handed back with uncast after the loop.
				inshort = inint.castI(false);
				//packed for transport
				for(int i=0,j=0;i<n;i++) {
					short adjval = adjustVolume(inshort[i],scale);
					pack(rtbuf,DATA+j,adjval,2);

					//pack into outshort (16 bit)
					//used for HOUT if it's defined
					if(hout!=null)
						outbuf[i] = adjval;

					j+=2;
				}
				inint.uncast(inshort,true);
			}

			// Realtime pacing
			if(selfpace)
			{
				time = Time.current();

				// Waits in 1 ms steps until one packet's worth of time has passed since the last
				// send. The 1 ms margin keeps a final sleep from overshooting.
				while(time - tlast < tdelay - 0.001)
				{
					Time.sleep(0.001);
					time = Time.current();
				}

				tlast = time;
			}

			// Modes are 1-based positions in modeList, so 4 is NONE.
			if(mode!=4) //nothing going out in NONE mode
			{
				//attempt to write
				if(sockisok)
				{
					try {
						// seq and ts are written into the shared buffer just before each send.
						// They advance only after a send succeeds. ts advances by tl because the
						// timestamp counts samples.
						pack(rtbuf,SEQ,seq,2);
						pack(rtbuf,TS,ts,4);
						rtpack.setLength(DATA+2*n);
						dsock.send(rtpack);

						//set up for next time
						ts+=tl;
						seq++;
					} catch(InterruptedIOException iioe) {
						//do nothing
					} catch(Exception e) {
						M.warning("SinkRtp: problem in socket write: "+e.getMessage());
						sockisok = false;

						// With /REOPEN, the socket is recreated on the same local port after a
						// failed send. reopen_tries counts consecutive failures up to reopen and
						// resets on success. A bare /REOPEN means 5.
						if(reopen>0) {
							if(reopen_tries<reopen)
							{
								dsock.close();
								try {
									dsock = new DatagramSocket(port);
									sockisok = true;
									reopen_tries = 0;
								} catch(Exception ex) {
									reopen_tries++;
									sockisok = true;
								}
							}
						}

						//keep throwing out samples
					}
				}
			}

			//write it too if they want
			if(hout!=null) {
				// The output file gets every block, including in NONE mode and when the socket is
				// down.
				outdata.fromArray(outbuf);
				hout.write(outdata,n);
			}
		} catch(Exception e) {
			M.printStackTrace("Process error:",e);
		}

		return 0;
	}

	public int close()
	{
		try {
			//send a bye to end the stream
			rtbuf[VER] = (byte)( (RTP_VERSION<<6) | RTP_CC);
			rtbuf[1] = (byte)RTP_BYE;
			pack(rtbuf, SEQ, 2, 2); //msg count in SEQ slot
			pack(rtbuf, TS, src, 4);

			// This changes the packet's port and length, so no data packet can be sent after this
			// point.
			rtpack.setPort(rtport+1);
			rtpack.setLength(8);
			dsock.send(rtpack);
		} catch(Exception e) {
			M.printStackTrace("Close error",e);
		}

		//cleanup
		if(dsock!=null)
			dsock.close();
		if(hin!=null)
			hin.close();
		if(hout!=null)
			hout.close();

		return 0;
	}

	//write value into byte buffer in network order (big endian)
	private void pack(byte[] buf, int boff, int value, int bytes)
	{
		// Fills bytes from last to first. For example, 0x1234 with bytes=2 gives 0x12 then 0x34.
		// Bits above the given width are dropped.
		for(int i=bytes-1;i>=0;i--) {
			buf[boff+i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * Byte 0 holds version 2 in the top two bits and a CSRC count of 1 in the low bits. The SSRC
	 * and channel are fixed here, while seq and ts are filled in per packet.
	 */
	private void makeRTPHeader()
	{
		//this is the header
		rtbuf[VER] = (byte)( (RTP_VERSION<<6) | RTP_CC);
		rtbuf[1] = (byte)RTP_PT_LIN16;

		//this is the data area (seq will be cumulative)
		rtpack.setLength(DATA+twotl);

		//set up the packet
		pack(rtbuf,SSRC,src,4);
		pack(rtbuf,CHAN,chan,4);

		//set up the channel
		setMode(mode);
	}

	////SETTERS FOR CMs
	//change type dynamically
	public void setType(String value)
	{
		setType(Parser.find(typeList,value,type,0,1));
	}
	private void setType(int value)
	{
		type= value;

		sockisok = true;
	}

	//change modes dynamically
	public void setMode(String value)
	{
		setMode(Parser.find(modeList,value,mode,0,1));
	}
	/**
	 * Sending is enabled here because sockisok starts false. open reaches this through
	 * makeRTPHeader. In NONE mode the channel field becomes 0.
	 */
	private void setMode(int value)
	{
		//handle dynamic reset in RESYNC mode
		if(value==5)
		{
			//flip the top bit of the sequence number
			seq = (seq ^ 0x1 <<15);

			return;
		}

		//determine which channel we're sending
		if(value==4)
			chan = 0;
		else
			chan = value;

		mode = value;

		//set the channel in the packet header that gets sent
		pack(rtbuf,CHAN,chan,4);

		sockisok = true;
	}

	//for CM
	public String getMode()
	{
		return Parser.get(modeList,mode);
	}

	//for CM
	public void setVolume(double value)
	{
		//dB as a power ratio
		scale = Math.pow(10.0,value/10.0);
	}

	/**
	 * scale comes from setVolume as 10^(dB/10), so +3 dB is about 2.0. Products outside the 16-bit
	 * range clip to -32768 or 32767, and in-range values truncate toward zero.
	 */
	private short adjustVolume(short val, double scale)
	{
		//if no volume adjustment, just leave it alone
		short adjval;
		if(scale == 1.0)
			adjval = val;

		//adjust for output (quantize it)
		double newvol = val * scale;
		if(newvol < -32768.0)
			adjval = -32768;
		else if(newvol > 32767.0)
			adjval = 32767;
		else
			adjval = (short) newvol;

		return adjval;
	}

	//only way to be fast is to use lookup table (and array access)...
	private short[] build_mu_decode_table()
	{
		// Maps each mu-law code, indexed by signed byte plus 128, to a 16-bit value. The largest
		// magnitude, 128*(2*15+33)-33 = 8031 at L=7 and V=15, scales to 32767.
		int i,j,S1,L,V,x;
		double d,sc,y;

		short[] convbuf = new short[256];

		for(i=0;i<256;i++) {
			j=i-128;
			// j is the signed code. XOR 0x7F inverts the seven low bits, as mu-law stores them
			// complemented. Then 0x80 is the sign, 0x70 the segment and 0x0F the mantissa.
			x = j ^ 0x7F;
			S1=1-2*((x & 0x80)/128);
			L=(x & 0x70)/16;
			V=x & 0x0F;

			d=Math.pow(2.0,L);
			y=S1*(d*(2*V+33)-33);
			sc=32767.0;
			convbuf[i]=(short) Math.round(y*sc/8031.0);
		}

		return convbuf;
	}

}
