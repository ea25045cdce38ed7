package nxm.sys.lib;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Debug;
import nxm.sys.inc.InternalUseOnly;

public class Macro extends Command implements Cloneable
{
@InternalUseOnly public Table jumps;			/* Control flow jump locations		*/
@InternalUseOnly public Args lines[];			/* Text lines or commands			*/
@InternalUseOnly public int lastIndex = 0;		/* Index of the last command		*/
@InternalUseOnly public int nextIndex;		/* Next line or command to execute	*/
@InternalUseOnly public String waitFor = null;
protected String filename;			/* String name of macro source file		*/

@InternalUseOnly public int level;
@InternalUseOnly public int returns[];
private int traps[];
private Message trapMsg;
private boolean trapQuiet;

@InternalUseOnly public Results results[];		/* Array of macro results tables		*/
@InternalUseOnly public Table controls;		/* Enclosing Controls structure			*/

private int closeLevel;
private int maxIndex = 1024;
private int maxLevel = 64;
private int processMessageIndex;			/* Cached message handling index		*/
private int processExceptionIndex;			/* Cached exception handling index		*/
private String textNext = null;
private Midas midas1;					/* Entry Midas level					*/
private Midas midas2;					/* New macro execution Midas context	*/
private KeyVector primitives = new KeyVector(16);
private boolean hasMessageProcedures;	/* Are there any PROCESS<msg>MESSAGEs	*/
private Shell suspendShell;
@InternalUseOnly public int suspend;
private boolean txt;
private int staticCount = 1;			/* Control widgets + 1 for macro		*/
private Table sysctags;					/* Control tag table					*/

private int nTimers = 0;
private double timeLast;
private double timer[];
private double timerinit[];

private boolean processingMessage = false;
private boolean processingException = false;

private boolean msgDebug;
private String  debugLevel = "DEFAULT";

public final static String shareList = "PIPES,RESULTS";
public final static int SHARE_DEFAULT	= 0x00;
public final static int SHARE_PIPES		= 0x01;
@InternalUseOnly public final static int SHARE_RESULTS	= 0x02;
private int shareMask = SHARE_DEFAULT;

KeyVector cwidgets;

@Override
public int checkin(Midas midas)
{
super.checkin(midas);

this.shareMask = MA.getOptionMask("/SHAREMASK", shareList, SHARE_DEFAULT);

midas1 = midas;
midas2 = cloneContext(midas1, false, this.shareMask);
midas2.macro = this;
midas2.results.put("THIS", this);

lines = new Args[maxIndex];			/* Tokenized command stack				*/
returns = new int[maxLevel];
traps = new int[maxLevel];			/* ON ERROR traps */
results = new Results[maxLevel];	/* Results stack for macro				*/
jumps = new Table();				/* Table of all branch/label locations	*/
controls = new Table();

lastIndex = 0;
if (MA.find("/MFN"))
	{
	filename = args.getCS("/MFN");
	args.remove("/MFN");
	}
else
	filename = getFileName(M, this.name, this.option);

setTimers(1);
return 0;
}

@Override
public int open()
{
super.checkin(midas2);
verbose = MA.getState("/VERBOSE", verbose || M.parent.macro == null);
this.msgDebug = MA.isPresent("/MSGDEBUG");

if (msgDebug)
	{
   String dlvl = MA.getS("/MSGDEBUG", this.debugLevel);
	if (!dlvl.equals("")) this.debugLevel = dlvl;
	}

level = 0;
returns[level] = -1;
results[level] = MR;

if (lastIndex == 0)
	loadText();

if (lastIndex <= 0)
	return 10;

primitives.clear();
argsToResults(M, args, lines[1], 0);		// Join arguments to macro engine

processMessageIndex = lookupIndex("PROCESSMESSAGE");
processExceptionIndex = lookupIndex("PROCESSEXCEPTION");

// Detect message specific PROCESS<msg>MESSAGE handlers
Table.Iterator ti = jumps.iterator();
while (ti.getNext())
	hasMessageProcedures |= (ti.key.startsWith("PROCESS") && 
	                        (ti.key.endsWith("MESSAGE") && !ti.key.equals("PROCESSMESSAGE"))); 

nextIndex = 1;		/* assume nothing before STARTMACRO	*/
int index = execBranch(nextIndex, 0);
if (index < 0)
	return 9;

return 0;
}

@Override
public int process()
{
int work = 0;

int i;
// A primitive that finishes, or any primitive when the macro has no pipe control, is closed and
// checked out. It is then left in place with state 4, so later passes skip it.
for (i = 0; i < primitives.size(); i++)
	{
	Command cmd = (Command)primitives.get(i);
	if (cmd.state != 4 && cmd.state != -3)
		{
		int status = cmd.runSingle();
		if (status == 0)
			work++;
		if (M.pipeMode == Midas.POFF && cmd.state != 4)
			{
			cmd.close();
			cmd.state = 4;
			}
		if (cmd.state == 4 || cmd.state == -3)
			{
			cmd.runExit();
			cmd.checkout();
			}
		}
	}

if (M.pipeMode == Midas.POFF)
	{
	// No macro-level INIT/RUN/PAUSE/STOP control, run from beginning to end
	int index = execBranch(nextIndex, 0);
	if (index < 0)
		return 9;
	return 0;
	}

// The macro stops once the component it waits for has left the registry. Without waitFor, it stops
// when only the macro and its static control widgets remain registered.
if (waitFor != null && M.registry.get(waitFor) == null)
	setPipeMode(Midas.PSTOP);

if (waitFor == null && M.registry.table.size() <= staticCount)
	setPipeMode(Midas.PSTOP);

// The timer pass is skipped for the single default timer when it is still unset.
if (this.nTimers > 0 && (this.nTimers != 1 || this.timer[0] != 0.0))
	processTimers();

return work > 0 ? 0 : -1;
}

/**
 * Timers with a positive period repeat and restart after each fire. Timers with a negative period
 * fire once and then clear to 0. If the clock has moved more than 10 s since the last pass, every
 * timer's start time is reset instead of firing.
 */
private void processTimers()
{
double time = Time.current();
double tdiff = time - this.timeLast;
boolean trst = (tdiff > 10.0 || tdiff < -10.0);
for (int i = 0; i < this.nTimers; i++)
	{
	if (trst)
		timerinit[i] = time;
	else
		if (this.timer[i] != 0.0 && (time - timerinit[i]) > Math.abs(this.timer[i]))
			{
			MQ.put("TIMER", i, Double.valueOf(time), this, this);
			if (this.timer[i] > 0.0)
				this.timerinit[i] = time;
			else
				this.timer[i] = 0.0;
			}
	}
this.timeLast = time;
}

/*****************************************************************************************************/
/*****************************************************************************************************/

/**
 * Process messages send to this macro
 *
 * This method overrides the Command.processMessage() method and is implemented
 * such that it is executed in the Macro thread context.
 *
 *  If there is a message handling procedure defined in the macro (i.e.
 *	<som>PROCESS<msg>MESSAGE</eom>), then execute that procedure to handle the message.
 *  If there is no message handling procedure defined, check for a generic
 *  PROCESSMESSAGE handler.  If there is a message handler, then execute it with
 *  the message in <som>[$MSG]</eom>.  If there is no macro message handler, then handle
 *  it in the Macro class.
 *
 */
@Override
public int processMessage(Message msg)
{
MessageQueue safeMQ = this.MQ;

// ERROR messages are routed by the current state. Inside the exception handler they are printed.
// Inside a message handler they are latched for execBranch. Otherwise they are trapped only on the
// macro's own thread, and sent back on the queue in every other case.
if (msg.name.equals("ERROR"))		/* Macro engine exceptions	*/
	{
	if (processingException)
		M.printStackTrace((Exception)msg.getData());
	else
	if (processingMessage)
		trapMsg = msg;
	else
	if (thisIsMe())
		processTrap(msg);
	else
		// UNRECOGNIZED MESSAGE, send it back to parent receive queue 
		if (safeMQ != null) safeMQ.put(msg);
		else System.out.println("WARN: Macro.processMessage(ERROR msg) - MQ is null, cannot queue/process " + msg);
	return 0;
	}

// Handlers run only on the macro's own thread and never nest. Messages that arrive while a handler
// is busy, or from another thread, are queued again.
if (thisIsMe() && !processingMessage)
	{
	if (this.msgDebug) M.info(this.getName() + " received " + msg.toString(this.debugLevel));
   // The lookup is skipped when no PROCESS<msg>MESSAGE labels were found at open. lookupIndex
   // returns -1 for a missing label, so handlerIndex > 0 means a handler exists.
   int handlerIndex = hasMessageProcedures ? lookupIndex("PROCESS" + msg.name + "MESSAGE") : 0;
	processingMessage = true;

	if (msg.name.equals("EXEC"))
		execBranch(msg.info, 1);
	else
		if (handlerIndex > 0)
			{
			M.results.put("MSG", msg);
			// The +1 starts the handler on the line after its PROCEDURE label.
			execBranch(handlerIndex+1, 1);
			}
		else
		if (msg.name.equals("EXIT"))
			setPipeMode(Midas.PSTOP);
		else
			if (processMessageIndex > 0)
				{
				M.results.put("MSG", msg);
				execBranch(processMessageIndex+1, 1);
				}
		else if (msg.name.equals("MACRO"))
			{
			String text = (String)msg.data;
			if (text.equals("INIT"))
				M.pipeMode = Midas.PINIT;
			else if (text.equals("RUN"))
				M.pipeMode = Midas.PRUN;
			else if (text.equals("PAUSE"))
				M.pipeMode = Midas.PPAUSE;
			else if (text.equals("STOP"))
				M.pipeMode = Midas.PSTOP;
			else if (text.equals("EXIT"))
				M.pipeMode = Midas.POFF;
			}
	processingMessage = false;
	}
else
	// UNRECOGNIZED MESSAGE, send it back to parent receive queue 
	if (safeMQ != null) safeMQ.put(msg);
	else System.out.println("WARN: Macro.processMessage() - MQ is null, cannot queue/process " + msg);
return 0;
}

public void setTrapHandler(String label, boolean quiet)
{
int index = label.equals("OFF") ? 0 : lookupIndex(label);
if (index < 0) M.warning("Unresolved trap handler: " + label);
traps[level] = index;
this.trapQuiet = quiet;
}

/**
 * EMSG holds the error. The PROCESSEXCEPTION handler runs with processingException set, so errors
 * raised inside it are printed instead of trapped again. If the handler renames the message to
 * CAUGHT, the trap jump is skipped.
 */
private void processTrap(Message msg)
{
M.results.put("EMSG", msg);

if (this.processExceptionIndex > 0)
	{
	processingException = true;
	execBranch(this.processExceptionIndex+1, 1);
	processingException = false;
	if (msg.name.equals("CAUGHT"))
		return;	// handled
	}
else
	M.printStackTrace((Exception)msg.getData());

// A trap jump happens only while a message handler is running and this level has an ON ERROR label
// above 0. Execution resumes on the line after that label.
if (processingMessage && traps[level]>0)
	{
	if (!this.trapQuiet)
		M.println("Trapped ERROR to line: " + traps[level]);
	nextIndex = traps[level] + 1;	// continue after the trap label line
	}
}

/**
 * Process exception.
 *
 * Latch exception and send it back to parent macro
 *
 * This method overrides Command.processException() and is intended to be used for exceptions
 * generate in the macro thread context.
 */
@Override
public void processException(Exception e)
{
processingMessage = false;
if (midas1.macro != null)
	{
	midas1.macro.MQ.put("ERROR", 0, e, midas1.macro, this);
	try { close(); } catch (Exception e1) {}
	}
else
	super.processException(e);
}

@Override
public int close()
{
if (M.logger != null)
	M.logger.close();
M.macro = null;
super.checkin(midas1);
return 0;
}

@Override
public void setState(int state)
{
switch (state)
	{
	case 5:
	case 12:
		M.pipeMode = Midas.PRUN;
		break;
	case 6:
	case 11:
		M.pipeMode = Midas.PPAUSE;
		break;
	case 9:
	case 10:
		M.pipeMode = Midas.PSTOP;
		break;
	default:
		break;
	}
}
/**
  Closes all macro children and cleans up memory structures.
*/
@Override
public void checkout()
{
for (int i = 1; i < lastIndex; i++)
	if (lines[i].support == 'I' && lines[i].cmd.state != 2)
		lines[i].cmd.checkout();
this.lines = null;
super.checkout();
}

public void setPipeMode(int mode)
{
if (mode == Midas.PINIT)
	{
	int index = lookupIndex("INIT");
	if (index > 0) execBranch(index, 1);
	}
else 
	if (mode == Midas.PRUN)
		;
	else
		if (mode == Midas.PWAIT)
			{
			int index = lookupIndex("OPEN");
			if (index > 0) execBranch(index, 1);
			}
		else if (mode == Midas.PSTOP)
			{
			int index = lookupIndex("CLOSE");
			if (index > 0) execBranch(index, 1);
			nextIndex = returns[closeLevel];
			this.level = closeLevel - 1;
			mode = Midas.POFF;
			}
M.pipeMode = mode;
}
/**
Clone a Midas context as well as the Results table.
*/
public static Midas cloneContext(Midas midas1, boolean sub)
{
return cloneContext(midas1, sub, false);
}

/**
Clone a Midas context as well as the Results table, optionally sharing the pipes.
*/
@Deprecated
@InternalUseOnly
public static Midas cloneContext(Midas midas1, boolean sub, boolean sharePipes)
{
return cloneContext(midas1, sub, sharePipes ? Macro.SHARE_PIPES : Macro.SHARE_DEFAULT);
}

/**
Clone a Midas context as well as the Results table, sharing what the flags select.
*/
@InternalUseOnly
public static Midas cloneContext(Midas midas1, boolean sub, int flags)
{
Results results1 = midas1.results;
Midas midas2 = midas1.cloneOf();

Results results2 = new Results(midas2);
results2.setPrevious(results1);

// Sharing results can be dangerous to modules but it can be useful
// for passing pipeline information and metadata
if ((flags & SHARE_RESULTS) != 0)
	midas2.results = midas1.results;
else
	midas2.results = results2;

if (sub)
	{
	// Share registry and queue with the caller
	midas2.registry.table = midas1.registry.table;
	midas2.queue = midas1.queue;
	}
else
	{
	// New Macro, ...
	midas2.pipeMode = Midas.POFF;
	midas2.registry.table = new Table();
	midas2.registry.table.setPrevious(midas1.registry.table.getRoot());
	if ((flags & SHARE_PIPES) != 0)
		// Pipeline, ...
		midas2.pipes = midas1.pipes;
	else
		{
		// Macro, ...
		midas2.pipes = new Table();
		midas2.pipes.setPrevious(midas1.pipes);
		midas2.pipes.setFlags(0x00);
		}
	results2.setFlags(0x00);
	}

results2.put("ENV", results1.get("ENV"));
results2.put("AUX", results1.get("AUX"));
results2.put("OPT", results1.get("OPT"));
results2.put("RAM", midas2.pipes);
results2.put("REG", midas2.registry.table);

return midas2;
}
/**
 * Execute a branch of commands/lines from the specified index.
 *
 * If mode is 1, then treat as a subroutine call (GOSUB) and return to caller after the branch
 * is completed.  If mode is 0, then treat as a branch statemetn (GOTO) and continue execution
 * in this new branch.
 */
public int execBranch(int index, int mode)
{
int curlevel = level;
if (mode == 1)
	{
	level++;
	results[level] = M.results;
	returns[level] = nextIndex;
	traps[level] = 0;
	}

while (index > 0 && index < maxIndex)
	{
	// nextIndex is set before the line runs, so a jump or trap inside the command can overwrite
	// it. The loop end then reads it back as the next index.
	nextIndex = index + 1;

	Args targs = lines[index];
	if (this.state == 10)
		{
		setState(10);
		break;
		}
	if (targs == null) break;

	char sup = targs.support;
	if (sup == 'I')
		Shell.execCommand(M, targs.cmd);
	else
		{
		// Unresolved lines and lines containing a caret are parsed again on every run, because
		// caret values can change between passes. Other non-intrinsic lines are only reloaded.
		if (sup == 'U' || targs.cmdline.indexOf('^') >= 0)
			{
			/* re-parse unresolved commands and lines with caret substitutions */
			String cmdline = targs.evaluateCarets(targs.cmdline);
			targs = Shell.parseCommand(M, cmdline);
			}
		targs.cmd = Shell.loadCommand(M, targs);
		Shell.execCommand(M, targs.cmd);
		}
	if (this.suspend != 0)
		{
		if (this.suspend > 0)
			M.info("Entering macro suspend mode at line=" + index);
		else
			this.suspend = -this.suspend;
		if (this.suspendShell == null) this.suspendShell = new Shell();
		this.suspendShell.M = this.M;
		this.suspendShell.runCommand("MACROFUNC,,LIST,5");
		this.suspendShell.process();
		}
	// A trap latched while a message was being handled is applied here, after the current command
	// has finished, so its nextIndex takes effect on the next iteration.
	if (trapMsg != null && !processingException)
		{
		processTrap(trapMsg);
		trapMsg = null;
		}
	index = nextIndex;
	// Only a mode-1 call stops here. The loop ends when the level has dropped back to what it was
	// on entry, meaning the branch has returned.
	if (mode == 1 && level == curlevel)	/* returned from SUBROUTINE	*/
		break;
	// In pipe mode 4 a plain branch pushes a frame and stops. closeLevel records that frame, so a
	// later setPipeMode(5) can resume at returns[closeLevel] after running CLOSE.
	if (mode == 0 && this.M.pipeMode == Midas.PWAIT)
		{
		closeLevel = ++level;
		results[level] = M.results;
		returns[level] = nextIndex;
		break;
		}
	}
return index;
}
void addCommand(Command cmd)
{
cmd.setCmdProcEngine(M.macro, Thread.currentThread());
cmd.runEnter();
cmd.runSingle();
// keyed by ID
this.primitives.add(cmd.getID(), cmd);
}

public int prepBranch(int index, Midas subM)
{
int i;
for (i = index; i < lastIndex; i++)
	{
	Args args = lines[i];			/* Read command or line					*/
	args.M = subM;
	if (args.support == 'I')
		args.cmd.checkin(subM);
	if (i != index && (args.name.equals("SUBROUTINE") || args.name.equals("PROCEDURE")))
		break;
	}
return index;
}
/**
 * The control-flow jumps are resolved here at load time. Each IF, ELSEIF and ELSE points to the
 * next clause, and the last clause points to ENDIF. Each loop head points to its end, and the end
 * points back to the head. Nesting deeper than 99 of one kind overruns the index arrays.
 */
public int loadText()
{
int i;
int iflevel = 0;
int dolevel = 0;
int looplevel = 0;
int forlevel = 0;
int whilelevel = 0;
int macrolevel = 0;
int[] ifindex = new int[100];
int[] doindex = new int[100];
int[] loopindex = new int[100];
int[] forindex = new int[100];
int[] whileindex = new int[100];

i = 0;
// Slot 0 holds the invoking command, so macro lines start at index 1 and STARTMACRO must come
// first.
lines[i++] = args;		/* command                  */
Args largs = args;
Args targs = null;
boolean autoInitialEntry = false;

TextFile file = new TextFile(M, filename);
if (!file.exists())
	{
	file.setExt("txt");
	txt = file.exists();
	if (!txt) file.setExt("mm");
	}
if (txt)
   {
   cwidgets = new KeyVector();
   TextFile tf = new TextFile(this, "nxm.sys.cfg.ctags.tbl");
   sysctags = new Table(tf);
   }
if (!file.open(BaseFile.INPUT | BaseFile.NOWARN))
	return(-1);
file.setIncludeString("include");
try
	{
	String text;
	while ((text = readFiltered(file)) != null)
		{
		if ((M.debug & Debug.MACRO) != 0) M.info("" + i + " " + text);
		targs = Shell.parseCommand(M, text);
		if (targs.name.equals("STARTMACRO"))
			{
			// Only do if macro from program
			if (!this.filename.contains("/mcr/"))
				{
				// Auto Java/Midas detection?
				if (M.isAutoDetectingBehavior())
					{
					M.setIfJavaBehavior(false);
					midas2.setIfJavaBehavior(false);
					}
				// Auto Java/Midas debug?
				if (Midas.isJavaVsMidasDebug())
					{
				M.info("#JvsM Macro.loadText STARTMACRO setting Macro/Midas usage to true filename:"+ this.filename);
					}
				}
			}
		int linenum = file.getReadProperCount();		// track line source number
		targs.setLineNumber(linenum);
		if (targs.support == 'I')			/* Intrinsic command			*/
			targs.cmd = Shell.loadCommand(M, targs);
		if (i == 1)
			{
			if (!targs.name.equals("STARTMACRO"))
				M.error("Macro must begin with STARTMACRO command");
			if (targs.cmd.id.length() <= 0) targs.cmd.id = "MAIN";
			this.M.registry.put(targs.cmd.id, this); 
			}
		if (targs.name.equals("IF"))
			{
			if (noTestCase(targs))
				M.error("No test condition specified for IF statement around line " + linenum);
			ifindex[++iflevel] = i;
			}
		else if (targs.name.equals("ELSEIF"))
			{
			if (noTestCase(targs))
				M.error("No test condition specified for ELSEIF statement around line " + linenum);
			checkElseifStruct(targs);
			if (iflevel < 1) M.error("Unexpected ELSEIF around line " + linenum + " text: " + text);
			((Intrinsic)lines[ifindex[iflevel]].cmd).nextIndex = i;
			ifindex[iflevel] = i;
			}
		else if (targs.name.equals("ELSE"))
			{
			if (iflevel < 1) M.error("Unexpected ELSE around line " + linenum);
			((Intrinsic)lines[ifindex[iflevel]].cmd).nextIndex = i;
			ifindex[iflevel] = i;
			}
		else if (targs.name.equals("ENDIF"))
			{
			if (iflevel < 1) M.error("Unexpected ENDIF around line " + linenum);
			((Intrinsic)lines[ifindex[iflevel]].cmd).nextIndex = i;
			iflevel--;
			}
		else if (targs.name.equals("DO"))
			doindex[++dolevel] = i;
		else if (targs.name.equals("ENDDO"))
			{
			if (dolevel < 1) M.error("Unexpected ENDDO around line " + linenum);
			((Intrinsic)lines[doindex[dolevel]].cmd).nextIndex = i;
			((Intrinsic)targs.cmd).nextIndex = doindex[dolevel];
			dolevel--;
			}
		else if (targs.name.equals("LOOP"))
			loopindex[++looplevel] = i;
		else if (targs.name.equals("ENDLOOP"))
			{
			if (looplevel < 1) M.error("Unexpected ENDLOOP around line " + linenum);
			((Intrinsic)lines[loopindex[looplevel]].cmd).nextIndex = i;
			((Intrinsic)targs.cmd).nextIndex = loopindex[looplevel];
			looplevel--;
			}
		else if (targs.name.equals("FOREACH"))
			forindex[++forlevel] = i;
		else if (targs.name.equals("ENDFOR"))
			{
			if (forlevel < 1) M.error("Unexpected ENDFOR around line " + linenum);
			((Intrinsic)lines[forindex[forlevel]].cmd).nextIndex = i;
			((Intrinsic)targs.cmd).nextIndex = forindex[forlevel];
			forlevel--;
			}
		else if (targs.name.equals("WHILE"))
			{
			if (noTestCase(targs))
				M.error("No test condition specified for WHILE statement around line " + linenum);
			whileindex[++whilelevel] = i;
			}
		else if (targs.name.equals("ENDWHILE"))
			{
			if (whilelevel < 1) M.error("Unexpected ENDWHILE around line " + linenum);
			((Intrinsic)lines[whileindex[whilelevel]].cmd).nextIndex = i;
			((Intrinsic)targs.cmd).nextIndex = whileindex[whilelevel];
			whilelevel--;
			}
		else if (targs.name.equals("LABEL"))
			jumps.put(targs.getU(1), Integer.valueOf(i));
		else if (targs.name.equals("PROCEDURE"))
			{
			if (macrolevel != 0) M.error("PROCEDURE definition found inside STARTMACRO/ENDMACRO around line " + linenum + " text: " + text);
			jumps.put(targs.getU(1), Integer.valueOf(i));
			}
		else if (targs.name.equals("SUBROUTINE"))
			{
			if (macrolevel != 0) M.error("SUBROUTINE definition found inside STARTMACRO/ENDMACRO around line " + linenum + " text: " + text);
			jumps.put(targs.getU(1), Integer.valueOf(i));
			}
		else if (targs.name.equals("STARTMACRO"))
			{
			if (macrolevel != 0) M.error("Duplicate STARTMACRO found before ENDMACRO around line " + linenum + " text: " + text);
			macrolevel++;
			}
		else if (targs.name.equals("ENDMACRO"))
			macrolevel--;
		if (txt)
			{
			// auto create INITIALENTRY if STARTCONTROLS is immediately followed with XCONTROL
			if (targs.name.equals("XCONTROL") && largs.name.equals("STARTCONTROLS"))
				{
				autoInitialEntry = true;
				jumps.put("INITIALENTRY", Integer.valueOf(i));
				}
			// When a txt control block started with XCONTROL ends, a RETURN line is inserted
			// before the first non-XCONTROL line. This closes the INITIALENTRY branch.
			if (autoInitialEntry && !targs.name.equals("XCONTROL"))
				{
				Args dargs;
				autoInitialEntry = false;		// in case of empty control block used more than once
				dargs = Shell.parseCommand(M, "RETURN");
				dargs.cmd = Shell.loadCommand(M, dargs);
				lines[i++] = dargs;		// added RETURN command
				}
			}
		// When full, the capacity doubles, for example from 1024 to 2048, before the next line is
		// stored. An inserted RETURN at the edge is written before this check.
		if (i == maxIndex)
			{
			this.maxIndex *= 2;
			Args[] tmp = lines;
			lines = new Args[maxIndex];
			for (int ic = 0; ic < tmp.length; ic++)			/* copy the old array */
				lines[ic] = tmp[ic];
			}

		lines[i++] = targs;		/* command                  */
		largs = targs;
		}
	}
finally
	{
	file.close();
	}
this.lastIndex = i;

if (iflevel != 0) M.error("Unclosed IF/ELSEIF/ELSE/ENDIF block");
if (dolevel != 0) M.error("Unclosed DO/ENDDO block");
if (looplevel != 0) M.error("Unclosed LOOP/ENDLOOP block");
if (forlevel != 0) M.error("Unclosed FOREACH/ENDFOR block");
if (whilelevel != 0) M.error("Unclosed WHILE/ENDWHILE block");
if (macrolevel != 0) M.error("Unbalanced STARTMACRO/ENDMACRO block");
if ((M.debug & Debug.MACRO) != 0)  jumps.dump(System.out);
return(i);
}
/**
 * A test is treated as missing when the first argument is THEN, or when there is a single empty
 * argument.
 */
private boolean noTestCase(Args targs) 
{
String arg = targs.getU(1);
if (arg.equals("THEN"))
   return true;
if (targs.getNArgs() > 1)
   return false;
return arg.equals("");
}
public int lookupIndex(String label)
{
Object entry = jumps.get(label);
if (entry instanceof Integer)
	return(((Integer)entry).intValue());
return -1;
}

public static String getFileName(Midas M, String mname, String option)
{
String fname;
if (mname != null && mname.length() != 0)
	{
	if (mname.charAt(0) == '%')
		fname = M.io.name("HOMEPATH", mname.substring(1), "MM", "AUX");
	else
		fname = M.io.name("MCR", mname, "MM", option);
	}
else
	fname = null;
return fname;
}

/**
 * The offset is 0 for a macro, where named arguments are bound first and positional arguments skip
 * names already used. A nonzero offset marks a procedure call, which binds by position only. A
 * name like "L:N[5]" binds result N as an int with default 5. With no prefix, or a prefix that
 * starts at index 0, the value is taken as an upper-case string.
 */
public static void argsToResults(Midas M, Args ai, Args ao, int offset)
{
// Precompute list of all args from calling statement
String[] resnames = new String[ao.nargs];
String[] defValues = new String[ao.nargs];
String[] macroRes = new String[ao.nargs];
int[] iColon = new int[ao.nargs];

boolean isCall = offset != 0;
for (int idx = 0, i = offset+1; i <= ao.nargs; i++, idx++)
	{
	String resname = ao.getU(i);
	int ib = resname.indexOf('[');
	if (ib > 0)
		{
		defValues[idx] = resname.substring(ib + 1, resname.length() - 1);
		resname = resname.substring(0, ib);
		}
	else
		defValues[idx] = "";
	resnames[idx] = resname;
	int ic = resname.indexOf(':');
	iColon[idx] = ic;
	macroRes[idx] = ic >= 0 ? resname.substring(ic + 1) : resname;
	}

// Set up list
List<String> macroResList = isCall ? null : Arrays.asList(macroRes);
String key;
for (int idx = 0, i = offset+1; i <= ao.nargs; i++, idx++)
	{
	String resname = resnames[idx];
	String defValue = defValues[idx];
	String aoRes = macroRes[idx];
	int ic = iColon[idx];

	Object value = defValue;		          // default value if nothing passed in
	key = (!isCall && ai.get(aoRes) != null) ? aoRes : null;
	if (key == null && (i <= ai.nargs))
		{
		// Get indexed arg from calling statement, exclude any that are already defined
		// but only for macros, not procedures
		String iKey = ai.getKey(i);
		key = (isCall || !macroResList.contains(iKey)) ? iKey : null;
		}
	if (key == null)
		key = "UNDEFINED";

	if (ic <= 0)
		value = ai.getU(key, defValue);
	else if (ic == 1)
		{
		switch (resname.charAt(0))
			{
			case 'A':			// string
				value = ai.getS(key, defValue);
				if (!(M.macro != null && M.macro.isTxt()))
					M.warning("Replacing A: with S: in macro/procedure command line arg = " + resname);
				break;
			case 'B':			// byte
				value = new Data(ai.getB(key, (byte)Convert.s2d(defValue)));	
				break;
			case 'D':			// double
				value = new Data(ai.getD(key, Convert.s2d(defValue)));
				break;
			case 'F':			// float
				value = new Data(ai.getF(key, (float)Convert.s2d(defValue)));
				break;
			case 'I':			// short
				value = new Data(ai.getI(key, (short)Convert.s2d(defValue)));
				break;
			case 'L':			// int
				value = new Data(ai.getL(key, (int)Convert.s2d(defValue)));	
				break;
			case 'N':			// numeric
				value = new Data(ai.getD(key, Convert.s2d(defValue)));
				break;
			case 'O':			// object
				value = ai.getO(key);
				break;
			case 'Q':			// string
				// With a single Q: parameter, that parameter receives the whole raw argument text.
				if (ao.nargs == 1)
					value = ai.getRawArgs();
				else
					value = ai.getQ(key, defValue);
				break;
			case 'S':			// string
				value = ai.getS(key, defValue);
				break;
			case 'T':
				value = ai.getTable(key, null, 32);
				break;
			case 'U':			// string
				value = ai.getU(key, defValue);
				break;
			case 'Z':			// byte array
				value = ai.getZ(key, Convert.o2z(defValue));
				break;
			default:
				M.error("Unsupported argument type in " + resname);
				break;	
			}
		}
	else
		{
		if (resname.startsWith("CS:"))		// command input line string
			value = ai.getCS(key, defValue);
		else if (resname.startsWith("FN:"))	// filename string
			value = ai.getFileName(key, defValue);
		else
			M.error("Unsupported argument type in " + resname);
		}
	M.results.put(aoRes, value);
	}
}

/*****************************************************************************************************/
/*****************************************************************************************************/

private String readFiltered(TextFile file)
{
String text = textNext;
textNext = null;
if (text == null)
	text = file.readProper();
if (text == null)
	return text;
	/* split off text after an embedded newline */
	int i = text.indexOf('\n');
	if (i > 0)
		{
		textNext = text.substring(i+1);
		return text.substring(0, i);
		}
	/* single line IF with trailing command becomes IF / command / ENDIF */
	if (text.length() >= 3 && (text.charAt(0) == 'i' || text.charAt(0) == 'I') &&
		(text.charAt(1) == 'f' || text.charAt(1) == 'F' ) &&
		(text.charAt(2) == ' ' || text.charAt(2) == ','))
		{
		String op;

		Parser p = new Parser(text);
		p.clean();
		i = 3;
		while (true)
			{
			op = p.get(i);
			if (op.length() == 0)
				break;
			if (op.charAt(0) == 'N')
				op = op.substring(1);
			if (Args.isUnaryTest(op))			/* A:Z1 B:VALID */
				i += 1;
			else
				if (Args.isCompoundTest(op) || op.equals("THEN"))
					;
				else
					i += 2;
			op = p.get(i);
			if (op.length() == 0)
				break;
			if (!Args.isCompoundTest(op))
				break;
			else
				i += 2;		
			}
		if (op.equals("THEN"))
			{
			i += 1;
			op = p.get(i);
			}
		if (op.length() > 0)					/* non T/F expression */
			{
			// curoffset points just past the test, so the IF line is cut one character before it,
			// dropping the separator.
			i = p.curoffset;
			textNext = new String(p.buffer, i, p.length-i);
			if (!textNext.endsWith("\nENDIF"))
				textNext += "\nENDIF";
			text = new String(p.buffer, 0, i-1);
			}
		}
return text;
}

/**
 * This only warns about text after THEN in an ELSEIF, since that text is ignored.
 */
private void checkElseifStruct(Args targs)
{
String tmpstr;
int	i = 2;

for (;;)
	{
	tmpstr = targs.getU(i);
	if (tmpstr.length() == 0)
		return;
	if (tmpstr.toUpperCase().equals("THEN"))
		{
		i++;
		tmpstr = targs.getU(i);
		if (tmpstr.length() == 0)
			return;

		StringBuilder sb = new StringBuilder();
		while (targs.getU(i).length() != 0)
			sb.append(targs.getU(i++)).append(" ");

		sb.deleteCharAt(sb.lastIndexOf(" "));
		M.warning("The following text beyond 'THEN' in ELSEIF statement will be ignored: [" + sb + "]");
		}
	i++;
	}
}
// Timer support
public void setTimers(int nTimers)
{
this.nTimers = nTimers;
this.timer = new double[nTimers];
this.timerinit = new double[nTimers];
}
public double getTimer(int i)
{
if (i < 0 || i >= nTimers)
	throw new MidasException("Invalid timer index = " + i);
return timer[i];
}
public void setTimer(int i, double value)
{
if (i < 0 || i >= nTimers)
	throw new MidasException("Invalid timer index = " + i + " to set value = " + value);

timer[i] = value;
timerinit[i] = Time.current();
}

public void setControls(Table controls)
{
this.controls = controls;
}
public Table getControls()
{
return controls;
}
/**
 * The clone gets its own return and results stacks but shares lines, jumps and context. nextIndex
 * is -1 until a branch is run.
 */
public Macro cloneOf()
{
try
	{
	Macro macro = (Macro)this.clone();
	// Separate return and results stacks for the clone
	macro.returns = new int[maxLevel];
	macro.results = new Results[maxLevel];

	macro.level = 0;
	macro.returns[0] = -1;
	macro.results[0] = this.midas2.results;
	macro.nextIndex = -1;
	return macro;
	}
	catch (CloneNotSupportedException e)
		{
		throw new MidasException("Clone of Macro not supported", e);
		}
}
public Args[] getLines()
{
return this.lines;
}
public int getNextIndex()
{
return this.nextIndex;
}
public Midas getParentContext()
{
return midas1;
}
public Table getRegistry()
{
return midas2.registry.table;
}
public Results getResults()
{
return midas2.results;
}
public KeyVector getPrimitives()
{
return primitives;
}
public String getFileName()
{
return filename;
}
public boolean isShared(int mask)
{
return ((shareMask & mask) != 0);
}
// Key prefix
@Override
public synchronized String getMsgID()
{
String retMsgID = super.getMsgID();
if (retMsgID.length() > 0 && !retMsgID.startsWith("GLOBAL.") && !retMsgID.equals("<unknown>"))
	retMsgID = "PARENT." + retMsgID;
return retMsgID;
}

public boolean isTxt()
{
return txt;
}

public void prepTxtCommand(Command cmd)
{
if (cmd.support == 'P')
   {
   String ctags = sysctags.getS(cmd.name);
   if (ctags != null)
      {
      Parser p = new Parser(ctags);
      // construct special logic for P:CONTROLS
      parseControlTagSwitch(cmd, p);
      for (int i = 1; i <= p.elements(); i++)
			{
        	this.cwidgets.add(cmd.getID() + "-" + i, p.get(i));
		   // The id is /WB times 1000 plus the element number, for example /WB=2 with element 3
		   // gives W_2003. It is only registered when positive.
		   int wbid = cmd.args.getL("/WB") * 1000 + i;
			if (wbid > 0)
				MR.addFunction("W_" + wbid, new ControlTag("REG." + cmd.getID() + "." + p.get(i)));
			}
      }
   }
}

public synchronized void adjustStaticCount(int inc)
{
this.staticCount += inc;
}

public void addControlWidget(Command cmd, int cid, String name)
{
if (!txt) return;
if (cid == 1)
	// construct special logic for X:CONTROLS
	parseControlTagSwitch(cmd, null);

this.cwidgets.add(cmd.getID() + "-" + cid, name);
int wbid = cmd.args.getL("/WB") * 1000 + cid;
if (wbid > 0)
	MR.addFunction("W_" + wbid, new ControlTag("REG." + cmd.getID() + ".W_" + cid));
}

/**
 * /CTAG entries have the form "n:name", optionally wrapped in parentheses. Each entry maps tag
 * name to element n of cp, or to W_n when cp is null. An entry without a colon throws.
 */
private void parseControlTagSwitch(Command cmd, Parser cp)
{
String ctag = cmd.args.getS("/CTAG");
if (ctag != null && ctag.length() != 0)
	{
	if (ctag.charAt(0) == '(')
		ctag = ctag.substring(1, ctag.length()-1);
	Parser p = new Parser(ctag);
	for (int i = 1; i <= p.elements(); i++)
		{
		String tag = p.get(i);
		int lc = tag.indexOf(':');
		int tid = Convert.s2l(tag.substring(0, lc));
		tag = tag.substring(lc+1);
		String func = cp != null ? cp.get(tid) : "W_" + tid;
		MR.addFunction(tag, new ControlTag("REG." + cmd.getID() + "." + func));
		}
	}
}

public KeyVector getControlWidgets()
{
return cwidgets;
}

public Map<String, Table.Function> getControlTags()
{
return MR.getFunctions();
}

public class ControlTag
implements Table.Function
{
private String expression;

public ControlTag(String expr)
{
this.expression = expr;
}
@Override
public Object exec(Object args)
{
// Not executable, does not throw
return null;
}
@Override
public void set(Object value)
{
// Does not throw if results are not available
if (Macro.this.MR != null) Macro.this.MR.put(expression, value);
}
@Override
public Object get()
{
// Does not throw if results are not available
if (Macro.this.MR != null)
	return Macro.this.MR.get(expression);
return null;
}
@Override
public String toString()
{
return expression;
}
}

@Override
public String getStatus()
{
Object s = this.results[0].get("STATUS");
return (s == null ? this.getState() : s.toString());
}
}
