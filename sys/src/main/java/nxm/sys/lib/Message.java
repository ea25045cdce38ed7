/*
 * Carries one message between handlers: a name, an integer info code, a payload object, a sender,
 * a recipient and a qualifier object. Its prev/next links are rewritten by MessageQueue to thread
 * the message into a doubly linked queue. The fields are public and are also reachable through
 * uppercase string keys via getKey and setKey for Keyable callers. toString renders a chosen
 * subset of fields, picked by the bit mask constants below, always in the fixed order of the keys
 * array.
 */
package nxm.sys.lib;

import nxm.sys.inc.IDable;
import nxm.sys.inc.Keyable;

/**
 * Message Class <p>
 */

public class Message implements Keyable {

  public String name;

  public int info;

  public Object data;

  public Object from;

  public Object to;

  public Object quals;

  /**
   * Owned by whatever MessageQueue holds the message; its put and remove rewrite both links, so
   * one message should not sit in two queues at once.
   */
  public Message next;
  public Message prev;

  public enum XmMsgType {
    NEXTMIDAS,
    CONFIGURED,
    UNCONFIGURED,
    AUTO;
  }
  /**
   * Defaults to NEXTMIDAS; constructors that pass a null type keep this default.
   */
  private XmMsgType xmMsgType = XmMsgType.NEXTMIDAS;

  public static final String propertyList = "Name,Info,Data,From,To";

  /** Message toString() mask value: Name. */
  public static final int NAME = 1;
  /** Message toString() mask value: Info. */
  public static final int INFO = 2;
  /** Message toString() mask value: Data. */
  public static final int DATA = 4;
  /** Message toString() mask value: From. */
  public static final int FROM = 8;
  /** Message toString() mask value: To. */
  public static final int TO = 16;
  /** Message toString() mask value: FromID. */
  public static final int FID = 32;
  /** Message toString() mask value: ToID. */
  public static final int TID = 64;
  /** Message toString() mask value: Quals. */
  public static final int QUALS = 128;

  // Default toString Mask and String
  private static int defToStringMask = 231;
  /**
   * 231 is 1+2+4+32+64+128, so the default shows NAME, INFO, DATA, FID, TID and QUALS but not the
   * raw FROM and TO objects.
   */
  private static String defToStringStr =
    Parser.mask2s(Message.stringList,defToStringMask).toUpperCase();

  public final static String stringList = "Name,Info,Data,From,To,FID,TID,Quals";
  /**
   * Sets the output order of toString and the key set returned by getKeys; unlike stringList it
   * lists DATA before INFO.
   */
  private static String[] keys = { "NAME", "DATA", "INFO", "TO", "FROM", "TID", "FID", "QUALS" };


  /**
   * Constructor For Message with No To, From or Quals.
   *
   * @param     name      Message Name
   */

  public Message(String name, int info, Object data) {
    this(name, info, data, null, null, null, null);
  }

  public Message(String name, int info, Object data, XmMsgType xmMsgType) {
    this(name, info, data, null, null, null, xmMsgType);
  }

  /**
   * Constructor For Message with Quals, but No To or From.
   *
   * @param     name      Message Name
   * @param     quals     Message Qualifier Block
   */

  public Message(String name, int info, Object data, Object quals) {
    this(name, info, data, null, null, quals, null);
  }

  /**
   * In this argument order, to comes before from.
   */
  public Message(String name, int info, Object data, Object to, Object from) {
    this(name, info, data, to, from, null, null);
  }

  public Message(String name, int info, Object data, Object to, Object from, Object quals) {
    this(name, info, data, to, from, quals, null);
  }

  public Message(String name, int info, Object data, Object to, Object from, Object quals, XmMsgType xmMsgType) {
    this.name = name;
    this.info = info;
    this.data = data;
    this.to = to;
    this.from = from;
    this.quals = quals;
    if (xmMsgType != null) {
      this.xmMsgType = xmMsgType;
    }
  }

  /**
   * Calls toString on the payload, so a message with null data cannot be rendered this way.
   */
  public String getS() {
    return getData().toString();
  }

  public String getName() { return name; }

  public int getInfo() { return info; }

  public Object getData() { return data; }

  public Object getFrom() { return from; }

  public Object getTo() { return to; }

  public Object getQuals() { return quals; }

  public String getFromID() { return getID(from); }

  public String getToID() { return getID(to); }

  public void setName(String value) { name = value; }

  public void setInfo(int value) { info = value; }

  public void setData(Object value) { data = value; }

  public void setFrom(Object value) { from = value; }

  public void setTo(Object value) { to = value; }

  public void setQuals(Object value) { quals = value; }

  /**
   * To String Value.
   */

  public String toString() {
    // Combines "-DATA" with the default mask 231 through Parser.mask.
    return toString("-DATA");
  }

  public String toString(String list) {
    return toString(Parser.mask(stringList,list,defToStringMask));
  }

  public String toString(int mask) {
    // The mask is turned back into a comma list and each key is found by substring search, so
    // output follows the keys order; for mask 3 (NAME|INFO) the loop emits NAME first and then
    // INFO.
    String list = Parser.mask2s(stringList,mask).toUpperCase();
    StringBuilder str = new StringBuilder();
    str.append("Message:");
    for (int index=0; index<keys.length; index++) {
      String key = keys[index];
      if (list.indexOf(key)>=0) {
        str.append(" "+keys[index]+"="+getKey(key));
      }
    }
    return str.toString();
  }

  /**
   * Get Keys.
   */

  public String[] getKeys() {
    // Returns the shared static array itself, so a caller that alters it changes the keys for
    // every message.
    return keys;
  }

  /**
   * Get Key Value.
   */

  public Object getKey(String key) {
    // Unknown keys give null, INFO comes back boxed as an Integer, and FID and TID are derived
    // from the from and to objects.
    Object value = null;
    if (key.equals("NAME"))
      value = getName();
    else if (key.equals("FID"))
      value = getFromID();
    else if (key.equals("DATA"))
      value = getData();
    else if (key.equals("TID"))
      value = getToID();
    else if (key.equals("INFO"))
      value = getInfo();
    else if (key.equals("TO"))
      value = getTo();
    else if (key.equals("FROM"))
      value = getFrom();
    else if (key.equals("QUALS"))
      value = getQuals();
    return value;
  }

  /**
   * Set Key Value.
   */

  public Object setKey(String key, Object value) {
    // FID and TID cannot be set: they and any unknown key return null and change nothing.
    // Otherwise the value passed in is returned, not the converted one.
    if (key.equals("NAME"))
      setName(Convert.o2s(value));
    else if (key.equals("INFO"))
      setInfo(Convert.o2l(value));
    else if (key.equals("DATA"))
      setData(value);
    else if (key.equals("TO"))
      setTo(value);
    else if (key.equals("FROM"))
      setFrom(value);
    else if (key.equals("QUALS"))
      setQuals(value);
    else return null;
    return value;
  }

  /**
   * Return Message Object ID, or "NOID" if the object has none.
   */
  @Deprecated
  public String getID(Object obj) {
    // null fails instanceof, so a missing sender or recipient also yields "NOID".
    if (obj instanceof IDable)
      return ((IDable)obj).getID();
    else return "NOID";
  }

  public void setXmMessageType(XmMsgType xmt) {
    this.xmMsgType = xmt;
  }

  public XmMsgType getXmMessageType() {
    return this.xmMsgType;
  }


}
