package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

/**
<h2>icejvcc</h2>
Translates Java source lines into pipelined Verilog.
*/
public class icejvcc extends Primitive implements AsciiMap {
 KeyVector tg; // global vars
 KeyVector tl; // local var
 KeyVector tp; // params
 KeyVector tac; // accumulator aliases
 KeyVector tfd; // function defs
 KeyVector tfq; // funcs to do
 String cfname = null; // current file
 String genLC = null;   // local var for GenFor
 int hasPreProcess = 0; // run preprocess
 int vxdelay;
 int vodelay;
 int tmpno;
 int pipeMode;
 boolean dbgobf;
 boolean dbgcnt;
 boolean debug;
 String gvars = ",c,s,si,so,bi,bo,sip,sop,";
 boolean isCore;
 
 // Current method name
 String curMethod = "none";
 
 // genFor vars
 String[] genvars = new String[5];
 String[] genfuncs = new String[5];
 
 // state vars 
 int ilProc=0;
 int pipeLevel=0;
 int genLevel=0;
 int loopLevel=0;
 int ifLevel=0;
 int nut=0;

 String loopInits;
 
 /**
  * Substitutes the tokens of one source line with their Verilog form
  * and records the pipeline state of the line.
  */
 Tokens makeSubsV(Line line, int il)
 {
  Tokens ent = line.at;
  
  int ieq=-1; // position of '='
  int ifunc=-1; // position of method call
  boolean ird = false; // bus access of this.X is a read
  int nut = this.nut;
  int len = ent.len();
  int itop = getTop(nut);
  int iblk = 0;
  boolean pev = false;
  int ifend=0;
  line.il = this.nut;
  
  Tokens ut = new Tokens();
  
  String xaddr=null;
  String vd=null;
  String tsA="T";
  String func=null;
  String prevt=null;
  String tsG=null;
  boolean isFloat=false; // last token is an fptx var
  boolean isDouble=false; // last token is a dptx var

  boolean unroll=ent.eqs(0, "for");
  
  for (int i=0; i<len; i++) {
   String t = ent.get(i);
   if (t.equalsIgnoreCase("[")) iblk = i;  // remember last subscript start
   if (t.equalsIgnoreCase(">>")) t=">>>"; // always unsigned
   
   if (t.equals("++")) {
	   // Only "x ++" as a whole statement, or the operator inside a for header, is rewritten.
	   // Elsewhere the token is kept and a warning is raised.
	   if (i!=1 && !unroll)
		   M.warning("Construct not pipeable: " + ent);
	   else t = "= " + prevt + " + 1";
   }
   if (t.equals("--")) {
	   if (i!=1 && !unroll)
		   M.warning("Construct not pipeable: " + ent);
	   else t = "= " + prevt + " - 1";
   }
   
   // Must run before the generic '+=' rewrite. When the target has an accumulator alias, the
   // target token is replaced by the alias and the operator becomes a plain '=', so "s += v" with
   // alias "s_a[I1]" yields "s_a[I1] = v".
   if (t.equals("+=") && i==1 && tac.get(prevt)!=null) {
	   ut.rep(0, (String)tac.get(prevt));
	   t = "=";
   }
   if (t.equals("+=")) t = "= " + prevt + " + ";
   if (t.equals("-=")) t = "= " + prevt + " - ";
   if (t.equals("*=")) t = "= " + prevt + " * ";
   if (t.equals("/=")) t = "= " + prevt + " / ";
   if (t.equals("&=")) t = "= " + prevt + " & ";
   if (t.equals("|=")) t = "= " + prevt + " | ";
   if (t.equals("<<=")) t = "= " + prevt + " << ";
   if (t.equals(">>=")) t = "= " + prevt + " >> ";
   
   // "1 / x" becomes "invf ( x )". If x is followed by '(' it is taken as a function name, so "1 /
   // sqrt ( y )" becomes "invsqrt ( y )".
   if (t.equals("/") && prevt.equals("1")) {
	   if (ent.eqs(i+2, "(")) {
		   ut.rep(i-1, "inv"+ent.get(++i));
		   t = ""; 
	   }
	   else {
		   ut.rep(i-1, "invf");
		   t = "( "+ent.get(++i)+" )";
	   }
   }

   // Float and double multiply or divide become a call named after the operation and both operand
   // types. For example, "a * b" with fptx a and b gives "mulff ( a , b )", and the left operand
   // already appended is overwritten by that name.
   if ((t.equals("*") || t.equals("/")) && (isFloat || isDouble)) {
	    String ts = (t.equals("/")? "div" : "mul") + (isDouble? "d" : isFloat? "f" : "i");
	    i++;
	    String arg = ent.get(i);
	    boolean isv = isAlpha(arg) && getVar(arg) != null;
	    // A non-variable right operand only raises a warning, and translation continues with the
	    // integer suffix.
	    if (isv==false) M.warning("Equation not pipeable: "+ent+" : "+arg);
	    boolean isc = isv && getVar(arg).startsWith("CxFptx");
	    boolean isf = isv && getVar(arg).startsWith("fptx");
	    boolean isdp = isv && getVar(arg).startsWith("dptx");
	    ut.rep(-1, ts + (isc ? "c" : isdp ? "d" : isf ? "f" : "i"));

	    String w = "( "+prevt+" , ";
	    w += ent.get(i) + " ";
	    if (ent.eqs(i+1, "[")) {
	    	do w += ent.get(++i) + " "; while(!ent.eqs(i, "]"));
	    }
	    w += ") ";
	    t = w;
   }
   ut.app(t);
   // After ']' the previous token covers the whole subscript from the name before the last '['. So
   // "a [ i ] += 2" expands to "a [ i ] = a [ i ] + 2".
   if (t.equals("]")) prevt = ent.get(iblk-1, i+1);
   else prevt = t;
   // These flags describe the token just appended and are read by the next operator.
   boolean isv = isAlpha(t) && getVar(t)!=null;
   boolean isc = isv && getVar(t).startsWith("CxFptx");
   isFloat = isv && getVar(t).startsWith("fptx");
   isDouble = isv && getVar(t).startsWith("dptx");
  }
  
  String  st = ut.get(0);
  ut.get(1);
  String  val = ut.get(-1);
  
  boolean dv = val.equals(";");
  boolean isd = isDecl(st);
  if (isd) vd = st;
  
  if (debug)
   System.out.println(il+":"+nut+":"+itop+"> "+ent);
  
    // --- format and check names
    int len1 = ut.len();
    for (int i=0; i<len1; i++) {
     String s = ut.get(i);
     
	 if (s.equals("this.halo.prep")) {
       s = "c_prep";
       hasPreProcess = 1;
     }

     int idot = s.indexOf('.');
     
     String sv = idot > 0 ? s.substring(0, idot) : s;
     String pvc = getVar(sv);
     if (s.equals("=")) {
      // A declaration initializer is blanked up to the final ';' and ieq stays -1, so "int x = 5
      // ;" is treated as a plain decl.
      if (isd && i==2) {
       s = "";
       for (int j=i+1; j<len1-1; j++) ut.rep(j, "");
      }
      else ieq = i;
     }

     if (sv.equals("this") && idot > 0) {
      ird = ieq > 0;
      String name = s.substring(idot+1).replace(".", "_");
      if (ut.eqs(i+1, "[")) s = s.replace(".", "_");
      else {
       // A this.X reference without a subscript becomes a bus access. It is a read if '=' came
       // earlier on the line, otherwise a write.
       s = ird ? "c_rbus" : "c_wbus";
       xaddr = "CV_"+name;
      }
      String typo = (String)tg.get(name);
      // A global wider than 32 bits selects the two-word Ram_rdx/Ram_wrx path below.
      if (typo != null) isDouble = typeDef(typo).bits > 32;
     }
     else if (idot > 0 && pvc != null) {
      String meth = s.substring(idot+1);
      // getC on a StreamI becomes name_rsel, and the following "( )" tokens are blanked.
      if (pvc.equals("StreamI") && meth.equals("getC")) {
       s = sv+"_rsel";
       ut.rep(i+2, " ");
       ut.rep(i+1, " ");
      }
      else if (ut.eqs(i+1, "(")) ifunc = i; // method call
      else if (isSub(sv, gvars)) s = s.replace('.', '_');
     }
     else if (idot < 0 && pvc == null && i == 0 && sv.startsWith("process")) {
      ifunc = 0;
     }

     if (isd) {
      if (i==1 || ut.eqs(i-1, ",")) {
       tl.add(s, vd);
       if (line.hasComment("loopinit")) {
          addLoopInit("    "+s + " <= 0;\n");
       } 
       if (line.hasComment("init")) {
        addLoopInit("    if (rst) " + s + " <= 0;\n");
       }
       if (line.hasComment("reset")) {
           addLoopInit("    if (frst) " + s
             + " <= " + line.getComment("reset") + ";\n");
       }
      }
      // Once '=' has been seen in a declaration, the rest of the line is left as it is.
      if (ieq>0) break;
     }
     
     ut.rep(i, s);
   }   
   
    String si = ut.toString();   
    String isat= getVar(st);
    String flg = ut.get(ieq+1);
     
    String fe = (String)tfd.get(flg+"_V");
    boolean issue = ut.eqs(1, "(") && ut.eqs(-2, ")") && ut.eqs(-1, ";");
    vxdelay = 0;
    vodelay = 0;
    KeyVector elseDep = null;
    
    if (st.equals("noSV")) {
      func = "noSV";
      line.addV("if (xn#) begin   end");
    }
    else if (isd) {
     func = ieq > 0 ? "decleq" : "decl";
     if (genLevel>0)  func = "gen"+func;
    }
    else if (ieq==1 && isat!=null && isat.equals("genvar")) {
     line.addV("localparam "+ut, 0);
    }
    else if (ifunc>=0 && dv) {
      String cfn = ut.get(ifunc);
      int idott = cfn.indexOf('.');
      if (idott > 0) {
       String ccfn = cfn.substring(0, idott);
       String meth = cfn.substring(idott+1);
       String cfunc = getVar(ccfn);
       func = cfunc + "_" + meth;
       ut.rep(ifunc, func);
       fe = makeFuncV(cfunc, meth, ccfn, ieq>0? ut.get(0,ieq) : ut.get(ifunc+2), ut, ifunc, line);
      }
      else {
       func = cfname+".CORE_"+cfn;
       fe = makeFuncV(cfname, "CORE", cfn, "", ut, ifunc, line);
      }
      // makeFuncV may append "a=<args>", and that part becomes the setLine arguments.
      int iam = fe.indexOf("a=");
      if (iam > 0) {
       tsA = fe.substring(iam+2);
       fe = fe.substring(0, iam).trim();
      }
      line.addV(fe, vodelay, vxdelay);
    }
    else if (ieq>0 && dv && xaddr!=null) { // bus access of this.X
     String rhs = ut.get(ieq+1, -1);
     String lhs = ut.get(0, ieq);
     if (isDouble) {
      func = ird ? "Ram_rdx" : "Ram_wrx";
      if (ird) {
       line.addV("if (en#) begin c_rd <= T; c_adr <= " + xaddr + "; end NL4if (xn#) begin " + lhs + " <= "
               + rhs + "; end", 3);
       tsA = xaddr;
      }
      else {
       // A 64-bit write is split into two 32-bit bus writes. The low word goes to the address on
       // en#, and the high word (value >> 32) goes to address+4 on xn#.
       line.addV("if (en#) begin c_wr <= T; c_adr <= " + xaddr + "; c_wbus <= " + rhs
               + "; end NL4if (xn#) begin c_wr <= T; c_adr <= " + xaddr + "+4; c_wbus <= (" + rhs
               + ")>>32; end", 2);
       tsA = xaddr;
       aline(il+1).addComment("iDelayOff=1");
      }
     }
     else {
      func = ird ? "Ram_rd" : "Ram_wr";
      if (ird) {
       line.addV("if (en#) begin c_rd <= T; c_adr <= " + xaddr + "; end NL4if (xn#) begin " + lhs + " <= "
               + rhs + "; end", 3);
       tsA = xaddr;
      }
      else {
       line.addV("if (xn#) begin c_wr <= T; c_adr <= " + xaddr + "; c_wbus <= " + rhs + "; end");
       tsA = xaddr;
      }
     }
    }
    else if (ieq>0 && dv) {
     func = "setVar";
     String lhs = ut.get(0, ieq);
     if (ieq==1 && fe!=null) { // function with a definition template
      int iopen = ut.find("(", 2);
      int iclose = ut.findBalanced(")", iopen);
      int icomma1 = ut.find(",", iopen);
      // With fewer than three arguments, the missing bounds fall back to the closing paren.
      if (icomma1 < 0) icomma1 = iclose;
      int icomma2 = ut.find(",", icomma1+1);
      if (icomma2 < 0) icomma2 = iclose;
      int ihash = fe.indexOf('#');
      // Template placeholders work as follows. F is the target and '=' becomes '<='. T1 and T2
      // take f_tmp slots, and tmpno only grows here, so each use gets its own slot. X, Y and Z
      // take the first three call arguments.
      String fs = fe.replace("F", lhs).replace("=", "<=");
      if (fs.indexOf("T1") >= 0) {
       fs = fs.replace("T1", "f_tmp[" + tmpno + "]");
       tmpno++;
      }
      if (fs.indexOf("T2") >= 0) {
       fs = fs.replace("T2", "f_tmp[" + tmpno + "]");
       tmpno++;
      }
      String fx = fs.replace("X", ut.get(iopen+1, icomma1)).replace("Y", ut.get(icomma1+1, icomma2))
              .replace("Z", ut.get(icomma2+1, iclose));
      if (fx.indexOf("_task") > 0) {
       func = "doTask";
       // Text after the first ';' in a task template is its delay, which defaults to 1.
       int isemi = fx.indexOf(";");
       int delay = 1;
       if (isemi > 0) {
        delay = Convert.s2l(fx.substring(isemi+1));
        fx = fx.substring(0, isemi+1);
       }
       String fh = fx.replace("#", " #");
       String task;
       // Templates with a '#' parameter list get the instance name and control ports after ")(".
       // Others get them after "_task(".
       if (ihash > 0) {
        task = fh.replace(")(", ") fn" + nut + " (clks,rst,c_en[" + nut + "],c_xn[" + nut + "], ");
       }
       else {
        task = fh.replace("_task(",
                "_task fn" + nut + " (clks,rst,c_en[" + nut + "],c_xn[" + nut + "], ");
       }
       tfq.add("fn" + nut, task);
       line.addV("if (xn#) begin /* " + ut.toString().replace("=", "<=") + " */ end ", delay);
      }
      else {
       // ";;" splits the template into an en# stage and an xn# stage.
       line.addV("if (en#) begin " + fx.replace(";;", "; end NL4if (xn#) begin ") + " end ", 2);
      }
      if (line.hasComment("init")) {
       addLoopInit("    if (rst) " + st + " <= 0;\n");
      }
     }
     else if (line.hasComment("accum")) {
      pev = true;
      func = "Accum";
      String comment = line.getComment("accum");
      String plen = (String)tp.get(comment);
      int icolon = comment.indexOf(":");
      String accloop = line.getComment("accloop");
      String extra = accloop != null && accloop.charAt(0) == '~' ? "," + accloop.substring(1) : "";
      // No accloop gives a delay of 1. "~3" gives 4 and also passes 3 as an extra sumf parameter.
      // "5" gives 4.
      int loopDelay = accloop == null ? 1
              : accloop.startsWith("~") ? Convert.s2l(accloop.substring(1)) + 1 : Convert.s2l(accloop) - 1;
      // An accum comment of the form "a:b" uses a as the sumf size and looks up b in tp for the
      // length.
      if (icolon > 0) {
       plen = (String)tp.get(comment.substring(icolon+1));
       comment = comment.substring(0, icolon);
      }
      int n = resolveConstant(plen);
      // Adder tree depth is ceil(log2 n) with a minimum of 1: n=8 gives 3, n=5 gives 3, and n=2
      // gives 1.
      int stages = 1; // adder tree depth
      for (int k = 2; k < n; k *= 2) {
       stages++;
      }
      String acc = st.replace(".", "_") + "_a";
      tac.add(st, acc + "[I" + (genLevel + 1) + "]");
      int inext = findNextAssignOf(st, il) - ilProc;
      line.addV("fptx " + acc + "[" + comment + "]; sumf #(" + comment + extra + ") fn" + nut
              + "(clk,rst, c_en[" + inext + "],c_xn[" + inext + "]," + acc + "," + st + ");", stages + loopDelay);
      // Links the two lines. This line holds the negative offset, and the next assignment of the
      // same variable holds this line's number, which it later uses as c_en index for setAcc.
      line.iacc = -inext;
      pline(inext).iacc = nut;
      unLoopInit(st);
     }
     else {
      String rhs = ut.get(ieq+1, -1);
      int odelay = 1;
      if (line.hasComment("odelay")) odelay = line.getCommentN("odelay");
      // "assign" forces zero delay, which also adds a continuous assignment below.
      if (line.hasComment("assign")) odelay = 0;
      // Inside nested unrolled loops, the assignment is guarded by T rather than xn#.
      if (genLevel > 1) {
       line.addV("if (T) begin " + lhs + " <= " + rhs + "; end", odelay);
      }
      else {
       line.addV("if (xn#) begin " + lhs + " <= " + rhs + "; end", odelay);
      }
      if (odelay == 0) line.addA(lhs + "=" + rhs + ";");
      if (line.iacc > 0) {
       tsA = "c_en[" + line.iacc + "]";
       func = "setAcc";
      }
      if (line.hasComment("init") && ut.eqs(ieq-1, "]")) {
       String idx = ut.get(ieq-2);
       // Each reset cycle steps the index. The statement is added only once.
       String inc = "if (rst) " + idx + " <= " + idx + "+1;";
       if (loopInits.indexOf(inc) < 0) {
        addLoopInit("    " + inc + "\n");
       }
       func = "setVarI";
      }
     }
    }
    else if ((st.equals("print") || st.equals("vprint") || st.equals("dprint")) && dv) {
     func = "print";
     if (st.startsWith("v")) tsA = "s_vbpr[0]";
     if (st.startsWith("d")) tsA = "s_vbpr[1]";
     // %f and %b are printed in hex, and the l length modifier is dropped.
     String dpr = si.replace(st, "if (xn#) begin $write").replace("%f", "%x").replace("%b", "%x")
             .replace("lx", "x").replace("ld", "d") + " end";
     if (dbgcnt) {
    	 dpr = dpr.replace("begin", "begin $write(\"%x: \",c_cnt); ");
     }
     line.addV(dpr);
    }
    else if (st.equals("return") && dv) {
      func = "return";
      setTop(nut);
      String ret = ut.get(1,-1);
      if (isCore) {
    	  line.addV("if (xn#) begin c_stat <= "+ret+"; c_done <= T; end");
    	  tsA = "c_stat";
      }
      else if (line.hasComment("assign")) line.addA(curMethod+"_ret="+ret+";");
      else line.addV("if (xn#) begin "+curMethod+"_ret <= "+ret+"; end",1);
    }
    else if (issue) {
    	func = "doTask";
    	// "name ( ) ;" has four tokens, so arguments exist only beyond that. An MP comment becomes
    	// the instance parameter.
    	String nj = ut.len()>4 ? ut.get(2,-2) : "";
    	String task = ut.get(0);
    	String mp = ent.getComment("MP");
    	if (mp != null) task = task+" #"+mp;
    	String J = task+" fn"+nut+" (clks,rst, "+nj+");";
    	tfq.add("fn"+nut, J);
    }
    else if (st.equals("continue") && dv) {
      func = "continue";
      setTop(nut);
    }
    else if (st.equals("break") && dv) {
     func = "break";
     setTop(nut);
    }
    else if (st.equals("while") && ut.eqs(-2, ")")) {
     int istop = findStopCurlyFor(nut+ilProc)-ilProc;
     func = "While";
     tsA = ut.get(2,-2) + ",c_xn["+istop+"]";
     pushTop(nut);
     if (line.setPiped(pipeMode!=0))
     	{ pipeLevel++; vxdelay=1; }
     // clocksPer selects setLinx, with its value as an extra argument.
     if (line.hasComment("clocksPer")) {
    	 tsG = line.getComment("clocksPer");
    	 vxdelay = 2;
     }
     loopLevel++;
    }
    else if (st.equals("do") && ut.eqs(-1, "{")) {
     int istop = findStopCurlyFor(nut+ilProc)-ilProc;
     func = "DoWhile";
     tsA = "c_xn["+istop+"]";
     pushTop(nut);
     // Unlike While, a DoWhile is pipelined only in pipeMode 1.
     if (line.setPiped(pipeMode==1))
     	{ pipeLevel++; vxdelay=1; }
     loopLevel++;
    }
    else if (st.equals("forI")) {
     findStopCurlyFor(nut+ilProc);
     // Expects "forI ( i X n", where the token between index and bound is forced to '<'. The
     // counter wraps to 0 at n.
     ut.rep(3, "<");
     func = "ForI";
     tsA = "I<Nn,I+1<Nn".replace("I", ut.get(2)).replace("Nn", ut.get(4));
     line.addV("if (en# && ((I+1)<Nn)) I <= I+1; else I <= 0;".replace("I", ut.get(2))
             .replace("Nn", ut.get(4)));
     pushTop(nut);
     int dd = line.hasComment("clocksPer") ? line.getCommentN("clocksPer") : 1;
     if (line.setPiped(pipeMode!=0))
     	{ pipeLevel++; vxdelay =dd; }
     loopLevel++;
    }
    else if (st.equals("for") && ut.eqs(-2, ")")) {
     int ij = ut.find(";", 0);
     int ik = ut.find(";", ij+1);
     String loopVar = ut.get(2);
     ut.get(4, ij);
     String initVal = ut.get(ij-1, ij);
     String cond = ut.get(ij+1, ik);
     ut.get(ik-1, ik);
     ut.get(ik+3, -2);
     String step = ut.get(-3, -2);
     // Without an Unroll comment the loop runs sequentially. "k:..." unrolls k copies and steps by
     // k times the step. Any other value fully unrolls that many copies.
     String comm = ent.getComment("Unroll","F");
     String upto = "1";
     int posi = comm.indexOf(":");
     if (comm.equals("F")) { // simple function line
      func = "For";
      line.addV("if (xn#||rst) begin "+loopVar+" <= "+initVal+"; end else if (en#) begin "+loopVar
        +" <= "+loopVar+" + "+step+"; end", 0, 0);
      // The condition is tested on the next value, so "i<n" with step 1 becomes "i+1<n".
      tsA = cond.replace(loopVar,loopVar+"+"+step);
     }
     else if (posi > 0) {
     	func = "GenForP";
  	    vxdelay = 1;
        upto = comm.substring(0,posi);
        String aka = step.equals("1") ? upto : step+"*"+upto;
        line.addV("if (xn#||rst) begin "+loopVar+" <= "+initVal+"; end else if (en#) begin "+loopVar
                  +" <= "+loopVar+" + "+aka+"; end", 0, 0);
        tsA = cond.replace(loopVar,loopVar+"+"+aka);
        genLevel++;
        // The arrays hold 5 slots and slot 0 is unused, so at most four unrolled loops may nest.
        genvars[genLevel] = loopVar;
        genfuncs[genLevel] = func;
     }
     else {
      func = "GenFor";
      tsA = "T";
      upto = comm;
      genLevel++;
      genvars[genLevel] = loopVar;
      genfuncs[genLevel] = func;
     }
     pushTop(nut);
     if (line.setPiped(true)) pipeLevel++;
     loopLevel++;
     line.genvar = loopVar;
     line.genlen = upto;
     line.unroll = comm;
    }
    else if (st.equals("if") && ut.eqs(-2, ")")) {
     func = "If";
     tsA = ut.get(2, -2);
     pushTop(nut);
     ifLevel++;
    }
    else if (st.equals("else")) {
     boolean noCond = !ut.eqs(-2, ")");
     int iILC = findStartCurlyFor(il-1);
     func = "ElseIf";
     vxdelay = 0;
     String cond;
     if (noCond) cond = "T";
     else {
      // An "else if (" condition starts at token 3 and inherits the dependencies of the if that
      // opens the chain.
      cond = ut.get(3, -2);
      elseDep = aline(findStartIfForElse(il-1)).dep;
     }
     tsA = cond + ",c_xn["+aline(iILC).il+"]";
     pushTop(nut);
     ifLevel++;
    }
    else if (st.equals("}")) {
      int iILC = findStartCurlyFor(il);
      Line tmp = aline(iILC);
      Tokens ih = tmp.ut;
      if (tmp.method!=null) {
          func = "endMethod";
      }
      else {
       popTop();
       func = "end"+tmp.func;
       tsA = "c_xn["+tmp.il+"],"+"F";
       if (tmp.isFunc("DoWhile")) {
        setTop(nut);
        if (tmp.piped)pipeLevel--;
        loopLevel--;
        // A do-while condition is read from "} while ( c ) ;" on the closing line.
        tsA = ut.get(3, -2) + ",F";
       }
       if (tmp.isFunc("While")) {
        setTop(nut);
        if (tmp.piped) pipeLevel--;
        loopLevel--;
       }
       if (tmp.isFunc("GenFor")) {
        // The check runs before pipeLevel drops, so only a GenFor outside any pipelined loop
        // resets the top.
        if (pipeLevel == 0) setTop(nut);
        pipeLevel--;
        loopLevel--;
        genLevel--;
        if (genLevel==0) genLC = null;
        // Makes the closing brace report the genLevel it closes.
        pev = true;
        line.addV("}");
       }
       if (tmp.isFunc("For")) {
        setTop(nut);
        if (tmp.piped) pipeLevel--;
        loopLevel--;
       }
       
       // Matches endWhile and endDoWhile.
       if (func.indexOf("While") > 0) {
        tsA += findContinues(iILC,il);
       }
       if (func.startsWith("endE")) func = "endIf";
       if (func.equals("endIf")) {
        if (pipeLevel == 0) setTop(nut);
        // A following else turns this into endIfE and retags the opening If as IfElse, both in its
        // func and in its setLine text. Otherwise the closing line collects the else chain.
        if (atoken(il+1).eqs(0, "else")) {
         func += "E";
         if (tmp.func.equals("If")) {
          tmp.func = "IfElse";
          ih.rep(1, ih.get(1).replace("If", "IfElse"));
         }
        }
        else {
         tsA += findElses(il);
        }
        tmp = aline(findStartIfForEnd(il)); 
        ifLevel--;
        ifend = 1;
       }
      } 
    }
   
   line.func = func;
   line.args = tsA;
   line.itop = itop;
   line.pipeLevel = pipeLevel;
   line.loopLevel = loopLevel;
   // ifend keeps the closing brace at the level of the if it ends.
   line.ifLevel = ifLevel + ifend;
   line.genLevel = genLevel+(pev?1:0);
   line.xdelay = ""+vxdelay;
   line.addU(ut); // encode declared and used vars
   
   // --- final - add line to seq ---
   
   if (func!=null && !func.startsWith("decl")) {
    String locClk = line.hasComment("Clk2x") || pline(itop).hasComment("Clk2x") ? "clk2" : "clk";
    if (elseDep != null) {
     addDependencies(il, elseDep, true);
    }
    else {
     line.dep = getDependencies(il);
    }
   
    if (line.hasComment("addDep")) 
	   line.dep.put(line.getComment("addDep"), "O");

    // The condition arguments are always a pair: empty becomes "T,F", and a single condition gets
    // ",F" appended.
    if (tsA.length() == 0) tsA = "T,F";
    else if (tsA.indexOf(",") < 0) tsA += " ,F";
  
    String iDebug = dbgobf ?  "#("+itop+",d,o) " : ""; 
    if (tsG!= null)
     ut.rep("setLinx "+iDebug+"f_"+nut
     +" (c_ln["+nut+"],\""+func+"\","+tsA+","+tsG+");");
    else
     ut.rep("setLine "+iDebug+"f_"+nut
     +" (c_ln["+nut+"],\""+func+"\","+tsA+");");
   
    // --- add to genfor ---
    if (genLevel>0 && !line.isFunc("GenFor")) {
     // replace genfor vars
     if (line.assigns!=null) {
      String assigns = line.assigns;
      // Each genvar is replaced by its instance index I<level>, or by "I<level>+var" for a partial
      // unroll. IX and IY then name the innermost level and the next one out.
      for (int ul = 1; ul<=line.genLevel; ul++) {
       boolean ip = genfuncs[ul]!=null && genfuncs[ul].equals("GenForP");
       assigns = replaceSymbols(assigns, genvars[ul], ip ? "I"+ul+"+"+genvars[ul] : "I"+ul);
      }
      line.addA(assigns.replace("IX", "I"+genLevel).replace("IY", "I"+(genLevel-1)));
     }
     if (line.vt!=null) {
      for (int ul = 1; ul<=line.genLevel; ul++) {
       boolean ip = genfuncs[ul]!=null && genfuncs[ul].equals("GenForP");
       line.vt.replace(genvars[ul], ip ? "I"+ul+"+"+genvars[ul] : "I"+ul);
      }
      int UC = genLevel;
      line.vt.replace("IX", "I"+UC);
      line.vt.replace("IY", "I"+(UC-1));
     }
    }
   }
   return ut;
 }
 
}
