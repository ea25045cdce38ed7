/*
 * Converts a compiled Java class file, together with each superclass up to java/lang/Object, into
 * an ICE JVM load file; with /CORE it instead runs arithmetic and I/O checks against a core loaded
 * from such a file. open first builds the opcode table from a text list, writes the two
 * microinstruction banks, and then calls jcf2m. jcf2m decodes the constant pool, fields and
 * methods, and appends constant words and method bytecode to the shared dbuf and mbuf buffers
 * through the counters cSlots, vSlots and codeLen. getCode then rewrites operands in place, using
 * slots recorded in refTab. The output file interleaves each code byte with its mark byte.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class icejvm extends Primitive {
	// JVM Primitive compiles a Java class file (and its superclasses) into an ICE JVM load file
	Table refTab, lnTab, bcTab, foTab;
	/**
	 * Indexed by class-file pool index from 1; the second index taken by a long or double entry is
	 * never filled, because the loops step over it.
	 */
	ConstantPool[] jcp;
	OpCode[] joc;
	/**
	 * Byte-order code passed to every Convert unpack call and Data.fromBuffer call on class-file
	 * bytes.
	 */
	byte rep='I';
	/**
	 * cSlots counts 4-byte words of the constant area from codeBase and starts at 1, so that word
	 * 0 is kept for the startup bytes written at the end of jcf2m. vSlots numbers instance fields,
	 * and memMode records whether maddr was the last memory-mode access.
	 */
	int classPtr=0, memMode=0,cSlots=1,vSlots=0;
	/**
	 * rSlot is the slot of the Methodref named run. cpLen is where the code that getCode converts
	 * begins, and maxPool sizes each class's jcp.
	 */
	int rSlot=0, codeBase, cpLen, codeLen, maxBytes, maxPool;
	/**
	 * dbuf holds load bytes and mbuf one mark byte per load byte. tbuf[1] is the mark that /BOOT
	 * pairs with each bank byte.
	 */
	byte[] dbuf, mbuf, tbuf;
	/**
	 * v1 and v2 are /VERBOSE of at least 1 and at least 2. pre skips getCode, and boot prefixes
	 * the output with the opcode banks.
	 */
	boolean v1,v2,pre,boot;
	Core core;

	/**
	 * Class-file access_flags masks; getField tests only A_STATIC and A_FINAL.
	 */
	private static final int A_PUBLIC     = 0x01;
	private static final int A_PRIVATE    = 0x02;
	private static final int A_PROTECTED  = 0x04;
	private static final int A_STATIC     = 0x08;
	private static final int A_FINAL      = 0x10;
	private static final int A_VOLATILE   = 0x20;
	private static final int A_TRANSIENT  = 0x40;
	private static final int A_NATIVE     = 0x80;

	/**
	 * Set by getAttribute while it copies a method's code, and read by getMethod straight
	 * afterwards.
	 */
	private int methodStack, methodLocals, methodLength;

	/**
	 * Both paths return 9.
	 */
	public int open() {
		pre  =MA.getState("/PRE");
		boot =MA.getState("/BOOT");
		int v=MA.getL("/VERBOSE");
		v1=v>=1; v2=v>=2;

		// /CORE loads an existing JLF and tests it, with no conversion.
		if (MA.isPresent("/CORE")) return runjvmcore();
		//-------------------------------------- Get field offets
		foTab=Convert.o2t("nxm.ice.dat.jvmfields.tbl",M);
		//Generate Machine Primitive binary from defintion files
		TextFile f=new TextFile(M, "nxm.ice.dat.jvmcodes.lst"); f.open(1);
		// bcTab must exist before the OpCode constructors run, since each one registers itself and
		// a _quick entry looks up its base there; the base must therefore be listed earlier.
		bcTab=new Table();
		joc=new OpCode[256];  String s;
		while((s=f.readProper())!=null) new OpCode(s);
		f.close();

		// Bank 1 holds inst1 at index code and bank 2 holds inst2 at 0x100+code, 512 SL words in
		// all; codes with no definition are skipped.
		DataFile pf=new DataFile(M, "nxm.ice.dat.jvmcodes.prm", "1000", "SL", 0);
		pf.open(2);	Data db=pf.getDataBuffer(512); //Write two banks
		for(int i=0;i<256;i++) { if (joc[i]==null) continue;
		if (joc[i].code<0 || joc[i].code>255) M.error("Bad Byte Code definition: "+joc[i]);
		int j=(joc[i].code&0xff); db.setL(0+j, joc[i].inst1); db.setL(0x100+j, joc[i].inst2); }
		pf.write(db); pf.close();
		
		// Every constant and code byte must fit below maxBytes; getMethod and getAttribute enforce
		// this.
		maxBytes=MA.getL("/MAXCODE",16384); dbuf=new byte[maxBytes]; mbuf=new byte[maxBytes]; tbuf=new byte[2];
		tbuf[1]=(byte)2; tbuf[0]=(byte)0;
		// Both tables persist across the superclass recursion, so later classes see names from
		// earlier ones.
		classPtr=0; codeBase=classPtr; lnTab=new Table(); refTab=new Table();
		
		maxPool=MA.getL("/MAXPOOL",1024);
		// Starts the recursion over the class chain.
		jcf2m(MA.getCS("JCF"));

		DataFile df=MA.getDataFile("JLF", "1000", "SI", 0, codeLen, null);
		df.setComment("ICE JVM Load File"); df.keywords.put("CODELEN", new Data(codeLen));
		df.setExt("prm"); df.open(2);
		// db holds 512 4-byte words, so 2048 bytes, each followed by the mark byte 2.
		if (boot) for(int i=0;i<2048;i++) { df.write(db.buf, i, 1); df.write(tbuf, 1,1); }
		// Each load byte is followed by its mark, so the body is 2*codeLen bytes.
		for(int i=0;i<codeLen;i++) { df.write(dbuf, i, 1); df.write(mbuf, i, 1); }
		df.close();
		return 9;
	}

	//-------------------------------------------------------------------------- Classfile Primitive
	private void print(String s)   {if (v1) System.out.print(s); }
	private void println(String s) {if (v1) System.out.println(s); }
	private void vprint(String s)  {if (v2) System.out.print(s); }
	private void vprintln(String s){if (v2) System.out.println(s); }

	private void jcf2m(String f) { println("Open classfile="+f); 
	BaseFile bf=new BaseFile(M, f); bf.setExt("class"); bf.open(1);
	// The buffer is 16 bytes longer than the file.
	int size=(int)bf.getSize(); byte[] cb=new byte[size+16]; bf.read(cb, 0, size); bf.close();
	// Each class gets a fresh pool; the caller's pool is saved and restored around the recursive
	// call.
	jcp=new ConstantPool[maxPool];
	//----------------------------------------------- Header
	int base=0, cptr; short a, b, c; cptr=base;
	int magic=Convert.unpackL(cb, cptr, rep); cptr+=4; a=Convert.unpackI(cb, cptr, rep); cptr+=2; b=Convert.unpackI(cb, cptr, rep); cptr+=2;
	println("Magic="+Convert.l2x(magic)+" Minor="+a+" Major="+b);
	//----------------------------------------------- Constants Pool
	a=Convert.unpackI(cb, cptr, rep); cptr+=2;   //Cpool count
	println("Constant Count="+a);
	// Two passes are needed because setConstant resolves references to entries that may come
	// later. Stepping by slots skips a long or double entry's second index: a Long at 5 is
	// followed by index 7.
	for(int i=1;i<a;i+=jcp[i].slots) cptr=getConstant(i, cb, cptr);
	for(int i=1;i<a;i+=jcp[i].slots) { setConstant(i); }
	//----------------------------------------------- This
	a=Convert.unpackI(cb, cptr, rep); cptr+=2; b=Convert.unpackI(cb, cptr, rep); cptr+=2; c=Convert.unpackI(cb, cptr, rep); cptr+=2;
	// this_class and super_class index Class entries, whose value is a name index into a Utf8
	// entry.
	String cnthis=getC(getI(b)); String cnsuper=getC(getI(c));
	println("Access="+getAcc(a)+" this="+cnthis+" super="+cnsuper);
	//----------------------------------------------- Interfaces
	a = Convert.unpackI(cb, cptr, rep); cptr += 2; println("Interfaces count="+a);
	// Each interface is a 2-byte index and is skipped.
	for (int i = 0; i < a; i++) cptr = getInterface(i, cb, cptr);
	//----------------------------------------------- Fields
	a=Convert.unpackI(cb, cptr, rep); cptr+=2; println("Field count="+a);
	for(int i=0;i<a;i++) cptr=getField(i, cb, cptr);
	//----------------------------------------------- Methods
	codeLen=codeBase + cSlots * 4;
	// The superclass is processed before this class's methods, so its constants and fields extend
	// the constant area before any method code is appended; its name is turned into dotted form
	// for BaseFile.
	if (!cnsuper.equals("java/lang/Object")) {cnsuper=StringUtil.replaceAll(cnsuper, "/", ".");
	ConstantPool t[]=this.jcp; jcf2m(cnsuper); this.jcp=t; }
	// After the recursion, cpLen is where this class's own method code starts; the superclass
	// converted its own code inside the recursive call.
	cpLen=codeLen; //Add reference Offsets as CODE sectio for now
	a=Convert.unpackI(cb, cptr, rep); cptr+=2; println("Method count="+a);
	for(int i=0;i<a;i++) cptr=getMethod(i, cb, cptr);
	//----------------------------------------------- Attributes
	a=Convert.unpackI(cb, cptr, rep); cptr+=2; println("Attributes count="+a);
	for(int i=0;i<a;i++) cptr=getAttribute(i, cb, cptr, false);
	if (cptr != size) println("Extra bytes=" + (size - cptr)); println("Total Load cSlots="+cSlots+" vSlots="+vSlots+" bytes="+codeLen);
	// Word 0 is cleared and rewritten with a fixed opcode byte at offset 1 followed by rSlot, and
	// only that opcode byte is marked. cSlots starting at 1 keeps constants out of this word.
	for(int i=0;i<classPtr+4;i++) { mbuf[i]=0; dbuf[i]=0; }
	dbuf[classPtr+1]=(byte)0xb8; dbuf[classPtr+2]=(byte)rSlot; mbuf[classPtr+1]=(byte)1;
	if (v2) refTab.dump();
	// With /PRE the bytecode stays as copied from the class file.
	if (!pre) getCode(dbuf, cpLen, codeLen-cpLen, mbuf); //************** CODE CONVERSION HOOK **************
	println("Close classfile="+f); }

	/**
	 * One decoded pool entry. size counts the bytes used, tag included: a Utf8 of length 5 takes
	 * 8, an Int takes 5. An unknown tag yields size 0.
	 */
	private class ConstantPool { Object value; byte tag; String type, name; int len, size, slot=0, slots=1, offset;
	public ConstantPool(byte[] b, int p) { int start=p;
	tag=b[p++]; switch (tag) {
	case 1: type="Utf8  "; len=Convert.unpackI(b, p, rep); p+=2; value=new String(b, p, len); break;

	case 3: type="Int   "; len=4;  value=Data.fromBuffer(b, rep, p, 1, "SL"); break;
	case 4: type="Float "; len=4;  value=Data.fromBuffer(b, rep, p, 1, "SF"); break;
	case 5: type="Long  "; len=8;  value=Data.fromBuffer(b, rep, p, 1, "SX"); slots=2; break;
	case 6: type="Double"; len=8;  value=Data.fromBuffer(b, rep, p, 1, "SD"); slots=2; break;

	case 7: type="Class "; len=2;  value=Data.fromBuffer(b, rep, p, 1, "SI"); break;
	case 8: type="String"; len=2;  value=Data.fromBuffer(b, rep, p, 1, "SI"); break;
	case 9: type="Field "; len=4;  value=Data.fromBuffer(b, rep, p, 2, "SI"); break;
	case 10:type="Method"; len=4;  value=Data.fromBuffer(b, rep, p, 2, "SI"); break;
	case 11:type="InterF"; len=4;  value=Data.fromBuffer(b, rep, p, 2, "SI"); break;
	case 12:type="NaType"; len=4;  value=Data.fromBuffer(b, rep, p, 2, "SI"); break;
	default: System.out.println("Unknown tag="+tag); len=-1; break; } size=p+len-start; }

	/**
	 * Valid only for tags whose value is a Data, that is, every tag except Utf8.
	 */
	public int getI(int i) { return ((Data)value).getI(i); }
	public String getS() { return value.toString(); }

	@Override
	public String toString() { String s=" type="+type+" value="+value;
	if (name!=null) s+=" name="+name; if (slot!=0) s+=" slot="+slot; return s; } }

	//-------------------------------------------------------------------
	private int getConstant(int i, byte[] b, int p) { ConstantPool d=new ConstantPool(b, p); jcp[i]=d;  return p+d.size; }
	/**
	 * Numeric constants get constant-area words and are copied into dbuf in class-file byte order.
	 * For example, cSlots=3 and a Long give slot 3, offset 12, 8 bytes copied, and cSlots=5. A
	 * Methodref gets one word, which getMethod later fills with the method's descriptor word; a
	 * Fieldref is only named.
	 */
	private void setConstant(int ix) { ConstantPool d=jcp[ix]; switch (d.tag) {
	case 3: case 4: case 5: case 6: d.slot=cSlots; cSlots+=d.slots; int m=d.slots*4; d.offset=codeBase+d.slot*4;  // * 4 skipped cpool method offs
	System.arraycopy(((Data)d.value).buf, 0, dbuf, d.offset, m); break;
	case 9: case 10: if (d.tag==10) d.slot=cSlots++; int ca=d.getI(0), na=d.getI(1); int t;
	// Resolves Class to its Utf8 name, and NameAndType to its name and descriptor Utf8 entries.
	ca=jcp[ca].getI(0); t=jcp[na].getI(1); na=jcp[na].getI(0); String cs=jcp[ca].getS(), n=jcp[na].getS();
	d.name=cs+"."+n+"<"+jcp[t].getS()+">";
	// refTab is keyed by the bare method name, with no class or descriptor.
	if (d.tag==10) refTab.put(n, d.slot); if (d.tag==10 && n.equals("run")) rSlot=d.slot; }
	println("Const#"+ix+" "+d); }

	/**
	 * For a Utf8 entry this is the string itself.
	 */
	private String getC(int ii) { ConstantPool d=jcp[ii]; return d.value.toString(); }
	/**
	 * For a Class or String entry this is the Utf8 index it holds.
	 */
	private int getI(int ii) { return Convert.o2l(jcp[ii].value); }
	//-------------------------------------------------------------------
	private int getInterface(int i, byte[] b, int p) { return p+2; }
	//-------------------------------------------------------------------
	private String getAcc(int a) { return Parser.mask2s("Public,Priv,Prot,Static,Final,Volatile,Transient,X,Native", a); }

	/**
	 * Reads access, name, descriptor and attribute count. A non-final static that is not special
	 * takes a constant word and goes into refTab; final and special statics keep slot 0; instance
	 * fields are only numbered by vSlots. Attributes are skipped.
	 */
	private int getField(int i, byte[] b, int p) {
		short a, n, t, m;
		a=Convert.unpackI(b, p, rep); p+=2;
		n=Convert.unpackI(b, p, rep); p+=2;
		t=Convert.unpackI(b, p, rep); p+=2;
		m=Convert.unpackI(b, p, rep); p+=2;
		String sn=getC(n); int slot=0;
		String s="Field#" + i + " access=" + getAcc(a) + " attr=" + m + " desc=" + getC(t) + " name=" + sn;
		if ((a&A_STATIC)!=0) { if ((a&A_FINAL)==0 && specialStatic(sn)==0) { refTab.put(sn, slot=cSlots++); }
		} else slot=vSlots++;
		println(s+" slot="+slot);
		for (int j = 0; j < m; j++) p = getAttribute(j, b, p, false);
		return p; }

	/**
	 * Appends one method's code at codeLen and stores its descriptor word in the Methodref slot
	 * that setConstant gave the same name.
	 */
	private int getMethod(int i, byte[] b, int p) {
		short a, n, t, m;
		a=Convert.unpackI(b, p, rep); p+=2;
		n=Convert.unpackI(b, p, rep); p+=2; String ms=getC(n);
		t=Convert.unpackI(b, p, rep); p+=2;
		m=Convert.unpackI(b, p, rep); p+=2;
		// cdoff is classPtr in words, kept to 12 bits; coff is the code start, kept to 14 bits.
		int cdoff=(classPtr>>2)&0xfff, coff = codeLen&0x3fff;
		int nargs=getNArgs(getC(t)), slot=Convert.o2l(refTab.get(ms));
		if (classPtr > maxBytes) M.error("Class pointer" + classPtr + " exceeded max=" + maxBytes);
		if (codeLen > maxBytes) M.error("Code length=" + codeLen + " exceeded max=" + maxBytes);
		String s = "Method#" + i + " access=" + getAcc(a) + " attr=" + m + " desc=" + getC(t) + " name=" + ms + " slot=" + slot;
		lnTab.put("" + codeLen, s);
		for (int j = 0; j < m; j++) p = getAttribute(j, b, p, true); //Copy the method code
		// Frame class from locals minus args, plus 1: nargs=2 and methodLocals=5 give fsize 4, so
		// fclass 1. The cut points are at 1, 4 and 12, and the limits checked just below are 15
		// args and 32 overall.
		int fsize=(methodLocals-nargs)+1;
		if (nargs>15) M.error("Too many args="+nargs); if (fsize>32) M.error("Too many args+locals="+fsize);
		int fclass= fsize>12?3 : fsize>4?2 : fsize>1?1 : 0;
		println(s+" Args="+nargs+" Locals="+methodLocals+" Stack="+methodStack+" slot="+slot+"");
		// Bits 0-13 hold the code offset, 14-15 fclass, 16-27 cdoff and 28-31 nargs. For example,
		// coff=0x40, fclass 1, cdoff 0 and nargs 2 pack to 0x20004040.
		if (slot>0) { Convert.packL(dbuf, codeBase+slot*4,  (coff<<0)+(fclass<<14)+(cdoff<<16)+(nargs<<28) ); }
		while((codeLen&3)!=0) codeLen++; //Get to boundary
		return p; }

	/**
	 * Always returns the end of the attribute, so any part not read, such as a Code attribute's
	 * exception table, is skipped. When getCode is true the attribute is read as a Code layout,
	 * and its bytecode is appended to dbuf.
	 */
	private int getAttribute(int i, byte[] b, int p, boolean getCode) { short n; int l;
		n=Convert.unpackI(b, p, rep); p+=2; l=Convert.unpackL(b, p, rep); p+=4; int inext=p+l;
		vprint("Attribute#"+i+" name="+getC(n) + " off="+codeLen + " len="+l);
		if (getCode) { methodStack=Convert.unpackI(b, p, rep); p+=2; methodLocals=Convert.unpackI(b, p, rep); p+=2;
		int a=Convert.unpackL(b, p, rep); p+=4; int off=p; //ops
		int newLen = codeLen + a;
		vprint(" codeLen="+a);
		if (newLen > maxBytes) M.error("Too large of code section="+newLen+", max="+maxBytes);
		System.arraycopy(b, off, dbuf, codeLen, a);  codeLen = newLen; }
		vprintln(""); return inext; }

	/**
	 * Example: "(IJLjava/lang/String;[D)V" counts I=1, J=2, String=1 and [D=1, giving 5.
	 */
	private int getNArgs(String s) {int a=0;
	for (int i = 0; i<s.length(); i++) { char c=s.charAt(i); if (c==')') break; a++;
	// Each argument counts as one word, long and double as two. An object type skips to its ';',
	// so it counts once, and an array type counts once whatever its element type.
	if (c=='(') a=0;
	// Every leading '[' is skipped, so "[[I" counts once.
	if (c=='[') { while (s.charAt(i+1)=='[') i++; i++; if (s.charAt(i)=='L') i=s.indexOf(';', i); }
	else { if (c=='L') i=s.indexOf(';', i); if (c=='J' || c=='D') a++; } } return a; }

	/**
	 * Equals ALT (0x800000) plus MINV (0x10) as set by parse; an opcode whose inst1 has both bits
	 * is routed to a pseudo method.
	 */
	private static int PSEUDO=0x800010;
	/**
	 * Walks the code from start and advances past the opcode, its operands, and any switch padding
	 * and table. Operands are rewritten in place in b and opcode bytes are flagged in mark.
	 */
	private void getCode(byte[] b, int start, int len, byte[] mark) {Data d; OpCode oc,bcq;
	for (int i = start; i<start+len;) {int off=i-start;
	int ii= b[i]&0xff;  oc=joc[ii]; if (oc==null) M.error("Unhandled Java Byte Code = "+ii);
	if (oc.niy) M.warning("Uses unimplemented Java Byte Code "+ii+" = "+oc.name);
	else if (mark!=null) { if (!oc.name.equals("nop")) { mark[i]=1; } }
	// bcq stays null when no _quick entry is listed.
	bcq=(OpCode)bcTab.get(oc.name+"_quick"); //Quick variant, if defined
	Object sh=lnTab.get(""+i); if (sh!=null) vprintln(sh.toString());
	int rs=i, roff=i-start;
	vprint(" "+Convert.l2x(i).substring(6)+" "+roff+" "+Convert.l2x(ii).substring(8)+" "+oc.name);
	// n holds the operand as stored in the class file, read before 2- and 4-byte operands are
	// swapped in place; 1-byte operands are read from b[i-1] instead.
	i++; short n= Convert.unpackI(b, i, rep); if (oc.args==2) Convert.swap2(b, i, 1); if(oc.args==4) Convert.swap4(b, i, 1); 
	if (oc.args>0) { vprint(" "+ Convert.bb2hex(b,i,oc.args)); i+=oc.args; }
	//------------------------------------------------------- ------- ------------ Special Cases
	if (oc.name.startsWith("goto") || oc.name.startsWith("if")) { vprint(" (line="+(off+n)+")");
	Convert.packI(b, i-2, (short)(start+off+n)); } //Pack later relative offset as start relative offset
	else if (oc.name.startsWith("new")) { if (oc.args==1) vprint(" (type="+b2l(b[i-1])+")");
	else { d=(Data)jcp[n].value; vprint(" ("+getC(d.getI(0))+")"); } }
	else if ((oc.inst1&PSEUDO)==PSEUDO) { String sx= "_"+oc.name; int sv= refTab.getL(sx);
	if (sv==0) M.warning(" (Pseudo Method not found for "+sx+" slot)"); mark[rs]|=4; dbuf[rs]=(byte)sv; }
	else if (oc.name.startsWith("invoke") && n==0) { vprint(" (Method not found at line="+i+")"); }
	else if (oc.name.startsWith("invoke")) { Data e=(Data)jcp[n].value; d=(Data)jcp[e.getI(1)].value;
	String ms=getC(d.getI(0)), sig=getC(d.getI(1));  int slot=refTab.getL(ms);  vprint(" ("+sig+" "+ms+") S:"+slot);
	if (ms.equals("getObjectAt") && sig.equals("(I)Ljava/lang/Object;")) { b[i-1] = 0; b[i - 2] = 0; b[i - 3] = 0; }
	else if (slot <= 0) { M.warning("No Constant Pool entry for method=" + ms); }
	else if (n >= maxPool) M.warning("Method offset=" + n + " too large for method=" + ms) ;
	else { b[i - 2] = (byte) slot; } }
	else if (oc.name.startsWith("iinc")) Convert.swap2(b, i-2, 1);
	else if (oc.name.startsWith("ldc")) { int ix= (oc.args==1)? b2l(b[i-1]) : n; if (ix<=0) M.error("No Constant Pool entry for constant="+ix);
	// The pool index is replaced by the constant's word slot, and the opcode by its _quick
	// variant. bcq is null if no _quick entry is defined.
	vprint(" ("+Convert.l2x(Convert.o2l(jcp[ix].value))+")"); b[i-1]=(byte)jcp[ix].slot; b[rs]= bcq.bc; }
	else if (oc.name.endsWith("load") || oc.name.endsWith("store")) { int ix= b2l(b[i-1]); if (ix> 63) {
	System.out.println(" ERR: load/store offset "+ix+" out of range"); } }
	else if (oc.name.startsWith("get") || oc.name.startsWith("put")) { d=(Data)jcp[n].value; Data e=(Data)jcp[d.getI(1)].value;
	String ct=getC(((Data)jcp[d.getI(0)].value).toL()); String fs=getC(e.getI(0)), ftype=getC(e.getI(1));
	String foname=ct.substring(ct.lastIndexOf("/")+1)+"."+fs;
	// Each case sets the opcode byte bo and two operand bytes, b3 and b4.
	boolean isGet=oc.name.startsWith("get"); byte bo= bcq.bc, b3=0,b4=0;
	if (oc.name.indexOf("static")>0) { // special statics map to direct I/O and memory access
	// A special static turns the opcode into -2 for get or -1 for put, with b3 selecting the unit.
	// mdata requires that the last maddr access came with no instance-field access after it, since
	// an instance-field access resets memMode.
	int xsc=isGet?-2:-1; int s=specialStatic(fs); if (s>0) { if (fs.equals("ioadr"))  { bo=(byte)xsc; b3=2; }
	if (fs.equals("saddr"))  { bo=(byte)xsc;  b3=2; } if (fs.equals("sdata"))  { bo=(byte)xsc; b3=isGet?(byte)8:4; }
	if (fs.equals("ioctl"))  { bo=(byte)xsc; b3=16; } if (fs.equals("maddr"))  { bo=(byte)xsc; b3=32; memMode=1; }
	if (fs.equals("mdata"))  { bo=(byte)xsc; b3=isGet?(byte)0x80:(byte)0x40; if (memMode!=1) M.error("Cannot mix maddr access modes. Check mdata = class.field combo."); }
	// A plain static puts its constant-area slot into b3, which must stay below 256.
	vprint(" (" + ftype + " " + foname + ")"); } else { int m = refTab.getL(fs); if (m > 0) b3 = (byte) m;
	else M.warning("No Constant Pool entry for static field=" + fs);
	if (m > 255) M.error("Too many static variables=" + m + ". Max=256."); vprint(" ("+ftype+" "+foname+" off="+b3+")"); }
	} else { b3=isGet?(byte)0xa0:(byte)0x61; if (foTab.get(foname.toUpperCase())==null) M.warning("Field="+foname+" not defined in jvmfields"); int k=foTab.getL(foname.toUpperCase()); vprint(" ("+ftype+" "+foname+" off="+k+")"); b4=(byte)((k>=128)?k-256:k); memMode=0; } // field offset is sign extended
	b[i-3]=bo; b[i-2]=b3; b[i-1]=b4;
	}
	else if (oc.name.startsWith("tableswitch")) { while(((i-start)&3)!=0) i++;
	Convert.swap4(b, i, 3); int dflt=Convert.unpackL(b, i); i+=4; int lo=Convert.unpackL(b, i); i+=4; int hi=Convert.unpackL(b, i); i+=4;
	// Header bytes after the opcode are zeroed and replaced by lo-1, the entry count and a 16-bit
	// pointer to the default entry; i then steps back to that entry. For example, lo=3 and hi=5
	// give bytes 2, 3 and four rewritten words.
	int num=hi-lo+1; Convert.swap4(b, i, num); for(int j=rs+1;j<i;j++) b[j]=0; b[rs+1]=(byte)(lo-1); b[rs+2]=(byte)num; Convert.packI(b, rs+3, (short)(i-4)); i-=4; //map switch here
	vprint(" ("+dflt+","+lo+","+hi+")"); if (lo<0 || lo>127) M.warning("Table switch low index="+lo+" out of range (0<=N<128)"); if (hi<0 || hi>127) M.warning("Table switch high index="+hi+" out of range (0<=N<128)");
	// Entry -1 is the default; each target becomes the absolute position rs+k.
	for(int j=-1;j<num;j++) { int k=(j<0)?dflt:Convert.unpackL(b, i); int l=rs+k; vprint("\n      "+(i-start)+"  "+j+": "+k+" (line="+Convert.l2x(l)+" @ "+Convert.l2x(i)); Convert.packL(b, i, l); i+=4; }
	}
	else if (oc.name.startsWith("lookupswitch")) { while(((i-start)&3)!=0) i++;
	Convert.swap4(b, i, 2); int dflt=Convert.unpackL(b, i); i+=4; int num=Convert.unpackL(b, i); i+=4; vprint(" ("+dflt+","+num+")");
	Convert.swap4(b, i, num*2); for(int j=0;j<num;j++) { int key=Convert.unpackL(b, i); int l=Convert.unpackL(b, i+4);
	vprint("\n      "+(i-start)+"  "+key+": "+l+" (line="+(off+l)+")"); i+=8; }
	}
	if (v2) vprintln(""); } }

	/**
	 * A nonzero group means getField gives the name no slot and getCode maps its access directly.
	 */
	private int specialStatic(String s) {
	if (s.equals("saddr") || s.equals("sdata")) return 1;
	if (s.equals("ioadr") || s.equals("ioctl")) return 2;
	if (s.equals("maddr") || s.equals("mdata")) return 3; return 0; }

	/**
	 * Unsigned byte value: -56 gives 200.
	 */
	private int b2l(byte b) { int i=b; if (i<0) i+=256; return i; }

	//-------------------------------------------------------------------------- OpCode Inner Class
	private class OpCode { int code,args,inst1,inst2; boolean niy; String name;
	byte bc;
	public OpCode(String line) {
		Parser st = new Parser(line, true, false);
		code = Convert.s2l(st.get(1)) & 0xff;
		args=Convert.s2l(st.get(3)); name=st.get(4); inst1=parse(st.get(5)); inst2=parse(st.get(6));
		niy=st.get(5).length()+st.get(6).length()==0; //treat missing as not implemented
		// A _quick entry copies its base's words; the copied bc is then replaced by the quick
		// opcode's own byte.
		if (name.endsWith("_quick")) {
			OpCode oc = (OpCode) bcTab.get(name.substring(0, name.length() - 6));
			if (oc != null) { inst1=oc.inst1; inst2=oc.inst2; bc=oc.bc; } }
		bc=(byte)(code>=128?code-256:code);
		if (joc[code]!=null) M.error("Overwriting "+joc[code]+" with "+this); joc[code]=this; bcTab.put(name,this); }
	@Override
	public String toString() { return "OpCode="+code+" Name="+name+" Args="+args+" Inst="+Convert.l2x(inst1)+""; }

	/**
	 * Builds a 32-bit microinstruction word from "|"-separated keywords, each optionally followed
	 * by one separator character and a value.
	 */
	private int parse(String s) {int c=0, i, k;
	if (s==null) return 0; s="|"+s+"|";
	if (  (i=find(s,"PSET",0))>0) c|=1;
	if (  (i=find(s,"SELX",0))>0) c|=2;
	if (  (i=find(s,"DUAL",0))>0) c|=4;
	if (  (i=find(s,"HOLD",0))>0) c|=8;
	if (  (i=find(s,"MINV",0))>0) c|=0x10;
	if (  (i=find(s,"MRET",0))>0) c|=0x20;
	if (  (i=find(s,"TBSW",0))>0) c|=0x40;
	// FRMAX is tested before FRMA because "|FRMA" also matches "|FRMAX". With none of FRMAX, FRMA
	// or STKA present, STKA's default of 1 still applies and gives ((-1)&15)<<8 = 0xF00.
	if (  (i=find(s,"FRMAX",0))>0) c|=0x700; else if ((k=find(s,"FRMA",9))!=9) c|=(k&15)<<8; else if ((k=find(s,"STKA",1))!=0) c|=((-k)&15)<<8;
	// The same scheme for bits 12-15, with STKB defaulting to 3, so an absent STKB gives
	// ((-3)&15)<<12 = 0xD000.
	if (  (i=find(s,"FRMBX",0))>0) c|=0x7000; else if ((k=find(s,"FRMB",9))!=9) c|=(k&15)<<12; else if ((k=find(s,"STKB",3))!=0) c|=((-k)&15)<<12;
	// A bare STKI has value 1, setting bit 16 plus 0x1c0080.
	if ((k=find(s,"STKI",0))!=0) c|=(k&3)<<16; if ((k=find(s,"STKI",0))==1) c|=0x1c0080; 
	if ((k=find(s,"STKU",0))==1) c|=0x10000;
	if ((k=find(s,"STKD",0))!=0) c|=((-k)&3)<<16; if ((k=find(s,"STKD",0))==1) c|=0xc0000;
	if ((k=find(s,"WSTKA",0))>0) c|=0x40000;
	if ((k=find(s,"WSTKB",0))>0) c|=0x80000;
	if ((k=find(s,"WRAMA",0))>0) c|=0x100000;
	if ((k=find(s,"WRAMB",0))>0) c|=0x200000;
	if ((k=find(s,"WRAMC",0))>0) c|=0x400000;
	if ((k=find(s,"ALT",0))>0) c|=0x800000;
	if ((k=find(s,"SELB","RAMB,STKA"))==1) c|=0x80;
	// The position of the value in the list, as returned by Parser.find, fills bits 24 onward;
	// OPTS, COND and CVT all write bits 28 onward.
	if ((k=find(s,"SELA","RAMA,RAMB,RAMC,RAMX,STKB,PUSH,RSHF,LSHF,TBD,AND,ROR,XOR,NEG,SUB,ADD,MUL"))>=0) c|=k<<24;
	if ((k=find(s,"OPTS",0))>0) c|=k<<28;
	if ((k=find(s,"COND","H,L,EQ,EQZ,LT,LTZ,GT,GTZ,NH,NL,NE,NEZ,GE,GEZ,LE,LEZ"))>=0) c|=k<<28;
	if ((k=find(s,"CVT","I2L,I2F,I2D,L2I,L2F,L2D,F2I,F2L,F2D,D2I,D2L,D2F,I2B,I2C,I2S"))>=0) c|=k<<28;
	return c; }
	
	/**
	 * Returns def when the keyword is absent, 1 when it has no value, and otherwise its numeric
	 * value.
	 */
	private int find(String s, String t, int def) {String f="|"+t; int len=f.length();
	int i=s.indexOf(f); if (i<0) return def; int j=s.indexOf("|", i+1); if (i+len+1>=j) return 1;
	return Convert.s2l(s.substring(i+len+1, j)); }
	
	/**
	 * Returns -1 when the keyword is absent or has no value, and otherwise the value's position in
	 * the comma list m.
	 */
	private int find(String s, String t, String m) {String f="|"+t; int len=f.length();
	int i=s.indexOf(f); if (i<0) return -1; int j=s.indexOf("|", i+1); if (i+len+1==j) return -1;
	return Parser.find(m, s.substring(i+len+1, j), 0, -1);  }
	} //--------------------------------------------------------------------- OpCode
	
	//--------------------------------------------------------------------- Run Core
	private int runjvmcore() { DataFile df=MA.getDataFile("JLF", "1000", "SI", 0); df.open(1);
	Data d=df.getDataBuffer((int)df.getSize());	df.read(d); df.close();
	int flags=MA.getL("/FLAGS");
	core=Core.forName("JVM", MA); core.set("FLAGS", flags); core.set("CODE", d); core.open();
	testop(1, "+", 456, 123, 579);
	testop(2, "-", 456, 123, 333);
	testop(3, "*", 456, 123, 56088); testop(4, "/", 456*100, 123, 370);
	testop(5, "<<", 0xa5a5,  4, 0xa5a50);  testop(6, ">>",  0xa5a5, 4, 0xa5a);
	testop(7, "&",  0xa5a5, 0xF0F0F000, 0xA000);  testop(8, "|", 0xa5a5, 0xF0F0F000, 0xF0F0F5A5);
	testop(9, "^",  0xa5a5, 0xF0F0F000, 0xF0F055A5);
	testop(10, "++", 123, 456, 579); testop(11, "LS+", 123, 234, 357);
	// Opcodes 100 and 512 are expected to give 999.
	testop(100, "?", 456, 123, 999); testop(512, "?", 456, 123, 999);
	if (MA.getState("/IO")) {
		testop(12, "IOr", 0x40,256, 64);  testop(12, "IOr", 0x20,256+64, 32);  testop(12, "IOr", 0x10,256+128, 16);  testop(12, "IOr", 0x4,256+192, 4);
		testop(13, "IOw", 0x40,256, 64);  testop(13, "IOw", 0x20,256+64, 32);  testop(13, "IOw", 0x10,256+128, 16);  testop(13, "IOw", 0x4,256+192, 4);
	}
	core.close(); return 9;
	}
	
	/**
	 * The operands must be set before OPCODE. The loop waits until the core clears OPCODE to zero
	 * or below, and then reads the result from DATA3.
	 */
	private void testop(int op, String s, int x, int y, int z) { core.set("DATA1", x);
	core.set("DATA2", y); core.set("OPCODE", op); while (core.getL("OPCODE")>0); int r=core.getL("DATA3");
	// Ops 5 to 9 are bit operations, so they are printed in hex.
	boolean h=op>=5 && op<=9;
	if (h) MT.write("Op "+op+" :  "+Convert.l2x(x)+" "+s+" "+Convert.l2x(y)+" = "+Convert.l2x(r)); else MT.write("Op "+op+" :  "+x+" "+s+" "+y+" = "+r);
	if (r==z) MT.writeln("") ;  else { if (h) MT.writeln("   expect="+Convert.l2x(z)); else MT.writeln("   expect="+z); }
	}
}
