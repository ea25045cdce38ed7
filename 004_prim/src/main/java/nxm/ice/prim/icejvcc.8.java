package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

//	Text filter that converts Java-like input to a Verilog Script

@SuppressWarnings("hiding")
public class icejvcc extends Primitive implements AsciiMap
{
	//----------------------------
	//	Key Vectors and Globals
	//----------------------------

	KeyVector tc;		// tc.findKey(className) = line
	KeyVector tig;		// tig.findKey(varName) = value
	KeyVector tg;		// tg.findKey(varName) = type (or real)
	KeyVector tgs;		// tgs.findKey(classname)  = tg (for that class)
	KeyVector tgp;		// tgp.findKey(varName) = type (the global parameters)
	KeyVector tgps;		// tgps.findKey(classname) = tgp (for that class)
	KeyVector tgm;		// tgm.findKey(varName_tag) = value  (tags are isPrivate, isPublic, etc.)
	KeyVector tgms;		// tgms.findKey(className) = tgm (for that class)
	KeyVector tgn;		// tgn.findKey(varName) = New.Class.parameters (at the time of definition)
	KeyVector tgns;		// tgns.findKey(className) = tgn (for that class)

	KeyVector tsc;		// all subclasses in current class as "Core", "SubCore"
	KeyVector tv;		// local limit Verilog defines
	KeyVector tl;		// locals
	KeyVector tm;		// all methods (pre-scanned) with line in file
	KeyVector tp;		// all globals parameters - for value of method defined in another class
	KeyVector tpt;		// all globals parameters types
	KeyVector tfq;      // in-lined tasks and functions found in a file
	KeyVector tfqs;  	// in-lined tasks and functions found in a file by Cores

	//----------------------------
	//	Globals
	//----------------------------

	String cfname = null;			// driver file name
	String testVector = null;		// test vector filename
	int vxdelay;					// execution delay (execution latency)
	int vodelay;					// output delay
	Vector<Line> alines = new Vector<Line>();	// List of program lines

	Table TcvtKey = new Table(2,64);

	boolean isCore;			// T if class is the CORE class

	String cName = null;
	int genLevel = 0;

	//------------------------------------
	//	Declarations
	//------------------------------------

	String formConstructor(Tokens t)
	{
		// Tokens read as "name = new Type(args)". An array declaration ends with "]" as its
		// second-to-last token.
		String name = t.get(0);							// e.g., fLabel
		String type = t.get(3);							// e.g., TFPLabel or int[]
		TypeDef td = typeDef(type);
		boolean array = t.eqs(-2,"]");

		// arrays have no instantiation in Verilog, but is OK since they are not used in synthesis anyway
		//
		if (array)
		{
			if (t.hasComment("init"))		// if the @init tag is present, need to set array to 0 at RESET
			{
				addLoopInit("    if (rst) "+name+"[c_cnt] <= 0;\n");
			}
			return "  "+type+" "+name+"["+t.get(5,-2).trim()+"];";
		}

		//	subCores
		//
		if (type.endsWith(".CORE"))								// if subcore
		{
			int nsub = tsc.findKey(name);
			String sc;
			// Each subcore test bus is 72 bits wide when a test vector file is set, else 8 bits.
			int tvs = (testVector != null) ? 72:8;				// 72-bit for testVector support
			// The first subcore gets 2, the last gets 1 and any other gets 3. The value is passed
			// as the 10+n parameter.
			int iosub = (nsub == 1) ? 2: (nsub == tsc.size()-1)? 1:3;
			sc  = "  wire %_s_cs=s_cs&&(s_scid=="+nsub+"); logic[SBW-1:0] %_s_rdbus; logic %_s_ack; logic["+(tvs-1)+":0] %_test;\n";
			sc += "  logic[1:0] %_i_rdy,%_o_rdy; logic %_i_ena,%_o_ena; logic[7:0] %_i_sel,%_o_sel; logic[MBW-1:0] %_i_bus,%_o_bus;\n";
			sc += "  "+type.replace(".CORE","_core")+" #(10+"+iosub+",IBW,OBW,IFLG,OFLG,IOCLKS,IKR,OKR) %\n";
			sc += "   (s_sclks,s_rst, %_s_cs,s_addr,s_wr,s_wrbus,s_rd,%_s_rdbus,%_s_ack,\n";
			sc += "    io_clk,%_i_rdy,%_i_ena,%_i_sel,%_i_bus,%_o_rdy,%_o_ena,%_o_sel,%_o_bus,%_test);\n";
			sc += "  muxTxN #(32) %_s_rdmux (s_rdbus, %_s_rdbus, %_s_cs);\n";
			return sc.replace("%",name);
		}

		if (td == null)
		{
			return "  "+type+" "+name+";";
		}

		if (td.sv != null)
		{
			if (t.hasComment("init"))		// if the @init tag is present, need to set variable to 0 at RESET
			{
				addLoopInit("    if (rst) "+name+" <= 0;\n");
			}
			return "  "+type+" "+name+";";
		}
		String vtype = td.v;			// e.g., FPLabel
		String handle = getField(type,"handleArgs");
		if (handle == null) return "  "+type+" "+name+";";

		boolean noInit = (tgm.findKey(name+"_noInit") >= 0);							// code found in @noInit tag
		// "sets," is five characters. Such classes also get this variable's tg index as their
		// s_set slot.
		boolean handleSets = handle.startsWith("sets,");
		if (handleSets)  handle = handle.substring(5);

		String c,s="",sv="";
		String loopInit = "";
		Parser p = new Parser(handle);
		for (int i = 1; i <= p.elements(); i++)
		{
			String arg = p.get(i);

			if (arg.equals("NL2"))  {s += "\n  ";  continue; }
			// NOINIT stops init only for the args after it. Args listed earlier already added
			// their init text.
			if (arg.toUpperCase().equals("NOINIT"))  {noInit = true; continue; }

			arg = subConstructorArgs(t,arg);

			// A handle arg has the form dir:type:name[dims], or dir:name with one colon, which
			// gives plain logic. A type that is not a TypeDef is read as a width, so "i:16:data"
			// declares "logic[16-1:0] name_data".
			int ic = arg.indexOf(':');										// first colon, after input/output name
			int icc = arg.lastIndexOf(':');									// last colon
			int ib = arg.indexOf('[');
			int len = arg.length();
			type = (icc > ic) ? arg.substring(ic+1,icc) : "logic";
			if ((icc > ic) && typeDef(type) == null)  type = "logic["+type+"-1:0]";
			s += type;
			String meth = (ib > 0) ? arg.substring(icc+1,ib): arg.substring(icc+1);

			String argn = name+"_"+meth;
			if (!noInit)
			{
				if      (arg.charAt(0) == 'c')	{loopInit += argn + " <= F; ";}						// clocked
				else if (arg.charAt(0) == 's')	{loopInit += "if (rst) " + argn  + " <= F; ";}		// set upon by state always
				else if (arg.charAt(0) == 'i')															// input
				{
					loopInit += (sizeOf(type).equals("1")) ? argn +" <= F; ":"if (rst) "+argn+" <= 0; ";	// non-clocked
				}
			}
			sv = sv + "," + argn;
			s += " " + argn;
			if (ib > 0) s += arg.substring(ib);
			s += "; ";
			tl.add(argn,"logic");
		}

		if (loopInit.length() > 0)
		{
			addLoopInit("    "+loopInit+"\n");
		}

		vtype = resName(vtype);				// if matches keyword, change name
		c = vtype+" #"+t.get(4,-1)+" "+name+" (clks,rst";
		if (handleSets)
		{
			int ig = tg.findKey(name);
			c += ",s_set["+ig+"],s_sub,s_val";
		}
		c += sv + ");";
		return "  " + s + "\n  " + c;
	}

	//------------------------------------------------------------------
	//	Loop tops
	//------------------------------------------------------------------

	int ltop = 0;
	/**
	 * Nesting deeper than 15 levels overflows this stack in pushTop.
	 */
	int[] tops = new int[16];				// loop nesting stack

	private void initTop(int i)  { ltop = 0;  tops[ltop] = i;}
	private void pushTop(int i)  { ltop++;    tops[ltop] = i; }
	private void setTop(int i)   { tops[ltop] = i; }
	private int  popTop()
	{
		// At the bottom the stack is left as it is, and tops[0] is returned after the warning.
		if (ltop == 0) M.warning("Unclosed loop or if ?");
		else ltop--;
		return tops[ltop];
	}
	private int  getTop(int i)   { return tops[ltop]; }

	//------------------------------------------------------------------
	//  subroutines
	//------------------------------------------------------------------

	String getLoopCount(Tokens t)
	{
		int f0 = t.find("(",1);							// thru second left paren
		int f1 = t.find(";",f0+1);
		int f2 = t.find(";",f1+1);
		int f3 = t.find(")",f2+1);

		String s = null;

		// Only loops whose step ends in "+ 1" or "- 1" give a count. A count-up loop returns the
		// token after '<', and a count-down loop returns its start value. Otherwise the result is
		// null.
		if (t.eqs(f3-1,"1"))
		{
			if (t.eqs(f3-2,"+"))  // i++
			{
				int f = t.find("<",f1);
				s = t.get(f+1);
			}
			else if (t.eqs(f3-2,"-"))  // i--
			{
				int f = t.find("=",f0);
				s = t.get(f+1);
			}
		}
		return s;
	}

	//------------------------------------------------------------------
	//  if stack for nesting if, elseif, and else
	//------------------------------------------------------------------

	int findStartIfForElse(int il)						// find if starting an if/else
	{
		int ic = il-1;
		int ib = -1;
		// ib starts at -1, which counts the block being closed. Line 0 is never examined, so 0 is
		// returned when no match is found.
		while (ic > 0)
		{
			Tokens t = atoken(ic);
			ib += countCurlys(t);
			if (ib == 0 && t.eqs(0,"if")) break;				// start of if
			--ic;
		}
		return ic;
	}

	int findStartIfForEnd(int il)									// find if matching an endIf
	{
		int ic = il-1;
		Line linei = aline(ic);
		int ifLevel = linei.ifLevel;

		while (ic > 0)
		{
			linei = aline(ic);
			// The matching If is found by equal ifLevel, not by brace counting.
			if (linei.isFunc("If") && linei.ifLevel == ifLevel)  return ic;
			--ic;
		}
		return ic;
	}

	int findStartCurlyFor(int il)									// go back to line with the matching '{'
	{
		int ic = il-1;
		int ib = -1;
		while (ic > 0)
		{
			Tokens t = atoken(ic);
			ib += countCurlys(t);
			if (ib == 0) break;
			--ic;
		}
		return ic;
	}

	int findStopCurlyFor(int il)									// go forward to line with the matching '}'
	{
		int nl = alines.size();
		int ic = il+1;
		// One open brace is pending at the start. If it is never closed, alines.size() is
		// returned.
		int ib = 1;
		while (ic < nl)
		{
			Tokens t = atoken(ic);
			ib += countCurlys(t);
			if (ib == 0) break;
			++ic;
		}
		return ic;
	}

	int countCurlys(Tokens tokens)							// net count of '{' minus '}'
	{
		// Every brace character is counted, with no regard to quotes.
		StringBuffer sb = tokens.sb;
		int ib = 0;
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (c == '{') ib++;
			if (c == '}') ib--;
		}
		return ib;
	}

	//-----------------------------------------------------------------------------------
	//  continues and elses
	//-----------------------------------------------------------------------------------

	String findContinues(int i1, int i2)
	{
		String s = "";
		for (int i = i1; i < i2; i++)
		{
			Line l = aline(i);
			if (l.func != null)
				if (l.func.equals("continue"))
					s += "|c_xn["+l.il+"]";
		}
		return s;
	}

	String findElses(int i2)
	{
		int level = 1;
		String s = "";
		for (int i = i2-1; i > 0; i--)
		{
			Line l = aline(i);
			if (l.func != null)
			{
				if      (l.func.startsWith("endIf"))  level++;
				else if (l.func.equals("If"))  		  {if (--level == 0)  return s;}
				else if (l.func.equals("IfElse"))     {if (--level == 0)  return s;}
				else if (l.func.equals("ElseIf"))
				{
					// The enable of the line just before each same-level ElseIf is ORed into the
					// result.
					if (--level == 0) s += "|c_en["+(l.il-1)+"]";
				}
			}
		}
		return s;
	}

	//-----------------------------------------------------------------------------------
	//  forward searches
	//-----------------------------------------------------------------------------------

	int findNextAssignOf(String var, int il)
	{
		int nl = alines.size();
		int ic = il+1;
		int ib = 1;
		while (ic < nl)
		{
			Tokens t = atoken(ic);
			// Returns alines.size() when no later line starts with var.
			if (t.eqs(0,var)) break;
			++ic;
		}
		return ic;
	}

	int findNextFor(int il)
	{
		int nl = alines.size();
		int ic = il+1;
		int ib = 1;
		while (ic < nl)
		{
			Tokens t = atoken(ic);
			if (t.eqs(0,"for")) break;
			++ic;
		}
		return ic;
	}

	//------------------------------------
	//	Verilog Constructors
	//------------------------------------

	// build the Verilog port list from the class handleArgs
	//
	String makeArgV(String className, Tokens t, String bw)
	{
		String handle = getField(className,"handleArgs");
		String s = "";

		if (handle == null)  return s;

		if (handle.startsWith("sets,")) handle = handle.substring(5);

		Parser p = new Parser(handle);
		for (int i = 1; i <= p.elements(); i++)
		{
			String arg = p.get(i);

			int ic = arg.indexOf(':');										// first colon, after input/output name
			int icc = arg.lastIndexOf(':');									// last colon
			int ib = arg.indexOf('[');
			int len = arg.length();

			char arg0 = arg.charAt(0);
			boolean isOut = ("ocd".indexOf(arg0) >= 0);

			if (arg0 == 'i')  s += "input";
			if (arg0 == 'o')  s += "output";
			if (arg0 == 'c')  s += "output";
			if (arg0 == 'd')  s += "output";
			if (arg0 == 'b')  s += "inout";

			String type = "";
			boolean isType = false;

			if (icc > ic)
			{
				type = arg.substring(ic+1,icc);
				isType = (typeDef(type) != null);
				// A "uintN" type is read as the bit width N, e.g. "uint16" gives "[16-1:0]".
				if (type.startsWith("uint"))
				{
					type = type.substring(4);
					isType = false;
				}
				if (isType)  type = " "+type;
				else         type = "["+type+"-1:0]";
			}
			if (isOut && !isType)  type = " logic"+type;
			s += type+" "+arg.substring(icc+1);
			if (i != p.elements())  s += ", ";
		}
		// Every "BW" in the port text is replaced, including those inside IBW or OBW.
		if (bw != null)  s = s.replace("BW",bw);		// OBW, IBW, etc

		// Handle placeholders #1, #2 and so on take tokens 4, 7, 10 and so on, three tokens per
		// constructor argument.
		for (int i = 1; i < 10; i++)
		{
			int j = 1+i*3;				// pick up #1, #2, etc, matching handle argument
			if (j >= t.len())  break;
			s = s.replace("#"+i,t.get(j));
		}

		return s;
	}

	//------------------------------------
	//	Verilog function call
	//------------------------------------

	String makeFuncV(String cname, String mname, String var, String fval, Tokens t, int ifunc, Line line)
	{
		String handle = getField(cname,"handleMethod_"+mname);

		if (handle == null && mname.equals("process") && cname.endsWith(".CORE"))
		{
			boolean ssi = false;
			boolean sso = false;
			String vi = t.get(2);
			String tvi = (String) tv.get(vi);
			if (tvi == null) { ssi = true; tvi = (String)tg.get(vi); }
			String vo = t.get(4);
			String tvo = (String) tv.get(vo);
			if (tvo == null) { sso = true; tvo = (String)tg.get(vo); }
			handle = "";
			if (ssi) handle += "%1_ren==$i_rdy,$i_ena==%1_rok,$i_sel==%1_rsel,$i_bus==%1_rbus,x=0,";			// works with handshake
			else     handle += "i_rdy==$i_rdy,$i_ena==i_ena,$i_sel==i_sel,$i_bus==i_bus,%1_rok==$s_ack,x=0,";
			if (sso) handle += "%2_wen==$o_rdy,$o_ena==%2_wok,%2_wsel==$o_sel,%2_wbus==$o_bus";
			else     handle += "o_rdy==$o_rdy,$o_ena==o_ena,o_sel==$o_sel,o_bus==$o_bus,%2_wok==$s_ack";
		}
		if (handle == null) return cname+" "+mname;

		int il = line.il;
		int ic;
		String c;
		Parser p = new Parser(handle);
		boolean syncFunc = false;
		vxdelay = 0;			// delay from input sent to output received
		vodelay = 0;			// delay from request to starting the next function
		String args = null;

		String sen = "";		// enable portion of handle
		String sxn = "";		// execute portion of handle
		String spn = "";		// pre-enable portion of handle
		String tsk = null;		// task code

		boolean ex = false;

		// Every handle element must contain '=', or substring(0,-1) throws. Plain assignments
		// before an "x=" element go to the enable block and later ones to the execute block. "o="
		// only takes effect if it comes after "x=", since "x=" resets vodelay to x+1.
		for (int i = 1; i <= p.elements(); i++)
		{
			String arg = p.get(i);

			int ie = arg.indexOf('=');
			String pre  = arg.substring(0,ie);
			String post = arg.substring(ie+1);

			if (pre.equals("x"))  {vxdelay = Convert.s2l(post); vodelay = vxdelay+1; ex=true;}
			else if (pre.equals("t"))  tsk = post;
			else if (pre.equals("o")) vodelay = Convert.s2l(post);
			else if (pre.equals("a")) args = post;
			else if (pre.equals("b")) args = args + "," +post;
			else if (pre.equals("c")) args = args + "," +post;
			else if (post.startsWith("="))  spn += pre+post+",";
			else if (pre.equals("s"))		 syncFunc = Convert.s2l(post) > 0;
			else if (ex)  sxn = sxn + pre+"<="+post+"; ";
			else          sen = sen + pre+"<="+post+"; ";
		}

		c  = "";
		// The trailing comma added to each pre-enable item lets the last item match too. T and en
		// map to this line's c_en, xn to its c_xn.
		spn = spn.replace("=T,","=c_en["+il+"],");
		spn = spn.replace("=en,","=c_en["+il+"],");
		spn = spn.replace("=xn,","=c_xn["+il+"],");
		if (spn.indexOf("#") > 0)
		{
			Tokens tt = (Tokens) tgn.get(var);
			if (tt == null)  M.error("Could not find new class call for "+var+" to allow # substitution in "+spn);
			int i = 1;
			// Constructor arguments are taken from the stored New tokens at every other index from
			// 5, which skips the commas, and fill #1, #2 and so on.
			for (int j = 5; j < tt.len(); j+=2)
			{
				spn = spn.replace("#"+i, tt.get(j));
				i++;
			}
		}
		// '@' marks where the pre-enable part ends. It is split off below and attached to the line
		// through addA, so it must come before the en/xn blocks.
		if (spn.length() > 0)   c += spn+"@";
		if (sen.length() > 0)	c += "if (en#) begin "+sen+" end";
		if (sen.length() > 0 && sxn.length() > 0)  c += " NL4";
		if (sxn.length() > 0)	c += "if (xn#) begin "+sxn+" end";
		if (args != null)		c += " a="+args;
		if (tsk != null)		c += " t="+tsk;		// task code

		// The order matters: "$$" and "$." must be replaced before the bare "$", or "$$" would
		// turn into var_var_. With var "f", "$i_rdy" becomes "f_i_rdy".
		c = c.replace("$$",var);				// substitute the variable name
		c = c.replace("$.",var+".");			// substitute the variable name with a field
		c = c.replace("$",var+"_");				// substitute the variable name as a prefix
		if (genLevel == 0)  c = c.replace("IX","0").replace("IY","0");
		// With ifunc 0 the statement holding %0 is cut out up to its ';', so no return value is
		// assigned.
		ic = c.indexOf("%0");
		if (ic >= 0 && ifunc == 0)
		{
			int e = c.indexOf(';',ic);
			c = c.substring(0,ic) + c.substring(e+1);
		}
		c = c.replace("%0",fval);
		// This second pass replaces %n placeholders that the argument text brought in during the
		// first pass.
		for (int i = 1; i < 9; i++)
		{
			if (c.indexOf("%"+i) >= 0)
			{
				c = c.replace("%"+i,t.getFuncArg(ifunc,i));
			}
		}
		for (int i = 1; i < 9; i++)
		{
			if (c.indexOf("%"+i) >= 0)
			{
				c = c.replace("%"+i,t.getFuncArg(ifunc,i));
			}
		}
		// 	in-line task generation
		//
		if (tsk != null)
		{
			int lt = c.indexOf(" t=");
			tsk = c.substring(lt+3)+";";
			c = c.substring(0,lt);
			tsk = tsk.replace(")(","><");
			tsk = tsk.replace("("," #(");
			tsk = tsk.replace("><", ") fn"+il+" (clks,rst,c_en["+il+"],c_xn["+il+"], ");
			tfq.add("fn"+il,tsk);
		}
		// 	pre-enable assignments
		//
		ic = c.indexOf('@');
		int ie = c.indexOf('=');
		if (ic > 0)
		{
			spn = c.substring(0,ic);
			c = c.substring(ic+1);
			line.addA(spn);
		}
		// 	sync function
		//
		if (syncFunc)  setTop(line.il);
		// 	remove NL4 inside generate blocks
		//
		if (genLevel > 0)  c = c.replace("NL4","");
		return c;
	}

	//------------------------------------
	//	Utility Routines
	//------------------------------------

	private int countParen(String line)
	{
		int paren = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '(') paren++;
			if (c == ')') paren--;
		}
		return paren;
	}

	private String getToken(int id, int i)
	{
		Tokens tokens = atoken(id);
		if (i >= 0 && i < tokens.len()) return tokens.get(i);
		return null;
	}

	private int lineSplit(String line)
	{
		int paren = 0;
		int quote = 0;
		int ceq = -3;
		int ll = line.length();
		// The last character is never examined, so a terminator at the very end does not split the
		// line. A '{' within two characters after '=' opens an initializer and does not split
		// either.
		for (int i = 0; i < ll-1; i++)
		{
			char c = line.charAt(i);

			if (c == '=') ceq = i;
			if (c == '(') paren++;
			if (c == ')') paren--;
			if (c == '"') quote = 1-quote;
			if (paren == 0 && quote == 0)
			{
				if (c == ';') return i+1;
				if (c == '{' && (i-ceq) > 2) return i+1;
				// A '}' splits only when at least two characters follow it.
				if (c == '}' && i < ll-2) return i+1;
			}
		}
		return -1;
	}

    public void addClass(String name, int id)
    {
		cName = name;
		tc.put(name,id);				// keys on class name, values on line
		String cname = cfname;

		if (name.equals("CORE"))  tsc.add(cName, "Core");

		// CORE method names carry no class suffix. tg, tgp, tgm, tfq and tgn are replaced here, so
		// addGlobals and addMethod write into the class named last.
		if (!name.equals("CORE"))  cname += "_"+ name;	// core has no prefix
		tm.add(cname+"_CLASS",id);	   					// CLASS method

		TypeDef td = new TypeDef(name,"8",name,cname+"*",cname,null);
		TcvtKey.put(name,td);

		tg = new KeyVector(); 							// index on variables, values in global package
		tgp = new KeyVector(); 							// index on variables, values in global package
		tgm = new KeyVector(); 							// index on variables, values are directives
		tfq = new KeyVector();	  						// in-lined tasks

		tgn = new KeyVector(); 							// index on variable names, values are New.Class parameters (tokens)

		tgs.add(name,tg);								// global vector, indexed on class name
		tgps.add(name,tgp);								// global parameter vector, indexed on class name
		tgms.add(name,tgm);								// global directive vector, indexed on class name
		tfqs.add(name,tfq);								// global task vector, indexed on class name
		tgns.add(name,tgn);								// global New.Class list (values are tokens), indexed on class name
		isCore = name.equals("CORE");
	}

	public void addGlobals(Tokens t)
	{
		String type = "none";
		boolean isFinal = false;
		boolean isStatic = false;
		boolean isPrivate = false;
		boolean isPublic = false;

		for (int i = 0; i < t.len(); i++)
		{
			String name = t.get(i);
			char c = name.charAt(0);

			if (isDecl(name))
			{
				type=name;
			}
			else if (name.equals("[]"))
			{
				type = type+"[]";
			}
			else if (Character.isAlphabetic(c))
			{
				if      (name.equals("public"))  isPublic = true;
				else if (name.equals("private")) isPrivate = true;
				else if (name.equals("static"))  isStatic = true;
				else if (name.equals("final"))   isFinal = true;

				else if (type.equals("none"))     type = name;
				else if (isFinal && isStatic)
				{
					// A static final value runs from after '=' up to the next ',', ';' or '}'. For
					// arrays it runs to the end of the tokens. The index then jumps past it.
					int i1 = t.find("=",i);
					int i2 = t.find(",", ";", "}", i);

					if (type.endsWith("]"))		  // array - store to a different vector
					{
						i2 = t.len();
						tig.put(type.substring(0,type.length()-2)+" "+name,format(t.get(i1+1,i2)));
					}
					else if (Defines.containsKey(name)) Defines.put(name,format(t.get(i1+1,i2)));
					else if (!name.startsWith("handle"))
					{
						tp.put(name,format(t.get(i1+1,i2)));
						tpt.put(name,type);
					}
					i = i2;		// past to end of format
				}
				else if (isPublic)
				{
					tgp.put(name,type);
					tgm.put(name+"_isPublic","T");
				}
				else if (isPrivate)
				{
					tgp.put(name,type);
					tgm.put(name+"_isPrivate","T");
				}
				else
				{
					TypeDef td = typeDef(type);
					tg.put(name,type);
					// Variables wider than 32 bits are also stored under "_" plus the name.
					if (td != null && td.bits > 32 && type.indexOf("[]") < 0) tg.put("_"+name,type);

					if (t.hasComment("ROM"))		tgm.put(name+"_setArray","T");			// set non-zero array at global
					if (t.hasComment("PreLoad"))	tgm.put(name+"_setArray","T");			// set non-zero array at global
					if (t.hasComment("Passive"))	tgm.put(name+"_noInit","T");
					if (t.hasComment("noSet"))		tgm.put(name+"_noSet","T");
					if (t.hasComment("OnStack"))	tgm.put(name+"_onStack","T");
					// A type set once carries over to later names in the same declaration.
					if (type.endsWith(".CORE")) 	tsc.add(name, "SubCore");
				}
			}
		}
	}

	String format(String si)
	{
		String so = "";
		for (int i = 0; i < si.length(); i++)
		{
			char c = si.charAt(i);
			if (c != ' ') so += c;
		}
		return so;
	}

	public void addMethod(String name, int id)
	{
		// A class named like the driver file is used without the file prefix.
		String cname = cName.equals("CORE") ? cfname :
					   cfname.equals(cName) ? cName:
					   cfname+"_"+cName;
		String mname = cname+"_"+name;

		tm.add(mname,id);
		aline(id).method = name;
	}

	boolean match(Tokens tokens, String line)
	{
		Parser p = new Parser(line,' ');

		// Tokens beyond the pattern's length are ignored. "*" matches any token, and "abc*"
		// matches any token with that prefix.
		if (tokens.len() < p.elements()) return false;

		for (int i = 0; i < p.elements(); i++)
		{
			String key = p.get(i+1);
			if (key.equals("*")) continue;				// wildcard matches anything
			if (key.endsWith("*") && tokens.get(i).startsWith(key.substring(0,key.length()-1))) continue;
			if (key.equals(tokens.get(i))) continue;		// match

			return false;
		}
		return true;
	}
}
