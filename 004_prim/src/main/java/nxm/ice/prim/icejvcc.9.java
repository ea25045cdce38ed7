package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap
   {
   KeyVector tc;
   KeyVector tg;
   KeyVector tgs;
   KeyVector tgp;
   KeyVector tgps;
   KeyVector tgm;
   KeyVector tgms;
   KeyVector tgn;
   KeyVector tgns;
   KeyVector tv;
   KeyVector tl;
   KeyVector tps;
   KeyVector tfq;
   KeyVector tfqs;
   KeyVector tim;
                                                      /* Name of file */
   String cfname = null;
   int indent;
   boolean debug;
   Table TcvtKey = new Table(2, 64);
   String svars = ",,";
   boolean isCore;
   boolean isComponent;
   boolean isTypeDef;
   boolean isRefCnt;
   String cName = null;
   String cType = "Class";
   String acName;

   /**
    * Verilog keeps the list as a {} concatenation. Other languages nest calls starting from "0". A
    * bit-range entry "name [ hi : lo ] ," spans 7 tokens, and any other entry spans 2 (name and
    * comma).
    */
   String doPack(Tokens t, int i1, int i2, char lang)
      {
      if(lang == 'V')
         return "{" +t.get(i1, i2) + "}";
      String s="0";
      int i=i1;
      while(i < i2)
         {
         String name =t.get(i);
         if(t.eqs(i+1,"["))
            {
            s= "getPBS("+s+","+name+","+t.get(i+2)+","+t.get(i+4)+")";
            i+=7;
            continue;
            }
         if(name.equals("true") || name.equals("false"))
            {
            s= "getPBBS("+s+","+name+")";
            i+=2;
            continue;
            }
         if(name.equals("0") || name.equals("1"))
            {
            s= "getPBBS("+s+","+name+")";
            i+=2;
            continue;
            }
         String typ =getVar(name);
         String typv =typeDef(typ).v;
         // The width passed to getPABS comes from the Verilog form of the variable's type.
         String sz = sizeOf(typv);
         int len = Convert.s2l(sz);
         if(typ.equals("boolean"))
            s= "getPBBS("+s+","+name+")";
         else
            s= "getPABS("+s+","+name+","+len+")";
         i+=2;
         }
	  return s;
      }

   String format(String s, char lang)
      {
      Tokens t = new Tokens(s);
      return format(t, lang);
      }

   String format(Tokens tokens, char lang)
      {
      Tokens t = tokens.copyOf();
      // Taken before braces change indent. Lowering it at the join lets a closing brace outdent
      // its own line, while an opening brace indents only later lines.
      int lindent = indent;
      int len = t.len();
      int ilb=0, irb=0;
      int iqm=0, ic=0;
      int ipack=0, packed = -1;
                                          // deal with initial vprint/dprint
      boolean inPrint = false;
      // vprint is gated on bit 0 of halo.vbpr, dprint on bit 1.
      if(lang == 'J' && t.eqs(0, "vprint")) { t.rep(0, "if((this.halo.vbpr&1)!=0)System.out.printf"  ); inPrint=true; };
      if(lang == 'C' && t.eqs(0, "vprint")) { t.rep(0, "if(plan->halo.vbpr&1)printf"); inPrint=true; };
      if(lang == 'J' && t.eqs(0, "dprint")) { t.rep(0, "if((this.halo.vbpr&2)!=0)System.out.printf"); inPrint=true; };
      if(lang == 'C' && t.eqs(0, "dprint")) { t.rep(0, "if(plan->halo.vbpr&2)printf"); inPrint=true; };
                                          // scan list and fix many tokens
      for ( int i=0; i<len; i++)
         {
         boolean isp = t.eqs(i, "print");
         boolean issp = t.eqs(i, "sprint");
         if(lang == 'J' && isp) t.rep(i, "System.out.printf");
         if(lang == 'C' && isp) t.rep(i, "printf");
         if(lang == 'J' && issp) t.rep(i, "String.format");
         if(lang == 'C' && issp) t.rep(i, "String_format");
         if(isp || issp) inPrint=true;
         String sv = t.get(i);
         String st = isAlpha(sv) && sv.indexOf('.') <0 ? getVar(sv) : "none";
		                              // checking block separation
         if(t.eqs(i, "{"))
            { indent++; if(lang == 'V') t.rep(i,(indent==1) ? ";":"begin"); };
         if(t.eqs(i, "}"))
            { indent--; if(lang == 'V') t.rep(i,(indent==0) ? "endmodule":"end"); };
                                         // checking bit select
         if(t.eqs(i, "pack")) ipack=i;
         if(t.eqs(i, "[")) ilb=i;
         if(t.eqs(i, "]")) irb=i;
         if(t.eqs(i, ":")) ic=i;
         if(t.eqs(i, "?")) iqm=i;

         // Bit-select rewrite fires at the closing ']' when no '?' follows the '[' and the line
         // has no pack. A '[' at index 0 is never treated.
         if((lang != 'V') &&(ilb > 0)&&(iqm < ilb)&&(i == irb) && (ipack == 0))
            {
            String var = t.get(ilb-1);
            String vtype = getVar(var);
            // Arrays and pointers are left alone, since their brackets are indexing.
            if((vtype != null) && !vtype.endsWith("[]") && !vtype.endsWith("*"))
               {
               if(vtype.toLowerCase().indexOf("int") < 0)
                  System.out.println("Attempting bit select of non-integer var="+var+ " type="+vtype+" in "+t);
               else
                  {
                  // Assignment form: x[a:b] = e is rewritten to assign x from setBits (setBit for
                  // a single index) with x, the bounds and e as arguments. The closing paren goes
                  // before the last token, so the statement must end in one terminator token.
                  if(i <len && t.eqs(i+1,"="))
                     {
                     if(ic > ilb)
                        { t.rep(irb,","); t.rep(ic,","); t.rep(ilb,","); t.prec(ilb-1, t.get(ilb-1) + "=" + "setBits("); t.pre(len-1, ")"); t.del(i+1);}
                     else
                        { t.rep(ilb,","); t.rep(irb,","); t.prec(ilb-1, t.get(ilb-1) + "=" + "setBit("); t.pre(len-1, ")"); t.del(i+1);}
                     }
                  else
                     if(ic > ilb)
                        { t.rep(irb,")"); t.rep(ic,","); t.rep(ilb,","); t.prec(ilb-1, "getBits("); }
                     else
                        { t.rep(irb,")"); t.rep(ilb,","); t.prec(ilb-1, "getBit("); }
                  }
               }
            // Reset so the next bracket on the line starts a fresh select.
            ic=0; iqm=0; irb=0; ilb=0;
            }
         // Bare T and F become true/false in Java and 1/0 in C. Verilog keeps them.
         if(t.eqs(i, "T") && (lang != 'V') ) t.rep(i,(lang == 'J') ? "true":"1");
         if(t.eqs(i, "F") && (lang != 'V') ) t.rep(i,(lang == 'J') ? "false":"0");
         if(t.eqs(i, "packed")) packed=i;
                                        // convert constant arguments to fixed-point hex
         if((lang == 'V') && isSub(sv, ",i2f,d2f,d2i,f2i,f2d,i2d,l2d,"))
            {
            String cval = t.get(i+2);
            if(!isAlpha(cval))
               {
               // The first letter of the conversion picks the format: d gives 32.32 in 64-bit hex,
               // f gives 16.16 in 32-bit hex, i is unscaled. The constant must be token i+2, after
               // "(". Example: f2i(1.5) gives 0x00018000.
               if(sv.charAt(0)=='d') t.rep(i+2, String.format("0x%016x",(long)(Convert.s2d(cval) * 4294967296.)));
               if(sv.charAt(0)=='f') t.rep(i+2, String.format("0x%08x", (int)(Convert.s2d(cval) * 65536.)));
               if(sv.charAt(0)=='i') t.rep(i+2, String.format("0x%08x", (int)(Convert.s2d(cval) * 1.)));
               }
            }
                                         // convert constant float for verilog
         if((lang == 'V') && isDigit(sv))
            {
            // Hex is tested first so "0x1F" is not read as an F-suffixed float. Each hex digit
            // counts 4 bits: 0x1F becomes 8'h1F. Suffix F gives a 16.16 value in c2f, while D or a
            // '.' gives 32.32 in c2d: 0.5 becomes c2d(64'h0000000080000000).
            if(sv.startsWith("0x") || sv.startsWith("0X"))
               t.rep(i, String.format("%d'h%s", (sv.length()-2)*4, sv.substring(2)));
            else if(sv.endsWith("F"))
               t.rep(i, String.format("c2f(32'h%08x)", (long)(Convert.s2d(sv.substring(0,sv.length()-1)) * 65536.)));
            else if(sv.endsWith("D"))
               t.rep(i, String.format("c2d(64'h%016x)", (long)(Convert.s2d(sv.substring(0,sv.length()-1)) * 4294967296.)));
            else if(sv.indexOf(".") > 0)
               t.rep(i, String.format("c2d(64'h%016x)", (long)(Convert.s2d(sv.substring(0,sv.length()-0)) * 4294967296.)));
            }
         }
                                         // add packed all()= terms
      if(packed >= 0)
         {
         int ieq = t.find("=",0);
         Tokens tn = new Tokens();
         String sep = (lang == 'C') ? "->" :".";
         if(lang == 'V')
            {
            t.rep(packed+1,"{");
            t.rep(packed,"");
            t.rep(t.find(")",packed),"}");
            }
         else if(packed == 0)
            {
                                         // assign each listed var from the struct field of the same name
            String sn = t.get(ieq+1);
            for(int i=2; i< ieq-1; i+=2)
               {
               String vn = t.get(i);
               tn.app(vn+"="+sn+sep+vn+";");
               }
            // The generated assignments replace the whole line.
            t = tn;
            len = t.len();
            }
         else if(packed == ieq+1)
            {
            String sn = t.get(ieq-1);
            for(int i=ieq+3; i< len-1; i+=2)
               {
               String vn = t.get(i);
               tn.app(sn+sep+vn+"="+vn+";");
               }
            t = tn;
            len = t.len();
            }
         }
                                        // catenate whole line
	  if(indent < lindent) lindent=indent;
      String str = "";
      int nb = 0;
      for(int i=0; i<lindent; i++)
         str = str + "  ";
	  for (int i=0; i<len; i++)
	     {
         String s = t.get(i);
         if(s.equals("[")) nb++;
         // Java and Verilog printf have no l length modifier.
         if(inPrint && s.indexOf("%") >= 0 && lang!= 'C')
            s= s.replaceAll("lx","x").replaceAll("ld", "d");
         if(inPrint && lang != 'V')
            s= s.replaceAll("c_cnt","0");
         if(lang == 'V')
            {
            if ((s.startsWith("0x") || s.startsWith("0X")))
               {
               int n = (s.length()-2) * 4;
               s = "" + n + "'h" + s.substring(2);
               }
            }
         // A space goes between tokens except inside brackets, after a space, "(" or "[", and
         // before , ) ] [ or ;.
         char lc = str.length() == 0 ? ' ' : str.charAt(str.length()-1);
         char nc = s.length() == 0 ? ' ' : s.charAt(0);
         if( (nb <= 0) && (lc != ' ') && (lc != '(') && (lc != '[') &&
            (nc != ',') && (nc !=')') && (nc !=']') && (nc !='[') && (nc !=';')) str = str + ' ';
         if(s.equals("]")) nb--;
         // The spacing test above sees "pack", then the whole pack(...) is replaced and the loop
         // jumps to its ")".
         if (s.equals("pack") && t.get(i+1).equals("("))
            {
            int ib2 = t.findClosing(i+1);
            s = doPack(t, i+2, ib2, lang);
            i = ib2;
            }
         str = str + s;
         }
      if(lang == 'C') str = str.replace(" . ", ".");
      if(lang == 'C') str = str.replace(" -> ", "->");
      if(lang == 'V') str = str.replace(" . ", ".");
      // NL1 and NL4 mark a newline followed by 1 or 4 spaces.
      if(lang == 'V') str = str.replace("NL1", "\n ");
      if(lang == 'V') str = str.replace("NL4", "\n    ");
      if(lang == 'V') str = str.replace("gint", "genvar");
      return str;
      }

   String fsubsV(String str)
      {
      str = str.replace("null", "0");
      str = str.replace("ulog", "logic ");
      str = str.replace("slog", "logic signed ");
      str = str.replace("flog", "logic signed ");
      str = str.replace("dlog", "logic signed ");
      return str;
      }

   /**
    * Names with a '.', non-names and unknown types come back unchanged. Each trailing "[]" becomes
    * "*", so Foo[][] becomes Foo's C form plus "**". With isRefCnt set, the type and its listed
    * sub-types gain a reference.
    */
   String cvtKeyC(String item)
      {
      if(item == null || item.length() == 0) return item;
      if(!isAlpha(item)) return item;
      if(item.indexOf('.') > 0) return item;
      String s = item;
      int array =0;
      while(s.endsWith("[]"))
          {
          array++;
          s = s.substring(0, (int)s.length()-2);
          }
      TypeDef td = (TypeDef) TcvtKey.get(s);
      if(td == null) return item;
      if(isRefCnt) td.refcnt++;
      String ss = td.c;
      while(array > 0)
         {
         array--;
         ss = ss + "*";
         }
                                          // add sub-types to table
      if(td.skv != null)
         {
         for(int i=0; i<td.skv.size(); i++)
            {
            String type = (String)td.skv.get(i);
            TypeDef tdi = (TypeDef) TcvtKey.get(type);
            if(tdi != null && isRefCnt) tdi.refcnt++;
            }
         }
      return ss;
      }

   /**
    * Only one "[]" level is stripped before lookup.
    */
   String cvtKeyJ(String item)
      {
      if(item == null || item.length() == 0) return item;
      boolean array;
      String s =item;
      array = item.endsWith("[]");
      if(array) s = s.substring(0,s.length()-2);
      TypeDef td = (TypeDef) TcvtKey.get(s);
      if(td == null) return item;
      String ss =td.j;
      if(array) ss += "[]";
      return ss;
      }

                                          // List is of form ,a,b,c,d,e,
   boolean isSub(String item, String list)
      {
      // The list must start and end with a comma so only whole entries match: "d2f" is found in
      // ",i2f,d2f," but "2f" is not.
      return list.indexOf("," + item + ",") >= 0;
      }

                                          // List is of form ,a,b,c,d,e,
   int isSubIndex(String item, String list)
      {
      return list.indexOf("," + item + ",");
      }

   /**
    * tv is searched first, then tl, tg and tgp, so the first table holding the name decides its
    * type. Text from '@' on is dropped, and a dotted name resolves the prefix, then the field type
    * in the struct's skv.
    */
   String getVar(String name)
      {
      int ip =name.indexOf('.');                  // handle struct ref
      if(name.startsWith("plan->")) name = name.substring(6);
      if(ip > 0)
         {
         String s1 =name.substring(0,ip);
         String s2 =name.substring(ip+1);
         String type = getVar(s1);
         if(type == null) return null;
         type = type.replace("[]","");
         TypeDef td = (TypeDef) TcvtKey.get(type);
         if(td != null && td.s != null)
            return (String)td.skv.get(s2);
         else
            return null;
         }

      int ia =name.indexOf('@');                  // handle array of struct ref
      if(ia > 0) name = name.substring(0, ia);
      int itv=tv.findKey(name);
      if(itv >= 0)  return (String) tv.get(itv);
      int itl=tl.findKey(name);
      if(itl >= 0)  return (String) tl.get(itl);
      int itg=tg.findKey(name);
      if(itg >= 0)  return (String) tg.get(itg);
      int itgp=tgp.findKey(name);
      if(itgp >= 0) return (String) tgp.get(itgp);
      if(isSub(name, cvars)) return "common";
      if(isSub(name, svars)) return name;
      if(name.equals("super")) return "Core";
      return null;
      }

                                          // test if declared var
   boolean isDecl(String item)
      {
      return TcvtKey.containsKey(item);
      }

                                          // is alpha var
   boolean isAlpha(char c)
      {
      return Character.isAlphabetic(c) || c == '_';
      }

                                          // is alpha var
   boolean isAlpha(String item)
      {
      return (item != null) && (item.length() > 0) && isAlpha(item.charAt(0));
      }

                                          // is digit or minus or plus sign
   boolean isDigit(String item)
      {
      if(item == null || item.length() == 0) return false;
      char c= item.charAt(0);
      // A lone sign is not a number. "-5" passes, "+.5" does not.
      if((c == '-' || c =='+') && (item.length() > 1)) c=item.charAt(1);
      return (c >= '0' && c <= '9');
      }

                                          // check math operators
   boolean isOperator(String item)
      {
      if(item == null || item.length() != 1) return false;
      char c= item.charAt(0);
      return "+-/*=!|%&^<>".indexOf(c) >= 0;
      }

                                          // check -before terms "([{,*/%&^ "
   boolean isNegTerm(String item)
      {
      // A null previous token (start of line) allows a signed number.
      if(item ==null) return true;
      if(item.length() != 1) return false;
      char c= item.charAt(0);
      return "(,[{}/*=!|%&^<>".indexOf(c) >= 0;
      }

                                          // convert java type
   String cvtKeyV(String item)
      {
      boolean array = item.endsWith("[]");
      if(array) item = item.substring(0,item.length()-2);
      String s=item;
      TypeDef td = (TypeDef) TcvtKey.get(s);
      if(td != null) s=td.v;
      if(array) s += "[]";
      return s;
      }

                                          // add codePlan parms
   void addMethodHandleC(Tokens tokens, int i)
      {
      String item = tokens.get(i);
      if(item.equals("("))
         {
         // Prepends the plan handle: f() becomes f(plan) and f(a) becomes f(plan,a).
         item = "(plan";
         if(!tokens.eqs(i+1, ")")) item = item + ',';
         }
      tokens.rep(i, item);
      }

                                          // scan line token start char
   int tokenLength(String line, String ltok)
      {
      int i = 1;
      int l = line.length();
      if(l == 0) return 0;
      char c = line.charAt(0);
      char d = (l > 1) ? line.charAt(1) : ' ';
      // A '-' starts a number only when the previous token is null or an opener or operator, so
      // "a-1" splits into a, -, 1 while "a=-1" keeps "-1" as one token.
      boolean isndigit = c == '-' && (d == '.' || (d >= '0' && d <= '9')) && isNegTerm(ltok);
                                          // handle numbers
      if((c >= '0' && c <= '9') || isndigit)
         {
         for (; i < l; i++)
            {
            char cl = c;
            c = line.charAt(i);
            // Hex digits, x, E and L stay in the number, and a sign only right after E or e, so
            // "1.5e-3" and "0x1FL" are single tokens.
            if (c != '.' && (c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f') && c != 'X' && c != 'x' && c != 'E' && c != 'e'
               && c != 'L' && (((c != '-') && (c != '+')) || ((cl != 'E') && (cl != 'e')))) break;
            cl = c;
            }
         return i;
         }
                                          // handle names
      if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '$' || c == '#'|| c == '\'')
         {
         for (; i < l; i++)
            {
            char cl = c;
            c = line.charAt(i);
            if(((c < 'A')||(c > 'Z')) && ((c < 'a')||(c > 'z')) && (c != '_') && (c != '$') && (c != '#') && (c != '\'')
               && ((c < '0')||(c > '9')) && (c != '.'))
                                          // accept "xxx[]" as term
               {
               if(c == '[' && line.charAt(i+1) == ']') return i+2;
                                          // accept "xxx." as part of a name
               if(cl != '.') return i;
               }
            cl = c;
            }
         return i;
         }
                                          // accept "[]" as term
      if(c == '[' && l > 1 && line.charAt(1) == ']') return 2;
                                          // accept "=","+=",..","!=","==" as term
      if ("+-/*=!|%&^<>".indexOf(c) >= 0)
         {
         for (; i < l; i++)
            {
            char cl = c;
            c = line.charAt(i);
            // Operator runs end after '=' unless another '=' follows, so "+=" and "==" are one
            // token but "=-" splits into "=" and "-".
            if ((cl == '=' || "+-/*=!|%&^<>".indexOf(c) < 0) && !(cl == '=' && c == '=')) break;
            }
         return i;
         }
                                          // handle strings
      if (c == '"')
         {
         for (; i < l; i++)
            {
            c = line.charAt(i);
            if (c == '"')
               { i++; break; }
            }
         return i;
         }
                                          // default to single char is token
      return 1;
      }

                                          // find end of ()
   public int indexOfRParen(String s)
      {
      int lp = s.indexOf('(');
      int paren =1, rp=lp+1;
      while(paren > 0 && rp < s.length())
         {
         char c=s.charAt(rp);
         if(c == '(') paren++;
         if(c == ')') paren--;
         rp++;
         }
      return rp;
      }

                                          // break long lines
   public String wrap(String s)
      {
      // Breaks after the last comma once a line passes 120 characters. The inserted newline and
      // indent are 5 characters, so the counters skip them.
      final int lw = 120;
      int ic =-1;
      int i=0, il=0;
      while(i < s.length())
         {
         if(s.charAt(i) == ',') ic=i;
         if(il > lw && ic > 0)
            {
            s = s.substring(0, ic+1) + "\n    " + s.substring(ic+1);
            il = 5;
            i +=il;
            }
         i++; il++;
         }
      return s;
      }

   private String getField(String className, String fieldName)
      {
      if(className == null) return null;
      // A lowercase first letter is taken as not a class.
      if(Character.isLowerCase(className.charAt(0))) return null;
      ClassLoader loader = this.getClass().getClassLoader();
      Class<?> c =null;
      // Wildcard imports are skipped, and load or lookup errors move on to the next import. The
      // first non-null value wins.
      for(int i=0; i<tim.size(); i++)
         {
         String classPkg =(String)tim.get(i);
         if(classPkg.endsWith("*")) continue;
                                          // Self means the imported class itself
         if(!className.equals("Self"))
            classPkg = classPkg + "$" + className;
         try
            {
            c = loader.loadClass(classPkg);
            if(c == null) continue;
            Object val = KeyObject.getKey(c, fieldName, null, this);
            if(val == null) continue;
            return val.toString();
            }
         catch (Exception e){}
         }
      return null;
      }

   private void checkImport(String className)
      {
      if(className.endsWith("*")) return;
      if(debug) System.out.println("Import " + className);
      int id = className.lastIndexOf(".");
      int ic = className.indexOf(".core.");
      if(ic < 0) return;
      ic += 6;
      // Classes nested below the package after ".core." load as binary names: a.core.X.Y becomes
      // a.core.X$Y with C type X_Y. A failed load only prints a message.
      String clazzName = (id < ic) ? className : className.substring(0,id) + '$' + className.substring(id+1);
      ClassLoader loader = this.getClass().getClassLoader();
      Class<?> c = null;
      try{ c = loader.loadClass(clazzName); } catch (Exception e){}
      if(c ==null) System.out.println("Err loading import: " + clazzName);
      if(id > ic)
         {
         String name = className.substring(id + 1);
         String cname = className.substring(ic).replace(".", "_");
         TypeDef td = new TypeDef(name, "8", name, cname + "*", cname, null);
         TcvtKey.put(name, td);
         }
      else
         tim.add("Import", className);
                                          // collect enum and constant names from the class's C source
      String cName = className.substring(id+1);
      // A line such as "static const int Foo_BAR = 3;" with class Foo records BAR. This assumes
      // one separator after the class name and one space before '='.
      TextFile tf = new TextFile(className + ".c");
      if(!tf.exists()) return;
      if(!tf.open()) return;
      String line;
      while((line = tf.readProper()) != null)
         {
         if(line.startsWith("enum {") || line.startsWith("static char*") || line.startsWith("static const"))
            {
            int jc = line.indexOf(cName);
            int je = line.indexOf("=");
            if(jc >= 0 && je >= 0)
               {
               String item = line.substring(jc + cName.length() +1, je-1);
               tps.add(item, cName);
               }
            }
         }
      tf.close();
      }

   private void setClassNameAt(int il)
      {
      String name =null;
      // The last entry not past il wins, so tc must be in ascending line order to pick the
      // enclosing class.
      for (int i=0; i < tc.size(); i++)
         if (Convert.o2l(tc.get(i)) <= il)
            {
            name = tc.getKey(i);
            }
      setClassName(name);
      }

   private void setClassName(String name)
      {
      // A null name or "CORE" means the file's main class.
      isCore = name == null || name.equals("CORE");
      if(isCore)
         { cName = cfname; cType = "Class"; }
      else
         { cName = name; cType = "CoreComponent"; };
      acName = cName;
      tg = (KeyVector)tgs.get(name);
      tgp = (KeyVector)tgps.get(name);
      tgm = (KeyVector)tgms.get(name);
      tfq = (KeyVector)tfqs.get(name);
      tgn = (KeyVector)tgns.get(name);
      int il=Convert.o2l(tc.get(name));
      Tokens tokens = atoken(il);
      // Token 5 of the class header holds the base kind.
      isComponent= tokens.eqs(5, "CoreComponent");
      isTypeDef = tokens.eqs(5, "TypeDef");
      }

   private static Table nTab(String s)
      {
      Table t = new Table(2,64);
      t.append(s);
      return t;
      }

   /**
    * Produces "k=v, k2=v2".
    */
   private String toList(Table t)
      {
      String s="";
      String[] keys =t.getKeys();
      for (int i=0; i<keys.length; i++)
         {
         if(i> 0) s+= ", ";
         s += keys[i]; s += "="; s+= t.get(keys[i]);
         }
      return s;
      }
   }
