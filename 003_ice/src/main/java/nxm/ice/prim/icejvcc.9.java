package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

public class icejvcc extends Primitive implements AsciiMap {
  KeyVector tc;           // class numbers
  KeyVector tg;           // Current class gets
  KeyVector tgs;          // class: List of current class variables
  KeyVector tgp;          // Current class parameters
  KeyVector tgps;         // Class parameters
  KeyVector tgm;          // Current class macros
  KeyVector tgms;         // class: List of current class macros
  KeyVector tgn;          // new class
  KeyVector tgns;         // List of new classes
  KeyVector tsc;          // List of all use of cores
  KeyVector tv;           // Pure value definitions
  KeyVector tl;           // Logic variables
  KeyVector tm;           // Memory etc
  KeyVector tfq;          // List of FSM debug clock variables
  KeyVector tfqs;         // function debug clock variables

  String cfname = null;
  String testVector = null;

  /**
   * These are use to assign the function delay values
   */
  int vxdelay;
  int vodelay;

  Vector<Line> alines = new Vector<Line>();

  // List for items for conversion
  Table TcvtKey = new Table(2, 64);

  boolean isCore;
  String cName = null;
  int genLevel = 0;

                                                //------------------------
  String formConstructor(Tokens tt) {
    int vv, dcv;
    String extra;
    String arg, atr, bus, nme;
    String dat = tt.get(0);
    String typ = tt.get(3);
    TypeDef td = typeDef(typ);

    // If an array
    if (tt.eqs(-2, "]")) {
      if(tt.hasComment("init")) addLoopInit("    if (rst) " + dat + "[c_cnt] <= 0;\n");
      return("  "+ typ + " " + dat + "[" + tt.get(5, -2).trim() + "];");
    }

    if (typ.endsWith(".CORE")) {
      dcv = tsc.size() - 1;
      vv = tsc.findKey(dat);
      extra = "";
      // The test bus is 72 bits wide when a test vector is set, otherwise 8.
      int tbw = (testVector != null) ? 72 : 8;
      // Port number is the core count times 100 plus this core's position. With tsc holding 4
      // entries and dat at index 2, the port is 302. The first core gets the input width
      // parameters and the last gets the output ones; a single core gets both.
      int port = dcv * 100 + vv;

      if (vv == 1) extra += ",.IBW(IBW),.IFLG(IFLG)";
      if (vv == dcv) extra += ",.OBW(OBW),.OFLG(OFLG)";
      atr = "  wire %_s_cs=s_cs&&(s_scid==" + vv + "); logic[SBW-1:0] %_s_rdbus; logic %_s_ack; " + 
                  "logic[" + (tbw-1) + ":0] %_test;\n" +
                "  logic[1:0] %_i_rdy,%_o_rdy; logic %_i_ena,%_o_ena; "+
                  "logic[7:0] %_i_sel,%_o_sel; logic[MBW-1:0] %_i_bus,%_o_bus;\n" +
                "  " + typ.replace(".CORE", "_core") + " #(.PORT(" + port + 
                  "),.IOCLKS(IOCLKS)" + extra + ") %\n" +
                "   (s_sclks,s_rst, %_s_cs,s_addr,s_wr,s_wrbus,s_rd,%_s_rdbus,%_s_ack,\n" +
                "    io_clk,%_i_rdy,%_i_ena,%_i_sel,%_i_bus,%_o_rdy,%_o_ena,%_o_sel,%_o_bus,%_test);\n";

      atr +=   "  muxTxN #(32) %_s_rdmux (s_rdbus, %_s_rdbus, %_s_cs);\n";
      // This runs after the mux line is appended, so every "%" in both parts becomes the instance
      // name.
      atr = atr.replace("%", dat);
      return atr;
    }

    // If not defined class
    if (td == null) {
      return("  "+ typ + " " + dat + ";");
    }

    // If system variable
    if (td.sv != null) {
      if(tt.hasComment("init")) addLoopInit("    if (rst) " + dat + " <= 0;\n");
      return ("  " + typ + " " + dat + ";");
    }

    // Get args from class
    String vs = td.v;
    String rhs = getField(typ, "handleArgs");
    if (rhs == null) return("  "+ typ + " " + dat + ";");

    // Find if no initialize
    boolean noi = false;
    // A "<name>_noInit" macro suppresses all relay initialisation, just like a NOINIT part.
    if (tgm.findKey(dat+ "_noInit") >= 0) noi = true;

    // See if summed variables
    boolean sum = false;
    // A "sets," prefix is dropped (5 chars) and adds the shared set/sub/val ports at line 159.
    if (rhs.startsWith("sets,")) {
      rhs = rhs.substring(5);
      sum = true;
    }

    String v1 = "", v2 = "", v3 = "";

    Parser pp = new Parser(rhs);
    for (int i=1; i<=pp.elements(); i++) {
      atr=pp.get(i);
      if (atr.equals("NL2")) {
        v1 += "\n  ";
        continue;
      }

      // Find NOINIT
      if (atr.toUpperCase().equals("NOINIT")) {
        noi = true;
        continue;
      }

      // arg has the form dir[:width]:name[dims]. "i:8:data" declares "logic[8-1:0] dat_data". With
      // a single colon the relay is a plain logic. A width that names a known type is used as the
      // type itself.
      arg = subConstructorArgs(tt, atr);
      vv = arg.indexOf(':');
      int v2x = arg.lastIndexOf(':'); 
      int v3x = arg.indexOf('[');
      bus = "logic";
      if ((v2x > vv)) {
        bus = arg.substring(vv+1, v2x);
        TypeDef bd = typeDef(bus);
        if (bd==null) bus = "logic[" + bus + "-1:0]";
      }
      nme = dat + "_" + ((v3x>0) ? arg.substring(v2x+1, v3x) : arg.substring(v2x+1));
      v1 += bus; 
      if (!noi) {
        // 'c' is driven to F every cycle and 's' only on reset. 'i' is driven to F every cycle if
        // it is one bit, otherwise it is cleared on reset. Other directions get no init.
        if (arg.charAt(0) == 'c') v2 += nme + " <= F; ";
        else if (arg.charAt(0) == 's') v2 += "if (rst) " + nme + " <= F; ";
        else if (arg.charAt(0) == 'i') v2 += (sizeOf(bus).equals("1")) ? 
                  nme + " <= F; " :
                  "if (rst) " + nme + " <= 0; ";
      }
      v1 += " " + nme;
      v3 += "," + nme;
      if (v3x>0) v1 += arg.substring(v3x);
      v1 += "; ";
      tl.add(nme, "logic");
    }

    // Add values
    if (v2.length() > 0) addLoopInit("    " + v2 + "\n");

    // v1 is relay variable definitions, v3 is port connections
    atr = resName(vs) + " #" + tt.get(4, -1) + " " + dat + " (clks,rst";
    if (sum) atr += ",s_set[" + tg.findKey(dat) + "],s_sub,s_val";
    atr += v3 + ");";
    atr = "  " + v1 + "\n  " +atr;

    return(atr);

  } // formConstructor                        
                                                //------------------------
  // Keep track of loop starts {}
  int ltop = 0;
  /**
   * Loop-top stack; index 0 is the base set by initTop, so at most 15 nested pushes fit.
   */
  int tops[] = new int[16];

  private void initTop(int top) {
    ltop = 0; tops[ltop]=top;
  }

  private void pushTop(int val) {
    ltop++; tops[ltop] = val;
  }

  private void setTop(int val) {
    tops[ltop] = val;
  }

  private int popTop() {
    // At the base the entry is kept and returned, not popped.
    if (ltop == 0) M.warning("Unclosed loop or if ?");
    else ltop -= 1;
    return tops[ltop];
  }

  private int getTop(int val) {
    return tops[ltop];
  }

                                                //------------------------
  // Figure out number of loops to run in for statement
  String getLoopCount(Tokens tt) {
    int v0 = tt.find("(", 1);
    int v1 = tt.find(";", v0+1);
    int v2 = tt.find(")", tt.find(";", v1+1)+1);

    String nme = null;
    // Recognises only "i+1" and "i-1" steps. It returns the token after '<' (upward) or after the
    // first '=' (downward), otherwise null.
    if (tt.eqs(v2-1, "1")) {
      if (tt.eqs(v2-2, "+")) {
        nme = tt.get(tt.find("<", v1)+1);
      }
      else if (tt.eqs(v2-2, "-")) {
        nme = tt.get(tt.find("=", v0) + 1);
      }
    }

    return(nme);
  }

                                                //------------------------
  // find '{' counts
  int countCurlys(Tokens tt) {
    int cnt = 0;
    StringBuffer ss = tt.sb;
    for (int i=0; i<ss.length(); i++) {
      char cc = ss.charAt(i);
      if (cc == '{') cnt++;
      if (cc == '}') cnt--;
    }
    return (cnt);
  }

                                                //------------------------
  // Find if preceded by 'if' '{' else 'end'
  int findStartIfForElse(int ll) {
    // Starts at -1 so the scan ends on the line holding the matching '{'. It returns 0 if no match
    // is found, and line 0 itself is never checked.
    int cc=-1;
    int ii = ll - 1;
    while (ii>0) {
      Tokens tt = atoken(ii);
      cc += countCurlys(tt);
      if (cc == 0 && tt.eqs(0,"if")) break;
      ii--;
    }
    return(ii);
  }

                                                //------------------------
  // Find if proceeded by 'if' '}'
  int findStartIfForEnd(int ll) {
    int ii = ll-1;
    int depth = aline(ii).ifLevel;
    while (ii>0) {
      Line aa = aline(ii);
      if (aa.isFunc("If") && aa.ifLevel == depth) return(ii);
      ii--;
    }
    return(ii);
  }

                                                //------------------------
  // Find '{' preceded by 'END' for start of else loop
  int findStartCurlyFor(int ll) {
    int cc=-1;
    int ii = ll - 1;
    while (ii>0) {
      Tokens tt = atoken(ii);
      cc += countCurlys(tt);
      if (cc == 0) break;
      ii--;
    }
    return(ii);
  }

                                                //------------------------
  // Find '}' forw or if '}' next of that
  int findStopCurlyFor(int ll) {
    int le = alines.size();
    // Returns alines.size() when the block is never closed.
    int cc = 1;
    int ii = ll + 1;
    while (ii < le) {
      cc += countCurlys(atoken(ii));
      if (cc == 0) break;
      ii++;
    }
    return(ii);
  }

                                                //------------------------
  //Find continues before ending '{' or preceeding '}'
  String findContinues(int v1, int v2) {
    String str = "";
    for (int i=v1; i<v2; i++) {
      Line aa = aline(i);
      if (aa.func == null) continue;
      if (aa.func.equals("continue")) {
        str +=  "|c_xn[" + aa.il + "]";
      }
    }
    return(str);
  }

                                                //------------------------
  // Find first elsif preceeding a 'else'
  // essuming proceeded line is if
  String findElses(int ll) {
    Line aa;
    String str = "";
    int depth = 1;
    int ii = ll - 1;
    while (ii>0) {
      aa = aline(ii);
      if (aa.func != null) {
        if (aa.func.startsWith("endIf")) depth++;
        else if (aa.func.equals("If")) {
          depth--;
          if (depth == 0) break;
        }
        else if (aa.func.equals("IfElse")) {
          depth--;
          if (depth == 0) break;
        }
        else if (aa.func.equals("ElseIf")) {
          depth--;
          // Uses the enable of the line before the ElseIf.
          if (depth == 0) str += "|c_en[" + (aa.il-1) + "]"; // Refer to if line
        }
      }
      ii--;
    }
    return(str);
  }

                                                //------------------------
  // Find next assignment to token
  int findNextAssignOf(String var, int ll) {
    int ii=ll+1, le = alines.size();
    int cc=1;
    while(ii<le) {
      // Returns alines.size() if no later line starts with var.
      if (atoken(ii).eqs(0,var)) break;
      ii += 1;
    }
    return(ii);
  }

                                                //------------------------
  // Find next 'for' loop
  int findNextFor(int ll) {
    int ii=ll+1, le = alines.size();
    int cc=1;
    while(ii<le) {
      if (atoken(ii).eqs(0,"for")) break;
      ii += 1;
    }
    return(ii);
  }

                                                //------------------------
  String makeArgV(String cls, Tokens tt, String txt) {
    String arg, atr = getField(cls, "handleArgs");
    String dir, nme, sub;
    String argv = "";
    int vv, vs, ve, vz;

    if (atr == null) {
      return(argv);
    }

    // See if summed variables
    if (atr.startsWith("sets,")) atr = atr.substring(5);

    Parser pp = new Parser(atr);
    for (int i=1; i<=pp.elements(); i++) {
      arg = pp.get(i);

      vs = arg.indexOf(':'); 
      ve = arg.lastIndexOf(':'); 
      vz = arg.indexOf('['); 
      vv = arg.length();
      dir = "";
      vv = arg.charAt(0);
      boolean d1 = ("ocd".indexOf(vv) >= 0);
      if (vv == 'i') dir = "input";
      if (vv == 'o') dir = "output";
      if (vv == 'c') dir = "output";
      if (vv == 'd') dir = "output";
      if (vv == 'b') dir = "inout";
      sub = "";
      boolean def=false;
      if (ve > vs) {
        sub = arg.substring(vs+1, ve);
        def = (typeDef(sub) != null);
        // A "uintN" width becomes "[N-1:0]" even if uintN is a known type.
        if (sub.startsWith("uint")) {
          sub = sub.substring(4);
          def = false;
        }
        if (def) sub = " " + sub;
        else sub = "[" + sub + "-1:0]";
      }
      if (d1 && !def) sub = " logic" + sub;
      nme = arg.substring(ve+1);
      argv += dir + sub + " " + nme;
      if (i != pp.elements()) argv += ", ";
    }
    // Perform substition
    if (txt != null) argv = argv.replace("BW", txt);
    for (int i=1; i<10; i++) {
      // #1 takes token 4, #2 token 7, and so on, stopping at the end of the tokens.
      if ((1+i*3) >= tt.len()) break;
      argv = argv.replace("#" + i, tt.get(1+i*3));
    }

    return (argv);
  } // End of make argV

                                                //------------------------
  // Build the Verilog body of a method call from the class handler string
  String makeFuncV(String cls, String func, String var, String ret, Tokens tt, int ia, Line aa) {
    String atr = getField(cls, "handleMethod_" + func);

    // Default process handler for cores
    if (atr == null && func.equals("process") && cls.endsWith(".CORE")) {
      boolean inv = false, outv = false;
      String vin = tt.get(2);
      if ((String) tv.get(vin) == null) {
        inv = true;
        String gin = (String) tg.get(vin);
      }
      String vout = tt.get(4);
      if ((String) tv.get(vout) == null) {
        outv = true;
        String gout = (String) tg.get(vout);
      }
      String cnx = "";
      if (inv) cnx += "%1_ren==$i_rdy,$i_ena==%1_rok,$i_sel==%1_rsel,$i_bus==%1_rbus,x=0,";
      else cnx += "i_rdy==$i_rdy,$i_ena==i_ena,$i_sel==i_sel,$i_bus==i_bus,%1_rok==$s_ack,x=0,";
      if (outv) atr = cnx + "%2_wen==$o_rdy,$o_ena==%2_wok,%2_wsel==$o_sel,%2_wbus==$o_bus";
      else atr = cnx + "o_rdy==$o_rdy,$o_ena==o_ena,o_sel==$o_sel,o_bus==$o_bus,%2_wok==$s_ack";
    }
    if (atr == null) return (cls + " " + func);

    int il = aa.il;
    Parser pp = new Parser(atr);
    boolean top = false;
    vxdelay = 0;
    vodelay = 0;
    String args = null;
    String ens = "", xns = "", sigs = "";
    String fsm = null;
    boolean xpart = false;
    // Parts before "x=" become enable-time assignments and parts after it become exit-time ones,
    // so the order in the handler string matters. Every part must contain "=".
    for (int i=1; i<=pp.elements(); i++) {
      String arg = pp.get(i);
      int ie = arg.indexOf('=');
      String key = arg.substring(0, ie);
      String val = arg.substring(ie+1);
      if (key.equals("x")) {
        vxdelay = Convert.s2l(val);
        // The output delay defaults to one past the exit delay unless a later "o=" overrides it.
        vodelay = vxdelay + 1;
        xpart = true;
      }
      else if (key.equals("t")) fsm = val;
      else if (key.equals("o")) vodelay = Convert.s2l(val);
      else if (key.equals("a")) args = val;
      else if (key.equals("b")) args += "," + val;
      else if (key.equals("c")) args += "," + val;
      else if (val.startsWith("=")) sigs += key + val + ",";
      else if (key.equals("s")) top = (Convert.s2l(val) > 0);
      else if (xpart) xns += key + "<=" + val + "; ";
      else ens += key + "<=" + val + "; ";
    }

    String str = "";
    // "=T," and "=en," map to this line's enable and "=xn," to its exit flag. This works only
    // because every sigs entry ends with a comma.
    String cons = sigs.replace("=T,", "=c_en[" + il + "],").replace("=en,", "=c_en[" + il + "],")
                      .replace("=xn,", "=c_xn[" + il + "],");
    // Substitute constructor arguments for #n
    if (cons.indexOf("#") > 0) {
      Tokens tn = (Tokens) tgn.get(var);
      if (tn == null) M.error("Could not find new class call for " + var + " to allow # substitution in " + cons);
      int k = 1;
      // #1 takes constructor token 5, #2 token 7, and so on.
      for (int j=5; j<tn.len(); j+=2) {
        cons = cons.replace("#" + k, tn.get(j));
        k++;
      }
    }
    if (cons.length() > 0) str += cons + "@";
    if (ens.length() > 0) str += "if (en#) begin " + ens + " end";
    if (ens.length() > 0 && xns.length() > 0) str += " NL4";
    if (xns.length() > 0) str += "if (xn#) begin " + xns + " end";
    if (args != null) str += " a=" + args;
    if (fsm != null) str += " t=" + fsm;

    // Replace $ symbols
    str = str.replace("$$", var).replace("$.", var + ".").replace("$", var + "_");
    // Outside generate blocks, the IX and IY indices collapse to 0.
    if (genLevel == 0) str = str.replace("IX", "0").replace("IY", "0");

    // Drop the return assignment if there is no return
    int ir = str.indexOf("%0");
    // With no return target (ia 0), the text from %0 through the next ';' is removed.
    if (ir >= 0 && ia == 0) {
      int is = str.indexOf(';', ir);
      str = str.substring(0, ir) + str.substring(is+1);
    }
    str = str.replace("%0", ret);
    for (int i=1; i<9; i++) {
      if (str.indexOf("%" + i) >= 0) str = str.replace("%" + i, tt.getFuncArg(ia, i));
    }
    // This second pass replaces any %n placeholders brought in by arguments substituted in the
    // first pass.
    for (int i=1; i<9; i++) {
      if (str.indexOf("%" + i) >= 0) str = str.replace("%" + i, tt.getFuncArg(ia, i));
    }

    // Function debug clock instance
    if (fsm != null) {
      int it = str.indexOf(" t=");
      String fq = str.substring(it+3) + ";";
      str = str.substring(0, it);
      // Rewrites "name(params)(ports)" into an instance. With il 7, "dbg(4)(a,b)" becomes "dbg
      // #(4) fn7 (clks,rst,c_en[7],c_xn[7], a,b);". This relies on " t=" being the last part of
      // str, which it is because it is appended last.
      fq = fq.replace(")(", "><").replace("(", " #(")
             .replace("><", ") fn" + il + " (clks,rst,c_en[" + il + "],c_xn[" + il + "], ");
      tfq.add("fn" + il, fq);
    }

    // Connections go to the line's assignments
    int ic = str.indexOf('@');
    // Text before '@' holds signal connections, stored on the line rather than returned.
    if (ic > 0) {
      String pre = str.substring(0, ic);
      str = str.substring(ic+1);
      aa.addA(pre);
    }
    if (top) setTop(aa.il);
    if (genLevel > 0) str = str.replace("NL4", "");
    return (str);
  } // End of make funcV

                                                //------------------
  // Net count of open parentheses
  private int countParen(String txt) {
    int cc = 0;
    for (int i=0; i<txt.length(); i++) {
      char vv = txt.charAt(i);
      if (vv == '(') cc++;
      if (vv == ')') cc--;
    }
    return (cc);
  }

                                                //---------------------
  private String getToken(int line, int ii) {
    Tokens tt = atoken(line);
    String aa = null;
    if (ii>=0 && ii<tt.len()) aa = tt.get(ii);
    return(aa);
  }

                                                //---------------------
  // Find a good place to endent to
  // Or end of statement
  private int lineSplit(String txt) {
    int cc = 0, cq = 0;
    int ll = txt.length();
    int ce = -3;
    char xx;
    // The last character is never examined. A '{' within two characters after '=' does not split,
    // so "= {" concatenations stay whole. Quotes and parentheses suppress splits.
    for (int i=0; i<ll-1; i++) {
      xx = txt.charAt(i);
      if (xx == '=') ce = i;
      if (xx == '(') cc++;
      if (xx == ')') cc--;
      if (xx == '\"') cq = 1-cq;
      if (cc == 0 && cq == 0) {
        if (xx == ';') return(i+1);
        if ((xx == '{') && ((i-ce)>2)) return(i+1);
        if ((xx == '}') && (i<(ll-2))) return(i+1);
      }
    }
    return (-1);
  }

                                                //------------------------
  public void addClass(String cls, int cc) {
    cName = cls;
    tc.put(cls, cc);
    String cln = cfname;
    if (cls.equals("CORE")) tsc.add(cName, "Core");
    // The CORE class keeps the bare file name; other classes get "_class" appended.
    if (!cls.equals("CORE")) cln += "_" + cls;
    tm.add(cln + "_CLASS", cc);

    // Add on class name
    TypeDef tt = new TypeDef(cls, "8", cls, cln+"*", cln, null);
    TcvtKey.put(cls, tt);

    // Change data sets
    tg = new KeyVector();
    tgp = new KeyVector();
    tgm = new KeyVector();
    tfq = new KeyVector();
    tgn = new KeyVector();
    tgs.add(cls, tg);
    tgps.add(cls, tgp);
    tgms.add(cls, tgm);
    tfqs.add(cls, tfq);
    tgns.add(cls, tgn);

    isCore = cls.equals("CORE");

  } // End of add class

} // End of class
