package nxm.sys.lib;

import java.io.FilenameFilter;

/**
 * Stream resource over a named Pipe held in M.pipes. Outlet 0 is the writing side and outlets
 * above 0 are readers with their own read pointer.
 */
public class PipeResource extends IOResource {
public Pipe pipe;
public int outlet;	
public String name;
public DataFile df;
public int pipeSize;
public double pause = 0.0125;

/**
* Controls whether a reader or writer to a pipe is implemented via polling or 
* wait and notify.
* When true the reader and writer sleep for a short period between attempts.
*/
public static boolean POLLING=true;

@Override
public boolean isStream() {
	return true;
	}

@Override
public boolean isStreaming() {
	// True while more data may still arrive. That covers having no pipe or outlet data file yet,
	// or the outlet file being open. False once a next data file exists or the inlet count is
	// zero.
	if(pipe==null) return(true);
	DataFile df=pipe.getDataFile(outlet);
	if(df==null) return(true);
	if(df.isOpen) return(true);
	if(df.getNextDataFile()!=null) return(false);
	if(pipe.inlet==0) return(false);
	// inlet is open - but the data file might not be - so 
	// ignore inlet is open - unless the outlet is open.
	return(true);
	}

@Override
public boolean exists() {
	// The name is the URL string after its first four characters, upper-cased. open, close and
	// delete use the name as set here.
	name=urlstr.substring(4).toUpperCase();
	return(M.pipes.containsKey(name));
	}

/* 
 * TODO - deal with attempts to read or write a pipe when it has
 * not been opened.
 */
@Override
public synchronized boolean open() {
	pipe=(Pipe)M.pipes.get(name);
	// Readers attach to the pipe already registered under name.
	if(dir<=0) // reading the pipe as a source
		{
		outlet=pipe.attach(dir,df);
		initTimecode();
		}
	else { /* writing to a pipe */
		// The first writer creates and registers the pipe, with MAXOUTLETS from the qualifiers
		// (default 8) and the requested size.
		if(pipe==null) {
			int maxOutlets=8;
			if(qualTable!=null) maxOutlets=qualTable.getL("MAXOUTLETS",maxOutlets);
			pipe=new Pipe(M,name, maxOutlets);
			pipe.setSize(pipeSize);
			outlet=pipe.attach(dir,df);
			// Timeline keywords are dropped only when the pipe is created, unless the option asks
			// to keep them.
			if(!M.io.isOptionSet(CoreIO.IOOptions.DoublePropagateTimelineKeywordsInPipe))
				df.deleteTimeLineKeywords();
			M.pipes.put(name,pipe);
			}
		else {
			outlet=pipe.attach(dir,df);
			M.pipes.put(name,pipe);
			}
		}
	/* Use the pause in the macro or M.pause for polling in pipe
	 * code, if set
	 */
	pause=M.pause;
	if(M.macro!=null)
		pause = M.macro.lines[1].getD("/POLL",pause);
	// Open succeeds only when attach returned a non-negative outlet.
	isOpen=(outlet>=0);
	return(isOpen);
	}

@Override
public synchronized boolean close() {
	if(pipe==null) return(true);
	pipe.detach(outlet,df);
	// The pipe leaves the registry only when the writer (outlet 0) closes and the inlet count is
	// zero after detaching.
	if(outlet==0 && pipe.inlet==0) M.pipes.remove(name);
	return(true);
	}

@Override
public boolean delete() {
	M.pipes.remove(name);
	return(true);
	}

@Override
public long getLength() {
	return((long)pipe.inPtr);
	}

@Override
public boolean seek(long offset) {
	// Outlet 0 has no read pointer, so it only records the offset.
	if(outlet>0) pipe.outPtr[outlet]=offset;
	this.offset=offset;
	return(true);
	}

/** 
 * Returns the position of a stream (reading from a pipe). 
 * 
 * Otherwise returns the current position at the input of the pipe.
 * 
 * @return											Position of the stream
 */
@Override
public long seek() {
	if(outlet>0) return((long)pipe.outPtr[outlet]);
	return((long)pipe.inPtr);
	}

@Override
public long avail() {
	return((long)pipe.avail(outlet));
	}

@Override
public boolean isReady(int numBytes) {
	return pipe.isReady(outlet,numBytes);
	}

@Override
public int read(byte[] buf,int boff,int bytes) {
	return read(buf,0L,boff,bytes);
	}

@Override
public int write(byte[] buf,int boff,int bytes) {
	return write(buf,0L,boff,bytes);
	}

@Override
public int read(long lbuf,int boff,int bytes) {
	return read(null,lbuf,boff,bytes);
	}

@Override
public int write(long lbuf,int boff,int bytes) {
	return write(null,lbuf,boff,bytes);
	}

/**
 * Loops until all bytes are read. A negative status stops the loop. A zero status waits, by
 * polling or wait/notify, unless the command state changed. Example: asking 100 and getting 60
 * then -1 returns 60; the negative status is returned only when nothing was read.
 */
private int read(byte[] buf,long lbuf,int boff,int bytes) {
	int status=0,
		off=boff;
	while(bytes>0) {
		status=pipe.read(buf,lbuf,off,bytes,outlet);
		if(status>0) {
			bytes-=status;
			off+=status;
			continue;
			}
		// The state check lets a reader blocked on an empty pipe leave when its command is
		// stopped.
		if((status<0) ||
		   (df.cmd!=null && df.cmd.isStateChanged())) break;
		// The wait is bounded by the pause, so a notify sent before it began, or a state change,
		// is not missed.
		if(POLLING) 
			Time.sleep(pause);
		else
			try { synchronized(pipe) { pipe.wait(Math.max(1L,(long)(pause*1000))); } } catch (Exception e) {}
		}	
	offset=(long)pipe.outPtr[outlet];
	if(!POLLING) pipe.awaken(); // let the write go if waiting
	if((status<0)&&(off==boff)) return(status);
	// Timecode is updated on every return except an error with no bytes read.
	propagateTimecode();
	return(off-boff);
	}

/**
 * Same loop as read, but a zero status means the pipe is full. There is no command-state check, so
 * it waits until a reader frees space or the pipe reports an error.
 */
private int write(byte[] buf,long lbuf,int boff,int bytes) {
	int status=0,
		off=boff;
	while(bytes>0) {
		status=pipe.write(buf,lbuf,off,bytes,outlet);
		if(status>0) {
			bytes-=status;
			off+=status;
			continue;
			}
		if(status<0) break;
		/* If full wait for a read to empty the buffer */
		if(POLLING) 
			Time.sleep(pause);
		else
			try { synchronized(pipe) { pipe.wait(Math.max(1L,(long)(pause*1000))); } } catch (Exception e) {}
		}
	offset=(long)pipe.inPtr;
	if(!POLLING) pipe.awaken(); // let the read go if waiting
	if((status<0)&&(off==boff)) return(status);
	return(off-boff);
	}

@Override
public String[] getEntryList(FilenameFilter filter)	
	{ return(filterEntries(filter,M.pipes.getKeys())); }

@Override
public IOResource getEntry(String name)	{ return(null); }

@Override
public Time lastModifiedTime() {
	return(new Time(pipe.lastModified));
	}

@Override
public long lastModified() {
	return((long)Time.toJ1970(pipe.lastModified));
	}

/**
 * A positive flag reattaches only a detached outlet, marked -2. A negative flag detaches only
 * reader outlets and stores what detach returns.
 */
public void connect(int flag) {
	if(flag>0 && outlet==-2) outlet=pipe.attach(dir,df);
	if(flag<0 && outlet>0) outlet=pipe.detach(outlet,df);
	}

public int readHeader(byte[] hb) { return(pipe.readHeader(hb,outlet)); } 

public int writeHeader(byte[] buf) { return(pipe.writeHeader(buf, outlet)); }

/*
 * Sets up the timeline of this data file when it connects to the pipe. On the first
 * connection the timeline is taken from the pipe's data file; on a reconnection it
 * continues from the end of the previous data file.
 */
private void initTimecode() {
	DataFile previous=df.getPreviousDataFile();
	if(previous==null) {
		// first connection, use the timeline of the pipe's data file
		df.newTimeLineFromDF(pipe.getDataFile(outlet));
		// record the start position for later reconnects
		initialConnectSeekPos  = pipe.getDataFile(outlet).seek();
		propagateTimecode();
		}
	else {
		// start the new timeline one delta after the end of the previous data file
		Time stopTime=previous.getTimeAt(previous.seek(),null);
		// Example: a previous stop time of 10.0 s with delta 0.5 gives a start of 10.5 s.
		Time startTime=stopTime.addSec(previous.getDelta());
		df.newTimeLineFromDF(previous);
		df.setTimeAt(0.0, startTime, TimeLine.NotifyInvalidEntry.WARNING);
		if(!M.io.isOptionSet(CoreIO.IOOptions.DisablePipeRestartTimeLinesFix) && df.isInput) {
			DataFile in = pipe.getDataFile(outlet);				
			if(in!=null) {
				TimeLine inTimeLine = in.getTimeLineHandler();
				// offset of the restart relative to the first connection, in elements
				if(inTimeLine!=null && in.getBPE()!=0)
		    		diffInReconnectOffsetFromInitialConnect = Math.floor(in.getTimeLineHandler().getOffsetAt(startTime)/in.getBPE()) - initialConnectSeekPos;
				else if (inTimeLine==null)
					diffInReconnectOffsetFromInitialConnect = Math.floor((startTime.getSec() - in.getTimeAt(initialConnectSeekPos)) / in.getDelta());
				}
			} 
		}
	}

/*
 * Sets the time of this data file at its current position from the time of the
 * pipe's data file at the matching element.
 */
private void propagateTimecode() {
	DataFile in = pipe.getDataFile(outlet); 
	double seekBytes = df.seek() * df.getBPE();
	// Converts this file's position to an element of the pipe's data file. Example: 10 elements of
	// 8 bytes is 80 bytes, which is element 20 at 4 bytes per element.
	double seekElem = Math.floor(seekBytes / in.getBPE());

	Time time;
	if(!M.io.isOptionSet(CoreIO.IOOptions.DisablePipeRestartTimeLinesFix)) {
		time = in.getTimeAt(diffInReconnectOffsetFromInitialConnect + initialConnectSeekPos + seekElem , null);
	} else {					
		time = in.getTimeAt(initialConnectSeekPos + seekElem , null);
	}

	// Format and tolerance are copied from the source only while this timeline is still empty.
	// Non-microsecond formats get the high-precision allocation.
	if(df.timeLine==null || df.timeLine.getSize()==0) {
		if(in.sourceTimeLineFormat!=null) df.setTimeLineFormat(in.sourceTimeLineFormat);
		if(in.sourceTimeLineTolr!=0.0) df.setTimeLineTolerance(in.sourceTimeLineTolr);
		if(df.timeLine.format != TimeLine.Format.MICROSECOND_PRECISION)
			df.timeLine.setAlloc(TimeLine.getHighPrecisionAllocDefault());
		}
		
	df.setTimeAt(time, TimeLine.NotifyInvalidEntry.WARNING);
	}

/**
 * Offset, in elements, of a reconnection relative to the first connection to the pipe.
 * The data file seek position at the first connection is recorded as well.
 */
private double diffInReconnectOffsetFromInitialConnect=0.0;
private double initialConnectSeekPos=0.0;

}
