package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {
	KeyVector tvp, tl, tp, tdep, tfq;
	int debugN;
	boolean dbgobf;
	boolean dbgdep;
	int ifLevel = 0;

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

						String ails = getField(vf, "handleAuto");
						if (ails != null) {
							String als = "," + ails + ",";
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

		boolean inp = l.piped;
		boolean newpl = l.pipeLevel > 0;
		// The delay placeholders sit at token 4, or at token 1 when dbgobf is set.
		int ifrep = dbgobf ? 1 : 4;
		t.rep(ifrep, t.get(ifrep).replace(",d,x)", "," + l.idelay + "," + l.xdelay + ")")
				.replace(",d,o)", "," + l.idelay + "," + l.odelay + ")"));

		KeyVector pip = l.dep;

		String odl = inp ? "0" : l.idelay;
		if (newpl && pip != null) {
			for (int j = 0; j < pip.size(); j++) {
				String key = pip.getKey(j);
				/* skip generate vars and pure outputs */
				String va = (String) pip.get(j);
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
						String ln21 = pv2.getKey(u2);
						String pv22 = getVar(ln21);
						if (pv22 == null)
							System.out.println("pv=null on " + ln21);
						else if (pv22.equals("genvar"))
							continue;
						if (isDepMatch(ks, ln21)) {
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
										+ l.odelay + " i=" + l2.il + " ksi=" + ln21 + ":" + va2 + "  iod=" + l2.idelay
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
	boolean isDepMatch(String ks, String ln21) {
		if (ks.equals(ln21))
			return true;
		int ks1 = ks.indexOf('.');
		int j1 = ln21.indexOf('.');
		int ks2 = ks.indexOf('@');
		int j2 = ln21.indexOf('@');
		if (ks2 < 0 && ks1 < 0 && j1 > 0 && ks.equals(ln21.substring(0, j1)))
			return true;
		if (j2 < 0 && j1 < 0 && ks1 > 0 && ln21.equals(ks.substring(0, ks1)))
			return true;
		if (ks2 < 0 && ks1 < 0 && j2 > 0 && ks.equals(ln21.substring(0, j2)))
			return true;
		if (j2 < 0 && j1 < 0 && ks2 > 0 && ln21.equals(ks.substring(0, ks2)))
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

	// compares reqd (shifted by topOff) with idelay: ismax<0 takes the minimum,
	// ismax>0 the maximum, ismax==0 returns the difference
	String mmDelay(String idelay, String reqd, int ismax) {
		int lj;
		lj = reqd.lastIndexOf('+');
		char c = reqd.charAt(lj + 1);
		if (lj > 0 && c < 'A') {
			int lj1 = reqd.indexOf('+');
			reqd = "" + Convert.s2l(reqd.substring(0, lj1) + reqd.substring(lj)) + reqd.substring(lj1, lj);
		}

		int idl = s2l(idelay), rdl = s2l(reqd) + topOff;

		if (ismax < 0 && rdl < idl) {
			idelay = "" + rdl;
		}
		if (ismax > 0 && rdl > idl) {
			idelay = "" + rdl;
		}
		if (ismax == 0)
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
		int v1 = v.indexOf('[');
		int v2 = v.indexOf(':');
		char c = v.charAt(v.length() - 1);
		if (v1 > 0 && v2 > 0) {
			ds = v.substring(v1 + 1, v2);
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
	String subConstructorArgs(Tokens iiu, String av) {
		int iio;
		while ((iio = av.indexOf('#')) >= 0) {
			// Only one digit follows '#'; argument n is token 3+2n, e.g. #2 is token 7, skipping
			// the commas between arguments.
			int cn = av.charAt(iio + 1) - '0';
			int cpos = 3 + cn * 2;
			String ce = iiu.get(cpos);
			av = av.substring(0, iio) + ce + av.substring(iio + 2);
		}
		return av;
	}

}
