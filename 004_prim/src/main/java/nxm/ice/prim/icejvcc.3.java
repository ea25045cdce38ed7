package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap
{
  KeyVector tg, tgp, tgm, tsc, tv, tl, tm, tfd;
  String cfname=null;
  boolean debug;
  boolean isCore, isComponent, isNew, isOpen, isProcess, isHandled, isFactory, isLibrary, isClose;
  String curMethod="none", cName=null;

  private void genUpload(TextFile tf)
  {
    int level = isCore ? 0 : 1;
    boolean mc = Defines.getL("MC") != 0;
    String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
    tf.writeln("");
    tf.writeln("int_4 "+classname+"_upload ("+classname+"* plan) {");
    if (level != 0) tf.writeln("  void *planp=NULL;");
    if (level == 0) tf.writeln("  void *planp=(void*)plan;");
    if (level == 0) tf.writeln("  if (HW_isLocal(planp)) return 0;");
    if (level == 0) tf.writeln("  HW_push (planp,HW_PREP);");

    int upSize=tg.size();
    for (int i=0; i<tg.size(); i++) {
      String name = tg.getKey(i);
      // Only globals listed before the "endUpload" key are uploaded. Without that key all of tg
      // counts, capped at 64 below.
      if (name.startsWith("endUpload")) {upSize = i; break;}
      if (i >= 64) System.out.println("Global var="+name+" for class="+classname+" not initialized");
    }
    if (upSize > 64) {
      System.out.println("Too many globals="+upSize+" max=64 for class="+classname+" truncated");
      upSize = 64;
    } else if (upSize > 60) {
      System.out.println("Number of globals="+upSize+" nearing max=64 for class="+classname);
    }

    // The header count includes names starting with "_". Those are skipped below and get no load
    // call.
    tf.writeln("  HW_loadHdr (planp,"+upSize+");");
    for (int i=0; i<upSize; i++) {
      String name = tg.getKey(i);
      if (!name.startsWith("_")) {
        String type = cvtKeyJ((String)tg.get(i));
        char ltype  = loadType(cvtKeyC((String)tg.get(i)));
        TypeDef td  = typeDef(type);
        String ctype= (td != null) ? td.v : type;
        String handle = getField(type, "handleArgs");
        boolean handleSets = (handle != null) && handle.startsWith("sets,");
        int sid = 0;
        if (ctype.endsWith(".CORE")) {
          ctype = ctype.replace(".CORE", "");
          // The sub id is a fixed base plus the member's index in tsc, so tsc order decides the
          // id.
          sid = 0xa3000000 + tsc.findKey(name);
          handleSets = true;
        }
        // Set to 1 when the member has a matching "_setArray" entry in tgm.
        int setArray = tgm.findKey(name+"_setArray") >= 0 ? 1 : 0; 

        if (isUC(type)) {
          if (!handleSets) 
             tf.writeln("  HW_loadInt  (planp,0);");
          else if (mc)
             tf.writeln("  HW_loadSub  (planp,"+Convert.l2x(sid)+");");
          else
             tf.writeln("  HW_loadObj  (planp,"+ctype+"_upload(plan->"+name+"));");
        }
        else if (type.endsWith("[]"))
          tf.writeln("  HW_loadBuf  (planp,plan->"+name+",'"+ltype+"',"+setArray+");");
        else if (type.charAt(0) == 'f')
          tf.writeln("  HW_loadFlt  (planp,plan->"+name+");");
        else if (type.charAt(0) == 'd')
          tf.writeln("  HW_loadDbl  (planp,plan->"+name+");");
        else if (td.bits > 32)
          tf.writeln("  HW_loadInt8 (planp,plan->"+name+");");
        else 
          tf.writeln("  HW_loadInt  (planp,plan->"+name+");");
      }
    }
    if (level == 0) tf.writeln("  HW_push (planp,HW_OPEN);");
    // This returns the full size of tg, not upSize.
    tf.writeln("  return "+tg.size()+";");
    tf.writeln("}");
    // Non-core classes without their own _new get one that returns a zeroed plan.
    if (!isCore && tm.findKey(classname+"_new") < 0) {
      tf.writeln(classname+"* "+classname+"_new() { \n  return ("+classname+"*)zalloc(sizeof("+classname+")); \n}");
    }
  }

  private boolean isUC(String s) { 
    return Character.isUpperCase(s.charAt(0));
  }

  private boolean isGlobalType(String type) {
    if (type.length() <= 0) return false;
    if (type.endsWith("]")) return true;
    if (type.charAt(0) >= 'A' && type.charAt(0) <= 'Z') return true;
    return false;
  }

  /**
   * For example "int_8" gives 'l', "int_2" gives 's' and "real_8" gives 'd'. The 8 is tested
   * before 2 and 1, and null or unknown types give 'i'.
   */
  private char loadType(String type) {
    if (type != null) {
      if (type.startsWith("real"))
        return (type.indexOf("8") > 0) ? 'd' : 'f';
      if (type.startsWith("int"))
        return (type.indexOf("8") > 0) ? 'l' : (type.indexOf("2") > 0) ? 's' :
              ((type.indexOf("1") > 0) ? 'b' : 'i');
    }
    return 'i';
  }

  String flowKeys = ",if,else,while,for,";
  /**
   * Returns null for non-alphabetic names and flow keywords. Otherwise it returns the first method
   * in tm ending in "_name", so "run" resolves to "foo_run" when that exists, else the name
   * unchanged.
   */
  private String resName(String name) { 
    if (!isAlpha(name)) return null;
    if (flowKeys.indexOf(","+name+",") >= 0) return null;
    String _name = "_"+name;
    for (int im=0; im<tm.size(); im++) {
      String mname = tm.getKey(im);
      if (mname.endsWith(_name)) return mname;
    }
    return name;
  }

  private void setCurrentMethod(String name) {
    curMethod = name;
    isNew = curMethod.startsWith("new") || curMethod.endsWith("_new");
    isOpen = curMethod.startsWith("open");
    isProcess = curMethod.startsWith("process");
    isClose = curMethod.startsWith("close");
    isHandled = (getField(cName,"handleMethod_"+name) != null);
    // Core process methods are always treated as handled.
    isHandled |= (isCore && isProcess);
  }

  private Tokens makeMethodC(Tokens otokens, String name) {
    int ip = otokens.find("(", 0);
    int len = otokens.len();
    otokens.get(0);
    boolean isStatic = otokens.get(1).equals("static");
    setCurrentMethod(name);

    Tokens tokens = new Tokens();
    String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
    boolean needComma=false;
    if (name.equals("new")) {
      tokens.app(classname+"* "+classname+"_new");
      tokens.app("(");
    }
    else {
      tokens.app(cvtKeyC(otokens.get(isStatic ? 2 : 1)));
      tokens.app(classname+"_"+name);
      tokens.app("(");
      if (!isStatic) {
        // Non-static methods take the plan as their first parameter.
        tokens.app(classname+"* plan");
        needComma = true;
      }
    }
    tv.clear();
    tl.clear();
    // Each pass reads a type and a name, plus a name after "[]" which makes the type a pointer.
    // The trailing i++ skips the comma, and the bound leaves out ")" and "{".
    for (int i=ip+1; i<len-2; i++) {
      String type = cvtKeyC(otokens.get(i++));
      String vname= otokens.get(i++);
      if (vname.equals("[]")) {
         type = type+"*";
         vname = otokens.get(i++);
      }
      tv.add(vname, type);
      if (needComma) tokens.app(",");
      needComma = true;
      tokens.app(type);
      tokens.app(vname);
    }
    tokens.app(") {");

    if (debug) {
      System.out.println("TV");
      tv.dump();
    }
    return tokens;
  }

  String svars=",,";
  private Tokens makeSubsC(Tokens otokens) {
    Tokens tokens = otokens.copyOf();
    int ie = tokens.find("=");
    // "x = f(" where f has an "_C" entry in tfd is rewritten by subFunction before the other
    // substitutions.
    if (ie > 0 && tokens.eqs(ie+2, "(")) {
       String fname = tokens.get(ie+1);
       String pfd = (String)tfd.get(fname+"_C");
       if (pfd != null) tokens.tokenize(subFunction(tokens, ie, pfd));
    }
    // Expands "forI ( i , n )" from tokens 2 and 4, so "forI(k,N)" becomes "for (k=0; k<N; k++)
    // {".
    if (tokens.eqs(0, "forI"))
       tokens.rep("for (I=0; I<Nn; I++) {".replace("I",tokens.get(2)).replace("Nn",tokens.get(4)));
    int itl = tokens.len();
    String pitem=null, item=null;
    String fitem = tokens.get(0);
    String litem = tokens.get(-1);
    String var, vtype, vmeth;
    litem.equals(";");
    boolean isStack=false;
    boolean isDecl = isDecl(fitem);
    String decl = isDecl ? typeDef(fitem).c : null;
    isStack = isDecl && fitem.endsWith("_stk");
    int inp=0;
    for (int i=0; i<itl; i++) {
      item = tokens.get(i);
      // inp tracks paren depth, so names inside initializer calls are not registered as declared
      // locals.
      if (item.equals("(")) inp++;
      if (item.equals(")")) inp--;

      item = subParamC(item);
      item = cvtKeyC(item);

      int ip = item.indexOf('.');
      var = (ip > 0) ? item.substring(0,ip) : item;
      vtype = getVar(var);
      if (vtype != null) vtype = vtype.replace("*","");
      vmeth = resName((ip > 0) ? (vtype+"_"+item.substring(ip+1)) : item);
      int itg = tg.findKey(var);
      if (itg < 0) itg = tgp.findKey(var);
      boolean isHalo = var.equals("halo");
      if (isDecl && i > 0 && item.length() > 0) {
        if (i == 1 && item.equals("[]")) {
           decl = decl+"*";
           item=" ";
           tokens.appc(0, "*");
        }
        else if (isAlpha(item) && inp==0 && (i <= 2 || pitem.equals(",")))
           { tl.add(item, decl); if (isStack) item=item+"_,*"+item+"=&"+item+"_"; }
      }

      if (item.equals("new")) {
        vtype= tokens.get(i+1);
        vtype = cvtKeyC(vtype);
        if (isUC(vtype) && vtype.endsWith("*")) vtype = vtype.substring(0,vtype.length() - 1);
        if (tokens.eqs(i+2,"[")) {
          if (isUC(vtype)) vtype = vtype+"*"; 
          // For example "new int_4[n]" becomes "zallocBuf(sizeof(int_4)*(n))". Class arrays take a
          // pointer element size, and the rest of the tokens are dropped.
          item = "zallocBuf(sizeof("+vtype+")"+tokens.get(i+2,-1)+")";
          item = item.replace("[","*(").replace("]",")");
          tokens.del(i+1, -1);
        }
        else if (vtype.endsWith(".CORE")) { 
          String nvar = tokens.get(i -2);
          nvar = nvar.replace("plan->","");
          int nsub = tsc.findKey(nvar);
          // A .CORE member is built as Type_subCore(&plan->halo, index), where the index is the
          // target's position in tsc.
          tokens.rep(i+1, vtype.replace(".CORE","")+"_subCore");
          tokens.rep(i+2, "(&plan->halo,"+nsub);
          item = "";
        } 
        else {
          tokens.rep(i+1, vtype+"_new");
          item = "";
        }
      } 

      else if (vmeth != null && tokens.eqs(i+1,"(")) {
        boolean isStaticMeth = (vtype == null && vmeth.startsWith("null_"));
        boolean isLibClass = isLibrary && isComponent && vmeth.startsWith(cfname+"_"+cName);
        if (!isFactory && !isLibClass)
          isStaticMeth = vtype == null || vmeth.startsWith("null_");
        if (vmeth.startsWith("null_"))
          vmeth = vmeth.replace("null", var);

        // Globals get "plan->" unless we are in a process method and a local of the same name
        // shadows them.
        if (itg >= 0 && (!isProcess || tl.findKey(var) < 0)) var="plan->"+var; 
        String vplan = (ip > 0 && !var.equals("super")) ? var : "plan";
        item = vmeth.replace(".CORE","");

        if (vtype != null && item.startsWith(vtype+"_")) {
          String cvtype = cvtKeyC(vtype).replace("*", "");
          if (cvtype != null && !cvtype.equals(vtype)) 
            item = item.replace(vtype, cvtype);
        }
        // Instance calls get the receiver as their first argument, plus a comma when other
        // arguments follow.
        if (!isSub(vtype, svars) && vmeth.indexOf("_") >= 0 && !vmeth.endsWith("_new") && !isStaticMeth) {
          tokens.appc(i+1,vplan);
          if (!tokens.eqs(i+2,")")) tokens.appc(i+1,",");
        }
      } 
      else if (vtype != null && ip > 0) {
        if (itg >= 0 && tl.findKey(var) < 0) var="plan->"+var; 
        item = var+"->"+item.substring(ip+1);
      }
      else if (itg >= 0) {
        boolean fromPlan = tl.findKey(var) < 0;
        if (fromPlan) item = "plan->"+var; 
      }
      else if (isHalo && !isProcess) {
        item = "plan->"+item;
      }
      else if (ip == 0 && pitem.equals("]"))
        item = "->"+item.substring(1);

      if (var.equals("this") && ip > 0) item = "plan->"+item.substring(ip+1);

      tokens.rep(i, item);
      pitem = item;
    }
    return tokens;
  }

  int ilProc=0, pipeLevel=0, genLevel=0, loopLevel=0, ifLevel=0, nut=0, nvt=0;
  String loopInits;

}
