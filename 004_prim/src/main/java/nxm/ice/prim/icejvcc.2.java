package nxm.ice.prim;

import java.io.OutputStream;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap {

  // tables

  KeyVector
    tig,  // int[] arrays
    tg,   // i/o globals
    tgs,  // sub core decl
    tgp,  // class params
    tgm,  // global modifiers
    tsc,  // sub cores (instances)
    tv,   // local vars
    tl,   // local decls
    tm,   // methods and offsets to find
    tp,   // parameters
    tpt,  // parameter types
    tps,  // parameter subcores
    tfd,  // function definitions
    tpp,  // unsupported pre-processors
    tim;  // import defs

  // fields

  FileName
    fn;

  String
    cfname = null,
    flow = "ARRAY",
    opt = "ice";

  int
    indent;
  boolean
    vhs,
    verilogOnlyCore;

  Vector<Line>
    alines = new Vector<Line>();

  // scanning

  String
    gvars = ",c,s,si,so,bi,bo,sip,sop,";

  boolean
    isCore,
    isInterface, 
    isNew,
    isHandled, 
    isRefCnt,
    isFactory;

  String
    curMethod = "none";

  // utilities

  String
    cName = null;

  // ===========================================================
  // Java
  // ===========================================================

  void addHandleAuto(String handleAuto) {
    Parser p = new Parser(handleAuto.substring(1,handleAuto.length()-1));
    String handleArgs = "";
    for (int i=1; i<=p.elements(); i++) {
      String arg = p.get(i);
      if (arg.equals("sets")) {
        handleArgs += "sets,";
      } else if (arg.equals("noinit")) {
        handleArgs += "noinit,";
      } else {
        String handleMethod = "";
        String ins = "";String outs = "";
        int ie = arg.indexOf('=');
        String key = arg.substring(0,ie);
        String val = arg.substring(ie+1);
        String mname = cfname + "_" + cName + "_" + key;
        Object om = tm.get(mname);
        if (om != null) {
          handleArgs += "i:"+key+"_ena,";
          Line line = aline(Convert.o2l(om));
          String x = "1";
          for (int j=1; j<val.length(); j++) {
            char d = val.charAt(j-1);
            String sd=""+d;
            if (d == 'x') {
              x = val.substring(j); break;
            }
            String aty = line.at.get(j*3+1);
            String anm = line.at.get(j*3+2);
            if (aty.equals("boolean")) aty = "";
            else aty += ":";
            handleArgs += sd.toLowerCase()+':'+aty+anm+',';
            if (d == 'i') ins  += "$"+anm+"=%"+j+',';
            if (d == 'd') outs += "%"+j+"=$"+anm+',';
            if (d == 'o') outs += "%"+j+"=$"+anm+',';
            if (d == 'O') outs += "%"+j+"==$"+anm+',';
          }
          String s = "$"+key+"_ena=T,"+ins+"x="+x+","+outs;
          String aty = line.at.get(1);
          if (aty.equals("void")) {
            s = s.substring(0,s.length()-1); 
            handleArgs =handleArgs.substring(0,handleArgs.length()-1);
          } else {
            if (aty.equals("boolean") || aty.equals("int")) aty = "";
            else aty += ":";
            handleArgs += "o:"+aty+key+"_ret";
            s += "%0=$"+key+"_ret";
          }
          handleArgs += ",";
          addLine(new Tokens("public final static String handleMethod_"+key+" = \""+s+"\";"));
        } else {
          System.out.println("handleAuto meth="+mname+" not found");
        }
      }
    }
    if (handleArgs.endsWith(",")) {
      handleArgs =handleArgs.substring(0,handleArgs.length()-1);
    }
    addLine(new Tokens("public final static String handleArgs = \""+handleArgs+"\";"));
  }

  void addParts(String s,Vector<Tokens> xtokens) {
    for (int i=s.indexOf(','); i>0; i=s.indexOf(','))  {
      xtokens.add(new Tokens(s.substring(0,i)+";"));
      s = s.substring(i+1);
    }
    if (s.length() > 1) {
      xtokens.add(new Tokens(s+";"));
    }
  }

  void addParts(String s) {
    for (int i=s.indexOf(','); i>0; i=s.indexOf(','))  {
      addLine(new Tokens(s.substring(0,i)+";"));
      s = s.substring(i+1);
    }
    if (s.length() > 1) {
      addLine(new Tokens(s+";"));
    }
  }

  int flowID(String flow) {
    int flowid = Parser.find("ARRAY,STREAM,BUFFER,BUFSTR,PACKET", flow,0,-1);
    return flowid;
  }

  private String subFunction(Tokens t, int ie, String pfd) {
    int ib1 = t.find("(");
    int ib2 = t.findBalanced(")",ib1);

    int ic1 = t.find(",", ib1);
    if (ic1<0) ic1 = ib2;
    int ic2 = t.find(",", ic1+1);
    if (ic2<0) ic2 = ib2;

    pfd = pfd.replace("X", t.get(ib1+1,ic1));
    pfd = pfd.replace("Y", t.get(ic1+1,ic2));
    pfd = pfd.replace("Z", t.get(ic2+1,ib2));
    pfd = pfd.replace("F", t.get(0,ie));
    return pfd;
  }

  void genJ() {

    fn.setExt("java");
    TextFile tf = new TextFile(fn);
    tf.open(2);
    if (verbose)
      M.info("IceJVCC Generating: " + tf.getURL());

    tf.writeln(""+
      "/**\n"+
      "  Do NOT edit.\n"+
      "  This file is generated by ICEJVCC.\n"+
      "  See "+cfname+".jv for documentation.\n"+
      "*/"
    );

    int il,i;
    indent = 0;
    String method=null;
    for (il=0; il<alines.size(); il++) {

      Tokens t = atoken(il).copyOf();

      boolean
        isFactory = t.eqs(4,"CoreFactory"),
        isClass = match(t, "public static class *");

      String
        stack = null;

      if (isClass) {
        setClassName(t.get(3));
      } else if (match(t,"public * * (") || match(t,"private * * (")) {
        tv.clear(); tl.clear();
        for (i=4; i<t.len()-2; i++) {
          String vtype = t.get(i++);
          String vname = t.get(i++);
          if (vname.equals("[]")) {
            vtype += "*";
            vname = t.get(i++);
          }
          tv.add(vname,vtype);
        }
      }
      if (match(t,"public * * (")) {
        method = t.get(2);
      }
      if (match(t,"return 0 ;") && isCore) {
        if (method.equals("open"))  tf.writeln("    this.halo.state=1;");
        if (method.equals("close")) tf.writeln("    this.halo.state=0;");
      }

      String
        fitem = t.get(0),
        decl  = isDecl(fitem) ? fitem : null,
        pitem = "";

      // convert keywords, record local decls and substitute for subCore stack access
      for (i=0; i<t.len(); i++) {
        String
          item = t.get(i),
          iten = cvtKeyJ(item);
        if (decl != null && !item.equals(",")) {
          if (i==1 && item.equals("[]")) {
            decl += "*";
          } else if (i >= 1 && isAlpha(item) && (i <= 2 || pitem.equals(","))) {
            tl.add(item,decl);
          }
        }
        if (stack != null) {
          if (isAlpha(item)) iten = item + "=" + stack + ".stk()";
        }
        if (i==0 && iten != null && item.endsWith("_stk")) {
          stack = iten;
        }
        if (iten != null) t.rep(i, iten);
        pitem = item;
      }

      if (isLang(t,'J')) {

        if (t.eqs(0,"forI")) {
          t.rep("for (I=0; I<Nn; I++) {".replace("I", t.get(2)).replace("Nn", t.get(4)));
        }

        // add SubCore initalization
        int ie = t.find("=");
        if (ie == 1 && t.eqs(2,"new")) {
          String
            name = t.get(0);
          int
            nsub = tsc.findKey(name);
          if (nsub > 0) {
            t.app(6, " "+name+".initSub("+nsub+",halo);");
          }
        }

        // ============================

        if (ie > 0 && t.eqs(ie+2,"(")) {
          String func = t.get(ie+1);
          String pfd = (String)tfd.get(func+"_J");
          if (pfd != null) {
            t = new Tokens(subFunction(t, ie, pfd));
          }
        }
        // ============================
        String s = format(t,'J');
        tf.writeln(s);
        if (isFactory) {
          tf.writeln("");
          tf.writeln("public static class JVM extends CORE       {                             public JVM() { setFlow("+flow+"); } }");
          tf.writeln("public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow("+flow+"); } }");
          tf.writeln("public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow("+flow+"); } }");
          if (vhs)
          tf.writeln("public static class VHS extends CoreNative { public native long alloc(); public VHS() { setFlow("+flow+"); } }");
          tf.writeln("");
          indent = 0;
        } // isFactory
      } // language
    } // lines

    tf.close();
  } // genJ

  void compileJ() {
    OutputStream
      warn = null,
      info = null;
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    String[] args = new String[]{"-classpath", Shell.getProperty("java.class.path"), fn.getFullName()};
    compiler.run(null, info, warn, args);
    
  }

  // ===========================================================
  // CPP
  // ===========================================================

  String subParamC(String item) {
    if (!isAlpha(item)) return item;
    String value = (String)tp.get(item);
    if (value!= null) return cfname + "_" + item;
    value = (String)tps.get(item);
    if (value!= null) return value + "_" + item;
    return item;
  }

  String subParamsC(String value) {
    Tokens t = new Tokens(value);
    for (int i=0; i<t.len(); i++) {
      String item = t.get(i);
      String cname = subParamC(item);
      if (!cname.equals(item)) t.rep(i,cname);
    }
    return t.toString();
  }

  void genC() {

    fn.setExt("c");
    int flowid = flowID(flow);
    boolean hasPoll=false;
    TextFile tf = new TextFile(fn);
    tf.open(2);
    if (verbose)
      M.info("IceJVCC Generating: " + tf.getURL());

    tf.writeln(""+
      "/**\n"+
      "  Do NOT edit.\n"+
      "  This file is generated by ICEJVCC.\n"+
      "  See "+cfname+".jv for documentation.\n"+
      "*/"
    );

    // emit includes from imports
    for (int i=0; i<tim.size(); i++) {
      String
        classTyp = tim.getKey(i),
        classPkg = (String)tim.get(i);
      int
        ic = classPkg.indexOf(".core.");
      if (classTyp.equals("Import") && ic >0) {
        tf.writeln("#include \""+classPkg.substring(ic+6)+".c\"");
      }
    }

    if (isFactory) {
      tf.writeln("");
      tf.writeln("/** Define Signatures */");
      tf.writeln("#define CORE_NAME "+cfname);
      tf.writeln("#define CORE_AREA nxm_"+opt+"_core");
      tf.writeln("#define CORE_FLOW " + flowID(flow));
      tf.writeln("#include \"cores/CoreDefs.h\"");
      tf.writeln("#define NP "+Defines.getS("NP"));
      tf.writeln("#define AW "+Defines.getS("AW"));
      tf.writeln("#define BW "+Defines.getS("BW"));
      tf.writeln("#define CW "+Defines.getS("CW"));
    } else if (isInterface) {
      tf.writeln("#ifndef _"+cfname+"_");
      tf.writeln("#include \"cores/icedefs.h\"");
    } else {
      tf.writeln("#ifndef _"+cfname+"_");
      tf.writeln("#include \"cores/CoreDefs.h\"");
    }
    tf.writeln("");

    // parameters

    for (int i=0; i<tp.size(); i++) {
      String
        name = tp.getKey(i),
        value = (String)tp.get(i),
        type = (String)tpt.get(name);
      if (type.equals("int"))
        tf.writeln("enum { "+cfname+"_"+name+" = "+subParamsC(value)+" };");
      else if (type.equals("String"))
        tf.writeln("static char* "+cfname+"_"+name+" = "+value+";");
      else
        tf.writeln("static const "+type+" "+cfname+"_"+name+" = "+subParamsC(value)+";");
    }
    tf.writeln("");

    for (int i=0; i<tig.size(); i++) {
      String
        name = tig.getKey(i);
      int is = name.indexOf(' ');
      String type = name.substring(0,is);
      name = name.substring(is+1);
      String
        value = (String)tig.get(i);
      tf.writeln("static "+cvtKeyC(type) + " " + name + "[] = "+subParamsC(value)+";");
    }

    for (int i=0; i<tpp.size(); i++) {
      Tokens
        tokens = (Tokens)tpp.get(i);
      if (tokens.eqs(0,"#C")) tf.writeln(tokens.getRest(1));
    }
    tf.writeln("");

    if (isInterface) {
      tf.writeln("#define _"+cfname+"_");
      tf.writeln("#endif");
      tf.close();
      return;
    }

    tf.writeln("/** Define CORE Plan Handles */");

    for (int j=0; j < tgs.size(); j++) {
      String listTypes = "";
      setClassName(tgs.getKey(j));
      if (tg.size()==0 && tgp.size()==0 && !isCore) continue;

      tf.writeln("typedef struct {");
      if (isCore) {
        tf.writeln("  HALO halo;");
      }

      String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
      for (int i=0; i<tgp.size(); i++) {
        String
          name = tgp.getKey(i),
          type = cvtKeyC((String)tgp.get(i)).replace(".CORE","*");
        tf.writeln("  "+type+" "+name+";");
        String jtype = cvtKeyJ((String)tgp.get(i));
        listTypes += jtype.charAt(0);
      }
      for (int i=0; i<tg.size(); i++) {
        String
          name = tg.getKey(i);
        if (name.startsWith("_")) continue;
        String type = cvtKeyC((String)tg.get(i)).replace(".CORE","*");
        tf.writeln("  "+type+" "+name+";");
        String jtype = cvtKeyJ((String)tg.get(i));
        listTypes += jtype.charAt(0);
      }
      tf.writeln("} " + classname + ";");
      if (!isFactory || !cName.equals(cfname)) {
        genUpload(tf);
      }
    }

    // plan methods

    int i1,i2,im;
    for (im=0; im<tm.size(); im++) {
      String
        method = tm.getKey(im);
      i1 = Convert.o2l(tm.get(im));
      i2 = findStopCurlyFor(i1);
      if (!method.endsWith("CLASS")) {

        String
          mName = tm.getKey(im);
        mName = mName.substring(mName.lastIndexOf("_")+1);
        if (mName.equals("poll")) hasPoll=true;

        Tokens tokens = atoken(i1);
        tokens = makeMethodC(tokens,mName);

        isRefCnt = isHandled;
        tf.writeln("");
        indent = 0;
        String s = format(tokens,'C');
        tf.writeln(s);
        if (isNew) {
          tf.writeln("  "+cfname+"_"+cName +"* plan=zalloc(sizeof("+cfname+"_"+cName+"));");
        }
        for (int i=i1+1; i<=i2; i++) {

          tokens = atoken(i);
          if (!isLang(tokens,'C')) continue;
          tokens = makeSubsC(tokens);

          s = format(tokens,'C');

          if (isCore && tokens.eqs(0,"return")) {
            if (curMethod.equals("open") && !verilogOnlyCore)
              tf.writeln("  "+cfname+"_upload (plan);");
            if (curMethod.equals("close"))
              tf.writeln("  HW_push(plan,HW_CLOSE);");
          }
          boolean gvars = tokens.eqs(0,"getVars");
          boolean pvars = tokens.eqs(0,"putVars");
          if (gvars||pvars) {
            String list = tokens.get(2);
            list = list.substring(1,list.length()-1);
            Parser
              p = new Parser(list);
            s = "  if (HW_needsPut(plan)) { HW_push(plan,HW_PREP);  ";
            for (int iv=1; iv<=p.elements(); iv++) {
              String
                name = p.get(iv);

              int
                index = tg.find(name);
              String
                type = (String)tg.get(index);
              char
                ltype = loadType(cvtKeyC((String)tg.get(index)));

              if (type==null) M.error("Unknown parameter in get/putVars() call: "+name);
              TypeDef
                td = typeDef(type);
              String
                ctype = td != null ? td.v : type;
              int
                setArray = tgm.findKey(name+"_setArray") >= 0 ? 1 : 0;

              if (gvars) {
                if (isUC(type)) { // plans
                  s += "HW_unloadObj(plan,"+index+",&plan->"+name+"); ";
                } else if (type.endsWith("[]")) {
                  s += "HW_unloadBuf(plan,"+index+",&plan->"+name+"); ";
                } else if (type.charAt(0)=='f') {
                  s += "HW_unloadFlt(plan,"+index+",&plan->"+name+"); ";
                } else if (type.charAt(0)=='d') {
                  s += "HW_unloadDbl(plan,"+index+",&plan->"+name+"); ";
                } else if (td.bits > 32) {
                  s += "HW_unloadInt8(plan,"+index+",&plan->"+name+"); ";
                } else if (td.bits > 16) {
                  s += "HW_unloadInt4(plan,"+index+",&plan->"+name+"); ";
                } else if (td.bits > 8) {
                  s += "HW_unloadInt2(plan,"+index+",&plan->"+name+"); ";
                } else {
                  s += "HW_unloadInt1(plan,"+index+",&plan->"+name+"); ";
                }
              }

              if (pvars) {
                s += "HW_loadAddr(plan,"+index+");";
                if (isUC(type)) { // plans
                  s += "HW_loadObj(plan,"+ctype+"_upload(plan->"+name+")); ";
                } else if (type.endsWith("[]")) {
                  s += "HW_loadBuf(plan,plan->"+name+",'"+ltype+"',"+setArray+"); ";
                } else if (type.charAt(0)=='f') {
                  s += "HW_loadFlt(plan,plan->"+name+"); ";
                } else if (type.charAt(0)=='d') {
                  s += "HW_loadDbl(plan,plan->"+name+"); ";
                } else if (td.bits > 32) {
                  s += "HW_loadInt8(plan,plan->"+name+"); ";
                } else if (td.bits > 16) {
                  s += "HW_loadInt4(plan,plan->"+name+"); ";
                } else if (td.bits > 8) {
                  s += "HW_loadInt2(plan,plan->"+name+"); ";
                } else {
                  s += "HW_loadInt1(plan,plan->"+name+"); ";
                }
              }
            } // new vars
            s += " HW_push(plan,HW_UPD); }";
          } //vars

          if (isNew && indent == 0) tf.writeln("  return plan;");
          tf.writeln(s);
          if (indent == 0) break;
        }
        isRefCnt = false;

      } else { // class
        setClassNameAt(i1);
        if (cName.equals(cfname) && isFactory) {

          tf.writeln("");
          tf.writeln("#include \"cores/CoreProtos.h\"");
          tf.writeln("");
          tf.writeln("/** CORE Code */");
          tf.writeln("");

          tf.writeln("void* "+cfname+"_alloc (char *config) {");
          tf.writeln("  "+cfname+"* plan = "+cfname+"_plan();");
          tf.writeln("  if (plan==NULL) return NULL;");
          tf.writeln("  HW_alloc(plan,config);");
          tf.writeln("  return (void*)plan;");
          tf.writeln("}");

          tf.writeln("");
          if (tm.findKey(cfname + "_init")<0) {
            tf.writeln("int_4 " + cfname + "_init (" + cfname + "* plan) {");
            tf.writeln("  return 0;");
            tf.writeln("}");
            tf.writeln("");
          }

          genUpload(tf);

        } // isFactory
      } // isClass info
    } // method handling

    // factory

    if (isFactory) {

      boolean mc = Defines.getL("MC") != 0;
      if (!hasPoll) {
        tf.writeln("");
        tf.writeln("int_4 " + cfname + "_poll (" + cfname + "* plan) { return 0; }");
      }
      tf.writeln("");
      tf.writeln("int_4 "+cfname+"_free ("+cfname+"* plan) {");
      tf.writeln("  HW_free(plan);");
      tf.writeln("  free(plan);");
      tf.writeln("}");
      tf.writeln("");
      tf.writeln("#include \"cores/CoreHandles.h\"");

      tf.writeln("");
      if (!mc) {
        tf.writeln(cfname+"* "+cfname+"_subCore (HALO* halo, int_4 scid) {");
        tf.writeln("  "+cfname+"* plan = "+cfname+"_plan();");
        tf.writeln("  if (plan==NULL) return NULL;");
        tf.writeln("  Core_copyHaloToSub(halo,&plan->halo,scid);");
        tf.writeln("  "+cfname+"_init(plan);");
        tf.writeln("  return plan;");
        tf.writeln("}");
      }

      tf.writeln("#undef CORE_NAME");
      tf.writeln("#undef CORE_AREA");
      tf.writeln("#undef CORE_FLOW");

      tf.writeln("#undef AW");
      tf.writeln("#undef BW");
      tf.writeln("#undef CW");
      tf.writeln("#undef NP");
    } 

    if (!isFactory) {
      tf.writeln("#define _"+cfname+"_");
      tf.writeln("#endif");
    }

    tf.close();

  } // genC
}
