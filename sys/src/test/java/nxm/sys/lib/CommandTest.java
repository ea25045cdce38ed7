/*
 * Drives Primitive subclasses through their life cycle, either with run() or by hand with
 * runEnter, repeated runSingle steps, runExit and checkout. Each test checks state numbers, the
 * context's registry, the message queue, pipe mode and error reporting. Counter records each
 * callback in calls, so the order of open, process, close and message handling can be compared as
 * one string. The last test runs a macro holding a pipe through a full shell.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The life cycle of a command: open/process/close, state requests, messages, errors and pipe
 * control.
 */
public class CommandTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A primitive that counts its calls and stops after a number of process calls. */
  static class Counter extends Primitive {
    /**
     * Callback names in the order they were called.
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Process calls still allowed; open takes it from COUNT, which the table defaults to 3.
     */
    int todoCalls;
    Thread msgThread;
    /**
     * When set, process throws it before counting, which is how the failure test makes the command
     * fail.
     */
    RuntimeException failIn;

    @Override public int open() { calls.add("open"); todoCalls = MA.getL("COUNT", 3); return 0; }
    @Override public int process() {
      calls.add("process");
      if (failIn != null) throw failIn;
      // Pre-decrement: with COUNT 2, the first call leaves 1 and returns 0 (go on), and the second
      // leaves 0 and returns 9 (done). So COUNT n gives n process calls for any n of at least 1.
      return (--todoCalls > 0) ? 0 : 9;
    }
    @Override public int close() { calls.add("close"); return 0; }
    /**
     * Only HELLO is handled here, and the handling thread is recorded. Every other message, FINISH
     * included, goes to Primitive's default handling.
     */
    @Override public int processMessage(Message msg) {
      if (msg.name.equals("HELLO")) { msgThread = Thread.currentThread(); calls.add("msg"); return 0; }
      return super.processMessage(msg);
    }
  }

  /**
   * checkin puts the command in M.registry under its /ID, or under the command name when no /ID is
   * given.
   */
  private static Counter counter(Midas M, String line) {
    Counter c = new Counter();
    c.setArgs(new Args(M, line, "COUNTER", "SYS", 'P', "1", new String[] {"COUNT=3"}));
    c.checkin(M);
    return c;
  }

  @Test
  public void runGoesThroughTheLifeCycle() {
    Midas M = new Midas();
    Counter c = counter(M, "COUNTER 2 /ID=C1");
    assertEquals("C1", c.getID());
    c.run();
    assertEquals("[open, process, process, close]", c.calls.toString());
    // State 4 marks the finished command, and run has already taken it out of the registry.
    assertEquals(4, c.state);
    assertNull("a finished command leaves the registry", M.registry.get("C1"));
  }

  @Test
  public void stateRequestsAndMessages() {
    Midas M = new Midas();
    Counter c = counter(M, "COUNTER 1000");
    c.runEnter();
    assertSame(c, M.registry.get("COUNTER"));
    // After the open step, runSingle returns 0 and the state is 2.
    assertEquals(0, c.runSingle());                 // open
    assertEquals(2, c.state);
    // a message sent from another object lands on the queue and is handled by the command
    M.queue.put("HELLO", 0, null, c, null);
    assertEquals(1, c.queue.getAvail());
    c.runSingle();
    assertSame(Thread.currentThread(), c.msgThread);
    c.setState("PAUSE");
    assertEquals(-1, c.runSingle());                // paused: no process call
    c.setState("RUN");
    c.runSingle();
    assertEquals("process", c.calls.get(c.calls.size() - 1));
    // Setting state 7 leaves a pending change; the next step closes and reopens the command, then
    // clears the flag.
    c.setState(7);                                   // restart: close and open again
    assertTrue(c.isStateChanged());
    c.runSingle();
    assertEquals("[close, open]", c.calls.subList(c.calls.size() - 2, c.calls.size()).toString());
    assertFalse(c.isStateChanged());
    // It takes two steps: the first handles FINISH, and the second runs close and reaches state 4.
    c.queue.put("FINISH", 0, null, c, null);         // the default handling of FINISH
    c.runSingle();
    c.runSingle();
    assertEquals(4, c.state);
    assertEquals("close", c.calls.get(c.calls.size() - 1));
    // runExit comes before checkout, and only checkout removes the entry from the registry.
    c.runExit();
    c.checkout();
    assertNull(M.registry.get("COUNTER"));
  }

  @Test
  public void pipeModeHoldsPipedCommands() {
    Midas M = new Midas();
    // Pipe mode is set before runEnter so that the command marks itself as piped.
    M.pipeMode = Midas.PINIT;
    Counter c = counter(M, "COUNTER 5");
    c.runEnter();
    assertTrue(c.isPiped);
    c.runSingle();                                   // opened at PIPE INIT
    assertEquals(-1, c.runSingle());                 // but not processed before PIPE RUN
    assertEquals("[open]", c.calls.toString());
    M.pipeMode = Midas.PRUN;
    assertEquals(0, c.runSingle());
    // PSTOP raises a state change on a piped command; the next step closes it.
    M.pipeMode = Midas.PSTOP;
    assertTrue(c.isStateChanged());
    c.runSingle();
    assertEquals(4, c.state);
    c.checkout();
  }

  @Test
  public void anExceptionFailsTheCommandAndIsReported() {
    Midas M = new Midas();
    Counter c = counter(M, "COUNTER 5");
    c.failIn = new MidasException("boom");
    // run catches the exception thrown by process, sets state -3 (FAILED) and still calls close.
    // The exception text ends up in M.lastMessageString.
    c.run();
    assertEquals(-3, c.state);
    assertEquals("FAILED", c.getState());
    assertEquals("close", c.calls.get(c.calls.size() - 1));
    assertTrue(M.lastMessageString, M.lastMessageString.contains("boom"));
  }

  @Test
  public void progressFeedShowsHowFarTheInputIs() throws IOException {
    Midas M = new Midas();
    String path = new File(tmp.getRoot(), "prog.tmp").getPath();
    DataFile out = new DataFile(M, path, "1000", "SF", BaseFile.OUTPUT);
    out.open();
    // Writes 10 float samples; seeking to sample 5 puts the input at 5 of 10, which the status
    // shows as 50%.
    out.write(new Data(new float[10]));
    out.close();
    DataFile in = new DataFile(M, path);
    in.open();
    in.seek(5.0);
    Counter c = counter(M, "COUNTER 1");
    c.setProgressFeed(in, "reading");
    assertEquals("CHECKIN reading 50%", c.getStatus());
    in.close();
    // Once the feed's file is closed, the status shows only the state name.
    assertEquals("CHECKIN", c.getStatus());
  }

  /** A command that is done at open. */
  static class DoneAtOpen extends Primitive {
    int closes;
    /**
     * Returns the same end code 9 that Counter's process uses.
     */
    @Override public int open() { return 9; }
    @Override public int close() { closes++; return 0; }
  }

  @Test
  public void aCommandDoneAtOpenClosesOnTheNextStep() {
    Midas M = new Midas();
    DoneAtOpen d = new DoneAtOpen();
    d.setArgs(new Args(M, "DONE /ID=D1", "DONE", "SYS", 'P', "0", null));
    d.checkin(M);
    d.runEnter();
    // After the first step the state is 9, but close has not run and the command is still
    // registered. Close runs on the second step, which moves it to state 4.
    d.runSingle();
    assertEquals(9, d.state);
    assertEquals(0, d.closes);
    assertSame(d, M.registry.get("D1"));
    d.runSingle();
    assertEquals(4, d.state);
    assertEquals(1, d.closes);
    d.checkout();
    assertNull(M.registry.get("D1"));
  }

  /**
   * The timeout stops the test if the pipe never ends. After the macro, MSGSENDER's output must
   * have appeared and ECHO1 must be gone from the registry.
   */
  @Test(timeout = 60000)
  public void macroWithAPipeOfPrimitivesRunsToItsEnd() throws IOException {
    File mm = tmp.newFile("pipes.mm");
    ShellStartTest.write(mm, "startmacro\n"
        + "  pipe on\n"
        + "    message_echo 1 0 5 /id=echo1\n"
        + "    msgsender nosuchfile\n"
        + "  pipe off\n"
        + "endmacro\n");
    NeXtMidas nm = new NeXtMidas("-aux.home=" + tmp.getRoot().getPath());
    String out = ShellStartTest.output(nm, "%pipes /MFN=" + mm.getPath());
    assertTrue(out, out.contains("[MSGSENDER]"));
    assertNull("the pipe's commands have left the registry", nm.getMidasContext().registry.get("ECHO1"));
  }
}
