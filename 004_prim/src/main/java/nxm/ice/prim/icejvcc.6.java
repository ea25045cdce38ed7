package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

/**
* Converts Java dialect to Verilog file for PE module.
*/
public class icejvcc extends Primitive implements AsciiMap
{
  KeyVector tg,tl;
  KeyVector tp;     // parameters
  KeyVector tac;    // assigned var for accum
  KeyVector tfd,tfq;// Function Defs
  String cfname = null;
  String genLC = null;
  
  int vxdelay, vodelay;//...of current line
  int tmpno,pipeMode;
  boolean dbgobf,dbgcnt,debug;
  
  String gvars = ",c,s,si,so,bi,bo,sip,sop,";
  
  boolean isCore;
  String curMethod = "none";
  
  String[] genvars  = new String[5], 
           genfuncs = new String[5]; 

  int ilProc = 0; // line index of process start
  int pipeLevel = 0;
  int genLevel  = 0, loopLevel = 0;
  int ifLevel   = 0, nut = 0;
  String loopInits;
  
  
  /**
  * Make Verilog from Java.
  * If contextual information is needed from the *.java file,
  * the orginating line is available as the line object.
  * Must insert all Verilog statements ending with ';', BEGIN, END.
  */
  Tokens makeSubsV(Line line, int lineNo) 
  { int ibr,lineIx,itl,itop,degen,deif;
  Tokens otokens = line.at;
  int ieq = -1;
  int ifunc = -1;// Col of function name
  boolean rw = false;
  lineIx = nut;
  int otl = otokens.len();
  itop = getTop(lineIx);
  ibr = degen = deif = 0;
  line.il = nut;
  Tokens tokens = new Tokens();
  String caddr = null;
  String raddr = null;
  String decl = null;
  String args = "T", func = null;
  String sl = null;
  String xargs = null;// extra args
  boolean isVar = false;
  boolean isFloat = false;
  boolean isDouble = false;
  boolean isCxFlt= false;
  
  boolean isFor = otokens.eqs(0,"for");
  for(int i=0;i<otl;i++) 
  { String s = otokens.get(i);
    if (s.equals("[")) ibr=i;
    // Verilog >>> keeps the sign-propagating shift of Java's >>; plain >> would zero-fill.
    if ( s.equals(">>"))s=">>>";
    // i is position, sl is previous token
    if ( s.equals("++")) 
    { if (i != 1 && !isFor) M.warning("Construct not pipeable: "+otokens);
      else s="= "+sl+" + 1"; 
    }
    if ( s.equals("--")) 
    { if (i != 1 && !isFor) M.warning("Construct not pipeable: "+otokens);
      else s="= "+sl+" - 1"; 
    }
    // This must run before the generic "+=" rewrite below; once s is "=", that rewrite no longer
    // fires.
    if ( s.equals("+=") && i==1 && tac.get(sl) != null)
    { tokens.rep(0,(String)tac.get(sl)); // a+=b -> a[I+1] ...
      s="="; 
    }
    if ( s.equals("+=")) s="= "+sl+" + ";
    if ( s.equals("-=")) s="= "+sl+" - ";
    if ( s.equals("*=")) s="= "+sl+" * ";
    if ( s.equals("/=")) s="= "+sl+" / ";
    if ( s.equals("&=")) s="= "+sl+" & ";
    if ( s.equals("|=")) s="= "+sl+" | ";
    if ( s.equals("<<=")) s="= "+sl+" << ";
    if ( s.equals(">>=")) s="= "+sl+" >> ";
    // "1 / f ( ..." becomes "invf ( ..." and keeps the parenthesis; any other "1 / x" becomes
    // "invf ( x )". Both consume the divisor token.
    if ( s.equals("/") && sl.equals("1")) 
    { if ( otokens.eqs(i+2,"("))
      { tokens.rep(i-1,("inv"+otokens.get(++i)));
        s="";
      }
      else
      { tokens.rep(i-1,("invf"));
        s = "( "+otokens.get(++i)+" )";
      }
    }
    
    // With float or double operands the operator becomes a call whose name encodes both types,
    // e.g. fptx times dptx gives "mulfd ( a , b )". The first operand, already appended, is
    // replaced by that name. The type flags are overwritten with the second operand's type here
    // and reset after the append.
    if ( (s.equals("*") || s.equals("/")) && (isFloat || isDouble)) 
    { String sf = s.equals("/") ? "div" : "mul";
      sf += (isDouble ? "d" : isFloat ? "f" : "i");// orig type
      String sn = otokens.get(++i);// get second operand
      isVar = isAlpha(sn) && getVar(sn) != null;
      if (!isVar) M.warning("Equation not pipeable: "+otokens+" : "+sn); 
      isCxFlt =  isVar && getVar(sn).startsWith("CxFptx");
      isFloat =  isVar && getVar(sn).startsWith("fptx");
      isDouble = isVar && getVar(sn).startsWith("dptx");
      sf += (isCxFlt ? "c" : isDouble ? "d" : isFloat ? "f" : "i");// other type
      tokens.rep(-1,sf);
      s = "( "+sl+" , ";
      s += otokens.get(i)+" ";
      if (otokens.eqs(i+1,"["))
      { do s += otokens.get(++i)+" ";
        while (!otokens.eqs(i,"]"));
      }
      s += ") ";
    }
    tokens.app(s);
    // After "]" the previous operand is the whole indexed expression, so "a [ k ] += b" becomes "a
    // [ k ] = a [ k ] + b".
    sl = s.equals("]") ? otokens.get(ibr-1,i+1) : s;// after ], the whole indexed operand
    isVar = isAlpha(s) && getVar(s) != null;
    isCxFlt =  isVar && getVar(s).startsWith("CxFptx");
    isFloat =  isVar && getVar(s).startsWith("fptx");
    isDouble = isVar && getVar(s).startsWith("dptx");
  }
    
  String fitem = tokens.get(0);

  String sitem = tokens.get(1);
  String litem = tokens.get(-1);
  String delay = "0";
  boolean cterm = litem.equals(";");
  boolean isDecl = isDecl(fitem);
  if (isDecl) decl = fitem;
  if (debug)
    System.out.println(""+lineNo+":"+lineIx+":"+itop+"> "+otokens);

  int ip;
  // squeeze out periods
  itl = tokens.len();
    
  for(int i=0;i<itl;i++)
  { String item = tokens.get(i);// str comes 1 word at at time
    ip  =  item.indexOf('.');
    String var = (ip>0) ? item.substring(0,ip) : item;
    String vtype = getVar(var);

    if (item.equals("=")) 
    { if (isDecl && i==2) 
      { item="";
        for(int ii=i+1;ii<itl-1;ii++)
          tokens.rep(ii,"");
      }
      else ieq = i;
    }
    // rw is true once an "=" has been seen before this token: this.x on the right is a bus read
    // and on the left a bus write. Indexed fields stay local arrays named this_x. A field wider
    // than 32 bits needs two bus transfers.
    if (var.equals("this") && ip>0)
    { rw = ieq > 0;
      String vname = item.substring(ip+1).replace(".","_");
      if (tokens.eqs(i+1,"["))
        item = item.replace(".","_");
      else
      { item = rw ? "c_rbus" : "c_wbus";
        caddr = "CV_"+vname;
      }
      String wtype = (String)tg.get(vname);
      if (wtype != null)
        isDouble = typeDef(wtype).bits > 32;
    }
    else if (ip > 0 && vtype != null)
    { if (tokens.eqs(i+1,"("))
        ifunc = i;
      else if (isSub(var,gvars))
        item = item.replace('.','_');
    }
    else if (ip<0 && vtype == null && i==0 && var.startsWith("process"))
      ifunc = 0;
          
    if (isDecl)
    { if (i==1 || tokens.eqs(i-1,","))
      { tl.add(item,decl);
        if (line.hasComment("init"))
          addLoopInit("    if (rst) "+item+" <= 0;\n");
      }
      if (ieq > 0) break;
    }
    tokens.rep(i,item);
  }

  String s = tokens.toString();
  int b1 = s.indexOf('(');
  int b2 = s.lastIndexOf(')');
  String vtype = getVar(fitem);
  String pfn = tokens.get(ieq+1);
  String pfd = (String)tfd.get(pfn+"_V");
  boolean isTask = tokens.eqs(1,"(") && tokens.eqs(-2,")") && tokens.eqs(-1,";");
  vxdelay = vodelay = 0;
  KeyVector kvtop = null;
  // The branches are tested in order and a line takes the first shape it matches. A call with an
  // assignment is therefore handled as a call, not as a RAM access or an assignment.
  if (fitem.equals("noSV"))
  { func = "noSV";
    line.addV("if (xn#) begin   end");
  }
  
  else if (isDecl)
  { func = (ieq>0)? "decleq" : "decl";
    if (genLevel > 0) func = "gen"+func;
  }
    
  else if (ieq==1 && vtype != null && vtype.equals("genvar"))
  { line.addV("localparam "+tokens,0);
  }
    
  // function call    
  else if (ifunc >=0 && cterm)
  { String item = tokens.get(ifunc);
    ip = item.indexOf('.');
    String var = ip>0 ? item.substring(0,ip) : null;
    String meth = ip>0 ? item.substring(ip+1) : null;
    if (ip > 0)
    { String type = getVar(var);// Arith
      func = type+"_"+meth; //Arith_intPow
      tokens.rep(ifunc,func);
      String fval = ieq > 0 ? tokens.get(0,ieq) : tokens.get(ifunc+2);
      s = makeFuncV(type,meth,var,fval,tokens,ifunc,line);
    }
    else// core
    { func = cfname+".CORE_"+item;
      s = makeFuncV(cfname,"CORE",item,"",tokens,ifunc,line);
    }
    int ia = s.indexOf("a=");// set args if function
    if (ia>0)
    { args = s.substring(ia+2);
      s = s.substring(0,ia).trim();
    }
    line.addV(s,vodelay,vxdelay);
  }
    
  // RAM read / write
  else if (ieq>0 && cterm && caddr != null)
  { String equ = tokens.get(ieq+1,-1);
    String res = tokens.get(0,ieq);
    // Values wider than 32 bits take two bus cycles. A write sends the low word to caddr on en#
    // and the high word to caddr+4 on xn#, and the following line is told to skip its input delay.
    if (isDouble)
    { func = (rw ? "Ram_rdx" : "Ram_wrx");
      if (rw)
      { line.addV(
        "if (en#) begin c_rd <= T; c_adr <= "+caddr+"; end "+
        "NL4if (xn#) begin "+res+" <= "+equ+"; end",3);
        args = caddr;
      }
      else 
      { line.addV(
        "if (en#) begin c_wr <= T; c_adr <= "+caddr+"; c_wbus <= "+equ+"; end "+
        "NL4if (xn#) begin c_wr <= T; c_adr <= "+caddr+"+4; c_wbus <= ("+
        equ+")>>32; end",2);
        args = caddr ;
        aline(lineNo+1).addComment("iDelayOff=1");
      }
    }
    else 
    { func = rw ? "Ram_rd" : "Ram_wr";
      if (rw)
      { line.addV(
        "if (en#) begin c_rd <= T; c_adr <= "+caddr+"; end "+
        "NL4if (xn#) begin "+res+" <= "+equ+"; end",3);
        args = caddr;
      }
      else
      { line.addV(
        "if (xn#) begin c_wr <= T; c_adr <= "+caddr+"; c_wbus <= "+equ+"; end");
        args = caddr ;
      }
    }
  }
    
  // assign const
  else if (ieq>0 && cterm)       // assign
  { func = "setVar";
    String res = tokens.get(0,ieq);

    if (ieq==1 && pfd != null)   // PRIM call with output
    { int ib1  = tokens.find("(",2);
      int ib2  = tokens.findBalanced(")",ib1);
      int ic1  = tokens.find(",",ib1);
           // Missing arguments fall back to the closing parenthesis, so f(a) gives X as "a" and
           // empty Y and Z.
           if (ic1<0) ic1 = ib2;
      int ic2  = tokens.find(",",ic1+1);
           if (ic2<0) ic2 = ib2;
      // A "#" in the template means the instance ports follow the parameter list at ")("; without
      // one they follow "_task(".
      int ips = pfd.indexOf('#');
      pfd = pfd.replace("F",res);
      pfd = pfd.replace("=","<=");
      // Each temporary takes the next f_tmp slot; tmpno is only ever raised here.
      if (pfd.indexOf("T1") >= 0)
        { pfd = pfd.replace("T1","f_tmp["+tmpno+"]"); tmpno++; }
      if (pfd.indexOf("T2") >= 0)
        { pfd = pfd.replace("T2","f_tmp["+tmpno+"]"); tmpno++; }
      pfd = pfd.replace("X",tokens.get(ib1+1,ic1));
      pfd = pfd.replace("Y",tokens.get(ic1+1,ic2));
      pfd = pfd.replace("Z",tokens.get(ic2+1,ib2));
      if (pfd.indexOf("_task")>0) 
      { func = "doTask";
        int ic = pfd.indexOf(";");
        int tdel = 1;
        // Text after the first ";" of a task template is its delay in clocks; the default is 1.
        if (ic > 0) 
        { tdel = Convert.s2l(pfd.substring(ic+1));
          pfd = pfd.substring(0,ic+1);
        }
        pfd = pfd.replace("#"," #");
        if (ips>0)
          pfd=pfd.replace(")(",")"+" fn"+lineIx+" (clks,rst,c_en["+
          lineIx+"],c_xn["+lineIx+"], ");
        else
          pfd=pfd.replace("_task(","_task"+" fn"+lineIx+" (clks,rst,c_en["+
          lineIx+"],c_xn["+lineIx+"], ");
        tfq.add("fn"+lineIx,pfd);
        line.addV("if (xn#) begin /* "+tokens.toString().
        replace("=","<=")+" */ end ",tdel);
      }
      else
      { line.addV("if (en#) begin "+
        pfd.replace(";;","; end NL4if (xn#) begin ")+" end ",2);
      }
      if (line.hasComment("init"))
        addLoopInit("    if (rst) "+fitem+" <= 0;\n");
    }
    else if (line.hasComment("accum"))    
    { degen = 1;
      func = "Accum"; 
      String na = line.getComment("accum");
      String sna = (String)tp.get(na);
      int ind = na.indexOf(':');
      String accloop = line.getComment("accloop");
      String vd = (accloop != null && accloop.charAt(0) == '~') ? 
                  ","+accloop.substring(1) : "";
      // This loop count is added to the delay. No accloop gives 1, "~3" gives 4 and also passes
      // ",3" as a second sumf parameter, and a plain "3" gives 2.
      int lcnt = (accloop == null) ? 1 : 
        (accloop.startsWith("~")) ? (Convert.s2l(accloop.substring(1))+1):
         (Convert.s2l(accloop)-1);
      if (ind > 0) 
      { sna = (String)tp.get(na.substring(ind+1));
        na  = na.substring(0,ind);
      }
      int lna = resolveConstant(sna);
      if (lna == -999)
      { System.out.println("Err resolving constant for: "+line); lna = 0; }

      int odel=1;  
      // The delay grows by one per level of the summation tree: lna 8 gives odel 3 (ix 2, 4), lna
      // 5 also gives 3, and any lna of 2 or less leaves 1.
      for(int ix=2;ix<lna;ix*=2) odel++;
      String var = fitem.replace(".","_")+"_a"; 
      // Registering the array in tac makes a later "fitem += x" write element I<genLevel+1> of it
      // instead of expanding to a sum.
      tac.add(fitem,var+"[I"+(genLevel+1)+"]");
      // This is the offset of the next line assigning fitem, relative to the process start. The
      // two lines are cross-linked, negative here and positive there, so that assignment is
      // emitted as setAcc gated by this line's c_en.
      int iacc = findNextAssignOf(fitem,lineNo) - ilProc;
      odel += lcnt;// add accumulator loop count
      line.addV("fptx "+var+"["+na+"]; sumf #("+na+vd+") fn"+lineIx+
        "(clk,rst, c_en["+iacc+"],c_xn["+iacc+"],"+var+","+fitem+");",odel);
      line.iacc = -iacc;        // to this line; orig
      pline(iacc).iacc = lineIx;// from this line; orig
      unLoopInit(fitem);
    }
    else
    { String equ = tokens.get(ieq+1,-1);
      int odelay = 1;
      // The "assign" comment overrides "odelay" and also emits a continuous assignment.
      if (line.hasComment("odelay"))
        odelay = line.getCommentN("odelay");
      if (line.hasComment("assign")) 
        odelay = 0;
      // Inside a nested unrolled loop the register updates on every enable of the generate block
      // instead of waiting for xn#.
      if (genLevel > 1)// in genFor
          line.addV("if (T) begin "+res+" <= "+equ+"; end",odelay);
      else 
        line.addV("if (xn#) begin "+res+" <= "+equ+"; end",odelay);
      if (odelay==0) line.addA(res+"="+equ+";");
      if (line.iacc > 0) 
      { args = "c_en["+line.iacc+"]";
        func = "setAcc";
      }
      // An indexed target marked "init" gets its index stepped on reset; the step is added only
      // once, however many lines use it.
      if (line.hasComment("init") && tokens.eqs(ieq-1,"]"))
      { String initind = tokens.get(ieq-2);
        String loopInit =  "if (rst) "+initind+" <= "+initind+"+1;";
        if (loopInits.indexOf(loopInit) < 0)
          addLoopInit("    "+loopInit+"\n");
        func = "setVarI";
      }
    }        
  }
    
  // const print(...), vprint(...) or dprint(...)
  else if ((fitem.equals("print") || fitem.equals("vprint") || fitem.equals("dprint")) && cterm)
  { func = "print";
    if (fitem.startsWith("v")) args = "s_vbpr[0]";
    if (fitem.startsWith("d")) args = "s_vbpr[1]";
    s = s.replace(fitem,"if (xn#) begin $write");
    // Float and binary formats print as hex, and the Java long suffixes lx and ld map to Verilog x
    // and d.
    s = s.replace("%f","%x").replace("%b","%x").replace("lx","x").replace("ld","d");
    s = s+" end";
    if (dbgcnt) 
      s = s.replace("begin","begin $write(\"%x: \",c_cnt); ");
    line.addV(s);
  }
    
  // return(...)
  else if (fitem.equals("return") && cterm)
  { func = "return";
    setTop(lineIx);
    String equ = tokens.get(1,-1);
    if (isCore)
    { line.addV("if (xn#) begin c_stat <= "+equ+"; c_done <= T; end");
      args = "c_stat";
    }
    else if (line.hasComment("assign"))
      line.addA(curMethod+"_ret="+equ+";");
    else
      line.addV("if (xn#) begin "+curMethod+"_ret <= "+equ+"; end");
  }
    
  // task
  else if (isTask) 
  { func = "doTask";
    String equ = (tokens.len() > 4) ? tokens.get(2,-2) : "";
    String tstr = tokens.get(0);
    String parms = otokens.getComment("MP");
    if ( parms != null) tstr += " #"+parms;
    tstr += " fn"+lineIx+" (clks,rst, "+equ+");";
    tfq.add("fn"+lineIx,tstr);
  }
    
  // continue
  else if (fitem.equals("continue") && cterm)
  { func = "continue";
    setTop(lineIx);
  }
  // break
  else if (fitem.equals("break") && cterm)
  { func = "break";
    setTop(lineIx);
  }

  // while( ... )
  else if (fitem.equals("while") && tokens.eqs(-2,")"))
  { int ic = findStopCurlyFor(lineIx+ilProc);
    int endIx = ic - ilProc;
    func = "While";
    args = (tokens.get(2,-2)+",c_xn["+endIx+"]");
    pushTop(lineIx);
    if (line.setPiped(pipeMode != 0))
    { pipeLevel++;
      vxdelay=1;
    }
    if (line.hasComment("clocksPer"))
    { xargs = line.getComment("clocksPer");
      vxdelay=2;
    }
    loopLevel++;
  }

  // do -> end while 
  else if (fitem.equals("do") && tokens.eqs(-1,"{"))
  { int ic = findStopCurlyFor(lineIx+ilProc);
    int endIx = ic - ilProc;
    func = "DoWhile";
    args = "c_xn["+endIx+"]";
    pushTop(lineIx);
    if (line.setPiped(pipeMode == 1))
    { pipeLevel++;
      vxdelay=1;
    }
    loopLevel++;
  }

  // forI( ... ){  : for in a single cycle
  else if (fitem.equals("forI"))
  { /// forI( x += 1 < 4){ => forI( x,<,4){
    int ic = findStopCurlyFor(lineIx+ilProc);
    int endIx = ic - ilProc;
    tokens.rep(3,"<");
    func = "ForI";
    args = "I<Nn,I+1<Nn".replace("I",tokens.get(2)).replace("Nn",tokens.get(4));
    // The counter wraps inside one loop: with Nn of 4 it runs 0, 1, 2, 3, 0.
    line.addV("if (en# && ((I+1)<Nn)) I <= I+1; else I <= 0;".replace("I",tokens.get(2)).replace("Nn",tokens.get(4)));
    pushTop(lineIx);
    int cpp = line.hasComment("clocksPer") ? line.getCommentN("clocksPer") : 1;
    if (line.setPiped(pipeMode != 0))
    { pipeLevel++;
      vxdelay=cpp; 
    }
    loopLevel++;
  }

  // for( ... ) {     i=0,i+1,1
  else if (fitem.equals("for") && tokens.eqs(-2,")"))
  { int f1 = tokens.find(";",0);
    int f2 = tokens.find(";",f1+1);
    String fvar = tokens.get(2);
    String speq = tokens.get(4,f1);
    String fini = tokens.get(f1-1,f1);
    String test = tokens.get(f1+1,f2);
    String fifn = tokens.get(f2-1,f2);
    String fcnd = tokens.get(f2+3,-2);
    String finc = tokens.get(-3,-2);
    String unroll = otokens.getComment("Unroll","F");
    String fper = "1";// unroll for period
    int ic = unroll.indexOf(":");
    // Unroll "F" gives a sequential counter, "P:..." keeps a counter advanced by P per pass, and
    // anything else unrolls fully. The loop test checks the next value, fvar+finc.
    if (unroll.equals("F"))
    { func = "For";
      line.addV("if (xn#||rst) begin "+fvar+" <= "+fini+
      "; end else if (en#) begin "+fvar+" <= "+fvar+" + "+finc+"; end",0,0);
      args = test.replace(fvar,fvar+"+"+finc);
    }
    else
    { if (ic > 0)
      { func = "GenForP";
        vxdelay = 1;
        fper = unroll.substring(0,ic);
        // For example, step 1 with "4:" gives 4, and step 2 gives "2*4".
        finc = finc.equals("1") ? fper : finc+"*"+fper;
        line.addV("if (xn#||rst) begin "+fvar+" <= "+fini+
        "; end else if (en#) begin "+fvar+" <= "+fvar+" + "+finc+"; end",0,0);
        args = test.replace(fvar,fvar+"+"+finc);
        genLevel++;
        // genvars and genfuncs hold five entries with index 0 unused, so at most four unrolled
        // loops can nest.
        genvars[genLevel] = fvar;
        genfuncs[genLevel] = func;
      }
      else
      { func = "GenFor";
        args = "T";
        fper = unroll;
        genLevel++;
        genvars[genLevel] = fvar;
        genfuncs[genLevel] = func;
      }
    }
    pushTop(lineIx);
    if (line.setPiped(true))
    { pipeLevel++;
    }
    loopLevel++;
    line.genvar = fvar; line.genlen = fper; line.unroll = unroll; 
  }
  
  
  // if (...) 
  else if (fitem.equals("if") && tokens.eqs(-2,")"))
  { func = "If";
    args = tokens.get(2,-2);
    pushTop(lineIx);
    ifLevel++;
  }

  // else  or else if
  else if (fitem.equals("else"))
  { boolean justElse = !tokens.eqs(-2,")");
    // The c_xn of the block closed on the preceding line holds this branch off. For "else if" the
    // dependencies go to the line that starts the chain.
    int ic = findStartCurlyFor(lineNo-1);
    func = "ElseIf";
    vxdelay = 0;
    if (justElse)
    { args = "T";
    }
    else
    { args = tokens.get(3,-2);
      int ics = findStartIfForElse(lineNo-1);
      kvtop = aline(ics).dep;
    }
    args += ",c_xn["+aline(ic).il+"]";// hold off
    pushTop(lineIx);
    ifLevel++;
  }

  // }
  else if (fitem.equals("}"))
  { int ic = findStartCurlyFor(lineNo);
    Line lic = aline(ic);
    Tokens tu = lic.ut;
    if (lic.method != null)
    { func = "endMethod";     // assume matching }
    }
    else 
    { popTop();
      func = "end"+lic.func;
      args = "c_xn["+lic.il+"],F";
      if (lic.isFunc("DoWhile"))
      { setTop(lineIx);
        if (lic.piped) pipeLevel--;
        loopLevel--;
        // A do loop takes its condition from "} while ( ... ) ;" on this closing line.
        args = (tokens.get(3,-2)+",F");
      }
      if (lic.isFunc("While"))
      { setTop(lineIx);
        if (lic.piped) pipeLevel--;
        loopLevel--;
      }
      if (lic.isFunc("GenFor"))
      { if (pipeLevel==0) setTop(lineIx);
        pipeLevel--;
        loopLevel--;
        if ((--genLevel) == 0) genLC = null;
        degen=1;
        line.addV("}");
      }
      if (lic.isFunc("For"))
      { setTop(lineIx);
        if (lic.piped) pipeLevel--;
        loopLevel--;
      }
      if (func.indexOf("While") > 0)
      { args += findContinues(ic,lineNo);
      }
      // Closing an else or an else if is ended as an if.
      if (func.startsWith("endE")) func = "endIf";
      if (func.equals("endIf")) 
      { if (pipeLevel==0) setTop(lineIx);
        // An if followed by else becomes IfElse, and its already emitted call text is renamed to
        // match.
        if (atoken(lineNo+1).eqs(0,"else"))
        { func += "E";
          if (lic.func.equals("If"))
          { lic.func = "IfElse";
            tu.rep(1,tu.get(1).replace("If","IfElse"));
          }
        }
        else  args += findElses(lineNo);
        // Connect up dependencies
        int ics = findStartIfForEnd(lineNo);
        KeyVector kv = aline(ics).dep;
        ifLevel--;
        // deif and degen make this closing line report the level of the block it closes.
        deif=1;
      }
    }
  }
  line.func=func;
  line.args=args;
  line.itop=itop;
  line.pipeLevel=pipeLevel;
  line.loopLevel=loopLevel;
  line.ifLevel=ifLevel+deif;
  line.genLevel=genLevel+degen;
  line.xdelay =""+vxdelay;
      
  line.addU(tokens);

  if (func != null && !func.startsWith("decl"))
  { boolean clk2x = line.hasComment("Clk2x") || pline(itop).hasComment("Clk2x");
    String clk = clk2x ? "clk2" : "clk";
    
    // add dependencies
    if (kvtop != null)
      addDependencies(lineNo,kvtop,true);
    else
      line.dep = getDependencies(lineNo);
    if (line.hasComment("addDep"))
      line.dep.put(line.getComment("addDep"),"O");
    // setLine always receives at least two arguments; a missing second one is F.
    if (args.length() == 0) args = "T,F";
    else if (args.indexOf(",")<0) args +=" ,F";
    String params = (dbgobf) ? "#("+itop+",d,o) " : "";
    if (xargs != null)
      tokens.rep("setLinx "+params+"f_"+lineIx+
        " (c_ln["+lineIx+"],\""+func+"\","+args+","+xargs+");");
    else 
      tokens.rep("setLine "+params+"f_"+lineIx+
        " (c_ln["+lineIx+"],\""+func+"\","+args+");");
    if (genLevel > 0 && !line.isFunc("GenFor"))
    { if (line.assigns != null)
      { String ss = line.assigns;
        for(int gl=1;gl<=line.genLevel;gl++)
        { boolean isfull = (genfuncs[gl] == null || !genfuncs[gl].equals("GenForP"));
          ss = replaceSymbols(ss,genvars[gl],(isfull) ? "I"+gl : "I"+gl+"+"+genvars[gl]);
        }
        int gl=genLevel;
        ss = ss.replace("IX","I"+gl).replace("IY","I"+(gl-1));
        line.addA(ss);
      }
      if (line.vt != null)
      { for(int gl=1;gl<=line.genLevel;gl++)
        { boolean isfull = (genfuncs[gl] == null || !genfuncs[gl].equals("GenForP"));
          line.vt.replace(genvars[gl],(isfull) ? "I"+gl : "I"+gl+"+"+genvars[gl]);
        }
        int gl=genLevel;
        line.vt.replace("IX","I"+gl);
        line.vt.replace("IY","I"+(gl-1));
      }
    }
  }
  return tokens;
  }

}
