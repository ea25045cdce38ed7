package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Stack;

/** 
The History class provides the HISTORY command which interacts with the command history
features of the Shell class. The usual form is:
<pre>
<b>SHELL> H SQ 		</b>(lists previous commands starting with SQ)
</pre>
<p>It lists up to the most recent 64 history entries that start with the given text,
optionally limited to a given number of matches.
<p>
  
@see Shell
*/
public class History extends Intrinsic 
{
/**
 * Only the 64 most recent history entries are scanned.
 */
private int maxCommands = 64;
	private Shell shell;
	private Stack history;
private boolean caseSensitive = false;

public int process () 
{
    caseSensitive = MA.getState("/CS", caseSensitive);
	String cmd = MA.getCS("CMD");
	int num = MA.getI("NUM");

	shell = M.terminal.getShell();
	if (shell == null)
	   shell = (Shell) M.registry.get("SHELL");

	history = shell.getHistory();
	matchCommands(cmd, num);
	// Each peek(-1) stepped the history cursor one entry older, so this steps it forward again
	// until peek(1) returns null.
	rewind();

	return 9;
}
//-------------------------------private methods-----------------------------

private void matchCommands(String cmdAsEntered, int matchNum)
{
   Stack answer = new Stack(maxCommands);
   Object peekobj = history.peek(-1);
   int cmdnum = 1;
   int matches = 0;
   String cmd = cmdAsEntered;
   // Unless /CS is set, the prefix and the entries are compared upper-cased. Entries are still
   // printed as entered.
   if (!caseSensitive) {
   		cmd = cmd.toUpperCase();
   }
   for (; peekobj != null && cmdnum <= maxCommands; 
		   					peekobj = history.peek(-1), cmdnum++)
   	{
	   String strAsEntered = (String)peekobj;
	   String str = strAsEntered;
	   if (!caseSensitive) {
		 str = str.toUpperCase();
	   }
	    if (str.startsWith(cmd))
	    {
		matches++;
		// NUM 0 keeps every match. Otherwise only the first NUM matches are kept, counted from the
		// newest.
		if (matchNum == 0 || matches <= matchNum)
		    answer.push(" " + strAsEntered);
	    }
	}

    // Matches were pushed newest first, so popping prints the oldest first and the newest last.
    for (Object obj = answer.pop(); obj != null; obj = answer.pop())
	M.println(obj.toString());
}

private void rewind()
{
  for (Object peekobj = history.peek(1); peekobj != null;
		  				peekobj = history.peek(1));
}
	
}
