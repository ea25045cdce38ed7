package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {
    // symbol tables
    KeyVector tg, tgp;      // global, parameter var type dictionary
    KeyVector tsc;          // core varname dictionary
    KeyVector tl;           // local var dictionary
    KeyVector tfd;          // function dictionary
    String cfname = null;   // factory name
    String svars = ",,";    // submodel var list

    // processing flags
    boolean isComponent;    // current source is a component
    boolean isProcess;      // current source is a process
    boolean isFactory;      // current source is a factory module
    boolean isLibrary;      // current source is a library
    String cName = null;    // component name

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
                    String aos = dIdx > 0 && !lvn.equals("super") ? lvn : "plan";
                    tok2 = rName.replace(".CORE", "");
                    if (null != lv && tok2.startsWith(lv + "_")) {
                        String lv2 = cvtKeyC(lv).replace("*", "");
                        if (null != lv2 && !lv2.equals(lv)) tok2 = tok2.replace(lv, lv2);
                    }
                    // Puts the object (or plan) in as the first argument, with a comma only when
                    // the call already has arguments.
                    if (!isSub(lv, svars) && rName.indexOf("_") >= 0 &&
                            !rName.endsWith("_new") && !isGlobFunc) {
                        subTok.appc(i + 1, aos);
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

}
