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
	    tfd.add(v+"_"+(char)t.charAt(0), t.substring(2));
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
	    int keepon=1,t,ooc=0,od=0;
	    boolean bConcat;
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
		ooc=ls.indexOf("/*");
		od=ls.indexOf("*/");
		bConcat = (ls.endsWith(";")||ls.endsWith("}")||ls.startsWith("#")||
			   (ls.endsWith("{")&&ls.replace(" ","").endsWith("={")==false));
		if(od>=0)parseBlockComment(ls);
	    } while(ooc<0 ? (countParen(ls)>0||!bConcat) : od<0);

	    // At end of file, a statement still being joined is discarded.
	    if(keepon==0){
		tf.close();
		break;
	    }

	    // Only the first block comment in the joined text is removed.
	    if(ooc>=0&&od>=0) ls=(ls.substring(0,ooc)+ls.substring(od+2)).trim();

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

	    int ices = l.indexOf('=');
	    // In a process, every "name = value" in a declaration moves to prebuf as its own statement
	    // and is cut from the declaration; the offsets assume one space on each side of '='.
	    if(isProcess&&bDeclare&&ices>0){
		int a,e;
		while (ices>0){
		    a=l.lastIndexOf(' ', ices-2);
		    e=l.indexOf(',',ices);
		    if(e<0)e=l.length()-1;
		    prebuf.add(new Tokens(l.substring(a+1,e)+";"));
		    l=l.substring(0,ices-1)+
			l.substring(e-1);
		    ices = l.indexOf('=');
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

	
}
