/*
 * Exercises MessageQueue and Registry: selective gets with the NAME, FROM, PEEK, LAST and PASS
 * flags, prune and replace of matching messages, handler look-up through a child, its parent and
 * the static global registry, numbering of instance names, a shell round trip of a reply, and a
 * message moved from one queue to another. Queues are built with a null context except in the
 * registry test, where each queue is given its Midas. The info field numbers the messages, so each
 * assert can tell which message a call returned.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The rules of message queues and registry names: matching gets, pruning, replacing, instance
 * names and GLOBAL./PARENT. addresses.
 */
public class MessagingTest {

  @Test
  public void queueGetsByNameAndSenderAndPeeks() {
    MessageQueue q = new MessageQueue(null, "owner");
    Object a = "A", b = "B";
    // The queue holds X from a, then Y from b, then X from b.
    q.put(new Message("X", 1, null), "owner", a);
    q.put(new Message("Y", 2, null), "owner", b);
    q.put(new Message("X", 3, null), "owner", b);
    Message t = new Message("X", 0, null);
    t.from = b;
    // NAME and FROM together match only X from b, which has info 3; PEEK returns it without
    // removing it, so avail stays 3.
    assertEquals(3, q.get(MessageQueue.NAME | MessageQueue.FROM | MessageQueue.PEEK, t, 0).info);
    assertEquals(3, q.avail());
    // NAME alone matches the first X, info 1, whatever its sender, and removes it.
    assertEquals(1, q.get(MessageQueue.NAME, t, 0).info);
    assertEquals(2, q.avail());
    // LAST picks the newest match, X with info 3, and leaves only Y.
    assertEquals(3, q.get(MessageQueue.NAME | MessageQueue.LAST, t, 0).info);
    assertEquals(1, q.avail());
    Message none = new Message("Z", 0, null);
    assertNull(q.get(MessageQueue.NAME, none, 0));
    // With PASS, a failed match returns the template itself instead of null.
    assertSame(none, q.get(MessageQueue.NAME | MessageQueue.PASS, none, 0));
  }

  @Test
  public void pruneAndReplace() {
    MessageQueue q = new MessageQueue(null, "owner");
    Object s = "S";
    // The queue becomes TICK 1, 2 and 3, then OTHER 9, then TICK 4, all from s.
    for (int i = 1; i <= 3; i++) q.put(new Message("TICK", i, null), "owner", s);
    q.put(new Message("OTHER", 9, null), "owner", s);
    q.put(new Message("TICK", 4, null), "owner", s);
    Message m = new Message("TICK", 0, null);
    m.from = s;
    // The run stops at OTHER: TICK 1 to 3 go, 3 is returned, and OTHER and TICK 4 stay.
    assertEquals("the leading run of matches goes, the last of it is returned", 3, q.prune(m).info);
    assertEquals(2, q.avail());
    Message r = new Message("TICK", 5, null);
    r.from = s;
    // replace returns the queued TICK 4 and puts r, with info 5, in its place, so the order stays
    // OTHER and then TICK.
    assertEquals(4, q.replace(r).info);
    assertEquals(9, q.get().info);
    assertEquals(5, q.get().info);
  }

  @Test
  public void registryNamesAndAddresses() {
    Midas parent = new Midas();
    // Each registry gets a fresh Table before any put.
    parent.registry.table = new Table();
    // The asserts below expect the PARENT. prefix of the child's registry to reach the parent's
    // registry.
    Midas child = parent.cloneOf();
    child.registry.table = new Table();
    MessageQueue inParent = new MessageQueue(parent, null);
    MessageQueue inChild = new MessageQueue(child, null);
    MessageQueue global = new MessageQueue(null, null);
    parent.registry.put("H", inParent);
    child.registry.put("H", inChild);
    child.registry.put("MAIN", child);
    // Registry.stable is static and shared by every test, so GH is removed again at the end.
    Registry.stable.put("GH", global);
    assertSame(inChild, child.registry.getMessageHandler("H"));
    assertSame(inParent, child.registry.getMessageHandler("PARENT.H"));
    assertSame(global, child.registry.getMessageHandler("GLOBAL.GH"));
    // putInstance returns the name it used: the first X keeps its name and the later ones get X_0
    // and X_1.
    assertEquals("X", child.registry.putInstance("X", "1"));
    assertEquals("X_0", child.registry.putInstance("X", "2"));
    assertEquals("X_1", child.registry.putInstance("X", "3"));
    assertSame(child, child.registry.get("1"));
    Registry.stable.remove("GH");
  }

  @Test
  public void replyAtTheShellReachesMessageGet() {
    NeXtMidas nm = new NeXtMidas();
    // MESSAGE_ECHO runs in the background under the id ME; the pauses give it time to start and to
    // answer, and its reply with info 7 is expected in result M2.
    nm.runCommand("MESSAGE_ECHO/BG/ID=ME INFO=7 WAIT=3");
    nm.runCommand("PAUSE 0.3");
    nm.runCommand("MESSAGE SEND M ME MSG_TEST 1");
    nm.runCommand("PAUSE 0.3");
    nm.runCommand("MESSAGE GETW M2 /WAIT=2");
    assertEquals(7, ((Message)nm.getMidasContext().results.get("M2")).info);
    nm.runCommand("MESSAGE SEND M ME EXIT");
  }

  @Test
  public void messageTakenAndForwardedKeepsItsNewQueue() {
    MessageQueue q = new MessageQueue(null, "owner"), next = new MessageQueue(null, "next");
    q.put(new Message("A", 1, null));
    q.put(new Message("B", 2, null));
    q.put(new Message("C", 3, null));
    // A is taken from q and put on next, and then B is removed from q by name; the asserts check
    // that next still yields A and then D, and that q still yields C.
    next.put(q.get());                                   // A goes on to the next queue
    next.put(new Message("D", 4, null));
    assertEquals(2, q.get(MessageQueue.NAME, new Message("B", 0, null), 0).info);
    assertEquals(1, next.get().info);
    assertEquals("removing B from the first queue leaves the next queue alone", 4, next.get().info);
    assertEquals(3, q.get().info);
  }
}
