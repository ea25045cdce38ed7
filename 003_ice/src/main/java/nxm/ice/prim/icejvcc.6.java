package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap
{
  KeyVector tv, tvp, tl, tm, tdep, tfq;
  String loopInits;
  int ilProc, pipeLevel, genLevel, loopLevel, ifLevel;
  Vector<Line> alines = new Vector();
  boolean isCore;
  String curMethod = "none";
  String cName = null;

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

   void makeDelayPipes(Line a, String t, TextFile fo)
   { KeyVector k;
     String s = "  ";
     // Two spaces plus two for each generate level.
     for (int i=0; i<a.genLevel; i++) s +="  ";
     if (a.isFunc("startMethod")) 
     { k = a.dep;
       for (int j=0; j<k.size(); j++) makeDelayPipes(k.getKey(j),s,t,fo);
     }
     else 
     { Tokens at = a.at;
       for (int i=1; i<at.len(); i=i+2)
         makeDelayPipes(at.get(i),s,t,fo);
     }
   }
   /**
    * Keys of tvp are the variable, then '_' and the delay depth; "a.b_3" gives v "a.b", depth 3
    * and the pipe "a_b_3".
    */
   void makeDelayPipes(String pf, String t, String owner, TextFile fo)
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
         fo.writeln(t+gt+" "+psf+"; delayp #("+dpt+","+sizeOf(typeDef(gt).v)+") dp_"+psf+"("+owner+","+v+","+psf+");");
       }
     }
   }

   void makeDelayPipes(Tokens at, String t, String s, TextFile fo)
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
           fo.writeln(t+gt+" "+psf+"["+vc+"]; delaypA #("+dpt+","+k+","+vc+") dp_"+psf+"("+s+","+v+","+psf+");");
         }
         else fo.writeln(t+gt+" "+psf+"; delayp #("+dpt+","+k+") dp_"+psf+"("+s+","+v+","+psf+");");
       }
     }
   }

   boolean dbgobf;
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
int tmpno, nvt, nut;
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
}
