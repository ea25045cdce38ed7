package nxm.sys.net;

import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Query;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.GLabel;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GWidget;

//===============================================================================

/**
Implements an HTML Query server.
Allows data in a MIDAS sub-domain in the context of a running
RunTime server to be displayed and interacted with http(3) requests.
If a URI contains a /Set/ part, the http request contains a command of the form
<b>"{key=value ... }"</b>.  The <i>Query.getObject(key)</i> is called to find the object
and then its value is set.
If a URI contains a /Get/ part the URI returned will be modified to include
all the values - allowing widgets, etc to be recreate in the client.
All values are sent back to the server from the client on the URI control line.

<p> An HQuery Source looking at a sub-domain could set up this query:
<pre>
    HQuery hq = 	new HQuery("myq", myDomain, "/*Indicator &amp; /Summary", 128);
</pre>
The resulting query table will contain all the indicators, but not summary labels.
Query is a sub-class of Table.

<p> All indicators in the sub-domain can also be displayed by
<pre>
    HQuery hq = 	new HQuery("myq", myDomain, "*ndicator", 128);
</pre>

Or a single indicator SMDataArea without parsing by
starting with a slash and just add the name
<pre>
    HQuery hq = 	new HQuery("myq", myDomain, "/myDaq", 128);
</pre>

Use of a page entry like "myq/name/subname?command"
will take a value from myDomain.name and make it a record (see RunTime)
It will then take a value from this  record.subname
and set it to command.  Commands containing more then one key
can be done using stack syntax:
<pre>
    "/name/subname?{key=value|key=value|key=value}"
</pre>

<p> A class can also wrap and object and do a "get" or "set" on it.
If it has a key called Runtime, it can to a direct java method.
<pre>

public class HShow
{
    public static final String getRuntime = "Runtime"; //used by HServer top get table name it wraps
    
    double  counter = 1;
    public  void aMethod(double incr)	// no return value
    {
	counter += incr;
    }
    public  double getCounter()      { return counter;}
    public  void setCounter(double d){ counter = d; }
    
    public  double	getValue(String key)
    {
	if 	(key.equals("Counter")) return counter;
	else if (key.equals("Increment"))return 1;
	else 				return 0;
	
    }
}

	HShow hs = new HShow();
	HQuery hq = 	new HQuery("myq", hs, "*", 128);
	HServer hws = 		new HServer(4444);
</pre>

<p>In this case, HQuery.parse() does a query to find methods, etc in the class
and puts them into HPage anchors so that they can be run by clicking on them with
a mouse.  The values are passed as ?key=value in the http request URI.  It depends
upon the actual URI syntax supported by the class use java.net.URLEncode if 
necessary.

http://localhost:4444/myq/Go?Runtime      &Counter &Increment  Fills in
http://localhost:4444/myq/Go?Runtime=aMethod		     Runs aMethod
http://localhost:4444/myq/Go?Runtime&amp;Increment=.5		     Runs aMethod w/ .5
http://localhost:4444/myq/Go?/counter=12.5	             Sets counter=12.5
http://localhost:4444/myq?/Go&amp;Runtime&amp;Counter=CONTROLS& Another way to run aMethod

<p>Runtime can be defined in any object, the first one found wins.

@see Shell
@see RunTime
*/
//===============================================================================

public class HQuery extends HSource {
    private String      list;
    private Object      object;
    private Query	query;
    private int		maxitems;

//-------------------------------------------------------------------------------

/**Create an HQuery configured with an object, list string and items limit.*/

public  HQuery(String name, Object object, String list, int maxitems)
{
    this.name = name;
    this.object = object;
    this.maxitems = maxitems;
    this.list = list;
    // Parsed once here; handleRequest builds fresh queries over nested objects with the same list
    // and maxitems.
    this.query = new Query(object, list, maxitems);
    query.parse();
}
//-------------------------------------------------------------------------------

/**Handle the HQuery request \/Set\/key\/value\/ixvals?command.
The uri is dissected to return a page showing done.*/

@Override
public synchronized void handleRequest(String uri, HPage hp)
{
    // Locals, so descending the path never changes the fields.
    Query q		= query;
    Object obj		= object;
    int lu = uri.length();
    
    // Expects a non-empty uri. One trailing slash is dropped so "/myq/" and "/myq" resolve alike.
    if 	((uri.charAt(lu-1) == '/')) uri = uri.substring(0,lu-1);
    
    String command = null;
    int qm = uri.indexOf('?');
    // A '?' at index 0 is not taken as the start of a command.
    if 	(qm > 0)
    {
	 command = uri.substring(qm+1);
	 uri = uri.substring(0,qm);
    }

    int j = 1;
    // Walks the path segments after the source name. For "/myq/name/sub", j starts past the
    // leading slash, the first pass reads key "name" (k=5, i=9) and the second reads "sub". The
    // loop stops when no later slash exists or when an empty segment such as "//" is met.
    for (int k=0; (k=uri.indexOf("/",j))> j ; )
    {
	k++;
	    int i = uri.indexOf("/",k);
	    i = (i< 0) ? uri.length() : i;
	    String key = uri.substring(k,i);
	    // Parsed on every step so getObject sees the members of the object reached so far.
	    q.parse();

	    // A Set or Get segment ends the walk, and anything after it is ignored. The path up to and
	    // including the slash before it is echoed, so "/myq/Set?{a=1}" answers "/myq/Ack?{a=1}".
	    if 		(key.equals("Set")) { doCommand("Ack",uri.substring(0,k), command, obj, q, hp); return;}
	    else if 	(key.equals("Get")) { doCommand("Ret",uri.substring(0,k), command, obj, q, hp); return;}
	    else { obj = q.getObject(key); q = new Query(obj,list,maxitems); }
	    j = k;
    }
       
    // A widget reached by the path is shown as a one-entry table named by the last segment, and
    // the uri is cut back to its parent.
    if 		(obj instanceof GWidget)
    {
	int qs = uri.lastIndexOf('/');
	String name = uri.substring(qs+1);
	uri = uri.substring(0,qs);
	Table t = new Table();
	t.put(name, obj);
	q = new Query(t,list,maxitems);
    }
    
    q.parse();
    // In Set mode doCommand writes no response; the page below is rendered afterwards.
    if (command != null) doCommand("Set", uri, command, obj, q, hp);
    
    // Evaluated after the commands so the page shows the updated values.
    q.evaluate();
    queryPage(uri,q,hp);
}
//-----------------------------------------------------------------------

/** Call with Midas context to wait until outstanding clients commands
have been serviced.  An empty command is queued to the macro. */

private void  waitForSync()
{
	Midas M = server.getMidas();
	Command cmd = M.macro;

	cmd.queue.put("NULL", 0, null, cmd, cmd);
	
	// Polls until the macro queue reports nothing available. handleRequest is synchronized, so
	// other requests to this source wait meanwhile.
	while  (cmd.queue.avail() > 0) { Time.sleep(0.01); }
}
//-------------------------------------------------------------------------------

private void doCommand(String mode, String uri, String command, Object obj, Query q, HPage hp)
{
    if (command == null)		command = "";
    // Outer braces are stripped by position, so "{a=1|b=2}" becomes "a=1|b=2".
    if (command.startsWith("{"))	command = command.substring(1,command.length()-1);
    
    Parser p = new Parser(command);
    String string = "";
    
    if (mode.equals("Set") || mode.equals("Ack"))
    {
	while  (p.more())
	{
	    String entry = p.next();
	    int ie = entry.indexOf('=');
	    String key = (ie <0)  ? entry : entry.substring(0,ie);
	    Object value = (ie <0) ? null : entry.substring(ie+1);

	    Object o = q.getObject(key);

	    // /WAIT and /SYNC are tested first so they never reach the target object. An entry ending
	    // in '=', such as "Counter=", reads the current value instead of writing, and that value
	    // is what gets echoed.
	    if 		(key.equals("/WAIT"))			Time.sleep(Convert.o2d(value));
	    else if 	(key.equals("/SYNC"))			waitForSync();
	    else if 	(ie == entry.length()-1) 		value = (o instanceof GWidget) ? ((GWidget)o).getValueString() : KeyObject.getKey(obj,key);
	    else if 	(o instanceof GWidget)   		((GWidget)o).setAction(value.toString());
	    else   						KeyObject.setKey(obj,key,value);
	    
	    if (string.length() > 0) string += ",";
	    string = string + key + "="+value;
	}
    }

    if (mode.equals("Ret") || mode.equals("Ack"))
    {
	while  (p.more())
	{
	    String entry = p.next();
	    int ie = entry.indexOf('=');
	    String key = (ie <0) ? entry : entry.substring(0,ie);
	    Object o = q.getObject(key);
	    Object value =  (o instanceof GWidget) ? ((GWidget)o).getValueString() : KeyObject.getKey(obj,key);
	    if (string.length() > 0) string += ",";
	    string = string + key + "="+value;
	}

	// Only Ret and Ack answer here, as plain text of the form uri+mode+"?{k=v,...}".
	hp.setContentType("text/plain");
	hp.open();
	hp.write(uri+mode+"?{"+string+"}");
	hp.close();
    }
}
//-------------------------------------------------------------------------------

/**
Build up a HTML page from the query table.
Each entry becomes a table row with a name link and its value.
On a Controls page, widget values are turned into choice links and the
entries following a closed label are hidden.
<pre>
&lt;table>
&lt;tr>&lt;td>key&lt;/td>&lt;td>value&lt;/td>&lt;/tr>
...
&lt;tr>&lt;td>key&lt;/td>&lt;td>value&lt;/td>&lt;/tr>
&lt;/table>
</pre>
*/

public static void queryPage(String uri, Query q, HPage hp)
{
	boolean view = true;
	boolean cTable = uri.endsWith("/Controls");
	String huri = htmlEncode(uri);
	
	hp.openToBody("HQuery Page");
	hp.writeln("<h3><a href='' onClick=\"location.reload(); return false;\">Query</a> = "+huri+"</h3>");  
	hp.writeln("<table>");
	
	for (int i=0; i< q.getItems(); i++)
	{
	    String name = q.getName(i);
	    Object o = q.getObject(i);
	    String value = q.getValue(i).toString();
	    boolean isCntrl = cTable && (o instanceof GWidget);
	    boolean isLabel = cTable && (o instanceof GLabel);
	    boolean isPrompt = cTable && (o instanceof GPrompt);
	    boolean isFiles = cTable && isPrompt  && ((GPrompt)o).isFileChooser();
	    
	    // Controls widgets get choice links; other values only have angle brackets escaped so they
	    // show as text.
	    if  (isCntrl)
	       value = lookForChoices(name, value, isLabel);
	    else
	       value = lookForBraces(value);
		if 	(view || isLabel)
		{
			hp.writeln("<tr>");

			if 		(isLabel)	hp.writeln("<td nowrap><a href =\""+huri+"?"+name+"=Toggle\">"+name+"</a></td>");
		    else if 	(isCntrl)	hp.writeln("<td nowrap></td>");
			else            		hp.writeln("<td nowrap><a href =\""+huri+"/"+name+"\">"+name+"</a></td>");
	    
			hp.writeln("<td nowrap>"+value+"</td>"); 
			hp.writeln("</tr>");
	    }
	    // A label decides visibility for the rows after it: while its getActive() is not above
	    // zero, they stay hidden until the next label, which is itself always shown. Outside a
	    // Controls page isLabel is false and every row is shown.
	    if (isLabel) view = ((GLabel)o).getActive() > 0;
	}
	hp.writeln("</table>");
	hp.closeFromBody();
}
//-------------------------------------------------------------------------------

/** If the string contains [item1,item2,...], then each
item becomes a link option.  If the item
starts with > or ends with <, it becomes a link that steps the
current &lt;value> up or down by that amount.
*/

public static String lookForChoices(String name, String value, boolean isLabel, boolean active)
{
	// An inactive widget shows its choices as plain text, without links.
	if (!active) return value;
	return lookForChoices(name, value, isLabel);
}

public static String lookForChoices(String name, String value, boolean isLabel)
{
	if 	(value == null) return value;
	int fb = value.indexOf('[');
	int rb = value.indexOf(']');
	if  (!(fb >=0 && rb >= 0)) return value;
	
	String ditem = "";
	String selects = "";
	int la =value.lastIndexOf('<');
	int ra =value.indexOf('>', la);

    // The step base comes from the last "<...>" in the value, e.g. "Level [>1,Off] <4>" gives
    // ditem "4". It stays empty if that last '<' is at index 0 or has no '>' after it.
    if 	(la > 0 && ra > la) ditem =value.substring(la+1,ra);
    
	for (int j, i= fb; i< rb; i=j)
	{
		j =value.indexOf(',',i+1); 
	    j = (j < 0) ? rb : j;
	    String item =value.substring(i+1,j);
	    int il = item.length()-1;
	    
	    // An item "<x>" marks the current choice and is shown in bold. One-character items fail
	    // the il > 0 tests and become plain choice links.
	    if     	(il > 0 && item.charAt(0)  == '<' && item.charAt(il) == '>')
	    {
	    	item =item.substring(1, il);
		    selects +=" <a href =\"?"+name+"="+item+"\"><b>"+item+"</b></a> ";
	    }
	    else if 	(il > 0 && item.charAt(0) == '>')	    	    
	    {
	       // ">n" links to base+n, so with base "4" the item ">1" requests name=4+1.
	       String sitem = ditem+"+"+item.substring(1);
	       selects +=" <a href =\"?"+name+"="+sitem+"\">"+item+"</a> ";	
	    }
	    else if 	(il > 0 && item.charAt(il) == '<')	    	    
	    {
		   // "n<" links to base-n, so with base "4" the item "2<" requests name=4-2.
		   String sitem = ditem+"-"+item.substring(0,il);
		   selects +=" <a href =\"?"+name+"="+sitem+"\">"+item+"</a> ";

	    }
	    else    if 	(isLabel && !(item.equals("Open") || item.equals("Closed") || item.equals("Toggle")))
	    	continue;
	    else	selects +=" <a href =\"?"+name+"="+item+"\">"+item+"</a> ";    
	    if(j != rb) selects += ',';
	}
	// Text up to and including '[' and from ']' on is kept, so the brackets surround the generated
	// links.
	return value.substring(0,fb+1)+ selects + value.substring(rb);
}
//-------------------------------------------------------------------------------

private static String htmlEncode(String s)
{
    // A null string is returned as null.
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0; i<s.length(); i++)
    {
	char c = s.charAt(i);
	switch (c)
	{
	    case '<':  sb.append("&lt;");   break;
	    case '>':  sb.append("&gt;");   break;
	    case '&':  sb.append("&amp;");  break;
	    case '"':  sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;");  break;
	    default:   sb.append(c);
	}
    }
    return sb.toString();
}
//-------------------------------------------------------------------------------

private static String lookForBraces(String value)
{
    // Walks backwards so each replacement, which lengthens the string, only shifts characters
    // already visited.
    for(int i=value.length()-1; i>=0;i--)
    {
	char c = value.charAt(i);


	if  (c=='<') value = value.substring(0,i)+"&lt"+value.substring(i+1);
	if  (c=='>') value = value.substring(0,i)+"&gt"+value.substring(i+1);
    }

    return value;
}
 }
