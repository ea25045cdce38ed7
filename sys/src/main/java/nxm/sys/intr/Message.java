/*
 * Implements a MESSAGE command whose upper-cased FUNC argument selects an operation on message
 * queues: send, get, pass, prune, sync, query or replace. Sending gets or builds a message through
 * getMessage and resolves the target by registry id or results-table object. It then either calls
 * the handler directly or puts the message on the queue, and for synchronous sends polls the
 * target command's queue until it drains. The static block looks up the rmif and plot primitive
 * classes by reflection; when they cannot be loaded the fields stay null and send skips those
 * special cases.
 */
package nxm.sys.intr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

public class Message extends Intrinsic {

    /**
     * Stays null when the class cannot be loaded, so every use checks for null before calling
     * isInstance.
     */
    private static Class<?> rmifPrimClass = null;
    private static Class<?> plotPrimClass = null;

    /**
     * Looked up with the parameter list (plot, Message, boolean) and invoked statically with a
     * null receiver.
     */
    static private Method plotStaticProcessMessage = null;

    static {
	
	// A failed lookup stops the block, so only the fields assigned before that failure hold
	// values.
	try {
	    rmifPrimClass = Class.forName("nxm.sys.prim.rmif");
	    plotPrimClass = Class.forName("nxm.sys.prim.plot");
	    plotStaticProcessMessage = plotPrimClass.getDeclaredMethod("processMessage",
							   new Class[]{plotPrimClass, 
								       nxm.sys.lib.Message.class,
								       boolean.class});
	} catch (Exception ex) {
	    Shell.getMidasContext().info("intr.Message seems to be operating in LIBNXM mode without Primitives");
	}
    }


    @Override
    public int process() {

        String func = MA.getU  ("FUNC");

	// the sender is the running macro, or this intrinsic if there is none
	Object from = M.macro != null ? M.macro : this;

        if (func.startsWith("SEND")) {
	    // The search starts at index 4 so that letters in "SEND" itself are not counted; for
	    // example "SENDWX" gives sync and direct both true.
	    boolean sync   = func.indexOf('W', 4) > 0;
	    boolean direct = func.indexOf('X', 4) > 0;
	    boolean replace = func.indexOf('R', 4) > 0; 

	    // only a message replaced in the queue is stored back in the results table
	    nxm.sys.lib.Message  msgt = send (sync, direct, replace, from); 
	    if (msgt != null) {
		MR.put (MA.getU("MSG"), msgt);
	    }

	} else if (func.equals("GET")) {
	    
            // A plain GET takes the next message without filtering or waiting.
            nxm.sys.lib.Message msg = MQ.get();
	    MR.put (MA.getU("MSG"), msg);

        } else if (func.startsWith("GET")) {
            
	    // optionally filter on message name and sender, and wait for a message
	    int flags=0, timeout=0;
	    // The template serves both as the filter passed to MQ.get and as the stored result when
	    // nothing is returned.
	    nxm.sys.lib.Message msg, msgt = new nxm.sys.lib.Message("NULL", 0, null);

            if (func.indexOf('N') > 0) {
                msgt.name   = MA.getS("NAME");
		flags |= 0x10;
	    }
            if (func.indexOf('F') > 0) {
                msgt.from    = M.registry.get(MA.getS("FROM"));
		flags |= 0x20;
            }
	    if (func.indexOf('W') > 0) {
                // /WAIT is given in seconds and converted to milliseconds, so 2.5 becomes 2500;
                // without 'W' the timeout stays 0.
                timeout = (int)(1000.0*MA.getD("/WAIT"));
	    }

	    msg = MQ.get(flags, msgt, timeout);
	    // On no match or timeout, the template is stored under the name NULL, so the results table
	    // always receives a message.
	    if (msg == null) {
		msg = msgt;
		msg.name = "NULL";
	    }
	    MR.put(MA.getU("MSG"), msg);
	
	} else if (func.startsWith("PASS")) {

	    // Passes the Message from the results table on to the command with the given id.

            String id    = MA.getS ("ID");
	    nxm.sys.lib.Message msg = MA.getMessage("MSG");
	    if (msg == null) M.error("Message not found in results table");

	    // A negative status means the id could not be delivered; this is reported as a warning,
	    // not an error.
	    if (MQ.put (msg, id, messageHandler) < 0) {
                M.warning("Command "+id+" not found in registry");
            }

	} else if (func.startsWith("PRUNE")) {
            
            nxm.sys.lib.Message msgt = MA.getMessage("MSG");
	    // Only a warning is issued, and prune still runs with the null message.
	    if (msgt == null) M.warning("Trying to prune a null message");
            nxm.sys.lib.Message msg  = MQ.prune (msgt);
	    // The results table is updated only when prune returns a different object from the one
	    // passed in.
	    if (msg != msgt)  MR.put (MA.getU("MSG"), msg);

	} else if (func.startsWith("SYNC")) {

            String id = MA.getS("ID");
            Command c = M.registry.getCommand(id, 0);
            // An empty NULL message is queued behind all earlier ones; unlike a synchronous send,
            // this wait has no timeout.
            MQ.put("NULL", 0, null, c, from);

	    // poll the command's queue till it is clear meaning that all previous
	    // messages have been processed.
            while (c.queue.avail() > 0) Time.sleep(0.01);

	} else if (func.startsWith("QUERY")) {

	    M.println("MQ owner = " + MQ.owner);
	    M.println("MQ avail = " + MQ.avail());

	} else if (func.startsWith("REPLACE")) {
            
            nxm.sys.lib.Message msgt = getMessage(from);
            nxm.sys.lib.Message msg  = MQ.replace (msgt);
	    if (msg != msgt)  MR.put (MA.getU("MSG"), msg);

	} else {
	    M.error("Unsupported function: " + func);
	}
	
	return 9;
    }
    
    /**
     * Same as the four-argument send with replace set to false.
     */
    nxm.sys.lib.Message send (boolean sync, boolean direct, Object from) {
	return send(sync, direct, false, from);
    }

    /**
     * Returns the message that was replaced in the queue, or null when nothing was replaced,
     * including every direct send.
     */
    nxm.sys.lib.Message send (boolean sync, boolean direct, boolean replace, Object from) {

	nxm.sys.lib.Message replacedMsg = null;

	// Stays -1 when a direct target is not a MessageHandler, which leads to the warning below.
	int stat  = -1;

        String id  = MA.getS ("ID");
        boolean msgDebug  = MA.find("/MSGDEBUG");
        String  debugLevel  = MA.getS("/MSGDEBUG", "DEFAULT");
	// An empty /MSGDEBUG value falls back to "DEFAULT".
	if (debugLevel.equals("")) debugLevel = "DEFAULT";


	nxm.sys.lib.Message msg = getMessage(from);
	Object to;

	// keep replies following different paths
        if (id.equals("REPLY")) {

	    // For a reply, any NAME, INFO, DATA or QUALS arguments override the fields of the message.
	    if (MA.find("NAME")) msg.name = MA.getS("NAME");
	    if (MA.find("INFO")) msg.info = MA.getL("INFO",0);
	    if (MA.find("DATA")) msg.data = MA.getO("DATA");
	    if (MA.find("QUALS")) msg.quals = MA.getO("QUALS");

	    // swap 'from' and 'to' for a 'REPLY'
	    to = msg.from;
	    from = msg.to;

        } else {
	    // An id with a dot after its first character is read as a results-table object; otherwise
	    // it is looked up as a registry message handler.
	    if (id.indexOf(".") > 0) {
		to = MA.getO("ID");
	    } else {
		to = M.registry.getMessageHandler(id);
	    }
        }

        if (to == null) {
	    stat = -1;
        } else if (direct) {
	    msg.from = from;
	    msg.to = to;

	    // direct calls require a MessageHandler
	    if (msg.to instanceof MessageHandler) {
		if (msgDebug) M.info(this.getName() + " sending direct "+ msg.toString(debugLevel));
		// Plot targets go through the static processMessage by reflection; if that call throws,
		// stat stays -1 and the send is also reported as failed.
		if (plotPrimClass != null && plotPrimClass.isInstance(msg.to)) {
		    try {
			stat = (Integer)plotStaticProcessMessage.invoke(null, new Object[]{msg.to, msg, direct});
		    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			getMidas().warning("intr.Message unable to send message to plot " + ex);
		    }
		} else {
		    stat = ((MessageHandler)msg.to).processMessage(msg); 
		}
	    }
        } else {
            if (msgDebug) M.info(this.getName() + " sending "+ msg.toString(debugLevel));
	    // With replace, an existing queued message is substituted first, and the message is put
	    // normally only if nothing was replaced.
	    if (replace) {
		replacedMsg = MQ.replace(msg);
	    }
	    if (replacedMsg == null) {
		stat = MQ.put (msg, to, from);
	    } else {
		stat = 0; // message was already in queue, replaced with new message
	    }
	}

	// messages to an rmif primitive must be sent synchronously, i.e. waiting
	// for the command's queue to run clear before continuing.
	if (to != null) {
	    // Every rmif target becomes synchronous, but only OPEN and ADDR messages trigger the
	    // warning.
	    if (rmifPrimClass != null && rmifPrimClass.isInstance(to)) {
		if (!sync) {
		    if (msg.name.equals("OPEN") || msg.name.equals("ADDR")) M.warning("Forcing use of MESSAGE SENDW for Rmif OPEN and ADDR messages");
		    sync = true;
		}
	    }
	}

	if (stat < 0) {
	    M.warning("Unable to send Msg="+msg.name+" to Id="+id+" status="+stat+" to="+to+" " + msg.toString(debugLevel));
	} else if (sync) {
	    if (to instanceof Command) {
		// /WAIT defaults to 1 second; each poll subtracts 10 from the budget, so 1.0 gives 1000
		// and at most 100 polls.
		int timeout = (int)(1000.0 * MA.getD("/WAIT", 1.0));
		Command c = (Command)to;
		// stat is overwritten with the status of putting the NULL marker message.
		stat = MQ.put ("NULL", 0, null, c, from);
		while (timeout > 0 && c.queue.avail() > 0) {
		    Time.sleep(0.01);		// poll loop, not very efficient
		    timeout -= 10;
		}
	    } else {
		// Only a Command has a queue that can be polled, so other targets are sent without
		// waiting.
		M.warning("Forcing use of MESSAGE SEND instead of SENDW for messages not destined for a Command. to="+to);
	    }
	}
	
	return replacedMsg;
    }
    
    /**
     * Prefers a message already in the results table under MSG; otherwise builds one from NAME,
     * INFO (default 0), DATA, QUALS and /XMTYPE (default AUTO), with the given sender and no
     * recipient.
     */
    nxm.sys.lib.Message getMessage (Object from) {

        nxm.sys.lib.Message msg = MA.getMessage("MSG");
        if (msg == null) {
	    String  msg_name = MA.getS  ("NAME");
	    int     msg_info = MA.getL  ("INFO", 0);
	    Object  msg_data = MA.getO  ("DATA"); 
	    Object  msg_quals = MA.getO  ("QUALS");
        nxm.sys.lib.Message.XmMsgType msg_type =
                MA.getSelection("/XMTYPE", nxm.sys.lib.Message.XmMsgType.AUTO);
            msg = new nxm.sys.lib.Message(msg_name, msg_info, msg_data, null, from, msg_quals);
	    msg.setXmMessageType(msg_type);
        }
        
        return msg;
    }
    
}
