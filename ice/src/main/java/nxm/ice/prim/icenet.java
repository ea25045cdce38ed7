/*
 * Exchanges messages, runs continuous acquisition or transfers files with an ICE device over a
 * NetIO socket, with FUNC choosing which. open resolves an alias address, then does one of three
 * things: it completes a SET, GET, MSG or MSGR exchange right away, it sets up the acquisition
 * output file, or it opens an HTTP socket for a file transfer. process then either receives
 * acquisition blocks until the output passes SIZE or makes the single file transfer. close tags
 * the output file with fields taken from the last received block.
 */
package nxm.ice.prim;

import nxm.ice.lib.MDevIce;
import nxm.ice.lib.NetIO;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

public class icenet extends Primitive {

	//	network I/O with an ICE device: messages, acquisition and file transfers.
	private int tl = 4096;
	private DataFile hi, ho;		// input, output files
	private Data dbi, dbo;			// input, output data objects
	private Table keys;
	private String func;			// name of function
	private String fname, aname;	// file name and archive name
	private NetIO nio = new NetIO(true);		// NIO component
	// Argument variants ...
	private boolean isSet, isGet, isAcq, isPly, isMsg, isMsgR, isFile, isImport, isExport;
	private boolean needHeader;		// true when stamp header still expected
	private double size;			// size of data stream
	
	public int open() {
		String
			func = MA.getS("FUNC"),
			addr = MA.getCS("ADDR"),
			ilab = MA.getU("/LABEL"),
			itab = MA.getU("/TABLE"),
			irsl = MA.getU("/RESULT");
		
		size = MA.getD("SIZE");
		isSet = func.equals("SET");
		isGet = func.equals("GET");
		isAcq = func.equals("ACQ");
		isPly = func.equals("PLY");
		isMsg = func.equals("MSG");
		isMsgR = func.equals("MSGR");
		isFile = func.equals("FILE");
		isImport = func.equals("IMPORT");
		isExport = func.equals("EXPORT");

		// Default transfer length depends on function
		tl = isAcq ? 8192 : 4096;
		tl = MA.getL("/TL", tl);

		if(func.length() == 0 || addr.length() == 0)
			M.error("Need to specify all arguments");

		// Resolve an alias to its IP address from the HW config
		if(addr.indexOf(':') < 0 && addr.indexOf('/') < 0) {
			String alias = addr.toUpperCase();
			String config = MDevIce.getConfig(MA, alias);
			if(config == null)
				M.error("Alias " + addr + " not found in HW config file");

			addr = MDevIce.getConfigEntry(config, "IPADDR");
			if (addr == null) {
				M.error("No IPADDR field in HW config " + config);
			}
		}

		//	Same treatment for SET, GET, MSG, and MSGR
		if(isSet || isGet || isMsg || isMsgR) {
			int type = isMsgR ? NetIO.MSGR : (isMsg ? NetIO.MSG : (isSet ? NetIO.SET : NetIO.GET));
			int flags = MA.getOptionMask("FLAGS", NetIO.flagsList, 0);
			// HTTP is added unless RMIF was requested.
			if((flags & NetIO.RMIF) == 0)
				flags |= NetIO.HTTP;

			byte[] args;
			Table table = MA.getTable("FILE", null, 32);
			if(table != null) {
				args = table.toBytes();
			} else {
				args = MA.getCS("FILE").getBytes();
			}
			
			int len = args.length;
			if(flags == 0)
				flags = NetIO.RMIF;

			// The request must fit in tl bytes, or the copy below throws.
			byte[] argv = new byte[tl];
			System.arraycopy(args, 0, argv, 0, len);

			if(nio.open(addr, 0, flags) < 0)				// open as client
				M.error("Opening socket");
				
			int rmsg = nio.msg(0, type, argv, len, flags);
			
			// A non-positive reply length yields the text "NULL".
			String rstr = rmsg > 0 ? new String(argv, 0, rmsg) : "NULL";
			int brace = rstr.indexOf('{');
			int equal = rstr.indexOf('=');
			
			if(ilab.length() > 0)
				MR.put(ilab, rstr);

			if(itab.length() > 0) {
				table = new Table(rstr.substring(brace));
				MR.put(itab, table);
			}

			if(irsl.length() > 0)
				MR.put(irsl, rstr.substring(equal+1, rstr.length()-1));

			if(verbose && ilab.length() <= 0 && itab.length() <= 0 && irsl.length() <= 0)
				MT.writeln(rstr);

			// The exchange is already complete, so 9, the code process uses when done, is
			// returned.
			return 9;
		
		//	Continuous acquisition
		} else if(isAcq) {
			ho = MA.getDataFile("FILE", "1000", "SB", 0, size, null);
			ho.open();
			// Each receive may fill up to tl+64 bytes, so the buffer is sized to match.
			xfer = tl + 64;
			dbo = ho.getDataBuffer(xfer);
			nio.open(addr, 0, NetIO.INPUT);			// passive socket
			needHeader = true;

		} else if(isPly) {							// playback: not coded yet
			hi = MA.getDataFile("FILE", "1000,2000", "S#,C#", 0);
			hi.open(64);
			dbi = hi.getDataBuffer(tl);
			M.error("Function " + func + " not coded yet");

		} else if(isFile || isImport || isExport) {
			if(nio.open(addr, 0, NetIO.HTTP) < 0)
				M.error("Opening socket");

			BaseFile bf;
			bf = MA.getFile("FILE");
			bf.find(2);
			// Drops the first five characters of the resolved URL before passing it to nio.file.
			fname = bf.getURL().substring(5);
			// For the file functions, FLAGS carries the archive name.
			aname = MA.getCS("FLAGS");
			
		} else {
			M.error("Function " + func + " not supported");
		}

		return 0;
	}

	public int process() {
	
		// Continuous acquisition until the requested size is reached
		if(isAcq) {
			int nr = nio.recv(0, dbo.buf, 0, xfer, 0);
			if(nr > 0)
				ho.write(dbo, nr);
	
			// Stops once the write position passes SIZE; a receive returning nothing just leaves
			// the loop polling.
			if(ho.seek() > size)
				return 9;

		} else if(isPly) {

		} else if(isFile || isImport || isExport) {
			// Direction 1 means import, -1 export and 0 plain FILE; one call completes the
			// transfer.
			nio.file(fname, aname, isImport ? 1 : isExport ? -1 : 0);
			return 9;
		} else
			return 9;

		return 0;
	}
	
	public int close() {
		if(nio != null) nio.close();
		if(hi != null) hi.close();
		if(ho != null) {
			// These fields come from the last received block: the int at byte 8 for PACKET, and
			// bytes 20 and 21 for format mode and type.
			ho.keywords.putMain("PACKET", "ICE/FS=" + dbo.unpackL(8));
			ho.setFormatMode(dbo.buf[20]);
			ho.setFormatType(dbo.buf[21]);
			ho.close();
		}

		return 0;
	}
}
