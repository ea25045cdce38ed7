package nxm.sys.lib;

import nxm.sys.inc.MessageHandler;

/**
 * Message Queue <p>
 *
 * A message queue class. Includes the queue owner and a message count.
 * Maitains a double link to permit multiple gets.
 */

public class MessageQueue implements MessageHandler {

  public Midas M = null;
  public Object owner = null;

  private Message first;
  private Message last;
  private Message lastOut;
  private int total;
  /**
   * total counts every put since the last clear; avail is the number of messages currently linked.
   */
  private int avail;

  public static final int 
		NEXT = 0x01, 	// Get only next message
		LAST = 0x02,	// Get Last Message
		PEEK = 0x04, 	// Do Not Remove Messages
		KEEP = 0x08, 	// Keep Retrieved Messages
		NAME = 0x10, 	// Qualify by Message Name
		FROM = 0x20, 	// Qualify by FromID
		PASS = 0x40; 	// Return Match as last_out

/**
 * Constructor.
 *
 * @param      owner     The Queue Owner (link back)
 *
 */

  public MessageQueue(Object owner) {
    this(null,owner);
  }

/**
 * Constructor.
 *
 * @param      M         Midas Object (So messages can be forwarded)
 * @param      owner     The Queue Owner (link back)
 *
 */

  public MessageQueue(Midas M, Object owner) {
    this.M = M;
    this.owner = owner;
    // Does not reset lastOut.
    clear(); 
  }

/**
 * Clear -- Clear the messace queue
 *
 */

  public void clear() { 
    first = null; 
    last = null; 
    total = 0; 
    avail = 0; 
  }

/**
 * Put -- Send a Message to a destination.
 *
 * @param      message   Message to send
 * @param      to        Destination of the message
 *
 * @return     0 on success, -1 for a bad destination
 *
 */

  public int put(Message message, Object to) { 
    return put(message, to, owner); 
  }

  public int put(String name, int info) {
    // Addressed from and to the owner, but placed directly on this queue.
    return put(new Message(name,info,new Object(),owner,owner));
  }

  public int put(String name, int info, Object data) {
    return put(new Message(name,info,data,owner,owner));
  }

  public int put(String name, int info, Object data, Object to) {
    return put(new Message(name,info,data),to,owner);
  }

  public int put(String name, int info, Object data, Object to, Object from) {
    return put(new Message(name,info,data),to,from);
  }

  public int put(String name, int info, Object data, Object to, Object from, Object quals) {
    return put(new Message(name,info,data,quals),to,from);
  }

  public int put(Message message, Object to, Object from) {
    message.to = to;
    message.from = from;
    // String addresses are resolved only when M is set; otherwise they fall through to the
    // bad-address branch.
    if (to instanceof String && M!=null) {
      to = M.registry.getMessageHandler((String)to);
      message.to = to;
    }
    // The owner test comes first, so a message for the owner lands on this queue even when the
    // owner is itself a Command or MessageHandler. Commands are matched before MessageHandler so
    // they get their queue rather than processMessage.
    if (to == owner)
      put(message);
    else if (to instanceof Command)
      ((Command)to).queue.put(message);
    else if (to instanceof MessageQueue)
      ((MessageQueue)to).put(message);
    else if (to instanceof MessageHandler)
      ((MessageHandler)to).processMessage(message);
    else {
      if (M!=null) M.warning("Bad MessageQueue To Address: "+to+" From: "+from);
      else Shell.warning("Bad MessageQueue To Address: "+to+" From: "+from);
      return -1;
    }
    return 0;
  }

/**
 * processMessage -- Put on Message Queue & Return Status.
 *
 * @param      msg       Message to put on queue
 *
 * @return     Queue Size
 *
 */

  public int processMessage(Message msg) { 
    return put(msg);
  }

/**
 * Put -- Put a Message on Queue.
 *
 * @param      message   Message to put on queue
 *
 * @return     Queue Size
 *
 */

  public synchronized int put(Message message) { 
    // Returns the new queue size.
    total++;
    message.prev = last; 
    message.next = null; 
    if (last!=null) last.next = message; 
    last = message; 
    if (first==null) first = last; 
    return ++avail; 
  }

/**
 * Get -- Get a Message from Queue (First).
 *
 * @return     Message
 *
 */

  public synchronized Message get() {
    if (first==null) return null;
    Message msg = first;
    first = first.next; 
    if (first==null) last = null;
    else first.prev = null;
    avail--;
    lastOut = msg;
    return msg;
  }

  // Get a Message matching the flags, retrying until the timeout runs out
  public Message get(int flags, Message msgt, int timeout) {
    Message msgk = null;
    do {
      // Find Message in Queue
      synchronized (this) {
      for (Message msg=first; msg!=null; msg=msg.next) {
        if ((flags&NAME)==0 || msg.name.equals(msgt.name))
          if ((flags&FROM)==0 || msg.from==msgt.from) {
            msgk = msg;
            // remove leaves msg.next intact, which lets the loop step past a removed message.
            if ((flags&PEEK)==0) remove(msg);
            if ((flags&LAST)==0) return msg;
          }
      }
      }
      // Retry Logic - if not found
      if (timeout!=0) Time.sleep(.01);
      if (timeout>0) timeout = Math.max(0,timeout-10);
    } while (timeout!=0);

    // Use passed message if all else fails
    if (msgk==null && (flags&PASS)!=0) msgk = msgt;
    // Set even when nothing was found.
    lastOut = msgk;
    return msgk;
  }

  // Remove Messages by Name from Queue
  public synchronized int remove(String name) {
    int count = 0;
    for (Message msg=first; msg!=null; msg=msg.next) {
      if (msg.name.equals(name)) {
        // Iteration continues because remove keeps msg.next.
        remove(msg);  
        count++;
      }
    }
    return count;
  }

  // Remove Message from Queue
  public synchronized void remove(Message msg) {
    if (msg.prev!=null) msg.prev.next = msg.next;
    if (msg.next!=null) msg.next.prev = msg.prev;
    if (msg==first) first=msg.next;
    if (msg==last) last=msg.prev;
    // msg must currently be linked in this queue; avail is decremented unconditionally.
    avail--;
  }

  // Remove Matching Messages and Retrun Last
  public synchronized Message prune(Message match) {
    // Removes only the leading run of matching messages and stops at the first non-match. Returns
    // the last one removed, or the argument if none matched.
    if (match == null) return null;
    for (Message msg=first; msg!=null; msg=msg.next) 
      if (msg.name.equals(match.name) && msg.from==match.from) {
        match = msg; 
        remove(msg);  
      } else break;
    return match;
  }

  // Replace Matching Message in Queue and Return the Old One
  public synchronized Message replace(Message message) {
    if (message == null) return null;
    Message msg = null;
    for (msg=first; msg!=null; msg=msg.next) {
      // From is compared by identity. Only the first match is swapped and avail is unchanged;
      // returns the replaced message, or null if none matched.
      if (message.name.equals(msg.name) && message.from==msg.from) {
        // Replace With New Message
        if (msg.prev!=null) msg.prev.next = message;
        if (msg.next!=null) msg.next.prev = message;
        if (msg==first) first=message;
        if (msg==last) last=message;
        message.prev = msg.prev;
        message.next = msg.next;
        break;
      }
    }
    return msg;
  }

/**
 * Avail -- Get Queue Size.
 *
 * @return     Queue Size
 *
 */

  public int avail() { 
    return avail;
  }

  public int getAvail() { 
    return avail;
  }

/**
 * LastOut -- Get Last Message Retrieved.
 *
 * @return     Last Message Retrieved
 *
 */

  public Message getLastOut() { 
    return lastOut;
  }

/**
 * Total -- Get Queue Total Processed Messages.
 *
 * @return     Total Messages
 *
 */

  public int getTotal() { 
    return total;
  }

/**
 * To String.
 *
 * @return     Queue Size and Total
 */

  public String toString() {
    return "Message Queue:  Avail="+avail+" Total="+total;
  }

}
