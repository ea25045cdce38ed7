package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap {

    KeyVector tc;           // Table of Components
    KeyVector tg;           // Table of Vars
    KeyVector tgs, tgp, tgps, tgm, tgms, tgn, tgns;
    KeyVector tps;          // Table of names read from imported C sources
    KeyVector tfq;
    KeyVector tfqs;
    KeyVector tim;          // Table of Import Classes

    String cfname = null;
    String genLC = null;   // Loop count used as output delay in generators
    int vxdelay;
    boolean debug;
    Vector<Line> alines = new Vector<Line>();

    /**
     * Maps type names to their TypeDef entries.
     */
    Table TcvtKey = new Table(2, 64);
    boolean isCore, isComponent, isTypeDef;
    String cName = null, cType = "Class", acName;

    int ilProc = 0;         // Current line being processed
    int nut = 0, nvt = 0;   // Counts of @ulines and @vlines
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
        public Tokens(int pLevel, String txt) {
            subrep(pLevel, txt);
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
            Tokens rat = new Tokens(this.sb);
            rat.comment = this.comment;
            return rat;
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
        public void app(int pLevel, String txt) {
            appc(pLevel, " " + txt);
        }
        public void appc(int pLevel, String txt) { 
            int posNew = findEnd(findInd(pLevel));
            sb.insert(posNew, txt);
        }
        public void pre(int pLevel, String txt) {
            prec(pLevel, txt + " ");
        }
        public void prec(int pLevel, String txt) {
            int posNew = findInd(pLevel);
            sb.insert(posNew, txt);
        }
        public void rep(int pLevel, String txt) {
            int pos = findInd(pLevel);
            int posEnd = findEnd(pos);
            sb.replace(pos, posEnd, txt);
        }
        /**
         * Replaces tokens pLevel0 up to but not including pLevel1, and keeps the space before
         * pLevel1. For example, "a b c d" with (1, 3, "X") becomes "a X d".
         */
        public void rep(int pLevel0, int pLevel1, String txt) {
            int pos0 = findInd(pLevel0);
            int pos1 = findInd(pLevel1);
            sb.replace(pos0, pos1-1, txt);
        }
        public void subrep(int pLevel, String txt) {
            // "#(" is parked as "$(" so that "en#(" and "xn#(" survive the substitution. With
            // pLevel 3, "en#" becomes "c_en[3]" but "en#(" is left as is.
            boolean noConv = (txt.indexOf("#(") >= 0);
            if (noConv) txt = txt.replace("#(", "$(");
            txt = txt.replaceAll("en#", "c_en[" + pLevel + "]");
            txt = txt.replaceAll("xn#", "c_xn[" + pLevel + "]");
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
        public void del(int pLevel) {
            int posb = findInd(pLevel);
            int pos = findEnd(posb);
            // The separator before the token is removed too, keeping spacing single.
            if (posb > 0) posb--;
            sb.replace(posb, pos, "");
        }
        public void del(int pLevel0, int pLevel1) {
            int pos0 = findInd(pLevel0);
            int pos1 = findInd(pLevel1);
            sb.replace(pos0, pos1, "");
        }
        /**
         * Tokens are split on single spaces outside double quotes. A negative pLevel counts from
         * the end, and a level past the end gives the buffer length.
         */
        public int findInd(int pLevel) {
            int pos = 0;
            int len = sb.length();
            int inQuote = 0;
            if (pLevel < 0) pLevel = pLevel + len();
            while ((pos < len) && (pLevel > 0)) {
                if (sb.charAt(pos) == '"') inQuote = 1-inQuote;
                if ((inQuote == 0) && (sb.charAt(pos) == ' ')) pLevel--;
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
        public String get(int pLevel) {
            int posb = findInd(pLevel);
            int pos = findEnd(posb);
            return sb.substring(posb, pos);
        }
        public String get(int pLevel0, int pLevel1) {
            int pos0 = findInd(pLevel0);
            int pos1 = findInd(pLevel1);
            // Returns tokens pLevel0 through pLevel1-1 without the trailing space, or "" when the
            // range is empty.
            return (pos0 >= 0) && (pos1 >= pos0+1)? sb.substring(pos0, pos1-1) : "";
        }
        public String getRest(int pLevel) {
            int pos = findInd(pLevel);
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
        public int getCommentN(String cItem, int nn) {
            String txt = getComment(cItem);
            return (txt == null) ? nn : Convert.s2l(txt);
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
        public int getCommentN(String cItem, int nn) {
            return at.getCommentN(cItem, nn);
        }
        public void addComment(String comm) {
            if (at.comment == null) at.comment = "";
            // Stored in the jvc.item form so that later hasComment and getComment calls find it.
            at.comment += " jvc." + comm;
        }
    }
}
