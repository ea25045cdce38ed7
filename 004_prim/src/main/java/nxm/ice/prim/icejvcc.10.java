package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {

    KeyVector tc;           // type checking

    String genLC = null;    // loop count for generate loops
    int vxdelay;
    Vector<Line> alines = new Vector<Line>();// assigned lines

    int ilProc = 0;         // process start index
    int nut = 0;
    int nvt = 0;

    /**
     * With no jvc.Lang comment, the line applies to every language. A list starting with '!'
     * excludes the listed languages instead of selecting them. lang must be uppercase to match,
     * because the list is uppercased.
     */
    private boolean isLang(Tokens t, char lang) {
        if(!t.hasComment("Lang")) return true;
        String langs = t.getComment("Lang").toUpperCase();
        int inot = langs.indexOf('!');
        int ilang = langs.indexOf(lang);
        if(inot == 0) return ilang < inot;
        return ilang >= 0;
    }

    private class Tokens {
        StringBuffer sb;
        String comment = null;

        public Tokens() {
            sb = new StringBuffer(80);
        }

        public Tokens(StringBuffer line) {
            sb = new StringBuffer(line);
        }

        public Tokens(String line) {
            tokenize(line);
        }

        public Tokens(int il, String line) {
            subrep(il, line);
        }

        public void tokenize(String line) {
            sb = new StringBuffer(line.length()+40);

            // The stored comment keeps its leading "//". Tokens are rejoined with exactly one
            // space, which findInd, len and the edit methods all rely on.
            int i = line.indexOf("//"); // search for coments
            if (i >= 0) {
                comment = line.substring(i);
            }
            if (i >= 0) line = line.substring(0,i); // Cut comments

            line = line.trim();
            String token = null;
            // tokenLength is passed the previous token, which is null on the first pass.
            for(; line.length() > 0; line = line.substring(i), line = line.trim()) {
                i = tokenLength(line,token);
                token = line.substring(0,i);
                if(sb.length() > 0) sb.append(" ");
                sb.append(token);
            }
        }

        /**
         * The copy has its own buffer, so later edits do not affect this instance.
         */
        public Tokens copyOf() {
            Tokens tc = new Tokens(sb);
            tc.comment = comment;
            return tc;
        }

        public boolean eqs(int n, String match) {
            return get(n).equals(match);
        }

        public boolean eqs(int n, String match1, String match2) {
            String s = get(n);
            return s.equals(match1) || s.equals(match2);
        }

        public void appc(String s) {
            sb.append(s);
        }

        public void app(String s) {
            if(sb.length() > 0) sb.append(' ');
            sb.append(s);
        }

        public void app(int n, String s) {
            appc(n," " + s);
        }

        public void appc(int n, String s) {
            int i = findInd(n);
            int j = findEnd(i);
            sb.insert(j,s);
        }

        public void pre(int n, String s) {
            prec(n,(s + " "));
        }

        public void prec(int n, String s) {
            int i = findInd(n);
            sb.insert(i,s);
        }

        public void rep(int n, String s) {
            int i = findInd(n);
            int j = findEnd(i);
            sb.replace(i,j,s);
        }

        /**
         * Replaces tokens n1..n2-1 and keeps the space before n2. For example, "a b c d" with
         * rep(1,3,"X") becomes "a X d".
         */
        public void rep(int n1, int n2, String s) {
            int i = findInd(n1);
            int j = findInd(n2);
            sb.replace(i,j-1,s);
        }

        public void subrep(int il, String s) {
            // replace en# and xn# with c_en[il] and c_xn[il]; #( is masked as $( meanwhile so it is left alone
            int ip = s.indexOf("#(");
            if (ip >= 0) s = s.replace("#(","$(");
            s = s.replaceAll("en#","c_en["+il+"]");
            s = s.replaceAll("xn#","c_xn["+il+"]");
            if (ip >= 0) s = s.replace("$(","#(");
            tokenize(s);
        }

        public void rep(String s) {
            sb = new StringBuffer(s);
        }

        public void replace(String s1, String s2) {
            int n = len();

            // Walking backwards keeps the earlier indices valid when s2 holds several tokens.
            // Token 0 is never replaced.
            for(int i=n-1; i>0; i--) {
                String s = get(i);
                if(s.equals(s1)) rep(i,s2);
            }
        }

        /**
         * The space before the token goes with it, so the single-space separation stays intact.
         */
        public void del(int n) {
            int i = findInd(n);
            int j = findEnd(i);
            if(i>0) i--;
            sb.replace(i,j,"");
        }

        /**
         * Removes tokens n..m-1 together with the space after each.
         */
        public void del(int n, int m) {
            int i = findInd(n);
            int j = findInd(m);
            sb.replace(i,j,"");
        }

        /**
         * Spaces inside double quotes do not split tokens. A negative n counts from the end. An n
         * past the last token yields sb.length(), so get returns "" and eqs fails for any
         * non-empty match.
         */
        public int findInd(int n) {
            int iq = 0;
            int nc = sb.length();
            if(n < 0) n += len();
            int i;
            for(i=0; i<nc && n > 0; i++) {
                if(sb.charAt(i) == '"') iq = 1-iq;
                if( iq==0 && sb.charAt(i) == ' ') n--;
            }
            return i;
        }

        public int findBeg(int i) {
            int iq = 0;
            while(i>0) {
                if(iq == 1 || sb.charAt(i-1) != ' ') {
                    if(sb.charAt(i) == '"') iq = 1-iq;
                    i--;
                } else {
                    break;
                }
            }
            return i;
        }

        public int findEnd(int i) {
            int iq = 0;
            int nc = sb.length();
            while(i<nc) {
                if(iq == 1 || sb.charAt(i) != ' ') {
                    if(sb.charAt(i) == '"') iq = 1-iq;
                    i++;
                } else {
                    break;
                }
            }
            return i;
        }

        public String get(int n) {
            int i = findInd(n);
            int j = findEnd(i);
            return sb.substring(i,j);
        }

        /**
         * Returns tokens n..m-1 joined by single spaces. For "a b c d", get(1,3) is "b c".
         */
        public String get(int n, int m) {
            int i = findInd(n); // start of first
            int j = findInd(m); // start of list one after last

            if(i < 0 || j < i+1) return "";
            return sb.substring(i,j-1);
        }

        public String getRest(int n) {
            int i = findInd(n);
            return sb.substring(i);
        }

        /**
         * Token f is the function name and f+1 its "("; a is 1-based. For "foo ( x , y + 1 )",
         * getFuncArg(0,2) returns "y + 1", since the closing ")" drops the depth below 0 and ends
         * the last argument.
         */
        public String getFuncArg(int f, int a) { // given a function call token index, get the given arg
            int ia = 0;
            int i1 = f+1, i, ip = 0;
            int il = len();
            for(i=i1+1; i<il; i++) {
                if(eqs(i,")")) ip--;
                if(eqs(i,"(")) ip++;
                if((eqs(i,",") && ip == 0) || ip < 0) { // found next argument or end
                    ia++;
                    if(ia == a) {
                         break;
                    }
                    i1 = i;
                }
            }
            return get(i1+1, i);
        }

        /**
         * An empty buffer has 0 tokens; otherwise the count is one more than the unquoted spaces.
         */
        public int len() {
            int nc = sb.length();
            if(nc == 0) return 0;
            int n = 0;
            int iq = 0;
            for(int i=0; i<nc; i++) {
                if(sb.charAt(i) == '"') iq = 1-iq;
                if( iq==0 && sb.charAt(i) == ' ') n++;
            }
            return n+1;
        }

        public int find(String s) {
            return find(s,0);
        }

        public int find(String s, int i1) {
            int i2 = len();
            for(int i=i1; i<i2; i++) {
                if(eqs(i,s)) return i;
            }
            return -1;
        }

        public int find(String s1, String s2, int i1) {
            int i2 = len();
            for(int i=i1; i<i2; i++) {
                if(eqs(i,s1) || eqs(i,s2)) return i;
            }
            return -1;
        }

        public int find(String s1, String s2, String s3, int i1) {
            int i2 = len();
            for(int i=i1; i<i2; i++) {
                if(eqs(i,s1) || eqs(i,s2) || eqs(i,s3)) return i;
            }
            return -1;
        }

        public int findBalanced(String s, int i1) {
            int i2 = len();
            String s1 = get(i1);
            int ib = 0;
            for(int i=i1; i<i2; i++) {
                if(eqs(i,s1)) ib++;
                if(eqs(i,s)) ib--;
                if(eqs(i,s) && ib == 0) return i;
            }
            return -1; // no closing
        }

        /**
         * The token at i1 must be "(", "{" or "["; otherwise s2 is null and indexOf throws. Tokens
         * that merely contain a bracket, such as "a[", also change the depth, but only once each.
         */
        public int findClosing(int i1) { // If we have had a paren find the closing paren
            int i2 = len();
            String s1 = get(i1);
            String s2 = s1.equals("(") ? ")" : s1.equals("{") ? "}" : s1.equals("[") ? "]" : null;
            int ib = 0;
            for(int i=i1; i<i2; i++) {
                String s = get(i);
                if(s.indexOf(s1)>=0) ib++;
                if(s.indexOf(s2)>=0) ib--;
                if(s.equals(s2) && ib == 0) return i;
            }
            return -1; // no closing
        }

        public int indexOf(String s) {
            return sb.indexOf(s);
        }

        public int findComment(String tag) {
            if(comment == null) return -1;
            int i = comment.toLowerCase().indexOf("jvc." + tag.toLowerCase());
            if(i < 0) return -1;
            char c;
            // check 1 char before
            c = i==0 ? ' ' : comment.charAt(i-1);
            // The range 'A'..'z' also covers '_' and '[' through '`', so those count as part of a
            // name. Digits and spaces end a match.
            if(c < 'A' || c > 'z') { // ignore partial matches
                int j = i + 4 + tag.length(); // position just after the found tag
                // check 1 char after
                c = j<comment.length() ? comment.charAt(j) :  ' ';
                if(c < 'A' || c > 'z') { // ignore partial matches
                    return i;
                }
            }
            return -1;
        }

        public boolean hasComment(String tag) {
            return findComment(tag) >= 0;
        }

        public int getCommentN(String tag) {
            String s = getComment(tag);
            if(s == null) return -1;
            return Convert.s2l(s);
        }

        public int getCommentN(String tag, int def) {
            String s = getComment(tag);
            if(s == null) return def;
            return Convert.s2l(s);
        }

        /**
         * Returns null when the tag is absent, the text after "jvc.tag=" up to the next space when
         * a value is given, and "0" for a bare "jvc.tag". For example, "// jvc.pipe=2 x" gives
         * "2".
         */
        public String getComment(String tag) {
            int i = findComment(tag);
            if(i < 0) return null;
            i += 4 + tag.length() + 1;
            if(i <= comment.length() && comment.charAt(i-1) == '=') {
                int j = comment.indexOf(" ", i);
                if(j < 0) j = comment.length();
                return comment.substring(i,j);
            }
            return "0";
        }

        public String getComment(String tag, String def) {
            String s = getComment(tag);
            if(s == null) return def;
            return s;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    private Tokens atoken(int index) {return alines.get(index).at;} // assigned token at index
    private void addLine(Tokens ta) {
        Line aline = new Line(ta);
        addLine(aline);
    }
    private void addLine(Line aline) {
        alines.add(aline);
    }
    private Line aline(int index) {return alines.get(index);} // assigned line at index
    /**
     * Indexes relative to the process start ilProc.
     */
    private Line pline(int index) {return alines.get(index+ilProc);} // assigned line at index + ilProc

    private class Line {
        Tokens at,ut,vt;

        int il = 0;
        int iu = 0;
        int iv = 0;
        int itop = 0;
        int ifunc = 0;
        int iacc = 0;
        int genLevel = 0; // inside generate loop
        int pipeLevel = 0;  // inside pipeline loop
        int loopLevel = 0;  // inside any loop
        int ifLevel = 0;    // inside if block
        boolean piped;
        String idelay = "0"; // idelay to assigns
        String odelay = "0"; // odelay to output
        String xdelay = "0"; // xdelay to next stage
        String args = null;
        String func = null;
        String method = null;
        String unroll = null;
        String assigns = null;
        String genvar;  // generate loop variable
        String genlen;  // generate output length
        KeyVector dep = null; // Dependency table
        int[] depoff;   // Dependency table line delays

        public Line(Tokens t) {
            at = t;
        }

        @Override
        public String toString() {
            return  "Line " + at.toString() +
                    "  |  func=" + func + " asn=" + assigns +
                    " dep=" + dep;
        }

        void addA(Tokens t) {
            assigns = t.toString();
        }

        void addA(String s) {
            addA(new Tokens(s));
        }

        /**
         * nut and nvt are shared across all lines, so each ut/vt gets a distinct index in the
         * order added.
         */
        void addU(Tokens t) {
            ut = t;
            iu = nut++; // unique index
        }

        void addV(Tokens t) {
            vt = t;
            iv = nvt++; // unique index
        }

        void addV(String s) {
            addV(s, 0, 0);
        }

        /**
         * xdelay is one less than odelay and never negative: odelay 3 gives xdelay 2, odelay 0
         * gives 0.
         */
        void addV(String s, int odelay) {
            addV(s,odelay,Math.max(0,odelay-1));
        }

        /**
         * vxdelay belongs to the outer class and is set even when s is empty. Inside a generate
         * loop a unit delay becomes the loop count.
         */
        void addV(String s, int odelay, int xdelay) {
            vxdelay = xdelay;
            if(genLevel == 2 && odelay == 1 && genLC != null) {
                this.odelay = genLC;
            } else {
                this.odelay = "" + odelay;
            }
            // subrep rewrites en#/xn# using this line's index il.
            if(s != null && s.length() > 0) addV(new Tokens(il,s));
        }

        /**
         * Returns the first dependency whose role contains "O", or "bogus" when there is none or
         * dep is null.
         */
        String outVar() {
            if(dep != null) for(int i=0; i<dep.size(); i++) {
                String io = (String) dep.get(i);
                if(io.indexOf("O")>=0) return dep.getKey(i);
            }
            return "bogus";
        }

        /**
         * A bare "jvc.pipe" reads as 0 and so gives false. "jvc.pipe=N" with N>0 gives true. def
         * applies only when the tag is absent.
         */
        boolean setPiped(boolean def) {
            int pm = getCommentN("pipe",-1);
            piped = pm < 0 ? def : pm > 0;
            return piped;
        }

        boolean isFuncExact(String fnc) {
            return func != null && func.equals(fnc);
        }

        boolean isFunc(String fnc) {
            return func != null && func.startsWith(fnc);
        }

        boolean hasFunc(String fnc) {
            return func != null && func.indexOf(fnc) >= 0;
        }

        public boolean hasComment(String tag) {
            return at.hasComment(tag);
        }

        public String getComment(String tag) {
            return at.getComment(tag);
        }

        public int getCommentN(String tag) {
            return at.getCommentN(tag);
        }

        public int getCommentN(String tag, int def) {
            return at.getCommentN(tag, def);
        }

        /**
         * The leading space and "jvc." prefix let findComment match the added tag as a whole word.
         */
        public void addComment(String tag) {
            if(at.comment == null) at.comment = "";
            at.comment += " jvc." + tag;
        }
    }

}
