package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import java.io.OutputStream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.KeyObject;

public class icejvcc extends Primitive implements AsciiMap
{
final int MAXIDEP=1, MINODEP=2, SIGPIPE=4;

    final int FLOW_ARRAY=0, FLOW_STREAM=1,FLOW_BUFFER=2, 
	FLOW_BUFSTR=3, FLOW_PACKET=4;

    final String flowList= "ARRAY,STREAM,BUFFER,BUFSTR,PACKET";

    final int BCIO=0,BCI=1,BCO=2,BCIIO=3,BCIOO=4,BCIIOO=5;
    final String bcList = "BCIO,BCI,BCO,BCIIO,BCIOO,BCIIOO";

    KeyVector tc,tig,tg,tgs,tgp,tgps,tgm,tgms,tgn,tgns,tsc,tv,tvp;
    KeyVector tl,tm,tp,tpt,tps,tdep,tac,tfd,tfq,tfqs,tpp,tim;
    FileName fn;
    String cfname=null;
    String impl="NONE", flow="ARRAY", genLC=null,opt="ice";
    String traceVector=null,testVector=null,fifoResets=null;
    String processWrapper=null,defaultDefines=null,defaultFlags=null;
    int indent,debugN;
    int hasPreProcess=0,vxdelay,vodelay,tmpno;
    int pipeMode;
    boolean dbgobf,dbgcnt,dbgdep;
    boolean debug,vhs;
    boolean verilogOnlyCore;
    Vector<Line> alines = new Vector<Line>();
    Table Funcs=nTab("{NONE=0,STARTMETHOD=11,CONTINUE=12,BREAK=13,RETURN=14,ENDMETHOD=15,"+
	"SETVAR=21,SETVARI=22,SETACC=23,PRINT=24,IF=31,ENDIF=32,"+
	"IFELSE=33,ELSEIF=34,ENDIFE=35,WHILE=41,ENDWHILE=42,"+
	"DOWHILE=43,ENDDOWHILE=44,FOR=45,ENDFOR=46,FORI=47,ENDFORI=48,"+
	"DMA_B2B=51,DMA_B2R=52,DMA_R2B=53,DMA_R2R=54,DMA_SYNC=55,"+
	"DMA_B2S=56,DMA_S2B=57,GENFOR=61,GENFORP=62,OTHER=99}");

    Table Defines=nTab("{FLOW=ARRAY,BUFCFG=BCIO,SELFPACE=0,PIPE=-1,"+
	"MC=0,CW=6,AW=16,MBW=256,"+
	"NP=1,BW=NP*32,SIBW=BW,SOBW=BW,BIBW=BW,BOBW=BW,PIBW=PBW,POBW=PBW,"+
	"IKR=4,OKR=4,IFMT=FRAW,OFMT=FRAW,DBGBW=32,DBGBD=10,"+
	"P2=FLOW,P3=NP,P4=BW,P5=0,P6=0,P7=0}");
	
    Table ResKey = nTab("{clks,clk,clk2,rst,T,F,T8,F8}");
	
    Table TcvtKey = new Table(2,64); // type name -> TypeDef
	
    String cvars=",c_rd,c_wr,c_addr,c_rbus,c_wbus,"+
	"si_rok,si_ren,si_rsel,si_rbus,"+
	"so_wok,so_wen,so_wsel,so_wbus,"+
	"bi_rd,bi_adr,bi_bus,bo_wr,bo_adr,bo_bus,"+
	"sip_rok,sip_ren,sip_rbus,sop_wok,sop_wen,sop_wbus";
	
    String gvars=",c,s,si,so,bi,bo,sip,sop,";
    String svars=",,";
    String noDefs=",gint,byte,short,int,long,float,double,";
    String flowKeys=",if,else,while,for,";
	
    boolean isCore,isComponent,isInterface,isNew,isOpen,isProcess,isHandled;
    boolean isTypeDef,isRefCnt,isFactory,isLibrary,isClose;
    String curMethod="none",curClass="none",curFile="none",cName=null,cType="Class";
    String acName;
    String[] genvars = new String[5];
    String[] genfuncs = new String[5];

    private void dbp(String s){System.out.println(s);}

    public int open()
    {
	String cs = MA.getCS("IN");
	if (cs.startsWith("nxm.")) opt=cs.substring(4,cs.indexOf('.',4));
	opt = MA.getCS("/OPT", opt);
	if (!cs.startsWith("/") && !cs.startsWith("nxm.")) cs="nxm."+opt+".core."+cs;
	fn=(new FileName(cs,true));

	curFile=cs;
	debugN = MA.getL("/DEBUGN"); 
	debug = MA.getState("/DEBUG");
	dbgobf = MA.getState("/OBF");
	dbgcnt = MA.getState("/CNT");
	dbgdep = MA.getState("/DBGDEP");
	vhs = MA.getState("/VHS");
	loadTypeDefs();
	writeTypeDefs();
	loadCoreFuncs();
	if(loadJV()){
	    genJ();compileJ();
	    genC();genV();
	}
	return 9;
    }

    private class TypeDef
    {
	String key,n,j,c,v,s,sv;int refcnt=0,bits;KeyVector skv=null;
	public TypeDef(String k, String n, String j, String c, String v, String s)
	{
	    this.key=k;this.n=n;this.j=j;this.c=c;this.v=v;this.s=s;
	    // The width comes from the range, so "[31:0]" gives 31+1 = 32 bits; it stays 0 without '['
	    // after the first character and a ':' after it.
	    int b = v.indexOf('['), e = v.indexOf(':');
	    if(b>0&&e>b)bits=Convert.s2l(v.substring(b+1,e))+1;
	    if(s==null)return;
	    sv=s;
	    Tokens t = new Tokens(s);
	    skv= new KeyVector();
	    String cv="none";
	    for(int i=1;i<t.len()-1;i++){
		String vn=t.get(i);
		// The first token after the opening one or after each ';' is a field type; the alphabetic
		// tokens after it are field names of that type.
		if(i==1||t.eqs(i-1,";"))cv=vn;
		else if(isAlpha(vn))       skv.put(vn,cv);
	    }
	}

	public String toString()
	{
	    String s = null;
	    // Returns null for a plain type named like its own value or its _stk form, and
	    // writeTypeDefs skips it.
	    if((!key.equals(v)&&!key.equals(v+"_stk"))||this.s!=null){
		if (this.s==null)
		    s="typedef "+fsubsV(v)+" "+key+";";
		else {
		    s="typedef struct packed "+sv+" "+key+";";
		}
	    }
	    return s;
	}
    }

    private TypeDef typeDef(String c)
    {
	while (c.endsWith("*")) c=c.substring(0,c.length()-1);
	while (c.endsWith("[]")) c=c.substring(0,c.length()-2);
	return (TypeDef) TcvtKey.get(c);
    }

    void addTypeDef(String tline)
    {
	Parser p = new Parser(tline);
	String k=p.get(1),n=p.get(2),j=p.get(3),c=p.get(4);
	String v=p.get(5),s=p.elements()>5?p.get(6):null;
	TcvtKey.put(k,new TypeDef(k,n,j,c,v,s));
	if(debug)System.out.println("Types: "+tline);
	// Upper-case type names also get a "_stk" entry whose C type has every '*' removed.
	if(!isUC(k))return;
	String tk=k+"_stk",tc=c.replace("*","");
	TcvtKey.put(tk,new TypeDef(tk,n,j,tc,v,s));
    }

    void loadTypeDefs()
    {
	TextFile tf = new TextFile("nxm.ice.inc.CoreTypes.lst");
	tf.open(1);
	String l;
	while ((l=tf.readProper())!=null) addTypeDef(l);
	tf.close();
    }

    void writeTypeDefs()
    {
	TextFile tf = new TextFile("nxm.ice.code.soc.lib.coretypes.h");
	tf.open(2);
	tf.writeln("/* Auto generated by ICEJVCC from CoreTypes.lst */");
	tf.writeln("localparam IPW=16,FPW=32,DPW=64,BPW=64;");
	String[] tks=TcvtKey.getKeys();
	for(int i=0;i<tks.length;i++){
	    TypeDef td=typeDef(tks[i]);
	    if(!isSub(tks[i],noDefs)){
		String ts=td.toString();
		if(ts!=null)tf.writeln(ts);
	    }
	}
	tf.close();
    }	

    void addCoreFunc(String tline)
    {
	Parser p = new Parser(tline);
	String v=p.get(1);
	tfd.add(v,null);
	for(int i=2;i<=p.elements();i++){
	    String t=p.get(i);
	    // Each later element supplies a tag from its first character and a value from its third
	    // character on, so "R=int" under foo adds foo_R = int.
	    tfd.add(v+"_"+t.charAt(0), t.substring(2));
	}
    }

    void loadCoreFuncs()
    {
	tfd = new KeyVector();
	TextFile tf = new TextFile("nxm.ice.inc.CoreFunctions.lst");
	tf.open(1);
	String l;
	while ((l=tf.readProper())!=null) addCoreFunc(l);
	tf.close();
    }

    boolean loadJV()
    {
	fn.setExt("jv");
	TextFile tf = new TextFile(fn);
	tf.open(1);
	// Returning false makes open() skip all code generation.
	if (!tf.isOpen) return false;
	if(verbose)M.info("IceJVCC Loading: "+tf.getURL());
	Vector buf = new Vector();
	Vector prebuf = new Vector();
	Vector postbuf = new Vector();

	String l,ls;

	while(true){
	    // join source lines until one statement is complete
	    ls="";
	    String cn=null;
	    int keepon=1,t,ic=0,jc=0;
	    boolean term;
	    do{
		l=tf.read();
		if(l==null){keepon=0;break;}
		t=l.indexOf("//");
		if(t>=0){cn=l.substring(t);l=l.substring(0,t);}
		l=l.trim();
		// A line that holds only a "//" comment drops the pending comment.
		if(l.length()==0 && t>=0)cn=null;
		if(ls.length()>0)ls+=" ";
		ls+=l;
		ic=ls.indexOf("/*");
		jc=ls.indexOf("*/");
		term = (ls.endsWith(";")||ls.endsWith("}")||ls.startsWith("#")||
			   (ls.endsWith("{")&&ls.replace(" ","").endsWith("={")==false));
		if(jc>=0)parseBlockComment(ls);
	    } while(ic<0 ? (countParen(ls)>0||!term) : jc<0);

	    // At end of file, a statement still being joined is discarded.
	    if(keepon==0){
		tf.close();
		break;
	    }

	    // Only the first block comment in the joined text is removed.
	    if(ic>=0&&jc>=0) ls=(ls.substring(0,ic)+ls.substring(jc+2)).trim();

	    // Several statements on one line are split apart, and each piece keeps the trailing
	    // comment.
	    while ((t=lineSplit(ls))>0){
		if(cn==null)buf.add(ls.substring(0,t));
		else buf.add(ls.substring(0,t)+" "+cn);
		while(t<ls.length()&&ls.charAt(t)==' ')t++;
		ls=ls.substring(t);
	    }

	    if(ls.length()>0){
		if(cn==null)buf.add(ls);
		else        buf.add(ls+" "+cn);
	    }
	}
	int n=buf.size();

	tc =new KeyVector();
	tsc=new KeyVector();
	tv =new KeyVector();
	tl =new KeyVector();
	tm =new KeyVector();
	tp =new KeyVector();
	tps=new KeyVector();
	tpt=new KeyVector();
	tac=new KeyVector();
	tdep=new KeyVector();
	tvp=new KeyVector();
	tig=new KeyVector();
	tpp=new KeyVector();
	tgs=new KeyVector();
	tgps=new KeyVector();
	tgms=new KeyVector();
	tfqs=new KeyVector();
	tgns=new KeyVector();
	tim=new KeyVector();
	tim.add("Lib","nxm.ice.lib.CoreComponent");
	tim.add("File",curFile);
	int b2=0,dp=0,bp=-1;
	for(int s=0;s<n;s++){
	    l=(String)buf.get(s);
	    Tokens t=new Tokens(l);
	    l=t.toString();
	    int os;
	    int b1=countCurlys(t);
	    int b=alines.size();

	    String k=t.get(0);
	    boolean bDeclare=isDecl(k);
	    // A for loop whose fourth token is ":" is renamed forI.
	    if(k.equals("for")&&t.eqs(3,":")){k="forI";t.rep(0,k);}

	    // Buffered initializers are emitted before the first line that is not a declaration.
	    if(isProcess&&!bDeclare&&prebuf.size()>0){
		for(int pbi=0;pbi<prebuf.size();pbi++)
		    addLine((Tokens)prebuf.get(pbi));
		prebuf.clear();
	    }

	    // Emits the held for-loop step parts just before the closing brace of the rewritten while,
	    // so the step runs at the end of each pass.
	    if(isHandled&&b2>0&&l.equals("}")&&atoken(findStartCurlyFor(b)).eqs(0,"while")){
		for(int pbi=0;pbi<postbuf.size();pbi++)
		    addLine((Tokens)postbuf.get(pbi));
		postbuf.clear();
		b2=0;
	    }

	    int deq = l.indexOf('=');
	    // In a process, every "name = value" in a declaration moves to prebuf as its own statement
	    // and is cut from the declaration; the offsets assume one space on each side of '='.
	    if(isProcess&&bDeclare&&deq>0){
		int a,e;
		while (deq>0){
		    a=l.lastIndexOf(' ', deq-2);
		    e=l.indexOf(',',deq);
		    if(e<0)e=l.length()-1;
		    prebuf.add(new Tokens(l.substring(a+1,e)+";"));
		    l=l.substring(0,deq-1)+
			l.substring(e-1);
		    deq = l.indexOf('=');
		}
		t = new Tokens(l);
	    }
	    // a handled for loop becomes its init parts, a while loop and its step parts at the loop end
	    if(isHandled&&k.equals("for")&&t.eqs(-1,"{")&&!t.eqs(4,":")&&!t.hasComment("Unroll")){
		int ft=l.indexOf('('),s1=l.indexOf(';');
		addParts(l.substring(ft+1,s1));
		ft=l.lastIndexOf(')');
		int s2=l.lastIndexOf(';',ft);
		addParts(l.substring(s2+1,ft),postbuf);
		l="while ("+ l.substring(s1+1,s2)+") {";
		if (t.comment!=null) l+=" "+ t.comment;
		t = new Tokens(l);
		b2=1;
	    }

	    // Braceless if, else, while and for bodies get braces; os is the offset of ",key," in
	    // flowKeys, so 3 is else and 8 is while.
	    if ((os=isSubIndex(k,flowKeys))>=0&&isHandled&& t.indexOf("{")<0){
		String cm=t.comment==null?"":" // "+t.comment;
		int ft=indexOfRParen(l);
		// A while whose condition closes the line, as in "} while (x);", is appended to the
		// previous line instead.
		if(os==8&&ft==l.length()-2){
		    atoken(b-1).app(t.toString());
		    continue;
		} else if(os==3&&!t.eqs(1,"if")){
		    addLine(new Tokens("else { "));
		    addLine(new Tokens(l.substring(5)+cm));
		    t=new Tokens("}");
		} else {
		    addLine(new Tokens(l.substring(0,ft)+" { "));
		    addLine(new Tokens(l.substring(ft)+cm));
		    t=new Tokens("}");
		}
	    }

	    // ts>0 keeps a leading enum or emsk token from being taken as a declaration.
	    int ts = t.find("enum");
	    if(ts>0)addEnumeration(t,ts,-2);
	    ts = t.find("emsk");
	    if (ts>0)addEnumeration(t,ts, 0);

	    addLine(t);

	    boolean bClass=false;
	    if(match(t,"public class *")&&cfname==null){
		cfname=t.get(2);
	    }
	    if(match(t,"public interface * ")){
		cfname=t.get(2);
		addClass("Interface",b);
		isInterface=true;
		bClass=true;
	    } else if(match(t,"public class * extends CoreFactory")){
		cfname=t.get(2);
		addClass("CoreFactory",b);
		isFactory=true;
		bClass=true;
	    } else if(match(t,"public class * extends CoreLibrary")){
		cfname=t.get(2);
		addClass(cfname,b);
		isLibrary=true;
		bClass=true;
	    } else if(match(t,"public static class * extends *")){
		curClass=t.get(3);
		addClass(curClass,b);
		bClass=true;
	    } else if(match(t,"public static class *")){
		curClass=t.get(3);
		addClass(curClass,b);
		bClass=true;
	    } else if(match(t,"public class *")){
		curClass=t.get(2);
		addClass(curClass,b);
		bClass=true;
	    } else if(match(t,"public "+curClass+" (")){
		setCurrentMethod("new");
		addMethod(curMethod,b);
	    } else if(match(t,"public static * * (")){
		setCurrentMethod(t.get(3));
		addMethod(curMethod,b);
	    } else if(match(t,"public * * (")){
		setCurrentMethod(t.get(2));
		addMethod(curMethod,b);
	    } else if(match(t,"private * * (")){
		setCurrentMethod(t.get(2));
		addMethod(curMethod,b);
	    } else if(match(t,"import * ")){
		checkImport(t.get(1));
	    } else if(match(t,"public final static String handleAuto")){
		addHandleAuto(t.get(6,-1));
	    } else if(dp==2&&t.get(0).startsWith("#")){
		tpp.add("Direct",t);
	    } else if(dp==bp&&t.len()>2&&(t.indexOf("(")<0||t.indexOf("=")>0)){
		addGlobals(t);
	    }
	    if(match(t,"* = new * ")&&(isNew||isOpen))tgn.add(k,t);
	    // dp is the brace depth after this line; bp is the depth just inside the current class,
	    // and it drops when the class closes.
	    dp+=b1;
	    if(bClass)bp=dp;
	    if(dp<bp)bp=dp;
	}

	flow=Defines.getS("FLOW");
	if (Defines.getState("AUTOLOCAL"))
	    System.out.println("Autolocal no longer supported");
	if(debug){System.out.println("TC");tc.dump();}
	if(debug){System.out.println("TG");tg.dump();}
	if(debug){System.out.println("TM");tm.dump();}
	verilogOnlyCore = defaultDefines != null && 
	    defaultDefines.indexOf("CORE_VERILOG_ONLY") >= 0;
	return true;
    }


	public void addEnumeration(Tokens tok, int at, int offset) {
		String name = tok.get(at + 2);
		String prefixTok = tok.get(at + 4);
		String prefix = prefixTok.substring(1, prefixTok.length() - 1);
		for (int i = alines.size() - 1; i > 0; i--) {
			Line k = alines.get(i);
			Tokens ktok = k.at;
			int f = ktok.find(name);
			if (f > 0 && ktok.eqs(f + 1, "=")) {
				String s = tok.get(0, at);
				String listTok = ktok.get(f + 2);
				String list = listTok.substring(1, listTok.length() - 1);
				String uplist = list.toUpperCase();
				Parser p = new Parser(list, true);
				int code = 1;
				if (offset != -2) {
					code = offset;
				} else if (uplist.startsWith("NONE,")) {
					code = 0;
				} else if (uplist.startsWith("OFF,")) {
					code = 0;
				} else if (uplist.startsWith("ALL,")) {
					code = -1;
				} else if (uplist.startsWith("AUTO,")) {
					code = -1;
				}
				for (int j = 1; j <= p.elements(); j++) {
					String m = p.get(j);
					if (m.length() > 0) {
						String d = s + " " + prefix + m + " = " + code;
						s = d + ((j < p.elements()) ? " ," : " ;");
						code++;
					}
				}
				tok.rep(s);
				return;
			}
		}
		System.out.println("Problem finding enum name for " + name);
	}
	String parseBlockComment(String line, String tag) {
		int f = line.indexOf(" " + tag);
		int t;
		if (f > 0)
			f++;
		if (f < 0)
			return null;
		if (f < 0)
			f = line.indexOf(tag);
		if (f > 0 && isAlpha(line.charAt(f - 1)))
			return null;
		int b = line.indexOf('{', f);
		if (b < 0)
			return null;
		t = line.indexOf('}', f);
		if (t < 0)
			return null;
		int eq = line.indexOf('=', f);
		if (eq < 0 || eq > b)
			return null;
		int a = line.indexOf('!', f);
		if (a > 0 && a < eq)
			return null;
		return line.substring(b, t + 1);
	}
	void parseBlockComment(String line) {
		String z;
		z = parseBlockComment(line, "fifoResets");
		if (z != null) {
			fifoResets = z;
		}
		z = parseBlockComment(line, "testVector");
		if (z != null) {
			testVector = z;
		}
		z = parseBlockComment(line, "traceVector");
		if (z != null) {
			traceVector = z;
		}
		z = parseBlockComment(line, "processWrapper");
		if (z != null) {
			processWrapper = z;
		}
		z = parseBlockComment(line, "defaultDefines");
		if (z != null) {
			defaultDefines = z;
		}
		z = parseBlockComment(line, "defaultFlags");
		if (z != null) {
			defaultFlags = z;
		}
	}

	void addHandleAuto(String handleAuto) {
		Parser pl = new Parser(handleAuto.substring(1, handleAuto.length() - 1));
		String args = "";
		for (int i = 1; i <= pl.elements(); i++) {
			String arg = pl.get(i);
			if (arg.equals("sets")) {
				args += "sets,";
				continue;
			}
			if (arg.equals("noinit")) {
				args += "noinit,";
				continue;
			}
			String cparm = "";
			String psets = "";
			String grabs = "";
			int k = arg.indexOf('=');
			String signal = arg.substring(0, k);
			String funcs = arg.substring(k + 1);
			String meth = cfname + "_" + cName + "_" +  signal;
			String emeth = "";
			Object smeth = tm.get(meth);
			if (smeth == null) {
				System.out.println("handleAuto meth=" + meth + " not found");
				continue;
			}
			cparm = args + "i:" + signal + "_ena,";
			Line q = aline(Convert.o2l(smeth));
			String threads = "1";
			for (int j = 1; j <= funcs.length(); j++) {
				char f = funcs.charAt(j - 1);
				String l = "" + f;
				if (f == 'x') {
					threads = funcs.substring(j);
					break;
				}
				String aty = q.at.get(j * 3 + 1);
				String param = q.at.get(j * 3 + 2);
				if (aty.equals("boolean"))
					aty = "";
				else
					aty += ":";
				cparm += l.toLowerCase() + ":" + aty + param + ",";
				if (f == 'i') {
					psets += "$" + param + "=%" + j + ",";
				}
				if (f == 'd') {
					grabs += "%" + j + "=$" + param + ",";
				}
				if (f == 'o') {
					grabs += "%" + j + "=$" + param + ",";
				}
				if (f == 'O') {
					grabs += "%" + j + "==$" + param + ",";
				}
			}
			emeth = "$" + signal + "_ena=T," + psets + "x=" + threads + "," + grabs;
			String ret = q.at.get(1);
			if (ret.equals("void")) {
				emeth = emeth.substring(0, emeth.length() - 1);
				cparm = cparm.substring(0, cparm.length() - 1);
			} else {
				String aty = (ret.equals("boolean") || ret.equals("int")) ? "" : (ret + ":");
				cparm += "o:" + aty + signal + "_ret";
				emeth += "%0=$" + signal + "_ret";
			}
			args = cparm + ",";
			addLine(new Tokens("public final static String handleMethod_" + signal + " = \"" + emeth + "\";"));
		}
		if (args.endsWith(","))
			args = args.substring(0, args.length() - 1);
		addLine(new Tokens("public final static String handleArgs = \"" + args + "\";"));
	}
	void addParts(String ins, Vector<Tokens> out) {
		for (int i = ins.indexOf(','); i > 0; i = ins.indexOf(',')) {
			out.add(new Tokens(ins.substring(0, i) + ";"));
			ins = ins.substring(i + 1);
		}
		if (ins.length() > 1) {
			out.add(new Tokens(ins + ";"));
		}
	}
	void addParts(String ins) {
		for (int i = ins.indexOf(','); i > 0; i = ins.indexOf(',')) {
			addLine(new Tokens(ins.substring(0, i) + ";"));
			ins = ins.substring(i + 1);
		}
		if (ins.length() > 1) {
			addLine(new Tokens(ins + ";"));
		}
	}
	int flowID(String flow) {
		return Parser.find("ARRAY,STREAM,BUFFER,BUFSTR,PACKET", flow, 0, -1);
	}
 	private String subFunction(Tokens in, int s, String fnc) {
		int b = in.find("(");
		int e = in.findBalanced(")", b);
		int t = in.find(",", b);
		if (t < 0)
			t = e;
		int u = in.find(",", t + 1);
		if (u < 0)
			u = e;
		String y = fnc.replace("X", in.get(b + 1, t));
		String z = y.replace("Y", in.get(t + 1, u));
		z = z.replace("Z", in.get(u + 1, e));
		y = z.replace("F", in.get(0, s));
		return y;
	}
	void genJ() {
		fn.setExt("java");
		TextFile tf = new TextFile(fn);
		tf.open(2);
		if (verbose)
			M.info("IceJVCC Generating: " + tf.getURL());
		tf.writeln(
		"/**\n" +
		"  Do NOT edit.\n" +
		"  This file is generated by ICEJVCC.\n" +
		"  See " + cfname + ".jv for documentation.\n" +
		"*/");
		indent = 0;
		String meth = null;
		boolean skip = false;
		for (int z = 0; z < alines.size(); z++) {
			Tokens tok = atoken(z).copyOf();
			boolean isFactory = tok.eqs(4, "CoreFactory");
			boolean isClass = match(tok, "public static class *");
			String tsg = null;
			if (isClass) {
				setClassName(tok.get(3));
			} else if (match(tok, "public * * (") || match(tok, "private * * (")) {
				int j = 4;
				tv.clear();
				tl.clear();
				for (j = 4; j < tok.len() - 2; j++) {
					String v = tok.get(j++);
					String w = tok.get(j++);
					if (w.equals("[]")) {
						v += "*";
						w = tok.get(j++);
					}
					tv.add(w, v);
				}
			}
			if (match(tok, "public * * (")) {
				meth = tok.get(2);
				skip = meth.equals("uploadCore");
			}
			if (match(tok, "return 0 ;") && isCore) {
				if (meth.equals("init"))
					tf.writeln("    this.halo.state=-1;");
				if (meth.equals("open"))
					tf.writeln("    this.halo.state=1;");
				if (meth.equals("close"))
					tf.writeln("    this.halo.state=0;");
			}
			String type = "";
			String u = tok.get(0);
			if (isDecl(u))
				type = u;
			String prev = "";
			for (int i = 0; i < tok.len(); i++) {
				String v = tok.get(i);
				String newv = cvtKeyJ(v);
				if (type.length() > 0 && !v.equals(",")) {
					if (i == 1 && v.equals("[]")) {
						type += "*";
					} else if (i >= 1 && isAlpha(v) && (i <= 2 || prev.equals(","))) {
						tl.add(v, type);
					}
				}
				if (tsg != null && isAlpha(v))
					newv = v + "=" + tsg + ".stk()";
				if (i == 0 && newv != null && v.endsWith("_stk"))
					tsg = newv;
				if (newv != null)
					tok.rep(i, newv);
				prev = v;
			}
			if (isLang(tok, 'J')) {
				if (tok.eqs(0, "forI")) {
					tok.rep("for (I=0; I<Nn; I++) {".replace("I", tok.get(2)).replace("Nn", tok.get(4)));
				}
				int f = tok.find("=");
				if (f == 1 && tok.eqs(2, "new")) {
					String var = tok.get(0);
					int nsub = tsc.findKey(var);
					if (nsub > 0) {
						tok.app(6, " " + var + ".initSub(" + nsub + ",halo);");
					}
				}
				if (f > 0 && tok.eqs(f + 2, "(")) {
					String fnc = tok.get(f + 1);
					String sub = (String)tfd.get(fnc + "_J");
					if (sub != null) {
						tok = new Tokens(subFunction(tok, f, sub));
					}
				}
				String tc = format(tok, 'J');
				if (tc.indexOf("if (this.halo.prep) {") >= 0) {
					if (isCore)
						tc = tc + "  this.halo.prep=false; ";
				}
				if (!skip) tf.writeln(tc);
				if (skip && match(tok, "}")) {
					skip = false;
				}
				if (match(tok, "public int open (")) {
					tf.writeln("    this.halo.state=0;");
				}
				if (isFactory) {
					tf.writeln("");
					tf.writeln("public static class JVM extends CORE       {                             public JVM() { setFlow(" + flow + "); } }");
					tf.writeln("public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow(" + flow + "); } }");
					tf.writeln("public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow(" + flow + "); } }");
					if (vhs)
					tf.writeln("public static class VHS extends CoreNative { public native long alloc(); public VHS() { setFlow(" + flow + "); } }");
					tf.writeln("");
					indent = 0;
				}
			}
		}
		tf.close();
	}
	void compileJ() {
		OutputStream pe = null;
		OutputStream po = null;
		JavaCompiler jcc = ToolProvider.getSystemJavaCompiler();  // Compiler
		String[] args = new String[3];
		args[0] = "-classpath";
		args[1] = Shell.getProperty("java.class.path");
		args[2] = fn.getFullName();
		jcc.run(null, po, pe, args);
	}
	String subParamC(String s) {
		if (!isAlpha(s)) return s;
		String fix = (String)tp.get(s);
		if (fix != null)
			return cfname + "_" + s;
		fix = (String)tps.get(s);
		if (fix != null)
			return fix + "_" + s;
		return s;
	}
	String subParamsC(String in) {
		Tokens tok = new Tokens(in);
		for (int i = 0; i < tok.len(); i++) {
			String v = tok.get(i);
			String newv = subParamC(v);
			if (!newv.equals(v))
				tok.rep(i, newv);
		}
		return tok.toString();
	}

    //=========================================================================
    // Generate C-Core code...
    //=========================================================================
    void genC() {

        int i, j, k;
        int    findex;
        String key;
        String value;
        String type;
        String str;
        Tokens toks;
        fn.setExt("c");

        flowID(flow);
        boolean hasPoll = false, Import;
        TextFile file = new TextFile(fn);
        file.open(2);
        if (verbose) M.info ("IceJVCC Generating: " + file.getURL());
        file.writeln ("/**\n" +
                      "  Do NOT edit.\n" +
                      "  This file is generated by ICEJVCC.\n" +
                      "  See "+cfname+".jv for documentation.\n*/");
        for (i=0;i<tim.size();i++) {
            key = tim.getKey(i);
            value = (String) tim.get(i);
                 j = value.indexOf(".core.");
                 Import = key.equals("Import") && (j > 0);
            if (Import) file.writeln ("#include \"" + value.substring(j+6) + ".c\"");
        }
        if (isFactory) { 
            file.writeln ("");
            file.writeln ("/** Define Signatures */");
            file.writeln ("#define CORE_NAME " + cfname);
            file.writeln ("#define CORE_AREA nxm_"+opt+"_core");
            file.writeln ("#define CORE_FLOW " + flowID(flow));
            file.writeln ("#include \"cores/CoreDefs.h\"");
            file.writeln ("#define NP " + Defines.getS("NP"));
            file.writeln ("#define AW " + Defines.getS("AW"));
            file.writeln ("#define BW " + Defines.getS("BW"));
            file.writeln ("#define CW " + Defines.getS("CW"));
        } else if (isInterface) {
            file.writeln ("#ifndef _" + cfname + "_");
            file.writeln ("#include \"cores/icedefs.h\"");
        } else {
            file.writeln ("#ifndef _" + cfname + "_");
            file.writeln ("#include \"cores/CoreDefs.h\"");
        }
        file.writeln ("");
        for (i=0;i<tp.size();i++) {
            key = tp.getKey(i);
            value = (String) tp.get(i);
            type = (String) tpt.get(key);
            if (type.equals("int"))
                file.writeln ("enum { " + cfname + "_" + key + " = " + subParamsC (value) + " };");
            else if (type.equals("String"))
                file.writeln ("static char* " + cfname + "_" + key + " = " + value + ";");
            else
                file.writeln ("static const " + type +" " + cfname + "_" + key + " = " + subParamsC (value) + ";");
        }
        file.writeln ("");
        for (i=0;i<tig.size();i++) {
            key = tig.getKey(i);
            j = key.indexOf(' ');
            type = key.substring(0,j);
            key  = key.substring(j+1);
            value = (String) tig.get(i);
            file.writeln ("static " + cvtKeyC(type) + " " + key + "[] = " + subParamsC (value) + ";");
        }
        for (i=0;i<tpp.size();i++) {
            toks = (Tokens) tpp.get(i);
            if (toks.eqs (0,"#C")) file.writeln (toks.getRest (1));
        }
        file.writeln ("");
        if (isInterface) {
            file.writeln ("#define _" + cfname + "_");
            file.writeln ("#endif");
            file.close();
            return;
        }
        file.writeln ("/** Define CORE Plan Handles */");
        for (i=0;i<tgs.size();i++) {
            str = "";
            setClassName (tgs.getKey(i));
            if (tg.size() != 0 || tgp.size() != 0 || isCore) {
                file.writeln ("typedef struct {");
                if (isCore) file.writeln ("  HALO halo;");
                String planName = cfname.equals(cName) ? cName : cfname + "_" + cName;
                for (j=0;j<tgp.size();j++) {
                    key = tgp.getKey(j);
                    file.writeln ("  " + cvtKeyC ((String) tgp.get(j)).replace(".CORE","*") + " " + key + ";");
                    str += cvtKeyJ ((String) tgp.get(j)).charAt(0);
                }
                for (j=0;j<tg.size();j++) {
                    key = tg.getKey(j);
                    if (key.startsWith("_")) continue;
                    file.writeln ("  " + cvtKeyC ((String) tg.get(j)).replace(".CORE","*") + " " + key + ";");
                    str += cvtKeyJ ((String) tg.get(j)).charAt(0);
                }
                file.writeln ("} " + planName + ";");
                if (!isFactory || !cName.equals(cfname)) genUpload (file);
            }
        }
        for (i=0;i<tm.size();i++) {
            key = tm.getKey(i);
            j = Convert.o2l (tm.get(i));
            k = findStopCurlyFor(j);

            if (key.endsWith("CLASS")) {
                setClassNameAt (j);
                if (cName.equals(cfname) && isFactory) {
                    file.writeln ("");
                    file.writeln ("#include \"cores/CoreProtos.h\"");
                    file.writeln ("");
                    file.writeln ("/** CORE Code */");
                    file.writeln ("");
                    file.writeln ("void* " + cfname + "_alloc (char *config) {");
                    file.writeln ("  " + cfname + "* plan = " + cfname + "_plan();");
                    file.writeln ("  if (plan==NULL) return NULL;");
                    file.writeln ("  HW_alloc(plan,config);");
                    file.writeln ("  return (void*)plan;");
                    file.writeln ("}");
                    file.writeln ("");
                    if (tm.findKey (cfname+"_init") < 0) {
                        file.writeln ("int_4 " + cfname + "_init (" + cfname + "* plan) {");
                        file.writeln ("  return 0;");
                        file.writeln ("}");
                        file.writeln ("");
                    }
                    genUpload (file);
                }
                continue;
            }
            key = tm.getKey(i);
            key = key.substring(key.lastIndexOf("_")+1);
            if (key.equals("poll")) hasPoll = true;
            toks = makeMethodC (atoken(j), key);
            isRefCnt = isHandled;
            file.writeln ("");
            indent = 0; // global indent reset
            file.writeln (format(toks, 'C'));

            if (isCore && key.equals("open")) {
                file.writeln ("  plan->halo.state=0;");
            }
 
            if (isNew) file.writeln ("  "+cfname+"_"+cName+"* plan=zalloc(sizeof("+cfname+"_"+cName+"));");
 
            for (int p=j+1;p<=k;p++) {
                toks = atoken(p);
                if (!isLang(toks, 'C')) continue;
                String line = format(toks = makeSubsC (toks), 'C');
                if (isCore && toks.eqs (0, "return")) {
                    if (curMethod.equals("open") && !verilogOnlyCore) file.writeln ("  "+cfname+"_upload (plan,plan);");
                    if (curMethod.equals("close")) file.writeln ("  HW_push(plan,HW_CLOSE);");
                    if (curMethod.equals("init"))  file.writeln ("  plan->halo.state=-1;");
                    if (curMethod.equals("open"))  file.writeln ("  plan->halo.state=1;");
                    if (curMethod.equals("close")) file.writeln ("  plan->halo.state=0;");
                }

                // getVars/putVars processing
                boolean isGet = toks.eqs (0, "getVars");
                boolean isPut = toks.eqs (0, "putVars");
                if (isGet || isPut) {
                    str = toks.get(2);
                    str = str.substring(1,str.length()-1);
                    Parser parser = new Parser (str);
                    String code = "  if (HW_needsPut(plan)) { HW_push(plan,HW_PREP);  ", paramName;
                    for (int n=1;n<=parser.elements();n++) {
                        paramName = parser.get(n);
                        findex = tg.find(paramName);
                        String paramType = (String) tg.get(findex);
                        char loadType = loadType(cvtKeyC ((String)tg.get(findex)));
                        if (paramType == null)
                            M.error("Unknown parameter in get/putVars() call: " + paramName);
                        TypeDef typeDef = typeDef(paramType);
                        String  typeName = (typeDef!=null) ? typeDef.v : paramType;
                        boolean setArray = (tgm.findKey (paramName + "_setArray") >= 0);
                        if (isGet) {
                            if (isUC(paramType)) 
                                code += "HW_unloadObj(plan," + findex + ",&plan->" + paramName + "); ";
                            else if (paramType.endsWith("[]")) {
                                code += "HW_unloadBuf(plan," + findex + ",&plan->" + paramName + "); ";
                            } else if (paramType.charAt(0) == 'f') {
                                code += "HW_unloadFlt(plan," + findex + ",&plan->" + paramName + "); ";
                            } else if (paramType.charAt(0) == 'd') {
                                code += "HW_unloadDbl(plan," + findex + ",&plan->" + paramName + "); ";
                            } else if (typeDef.bits > 32) {
                                code += "HW_unloadInt8(plan," + findex + ",&plan->" + paramName + "); ";
                            } else if (typeDef.bits > 16) {
                                code += "HW_unloadInt4(plan," + findex + ",&plan->" + paramName + "); ";
                            } else if (typeDef.bits > 8)  {
                                code += "HW_unloadInt2(plan," + findex + ",&plan->" + paramName + "); ";
                            } else {
                                code += "HW_unloadInt1(plan," + findex + ",&plan->" + paramName + "); ";
                            }
                        }
                        if (isPut) {
                            code += "HW_loadAddr(plan," + findex + ");";
                            if (isUC(paramType))
                                code += "HW_loadObj(plan," + typeName + "_upload(plan->" + paramName + ",plan)); ";
                            else if (paramType.endsWith("[]"))
                                code += "HW_loadBuf(plan,plan->" + paramName + ",'" + loadType + "'," + (setArray?1:0) + "); ";
                            else if (paramType.charAt(0) == 'f')
                                code += "HW_loadFlt(plan,plan->" + paramName + "); ";
                            else if (paramType.charAt(0) == 'd')
                                code += "HW_loadDbl(plan,plan->" + paramName + "); ";
                            else if (typeDef.bits > 32)
                                code += "HW_loadInt8(plan,plan->" + paramName + "); ";
                            else if (typeDef.bits > 16)
                                code += "HW_loadInt4(plan,plan->" + paramName + "); ";
                            else if (typeDef.bits > 8)
                                code += "HW_loadInt2(plan,plan->" + paramName + "); ";
                            else
                                code += "HW_loadInt1(plan,plan->" + paramName + "); ";
                        }
                    }
                    line = code + " HW_push(plan,HW_UPD); }";
                }
                if (isNew && indent==0) {
                    file.writeln("  return plan;");
                }
                file.writeln (line);
                if (indent==0) break;
            }
            isRefCnt = false;
        }
        if (isFactory) {
            boolean mc = Defines.getL("MC") != 0;

            if (!hasPoll) {
                file.writeln("");
                file.writeln("int_4 " + cfname + "_poll (" + cfname + "* plan) { return 0; }");
            }
            file.writeln("");
            file.writeln("int_4 " + cfname + "_free (" + cfname + "* plan) {");
            file.writeln("  HW_free(plan);");
            file.writeln("  free(plan);");
            file.writeln("}");

            file.writeln("");
            file.writeln("#include \"cores/CoreHandles.h\"");
            file.writeln("");
            if (!mc) {
                file.writeln(cfname + "* " + cfname+"_subCore (HALO* halo, int_4 scid) {");
                file.writeln("  "+cfname+"* plan = "+cfname+"_plan();");
                file.writeln("  if (plan==NULL) return NULL;");
                file.writeln("  Core_copyHaloToSub(halo,&plan->halo,scid);");
                file.writeln("  "+cfname+"_init(plan);");
                file.writeln("  return plan;");
                file.writeln("}");
            }
            file.writeln("#undef CORE_NAME");
            file.writeln("#undef CORE_AREA");
            file.writeln("#undef CORE_FLOW");
            file.writeln("#undef AW");
            file.writeln("#undef BW");
            file.writeln("#undef CW");
            file.writeln("#undef NP");
        }
        if (! isFactory) {
            file.writeln ("#define _" + cfname + "_");
            file.writeln ("#endif");
        }
        file.close();
    }

    private void genUpload (TextFile file) {
        boolean isClass = !isCore;
        boolean mc = Defines.getL("MC") != 0;
        String  planName = cfname.equals(cName) ? cName : cfname + "_" + cName;
        file.writeln("");
        file.writeln("int_4 " + planName + "_upload (" + planName + "* plan, void *planp) {");
        if (!isClass) file.writeln("  if (HW_isLocal(planp)) return 0;");
        if (!isClass) file.writeln("  HW_push (planp,HW_PREP);");
        int limit = tg.size();
        for (int p=0;p<tg.size();p++) {
            String field = tg.getKey(p);
            if (field.startsWith("endUpload")) { // Limit upload to global section 
                limit = p; break;
            }
            if (p >= 64) System.out.println ("Global var=" + field + " for class=" + planName + " not initialized");
        }
        if (limit > 64) {
            System.out.println ("Too many globals=" + limit + " max=64 for class=" + planName + " truncated");
            limit = 64;
        }
        else if (limit > 60) System.out.println ("Number of globals=" + limit + " nearing max=64 for class=" + planName);
        file.writeln("  HW_loadHdr (planp," + limit + ");");
        for (int k=0;k<limit;k++) {
            String name = tg.getKey(k);
            if (name.startsWith("_")) continue;
            String type = cvtKeyJ ((String) tg.get(k));
            char loadType = loadType(cvtKeyC ((String) tg.get(k)));
            TypeDef typeDef = typeDef(type);
            String  typeName = (typeDef!=null) ? typeDef.v : type;
            String  handleArgs = getField (type, "handleArgs");
            boolean isSet      = (handleArgs != null) && (handleArgs.startsWith("sets,"));
            int     subID = 0;
            if (typeName.endsWith(".CORE")) {
                typeName = typeName.replace(".CORE","");
                subID = -1560281088 + tsc.findKey (name); // sub-core ID base plus index
                isSet = true;
            }
            boolean setArray = (tgm.findKey (name + "_setArray") >= 0);
            if (isUC(type))
                if (!isSet)
                    file.writeln ("  HW_loadInt  (planp,0);");
                else if (mc) // Encode the subCore ID
                    file.writeln ("  HW_loadSub  (planp," + Convert.l2x (subID) + ");");
                else
                    file.writeln ("  HW_loadObj  (planp," + typeName + "_upload(plan->" + name + ",planp));");
            else if (type.endsWith("[]"))
                file.writeln ("  HW_loadBuf  (planp,plan->" + name + ",'" + loadType + "'," + (setArray?1:0) + ");");
            else if (type.charAt(0) == 'f')
                file.writeln ("  HW_loadFlt  (planp,plan->" + name + ");");
            else if (type.charAt(0) == 'd')
                file.writeln ("  HW_loadDbl  (planp,plan->" + name + ");");
            else if (typeDef.bits > 32)
                file.writeln ("  HW_loadInt8 (planp,plan->" + name + ");");
            else
                file.writeln ("  HW_loadInt  (planp,plan->" + name + ");");
        }
        if (!isClass) file.writeln("  HW_push (planp,HW_OPEN);");
        file.writeln("  return " + tg.size() + ";");
        file.writeln("}");
        // default new() when none is declared
        if (!isCore && tm.findKey (planName+"_new") < 0)
            file.writeln (planName + "* " + planName + "_new() { \n  return (" + planName + "*)zalloc(sizeof(" + planName + ")); \n}");
    }

    private boolean isUC (String type) {
        return Character.isUpperCase (type.charAt(0));
    }
    private boolean isGlobalType (String type) { // true for array and class types
        if (type.length() <= 0) return false;
        if (type.endsWith("]")) return true;
        if (type.charAt(0) >= 'A' && type.charAt(0) <= 'Z') return true;
        return false;
    }
    private char loadType(String type) {
        if (type!=null) {
            if (type.startsWith("real")) return ((type.indexOf("8") > 0) ? 'd' : 'f');
            if (type.startsWith("int"))  return ((type.indexOf("8") > 0) ? 'l' : (type.indexOf("2") > 0) ? 's' : (type.indexOf("1") > 0) ? 'b' : 'i');
        }
        return 'i';
    }
    private String resName (String name) { // convert method name fragment to its full name
        if (!isAlpha (name)) { // qualified
            return null;
        } else if (flowKeys.indexOf ("," + name + ",") >= 0) { // flowKey?
            return null;
        } else { // UNQUALIFIED
            String key, str = "_" + name;
            for (int i=0;i<tm.size();i++) {
                key = tm.getKey(i);
                if (key.endsWith(str)) return key;
            }
        }
        return name;
    }
    private void setCurrentMethod (String method) {
        curMethod = method;
        isNew = curMethod.startsWith("new") || curMethod.endsWith("_new");
        isOpen  = curMethod.startsWith("open");
        isProcess  = curMethod.startsWith("process");
        isClose = curMethod.startsWith("close");
        isHandled = (getField(cName, "handleMethod_"+method)!=null);
        isHandled |= isCore && isProcess;
    }
    private Tokens makeMethodC (Tokens toks, String method) { // Identify Parameters and Variables
        int i = toks.find("(",0), p, len = toks.len();
        String type = toks.get(0);
        boolean isStatic = toks.get(1).equals("static");
        setCurrentMethod (method);

        String name;
        Tokens subst = new Tokens();
        String planName = cfname.equals(cName) ? cName : cfname + "_" + cName;

        boolean needComma = false;
        if (method.equals("new")) {
            subst.app(planName + "* " + planName + "_new");
            subst.app("(");
        } else {
            subst.app (cvtKeyC(toks.get(isStatic ? 2 : 1)));
            subst.app (planName + "_" + method);
            subst.app ("(");
            if (!isStatic) { // Add the "planName*" parameter
                subst.app (planName+"* plan");
                needComma = true;
            }
        }


        tv.clear();
        tl.clear();
        for (p=i+1;p<len-2;p++) {
            type = cvtKeyC (toks.get(p++));
            name = toks.get(p++);
            if (name.equals("[]")) {
                type += "*"; // T[] pointers are simple
                name = toks.get(p++);
            }
            tv.add (name, type);
            if (needComma) subst.app (",");
            needComma = true;
            subst.app (type);
            subst.app (name);
        }
        subst.app (") {");
        if (debug) {
            System.out.println("TV");
            tv.dump();
        }
        return subst;
    }    // component name

    // make substitutions for C
    private Tokens makeSubsC(Tokens toks){
        int i, nt;
        Tokens subTok = toks.copyOf();  // return tokens (per line mapping)
        if ((i = subTok.find("=")) > 0) // a = (
            if (subTok.eqs(i + 2, "(")) {
                String fName = subTok.get(i + 1),
                        fSig = (String) tfd.get(fName + "_C");
                if (fSig != null) subTok.tokenize(subFunction(subTok, i, fSig));
            }
        // Expects the loop variable at token 2 and the bound at token 4, so forI(k,n) becomes "for
        // (k=0; k<n; k++) {".
        if (subTok.eqs(0, "forI"))
            subTok.rep("for (I=0; I<Nn; I++) {".replace("I", subTok.get(2)).replace("Nn", subTok.get(4)));

        nt = subTok.len();
        String tok = subTok.get(0), tok2, lto = subTok.get(-1);
        String prev = null;
        lto.equals(";");
        boolean isDecl = isDecl(tok);
        String lv = null, lt = isDecl ? typeDef(tok).c : null;
        boolean ltStk = isDecl && tok.endsWith("_stk");
        int par = 0; // count parens
        // convert each token, then put it back in place
        for (i = 0; i < nt; i++) {
            tok = subTok.get(i);
            if (tok.equals("(")) par++; // in parens
            if (tok.equals(")")) par--; // in parens
            tok2 = cvtKeyC(subParamC(tok));

            // find if there's a dot
            int dIdx = tok2.indexOf('.');
            String lvn = dIdx > 0 ? tok2.substring(0, dIdx) : tok2;  // varname before the dot
            lv = getVar(lvn);
            if (lv != null) lv = lv.replace("*", "");  //unpack array type Mesh[] -> Mesh
            String rName = resName(dIdx > 0 ? lv + "_" + tok2.substring(dIdx + 1) : tok2);  // getVar() or typeDef
            int idx = tg.findKey(lvn);
            if (idx < 0) idx = tgp.findKey(lvn);
            boolean isHN = lvn.equals("halo");

            if (isDecl && i > 0 && tok2.length() > 0) {
                // "[]" right after the type turns the declared type into a pointer, both in tl and
                // on token 0.
                if (i == 1 && tok2.equals("[]")) {
                    lt += "*"; tok2 = " ";
                    subTok.appc(0, "*");
                } else
                if (isAlpha(tok2) && par == 0 &&
                        (i <= 2 || prev.equals(","))) {
                    tl.add(tok2, lt);
                    // A stack-typed declaration of x becomes "x_,*x=&x_", so x is a pointer to
                    // stack storage x_.
                    if (ltStk) tok2 += "_,*" + tok2 + "=&" + tok2 + "_";
                }
            }
            {
                // new Type[nN] -> zallocBuf(...), new Type(...) -> Type_new(...)
                if (tok2.equals("new")) {
                    String nType = cvtKeyC(subTok.get(i + 1)); // new type
                    // Uppercase types carry a trailing "*"; it is stripped for Type_new and put
                    // back for buffers, whose elements are then pointers.
                    if (isUC(nType) && nType.endsWith("*")) nType = nType.substring(0, nType.length() - 1);
                    if (subTok.eqs(i + 2, "[")) { // need a buffer alloc - always a buffer
                        if (isUC(nType)) nType += "*";
                        // Brackets become "*(" and ")", so new float[n] gives
                        // zallocBuf(sizeof(float)*(n)).
                        tok2 = ("zallocBuf(sizeof(" + nType + ")" + subTok.get(i + 2, -1) + ")").
                                replace("[", "*(").replace("]", ")");
                        subTok.del(i + 1, -1);
                    } else if (nType.endsWith(".CORE")) {
                        // special core typedef core = new Mesh.CORE(...) - replace with subCore
                        String key = subTok.get(i - 2).replace("plan->", "");
                        int idx2 = tsc.findKey(key);
                        subTok.rep(i + 1, nType.replace(".CORE", "") + "_subCore");
                        subTok.rep(i + 2, "(&plan->halo," + idx2);
                        tok2 = "";
                    } else {
                        subTok.rep(i + 1, nType + "_new");
                        tok2 = "";
                    }
                }
                // injectPlan
                else if (rName != null && subTok.eqs(i + 1, "(")) {
                    boolean isGlobFunc = lv == null && rName.startsWith("null_");
                    boolean hasFuncInComponent = isLibrary && isComponent && rName.startsWith(cfname + "_" + cName);
                    if (!isFactory && !hasFuncInComponent) isGlobFunc = lv == null || rName.startsWith("null_");
                    if (rName.startsWith("null_")) rName = rName.replace("null", lvn);
                    // Globals and parameters are reached through plan, unless a process has a
                    // local of the same name.
                    if (idx >= 0 && (!isProcess || tl.findKey(lvn) < 0)) lvn = "plan->" + lvn;
                    String vplan = dIdx > 0 && !lvn.equals("super") ? lvn : "plan";
                    tok2 = rName.replace(".CORE", "");
                    if (null != lv && tok2.startsWith(lv + "_")) {
                        String lv2 = cvtKeyC(lv).replace("*", "");
                        if (null != lv2 && !lv2.equals(lv)) tok2 = tok2.replace(lv, lv2);
                    }
                    // Puts the object (or plan) in as the first argument, with a comma only when
                    // the call already has arguments.
                    if (!isSub(lv, svars) && rName.indexOf("_") >= 0 &&
                            !rName.endsWith("_new") && !isGlobFunc) {
                        subTok.appc(i + 1, vplan);
                        if (!subTok.eqs(i + 2, ")")) subTok.appc(i + 1, ",");
                    }
                } else if (lv != null && dIdx > 0) {
                    if (idx >= 0 && tl.findKey(lvn) < 0) lvn = "plan->" + lvn;
                    tok2 = lvn + "->" + tok2.substring(dIdx + 1);
                } else {
                    if (idx >= 0) {
                        if (tl.findKey(lvn) < 0)
                            tok2 = "plan->" + lvn;
                    } else if (isHN && !isProcess) {
                        tok2 = "plan->" + tok2;
                    } else
                    if (dIdx == 0 && prev.equals("]")) {
                        tok2 = "->" + tok2.substring(1);
                    }
                }
                if (lvn.equals("this") && dIdx > 0) tok2 = "plan->" + tok2.substring(dIdx + 1);
                subTok.rep(i, tok2);
                // prev holds the converted token, so the comma test sees the converted text.
                prev = tok2;
            }
        } // each var
        return subTok;
    }

    int ilProc = 0, pipeLevel = 0, genLevel = 0, loopLevel = 0, ifLevel = 0;
    int nut = 0, nvt = 0;
    String loopInits;

    void genV() {
	int flowID=flowID(flow);
        pipeMode = Defines.getL("PIPE");
	String prefix = cfname.substring(0,Math.min(4,cfname.length()));
        fn.setExt("sv");
        TextFile file = new TextFile(fn);
        file.open(2);
        if (verbose) M.info("IceJVCC Generating: "+file.getURL());
	int proc;
	file.writeln("/**\n  Do NOT edit.\n"+
		"  This file is generated by ICEJVCC.\n"+
		"  See "+cfname+".jv for documentation.\n*/");
	if (verilogOnlyCore) { file.close(); return; }
	if (((proc = tm.findKey(cfname+"_process"))>=0 && !isInterface) || isLibrary) {
            file.writeln("");
            file.writeln("import CORE_types::*;");		/// Code for typedefs and constants
	    file.writeln("package "+cfname+"_types;");		// Only called if:
            file.writeln("import CORE_types::*;");		// - has a process method (not an interface)
	    for (int cl=0;cl<tgs.size();cl++) {			// - is a library
		setClassName(tgs.getKey(cl));
		if (isTypeDef && tg.size()!=0) {
		    file.writeln("typedef struct packed {");
		    for (int i=0;i<tg.size();i++) {
			String key=tg.getKey(i);
			file.writeln("  "+(String)tg.get(i)+" "+key+";");
		    }
		    file.writeln("} "+cName+";");
		}
	    }
	    file.writeln("endpackage");

            file.writeln("import "+cfname+"_types::*;");
	    file.writeln("");
	    for (int i=0;i<tc.size();i++) {		/// Classes = Modules
		String key=tc.getKey(i);
		int ln = Convert.o2l(tc.get(i)), pl=findStopCurlyFor(ln);
		setClassName(key);
		Line l=aline(ln);
		Tokens at=l.at;
		loopInits="";
		String extName=null,extArgs=null;
		if (isCore || isComponent) {
		    makeClassV(l,ln);
		    int mDec=0,i2;
		    ilProc=ln;
		    for (i2=ln+1;i2<pl;i2++) {
			Line l2=aline(i2);
			if ((extName=l2.getComment("extv"))!=null) {
			    if (debug) System.out.println("Process extv="+extName);
			    if (debug) System.out.println("  In: "+l2.at);
			    extArgs=null;
			    int l2i;
			    if ((l2i=extName.indexOf(';'))>=0) {
				extArgs=extName.substring(l2i+1);
				extName=extName.substring(0,l2i);
			    }
			    if (extArgs!=null) extArgs=extArgs.replace(","," , ");
			    int i3=l2.at.find("(",0),i4=l2.at.find(")",0);
			    if (i3>0) l2.at.appc(i3-1,extName);
			    if (i4>0 && extArgs!=null) l2.at.pre(i4,", "+extArgs);
			    if (debug) System.out.println(" Out: "+l2.at);
			}
			String method=l2.method;
			if (method!=null) {
			    setCurrentMethod(method);
			    mDec=0;
			    if ((isProcess || isHandled) && !isNew && !l2.method.endsWith("_new")) mDec=1;
			    if (mDec!=0) makeMethodV(l2,i2);		// Method Class
			} else if (mDec!=0) {
			    if (!isLang(l2.at,'V')) l2.at.rep("noSV ;");
			    makeSubsV(l2,i2);				// Statement in a Method
			    if (l2.isFunc("endMethod")) mDec=0;
			}
			String tag = l2.getComment("tagline");
			if (tag!=null) {
			    if (tag.equals("0")) tag="";
			    Defines.put("TAGLINE"+tag,l2.il);
			}
		    }
		    pipeLine(ln,pl);		// Does the PIPELINE rewrites.
		    indent=0;

		    int IBW,OBW,mk;
		    boolean hsets;
		    int nsets=Math.max(1,tg.size());			/// Setter Bus Width
		    int nutr=Math.max(1,nut);				/// Logic Engine Width
		    boolean mc=Defines.getL("MC")!=0;
		    int testw=(testVector!=null)? 72 : 8;
		    String IKR=flowID==4? "16" : (flowID==3? "16" : "4");	/// Default IKR
		    IKR=Defines.getS("IKR",IKR);
		    Defines.remove("IKR");
		    String OKR=flowID==4? "16" : (flowID==3? "16" : "4");	/// Default OKR
		    OKR=Defines.getS("OKR",OKR);
		    Defines.remove("OKR");
		    String IOCLKS=Defines.getS("IOCLKS","1");
		    Defines.remove("IOCLKS");
		    if (isCore) {
			mk=tm.findKey(acName+"_open");
			i2=tsc.size()-1;
			IBW=resolveConstant((flowID==1)? "SIBW" : "BIBW");
			OBW=resolveConstant((flowID==1 || flowID==3)? "SOBW" : "BOBW");
			file.writeln("module "+cName+"_core #(PORT=1, IBW="+IBW+",OBW="+OBW+", IKR="+IKR+",OKR="+OKR+", IOCLKS="+IOCLKS+", IFLG=0,OFLG=0, PBW=32,PKR=1) (");
			file.writeln("  input[2:0] s_clks, input s_rst, input s_cs, input[31:0] s_addr,");
			file.writeln("                     input s_wr, input[31:0] s_wrbus, input s_rd, output[31:0] s_rdbus, output s_ack,");
			file.writeln("  input[3:0] io_clk, output[1:0] i_rdy, input i_ena, input[7:0] i_sel, input[IBW-1:0] i_bus,");
			file.writeln("                     output[1:0] o_rdy, input o_ena, output[7:0] o_sel, output[OBW-1:0] o_bus,");
			if (flowID==4) file.writeln("                     output pi_rdy, input pi_ena, input[PBW-1:0] pi_bus,");
			if (flowID==4) file.writeln("                     output po_rdy, input po_ena, output[PBW-1:0] po_bus,");
			file.writeln("  output ["+(testw-1)+":0] s_test);");
			file.writeln("  wire T=1,F=0; wire[7:0] T8=~0,F8=0;");
			file.writeln("  localparam SBW=32, ARRAY=0, STREAM=1, BUFFER=2, BUFSTR=3, PACKET=4;");
			file.writeln("  localparam BCIO=0, BCI=1, BCO=2, BCIIO=3, BCIOO=4, BCIIOO=5;");
			file.writeln("  localparam FRAW=0, FCXI=1, FBIT=2, FAXI=3, FALL=4, FSWP=5;");
			file.writeln("  localparam TIGHT=8, BPAR=1024, BDMA=2048, BENA=16384, DBLBUF=32768, NEMPTY=131072, RAHEAD=262144;");
			file.writeln("  localparam "+toList(Defines)+";");
			if (flowID==0) file.writeln("  localparam XIBW=BIBW, XOBW=BOBW;");
			if (flowID==1) file.writeln("  localparam XIBW=SIBW, XOBW=SOBW;");
			if (flowID==3) file.writeln("  localparam XIBW=BIBW, XOBW=SOBW;");
			if (flowID==2) file.writeln("  localparam XIBW=BIBW, XOBW=BOBW;");
			if (flowID==4) file.writeln("  localparam XIBW=BIBW, XOBW=BOBW;");
			file.writeln("  localparam BWP=BW/8, IBWP=IBW/8, OBWP=OBW/8, XIBWP=XIBW/8, XOBWP=XOBW/8;");
			file.writeln("  localparam XIBWO=(XIBW>64)? 4 : (XIBW>32)? 3 : (XIBW>16)? 2 : (XIBW>8)? 1 : 0;");
			file.writeln("  localparam XOBWO=(XOBW>64)? 4 : (XOBW>32)? 3 : (XOBW>16)? 2 : (XOBW>8)? 1 : 0;");
			file.writeln("  localparam NSUB=PORT/100, SUB=PORT%100;");
			file.writeln("");
			String s;
			s  = "  wire s_clk=s_clks[0],clk=s_clks[0],clk2=s_clks[1]; wire[1:0] clks=s_clks;\n";
			s += "  logic rst,s_wrsys,s_wrscid; logic[31:0] s_sys; logic s_csm,s_csd,s_ena; logic[3:0] s_scid; \n";
			s += "  logic c_rd,c_wr,c_wok; logic[15:0] c_adr; logic[31:0] c_wbus,c_rbus; wire c_ok;\n";
			s += "  always @(posedge s_clk) begin\n";
			s += "    s_csd <= s_cs && s_addr[11:0]==12'hFFC;\n";
			if (mc) s += "    s_csm <= s_cs && s_scid==0 && !s_csd;\n";
			       else s += "    s_csm <= s_cs && !s_csd;\n";
			s += "    s_wrsys <= s_cs && s_wr && s_addr[11:0]==0;\n";
			s += "    if (s_rst) s_sys <= 0; else if (s_wrsys) s_sys <= s_wrbus;\n";
			s += "    rst <= s_rst || s_sys[23];\n";
			if (mc) s += "    s_wrscid <= s_cs && s_wr && s_addr[11:0]==12'h05C;\n";
			if (mc) s += "    if (s_rst) s_scid <= 0; else if (s_wrscid) s_scid <= s_wrbus;\n";
			s += "    if (s_rst) c_wok <= 1; else if (!c_wr) c_wok <= !s_sys[22];\n";
			s += "    s_ena <= (NSUB>0)? s_clks[2] : s_sys[0];\n";
			s += "  end\n";
			if (mc) s+= "  wire [2:0] s_sclks = {s_ena,s_clks[1:0]};\n";
			s += "  wire frst=!s_ena; wire s_opt=s_sys[4]; wire[3:0] s_ifmt=s_sys[11:8], s_ofmt=s_sys[15:12]; wire [1:0] s_vbpr=s_sys[21:20];\n";
			if (fifoResets!=null) {
			    s += "  wire i_frst,o_frst,p_frst; \n\n";
			} else {
			    s += "  wire i_frst = frst; wire o_frst = frst; wire p_frst = frst;\n\n";
			}
			s += "  wire [31:0] s_sub, s_rdbusm, s_rdbust; wire [63:0] s_val; wire [15:0] s_ind; wire["+(nsets-1)+":0] s_set;\n";
			s += "  wire s_csr=s_csm && !s_sub[24] && !s_addr[0];\n";
			s += "  setter #("+nsets+",1) s_bank (clk,rst,s_csm&s_wr,s_addr,s_wrbus,s_sub,s_ind,s_set,s_val);\n";
			s += "  portstatusblk #(PORT,\""+prefix+"\",P2,P3,P4,P5,P6,P7) s_sblk (s_clk,s_csr,s_addr,s_wr,s_wrbus,s_rd,s_rdbusm, clk,1'b1,c_adr,c_wok&c_wr,c_wbus,c_rd,c_rbus);\n";
			if (mc) {
			    s += "  muxTxN #(32) mc_s_rdmux (s_rdbus, s_rdbusm, s_csm);\n";
			} else if (traceVector!=null) {
			    s += "  wire [DBGBW-1:0] tracer; assign s_rdbus = s_csd? s_rdbust : s_rdbusm;\n";
			    s += "  tracedbg #(DBGBW,DBGBD) dbg (s_clk,s_csd, s_wr,s_wrbus, s_rd,s_rdbust, s_clk,tracer);\n";
			} else {
			    s += "  assign s_rdbus = s_rdbusm;\n";
			}
			addLoopInit("    c_wr <= F; c_rd <= F; c_done <= F;\n");
			hsets=true;
			s+= "\n  wire i_clk=io_clk[0], o_clk=(IOCLKS>1)?io_clk[1]:io_clk[0];\n";
			if (mc) {
			    if (flowID==3) {
				s += "  logic bi_rok,so_wok;\n";
				s += "  wire c_rdy = (SELFPACE!=0) || (bi_rok && so_wok);\n\n";
			    } else {
				s += "  logic si_rok,so_wok;\n";
				s += "  wire c_rdy = (SELFPACE!=0) || (si_rok && so_wok);\n\n";
			    }
			} else if (flowID==2) {
			    s += "  logic bi_rd,bo_wr,bi_nxt,bo_nxt,bi_rok,bo_wok;\n";
			    s += "  logic[AW-1:0] bi_adr,bo_adr,bi_len,bo_len; logic[31:0] bi_dma,bo_dma;\n";
			    s += "  logic[XIBW-1:0] bi_bus; logic[XIBWP-1:0] bi_sel; logic[XOBW-1:0] bo_bus; logic[XOBWP-1:0] bo_sel;\n";
			    s += "  logic[XIBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
			    s += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
			    s += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
			    s += "  wire c_rdy = (SELFPACE!=0) || (bi_rok && bo_wok);\n\n";
			    s += "  fiaoNxM #(IBW+IBWP,XIBW+XIBWP,IKR,8,IFLG|BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
			    s += "  aifoNxM #(XOBW+XOBWP,OBW+OBWP,OKR,8,BPAR|BDMA|BENA,OFLG|BPAR) f_o (s_clk,o_frst, bo_wok,bo_wr,bo_dma,bo_nxt,bo_adr,bo_len,{bo_sel,bo_bus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
			    addLoopInit("    bi_rd <= F; bi_nxt <= F;\n");
			    addLoopInit("    bo_wr <= F; bo_nxt <= F; bo_dma <= F;\n");
			    tv.add("bi","BufferI");
			    tv.add("bo","BufferO");
			} else if (flowID==3) {
			    s += "  logic bi_rd,so_wen,bi_nxt,bi_rok,so_wok; logic[7:0] so_swaps;\n";
			    s += "  logic[AW-1:0] bi_adr,bi_len; logic[31:0] bi_dma;\n";
			    s += "  logic[XIBW-1:0] bi_bus; logic[XIBWP-1:0] bi_sel; logic[XOBW-1:0] so_wbus; logic[XOBWP-1:0] so_wsel;\n";
			    s += "  logic[XIBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
			    s += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
			    s += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
			    s += "  wire c_rdy = (SELFPACE!=0) || (bi_rok && so_wok);\n\n";
			    s += "  fiaoNxM #(IBW+IBWP,XIBW+XIBWP,IKR,5,IFLG|BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
			    s += "  if (NSUB>0 && SUB==1) assign s_ack = bi_rok;\n";
			    s += "  logic so_wen_; logic[XOBWP-1:0] so_wsel_; logic[XOBW-1:0] so_wbus_; ";
			    if (Defines.getS("OFMT").equals("FSWP")) {
			        s += "  convertEndian f_oswp (s_clk,o_frst,so_swaps, so_wen,so_wsel,so_wbus, so_wen_,so_wsel_,so_wbus_);\n";
			    } else {
			        s += "  assign so_wen_=so_wen, so_wsel_=so_wsel, so_wbus_=so_wbus;\n";
			    }
			    s += "  generate if (NSUB>0 && SUB!=NSUB) begin\n";
			    s += "    assign o_bus=so_wbus_, o_sel=so_wsel_, o_rdy=so_wen_, so_wok=o_ena;\n";
			    s += "  end else begin\n";
			    if (Defines.getS("OFMT").equals("FCXI")) {			
			        s += "    fifoNxMfmti #(OBW,XOBW,OKR,5,OFLG,0) f_o (o_clk,o_frst, s_ofmt,o_rdy,o_ena,o_bus, s_clk,o_frst, 4'h8, so_wok,so_wen,so_wbus);\n";
			    } else {
			        s += "    fifoNxM #(XOBW+XOBWP,OBW+OBWP,OKR,5,BPAR,OFLG|BPAR) f_o (s_clk,o_frst, so_wok,so_wen_,{so_wsel_,so_wbus_}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
			    }
			    s += "    if (NSUB>0 && SUB==NSUB) assign s_ack = so_wok;\n";
			    s += "  end endgenerate\n";
			    addLoopInit("    bi_rd <= F; bi_nxt <= F;\n");
			    addLoopInit("    so_wen <= F; \n");
			    tv.add("bi","BufferI");
			    tv.add("so","StreamO");
			} else if (flowID==4) {
			    s += "  logic sip_ren,sop_wen,sip_rok,sop_wok,bi_rd,so_wen,bi_nxt,bi_rok,so_wok;\n";
			    s += "  logic[AW-1:0] bi_adr,bi_len; logic[31:0] bi_dma;\n";
			    s += "  logic[XIBW-1:0] bi_bus; logic[XIBWP-1:0] bi_sel; logic[XOBW-1:0] so_wbus; logic[XOBWP-1:0] so_wsel; logic[POBW-1:0] sop_wbus; logic[PIBW-1:0] sip_rbus;\n";
			    s += "  logic[XIBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
			    s += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
			    s += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
			    s += "  logic pi_val; always @(posedge i_clk) pi_val <= pi_ena;\n";
			    s += "  wire c_rdy = (SELFPACE!=0) || (sip_rok && bi_rok && so_wok && sop_wok);\n\n";
			    s += "  fiaoNxM #(IBW+IBWP,XIBW+XIBWP,IKR,5,IFLG|BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
			    s += "  fifoNxM #(XOBW+XOBWP,OBW+OBWP,OKR,5,BPAR,OFLG|BPAR) f_o (s_clk,o_frst, so_wok,so_wen,{so_wsel,so_wbus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
			    s += "  fifoNxM #(PBW,PIBW,PKR/2,2,0,NEMPTY) p_i (i_clk,p_frst, pi_rdy,pi_val,pi_bus, s_clk,p_frst, sip_rok,sip_ren,sip_rbus);\n";
			    s += "  fifoNxM #(POBW,PBW,PKR/2,2,0,NEMPTY) p_o (s_clk,p_frst, sop_wok,sop_wen,sop_wbus, o_clk,p_frst, po_rdy,po_ena,po_bus);\n";
			    addLoopInit("    bi_rd <= F; bi_nxt <= F; sip_ren <= F;\n");
			    addLoopInit("    so_wen <= F; sop_wen <= F;\n");
			    tv.add("bi","BufferI");
			    tv.add("sip","StreamI");
			    tv.add("so","StreamO");
			    tv.add("sop","StreamO");
			} else {											
			    s += "  logic si_ren,so_wen,si_rok_,so_wok_; logic[5:0] si_bits,so_bits; logic[XOBW-1:0] so_wbus; logic[XOBWP-1:0] so_wsel; logic[XIBW-1:0] si_rbus; logic[XIBWP-1:0] si_rsel; logic[7:0] so_swaps;\n";
			    s += "  wire c_rdy = (SELFPACE!=0) || (si_rok_ && so_wok_); wire si_rok = si_rok_ && c_ok; wire so_wok = so_wok_ && c_ok;\n";
			    s += "  generate if (NSUB>0 && SUB!=1) begin\n";
			    if (Defines.getS("IFMT").equals("FBIT")) s += "    bitunpacker #(XIBW) bpi (s_clk,i_frst,si_bits, i_ena,i_rdy,i_bus, si_ren,si_rbus); assign si_rok_=i_ena;\n";
			    else s += "    assign si_rbus=i_bus, si_rsel=i_sel, i_rdy=si_ren, si_rok_=i_ena;\n";
			    s += "  end else begin\n";
			    s += "    logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
			    if (Defines.getS("IFMT").equals("FBIT")) s += "    fifoNxMbi #(IBW,XIBW,IKR/2,3,IFLG) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_bits, si_rok_,si_ren,si_rbus);\n";
			    if (Defines.getS("IFMT").equals("FCXI")) s += "    fifoNxMfmt #(IBW,XIBW,IKR/2,3,IFLG) f_i (i_clk,i_frst, s_ifmt,i_rdy,i_val,i_bus, s_clk,i_frst, 4'h8, si_rok_,si_ren,si_rbus);\n";
			    if (Defines.getS("IFMT").equals("FRAW")) s += "    fifoNxM #(IBW+IBWP,XIBW+XIBWP,IKR/2,3,IFLG|BPAR,BPAR) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, si_rok_,si_ren,{si_rsel,si_rbus});\n";
			    if (Defines.getS("IFMT").equals("XAUI")) s += "    fifoNxM #(IBW,XIBW,IKR/2,3,IFLG,RAHEAD) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_rok_,si_ren,si_rbus);\n";
			    if (Defines.getS("IFMT").equals("FALL")) s += "    fifoNxM #(IBW,XIBW,IKR/2,3,IFLG,NEMPTY) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_rok_,si_ren,si_rbus);\n";
			    s += "    if (NSUB>0 && SUB==1) assign s_ack = si_rok_;\n";
			    s += "  end endgenerate\n";
			    s += "  generate if (NSUB>0 && SUB!=NSUB) begin\n";
			    if (Defines.getS("OFMT").equals("FBIT")) s += "    bitpacker #(XOBW) bpo (s_clk,o_frst,so_bits, so_wen,so_wbus, o_rdy,o_bus); assign so_wok_=o_ena;\n";
			    else s += "    assign o_bus=so_wbus, o_sel=so_wsel, o_rdy=so_wen, so_wok_=o_ena;\n";
			    s += "  end else begin\n";
			    if (Defines.getS("OFMT").equals("FBIT")) s += "    fifoNxMbo #(OBW,XOBW,OKR/2,3,OFLG) f_o (o_clk,o_frst, o_rdy,o_ena,o_bus, s_clk,o_frst, so_bits, so_wok_,so_wen,so_wbus);\n";
			    if (Defines.getS("OFMT").equals("FCXI")) s += "    fifoNxMfmti #(OBW,XOBW,OKR/2,3,OFLG) f_o (o_clk,o_frst, s_ofmt,o_rdy,o_ena,o_bus, s_clk,o_frst, 4'h8, so_wok_,so_wen,so_wbus);\n";
			    if (Defines.getS("OFMT").equals("FRAW")) s += "    fifoNxM #(XOBW+XOBWP,OBW+OBWP,OKR/2,3,BPAR,OFLG|BPAR) f_o (s_clk,o_frst, so_wok_,so_wen,{so_wsel,so_wbus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
			    if (Defines.getS("OFMT").equals("FSWP")) { 
			        s += "    logic so_wen_; logic[XOBW-1:0] so_wbus_; convertEndian f_oswp (s_clk,o_frst,so_swaps, so_wen,so_wbus, so_wen_,so_wbus_);\n";
			        s += "    fifoNxM #(XOBW+XOBWP,OBW+OBWP,OKR/2,3,BPAR,OFLG|BPAR) f_o (s_clk,o_frst, so_wok_,so_wen_,{so_wsel,so_wbus_}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
			    }
			    s += "    if (NSUB>0 && SUB==NSUB) assign s_ack = so_wok_;\n";
			    s += "  end endgenerate\n";
			    if (processWrapper==null) addLoopInit("    if (MC==0) begin so_wen <= F; si_ren <= F; end\n");
			    tv.add("si","StreamI");
			    tv.add("so","StreamO");
			}
			s += "\n";
			s += "  logic c_start,c_prep,c_done,c_active; logic[15:0] c_cnt,c_stat;\n";

			s += "  always @(posedge clk) begin\n";
			s += "    if (frst) c_prep <= "+hasPreProcess+"; else if (c_done) c_prep <= 0;\n";
			s += "    if (frst) c_start <= 0; else c_start <= s_ena && (c_rdy||c_prep) && !c_start && !c_active;\n";
			s += "    if (frst) c_active <= 0; else c_active <= c_start || (c_active && !c_done);\n";
			s += "    if (c_start) c_cnt <= 0; else c_cnt <= c_cnt+1;\n";
			s += "  end\n";
			file.write(s+"  flowcontrol f_c (clk, frst, s_opt, c_cnt, c_ok);\n");
		    } else {
			mk=tm.findKey(resName(cName+"_new"));	/// Find Constructor Method
			Tokens t=atoken(Convert.o2l(tm.get(mk)));
			extName="";
			for (int ti2=3;ti2<t.len()-2;ti2++) {
			    if (ti2>3) extName+=",";
			    t.get(ti2++);
			    extName=extName+t.get(ti2++)+"=0";
			}
			extArgs=getField(cName,"handleArgs");
			hsets=extArgs!=null && extArgs.startsWith("sets,");
			file.write("module "+cfname+"_"+cName+" #("+extName+") (input[1:0] clks, input rst,");
			if (hsets) file.write("input s_wr, input[31:0] s_addr, input[31:0] s_wrbus,");
			file.writeln("");
			file.writeln("  "+makeArgV(cName,t,"BW")+");\n");
			file.writeln("  wire clk=clks[0],clk2=clks[1];");
			file.writeln("  logic T=1,F=0; logic[7:0] T8=~0,F8=0;");
			file.writeln("  logic[15:0] c_cnt; always @(posedge clk) c_cnt <= c_cnt+1;");
			if (hsets) {
			    file.writeln("  wire [31:0] s_sub; wire [63:0] s_val; wire [15:0] s_ind; wire["+(nsets-1)+":0] s_set;\n"+
				"  setter #("+nsets+") s_bank (clk,rst,s_wr,s_addr,s_wrbus,s_sub,s_ind,s_set,s_val);");
			}
		    }
		    if (debug) file.writeln("  logic[15:0] d_cnt; ffr #(16,1) ffd(d_cnt,d_cnt+16'd1,clk,rst);");
		    file.writeln("");
		    file.writeln("  import CORE_funcs::*;");
		    file.writeln("");
		    if (isCore) {
			String sn="  localparam NL="+nutr;
			for (int ij=0;ij<tp.size();ij++) {
			    String pkey=tp.getKey(ij);
			    String value=(String)tp.get(ij);
			    if (pkey.equals("IBW") || pkey.equals("OBW")) System.out.println("Got Local "+pkey+"="+value);
			    if (value.startsWith("\"")) continue;
			    if (value.startsWith("0") && value.endsWith("L")) value=value.substring(0,value.length()-1);
			    if (value.toUpperCase().startsWith("0X")) value=""+Convert.s2l(value);
			    if (value.endsWith("F")) continue;
			    sn+=", "+pkey+"="+value;
			}
			file.writeln(wrap(sn+";"));
			file.writeln("  localparam CV_halo_sys=0, CV_halo_flag=28, CV_halo_func=64, CV_halo_fmts=68, CV_halo_flow=72, CV_halo_impl=76;");
			sn="";String iv="";
			for (int i1=0,ii=256;i1<tg.size();i1++,ii+=4) {
			    String gkey=tg.getKey(i1);
			    if (gkey.startsWith("_")) continue;
			    sn+=",CV_"+gkey+"="+ii;
			    iv+=",IV_"+gkey+"="+i1;
			}
			if (sn.length()>0) file.writeln(wrap("  localparam "+sn.substring(1)+";"));
                	if (iv.length()>0) file.writeln(wrap("  localparam "+iv.substring(1)+";"));
			file.writeln("");
		    }
		    String s;
		    for (i2=0;i2<tg.size();i2++) {
			s=tg.getKey(i2);
			if (s.startsWith("_")) continue;
			String type=(String)tg.get(s);
			String type2=type.replace("[]","");
			if (type.indexOf(".CORE")>0) continue;
			if (noDefs.indexOf(","+type2+",")>=0) continue;
			if (type.equals("lint")) {
			    file.writeln("  localparam "+findParamAssign(s,mk));
			} else {
			    if (findResource(s,mk)==null) {
				file.writeln("  "+type+" "+s+";");
				makeDelayPipes(s,"  ","clk",file);
			    }
			}
		    }
		    for (i2=0;i2<tig.size();i2++) {
			if (isCore) {
        		    if (i2==0) file.writeln("");
			    s=tig.getKey(i2);
			    int k=s.indexOf(' ');
			    String type=s.substring(0,k);
			    TypeDef td=typeDef(type);
			    if (td.key.equals(td.j) || td.key.equals(td.c)) continue;
			    String name=s.substring(k+1);
        	    	    String t=(String)tig.get(i2);
         		    t=t.substring(1,t.length()-1);
         		    String output[] = StringUtil.split(t,",");
         		    int count = output.length;
			    s="  "+type+" "+name+"["+(count-1)+":0]; assign ";
         		    for (int z=0;z<count;z++) {
           	    		if (z>0) s+=", ";
           	    		s+=name+"["+z+"]="+output[z].trim();
         		    }
			    file.writeln(wrap(s+";"));
			}
		    }
		    for (int ex=0;ex<=1;ex++) {
			int pi=(ex==0)? tm.findKey(acName+"_init") : mk;
			if (pi<0) continue;
			int i0=Convert.o2l(tm.get(pi));
			int il=Convert.o2l(tm.get(pi+1));
			for (i2=i0+1;i2<il;i2++) {
			    Tokens t=atoken(i2);
			    if (t.len()<4) continue;
			    if (t.eqs(1,"=") && t.eqs(2,"new")) {
			        String tn=t.get(3);
			        if (noDefs.indexOf(","+tn+",")>=0) continue;
				if (isUC(tn) && processWrapper!=null) continue;
				file.writeln(fsubsV(formConstructor(t)));
				makeDelayPipes(t,"  ","clk",file);
			    }
			    if (t.eqs(2,"=") && t.eqs(0,"lint")) {
			        file.writeln(t.toString().replace("lint","  localparam"));
			    }
			}
		    }
		    String seqParams="";
		    if (processWrapper==null) {
			indent=1;
  	        	file.writeln("");
  	        	file.writeln("  /* verilator lint_off UNOPTFLAT */");
  	        	file.writeln("  Line c_ln["+nutr+"];  wire c_en["+nutr+"];  wire c_xn["+nutr+"];");
  	        	if (tmpno>0) file.writeln("  fptx f_tmp["+tmpno+"];");
	  		file.writeln("  /* verilator lint_on UNOPTFLAT */");
        		file.writeln("");
  			int l2le=0;
  			for (i2=ln+1;i2<pl;i2++) {
    			    Line l2=aline(i2);
    			    if (l2.ut==null || l2.isFunc("gendecl")) continue;
    			    Object ifn;
    			    l2.ifunc=((ifn=Funcs.get(l2.func.toUpperCase()))==null)? 10 : Convert.o2l(ifn);
		
    			    String alb=format(l2.ut,'V');
			    for (int fc=alb.lastIndexOf('\n')+61;alb.length()<fc;) alb+=" ";
    			    file.writeln(alb+" // "+l2.at);
    			    for (;l2le<l2.il;l2le++) seqParams+=" 0,0,0,0,";
    			    if (l2.isFunc("decl")) {
				makeDelayPipes(l2,"clk",file);
				seqParams+=" 0,0,0,0,";
			    } else {
				if (l2.isFunc("startMethod")) makeDelayPipes(l2,"clk",file);
				seqParams+=" "+l2.ifunc+","+l2.itop+","+l2.idelay+","+l2.xdelay+",";
			    }
			    l2le++;
  			}
  			for (i2=0;i2<tfq.size();i2++) {
			    String s2;
			    if ((s2=getTaskForGenLevel(i2,0))!=null) file.writeln("  "+s2); 
 		        }
  			file.writeln("");
  			String olist="";


  			for (i2=ln+1;i2<pl;i2++) {
  			    Line l2=aline(i2);
  			    if (l2.assigns==null) continue;
  			    if (l2.genLevel>0) continue;
  			    String t=l2.assigns;
  			    if (olist.indexOf(t)<0) {
				file.writeln(format("  assign "+t.substring(0,t.length()-1)+";",'V'));
  			        olist+=t;
  			        for (;;) {
  			    	    int k=t.indexOf('='),k2=t.indexOf(';'),k3=t.indexOf(',');
  			    	    s=t.substring(0,k).trim();unLoopInit(s);
  			    	    if (k2>0) t=t.substring(k2+1);
  			    	    	 else t=t.substring(k3+1);
  			    	    if (t.length()<=0) break;
  			        }
  			    }
  			}
		    }
  		    file.writeln("  always @(posedge clk) begin");
		    file.write(loopInits);
  		    indent=1;
		    for (i2=0;i2<tg.size();i2++) {
		        s=tg.getKey(i2);
		        if (s.startsWith("_")) continue;
			String s2=(String)tg.get(s);
			String s3=s2.replace("[]","");
		        if (hsets) {
			    boolean setArray=tgm.findKey(s+"_setArray")>=0;
			    if (tgm.findKey(s+"_noSet")>=0) continue;
			    if (isUC(s2) && !setArray) continue;
			    if (noDefs.indexOf(","+s3+",")>=0) continue;
			    if (s2.equals("lint")) continue;
			    if (findResource(s,mk)==null) {
			        TypeDef td=typeDef(s2);
				if (td!=null && td.bits>32) file.writeln("    if (s_set["+(i2+1)+"]) "+s+" <= lswap(s_val);");	// Set wide tg
		            	     else file.writeln("    if (s_set["+i2+"]) "+s+" <= s_val;");								// Set tg
			    } else {
				if (setArray && isUC(s2)) {
				    file.writeln("    if (s_set["+i2+"]) "+s+"[s_ind] <= lswap(s_val);");	// Set Uarray entry
				} else if (setArray) {
				    file.writeln("    if (s_set["+i2+"]) "+s+"[s_ind] <= s_val;");									// Set Array entry
				}
			    }
			}
		    }
		    boolean isGen=false; indent=2;
  		    for (i2=ln+1;i2<pl && processWrapper==null;i2++) {
  			Line l2=aline(i2);
		        if (l2.genLevel>0 && !l2.isFunc("GenFor")) isGen=true;
		        else if (!l2.isFunc("setVar") || !l2.odelay.equals("0")) {
		     	    if (l2.vt!=null) file.writeln(format(l2.vt,'V'));
			}
  		    }
  		    file.writeln("  end\n");
  		    indent=1;
  		    if (isGen && processWrapper==null) {
	  		file.writeln("  /* verilator lint_off SELRANGE */");
  			file.writeln("  generate");
  			file.writeln("  genvar I1,I2,I3,I4;");
  			boolean clk2x=false;
  			for (i2=ln+1;i2<pl;i2++) {
  			    int i4=0;
  			    Line l2=aline(i2);
  			    if (l2.genLevel==0) continue;
  			    Tokens t=l2.vt;
			    String clkName = (clk2x)? "clk2" : "clk";
  			    String tab="  ";
  			    for (int i5=0;i5<l2.genLevel;i5++) tab+="  ";
  			    if (l2.isFunc("GenFor")) {
  				boolean makeVar=l2.isFunc("GenForP");
				int al=1;
				clk2x=l2.hasComment("Clk2x");
  				String gv=l2.genvar,gl=l2.genlen,fg;
				int gs=gl.indexOf('/');
				if (makeVar) 
				    fg=("for (IX="+0+"; IX<NX; IX=IX+"+al+") {").replace("NX",gl);
				else {
				    fg=l2.at.toString();
				    fg=fg.replace(gv,"IX");fg=fg.replace("++","=IX+"+al);fg=fg.replace("--","=IX-"+al);
				}
				if (gs>0) fg=fg.replace(gl.substring(gs+1),gl.substring(0,gs));
			        fg=fg.replace("IX","I"+l2.genLevel);
				t=new Tokens(fg+":b"+l2.il);
  			    } else if (!l2.isFunc("endGen")) {
				if (l2.isFunc("gendecl")) {
				    file.writeln(format(l2.at,'V'));
				    makeDelayPipes(l2,clkName,file);
				} else if (l2.hasComment("accum")) {
				
				}
			    }
			    if (l2.assigns!=null) {
				String sa=l2.assigns.trim();
				sa=sa.substring(0,sa.length()-1)+";";
	    			file.writeln(format(tab+"assign "+sa,'V'));
  			    }
			    if (l2.isFunc("endGen")) {
				for (int tq=0;tq<tfq.size();tq++) {
				    String cs;
				    if ((cs=getTaskForGenLevel(tq,l2.genLevel))!=null) file.writeln("    "+cs);
				}
			    }
  			    if (t!=null) {
  				String als=format(t,'V');
				for (;als.charAt(i4)==' ';i4++);	// Find start of Stat: Skip Alignment Spaces
  				if (l2.isFunc("Gen") || l2.isFunc("Accum") || l2.hasFunc("decl")) {
  				    file.writeln(als);
  				} else if (l2.isFunc("endGen")) {
  				    file.writeln(als);
  				} else {
  				    file.writeln(als.substring(0,i4)+"always @(posedge "+clkName+") "+als.substring(i4));
  				}
  			    }
  			}
  			file.writeln("  endgenerate");
  			file.writeln("  /* verilator lint_on SELRANGE */");
  			file.writeln("");
  		    }
		    if (fifoResets!=null) file.writeln("  assign "+fifoResets.substring(1,fifoResets.length()-1)+";");
		    if (processWrapper!=null) {
			file.writeln("  "+processWrapper.substring(1,processWrapper.length()-1));
		    } else {
		        file.writeln("  /* verilator lint_off WIDTHCONCAT */");
  		        file.writeln("  localparam int SEQ_PARAMS["+nutr+"*4] = '{"+seqParams.substring(0,Math.max(0,seqParams.length()-1))+"};");
			file.writeln("  sequencer #("+nutr+",SEQ_PARAMS) c_seq (clks,rst, c_ln, c_en,c_xn);");
			file.writeln("  /* verilator lint_on WIDTHCONCAT */");
		    }
		    if (testVector!=null) file.writeln("  assign s_test = "+testVector+";");
		    else if (isCore) file.writeln("  assign s_test = {c_cnt[0],c_rdy,c_active,s_ena,o_ena,i_ena,o_frst,i_frst};");
		    if (traceVector!=null) file.writeln("  assign tracer = "+traceVector+";");
  		    file.writeln("endmodule");
  		    file.writeln("");
		    if (debug) {
		        System.out.println("TV");
		        tv.dump();
		    }
		    if (debug) {
		        System.out.println("TVP");
		        tvp.dump();
		    }
		}
	    }
        } else {
	    if (proc<0 && !isInterface) M.warning("No process method for verilog implementation");
	    if (isInterface) file.writeln("`ifndef _"+cfname+"_");
	    for (int i=0;i<tp.size();i++) {
    		String key=tp.getKey(i);
    		String val=(String)tp.get(i);
    		if (val.startsWith("0") && val.endsWith("L")) val=val.substring(0,val.length()-1);
    		if (val.toUpperCase().startsWith("0X")) val=""+Convert.s2l(val);
    		file.writeln("localparam "+key+"="+val+";");
            }
            if (isInterface) file.writeln("`define _"+cfname+"_\n`endif");
        }
        file.close();
    }

   /**
    * Key text after its first two characters is a line offset from ilProc; the task is returned
    * only when that line's genLevel matches.
    */
   String getTaskForGenLevel(int j, int gl)
   { int i = Convert.s2l(tfq.getKey(j).substring(2));
     return alines.get(ilProc+i).genLevel == gl ? (String)tfq.get(j) : null;
   }

   String replaceSymbols(String n, String f, String p)
   { int i, j=n.length(), k=f.length(), n1=p.length();
     // walk backwards so replacements do not shift positions still to be checked
     for (i=j-k; i>=0; i--)
       if (n.substring(i,i+k).equals(f))
       { if ((i==0 || !isAlpha(n.charAt(i-1))) &&
           (i==j-k || !isAlpha(n.charAt(i+k))))
             n = n.substring(0,i) + p + n.substring(i+k);
       }
     return n;
   }
   void addLoopInit(String n)
   { if (loopInits==null) loopInits = "";
     // Any text already contained is skipped, so repeats add nothing.
     if (loopInits.indexOf(n)>=0) return;
     loopInits += n;
   }
   void unLoopInit(String s)
   { int i,j;
     // Parts before the first dot are removed first.
     if ((i=s.indexOf('.'))>0) unLoopInit(s.substring(0,i));
     // The +1 makes i positive only on a match and points it at s itself.
     i = loopInits.indexOf(" "+s+" <=")+1;
     if (i>0)
     { j = loopInits.lastIndexOf(";",i);
       int k = loopInits.indexOf(";",i);
       if (j<=0) loopInits = loopInits.substring(k+1);
       else loopInits = loopInits.substring(0,i-1)+loopInits.substring(k+1);
       if (loopInits.startsWith("\n")) loopInits = loopInits.substring(1);
     }
   }

   void makeDelayPipes(Line a, String clk, TextFile fo)
   { KeyVector k;
     String s = "  ";
     // Two spaces plus two for each generate level.
     for (int i=0; i<a.genLevel; i++) s +="  ";
     if (a.isFunc("startMethod")) 
     { k = a.dep;
       for (int j=0; j<k.size(); j++) makeDelayPipes(k.getKey(j),s,clk,fo);
     }
     else 
     { Tokens at = a.at;
       for (int i=1; i<at.len(); i=i+2)
         makeDelayPipes(at.get(i),s,clk,fo);
     }
   }
   /**
    * Keys of tvp are the variable, then '_' and the delay depth; "a.b_3" gives v "a.b", depth 3
    * and the pipe "a_b_3".
    */
   void makeDelayPipes(String pf, String pre, String clk, TextFile fo)
   { int i, j;
     String v,psf,gt,dpt;
     for (i=0; i<tvp.size(); i++)
     { psf = tvp.getKey(i);
       if (psf.startsWith(pf+".") || psf.startsWith(pf+"_"))
       { j = psf.lastIndexOf('_');
         dpt = psf.substring(j+1);
         v = psf.substring(0,j);
         psf = v.replace(".","_")+"_"+dpt;
         gt = getVar(v);
         fo.writeln(pre+gt+" "+psf+"; delayp #("+dpt+","+sizeOf(typeDef(gt).v)+") dp_"+psf+"("+clk+","+v+","+psf+");");
       }
     }
   }

   void makeDelayPipes(Tokens at, String pre, String clk, TextFile fo)
   { int i, j;
     String v, n, vc, psf, gt, dpt, k, lb;
     n = at.get(0); vc = at.get(5);
     for (i=0; i<tvp.size(); i++)
     { psf = tvp.getKey(i);
       if (psf.startsWith(n+".") || psf.startsWith(n+"_"))
       { j = psf.lastIndexOf('_');
         dpt = psf.substring(j+1);
         v = psf.substring(0,j);
         psf = v.replace(".","_")+"_"+dpt;
         gt = getVar(v);
         k = sizeOf(typeDef(gt).v);
         lb = "";
         // Array types get the length from token 5 on the name, not the type.
         if (gt.endsWith("[]")) 
         { gt = gt.replace("[]","");
           fo.writeln(pre+gt+" "+psf+"["+vc+"]; delaypA #("+dpt+","+k+","+vc+") dp_"+psf+"("+clk+","+v+","+psf+");");
         }
         else fo.writeln(pre+gt+" "+psf+"; delayp #("+dpt+","+k+") dp_"+psf+"("+clk+","+v+","+psf+");");
       }
     }
   }
   String findResource(String n, int i)
   { if (i<0) return null;
     // tm holds line bounds in pairs; only lines strictly between them are scanned.
     int j = Convert.o2l(tm.get(i));
     int k = Convert.o2l(tm.get(i+1));
     Tokens a;
     for (i=j+1; i<k; i++)
     { a = atoken(i);
       if (a.len()<3) continue;
       if (a.eqs(0,n) && a.eqs(1,"=") && a.eqs(2,"new")) return n;
     }
     return null;
   }
   String findParamAssign(String n, int i)
   { if (i<0) return n+"=0;";
     int j = Convert.o2l(tm.get(i));
     int k = Convert.o2l(tm.get(i+1));
     Tokens a;
     for (i=j+1; i<k; i++)
     { a = atoken(i);
       if (a.len()<3) continue;
       if (a.eqs(0,n) && a.eqs(1,"=")) return a.toString();
     }
     return n+"=0;";
   }
void makeClassV(Line a, int i)
{ Tokens at = a.at;
  tv.clear(); tl.clear(); tvp.clear(); tdep.clear();
  Tokens rp = at.copyOf();
  nvt = nut = tmpno = 0;
  a.addU(rp);
  a.func = "startClass";
}
Tokens makeMethodV(Line a, int i)
{ Tokens at = a.at, tt;
  String pr, mp, nh = getField(cName,"handleMethod_"+curMethod);
  mp = isCore && curMethod.startsWith("process") 
           ? "c_start" : curMethod+"_ena";
  tt = new Tokens(" ");
  a.addU(tt);
  a.func = "startMethod"; a.dep = new KeyVector();
  // Parameters start at token 4, and each takes three tokens: type, name and separator.
  for (int j=4; j<at.len()-2; j++) // parameters as type, name and separator
  { String gt = at.get(j++); 
    pr = at.get(j++); tv.add(pr,gt);
    // Only parameters named as "=$name," in the handler field get a reset line.
    if (nh!=null && nh.indexOf("=$"+pr+",")>=0) addLoopInit("    if (rst) "+pr+" <= 0;\n");
    a.dep.add(pr,"O");
  }
  a.il = nut-1;
  pr = (dbgobf ? "#("+a.il+",d,o) " : "") + "f_"+a.il;
  tt.rep("setLine "+pr+" (c_ln["+a.il+"],\"startMethod\","+mp+",F);");
  initTop(a.il); 
  // Set so that ilProc plus a.il equals i, which getTaskForGenLevel relies on.
  ilProc = i-a.il;
  genLevel = loopLevel = ifLevel = 0;
  // Non-core classes start one pipe level deep.
  pipeLevel = isCore ? 0 : 1;
  return at;
}
 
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
  boolean degen = false;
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

  boolean isFor=ent.eqs(0, "for");
  
  for (int i=0; i<len; i++) {
   String t = ent.get(i);
   if (t.equalsIgnoreCase("[")) iblk = i;  // remember last subscript start
   if (t.equalsIgnoreCase(">>")) t=">>>"; // always unsigned
   
   if (t.equals("++")) {
	   // Only "x ++" as a whole statement, or the operator inside a for header, is rewritten.
	   // Elsewhere the token is kept and a warning is raised.
	   if (i!=1 && !isFor)
		   M.warning("Construct not pipeable: " + ent);
	   else t = "= " + prevt + " + 1";
   }
   if (t.equals("--")) {
	   if (i!=1 && !isFor)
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
      String type = (String)tg.get(name);
      // A global wider than 32 bits selects the two-word Ram_rdx/Ram_wrx path below.
      if (type != null) isDouble = typeDef(type).bits > 32;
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
    String vtype= getVar(st);
    String fName = ut.get(ieq+1);
     
    String fe = (String)tfd.get(fName+"_V");
    boolean isTask = ut.eqs(1, "(") && ut.eqs(-2, ")") && ut.eqs(-1, ";");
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
    else if (ieq==1 && vtype!=null && vtype.equals("genvar")) {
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
      degen = true;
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
    else if (isTask) {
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
        String finc = step.equals("1") ? upto : step+"*"+upto;
        line.addV("if (xn#||rst) begin "+loopVar+" <= "+initVal+"; end else if (en#) begin "+loopVar
                  +" <= "+loopVar+" + "+finc+"; end", 0, 0);
        tsA = cond.replace(loopVar,loopVar+"+"+finc);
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
        degen = true;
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
   line.genLevel = genLevel+(degen?1:0);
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
       boolean isGenForPar = genfuncs[ul]!=null && genfuncs[ul].equals("GenForP");
       assigns = replaceSymbols(assigns, genvars[ul], isGenForPar ? "I"+ul+"+"+genvars[ul] : "I"+ul);
      }
      line.addA(assigns.replace("IX", "I"+genLevel).replace("IY", "I"+(genLevel-1)));
     }
     if (line.vt!=null) {
      for (int ul = 1; ul<=line.genLevel; ul++) {
       boolean isGenForPar = genfuncs[ul]!=null && genfuncs[ul].equals("GenForP");
       line.vt.replace(genvars[ul], isGenForPar ? "I"+ul+"+"+genvars[ul] : "I"+ul);
      }
      int UC = genLevel;
      line.vt.replace("IX", "I"+UC);
      line.vt.replace("IY", "I"+(UC-1));
     }
    }
   }
   return ut;
 }

	int resolveConstant(String v) {
		if (v == null) {
			System.out.println("Err resolving null constant");
			return 0;
		}
		int ish;
		// Left shift is split before right shift, and only when the operator is not at position 0.
		if ((ish = v.indexOf("<<")) > 0)
			return resolveConstant(v.substring(0, ish)) << resolveConstant(v.substring(ish + 2));
		if ((ish = v.indexOf(">>")) > 0)
			return resolveConstant(v.substring(0, ish)) >> resolveConstant(v.substring(ish + 2));

		if (tp.find(v) >= 0)
			v = (String) tp.get(v);
		Tokens t = new Tokens(v);
		for (int l = t.len(), i = 0; i < l; i++) {
			String va = t.get(i);
			String def = Defines.getS(va);
			if (def != null) {
				// Parentheses keep precedence once the define is placed inside the surrounding
				// expression.
				t.rep(i, "(" + def + ")");
				v = t.toString();
				t = new Tokens(v);
				l = t.len();
				i--; // check the same position again
			}
		}
		return Convert.s2l(v);
	}

	// when we start a new Task:
	// - add its declaration to tfq under the name fn<il>
	// - return the name of its value for use in Line.ut
	String addTask(Tokens t, int il) {
		String v = t.get(2, -2);
		String na = "fn" + il;
		String fla = t.get(0);
		String co = t.getComment("#");
		if (co != null)
			fla = fla + " " + co;

		String task = fla + " " + na + " (clks,rst, " + v + ");";

		tfq.add(na, task);
		return "fv" + il;
	}

	KeyVector getDependencies(int i) {
		KeyVector p = new KeyVector();
		return addDependencies(i, p, false);
	}

	/*
	 * Collects the variables that line i reads (I), writes (O) or modifies (M).
	 * With skipOutputs set, pure outputs are left out.
	 */
	KeyVector addDependencies(int i, KeyVector p, boolean skipOutputs) {
		Line l = aline(i);
		int i1 = i;
		int top = l.itop;
		Tokens tt = l.at;
		int level = 0, isOut = 0;
		int defInDepth = 0; // 1 while inside the argument list of a leading call
		boolean addFirstDep = true;
		if (l.isFunc("GenFor") && !l.isFunc("GenForP"))
			addFirstDep = false;
		if (l.hasFunc("decl"))
			addFirstDep = false;
		String ao = null; // per-argument access modes of the called method
		int ai = 0; // current argument index
		for (int j = 0; (j < tt.len()) && addFirstDep; j++) {

			String pv = tt.get(j);
			String fi = pv;
			String o = null;
			boolean isMethod = false;
			String va = tt.get(j + 1);
			// Looks past an index so that "x[3] = ..." still sees "=" as the operator after x.
			if (va.equals("[")) {
				int u;
				for (u = j + 2; (u < tt.len()) && !tt.eqs(u, "]"); u++) {
				}
				va = tt.get(u + 1); // token after the closing bracket
			}
			if (pv.equals("[")) {
				level++;
			} else if (pv.equals("]")) {
				level--;
			} else if (pv.equals("==")) {
				;
			} else if (pv.indexOf("=") >= 0) {
				isOut = 1;
			} else if (pv.indexOf(";") >= 0) {
				isOut = 0;
			} else if (pv.equals("(") && (j == 1)) {
				defInDepth = 1;
				ai = 0;
			} else if (pv.equals(")") && (j > 1)) {
				defInDepth = 0;
			} else if (pv.equals(",")) {
				if (defInDepth != 0)
					ai++;
			} else if (pv.equals("return")) {
				isOut = 1;
			} else {
				isOut = pv.indexOf(".set") > 0 | pv.indexOf(".load") > 0 | pv.indexOf(".wr") > 0 ? 1 : 0;
				int is = pv.indexOf(".");
				if ((is > 0) && tt.eqs(j + 1, "(")) {
					o = pv.substring(is + 1);
					pv = pv.substring(0, is);
					isMethod = true;
				}

				String vf = pv.startsWith("this.") ? "Ram" : getVar(pv);
				if (vf != null) {

					if (vf.equals("StatBuf"))
						isMethod = false;
					if (isMethod && o.equals("rok"))
						isMethod = false;
					if (isMethod && o.equals("getC"))
						isMethod = false;
					if (isMethod && o.equals("wok"))
						isMethod = false;
					if (isMethod && o.startsWith("process"))
						isMethod = false;

					String aout = "I";
					if (va.equals("="))
						aout = "O";
					if (va.equals("+=") || va.equals("-="))
						aout = "O";
					if (va.equals("++") || va.equals("--"))
						aout = "OI";

					// For a leading call, handleAuto gives per-argument modes. Example: handleAuto
					// "put=io,get=o" and method put give "IO", so argument 0 is input and argument
					// 1 output.
					if (j <= 1 && va.equals("(") && isUC(vf)) {

						String handleAuto = getField(vf, "handleAuto");
						if (handleAuto != null) {
							String als = "," + handleAuto + ",";
							int hml = als.indexOf("," + o + "=");
							if (hml >= 0)
								ao = als.substring(hml + o.length() + 2);
							if (ao == null) {
								M.warning("No method=" + o + " in " + vf + " handleAuto=" + als);
								continue;
							}
							ao = ao.substring(0, ao.indexOf(",")).toUpperCase();
						} else if (!vf.endsWith(".CORE"))
							M.warning("No handleAuto in " + vf);
						if (isOut == 0)
							continue; // for now, indicate nothing else for in-parenths
						aout = "O";
					}

					if (defInDepth != 0 && (ao != null))
						aout = ao.substring(ai, ai + 1);
					// Everything inside brackets is an index and therefore read.
					if (level != 0)
						aout = "I";
					if (aout.equals("O") && skipOutputs) {
						;
					} else {
						if (aout.equals("O"))
							tdep.put(pv + "_" + top, i1); // record the line that writes this var
						if (isOut != 0 || isMethod)
							aout += "M";
						// bit select [x]
						if (tt.eqs(j + 1, "[") && !tt.eqs(j + 3, ":") && pv.equals(fi) && !l.hasComment("depAll")) {
							pv += "@" + tt.get(j + 2);
						}
						if (vf.equals("Ram"))
							pv = aout.equals("O") ? "c_wr" : "c_rd";

						String eo = (String) p.get(pv);
						// Modes accumulate per variable, e.g. read then written gives "IO".
						String oo = eo == null ? aout : (eo + aout);
						p.put(pv, oo);
					}
				}
			}

		}
		// Dma_ lines implicitly write their args, which are declared bool in tl.
		if (l.func.startsWith("Dma_") && (l.args != null)) { // add implicit dep for dma transfers
			p.add(l.args, "O");
			tl.add(l.args, "bool");
		}
		if (dbgdep)
			M.info("DepN: " + l.at + " \t\t\t " + p + " " + l.func);

		return p;
	}

	int ipStart = 0;

	/**
	 * Two passes: every line's idelay is settled by getPipe first, so addPipeLine compares against
	 * final delays when it inserts delayed copies.
	 */
	public void pipeLine(int startl, int endl) {
		this.ipStart = startl;
		for (int i = startl + 1; i < endl; i++)
			getPipe(i, 1);
		for (int i = startl + 1; i < endl; i++)
			addPipeLine(i);

	}

	void fixPipe(int i, int endl) {
		Line l = aline(i);
		// idelay comes from the last GenFor before the first following line that writes the same
		// variable; xdelay comes from that line.
		if (l.hasComment("accum")) { // take idelay from a GenFor and xdelay from the next line writing the same var
			String f = l.at.get(0);
			for (int j = i + 1; j < endl; j++) {
				Line lf = aline(j);
				if (lf.isFunc("GenFor"))
					l.idelay = lf.idelay;
				if (lf.at.eqs(0, f)) {
					l.xdelay = lf.idelay + "+" + lf.odelay;
					return;
				}

			}

			return;
		}
	}

	void addPipeLine(int i) {
		Line l = aline(i);
		int toff = getTopOffset(l.itop);
		Tokens t = l.ut;
		if (t == null)
			return;

		boolean isPipe = l.piped;
		boolean isPiped = l.pipeLevel > 0;
		// The delay placeholders sit at token 4, or at token 1 when dbgobf is set.
		int ifrep = dbgobf ? 1 : 4;
		t.rep(ifrep, t.get(ifrep).replace(",d,x)", "," + l.idelay + "," + l.xdelay + ")")
				.replace(",d,o)", "," + l.idelay + "," + l.odelay + ")"));

		KeyVector kvs = l.dep;

		String odl = isPipe ? "0" : l.idelay;
		if (isPiped && kvs != null) {
			for (int j = 0; j < kvs.size(); j++) {
				String key = kvs.getKey(j);
				/* skip generate vars and pure outputs */
				String va = (String) kvs.get(j);
				if (getVar(key).equals("genvar") || va.equals("O"))
					continue;
				int ril = 0;
				Object orl = tdep.get(key + "_" + l.itop);
				if (orl != null)
					ril = Convert.o2l(orl);
				if (l.depoff != null && ril == 0)
					ril = l.depoff[j]; // can be 0
				if (ril <= 0)
					continue; /* no previous one seen */
				Line ol = aline(ril);
				// topOff is a field read inside mmDelay, so it must be reset to 0 afterwards or
				// later delay comparisons are shifted.
				topOff = getTopOffset(ol.itop) - toff;
				// A writer further down the file contributes no output delay.
				String reqd = (ril > i) ? "0" : ol.odelay;
				String diff = mmDelay(odl, ol.idelay + "+" + reqd, 0);
				// Example: odl=5 and writer at idelay 1 with odelay 2 gives diff "-2", so the read
				// uses key_2, a copy delayed by 2.
				if (!diff.startsWith("-")) // only a negative difference needs a delayed copy
					continue;
				String ndl = diff.substring(1); // causes a delay
				String pdname = key + "_" + ndl;
				tvp.put(pdname, ndl);

				// tvp keeps the dotted name; only the tokens and assigns get the underscored one.
				pdname = pdname.replace(".", "_"); // make it a plain identifier

				if (t != null) {
					for (int k = 0; k < t.len(); k++)
						if (t.eqs(k, key))
							t.rep(k, pdname);
				}

				t = l.vt;
				if (t != null) {
					for (int k = 0; k < t.len(); k++)
						if (t.eqs(k, key)) {
							t.rep(k, pdname);
						}
				}
				String aas = l.assigns;
				if (aas != null)
					l.assigns = aas.replace(" " + key + " ", " " + pdname + " ");
			}
		}
		topOff = 0;
	}

	int topOff = 0;
	boolean debug1, debug2;

	boolean hasI(String oo) {
		return oo.indexOf('I') >= 0;
	}

	boolean hasO(String oo) {
		return oo.indexOf('O') >= 0;
	}

	boolean hasM(String oo) {
		return oo.indexOf('M') >= 0;
	}

	void getPipe(int i, int pass) {
		Line l = aline(i);
		Tokens lt = l.ut;
		if (l.func == null || l.hasFunc("decl"))
			return;
		int il = l.il;
		int itop = l.itop, ifl = l.ifLevel;
		int toff = getTopOffset(itop);
		String idelay = l.idelay;
		KeyVector pv = l.dep;
		KeyVector pointv = null;
		boolean isWhile = l.hasFunc("While");
		boolean isPipedRead = l.pipeLevel > 0 && !isWhile, isFor = l.isFunc("For");
		boolean isIf = l.hasFunc("If") && !isPipedRead;
		boolean isEndIf = l.isFunc("endIf");
		boolean isElseIf = l.isFunc("ElseIf");
		boolean isStartMet = l.isFunc("startMethod");
		boolean isReturn = l.isFunc("return");
		boolean isGenFor = l.isFunc("GenFor");
		boolean isGenForPar = l.isFuncExact("GenForP");
		if (isElseIf) {
			Line gi = aline(findStartIfForElse(i - 1));
			l.idelay = gi.idelay;
			return;
		}
		if (isEndIf && isPipedRead)
			return;
		debug1 = l.il <= debugN && pass == 1;
		debug2 = l.il == debugN;
		if (debug2 && pass == 1)
			System.out.println(" Check   i=" + i + " il=" + l.il + " f=" + l.func + " t=" + l.itop + " d=" + l.idelay
					+ " p=" + isPipedRead + " ifl=" + l.ifLevel + " f=" + l.func + " sl=" + pv);
		if (lt != null && (pv != null) && (pv.size() != 0 || isWhile || isIf || isFor || isReturn || isGenFor)) {
			// Per dependency of l.dep, the index of the nearest earlier line that writes it;
			// addPipeLine reads it back by the same position j.
			int[] aior = new int[pv.size()];
			for (int ji = 0; ji < pv.size(); ji++)
				aior[ji] = 0;
			outer1: for (int i1 = i - 1; i1 >= ipStart; i1--) {
				Line l2 = aline(i1);
				if (l2.hasFunc("decl"))
					continue;
				topOff = getTopOffset(l2.itop) - toff;

				if (l2.hasFunc("If") && l2.ifLevel == ifl && isPipedRead) {
				}
				if (l2.isFunc("If"))
					itop = l2.itop;

				// The search stops at the enclosing top line or an IfElse, except for piped reads.
				if ((l2.isFunc("IfElse") && !isPipedRead) || l2.il <= itop && !isPipedRead) {
					break outer1;
				}
				boolean isin;
				if (isin = (l2.isFunc("While") || l2.isFunc("For")) && isPipedRead) {
					// a loop ahead of a piped read: zero the delay if it reads our output
					String ovt = l.outVar();
					String aoo = (String) l2.dep.get(ovt);
					if (aoo != null && (hasI(aoo)))
						idelay = "0";
					break outer1;
				}
				/* skip back to the matching If */
				if (l2.isFunc("ElseIf") && l2.ifLevel == l.ifLevel) {
					int rn = i1 - 1;
					while (!aline(rn).isFunc("If") || aline(rn).ifLevel != l.ifLevel)
						rn--;
					i1 = rn;
					continue;
				}

				if (l2.ut == null)
					continue;

				KeyVector pv2 = l2.dep;
				if (debug2)
					System.out.println(" Against i=" + i1 + " il=" + l2.il + " f=" + l2.func + " top=" + l2.itop
							+ " tpi=" + l2.idelay + " tpo=" + l2.odelay + " idel=" + idelay + " ifl=" + ifl + " topo="
							+ topOff + " sl=" + pv2);
				if (pv2 == null || pv2.size() == 0)
					continue; // keep searching
				// Loop and If heads wait until every earlier line has produced its output.
				if ((isWhile || isFor || isIf || isGenForPar) && !l2.isFunc("Accum"))
					idelay = maxDelay(idelay, l2.idelay + "+" + l2.odelay);

				for (int u = 0; u < pv.size(); u++) {
					// Once the nearest writer of a dependency is found, older lines are not
					// checked for it.
					if (aior[u] > 0)
						continue;
					String ks = pv.getKey(u);
					String pv21 = getVar(ks), dvar = pv21;
					if (dvar == null)
						System.out.println("pv=null on " + ks);
					else if (dvar.equals("genvar"))
						continue;
					String va1 = (String) pv.get(u);
					if (l2.isFunc("startMethod") && !(hasI(va1)))
						continue; // do not check output variables

					for (int u2 = 0; u2 < pv2.size(); u2++) {
						String ksi = pv2.getKey(u2);
						String pv22 = getVar(ksi);
						if (pv22 == null)
							System.out.println("pv=null on " + ksi);
						else if (pv22.equals("genvar"))
							continue;
						if (isDepMatch(ks, ksi)) {
							String va2 = (String) pv2.get(u2);
							String ost = idelay;
							// Two modifiers, or two writers, are ordered one cycle apart.
							if (hasM(va1) && hasM(va2) && pass == 1) {
								idelay = maxDelay(idelay, l2.idelay + "+1");
							}
							if (hasO(va1) && hasO(va2) && pass == 1) {
								idelay = maxDelay(idelay, l2.idelay + "+1");
							}
							// Read after write waits for the writer's input plus output delay;
							// accumulating writers (iacc > 0) are not recorded as the source.
							if (hasO(va2) && hasI(va1) && pass == 1) {
								if (l2.iacc <= 0) {
									aior[u] = i1;
								}
								idelay = maxDelay(idelay, l2.idelay + "+" + l2.odelay);
							}
							// Write after read places this line's output at least one cycle after
							// the earlier read.
							if (hasI(va2) && hasO(va1) && pass == 1) {
								idelay = maxDelay(idelay, l2.idelay + "+1-" + l.odelay);
							}
							if (debug2)
								System.out.println("On  i=" + il + " ks=" + ks + ":" + va1 + " iod=" + l.idelay + ":"
										+ l.odelay + " i=" + l2.il + " ksi=" + ksi + ":" + va2 + "  iod=" + l2.idelay
										+ ":" + l2.odelay + " " + idelay);
						}
					}
				}
				if (l2.isFunc("startMethod"))
					break outer1;
			}
			l.depoff = aior;
		}
		// The accumulator line gets this delay plus the delay of its top line.
		if (l.iacc > 0) {
			Line t2 = pline(l.itop);
			Line pl = pline(l.iacc);
			pl.idelay = "" + Convert.s2l(idelay + "+" + t2.idelay);

		}
		// An iDelay comment replaces the computed delay; iDelayOff is added afterwards.
		if (l.hasComment("iDelay"))
			idelay = l.getComment("iDelay");
		if (l.hasComment("iDelayOff"))
			idelay = "" + Convert.s2l(idelay + "+" + l.getComment("iDelayOff"));
		l.idelay = idelay;
		topOff = 0;
	}

	/**
	 * A plain name matches its members and bits in either direction, e.g. "x" matches "x.y" and
	 * "x@2", but "x@1" does not match "x@2".
	 */
	boolean isDepMatch(String ks, String ksi) {
		if (ks.equals(ksi))
			return true;
		int ks1 = ks.indexOf('.');
		int j1 = ksi.indexOf('.');
		int ks2 = ks.indexOf('@');
		int j2 = ksi.indexOf('@');
		if (ks2 < 0 && ks1 < 0 && j1 > 0 && ks.equals(ksi.substring(0, j1)))
			return true;
		if (j2 < 0 && j1 < 0 && ks1 > 0 && ksi.equals(ks.substring(0, ks1)))
			return true;
		if (ks2 < 0 && ks1 < 0 && j2 > 0 && ks.equals(ksi.substring(0, j2)))
			return true;
		if (j2 < 0 && j1 < 0 && ks2 > 0 && ksi.equals(ks.substring(0, ks2)))
			return true;
		return false;

	}

	/**
	 * Sums the numeric delays up the chain of top lines; symbolic delays (starting with a letter)
	 * are skipped.
	 */
	int getTopOffset(int itop) {
		int off = 0;
		while (itop != 0) {
			Line lx = pline(itop);
			if (lx.idelay != null && lx.idelay.charAt(0) < 'A')
				off += Convert.s2l(lx.idelay);
			itop = lx.itop;
		}
		return off;
	}

	/**
	 * Only the part before the first '+' is used, e.g. "3+x" gives 3.
	 */
	int s2l(String s) {
		int lj = s.indexOf('+');
		if (lj > 0)
			s = s.substring(0, lj);
		return Convert.s2l(s);
	}

	// compares reqd (shifted by topOff) with idelay: minmax<0 takes the minimum,
	// minmax>0 the maximum, minmax==0 returns the difference
	String mmDelay(String idelay, String reqd, int minmax) {
		int lj;
		lj = reqd.lastIndexOf('+');
		char c = reqd.charAt(lj + 1);
		if (lj > 0 && c < 'A') {
			int lj1 = reqd.indexOf('+');
			reqd = "" + Convert.s2l(reqd.substring(0, lj1) + reqd.substring(lj)) + reqd.substring(lj1, lj);
		}

		int idl = s2l(idelay), rdl = s2l(reqd) + topOff;

		if (minmax < 0 && rdl < idl) {
			idelay = "" + rdl;
		}
		if (minmax > 0 && rdl > idl) {
			idelay = "" + rdl;
		}
		if (minmax == 0)
			idelay = "" + (rdl - idl);
		return idelay;
	}

	String maxDelay(String idelay, String reqd) {
		return mmDelay(idelay, reqd, 1);
	}

	String minDelay(String idel, String reqd) {
		return mmDelay(idel, reqd, -1);
	}

	String sizeOf(String v) {
		/* v is of the form dat[hi:lo], a name ending in its size, or a typedef name */
		String ds = "1"; // default if only 1-bit
		// Examples: "dat[7:0]" gives 8, "dat[N-1:0]" gives "N", "x_4" gives "8*4", "x16" gives
		// "16", and a typedef of 4 gives 32.
		int ip = v.indexOf('[');
		int ic = v.indexOf(':');
		char c = v.charAt(v.length() - 1);
		if (ip > 0 && ic > 0) {
			ds = v.substring(ip + 1, ic);
			ds = ds.endsWith("-1") ? ds.substring(0, ds.length() - 2) : ds + "+1";
			if (!isAlpha(ds))
				ds = Convert.s2l(ds) + "";
		} else if (c >= '0' && c <= '9') {
			char d = v.charAt(v.length() - 2);
			if (d == '_')
				ds = "8*" + c;
			else if (d >= '0' && d <= '9')
				ds = d + "" + c;
			else
				ds = c + "";
		} else {
			TypeDef td = typeDef(v);
			if (td != null) {
				ds = isDigit(td.n) ? Convert.s2l(td.n) * 8 + "" : "8*" + td.n;
			}
		}
		return ds;
	}

	// replaces each #n in av with constructor argument n
	String subConstructorArgs(Tokens tt, String av) {
		int iio;
		while ((iio = av.indexOf('#')) >= 0) {
			// Only one digit follows '#'; argument n is token 3+2n, e.g. #2 is token 7, skipping
			// the commas between arguments.
			int cn = av.charAt(iio + 1) - '0';
			int cpos = 3 + cn * 2;
			String ce = tt.get(cpos);
			av = av.substring(0, iio) + ce + av.substring(iio + 2);
		}
		return av;
	}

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
    String handleArgs = getField(typ, "handleArgs");
    if (handleArgs == null) return("  "+ typ + " " + dat + ";");

    // Find if no initialize
    boolean noInit = false;
    // A "<name>_noInit" macro suppresses all relay initialisation, just like a NOINIT part.
    if (tgm.findKey(dat+ "_noInit") >= 0) noInit = true;

    // See if summed variables
    boolean sum = false;
    // A "sets," prefix is dropped (5 chars) and adds the shared set/sub/val ports below.
    if (handleArgs.startsWith("sets,")) {
      handleArgs = handleArgs.substring(5);
      sum = true;
    }

    String v1 = "", v2 = "", v3 = "";

    Parser pp = new Parser(handleArgs);
    for (int i=1; i<=pp.elements(); i++) {
      atr=pp.get(i);
      if (atr.equals("NL2")) {
        v1 += "\n  ";
        continue;
      }

      // Find NOINIT
      if (atr.toUpperCase().equals("NOINIT")) {
        noInit = true;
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
      if (!noInit) {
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
  String findContinues(int i1, int i2) {
    String str = "";
    for (int i=i1; i<i2; i++) {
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
  String makeArgV(String cls, Tokens tt, String bw) {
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
      boolean isOut = ("ocd".indexOf(vv) >= 0);
      if (vv == 'i') dir = "input";
      if (vv == 'o') dir = "output";
      if (vv == 'c') dir = "output";
      if (vv == 'd') dir = "output";
      if (vv == 'b') dir = "inout";
      sub = "";
      boolean isType=false;
      if (ve > vs) {
        sub = arg.substring(vs+1, ve);
        isType = (typeDef(sub) != null);
        // A "uintN" width becomes "[N-1:0]" even if uintN is a known type.
        if (sub.startsWith("uint")) {
          sub = sub.substring(4);
          isType = false;
        }
        if (isType) sub = " " + sub;
        else sub = "[" + sub + "-1:0]";
      }
      if (isOut && !isType) sub = " logic" + sub;
      nme = arg.substring(ve+1);
      argv += dir + sub + " " + nme;
      if (i != pp.elements()) argv += ", ";
    }
    // Perform substition
    if (bw != null) argv = argv.replace("BW", bw);
    for (int i=1; i<10; i++) {
      // #1 takes token 4, #2 token 7, and so on, stopping at the end of the tokens.
      if ((1+i*3) >= tt.len()) break;
      argv = argv.replace("#" + i, tt.get(1+i*3));
    }

    return (argv);
  } // End of make argV

                                                //------------------------
  // Build the Verilog body of a method call from the class handler string
  String makeFuncV(String cls, String func, String var, String ret, Tokens tt, int ifunc, Line line) {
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

    int il = line.il;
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
    // With no return target (ifunc 0), the text from %0 through the next ';' is removed.
    if (ir >= 0 && ifunc == 0) {
      int is = str.indexOf(';', ir);
      str = str.substring(0, ir) + str.substring(is+1);
    }
    str = str.replace("%0", ret);
    for (int i=1; i<9; i++) {
      if (str.indexOf("%" + i) >= 0) str = str.replace("%" + i, tt.getFuncArg(ifunc, i));
    }
    // This second pass replaces any %n placeholders brought in by arguments substituted in the
    // first pass.
    for (int i=1; i<9; i++) {
      if (str.indexOf("%" + i) >= 0) str = str.replace("%" + i, tt.getFuncArg(ifunc, i));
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
      line.addA(pre);
    }
    if (top) setTop(line.il);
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
  public void addClass(String cls, int id) {
    cName = cls;
    tc.put(cls, id);
    String cln = cfname;
    if (cls.equals("CORE")) tsc.add(cName, "Core");
    // The CORE class keeps the bare file name; other classes get "_class" appended.
    if (!cls.equals("CORE")) cln += "_" + cls;
    tm.add(cln + "_CLASS", id);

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


public void addGlobals(Tokens l) {
  String dcl = "none";
  int aFinal = 0;
  int aStatic = 0;
  int aPrivate = 0;
  int aPublic = 0;
  for(int i=0;i<l.len();i++) { TypeDef s;
    String q = l.get(i);
    char qt = q.charAt(0);
    if(isDecl(q)) {dcl = q;
    } else if(q.equals("[]")) {dcl = dcl+ "[]";
    } else if(Character.isAlphabetic(qt)) {
     if(q.equals("public")) {aPublic = 1;
     } else if(q.equals("private")) {aPrivate = 1;
     }else if(q.equals("static")) {aStatic = 1;
     }else if(q.equals("final")) {aFinal = 1;
     }else if(dcl.equals("none")) {dcl = q;
     }else if(aFinal != 0 && aStatic != 0) {
      
       // For static finals the value runs from after '=' to the next , ; or }, and the loop then
       // resumes at that terminator.
       int ia = l.find("=", i);
       int ic = l.find(",", ";", "}", i);
       if (dcl.endsWith("]")) {
         // An array initializer takes the rest of the line, which also ends the scan; one "[]" is
         // stripped from the stored type.
         ic = l.len(); // initialization list
         tig.put(dcl.substring(0, dcl.length()-2)+" "+q, format(l.get(ia+1, ic)));
       } else if (Defines.containsKey(q)) {
         Defines.put(q, format(l.get(ia+1, ic)));
       } else if(!q.startsWith("handle")) {
         tp.put(q,format(l.get(ia+1, ic)));
         tpt.put(q, dcl);
       }
       i = ic;
     }else if(aPublic != 0) {
       tgp.put(q,dcl);
       tgm.put(q+"_isPublic","T");
     }else if(aPrivate != 0) {
       tgp.put(q,dcl);
       tgm.put(q+"_isPrivate","T");
     } else {
       s = typeDef(dcl);
       tg.put(q,dcl);
       // Scalars over 32 bits get a second "_"-prefixed entry in tg.
       if (s!=null && s.bits>32 && dcl.indexOf("[]")<0) tg.put("_"+q,dcl);
       if(l.hasComment("ROM")) tgm.put(q+"_setArray","T");
       if(l.hasComment("PreLoad")) tgm.put(q+"_setArray","T");
       if(l.hasComment("Passive")) tgm.put(q+"_noInit","T");
       if(l.hasComment("noSet")) tgm.put(q+"_noSet","T");
       if(l.hasComment("OnStack")) tgm.put(q+"_onStack","T");
       if(dcl.endsWith(".CORE")) tsc.add(q,"SubCore");
      }     
     }
  }
}

/**
 * Removes spaces only; other whitespace stays.
 */
String format(String s) { String res = "";
  for (int i=0;i<s.length();i++) {
    char c = s.charAt(i);
    if(c!=' ') res = res +c;
  }
  return res;
}

public void addMethod(String n, int aline) { String vc;
  // With cName "CORE" only cfname is used; otherwise cfname "f" and cName "g" give "f_g_" plus n.
  // Both must be set before the call.
  vc = cName.equals("CORE")? cfname : cfname.equals(cName)? cName : cfname+"_"+cName;
  String mn = vc + "_"+n;
  tm.add(mn,aline);
  aline(aline).method = n;
}

/**
 * "*" matches any token and "ab*" any token starting with "ab"; tokens beyond the mask are
 * ignored.
 */
boolean match(Tokens ls, String mask) {int i;
  Parser l = new Parser(mask,' ');
  if (ls.len()<l.elements()) return false;
  for(i=0;i<l.elements();i++) {
    String mi = l.get(i+1);
    if(mi.equals("*")) continue;
    if (mi.endsWith("*") && ls.get(i).startsWith(mi.substring(0,mi.length()-1))) continue;
    if(mi.equals(ls.get(i))) continue;
    return false;
  }
  return true;
}

/**
 * Folds the fields left to right into nested calls seeded with "0", each step also skipping the
 * separating comma; pack(a,b[3:0]) gives getPBS(getPABS(0,a,bits),b,3,0), where bits is the width
 * of a's type.
 */
String doPack(Tokens ltc, int begin, int end, char lang, boolean long64) {
  if(lang=='V') return "{"+ltc.get(begin,end)+"}";
  String res = "0";
  String pft = long64? "l" : "";
  for(int i=begin;i<end;) {
    String s = ltc.get(i);
    if(ltc.eqs(i+1, "[") && ltc.eqs(i+5, "]")) {
      res = pft+"getPBS("+res+","+s+","+ltc.get(i+2)+","+ltc.get(i+4)+")";
      i+=7;
    } else if(ltc.eqs(i+1, "[") && ltc.eqs(i+3, "]")) {
      res = pft+"getPBS("+res+","+s+","+ltc.get(i+2)+","+ltc.get(i+2)+")";
      i+=5;
    } else if(s.equals("true") || s.equals("false") || s.equals("0")|| s.equals("1")) {
      res = pft+"getPBBS("+res+","+s+")";
      i+=2;
    } else {
      s = getVar(s);
      int bits = Convert.s2l(sizeOf(typeDef(s).v));
      if(s.startsWith("bool"))res = pft+"getPBBS("+res+","+ltc.get(i)+")";
      else res = pft+"getPABS("+res+","+ltc.get(i)+","+bits+")";
      i+=2;
    }
  }
  return res;
}

String format(String s, char lang) {
   return format(new Tokens(s),lang);
}

String format(Tokens l, char lang) {
  int btabs = indent;
  int iqm = 0;
  int ic = 0;
  int ilb = 0;
  int irb = 0;
  int pac = 0;
  int lpack = -1;
  boolean pflag = false;
  // Works on a copy so the caller's tokens stay unchanged; indent persists across calls and tracks
  // brace depth.
  l = l.copyOf();
  if(lang=='J' && l.eqs(0,"vprint")) {l.rep(0,"if((this.halo.vbpr&1)!=0)System.out.printf"); pflag=true;}
  if(lang=='C' && l.eqs(0,"vprint")) {l.rep(0,"if(plan->halo.vbpr&1)printf"); pflag=true;}
  if(lang=='J' && l.eqs(0,"dprint")) {l.rep(0,"if((this.halo.vbpr&2)!=0)System.out.printf"); pflag=true;}
  if(lang=='C' && l.eqs(0,"dprint")) {l.rep(0,"if(plan->halo.vbpr&2)printf"); pflag=true;}
  
  for(int i=0;i<l.len();i++) { String s; String dcla = "none";
    boolean isp = l.eqs(i,"print");
    boolean issp = l.eqs(i,"sprint");
    if(lang=='J' && isp) l.rep(i, "System.out.printf");
    if(lang=='C' && isp) l.rep(i, "printf");
    if(lang=='J' && issp) l.rep(i, "String.format");
    if(lang=='C' && issp) l.rep(i, "String_format");
    if(isp || issp) pflag=true;
    s = l.get(i);
    if(isAlpha(s) && s.indexOf('.')<0) dcla = getVar(s);
    if(l.eqs(i, "{")) {  indent++; if(lang=='V') l.rep(i, indent==1? ";": "begin");};
    if(l.eqs(i, "}")) {  indent--; if(lang=='V') l.rep(i, indent==0? "endmodule": "end");};
    if(l.eqs(i, "pack")) pac = i;
    if(l.eqs(i, "[")) ilb = i;
    if(l.eqs(i, "]")) irb = i;
    if(l.eqs(i, ":")) ic = i;
    if(l.eqs(i, "?")) iqm = i;
    // bit select on an integer variable becomes getBit/setBit calls
    if(lang!='V' && ilb>0 && iqm<ilb && i==irb && pac==0 ) {
        String var = l.get(ilb-1);
        String ty = getVar(var);
        if(ty!=null && !ty.equals("null") && !ty.endsWith("[]") && !ty.endsWith("*")) { // some generated non-array
          if(ty.toLowerCase().indexOf("int")<0) System.out.println("Attempting bit select of non-integer var="+var+" type="+ty+" in "+l);
          else if(i<l.len() && l.eqs(i+1, "=")) {
            if(ic>ilb) { l.rep(irb,","); l.rep(ic,","); l.rep(ilb,","); l.prec(ilb-1, l.get(ilb-1)+"=setBits("); l.pre(l.len()-1,")"); l.del(i+1);}
            else {l.rep(ilb,","); l.rep(irb,","); l.prec(ilb-1, l.get(ilb-1)+"=setBit("); l.pre(l.len()-1,")"); l.del(i+1);}
          } else {
            if(ic>ilb) { l.rep(irb,")"); l.rep(ic,","); l.rep(ilb,","); l.prec(ilb-1, "getBits("); }
            else {l.rep(irb,")"); l.rep(ilb,","); l.prec(ilb-1, "getBit(");}
          }
        }
        // Clears the bracket positions so the next select on the same line is detected afresh.
        iqm = ic = irb = ilb = 0;
     }
    if(l.eqs(i,"T") && lang!='V') l.rep(i,lang=='J'?"true" : "1");
    if(l.eqs(i,"F") && lang!='V') l.rep(i,lang=='J'?"false" : "0");
    if(l.eqs(i,"packed")) {
      lpack = i;
    }
    // Literal cast arguments become fixed point: d-casts scale by 2^32 into 64 bits, f-casts by
    // 2^16 into 32 bits, i-casts unscaled; d2f(1.5) gives 0x0000000180000000 and f2i(1.5) gives
    // 0x00018000.
    if(lang=='V' && isSub(s,",i2f,d2f,d2i,f2i,f2d,i2d,l2d,")) {
      String arg = l.get(i+2); // argument of cast function
      if (!isAlpha(arg)) {
        if(s.charAt(0)=='d') l.rep(i+2, String.format("0x%016x",(long)(4294967296.0*Convert.s2d(arg)))); else
        if(s.charAt(0)=='f') l.rep(i+2, String.format("0x%08x",(int)(65536.0*Convert.s2d(arg)))); else
        if(s.charAt(0)=='i') l.rep(i+2, String.format("0x%08x",(int)(1.0*Convert.s2d(arg))));
      }
    }
    if(lang=='V' && isDigit(s) ) {
      if(s.startsWith("0x") || s.startsWith("0X")) {
        // Width is four bits per hex digit, so 0x1F becomes 8'h1F.
        l.rep(i, String.format("%d'h%s", (s.length()-2)*4, s.substring(2)));
      } else {
        if(s.endsWith("F")) {
          // An F suffix means 16.16 in 32 bits, so 0.5F gives c2f(32'h00008000); D and plain
          // decimals use 32.32 in 64 bits.
          l.rep(i, String.format("c2f(32'h%08x)",(long)(65536.0*Convert.s2d(s.substring(0, s.length()-1)))));
          // conversion from float to hex
        } else if(s.endsWith("D")) {
          l.rep(i, String.format("c2d(64'h%016x)",(long)(4294967296.0*Convert.s2d(s.substring(0, s.length()-1)))));
        } else if(s.indexOf(".")>0) {
          l.rep(i, String.format("c2d(64'h%016x)",(long)(4294967296.0*Convert.s2d(s.substring(0, s.length()-0)))));
        }
      
      }
      // Try to detect real and double
    }
  }
  // For J and C, "packed(a,b)=src" becomes a=src.a;b=src.b; and "dst=packed(a,b)" becomes
  // dst.a=a;dst.b=b;, with C using "->"; packed anywhere else leaves the line unchanged.
  if(lpack>=0) {
    int ieq = l.find("=", 0); Tokens l2 = new Tokens();
    String acs = lang=='C'? "->" : ".";
    if(lang=='V') {
      l.rep(lpack+1,"{"); l.rep(lpack,""); l.rep(l.find(")",lpack),"}"); // Verilog
    } else if(lpack==0) { // expand to member assignments
      String la = l.get(ieq+1);
      for(int i=2;i<ieq-1;i+=2) {
        String li = l.get(i); l2.app(li+"="+la+acs+li+";");
      }
      l = l2;
    } else if(lpack==ieq+1) {
      String la = l.get(ieq-1);
      for(int i=ieq+3;i<l.len()-1;i+=2) {
        String li = l.get(i); l2.app(la+acs+li+"="+li+";");
      }
      l = l2;
    }
  }
  // A line that closes a brace is printed at the lower depth.
  if(indent < btabs) btabs = indent;
  String res = "";
  for(int i1=0;i1<btabs;i1++) {res += "  ";}
  int lb = 0;
  for(int i=0;i<l.len();i++) { String t = l.get(i);
    if(t.equals("["))lb++;
    // Only the lx/ld replacement depends on this test; the c_cnt replacement below runs for every
    // token when pflag is set.
    if(pflag && t.indexOf("%")>=0 && lang!='C')
      t = t.replaceAll("lx","x").replaceAll("ld", "d");
      if(pflag && lang!='V') t = t.replaceAll("c_cnt","0");
      if(lang=='V' && (t.startsWith("0x") || t.startsWith("0X"))) t = (t.length()-2)*4 + "'h" + t.substring(2);
   
    int lr = res.length()==0?32:res.charAt(i==0? res.length()-1: res.length()-1);
    int tf = t.length()==0?32:t.charAt(0);
    // A space goes between tokens except inside brackets, after '(' or '[', and before , ) ] [ or
    // ;.
    if (lb<=0 && lr!=32 && lr!='(' && lr!='[' && tf!=',' && tf!=')' && tf!=']' && tf!='[' && tf!=';') res = res+" ";
    if(t.equals("]")) lb--;
    if((t.equals("pack")||t.equals("lpack")) && l.get(i+1).equals("(")) { int re = l.findClosing(i+1);
      t = doPack(l,i+2,re,lang,t.equals("lpack"));
      i = re;
    }
    res=res+t;
   }
  if(lang=='C') res = res.replace(" . ", ".");
  if(lang=='C') res = res.replace(" -> ", "->");
  if(lang=='V') res = res.replace(" . ", ".");
  if(lang=='V')res = res.replace("NL1","\n ");
  if(lang=='V')res = res.replace("NL4","\n    ");
  if(lang=='V')res = res.replace("gint","genvar");
  return res;
}

String fsubsV(String s) {
 return s.replace("null", "0").replace("ulog", "logic ").replace("slog", "logic signed ").replace("flog", "logic signed ").replace("dlog", "logic signed ");
}

String cvtKeyC(String s) {
  if(s==null || s.length()==0 || !isAlpha(s)) return s;
  if(s.indexOf('.')>0) return s; /* structure member */
  int vec = 0;
  String os = s;
  // Each trailing "[]" becomes one "*", so a two-dimensional type gets "**".
  while(os.endsWith("[]")) {vec++; os = os.substring(0, os.length()-2);}
  TypeDef td = (TypeDef)TcvtKey.get(os);
  if(td==null) {return s;}
  // With isRefCnt, each conversion counts a use of the type and of every type in its skv.
  if(isRefCnt) td.refcnt++;
  s = td.c;
  while(vec>0) {vec--;s+="*";}
  if(td.skv != null) for(int r = 0;r<td.skv.size();r++) {
    String key = (String)td.skv.get(r);
    TypeDef tk = (TypeDef)TcvtKey.get(key);
    if(tk!=null && isRefCnt) tk.refcnt++;
  }
  return s;
}

String cvtKeyJ(String s) {
   if(s==null || s.length()==0) return s;
  TypeDef td;
  boolean array = s.endsWith("[]");
  // Only one "[]" is stripped before lookup.
  if(array) s = s.substring(0, s.length()-2);
  td = (TypeDef)TcvtKey.get(s);
  if(td==null) {return s;}
  s=td.j;
  if(array) s=s+"[]";
  return s;
}

/**
 * lookIn must start and end with a comma, as in ",i2f,d2f,", so only whole entries match.
 */
boolean isSub(String lookFor, String lookIn) {
  return (lookIn.indexOf(","+lookFor+",")>=0);
}

int isSubIndex(String lookFor, String lookIn) {
  return (lookIn.indexOf(","+lookFor+","));
}

/**
 * First hit wins in the order tv, tl, tg, tgp, so a name in tv shadows the same name in tg; text
 * from '@' on is ignored.
 */
String getVar(String s) {String s1, s2, vn; int i, si, v;
  String res;
  i = s.indexOf('.');
  if(s.startsWith("plan->")) s = s.substring(6);
  if(i>0) {
  // structure member
    s1 = s.substring(0, i);
    s2 = s.substring(i+1);
    vn = getVar(s1);
    if (vn==null) return null;
    vn = vn.replace("[]", "");
    TypeDef td = (TypeDef)TcvtKey.get(vn);
    if(td==null || td.s==null) {return null;}
    res =  (String)td.skv.get(s2);
    return res;
  }
  si  = s.indexOf('@');
  if(si > 0) s = s.substring(0, si);
  v = tv.findKey(s);
  if (v>=0) {res = (String) tv.get(v); return res;}
  v = tl.findKey(s);
  if (v>=0) {res = (String) tl.get(v);return res;}
  v = tg.findKey(s);
  if (v>=0) {res = (String) tg.get(v);return res;}
  v = tgp.findKey(s);
  if (v>=0) {res = (String) tgp.get(v);return res;}
  // svars starts as ",,", which matches no name.
  if(isSub(s, cvars))
        return "common";
  if(isSub(s, svars))
        return s;
  if(s.equals("super"))
      return "Core";
 return null;
}

boolean isDecl(String s) {
  return TcvtKey.containsKey(s);
}

boolean isAlpha(char c) {
  return Character.isAlphabetic(c) || c=='_';
}

boolean isAlpha(String s) {
  return s!=null && s.length()>0 && isAlpha(s.charAt(0));
}

boolean isDigit(String s) {
  if(s==null || s.length()==0) return false;
 char c0 = s.charAt(0);
 // A lone sign is not a number.
 if((c0=='-' || c0=='+') && s.length()>1) c0 = s.charAt(1);
  return c0>='0' && c0<='9';
}

boolean isOperator(String s) {
  if(s==null || s.length()!=1) return false;
  return "+-/*=!|%&^<>".indexOf(s.charAt(0))>=0;
}

boolean isNegTerm(String s) {
  if(s==null) return true;
  if(s.length()!=1) return false;
  return "(,[{}/*=!|%&^<>".indexOf(s.charAt(0))>=0;
}

String cvtKeyV(String s) {
   boolean array = s.endsWith("[]");
   if(array) s = s.substring(0, s.length()-2);
   String nn = s;
   TypeDef td = (TypeDef)TcvtKey.get(nn);
   String nn2 = td!=null? td.v : nn;
   if(array) nn2 = nn2+"[]";
   return nn2;
 }

void addMethodHandleC(Tokens l, int i) {
  String qi = l.get(i);
  // Inserts plan as the first argument, followed by a comma when other arguments follow.
  if (qi.equals("(")) {
    qi = "(plan";
    if(l.eqs(i+1,")")) {} else
      qi += ",";
  }
  l.rep(i, qi);
}   // Counts of @ulines and @vlines
    int tokenLength(String s, String pre) {
        int len = s.length();
        if (len == 0) return 0;
        char c0 = s.charAt(0);
        char c1 = (len > 1) ? s.charAt(1) : ' ';
        // The previous token is pre. A leading minus joins a number only when isNegTerm(pre)
        // accepts it; otherwise "-" is left to become an operator token.
        boolean isMinus = (c0 == '-')   // Negative numLiteral cannot follow
            && ((c1 == '.') || (c1 >= '0') && (c1 <= '9')) && isNegTerm(pre); // identifier or number
        if ((c0 >= '0') && (c0 <= '9') || isMinus) {
            int i = 1, len1 = len;
            char cL = c0;
            for (; i < len1; i++) {
                // cL trails c0 by one char, so a sign is accepted only right after E or e. For
                // example, "1e-5+x" gives 4, stopping at the plus.
                cL = c0; c0 = s.charAt(i);
                boolean isEsc = (cL == 'E') || (cL == 'e');
                if ((c0 != '.') && ((c0 < '0') || (c0 > '9')) &&    // Accept numbers
                  ((c0 < 'A') || (c0 > 'F')) && ((c0 < 'a') || (c0 > 'f')) &&    // Hex
                  (c0 != 'X') && (c0 != 'x') &&  // x
                  ((c0 != 'E') && (c0 != 'e')) &&  // Scientific notation/float
                  (c0 != 'L') &&    // End of number qualifier
                  !(isEsc && ((c0 == '-') || (c0 == '+')))) // Scientific notation/negative exponent
                    break;
            }
            return i;
        }
        if ((c0 >= 'A') && (c0 <= 'Z') || (c0 >= 'a') && (c0 <= 'z') ||
            (c0 == '_') || (c0 == '$') || (c0 == '#') || (c0 == '\'')) {
            for (int i = 1; i < len; i++) {
                char cL = c0; c0 = s.charAt(i);
                if (((c0 < 'A') || (c0 > 'Z')) && ((c0 < 'a') || (c0 > 'z')) &&
                    (c0 != '_') && (c0 != '$') && (c0 != '#') && (c0 != '\'') &&
                    ((c0 < '0') || (c0 > '9')) && (c0 != '.'))   // Dot allowed only in middle of names 
                {
                    if (c0 == '[') {
                        char c1b = s.charAt(i+1);
                        if  (c1b == ']') return i+2;    // [] Composite tokens
                    }
                    // A non-name char right after a dot stays in the token, so "a.*b" is one
                    // token. Any other non-name char ends the name.
                    if (cL != '.') return i;
                }
            }
            return len;
        }
        if (c0 == '[') {
            char c1b = (len > 1) ? s.charAt(1) : ' ';
            if  (c1b == ']') return 2;    // [] Composite tokens
        }
        if (("+-/*=!|%&^<>").indexOf(c0) >= 0) {   // Operator tokens
            for (int i = 1; i < len; i++) {
                char cL = c0; c0 = s.charAt(i);
                // After '=' only another '=' extends the run. So "x=-1" splits into "=" and "-1",
                // while "+=", "==" and "<<=" stay whole.
                if ((cL != '=') && (("+-/*=!|%&^<>").indexOf(c0) >= 0) || (cL == '=') && (c0 == '=')) {
                    continue;
                }
                return i;
            }
            return len;
        }
        // A quoted string runs to the next quote with no escape handling. An unclosed one takes
        // the rest of the text.
        if (c0 == '"') {
            for (int i = 1; i < len; i++) {
                c0 = s.charAt(i);
                if (c0 == '"') return i+1;
            }
            return len;
        }
        // Any other char, such as "(", "," or ";", is a one-char token.
        return 1;
    }

    public int indexOfRParen(String s) {
        int e = s.indexOf('(') + 1;
        // Starts just after the first '(' (or at 0 if there is none) and returns the index one
        // past its matching ')'. For example, "f(a(b))c" gives 7, and an unbalanced string gives
        // its length.
        for (int nP = 1; (nP > 0) && (e < s.length()); e++) {
            char c = s.charAt(e);
            if (c == '(') nP++;
            if (c == ')') nP--;
        }
        return e;
    }

    public String wrap(String s) {
        int len = 0, indC = -1, i, w = 120;
        for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') indC = i;
            // Once more than 120 chars have been counted, the line is broken after the last comma
            // seen. The inserted break and indent are then skipped.
            if ((len++ > w) && (indC > 0)) {
                s = s.substring(0, indC+1) + "\n    " + s.substring(indC+1);
                i += 5; len = 6;
            }
        }
        return s;
    }
                
    /**
     * Only names starting with an uppercase letter are looked up, and wildcard imports are
     * skipped. "Self" means the import class itself; any other name is tried as a nested class.
     * The first import with a non-null key wins, and load errors are ignored.
     */
    private String getField(String cName, String fName) {
        if (cName == null) return null;
        if (Character.isLowerCase(cName.charAt(0))) return null;
        ClassLoader cl = this.getClass().getClassLoader();
        Class<?> cls = null;
        String impName;
        for (int i = 0; i < tim.size(); i++) {
            impName = (String)tim.get(i);
            if (impName.endsWith("*")) continue;
            try {
                impName = cName.equals("Self") ? impName : impName + "$" + cName;
                cls = cl.loadClass(impName);
                Object o = null;
                if (cls == null) continue;
                if (null == (o = KeyObject.getKey(cls, fName, null, this))) continue;
                return o.toString();
            } catch (Exception e) { }
        }
        return null;
    }

    private void checkImport(String imp) {
        if (imp.endsWith("*")) return;  // Don't try general package import
        if (debug) System.out.println("Import " + imp);

        ClassLoader cl = this.getClass().getClassLoader();
        String impName;
        int dot0 = imp.lastIndexOf(".");
        int dot1 = imp.indexOf(".core.");   // .core.
        if (dot1 < 0) return;       // Wrong package
        dot1 += 6;
        // dot1 now points just past ".core.". A last dot beyond it marks a nested class:
        // "p.core.X.Y" is loaded as "p.core.X$Y" and registered as typedef Y with C path "X_Y",
        // while "p.core.X" goes into tim.
        impName = (dot0 < dot1) ? imp : imp.substring(0, dot0) + "$" + imp.substring(dot0+1);
        Class<?> cls = null;
        try {
           cls = cl.loadClass(impName);
        } catch (Exception e) {}
        // A failed load is only reported. The typedef or import entry and the C source scan still
        // go ahead.
        if (cls == null) {
            System.out.println ("Err loading import: " + impName);
        }
        if (dot0 > dot1) {                 // Typedef
            String txt = imp.substring(dot0+1);
            String cpath = imp.substring(dot1).replace(".", "_");
            TypeDef td = new TypeDef(txt, "8", txt, cpath + "*", cpath, null);
            TcvtKey.put(txt, td);
        }
        else
            tim.add("Import", imp);

        String sc = imp.substring(dot0+1);
        TextFile tf = new TextFile(imp + ".c");
        if (!tf.exists()) return;
        if (!tf.open()) return;
        for (String line; ((line = tf.readProper()) != null);) {
            if (line.startsWith("enum {") || line.startsWith("static char*") || line.startsWith("static const")) {
                int is = line.indexOf(sc);
                int i = line.indexOf("=");
                if ((is < 0) || (i < 0)) continue;
                // The name starts one char past the class name and ends one char before "=". With
                // sc "X", "static const int X_FOO = 3;" gives "FOO".
                String pName = line.substring(is+sc.length()+1, i-1);
                tps.add(pName, sc);
            }
        }
        tf.close();
    }

    // Implicitly find and set the current component while processing lines
    private void setClassNameAt(int lnum) {
        String cName = null;
        for (int i = 0; i < tc.size(); i++) {
            int lp = Convert.o2l(tc.get(i));
            // The last entry starting at or before lnum wins. That is the enclosing component only
            // while tc is kept in ascending line order; if no entry qualifies, the result is core.
            if (lp <= lnum) cName = tc.getKey(i);
        }
        setClassName(cName);
    }
    private void setClassName(String cName) {
        // null and "CORE" both select the top-level class named by cfname. The per-component
        // tables are still looked up with the original argument.
        isCore = (cName == null) || cName.equals("CORE");
        if (isCore) {
            this.cName = cfname;
            cType = "Class";
        }
        else {
            this.cName = cName;
            cType = "CoreComponent";
        }
        acName = this.cName;
        tg = (KeyVector)tgs.get(cName);
        tgp = (KeyVector)tgps.get(cName);
        tgm = (KeyVector)tgms.get(cName);
        tfq = (KeyVector)tfqs.get(cName);
        tgn = (KeyVector)tgns.get(cName);
        int il = Convert.o2l(tc.get(cName));
        Tokens at = atoken(il);
        // Token 5 of the component's declaring line tells a CoreComponent from a TypeDef.
        isComponent = at.eqs(5, "CoreComponent");
        isTypeDef = at.eqs(5, "TypeDef");

    }
    private static Table nTab(String txt) {
        Table t = new Table(2, 64);
        t.append(txt);
        return t;
    }
    private String toList(Table tb) {
        String txt = "";
        String[] keys = tb.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) txt += ", ";
            txt += keys[i] + "=";
            txt += tb.get(keys[i]);
        }
        return txt;
    }
    /*
     * Check to see if Language is included in Lang=<> comment
     */
    private boolean isLang(Tokens at, char lang) {
        boolean ret;
        if (!at.hasComment("Lang")) return true;
        String comment = at.getComment("Lang").toUpperCase();
        // Letters are matched in uppercase. A bare jvc.Lang yields "0", which matches no language
        // letter.
        int iEx = comment.indexOf('!');
        int    il = comment.indexOf(lang);
        // A leading '!' turns the list into exclusions, so "!C" rejects C and accepts every other
        // letter.
        if (iEx == 0) {     // Exclude specified languages
            ret = (il < iEx);
        }
        else {              // Include specified languages
            ret = (il >= 0);
        }
        return ret;
    }


    private class Tokens {
        StringBuffer sb;
        String comment = null;

        public Tokens() {
            sb = new StringBuffer(80);
        }
        public Tokens(StringBuffer sb) {
            this.sb = new StringBuffer(sb);
        }
        public Tokens(String txt0) {
            tokenize(txt0);
        }
        public Tokens(int il, String txt) {
            subrep(il, txt);
        }
        public void tokenize(String txt0) {
            String txt, pre = null;
            sb = new StringBuffer(txt0.length() + 40);    // Take account of extra spaces
            int il0 = txt0.indexOf("//");       // Ignore comments
            // The comment keeps its leading "//" and everything after it, and stays out of the
            // tokens.
            if (il0 >= 0) comment = txt0.substring(il0);
            txt = (il0 >= 0) ? txt0.substring(0, il0) : txt0;
            txt = txt.trim();
            
            int il = 0;
            while (txt.length() > 0) {
                il = tokenLength(txt, pre);
                pre = txt.substring(0, il);
                if (sb.length() > 0) sb.append(" ");
                sb.append(pre);
                txt = txt.substring(il).trim();
            }
        }
        public Tokens copyOf() {
            Tokens copy = new Tokens(this.sb);
            copy.comment = this.comment;
            return copy;
        }
        public boolean eqs(int ind, String txt1) {
            return get(ind).equals(txt1);
        }
        public boolean eqs(int ind, String txt1, String txt2) {
            String gtxt = get(ind);
            return gtxt.equals(txt1) || gtxt.equals(txt2);
        }
        // Append a string
        public void appc(String txt) { sb.append(txt); }
        public void app(String txt) { 
            if (sb.length() > 0) sb.append(' ');
            sb.append(txt); 
        }
        public void app(int ind, String txt) {
            appc(ind, " " + txt);
        }
        public void appc(int ind, String txt) { 
            int posNew = findEnd(findInd(ind));
            sb.insert(posNew, txt);
        }
        public void pre(int ind, String txt) {
            prec(ind, txt + " ");
        }
        public void prec(int ind, String txt) {
            int posNew = findInd(ind);
            sb.insert(posNew, txt);
        }
        public void rep(int ind, String txt) {
            int pos = findInd(ind);
            int posEnd = findEnd(pos);
            sb.replace(pos, posEnd, txt);
        }
        /**
         * Replaces tokens ind0 up to but not including ind1, and keeps the space before
         * ind1. For example, "a b c d" with (1, 3, "X") becomes "a X d".
         */
        public void rep(int ind0, int ind1, String txt) {
            int pos0 = findInd(ind0);
            int pos1 = findInd(ind1);
            sb.replace(pos0, pos1-1, txt);
        }
        public void subrep(int il, String txt) {
            // "#(" is parked as "$(" so that "en#(" and "xn#(" survive the substitution. With
            // il 3, "en#" becomes "c_en[3]" but "en#(" is left as is.
            boolean noConv = (txt.indexOf("#(") >= 0);
            if (noConv) txt = txt.replace("#(", "$(");
            txt = txt.replaceAll("en#", "c_en[" + il + "]");
            txt = txt.replaceAll("xn#", "c_xn[" + il + "]");
            if (noConv) txt = txt.replace("$(", "#(");
            tokenize(txt);
        }
        public void rep(String txt) {
            sb = new StringBuffer(txt);
        }
        public void replace(String txt, String txtNew) {
            // Walks backwards so that a replacement containing spaces does not shift the indexes
            // still to visit. Token 0 is never replaced.
            for (int i = len()-1; i > 0; i--)
                if (get(i).equals(txt)) rep(i, txtNew);
        }
        public void del(int ind) {
            int posb = findInd(ind);
            int pos = findEnd(posb);
            // The separator before the token is removed too, keeping spacing single.
            if (posb > 0) posb--;
            sb.replace(posb, pos, "");
        }
        public void del(int ind0, int ind1) {
            int pos0 = findInd(ind0);
            int pos1 = findInd(ind1);
            sb.replace(pos0, pos1, "");
        }
        /**
         * Tokens are split on single spaces outside double quotes. A negative ind counts from
         * the end, and an index past the end gives the buffer length.
         */
        public int findInd(int ind) {
            int pos = 0;
            int len = sb.length();
            int inQuote = 0;
            if (ind < 0) ind = ind + len();
            while ((pos < len) && (ind > 0)) {
                if (sb.charAt(pos) == '"') inQuote = 1-inQuote;
                if ((inQuote == 0) && (sb.charAt(pos) == ' ')) ind--;
                pos++;
            }
            return pos;
        }
        public int findBeg(int pos) {
            int inQuote = 0;
            while (pos > 0) {
                if ((inQuote == 1) || (sb.charAt(pos-1) != ' ')) {
                    if (sb.charAt(pos) == '"') inQuote = 1-inQuote;
                    pos--;
                }
                else break;
            }
            return pos;
        }
        public int findEnd(int pos) {
            int inQuote = 0, len = sb.length();
            while (pos < len) {
                if ((inQuote == 1) || (sb.charAt(pos) != ' ')) {
                    if (sb.charAt(pos) == '"') inQuote = 1-inQuote;
                    pos++;
                }
                else break;
            }
            return pos;
        }
        public String get(int ind) {
            int posb = findInd(ind);
            int pos = findEnd(posb);
            return sb.substring(posb, pos);
        }
        public String get(int ind0, int ind1) {
            int pos0 = findInd(ind0);
            int pos1 = findInd(ind1);
            // Returns tokens ind0 through ind1-1 without the trailing space, or "" when the
            // range is empty.
            return (pos0 >= 0) && (pos1 >= pos0+1)? sb.substring(pos0, pos1-1) : "";
        }
        public String getRest(int ind) {
            int pos = findInd(ind);
            return sb.substring(pos);
        }
        /**
         * pBeg is the token index of the function name, with "(" at pBeg+1, and nArg counts from
         * 1. A depth-0 comma or the closing paren ends an argument. For "f ( a , b )" with pBeg 0,
         * nArg 2 returns "b".
         */
        public String getFuncArg(int pBeg, int nArg) {
            int pArg = 0, parLev = 0;
            int iEnd = pBeg+1, i = iEnd, len = len();
            while (iEnd++ < len) {
                if (eqs(iEnd, ")")) parLev--;
                if (eqs(iEnd, "(")) parLev++;
                if (eqs(iEnd, ",") && (parLev == 0) || (parLev < 0)) {
                	pArg++;
                	if (pArg == nArg) break;
                	i = iEnd;
                }
            }
            return get(i+1, iEnd);
        }
        public int len() {
            int len = sb.length();
            if (len == 0) return 0;
            int num = 0, inQuote = 0;
            for (int i = 0; i < len; i++) {
                if (sb.charAt(i) == '"') inQuote = 1-inQuote;
                if ((inQuote == 0) && (sb.charAt(i) == ' ')) num++;
            }
            // An empty buffer gives 0 tokens; otherwise the count is the spaces outside quotes
            // plus one.
            return num + 1;
        }
        
        public int find(String txt) {
            return find(txt, 0);
        }
        public int find(String txt, int pStart) {
            int pLen = len();
            for (int i = pStart; i < pLen; i++) {
                if (eqs(i, txt)) return i;
            }
            return -1;
        }
        public int find(String txt0, String txt1, int pStart) {
            int pLen = len();
            for (int i = pStart; i < pLen; i++) {
                if (eqs(i, txt0) || eqs(i, txt1)) return i;
            }
            return -1;
        }
        public int find(String txt0, String txt1, String txt2, int pStart) {
            int pLen = len();
            for (int i = pStart; i < pLen; i++) {
                if (eqs(i, txt0) || eqs(i, txt1) || eqs(i, txt2)) return i;
            }
            return -1;
        }
        
        public int findBalanced(String bClose, int pStart) {
            int len = len(), nBal = 0;
            String bOpen = get(pStart);
            for (int i = pStart; i < len; i++) {
                if (eqs(i, bOpen)) nBal++;     // Increase bracket match
                if (eqs(i, bClose)) nBal--;   // Decrease bracket match
                if (eqs(i, bClose) && (nBal == 0))
                    return i;
            }
            return -1;
        }
        
        public int findClosing(int pStart) {
            int len = len(), nBal = 0;
            String txtOpen = get(pStart), txtClose;
            txtClose = txtOpen.equals("(") ? ")" : (txtOpen.equals("{") ? "}" : (txtOpen.equals("[") ? "]" : null));
            for (int i = pStart; i < len; i++) {
                String txt = get(i);
                // Counts tokens that contain the bracket char, so a composite "[]" adds one and
                // removes one, leaving the balance unchanged. The token at pStart must be "(", "{"
                // or "[".
                if (txt.indexOf(txtOpen) >= 0) nBal++;     // Increase bracket match
                if (txt.indexOf(txtClose) >= 0) nBal--;   // Decrease bracket match
                if (txt.equals(txtClose) && (nBal == 0))
                    return i;
            }
            return -1;
        }
        public int indexOf (String txt) {
            return sb.indexOf(txt);
        }
        public int findComment(String cItem) {
            int pos;
            if (comment == null) return -1;
            pos = comment.toLowerCase().indexOf("jvc." + cItem.toLowerCase());
            if (pos < 0) return pos;
            char c1 = (pos == 0) ? ' ' : comment.charAt(pos-1);                     // Check for non alpha border characters
            // A match counts only when the chars on either side fall outside 'A'..'z'. That range
            // also holds '_', '[' and ']'.
            if ((c1 >= 'A') && (c1 <= 'z')) return -1;
            int pos1 = pos + 4+cItem.length();
            char c2 = (pos1 < comment.length()) ? comment.charAt(pos1) : ' ';
            if ((c2 >= 'A') && (c2 <= 'z')) return -1;
            return pos;
        }
        public boolean hasComment(String cItem) {
            return findComment(cItem) >= 0;
        }
        public int getCommentN(String cItem) {
            String txt = getComment(cItem);
            return (txt == null) ? -1 : Convert.s2l(txt);
        }
        public int getCommentN(String cItem, int defVal) {
            String txt = getComment(cItem);
            return (txt == null) ? defVal : Convert.s2l(txt);
        }
        public String getComment(String cItem) {
            int iNum = 0, iNum0;
            int pos = findComment(cItem);
            if (pos < 0) return null;
            iNum0 = pos+4+cItem.length()+1;
            // An item with no "=" yields "0". Otherwise the value runs to the next space, so
            // "jvc.pipe=2 x" gives "2".
            if ((iNum0 > comment.length()) || (comment.charAt(iNum0-1) != '=')) return "0";
            iNum = comment.indexOf(" ", iNum0);
            if (iNum < 0) iNum = comment.length();
            return comment.substring(iNum0, iNum);
        }
        public String getComment(String cItem, String defVal) {
            String value = getComment(cItem);
            return (value == null) ? defVal : value;
        }
        public String toString() {
            return sb.toString();
        }
    }

    private Tokens atoken(int il) {
        return alines.get(il).at;
    }

    private void addLine(Tokens at) {
        addLine(new Line(at));
    }
    
    private void addLine(Line ln) {
        alines.add(ln);
    }
    
    private Line aline(int il) {
        return alines.get(il);
    }
    
    private Line pline(int ofs) {
        // ofs is relative to the line being processed.
        return alines.get(ofs + ilProc);
    }

    // Line element
    private class Line {
        Tokens at;							// Text line
        Tokens ut;
        Tokens vt;
        int il = 0;
        int iu = 0;
        int iv = 0;
        int itop = 0;
        int ifunc = 0;
        int iacc = 0;
        int genLevel = 0;                   // Generator nesting depth
        int pipeLevel = 0;
        int loopLevel = 0;
        int ifLevel = 0;
        boolean piped;
        String idelay = "0";
        String odelay = "0";
        String xdelay = "0";
        String args = null;
        String func = null;
        String method = null;
        String unroll = null;
        String assigns = null;              // Assignment  a = b
        String genvar;
        String genlen;
        KeyVector dep = null;
        int[] depoff;


        public Line(Tokens at) {
            this.at = at;
        }

        public String toString() {
            return "Line " + at.toString() + "  |  func=" + func + " asn=" + assigns + " dep=" + dep;
        }
        void addA(Tokens a) {
            this.assigns = a.toString();
        }
        void addA(String a) {
            addA(new Tokens(a));
        }
        void addU(Tokens ut) {
            this.ut = ut;
            // Ids come from counters shared across all lines, so @ulines and @vlines are numbered
            // in call order.
            this.iu = nut++;
        }
        void addV(Tokens vt) {
            this.vt = vt;
            this.iv = nvt++;
        }

        void addV(String txt) { 
            addV(txt, 0, 0); 
        }
        void addV(String txt, int nDly) { 
            // The extra delay is one less than nDly, never below zero.
            addV(txt, nDly, Math.max(0, nDly-1)); 
        }
        void addV(String txt, int nDly, int xDly) {
            // vxdelay is shared by the whole primitive, so the last addV call sets it.
            vxdelay = xDly;
            // In a level-2 generator, a one-cycle delay becomes the loop count. Otherwise odelay
            // is the cycle count.
            if ((genLevel == 2) && (nDly == 1) && (genLC != null)) odelay = genLC;    // Branch off loop count
            else odelay = "" + nDly;
            // Null or empty text updates only the delays. Any other text is tokenized with this
            // line's index, which fills en# and xn#.
            if ((txt != null) && (txt.length() > 0)) addV(new Tokens(il, txt));
        }

        // Return the first dependency key marked as output
        String outVar() {
            if (dep != null) {
                for (int i = 0; i < dep.size(); i++) {
                    // Takes the first dependency whose flag string contains "O". Returns "bogus"
                    // when there is none.
                    if (((String) dep.get(i)).indexOf("O") >= 0) return dep.getKey(i);
                }
            }
            return "bogus";
        }

        boolean setPiped(boolean piped) {
            int nComment = getCommentN("pipe", -1);
            // A jvc.pipe comment overrides the argument: a positive value turns piping on and zero
            // turns it off. A negative or missing value keeps the argument.
            this.piped = (nComment < 0) ? piped : (nComment > 0);
            return this.piped;
        }

        boolean isFuncExact(String qfunc) {
            return (func != null) && func.equals(qfunc);
        }
        boolean isFunc(String qfunc) {
            return (func != null) && func.startsWith(qfunc);
        }
        boolean hasFunc(String qfunc) {
            return (func != null) && (func.indexOf(qfunc) >= 0);
        }
        public boolean hasComment(String cItem) {
            return at.hasComment(cItem);
        }
        public String getComment(String cItem) {
            return at.getComment(cItem);
        }
        public int getCommentN(String cItem) {
            return at.getCommentN(cItem);
        }
        public int getCommentN(String cItem, int defVal) {
            return at.getCommentN(cItem, defVal);
        }
        public void addComment(String comm) {
            if (at.comment == null) at.comment = "";
            // Stored in the jvc.item form so that later hasComment and getComment calls find it.
            at.comment += " jvc." + comm;
        }
    }

}
