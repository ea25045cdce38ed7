package nxm.sys.lib;

import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.Verify;

/**
  Command is the base class of every command the shell runs: intrinsics, primitives, macros and
  OS (foreign) commands. <p>

  A command is built by the Shell from its argument list ({@link #setArgs(Args)}), attached to a
  Midas context ({@link #checkin(Midas)}), and then run. The life cycle is
  {@link #open()}, {@link #process()} (called until it returns 9 = finished or 10 = aborted),
  then {@link #close()}. <p>

  State values ({@link #state}):
  <pre>
    0 = checked in (not started)    1 = opening       2 = processing    3 = closing
    4 = done                       -3 = failed (exception)
  </pre>
  Requests set through {@link #setState(int)} or {@link #setState(String)}:
  <pre>
    5 (or 12) = RUN/START           6 (or 11) = PAUSE/STOP     7 = RESTART (close and open again)
    9 = FINISH                     10 = ABORT
  </pre>
  Status values returned by open/process/close: 0 = did work, -1 = idle (wait pollTime),
  8 = idle (wait 0.1 s), 9 = finished, 10 = aborted; process may also return 7 = restart. <p>

  Messages sent to a command land on its own {@link #queue} (see MessageQueue.put) and are
  delivered to {@link #processMessage(Message)} on the command's own thread between process calls.
*/
public class Command implements Runnable, MessageHandler, IDable, MidasReference
{
  /** The Midas context this command runs in. */
  public Midas M;
  /** The argument list of this command (same object as {@link #args}). */
  public Args MA;
  /** The argument list of this command (same object as {@link #MA}). */
  public Args args;
  /** The results table of the context. */
  public Results MR;
  /** The queue this command reads its messages from (its own {@link #queue}, an Intrinsic uses
      the queue of the shell or of the running macro). */
  public MessageQueue MQ;
  /** The terminal of the context. */
  public Terminal MT;
  /** The receive queue of this command: messages addressed to it are put here. */
  public MessageQueue queue;

  /** Upper-case command name, for example "TIMER". */
  public String name = "";
  /** Option tree of the command, for example "SYS". */
  public String option = "";
  /** Support letter: I=intrinsic, P=primitive, M=macro, O=OS command, U=unresolved. */
  public char support = 'U';
  /** Identifier of the command (from the /ID= switch), "" if none. */
  public String id = "";
  /** Current state, see the class comment. */
  public volatile int state = 0;
  /** True when this command runs under pipe control (PIPE ON). */
  public boolean isPiped = false;
  /** Verbose output (from the /VERBOSE switch). */
  public boolean verbose = false;
  /** Seconds to wait after an idle (-1) process() call. */
  public double pollTime = 0.025;
  /** The thread that runs this command. */
  public Thread thread;

  /** The macro engine that runs this command in pipe mode, or null. */
  protected Macro cmdProcEngine;

  /**
   * Set by setState(10) and never cleared, even after the state reaches done (4) or failed (-3).
   */
  private volatile boolean interrupt = false;
  private String regName;
  private MessageHandler messageHandler;
  private String msgID;

  /**
    Sets the argument list and takes name, option, support and /ID from it. The switches
    /VERBOSE and /MSGID are read here too.
    @param args the argument list
  */
  public void setArgs (Args args)
  {
    this.args = args;
    this.MA = args;
    if (args == null) return;
    if (args.name != null) name = args.name;
    if (args.option != null) option = args.option;
    if (args.support != 0) support = args.support;
    args.cmd = this;
    // The context from args is taken only when none is attached yet; a later checkin replaces it.
    if (args.M != null && M == null) M = args.M;
    if (args.find("/ID")) id = args.getU("/ID");
    verbose = args.getState("/VERBOSE", verbose);
    if (args.find("/MSGID")) msgID = args.getU("/MSGID");
  }

  /** @return the argument list of this command */
  public Args getArgs() { return args; }

  /**
    Attaches this command to a Midas context (or moves it to another one, as a macro does).
    @param M the Midas context
    @return 0
  */
  public int checkin (Midas M)
  {
    this.M = M;
    if (M != null)
    {
      MR = M.results;
      MT = M.terminal;
    }
    // The queue is created only once. A later checkin, as when a macro moves the command, keeps
    // pending messages and only repoints the queue's context.
    if (queue == null) queue = new MessageQueue(M, this);
    else queue.M = M;
    // getQueue is consulted only when a context is attached.
    MQ = (M != null)? getQueue() : queue;
    if (args != null) args.M = M;
    return 0;
  }

  /** @return the queue this command reads its messages from (an Intrinsic picks the shell's or macro's) */
  protected MessageQueue getQueue() { return queue; }

  /** Opens the command. @return 0 to go on processing, 9 or 10 to stop */
  public int open() { return 0; }
  /** Does one unit of work. @return 0 (work), -1 or 8 (idle), 7 (restart), 9 (finished) or 10 (aborted) */
  public int process() { return 9; }
  /** Closes the command. @return 0 */
  public int close() { return 0; }

  /**
    Restarts the command after a RESTART request (state 7, for example when a property that
    open() reads has changed): by default close() then open(); state is still 7 while it runs.
    @return the status of open()
  */
  public int restart()
  {
    close();
    return open();
  }

  /**
    Runs the whole life cycle in the calling thread: open, process until finished, close.
    Messages on the queue are delivered between process() calls.
  */
  public void run()
  {
    runEnter();
    // runSingle also returns -1 for states 4 and -3, so the loop condition is the only way out.
    while (state != 4 && state != -3)
    {
      int status = runSingle();
      // Idle steps sleep so an idle command does not spin: 8 waits 0.1 s and -1 waits pollTime
      // (0.025 s by default).
      if (status == -1 || status == 8)
        Time.sleep(status == 8 ? 0.1 : pollTime);
    }
    runExit();
    checkout();
  }

  /**
    Called before the command starts running: records the running thread, the pipe mode and
    registers pipable commands and macros given an ID in the registry (under their ID, or under
    their name).
  */
  public void runEnter()
  {
    thread = Thread.currentThread();
    if (M == null) return;
    // The pipe mode is read once at start. A command started while pipes are off stays unpiped.
    isPiped = isPipable() && M.pipeMode != Midas.POFF;
    register();
  }

  /**
    Puts a pipable command, or a macro given an ID, in the registry (once), under its ID or else
    under its name. The Shell does this before it starts a command in its own thread, so it is
    found at once.
  */
  void register()
  {
    // The regName check makes a second call a no-op, since the Shell may already have registered
    // the command before runEnter.
    if ((isPipable() || (this instanceof Macro && id.length() > 0)) && regName == null && M != null)
    {
      // Without an ID, the registry is given the command name, or "CMD" when the name is empty.
      if (id.length() > 0) { regName = id; M.registry.put(id, this); }
      else regName = M.registry.putInstance(name.length() > 0 ? name : "CMD", this);
    }
  }

  /**
    Called after the command has run: marks it done (a failed command keeps state -3).
  */
  public void runExit()
  {
    if (state != -3) state = 4;
  }

  /**
    Does a single step of the life cycle: opens a new command, delivers one waiting message or
    processes once, and closes a command that has finished or has been asked to finish.
    Under pipe control, processing waits for PIPE RUN (pipe mode 1 and 3 keep it idle) and
    pipe mode 5 (STOP) finishes it.
    @return 0 if work was done, -1 if idle, 8 if suspended
  */
  public int runSingle()
  {
    try
    {
      // The volatile state is read once, because another thread may change it during this step.
      int st = state;
      if (st == 4 || st == -3) return -1;
      if (st == 0)
      { // open; a command that is done at open (status 9 or 10) closes on the next step
        state = 1;
        int status = open();
        // The state is moved to 2 only if open() left it at 1, so a request made during open() is
        // kept.
        if (status == 9 || status == 10) state = status;
        else if (state == 1) state = 2;
        return 0;
      }
      if (st == 7)
      { // restart (by default close and open again), state stays 7 while it runs
        int status = restart();
        if (status == 9 || status == 10) state = status;
        else if (state == 7) state = 2;
        return 0;
      }
      // Finish, abort and interrupt are checked before messages, so waiting messages cannot delay
      // the close.
      if (st == 9 || st == 10 || getInterrupt())
      {
        doClose();
        return 0;
      }
      if (isPiped && M.pipeMode == Midas.PSTOP)
      {
        doClose();
        return 0;
      }
      // Only one message is handled per step, so requests that arrive in between are still seen.
      if (queue != null && queue.getAvail() > 0)
      {
        Message msg = queue.get();
        // a handler that answers 9 (as for EXIT) finishes the command
        if (msg != null && processMessage(msg) == 9) state = 9;
        return 0;
      }
      // st is updated too, so the pause check below sees the running state.
      if (st == 5 || st == 12) state = st = 2;
      if (st == 6 || st == 11) return -1;
      if (isPiped && (M.pipeMode == Midas.PINIT || M.pipeMode == Midas.PPAUSE)) return -1;
      int status = process();
      if (status == 9 || status == 10) { doClose(); return 0; }
      if (status == 7) { state = 7; return 0; }
      if (status == -1 || status == 8) return status;
      return 0;
    }
    catch (Exception e)
    {
      processException(e);
      // A Macro is not closed here; every other command is, and errors from its close are dropped.
      if (!(this instanceof Macro))
      {
        try { close(); } catch (Exception e2) { }
      }
      state = -3;
      // A failed command leaves the registry at once. The checkout in run() then finds regName
      // null and does nothing.
      unregister();
      return 0;
    }
  }

  /** Removes this command from the registry (if runEnter put it there), under every name it has
      there (REGISTRY COPY gives it more). */
  private void unregister()
  {
    if (regName != null && M != null)
    {
      Table.Iterator ti = M.registry.table.iterator();
      while (ti.getNext()) if (ti.value == this) M.registry.remove(ti.key);
      regName = null;
    }
  }

  private void doClose()
  {
    state = 3;
    close();
    state = 4;
  }

  /**
    Called when the command is done with: removes it from the registry.
  */
  public void checkout()
  {
    unregister();
  }

  /** Sets the macro engine and thread that run this command in pipe mode. */
  public void setCmdProcEngine (Macro engine, Thread thread)
  {
    this.cmdProcEngine = engine;
    this.thread = thread;
  }

  /** @return true when called on the thread that runs this command */
  public boolean thisIsMe()
  {
    // With no thread recorded yet, every caller counts as the command's own thread.
    return thread == null || Thread.currentThread() == thread;
  }

  /** @return true once the command has been asked to stop (interrupt or ABORT) */
  public boolean getInterrupt()
  {
    return interrupt || state == 10;
  }

  /**
    @return true once the command has been asked to restart, finish or abort (or is interrupted,
    or its pipe is stopped), so that a wait (for example on an empty pipe) can give up
  */
  public boolean isStateChanged()
  {
    int st = state;
    return interrupt || st == 7 || st == 9 || st == 10
        || (isPiped && M != null && M.pipeMode == Midas.PSTOP);
  }

  /** @return true if the command can run in a pipe (primitives) */
  public boolean isPipable() { return false; }

  /**
    Requests a state change: 5/12 run, 6/11 pause, 7 restart, 9 finish, 10 abort.
    Other values are stored as given.
    @param state the requested state
  */
  public void setState (int state)
  {
    // The interrupt flag is set even for a command that is already done or failed.
    if (state == 10) interrupt = true;
    // Once a command is done (4) or failed (-3), requests no longer change its state.
    if (this.state == 4 || this.state == -3) return;
    this.state = state;
  }

  /**
    Requests a state change by name: START or RUN (5), STOP or PAUSE (6), RESTART (7),
    FINISH or EXIT (9), ABORT (10).
    @param func the request name
  */
  public void setState (String func)
  {
    String f = func.toUpperCase();
    if (f.equals("START") || f.equals("RUN")) setState(5);
    else if (f.equals("STOP") || f.equals("PAUSE")) setState(6);
    else if (f.equals("RESTART")) setState(7);
    else if (f.equals("FINISH") || f.equals("EXIT")) setState(9);
    else if (f.equals("ABORT")) setState(10);
    else throw new MidasException("Unknown state request: " + func);
  }

  /**
   * Indexed by state value. 8 is SUSPEND, and 11 and 12 are aliases of PAUSE and RUN.
   */
  private static final String[] stateNames = {
    "CHECKIN", "OPEN", "PROCESS", "CLOSE", "DONE", "RUN", "PAUSE", "RESTART", "SUSPEND", "FINISH",
    "ABORT", "PAUSE", "RUN" };

  /** @return the name of the current state (CHECKIN, OPEN, PROCESS, CLOSE, DONE, FAILED, ...) */
  public String getState()
  {
    int st = state;
    if (st == -3) return "FAILED";
    if (st >= 0 && st < stateNames.length) return stateNames[st];
    return Integer.toString(st);
  }

  /** @return the status of the command (its state name) */
  public String getStatus() { return getState(); }

  /**
    Handles a message sent to this command. The default handles the control messages
    EXIT/FINISH, ABORT, PAUSE/STOP, RUN/START and RESTART; any other message goes on to the
    queue this command reads ({@link #MQ}) when that is not its own (an Intrinsic at the shell
    or in a macro), so a reply to MESSAGE reaches MESSAGE GET.
    @param msg the message
    @return 0 if handled, -1 if not
  */
  public int processMessage (Message msg)
  {
    String n = (msg == null || msg.name == null) ? "" : msg.name.toUpperCase();
    // Names are matched in any case. A null message or name counts as an unknown message.
    if (n.equals("EXIT") || n.equals("FINISH")) setState(9);
    else if (n.equals("ABORT")) setState(10);
    else if (n.equals("PAUSE") || n.equals("STOP")) setState(6);
    else if (n.equals("RUN") || n.equals("START")) setState(5);
    else if (n.equals("RESTART")) setState(7);
    else if (MQ != null && MQ != queue) MQ.put(msg);
    else return -1;
    return 0;
  }

  /**
    Handles an exception from the life cycle. Under a macro the error goes to the macro as an
    ERROR message (so its traps can catch it); otherwise it is reported on the terminal.
    @param e the exception
  */
  public void processException (Exception e)
  {
    if (M == null) { e.printStackTrace(); return; }
    Macro macro = M.macro;
    // The macro check keeps a macro from sending its own error back to itself.
    if (macro != null && macro != this)
    {
      Message msg = new Message("ERROR", 0, e, macro, this);
      // On the macro's own thread the message is handled at once; otherwise it is queued for that
      // thread.
      if (macro.thisIsMe()) macro.processMessage(msg);
      else macro.queue.put(msg);
    }
    else
      M.printStackTrace(e);
  }

  /**
    Echoes the command as the VERIFY settings ask: its line (Commands) and its switches
    (Switches).
  */
  public void verify()
  {
    if (M == null || args == null) return;
    if (M.verify(Verify.COMMANDS)) M.println("VERIFY: " + args.getRaw());
    if (M.verify(Verify.SWITCHES))
    {
      for (String sw : args.getAllSwitchNames())
        M.println("VERIFY:   " + sw + "=" + args.getRaw(sw));
    }
  }

  /** @return the handler that messages from this command go to (from /MSGID, or as set) */
  public synchronized MessageHandler getMessageHandler()
  {
    // The handler is looked up lazily and cached once found. A failed lookup is retried on the
    // next call.
    if (messageHandler == null && msgID != null && msgID.length() > 0 && M != null)
      messageHandler = M.registry.getMessageHandler(getMsgID());
    return messageHandler;
  }

  /** Sets the handler that messages from this command go to. */
  public synchronized void setMessageHandler (MessageHandler mh)
  {
    messageHandler = mh;
    // msgID follows the handler. A handler without an ID is named "<unknown>", which is never
    // looked up because the handler is already cached.
    if (mh == null) msgID = null;
    else if (mh instanceof IDable) msgID = ((IDable)mh).getID();
    else msgID = "<unknown>";
  }

  /** @return the registry name of the message handler (from /MSGID), "" if none */
  public synchronized String getMsgID()
  {
    return msgID == null ? "" : msgID;
  }

  /**
    Sends a message to this command's message handler (see /MSGID).
    @return 0 on success, -1 if there is no handler
  */
  public int sendMessage (String name, int info, Object data)
  {
    MessageHandler mh = getMessageHandler();
    if (mh == null) return -1;
    return queue.put(new Message(name, info, data), mh, this);
  }

  /**
    Sends a message to this command's message handler (see /MSGID); the message is from this
    command unless it names a sender.
    @return 0 on success, -1 if there is no handler
  */
  public int sendMessage (Message msg)
  {
    MessageHandler mh = getMessageHandler();
    if (mh == null) return -1;
    // When a message is forwarded, its original sender is kept.
    return queue.put(msg, mh, (msg.from != null) ? msg.from : this);
  }

  @Override
  public String getID() { return id; }

  /** Sets the identifier of this command. */
  public void setID (String id) { this.id = (id == null) ? "" : id; }

  /** @return the command name */
  public String getName() { return name; }

  @Override
  public Midas getMidas() { return M; }

  @Override
  public String toString()
  {
    return name + (id.length() > 0 ? " ID=" + id : "") + " state=" + getState();
  }
}
