/*
 * Wraps a Runnable, often a Command, in a Thread whose name is given, built from the command's
 * name and id, or numbered from a process-wide counter, and whose run simply delegates to the
 * wrapped Runnable.
 */
package nxm.sys.lib;

public class MidasThread extends java.lang.Thread implements java.lang.Runnable {

  private static final java.util.concurrent.atomic.AtomicInteger threadCounter = new java.util.concurrent.atomic.AtomicInteger();
  
  public static int nextThreadNum() {
    return(threadCounter.incrementAndGet());
  }

  private Midas M;
  private Runnable obj;
  
  public MidasThread() { super(); }

  public MidasThread(Midas M, java.lang.Runnable obj) {
    this(M, obj, null);
  }

  public MidasThread(Midas M, Runnable obj, String name) {
    // With no name, the next counter value is used: if the counter stood at 2, the thread is named
    // MidasThread-3.
    super(name == null ? "MidasThread-"+nextThreadNum() : name);
    this.obj = obj;
    this.M = M;
  }

  public MidasThread(Midas M, Command cmd) {
    // A command named X with an empty id gives the name X, and with id 5 gives X-5.
    this(M, cmd, cmd == null ? null : cmd.name+(cmd.id.length() > 0 ? "-"+cmd.id : ""));
  }
  
  @Override
  public void run() {
    if (M == null) {}

    obj.run();
  }
}
