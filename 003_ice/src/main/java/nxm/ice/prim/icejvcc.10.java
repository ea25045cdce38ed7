package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

public class icejvcc extends Primitive implements AsciiMap {

KeyVector tig;
KeyVector tg;
KeyVector tgp;
KeyVector tgm;
KeyVector tsc;
KeyVector tv;
KeyVector tl;
KeyVector tm;
KeyVector tp;
KeyVector tpt;
String cfname = null;
int indent;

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
String doPack(Tokens ltc, int begin, int end, char opt, boolean long64) {
  if(opt=='V') return "{"+ltc.get(begin,end)+"}";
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

String format(String s, char opt) {
   return format(new Tokens(s),opt);
}

String format(Tokens l, char opt) {
  int btabs = indent;
  int nd = 0;
  int np = 0;
  int as = 0;
  int cs = 0;
  int pac = 0;
  int lpack = -1;
  boolean pflag = false;
  // Works on a copy so the caller's tokens stay unchanged; indent persists across calls and tracks
  // brace depth.
  l = l.copyOf();
  if(opt=='J' && l.eqs(0,"vprint")) {l.rep(0,"if((this.halo.vbpr&1)!=0)System.out.printf"); pflag=true;}
  if(opt=='C' && l.eqs(0,"vprint")) {l.rep(0,"if(plan->halo.vbpr&1)printf"); pflag=true;}
  if(opt=='J' && l.eqs(0,"dprint")) {l.rep(0,"if((this.halo.vbpr&2)!=0)System.out.printf"); pflag=true;}
  if(opt=='C' && l.eqs(0,"dprint")) {l.rep(0,"if(plan->halo.vbpr&2)printf"); pflag=true;}
  
  for(int i=0;i<l.len();i++) { String s; String dcla = "none";
    boolean b1 = l.eqs(i,"print");
    boolean b2 = l.eqs(i,"sprint");
    if(opt=='J' && b1) l.rep(i, "System.out.printf");
    if(opt=='C' && b1) l.rep(i, "printf");
    if(opt=='J' && b2) l.rep(i, "String.format");
    if(opt=='C' && b2) l.rep(i, "String_format");
    if(b1 || b2) pflag=true;
    s = l.get(i);
    if(isAlpha(s) && s.indexOf('.')<0) dcla = getVar(s);
    if(l.eqs(i, "{")) {  indent++; if(opt=='V') l.rep(i, indent==1? ";": "begin");};
    if(l.eqs(i, "}")) {  indent--; if(opt=='V') l.rep(i, indent==0? "endmodule": "end");};
    if(l.eqs(i, "pack")) pac = i;
    if(l.eqs(i, "[")) as = i;
    if(l.eqs(i, "]")) cs = i;
    if(l.eqs(i, ":")) np = i;
    if(l.eqs(i, "?")) nd = i;
    // bit select on an integer variable becomes getBit/setBit calls
    if(opt!='V' && as>0 && nd<as && i==cs && pac==0 ) {
        String var = l.get(as-1);
        String ty = getVar(var);
        if(ty!=null && !ty.equals("null") && !ty.endsWith("[]") && !ty.endsWith("*")) { // some generated non-array
          if(ty.toLowerCase().indexOf("int")<0) System.out.println("Attempting bit select of non-integer var="+var+" type="+ty+" in "+l);
          else if(i<l.len() && l.eqs(i+1, "=")) {
            if(np>as) { l.rep(cs,","); l.rep(np,","); l.rep(as,","); l.prec(as-1, l.get(as-1)+"=setBits("); l.pre(l.len()-1,")"); l.del(i+1);}
            else {l.rep(as,","); l.rep(cs,","); l.prec(as-1, l.get(as-1)+"=setBit("); l.pre(l.len()-1,")"); l.del(i+1);}
          } else {
            if(np>as) { l.rep(cs,")"); l.rep(np,","); l.rep(as,","); l.prec(as-1, "getBits("); }
            else {l.rep(cs,")"); l.rep(as,","); l.prec(as-1, "getBit(");}
          }
        }
        // Clears the bracket positions so the next select on the same line is detected afresh.
        nd = np = cs = as = 0;
     }
    if(l.eqs(i,"T") && opt!='V') l.rep(i,opt=='J'?"true" : "1");
    if(l.eqs(i,"F") && opt!='V') l.rep(i,opt=='J'?"false" : "0");
    if(l.eqs(i,"packed")) {
      lpack = i;
    }
    // Literal cast arguments become fixed point: d-casts scale by 2^32 into 64 bits, f-casts by
    // 2^16 into 32 bits, i-casts unscaled; d2f(1.5) gives 0x0000000180000000 and f2i(1.5) gives
    // 0x00018000.
    if(opt=='V' && isSub(s,",i2f,d2f,d2i,f2i,f2d,i2d,l2d,")) {
      String arg = l.get(i+2); // argument of cast function
      if (!isAlpha(arg)) {
        if(s.charAt(0)=='d') l.rep(i+2, String.format("0x%016x",(long)(4294967296.0*Convert.s2d(arg)))); else
        if(s.charAt(0)=='f') l.rep(i+2, String.format("0x%08x",(int)(65536.0*Convert.s2d(arg)))); else
        if(s.charAt(0)=='i') l.rep(i+2, String.format("0x%08x",(int)(1.0*Convert.s2d(arg))));
      }
    }
    if(opt=='V' && isDigit(s) ) {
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
    String acs = opt=='C'? "->" : ".";
    if(opt=='V') {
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
    if(pflag && t.indexOf("%")>=0 && opt!='C')
      t = t.replaceAll("lx","x").replaceAll("ld", "d");
      if(pflag && opt!='V') t = t.replaceAll("c_cnt","0");
      if(opt=='V' && (t.startsWith("0x") || t.startsWith("0X"))) t = (t.length()-2)*4 + "'h" + t.substring(2);
   
    int lr = res.length()==0?32:res.charAt(i==0? res.length()-1: res.length()-1);
    int tf = t.length()==0?32:t.charAt(0);
    // A space goes between tokens except inside brackets, after '(' or '[', and before , ) ] [ or
    // ;.
    if (lb<=0 && lr!=32 && lr!='(' && lr!='[' && tf!=',' && tf!=')' && tf!=']' && tf!='[' && tf!=';') res = res+" ";
    if(t.equals("]")) lb--;
    if((t.equals("pack")||t.equals("lpack")) && l.get(i+1).equals("(")) { int re = l.findClosing(i+1);
      t = doPack(l,i+2,re,opt,t.equals("lpack"));
      i = re;
    }
    res=res+t;
   }
  if(opt=='C') res = res.replace(" . ", ".");
  if(opt=='C') res = res.replace(" -> ", "->");
  if(opt=='V') res = res.replace(" . ", ".");
  if(opt=='V')res = res.replace("NL1","\n ");
  if(opt=='V')res = res.replace("NL4","\n    ");
  if(opt=='V')res = res.replace("gint","genvar");
  return res;
}

String fsubsV(String s) {
 return s.replace("null", "0").replace("ulog", "logic ").replace("slog", "logic signed ").replace("flog", "logic signed ").replace("dlog", "logic signed ");
}

String cName = null;

Table TcvtKey =  new Table(2,64);
boolean isRefCnt;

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

String svars = ",,";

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
}

}
