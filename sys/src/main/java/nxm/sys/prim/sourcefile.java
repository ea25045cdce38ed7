/*
 * Streams IN to OUT in transfers of tl elements, starting at the sample offset off, and moves
 * through one or more start/stop regions. When the input is a file, transfers are paced in real
 * time. OPENFILE and CLOSEFILE messages swap the input while the output stays open. Setters change
 * the regions, pause and replay mode between calls. Process returns -1 after each write, so it
 * keeps being called. When data runs out it counts a pass and returns 9 in ONESHOT mode, otherwise
 * 7.
 */
package nxm.sys.prim;

import java.util.List;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Control class for playing buffers right to the audio outputs
 * Suitable for fancy Trivial Ref-Source
 */

public class sourcefile extends Primitive {

	//locals
	public double offout;
	public double off;
	public double[] stop;
	public int pause=0;

	//cm's and read-timers
	public int replay;
	public double startTime;

	//file handles
	public DataFile hin,hout;
	private Data dbi,dbo;
	private double dur,slip,start[];
	private int red,tl;
	private float fbuf[];
	private byte inbuf[];

	private boolean selfpace=true, reset = false;

	private double time, tdelay, tlast = 0.0;
	private int idx, pass=0;

	//replay modes
	private static final String replayList =
		"ONESHOT,WAITTOP,ONETOP,CONTINUOUS";
	private static final int
		R_ONESHOT = 1,
		R_WAITTOP = 2,
		R_ONETOP = 3,
		R_CONT = 4;

	public int open()
	{
		//open inputs/outputs
		hin = MA.getDataFile("IN");
		hin.open();

		// Pacing applies only to file input.
		selfpace = hin.isFile();

		hout = MA.getDataFile("OUT",hin,0);
		hout.open();

		//locals
		idx = 0;

		start = new double[1];
		stop = new double[1];
		// Here start and stop are sample offsets; the setters convert times into offsets.
		start[idx] = off = MA.getD("START",0.0);
		stop[idx] = MA.getD("STOP",hin.size);
		dur = MA.getD("DURATION",0.0);
		red = MA.getL("REDUCTION",1);
		slip = MA.getD("SLIP",0.0);

		//transfer length and buffers
		tl = MA.getL("/TL",4096);
		// This is the time span of one transfer; 4096 samples at 0.0001 s each give 0.4096 s.
		tdelay = tl * hin.getXDelta();
		inbuf = new byte[tl];
		dbi = hin.getDataBuffer(tl);
		dbo = hout.getDataBuffer(tl);
		startTime = hin.getXStart();

		//replay mode
		replay = MA.getChoice("/REPLAY",replayList,R_ONESHOT);
		// WAITTOP always starts paused; ONETOP starts paused only when pass equals 1.
		if(replay==R_WAITTOP)
			setPause(1);
		else if(replay==R_ONETOP && pass==1)
			setPause(1);

		return 0;
	}

	//handles the OPENFILE message
	public void openFile(String name)
	{
		if(verbose) System.out.println("Sourcefile: Opening file "+name);

		//open inputs/outputs
		hin = new DataFile();
		hin.init(M,name);
		hin.open();

		selfpace = hin.isFile();

		idx = 0;
		start = new double[1];
		stop = new double[1];
		start[idx] = off = 0.0;
		stop[idx] = hin.size;

		tdelay = tl * hin.getXDelta();
		dbi = hin.getDataBuffer(tl);
		// This reuses the tl and hout set by open, so open must run first.
		dbo = hout.getDataBuffer(tl);
		startTime = hin.getXStart();
	}

	public int process()
	{
		if(pause==1)
		{
			return -1;
		}

		int n;
		
		n=hin.read(dbi,off,tl);

		// Zero and negative counts are handled the same way.
		if(n==0){
			pass++;
			if(replay==R_ONESHOT)
				return 9;
			else
				return 7;
		} else if (n<0) {
			pass++;
			if(replay==R_ONESHOT)
				return 9;
			else
				return 7;
		}

		off+=n;
		
		/* advance start and stop */
		if(reset || off>stop[idx])
		{
			// When off passes the current stop, or reset is set, move to the next region and wrap
			// to 0. Reset forces region 0. With two regions, idx 1 past stop[1] becomes idx 0 with
			// off = start[0].
			if(idx<(start.length - 1))
				idx++;
			else
				idx=0;

			//if we got a file reset, it's startover time
			if(reset)
				idx=0;

			off=start[idx];
			reset=false;
		}

		// Realtime pacing
		if(selfpace)
		{
			time = Time.current();

			//sleep in ms increments if we're waiting a long time
			while(time - tlast < tdelay - 0.001) {
				// Sleep in 1 ms steps until tdelay minus 1 ms has passed since the last transfer.
				Time.sleep(0.001);
				time = Time.current();
			}

			tlast = time;
		}

		// The output reuses the input buffer itself.
		dbo = dbi; //easy way to input and output
		hout.write(dbo,n);
		// This converts the sample offset back to time, as off times delta plus startTime.
		offout = off*hin.getXDelta()+startTime;
		return -1;
	}

	public int processMessage(Message msg)
	{
		if(msg.name.equals("OPENFILE"))
		{
			openFile((String)msg.data);
		} else if(msg.name.equals("CLOSEFILE")) {
			closeFile((String)msg.data);
		}

		return 0;
	}

	public int close(){

		hin.close();
		hout.update();
		hout.close();

        return 0;
    }

	//CONTROL
	//pause playback
	public void setPause(int val){
		pause=val;
	}

	//start time (single)
	public void setStart(double val) {
		start = new double[1];
		idx = 0;
		// With startTime 10, delta 0.001 and val 12, off becomes 2000.
		off = (val-startTime)/hin.getXDelta();
		offout = off*hin.getXDelta()+startTime;
		start[idx] = off;
	}

	//stop time (single)
	public void setStop(double val) {
		stop = new double[1];
		idx = 0;
		// A value of -1 means play to the end of the input.
		if(val == -1.0)
			stop[idx] = hin.size;
		else
			stop[idx] = (val-startTime)/hin.getXDelta();
	}

	//set start and stop of multiple regions in a shot
	public void setStartStops(Table t) {
		int size = t.size();

		if(size>0) {
			start = new double[size];
			stop = new double[size];

			Table.Iterator ti = t.iterator();
			while (ti.getNext()) {
				Table tmpt = t.getTable(ti.key);
				// Each region goes into the slot named by INDX; any slot not named stays at 0.
				int indx = tmpt.getI("INDX");
				if(indx<size) {
					start[indx] = (tmpt.getD("START")-startTime)/hin.getXDelta();
					stop[indx] = (tmpt.getD("STOP")-startTime)/hin.getXDelta();
				} else{
					M.warning("Error in Sourcefile - index out of bounds");
				}
			}

			// The next process call restarts at region 0.
			reset = true;
		}
	}
	public void setStarts(List<?> v) {
		if(verbose) System.out.println("Sourcefile: TBD - STARTS: " + v.toString());
	}

	public void setStops(List<?> v) {
		if(verbose) System.out.println("Sourcefile: TBD - STOPS: " + v.toString());
	}

	public void closeFile(String name) {
		hin.close();
	}

	//fully override this
	public int restart()
	{
		super.restart();
		return 0;
	}

	public int getReplay() {
		return replay;
	}

	public void setReplay(int replay) {
		this.replay = replay;
	}

}
