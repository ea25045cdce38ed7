package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap {

  KeyVector tv;
  KeyVector tvp;
  KeyVector tl;
  KeyVector tm;
  KeyVector tdep;
  KeyVector tfq;
  int tmpno;
  boolean dbgobf;

  Vector<Line> alines = new Vector<Line>();
  boolean isCore;

  String curMethod = "none",cName=null;

  int ilProc = 0, pipeLevel = 0, genLevel = 0, loopLevel = 0, ifLevel = 0,
      nut = 0, nvt = 0; // For use in code generation
  String loopInits;    // Loop control counters variable code

  /**
   * Keys carry a two-char prefix before a line offset relative to ilProc; returns null unless that
   * line sits at the given genLevel.
   */
  String getTaskForGenLevel(int iq, int level) {String fn = tfq.getKey(iq),
    htname = (String)tfq.get(iq); int il = Convert.s2l(fn.substring(2));
    Line l = alines.get(ilProc+il); if(l.genLevel != level) return(null);
    return(htname); }

  /**
   * Scans from the end so each substitution leaves the indices still to be checked unchanged; only
   * whole-word matches are replaced, where the neighbouring chars are not letters.
   */
  String replaceSymbols(String ss, String s1, String s2) {int ssl=ss.length(),
    s1l=s1.length(), s2l=s2.length(); for(int i=ssl-s1l;i>=0;i--) {
    if(!ss.substring(i,i+s1l).equals(s1)||(i!=0&&isAlpha(ss.charAt(i-1)))
     ||(i!=(ssl-s1l)&&isAlpha(ss.charAt(i+s1l)))) continue;
    ss=ss.substring(0,i)+s2+ss.substring(i+s1l); } return(ss); }

  void addLoopInit(String var) {
    if(loopInits==null) loopInits="";
    // Substring test keeps each init text from being appended twice.
    if(loopInits.indexOf(var)>=0) return; loopInits += var; }
  void unLoopInit(String var) {int ie=var.indexOf('.'),il1,il2;
    // Dotted names first drop the init of each leading prefix.
    if(ie>0) unLoopInit(var.substring(0,ie));
    int ili=loopInits.indexOf(" "+var+" <=")+1; if(ili<=0) return;
    il1=loopInits.lastIndexOf(";",ili); il2=loopInits.indexOf(";",ili);
    if(il1<=0) loopInits=loopInits.substring(il2+1);
    else loopInits = loopInits.substring(0,ili-1)+loopInits.substring(il2+1);
    if(loopInits.startsWith("\n")) loopInits=loopInits.substring(1); }

  void makeDelayPipes(Line line, String clk, TextFile tf) {String pre="  "; 
    for(int i=0;i<line.genLevel;i++) pre += "  ";
    if(line.isFunc("startMethod")) {KeyVector kv = line.dep;
      for(int i=0;i<kv.size();i++) {String name = kv.getKey(i);
        makeDelayPipes(name, pre, clk, tf); }
    } else {Tokens t = line.at;
      for(int i=1;i<t.len();i++) {String name = t.get(i);
        // Names sit at every second token from 1, hence the extra increment.
        makeDelayPipes(name, pre, clk, tf); i++; }}
  } // Gen pipes for a statement
  void makeDelayPipes(String name, String pre, String clk, TextFile tf) {
    for (int ip=0;ip<tvp.size();ip++) {
      String kvd = tvp.getKey(ip);
      if(kvd.startsWith(name+".")||kvd.startsWith(name+"_")) { 
        // The delay count follows the last '_', so names containing '_' still split right: "a.b_3"
        // gives var "a.b", del "3", vard "a_b_3".
        int ju = kvd.lastIndexOf('_');
        String del=kvd.substring(ju+1), var=kvd.substring(0,ju);
        String vard=var.replace(".","_")+"_"+del, typ=getVar(var), typv=typeDef(typ).v, sz=sizeOf(typv);
        tf.writeln(pre+typ+" "+vard+"; delayp #("+del+","+sz+") dp_"+vard+ "("+clk+","+var+","+vard+");"); } }
  } // Gen pipes for a variable
  void makeDelayPipes(Tokens t, String pre, String clk, TextFile tf) {
    // Token 5 is the array length used by delaypA.
    String name=t.get(0), len = t.get(5);  
    for (int ip=0;ip<tvp.size();ip++) {
      String kvd = tvp.getKey(ip);
      if(kvd.startsWith(name+".")||kvd.startsWith(name+"_")) { 
        int ju = kvd.lastIndexOf('_');
        String del=kvd.substring(ju+1), var=kvd.substring(0,ju), 
               vard=var.replace(".","_")+"_"+del, typ=getVar(var), typv=typeDef(typ).v, sz=sizeOf(typv), vara="";
        if(typ.endsWith("[]")) tf.writeln(pre+typ.replace("[]","")+" "+vard+"["+len+"]; delaypA #("+del+","+sz+","+len+") dp_"+vard+ "("+clk+","+var+","+vard+");"); 
        else tf.writeln(pre+typ+" "+vard+"; delayp #("+del+","+sz+") dp_"+vard+ "("+clk+","+var+","+vard+");"); } }
  } // Gen pipes for a declaration

  String findResource(String name,int io) {if(io<0) return(null);
    // tm holds line boundaries; only lines strictly between entries io and io+1 are searched, so
    // io+1 must exist.
    int io1 = Convert.o2l(tm.get(io)), io2 = Convert.o2l(tm.get(io+1));
    for(int i=io1+1;i<io2;i++) { Tokens tokens=atoken(i);
      if(tokens.len()>=3&&tokens.eqs(0,name)
        &&tokens.eqs(1,"=")&&tokens.eqs(2,"new")) return(name); }
  return(null); }

  String findParamAssign(String name,int io) {if(io<0) return(name+"=0;");
    int io1 = Convert.o2l(tm.get(io)), io2 = Convert.o2l(tm.get(io+1));
    for(int i=io1+1;i<io2;i++) { Tokens tokens=atoken(i);
      if(tokens.len()>=3&&tokens.eqs(0,name)
        &&tokens.eqs(1,"=")) return(tokens.toString()); }
  // Parameters without an assignment default to zero.
  return(name+"=0;"); }

  void makeClassV(Line line, int il) {Tokens t = line.at;
    // Per-class tables and counters restart for each class.
    tv.clear(); tl.clear(); tvp.clear();  tdep.clear();
    Tokens ut = t.copyOf(); nut=nvt=tmpno=0; line.addU(ut); line.func="startClass";
  } // Handle start of a class
  Tokens makeMethodV(Line line, int il) {Tokens t = line.at;
    String handle = getField(cName,"handleMethod_" + curMethod),
        mname = (isCore&&curMethod.startsWith("process"))?"c_start":curMethod+"_ena";
    Tokens ut = new Tokens(" "); line.addU(ut);
    line.func="startMethod"; line.dep = new KeyVector(); 
    // Parameters come as type, name, separator, so each pass advances three tokens; the last two
    // tokens are skipped.
    for (int ii=4;ii<t.len()-2;ii++) {
      String type=t.get(ii++), name=t.get(ii++);
      tv.add(name,type); 
      if(handle!=null&&handle.indexOf("=$"+name+",")>=0) addLoopInit("    if (rst) "+name+" <= 0;\n");
      line.dep.add(name,"O"); }
    line.il = nut-1;
    String params = dbgobf ? "#("+ line.il +",d,o) " : "";
    ut.rep("setLine "+params+"f_"+line.il+" (c_ln["+line.il+"],\"startMethod\","+mname+",F);"); 
    // ilProc maps a generated line index back to its source line.
    initTop(line.il); ilProc = il-line.il; genLevel=loopLevel=ifLevel=0; pipeLevel=isCore?0:1; 
    return(t); } // Prepare to handle code in a method
}
