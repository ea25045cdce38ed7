/*
 * Builds a memory image for a hardware Java machine from a compiled class and its superclasses,
 * and writes it as a load file of byte pairs. open reads an opcode list into OpCode objects and
 * writes their instruction words to a parameter file, then calls jcf2m on the named class. jcf2m
 * parses the class file, puts numeric constants and method descriptor words into a slot area of
 * dbuf, appends each method's bytecode after it, loads the superclass recursively, and then
 * getCode rewrites operands into slot numbers, absolute targets and field commands. With /CORE
 * set, runjvmcore instead feeds an existing load file to a core and checks arithmetic results.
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

/**
* JVM - Java Virtual Machine Load Module                                 <br>
*                                                                        <br>
* icejvm constructs a program memory image by reading one or more Java   <br>
* Byte Code class files (the class and its superclasses).                <br>
*                                                                        <br>
*/
public class icejvm extends Primitive {
   /**
    * refTab maps method and static field names to slot numbers, lnTab maps code offsets (as
    * strings) to listing text, bcTab maps opcode names to OpCode entries, and foTab gives instance
    * field offsets keyed by upper-case "Class.field".
    */
   Table refTab,lnTab,bcTab,foTab;
   /**
    * Entries are indexed from 1 as in the class file; the array is replaced for each class loaded.
    */
   ConstantPool jcp[];  // JavaClass Constant Pool
   OpCode joc[];
   /**
    * Byte order flag passed to every Convert.unpack call that reads the class file.
    */
   byte endian='I';
   int classPtr=0;
   /**
    * Set to 1 by a maddr static access and reset to 0 by any instance field access; an mdata
    * access found while it is not 1 is an error.
    */
   int memMode=0;
   /**
    * cSlots starts at 1 because the word at slot 0 holds the class header written at the end of
    * jcf2m; each slot is 4 bytes at codeBase+slot*4.
    */
   int cSlots=1,vSlots=0;
   /**
    * Slot of the Methodref named "run", placed as the operand of the header's invokestatic.
    */
   int rSlot=0;
   int codeBase;
   int cpLen,codeLen,maxBytes,maxPool;
   /**
    * dbuf holds the image bytes and mbuf a flag per byte (1 for a translated opcode, 4 added for a
    * pseudo call); tbuf[1] is the flag written with each boot byte.
    */
   byte dbuf[],mbuf[],tbuf[];
   boolean showInfo,showDetail,pre,boot;
   Core core;

// Access Mask constants
   private static final int A_PUBLIC    =0x0001;
   private static final int A_PRIVATE   =0x0002;
   private static final int A_PROTECTED =0x0004;
   private static final int A_STATIC    =0x0008;
   private static final int A_FINAL     =0x0010;
   private static final int A_VOLATILE  =0x0020;
   private static final int A_TRANSIENT =0x0040;
   private static final int A_NATIVE    =0x0080;

   private int methodStack, methodLocals, methodLength;

   /**
    * Runs the steps in a fixed order: opcode table first, because getCode needs joc and bcTab,
    * then the class load, then the output file.
    */
   public int open() {
      pre=MA.getState("/PRE");
      boot=MA.getState("/BOOT");
      int v=MA.getL("/VERBOSE");
      showInfo=(v>=1);
      showDetail=(v>=2);
      if(MA.isPresent("/CORE")) return runjvmcore();

      foTab=Convert.o2t("nxm.ice.dat.jvmfields.tbl",M);

// Read table of JVM Opcodes
      TextFile lst=new TextFile(M,"nxm.ice.dat.jvmcodes.lst"); 
      lst.open(1);
      bcTab=new Table(); joc=new OpCode[256]; String line;
      while((line=lst.readProper())!=null) new OpCode(line);
      lst.close();

      // 512 longs: entry c holds inst1 of opcode c and entry 0x100|c its inst2.
      DataFile bf=new DataFile(M,"nxm.ice.dat.jvmcodes.prm","1000","SL",0); bf.open(2);
      Data bfd=bf.getDataBuffer(512);
      for(int i=0;i<256;i++) if(joc[i]!=null) {
         // Unreachable for valid table codes, since the constructor masks code with 0xff.
         if(joc[i].code<0 || joc[i].code>255) M.error("Bad Byte Code definition: "+joc[i]);
         int c=joc[i].code&0xff;
         bfd.setL(0    |c,joc[i].inst1);
         bfd.setL(0x100|c,joc[i].inst2);
      }
      bf.write(bfd); bf.close();

      // dbuf and mbuf share this size, and code growth past it is reported as an error in
      // getMethod and getAttribute.
      maxBytes=MA.getL("/MAXCODE",16384);
      dbuf=new byte[maxBytes];
      mbuf=new byte[maxBytes];
      tbuf=new byte[2];
      tbuf[1]=2;
      tbuf[0]=0;

      classPtr=0; codeBase=classPtr;
      lnTab=new Table();
      refTab=new Table();
      maxPool=MA.getL("/MAXPOOL",1024);

      // Fills dbuf and mbuf and leaves codeLen as the image length.
      jcf2m(MA.getCS("JCF"));

// Write program code to JLF (Java Load File)
      DataFile df=MA.getDataFile("JLF","1000","SI",0 , codeLen , null);
      df.setComment("ICE JVM Load File");
	   df.keywords.put("CODELEN",new Data(codeLen));
      df.setExt("prm");
      df.open(2);

// Boot up Load - 2K of the opcode table, each byte flagged with 2
      if(boot) for(int i=0;i<2048;i++) { df.write(bfd.buf,i,1); df.write(tbuf,1,1); }

      // Each image byte is followed by its mbuf flag, so the file holds two bytes per image byte.
      for(int i=0;i<codeLen;i++) { df.write(dbuf,i,1); df.write(mbuf,i,1); }
      df.close();
      return 9;
   }
   private void print(String s)   { if(showInfo)    System.out.print(s); }
   private void println(String s) { if(showInfo)    System.out.println(s); }
   private void vprint(String s)  { if(showDetail)  System.out.print(s); }
   private void vprintln(String s){ if(showDetail)  System.out.println(s); }

// Java Class File to memory image
   private void jcf2m(String jcf) {
      println("Open classfile="+jcf);
      BaseFile bf=new BaseFile(M,jcf);
      bf.setExt("class");
      bf.open(1);
      int bytes=(int)bf.getSize();
      // The 16 extra bytes leave room for reads just past the end of the data.
      byte buf[]=new byte[bytes+16];
      bf.read(buf,0,bytes);
      bf.close();
      jcp=new ConstantPool[maxPool];
      int i=0,j=0,k=0;
      int magic=Convert.unpackL(buf,i,endian);   i=i+4;
      short minor=Convert.unpackI(buf,i,endian); i=i+2;
      short major=Convert.unpackI(buf,i,endian); i=i+2;
      println("Magic="+Convert.l2x(magic)+" Minor="+minor+" Major="+major);
      short cpcnt=Convert.unpackI(buf,i,endian); i=i+2;
      println("Constant Count="+cpcnt);
      // Long and Double entries take two slots, as in the class file format, so the index steps by
      // slots. Parsing and slot assignment are separate passes because setConstant follows indexes
      // that may point to later entries.
      for(j=1;j<cpcnt;j+=jcp[j].slots) i=getConstant(j,buf,i);
      for(j=1;j<cpcnt;j+=jcp[j].slots) setConstant(j);
      short access=Convert.unpackI(buf,i,endian); i=i+2;
      short cthis=Convert.unpackI(buf,i,endian);  i=i+2;
      short csuper=Convert.unpackI(buf,i,endian); i=i+2;
      // A Class entry holds the index of its Utf8 name, so the name is two lookups away.
      String cnthis=getC(getI(cthis)),cnsuper=getC(getI(csuper));
      println("Access="+getAcc(access)+" this="+cnthis+" super="+cnsuper);
      short ifcnt=Convert.unpackI(buf,i,endian); i=i+2;
      println("Interfaces count="+ifcnt);
      // Each interface entry is a bare 2-byte index and is skipped.
      for(j=0;j<ifcnt;j++) i=getInterface(j,buf,i);
      short fcnt=Convert.unpackI(buf,i,endian); i=i+2;
      println("Field count="+fcnt);
      for(j=0;j<fcnt;j++) i=getField(j,buf,i);
      // Code for this class starts right after the slot area; cSlots*4 is a multiple of 4, so code
      // starts aligned.
      codeLen=codeBase+cSlots*4;
// Load the superclass chain, keeping this class's constant pool
      if(!cnsuper.equals("java/lang/Object")) {
         String sname=StringUtil.replaceAll(cnsuper,"/",".");
         // The recursive call overwrites jcp, so this class's pool is saved and restored before
         // its methods, which index it.
         ConstantPool jcpi[]=jcp;
         jcf2m(sname);
         jcp=jcpi;
      }
      // Start of this class's code, after any code that superclass loads appended.
      cpLen=codeLen;
      short mcnt=Convert.unpackI(buf,i,endian); i=i+2;
      println("Method count="+mcnt);
      for(j=0;j<mcnt;j++) i=getMethod(j,buf,i);
      short acnt=Convert.unpackI(buf,i,endian); i=i+2;
      println("Attributes count="+acnt);
      for(j=0;j<acnt;j++) i=getAttribute(j,buf,i,false);
      if(i!=bytes) println("Extra bytes="+(bytes-i));
      println("Total Load cSlots="+cSlots+" vSlots="+vSlots+" bytes="+codeLen);
// Clear the class header and place an invokestatic of run() in it
      for(k=0;k<classPtr+4;k++) { dbuf[k]=0; mbuf[k]=0; }
      k=classPtr+1;
      mbuf[k]=1;
      dbuf[k]=(byte)0xb8;
      dbuf[k+1]=(byte)rSlot;
      if(showDetail) refTab.dump();
      // With /PRE the bytecode is left as copied from the class file; otherwise only this class's
      // code range is translated.
      if(!pre) getCode(dbuf,cpLen,codeLen-cpLen,mbuf);
      println("Close classfile="+jcf);
   }

// JavaClassFile DeCoder
   private class ConstantPool {
      byte tag;
      int len,size,slot=0,slots=1,offset;
      String type;
      Object value;
      String name;
      public ConstantPool(byte buf[],int i) {
         int itop=i;
         tag=buf[i++];
         switch(tag) {
            case 1:  type="Utf8  "; len=Convert.unpackI(buf,i,endian);i+=2;
                     value=new String(buf,i,len); break;
            case 3:  type="Int   "; len=4; value=Data.fromBuffer(buf,endian,i,1,"SL"); break;
            case 4:  type="Float "; len=4; value=Data.fromBuffer(buf,endian,i,1,"SF"); break;
            case 5:  type="Long  "; len=8; value=Data.fromBuffer(buf,endian,i,1,"SX"); slots=2; break;
            case 6:  type="Double"; len=8; value=Data.fromBuffer(buf,endian,i,1,"SD"); slots=2; break;
            case 7:  type="Class "; len=2; value=Data.fromBuffer(buf,endian,i,1,"SI"); break;
            case 8:  type="String"; len=2; value=Data.fromBuffer(buf,endian,i,1,"SI"); break;
            case 9:  type="Field "; len=4; value=Data.fromBuffer(buf,endian,i,2,"SI"); break;
            case 10: type="Method"; len=4; value=Data.fromBuffer(buf,endian,i,2,"SI"); break;
            case 11: type="InterF"; len=4; value=Data.fromBuffer(buf,endian,i,2,"SI"); break;
            case 12: type="NaType"; len=4; value=Data.fromBuffer(buf,endian,i,2,"SI"); break;
            default: System.out.println("Unknown tag="+tag);
                     len=-1; break;
         }
         // Unknown tags set len to -1, so size is one byte short of the bytes read.
         size=i+len-itop;
      }
      /**
       * For two-value entries index 0 is the class or name index and index 1 the NameAndType or
       * type index.
       */
      public int getI(int index) { return ((Data)value).getI(index); } 
      public String getS()   { return value.toString(); } 
      public String toString() {
         String s=" type="+type+" value="+value;
         if(name!=null) s=s+" name="+name;
         if(slot!=0)    s=s+" slot="+slot;
         return s;
      }
   } 

   private int getConstant(int id,byte buf[],int i) {
      ConstantPool cp=new ConstantPool(buf,i);
      jcp[id]=cp;
      return i+cp.size;
   }
   /**
    * Numeric constants get their bytes copied into slots; Methodrefs get a slot and a refTab entry
    * under the bare method name, and Fieldrefs only get a readable name.
    */
   private void setConstant(int id) {
      ConstantPool cp=jcp[id];
      switch(cp.tag) {
         case 3: case 4: case 5: case 6:
            cp.slot=cSlots; cSlots=cSlots+cp.slots;
            int len=cp.slots*4;
            // Example: with cSlots=1, a first Int gets slot 1 at offset 4; a following Long gets
            // slot 2, 8 bytes at offset 8, and cSlots becomes 4.
            cp.offset=codeBase+cp.slot*4;
            System.arraycopy(((Data)cp.value).buf,0,dbuf,cp.offset,len);
            break;
         case 9: case 10:
            if(cp.tag==10) cp.slot=cSlots++;
            int cid=cp.getI(0),nid=cp.getI(1);
            int cidn=jcp[cid].getI(0),nidn=jcp[nid].getI(0),nidt=jcp[nid].getI(1);
            String cname=jcp[cidn].getS(),fname=jcp[nidn].getS(),ftype=jcp[nidt].getS();
            cp.name=cname+"."+fname+"<"+ftype+">"; 
            // refTab keys on the simple name only, so a later Methodref with the same name
            // replaces the slot of an earlier one.
            if(cp.tag==10) refTab.put(fname,cp.slot);
            if(cp.tag==10 && fname.equals("run")) rSlot=cp.slot;
            break;
      }
      println("Const#"+id+" "+cp);
   }
   private String getC(int id)  { return jcp[id].value.toString(); }
   private int getI(int id)     { return Convert.o2l(jcp[id].value); }
   
   private int getInterface(int id,byte buf[],int i) { return i+2; }
   private String getAcc(int acc) { // get access mask string
      return Parser.mask2s("Public,Priv,Prot,Static,Final,Volatile,Transient,X,Native",acc);
   }
   /**
    * Reads one field_info record and returns the offset after its attributes.
    */
   private int getField(int id,byte buf[],int i) {
      short access=Convert.unpackI(buf,i,endian); i=i+2;
      short name=Convert.unpackI(buf,i,endian);   i=i+2;
      short descr=Convert.unpackI(buf,i,endian);  i=i+2;
      short attr=Convert.unpackI(buf,i,endian);   i=i+2;
      String fname=getC(name);
      int slot=0;
      String tostr="Field#"+id+" access="+getAcc(access)+" attr="+attr+" desc="+getC(descr)+" name="+fname;
      // 0x08 is the static flag and 0x10 the final flag; only static, non-final fields that
      // specialStatic does not recognize get a slot, and instance fields are just counted in
      // vSlots.
      if((access & 0x08)!=0) {
         if((access & 0x10)==0 && specialStatic(fname)==0) {
            slot=cSlots++; refTab.put(fname,slot);
         }
      } else {
         slot=vSlots++;
      }
      println(tostr+" slot="+slot);
      for(int j=0;j<attr;j++) i=getAttribute(j,buf,i,false);
      return i;
   }
   /**
    * Copies the method's bytecode to codeLen via its attributes and writes a descriptor word into
    * the method's slot.
    */
   private int getMethod(int id,byte buf[],int i) {
      short access=Convert.unpackI(buf,i,endian); i=i+2;
      short name  =Convert.unpackI(buf,i,endian); i=i+2;
      String sname=getC(name);
      short descr =Convert.unpackI(buf,i,endian); i=i+2;
      short attr  =Convert.unpackI(buf,i,endian); i=i+2;
      // cptr is the header address in words, masked to 12 bits; tag is the code start, masked to
      // 14 bits.
      int    cptr =(classPtr>>2)&0xfff,tag=codeLen&0x3fff,nargs=getNArgs(getC(descr));
      int    slot =Convert.o2l(refTab.get(sname));

      if(classPtr>maxBytes) M.error("Class pointer"+classPtr+" exceeded max="+maxBytes);
      if(codeLen>maxBytes)  M.error("Code length="+codeLen+" exceeded max="+maxBytes);

      String tostr="Method#"+id+" access="+getAcc(access)+" attr="+attr+" desc="+getC(descr)+" name="+sname+" slot="+slot;
      // Keyed by the code start so getCode can print the method header at that offset.
      lnTab.put(""+codeLen,tostr);
      // Must run before the gap is computed, because getAttribute sets methodLocals and
      // methodStack.
      for(int j=0;j<attr;j++) i=getAttribute(j,buf,i,true);
      int gap=methodLocals-nargs+1;
      if(nargs>15)  M.error("Too many args="+nargs);
      if(gap>32)    M.error("Too many args+locals="+gap);
      // Buckets the locals beyond the arguments into 2 bits: gap 1 or less gives 0, 2 to 4 gives
      // 1, 5 to 12 gives 2, 13 to 32 gives 3.
      int mgap=(gap>12)?3:(gap>4)?2:(gap>1)?1:0;
      println(tostr+" Args="+nargs+" Locals="+methodLocals+" Stack="+methodStack+" slot="+slot);
// Write method descriptor into constant pool
// Format is 'tag':'gap':'cptr':'args'
      if(slot>0) Convert.packL(dbuf,codeBase+slot*4,(tag<<0)|(mgap<<14)|(cptr<<16)|(nargs<<28));
      while((codeLen&3)!=0) codeLen++;
      return i;
   }
   /**
    * Returns the offset after the attribute's declared length, so anything after the bytecode
    * inside it is skipped.
    */
   private int getAttribute(int id,byte buf[],int i,boolean code) {
      short name=Convert.unpackI(buf,i,endian); i=i+2; 
      int len=Convert.unpackL(buf,i,endian); i=i+4;
      int inext=i+len;
      vprint("Attribute#"+id+" name="+getC(name)+" off="+codeLen+" len="+len);
      // With code set, the attribute is read as a Code attribute: max stack, max locals, then the
      // bytecode appended to dbuf at codeLen.
      if(code) {
         methodStack=Convert.unpackI(buf,i,endian);   i=i+2;
         methodLocals=Convert.unpackI(buf,i,endian);  i=i+2;
         int length=Convert.unpackL(buf,i,endian); i=i+4;
         int itop=i,codeLenX=codeLen+length;
         vprint(" codeLen="+length);
         if(codeLenX>maxBytes) M.error("Too large of code section="+codeLenX+", max="+maxBytes);
         System.arraycopy(buf,itop,dbuf,codeLen,length);
         codeLen=codeLenX;
      }
      vprintln("");
      return inext;
   }
   /**
    * Counts the argument words before ')': long and double take two, any other type (class or
    * array) one. Example: "(ILjava/lang/String;[JD)V" gives 5.
    */
   private int getNArgs(String desc) {
      // The counter restarts at '(' and the loop stops at ')', so the return type is never
      // counted.
      int nargs=0;
      for(int i=0;i<desc.length();i++) { char c=desc.charAt(i);
         if(c==')') break; nargs++;
         if(c=='(') nargs=0;
         // Array dimensions are skipped; an array of a primitive continues the loop, so a long or
         // double array still counts as one word.
         if(c=='[') { while(desc.charAt(i+1)=='[') i++; c=desc.charAt(++i); if(c!='L') continue; }
         if(c=='L') i=desc.indexOf(';',i);
         else if(c=='J' || c=='D') nargs++;
      }
      return nargs;
   }
   /**
    * Both bits must be set; in OpCode.parse these are the MINV (0x10) and ALT (0x00800000) keyword
    * bits.
    */
   private static int PSEUDO=0x00800010;
   /**
    * Translates bytecode in buf from itop for length bytes in place, one instruction per pass; i
    * must land on each opcode, so every case moves i past that opcode's operands.
    */
   private void getCode(byte buf[],int itop,int length,byte mbuf[]) {
      OpCode bclast=null;
      for(int i=itop;i<itop+length;) {
         int opc=(0xff&buf[i]);
         OpCode bc=joc[opc];
         if(bc==null) M.error("Unhandled Java Byte Code = "+opc);
         if(bc.niy) 
               M.warning("Uses unimplemented Java Byte Code "+opc+" = "+bc.name);
         else if(mbuf!=null && !bc.name.equals("nop")) mbuf[i]=1;
         OpCode bcq=(OpCode)bcTab.get(bc.name+"_quick");

// Listing output
         Object lns=lnTab.get(""+i);
         if(lns!=null) vprintln(lns.toString());
         int lni=i,ln=i-itop;
         String pc= Convert.l2x(i).substring(6),
                bcx=Convert.l2x(opc).substring(8);
         vprint(" "+pc+" "+ln+" "+bcx+" "+bc.name);
         // The 16-bit operand is read in class-file order before any swap, so the branch, index
         // and pool cases below use the original value.
         i=i+1; short iarg=Convert.unpackI(buf,i,endian);

         // Swaps operand bytes for the two- and four-byte operand counts in the table.
         if(bc.args==2)  Convert.swap2(buf,i,1);
         if(bc.args==4)  Convert.swap4(buf,i,1);
         if(bc.args>0)   {vprint(" "+Convert.bb2hex(buf,i,bc.args)); i=i+bc.args;}
// *BRANCH*
         if(bc.name.startsWith("goto") || bc.name.startsWith("if")) {
            vprint(" (line="+(ln+iarg)+")");
            // Branch offsets are relative to the opcode, so itop+ln is that opcode's address;
            // example: at 0x120 an offset of 8 becomes the absolute target 0x128.
            Convert.packI(buf,i-2,(short)(itop+ln+iarg));
// *NEW*
         } else if(bc.name.startsWith("new") && !bc.name.equals("newarray")) {
            Data d=(Data)jcp[iarg].value;
            vprint(" ("+getC(d.getI(0))+")");
// *PSEUDO METHOD CALLS*
         } else if((bc.inst1&PSEUDO)==PSEUDO) {
            String mname="_"+bc.name;
            int slot=refTab.getL(mname);
            if(slot==0) M.warning(" (Pseudo Method not found for "+mname+" slot)");
            mbuf[lni]|=4;
            dbuf[lni]=(byte)slot;
// *METHOD CALLS*
         } else if(bc.name.startsWith("invoke") && iarg==0) {
               vprint(" (Method not found at line="+i+")");
         } else if(bc.name.startsWith("invoke")) {
            Data d=(Data)jcp[iarg].value;
            Data nat=(Data)jcp[d.getI(1)].value;
            String mname=getC(nat.getI(0));
            String mtype=getC(nat.getI(1));
            int slot=refTab.getL(mname);
            vprint(" ("+mtype+" "+mname+") S:"+slot);
// Resolve hardware Intrinsics 
            if(mname.equals("getObjectAt") && mtype.equals("(I)Ljava/lang/Object;")) {
               buf[i-1]=0; buf[i-2]=0; buf[i-3]=0; // clear the call bytes
            } else if(slot<=0) {
               M.warning("No Constant Pool entry for method="+mname);
            } else if(iarg>255) {
               M.warning("Method offset="+iarg+" too large for method="+mname);
            } else {
               // The slot goes into the first operand byte; the check above keeps it to one byte.
               buf[i-2]=(byte)slot;
            }
// *IINC*
         } else if(bc.name.startsWith("iinc")) {
            // The swap above reversed iinc's separate index and constant bytes; swapping again
            // restores their order.
            Convert.swap2(buf,i-2,1);
// *LDC*
         } else if(bc.name.startsWith("ldc")) { // ldc* 
            // The pool index is taken from the last operand byte, which becomes the constant's
            // slot while the byte before it is set to the quick opcode.
            int cp=b2l(buf[i-1]);
            if(cp<=0) M.error("No Constant Pool entry for constant="+cp);
            vprint(" ("+Convert.l2x(Convert.o2l(jcp[cp].value))+")");
            buf[i-1]=(byte)jcp[cp].slot;
            buf[i-2]=bcq.bc;
// *LOAD/STORE*
         } else if(bc.name.endsWith("load") || bc.name.endsWith("store")) {
            int off=b2l(buf[i-1]);
            // Only reports local indexes above 63; the bytes are not changed.
            if(off>63) { System.out.println(" ERR: load/store offset "+off+" out of range"); }
// *GET/PUT FIELD/STATIC*
         } else if(bc.name.startsWith("get") || bc.name.startsWith("put")) {
            Data d=(Data)jcp[iarg].value;
            Data nat=(Data)jcp[d.getI(1)].value;
            Data cls=(Data)jcp[d.getI(0)].value;
            String fclas=getC(cls.toL());
            String fname=getC(nat.getI(0));
            String ftype=getC(nat.getI(1));
            int ip=fclas.lastIndexOf("/");
            String foname=fclas.substring(ip+1)+"."+fname;
            boolean get=bc.name.startsWith("get");
            byte xcmd=bcq.bc,xact=0,xoff=0;
            // Static access: recognized names get command -2 (get) or -1 (put) with a fixed
            // action, and other statics use their slot as the action.
            if(bc.name.indexOf("static")>0) { // static
               byte
               xsc=get?(byte)-2:(byte)-1;
               if(specialStatic(fname)>0) {
                  if(fname.equals("ioadr")) { xcmd=xsc; xact=2; }
                  if(fname.equals("saddr")) { xcmd=xsc; xact=2; }
                  if(fname.equals("sdata")) { xcmd=xsc; xact=(get?(byte)(8):(byte)(4)); }
                  if(fname.equals("ioctl")) { xcmd=xsc; xact=16; }
                  if(fname.equals("maddr")) { xcmd=xsc; xact=32; memMode=1; }
                  if(fname.equals("mdata")) { xcmd=xsc; xact=get?(byte)(0x80):(byte)(0x40);  
                     if(memMode!=1) M.error("Cannot mix maddr access modes. Check mdata = class.field combo."); }
                  vprint(" ("+ftype+" "+foname+")");
               } else {
                  int slot=refTab.getL(fname);
                  if(slot>0) xact=(byte)slot;
                  else M.warning("No Constant Pool entry for static field="+fname);
                  if(slot>255) M.error("Too many static variables="+slot+". Max=256.");
                  vprint(" ("+ftype+" "+foname+" off="+xact+")");
               }
            } else {
               xact=get?(byte)(0xa0):(byte)(0x61);
               if(foTab.get(foname.toUpperCase())==null) M.warning("Field="+foname+" not defined in jvmfields");
               int foff=foTab.getL(foname.toUpperCase());
               vprint(" ("+ftype+" "+foname+" off="+foff+")");
               // Offsets of 128 or more are stored as negative bytes; example: 200 becomes -56.
               xoff=(byte)((foff>=128)?foff-256:foff);
               memMode=0;
            }
            buf[i-3]=xcmd; buf[i-2]=xact; buf[i-1]=xoff;
// *XSWITCH*
         } else if(bc.name.startsWith("tableswitch")) {
            while(((i-itop)&3)!=0) i++; // align to 4-bytes
            Convert.swap4(buf,i,3); // swap 3 values
            int vdf=Convert.unpackL(buf,i); i=i+4;
            int vlo=Convert.unpackL(buf,i); i=i+4;
            int vhi=Convert.unpackL(buf,i); i=i+4;
            int vcnt=vhi-vlo+1;
            Convert.swap4(buf,i,vcnt);

// erase default and offsets
            for(int j=lni+1;j<i;j++) buf[j]=0;

// encode data as <lo-1>,<cnt>,<index of default>
            buf[lni+1]=(byte)(vlo-1);
            buf[lni+2]=(byte)vcnt;
            // Stores the address of the old high word, which the loop below refills with the
            // default target so it sits just before the case targets.
            Convert.packI(buf,lni+3,(short)(i-4));
            i=i-4;
            vprint(" ("+vdf+","+vlo+","+vhi+")");
            if(vlo<0 || vlo>127) M.warning("Table switch low index="+vlo+" out of range (0<=N<128)");
            if(vhi<0 || vhi>127) M.warning("Table switch high index="+vhi+" out of range (0<=N<128)");
            // j=-1 writes the default target, then each case; every target becomes lni plus its
            // offset, so offsets turn into absolute addresses.
            for(int j=-1;j<vcnt;j++) {
               int vjo=(j<0)?vdf:Convert.unpackL(buf,i);   
               int vjmp=lni+vjo;
               int vjmpr=vjmp;
               vprint("\n      "+(i-itop)+"  "+j+": "+vjo+" (line="+Convert.l2x(vjmpr)+" @ "+Convert.l2x(i));
               Convert.packL(buf,i,vjmpr); i=i+4;
            }
// *XSWITCH*
         } else if(bc.name.startsWith("lookupswitch")) {
            while(((i-itop)&3)!=0) i++; // align to 4-bytes
            Convert.swap4(buf,i,2); // swap 2 values
            int vdf=Convert.unpackL(buf,i); i=i+4;
            int vnp=Convert.unpackL(buf,i); i=i+4;
            vprint(" ("+vdf+","+vnp+")");
            Convert.swap4(buf,i,vnp*2);
            for(int j=0;j<vnp;j++) {
               int vmv=Convert.unpackL(buf,i);
               int vjo=Convert.unpackL(buf,i+4);
               vprint("\n      "+(i-itop)+"  "+vmv+": "+vjo+" (line="+(ln+vjo)+")");
               i=i+8;
            }
         }
         bclast=bc; 
         if(showDetail) vprintln("");
      }
   }
   /**
    * Nonzero for the names mapped to hardware access; such statics get no slot in getField and get
    * fixed actions in getCode.
    */
   private int specialStatic(String name) {
      if(name.equals("saddr") || name.equals("sdata")) return 1;
      if(name.equals("ioadr") || name.equals("ioctl")) return 2;
      if(name.equals("maddr") || name.equals("mdata")) return 3;
      return 0;
   }
   private int b2l(byte b) {
      int l=(int)b;
      if(l<0) l=l+256;
      return l;
   }
   /**
    * One line of the opcode list: field 1 is the code, field 3 the operand byte count, field 4 the
    * name, fields 5 and 6 the instruction keywords.
    */
   private class OpCode {
   // BYTE  CODE  ARGS  NAME          INSTRUCTION'S
      String name; int code,args,inst1,inst2; boolean niy; byte bc;
      public OpCode(String line) {
         Parser p=new Parser(line,true,false);
         code=Convert.s2l(p.get(1)) & 0xff;
         args=Convert.s2l(p.get(3));
         name=p.get(4);
         inst1=parse(p.get(5));
         inst2=parse(p.get(6));
         // An opcode with neither instruction field is treated as not implemented.
         niy=(p.get(5).length()+p.get(6).length()==0);
         // A _quick opcode takes its instruction words from the base opcode, which must appear
         // earlier in the list to be found.
         if(name.endsWith("_quick")) {
            OpCode baseOp=(OpCode)bcTab.get(name.substring(0,name.length()-6));
            if(baseOp!=null) {
               inst1=baseOp.inst1; inst2=baseOp.inst2;
               bc=baseOp.bc;
            }
         }
         bc=(byte)((code>=128)?code-256:code);
         // Duplicate codes in the list are an error.
         if(joc[code]!=null) M.error("Overwriting "+joc[code]+" with "+this);
         joc[code]=this;
         bcTab.put(name,this);
      }
      public String toString() { 
         return "OpCode="+code+" Name="+name+" Args="+args+" Inst="+Convert.l2x(inst1);
      }
      /**
       * Builds a 32-bit word from '|'-separated keywords: flags in bits 0-6 and 18-23, two 4-bit
       * fields at bits 8 and 12, a 2-bit field at 16, and the SELA index or a 4-bit option at 24
       * and 28.
       */
      private int parse(String s) {
         int inst=0;
	 if(s==null) return 0;
         s="|"+s+"|"; int i;
         // The leading and trailing '|' let every keyword be found as "|KEY" and ended by the next
         // '|'.
         if((i=find(s,"PSET",0))>0)     inst|=0x01;
         if((i=find(s,"SELX",0))>0)     inst|=0x02;
         if((i=find(s,"DUAL",0))>0)     inst|=0x04;
         if((i=find(s,"HOLD",0))>0)     inst|=0x08;
         if((i=find(s,"MINV",0))>0)     inst|=0x10;
         if((i=find(s,"MRET",0))>0)     inst|=0x20;
         if((i=find(s,"TBSW",0))>0)     inst|=0x40;
         // FRMAX is tested first because "|FRMA" also matches it; with neither FRMA nor STKA
         // given, STKA's default 1 puts 0xf at bits 8-11.
         if((i=find(s,"FRMAX",0))>0)    inst|=0x7<<8;
         else if((i=find(s,"FRMA",9))!=9)    inst|=((i&0xf)<<8);
         else if((i=find(s,"STKA",1))!=0)    inst|=((-i& 0xf)<<8);
         // Likewise, with no FRMB or STKB, the default 3 gives (-3&0xf)=13, so bits 12-15 become
         // 0xd.
         if((i=find(s,"FRMBX",0))>0)    inst|=0x7<<12;
         else if((i=find(s,"FRMB",9))!=9)    inst|=((i&0xf)<<12);
         else if((i=find(s,"STKB",3))!=0)    inst|=((-i& 0xf)<<12);
         if((i=find(s,"STKI",0))!=0)    inst|=((i&0x03)<<16);
         if((i=find(s,"STKI",0))==1)    inst|=0x01c00080;  // WSTKA WSTKB WRAMA SELB
         if((i=find(s,"STKU",0))==1)    inst|=0x00010000;  // STKU 
         // A bare STKD gives (-1&3)<<16 plus 0x000c0000, 0x000f0000 in all.
         if((i=find(s,"STKD",0))!=0)    inst|=((-i&0x03)<<16);
         if((i=find(s,"STKD",0))==1)    inst|=0x000c0000;  // WSTKA WSTKB
         if((i=find(s,"WSTKA",0))>0)    inst|=0x00040000;
         if((i=find(s,"WSTKB",0))>0)    inst|=0x00080000;
         if((i=find(s,"WRAMA",0))>0)    inst|=0x00100000;
         if((i=find(s,"WRAMB",0))>0)    inst|=0x00200000;
         if((i=find(s,"WRAMC",0))>0)    inst|=0x00400000;
         if((i=find(s,"ALT",0))>0)      inst|=0x00800000;
         if((i=find(s,"SELB","RAMB,STKA"))==1)          inst|=0x80;
         if((i=find(s,"SELA","RAMA,RAMB,RAMC,RAMX,STKB,PUSH,RSHF,LSHF,"+
                              "TBD,AND,ROR,XOR,NEG,SUB,ADD,MUL"))>=0) inst|=(i<<24);
         if((i=find(s,"OPTS",0))>0)     inst|=(i<<28);
         if((i=find(s,"COND","H,L,EQ,EQZ,LT,LTZ,GT,GTZ,NH,NL,NE,NEZ,GE,GEZ,LE,LEZ"))>=0)
                                 inst|=(i<<28);

         if((i=find(s,"CVT","I2L,I2F,I2D,L2I,L2F,L2D,F2I,F2L,F2D,D2I,D2L,D2F,"+
                                 "I2B,I2C,I2S"))>=0)                              
                                 inst|=(i<<28);

         return inst;
      }
      /**
       * Returns def when the key is absent, 1 when it has no value, or the number after one
       * separator character, such as 3 for "FRMA=3".
       */
      private int find(String s,String key,int def) {
         key="|"+key; int kl=key.length();
         int i=s.indexOf(key); if(i<0) return def;
         int j=s.indexOf("|",i+1);
         if(i+kl+1>=j) return 1;   // SELB|<sep>|
         return Convert.s2l(s.substring(i+kl+1,j));
      }
      /**
       * Returns -1 when the key is absent or has no value, otherwise the position Parser.find
       * gives for the value in the comma list.
       */
      private int find(String s,String key,String list) {
         key="|"+key; int kl=key.length();
         int i=s.indexOf(key); if(i<0) return -1;
         int j=s.indexOf("|",i+1);
         if(i+kl+1==j) return -1;   // SELB|<sep>|
         return Parser.find(list,s.substring(i+kl+1,j),0,-1); 
      }
   }
   /**
    * Loads the JLF image into a core and runs each test operation through it, printing results.
    */
   private int runjvmcore() {
      DataFile df=MA.getDataFile("JLF","1000","SI",0); df.open(1);
      int clen=(int)df.getSize();
      Data dfd=df.getDataBuffer(clen);
      df.read(dfd);
      df.close();

      int flags=MA.getL("/FLAGS");
      core=Core.forName("JVM",MA);
      core.set("FLAGS",flags);
      core.set("CODE",dfd);
      core.open();

      testop( 1,"+",  456,   123,     579);
      testop( 2,"-",  456,   123,     333);
      testop( 3,"*",  456,   123,     56088);
      testop( 4,"/",  45600, 123,     370);
      testop( 5,"<<", 0xa5a5,     4,      0xa5a50);
      testop( 6,">>", 0xa5a5,     4,      0x0a5a);
      testop( 7,"&",  0xa5a5,         0xf0f0f000,     0x0000a000);
      testop( 8,"|",  0xa5a5,         0xf0f0f000,     0xf0f0f5a5);
      testop( 9,"^",  0xa5a5,         0xf0f0f000,     0xf0f055a5);
      testop(10,"++", 123,     456,   579);
      testop(11,"LS+",123,     234,   357);
      testop(100,"?", 456,     123,   999);
      testop(512,"?", 456,     123,   999);

      if(MA.getState("/IO")) {
         testop(12,"IOr",  0x40,    0x100, 0x40);
         testop(12,"IOr",  0x20,    0x140, 0x20);
         testop(12,"IOr",  0x10,    0x180, 0x10);
         testop(12,"IOr",  0x04,    0x1c0, 0x04);
         testop(13,"IOw",  0x40,    0x100, 0x40);
         testop(13,"IOw",  0x20,    0x140, 0x20);
         testop(13,"IOw",  0x10,    0x180, 0x10);
         testop(13,"IOw",  0x04,    0x1c0, 0x04);
      }
      core.close();
      return 9;
   }
   /**
    * Writing OPCODE starts the operation, and a reading of 0 or less ends the wait; there is no
    * timeout.
    */
   private void testop(int opcode,String op,int data1,int data2,int data3) {
      core.set("DATA1",data1);
      core.set("DATA2",data2);
      core.set("OPCODE",opcode);

// Wait for status=DONE
      while(core.getL("OPCODE")>0);

      int data3r=core.getL("DATA3");
      // Shift and logic operations 5 to 9 print in hex; a mismatch adds the expected value to the
      // line.
      boolean hex=opcode>=5 && opcode<=9;
      if(hex) MT.write("Op "+opcode+" :  "+Convert.l2x(data1)+" "+op+" "+Convert.l2x(data2)+" = "+Convert.l2x(data3r));
      else    MT.write("Op "+opcode+" :  "+data1+" "+op+" "+data2+" = "+data3r);
      if(data3r==data3) MT.writeln("");
      else if(hex) MT.writeln("   expect="+Convert.l2x(data3));
      else MT.writeln("   expect="+data3);
   }
}
