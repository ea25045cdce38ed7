package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {

	KeyVector tvp;
	KeyVector tl, tp;
	KeyVector tdep;
	KeyVector tfq;

	int debugN;
	boolean dbgobf;
	boolean dbgdep;

	int resolveConstant(String sna) {
		// A null name resolves to -999.
		if (sna == null)
			return -999;
		int shf = sna.indexOf("<<");
		if (shf > 0) {
			// Splits at the first "<<", so "a<<b<<c" is a<<(b<<c) and "a>>b<<c" is (a>>b)<<c. A
			// leading "<<" is not split.
			return resolveConstant(sna.substring(0, shf)) << resolveConstant(sna.substring(shf + 2));
		}
		shf = sna.indexOf(">>");
		if (shf > 0) {
			return resolveConstant(sna.substring(0, shf)) >> resolveConstant(sna.substring(shf + 2));
		}
		if (tp.find(sna) >= 0) {
			sna = (String) tp.get(sna);
		}
		int lna = Convert.s2l(sna);
		return lna;
	}

	String addTask(Tokens t, int i0) {
		String equ = t.get(2, -2);
		String s = t.get(0);
		String parms = t.getComment("#");
		if (parms != null)
			s = s + " " + parms;
		// Builds "type params fnN (clks,rst, expr);" under key fnN and hands back fvN as the value
		// name.
		s = s + " fn" + i0 + " (clks,rst, " + equ + ");";
		tfq.add("fn" + i0, s);
		return "fv" + i0;
	}

	KeyVector getDependencies(int ii) {
		KeyVector kv = new KeyVector();
		return addDependencies(ii, kv, false);
	}

	KeyVector addDependencies(int ii, KeyVector kv, boolean inOnly) {
		Line line = aline(ii);
		int il = ii;
		int itop = line.itop;
		Tokens t = line.at;
		int ib = 0;
		boolean isFunc = false;
		boolean isArg = false;
		boolean genDep = true;
		if (line.isFunc("GenFor") && !line.isFunc("GenForP"))
			genDep = false;
		if (line.hasFunc("decl"))
			genDep = false;
		String argio = null;
		int iarg = 0;
		for (int i = 0; i < t.len() && genDep; i++) {
			String s = t.get(i);
			String sa = s;
			String ss = null;
			String sn = t.get(i + 1);
			boolean isMeth = false;
			// For x[...] the token after the closing bracket decides whether the access is a
			// write.
			if (sn.equals("[")) {
				int j;
				for (j = i + 2; j < t.len() && !t.eqs(j, "]"); j++)
					;
				sn = t.get(j + 1);
			}
			if (s.equals("["))
				ib++;
			else if (s.equals("]"))
				ib--;
			else if (s.equals("=="))
				;
			else if (s.indexOf("=") >= 0)
				isArg = true;
			else if (s.indexOf(";") >= 0)
				isArg = false;
			else if (s.equals("(") && i == 1) {
				isFunc = true;
				iarg = 0;
			} else if (s.equals(")") && i > 1) {
				isFunc = false;
			} else if (s.equals(",")) {
				if (isFunc)
					iarg++;
			} else if (s.equals("return")) {
				isArg = true;
			} else {
				boolean isSet = s.indexOf(".set") > 0 || s.indexOf(".load") > 0 || s.indexOf(".wr") > 0;
				int idot = s.indexOf(".");
				if (idot > 0 && t.eqs(i + 1, "(")) {
					ss = s.substring(idot + 1);
					s = s.substring(0, idot);
					isMeth = true;
				}
				String ty = s.startsWith("this.") ? "Ram" : getVar(s);
				if (ty == null) {
				} else {
					if (ty.equals("StatBuf"))
						isMeth = false;
					if (isMeth && ss.equals("rok"))
						isMeth = false;
					if (isMeth && ss.equals("wok"))
						isMeth = false;
					if (isMeth && ss.startsWith("process"))
						isMeth = false;
					String val = "I";
					if (sn.equals("="))
						val = "O";
					if (sn.equals("+=") || sn.equals("-="))
						val = "O";
					if (sn.equals("++") || sn.equals("--"))
						val = "OI";
					if (i <= 1 && sn.equals("(") && isUC(ty)) {
						String handle = getField(ty, "handleAuto");
						if (handle != null) {
							// Wrapping in commas makes the search match whole method names and
							// guarantees a comma after the I/O string. Example: "set=oi" gives
							// argio "OI".
							handle = "," + handle + ",";
							int j = handle.indexOf("," + ss + "=");
							if (j >= 0)
								argio = handle.substring(j + ss.length() + 2);
							if (argio == null) {
								M.warning("No method=" + ss + " in " + ty + " handleAuto=" + handle);
								continue;
							} else {
								int k = argio.indexOf(",");
								argio = argio.substring(0, k);
								argio = argio.toUpperCase();
							}
						} else if (ty.endsWith(".CORE")) {
						} else
							M.warning("No handleAuto in " + ty);
						if (!isSet)
							continue;
						val = "O";
					}
					if (isFunc && argio != null)
						val = argio.substring(iarg, iarg + 1);
					if (ib != 0)
						val = "I";
					if (val.equals("O") && inOnly)
						;
					else {
						if (val.equals("O"))
							tdep.put(s + "_" + itop, il);
						if (isSet || isMeth)
							val = val + "M";
						// A constant single index becomes its own key, e.g. "x@3"; ranges and
						// lines marked depAll keep the whole name.
						if (t.eqs(i + 1, "[") && !t.eqs(i + 3, ":") && s.equals(sa) && !line.hasComment("depAll"))
							s = s + "@" + t.get(i + 2);
						if (ty.equals("Ram"))
							s = val.equals("O") ? "c_wr" : "c_rd";
						String vals = (String) kv.get(s);
						// Letters accumulate per name, so a read then a write gives "IO".
						if (vals == null)
							vals = val;
						else
							vals = vals + val;
						kv.put(s, vals);
					}
				}
			}
		}
		// A Dma_ line's argument is treated as an output flag and declared bool.
		if (line.func.startsWith("Dma_") && line.args != null) {
			kv.add(line.args, "O");
			tl.add(line.args, "bool");
		}
		if (dbgdep)
			M.info("DepN: " + line.at + " \t\t\t " + kv + " " + line.func);
		return kv;
	}

	int ipStart = 0;

	public void pipeLine(int i1, int i2) {
		ipStart = i1;
		// All delays are settled before any tokens are rewritten, since addPipeLine reads the
		// delays of later lines.
		for (int i = i1 + 1; i < i2; i++)
			getPipe(i, 1);
		for (int i = i1 + 1; i < i2; i++)
			addPipeLine(i);
	}

	void fixPipe(int i, int i2) {
		Line line = aline(i);
		if (line.hasComment("accum")) {
			String var = line.at.get(0);
			for (int ii = i + 1; ii < i2; ii++) {
				Line linei = aline(ii);
				if (linei.isFunc("GenFor"))
					line.idelay = linei.idelay;
				if (linei.at.eqs(0, var)) {
					line.xdelay = linei.idelay + "+" + linei.odelay;
					return;
				}
			}
		}
	}

	void addPipeLine(int i) {
		Line line = aline(i);
		int topOff2 = getTopOffset(line.itop); // Offset in case it's on the inside of a waits part
		Tokens t = line.ut;
		if (t == null)
			return;
		boolean isPipe = line.piped;
		boolean isPiped = line.pipeLevel > 0;
		int idx = dbgobf ? 1 : 4;
		String pms = t.get(idx);
		pms = pms.replace(",d,x)", "," + line.idelay + "," + line.xdelay + ")");
		pms = pms.replace(",d,o)", "," + line.idelay + "," + line.odelay + ")");
		t.rep(idx, pms);
		KeyVector kvs = line.dep;
		String idelay = isPipe ? "0" : line.idelay;
		if (isPiped && kvs != null) {
			for (int is = 0; is < kvs.size(); is++) {
				String ks = kvs.getKey(is);
				String ksty = (String) kvs.get(is);
				if (getVar(ks).equals("genvar") || ksty.equals("O"))
					continue;
				int io = 0;
				Object ko = tdep.get(ks + "_" + line.itop);
				if (ko != null)
					io = Convert.o2l(ko);
				if (line.depoff != null && io == 0)
					io = line.depoff[is];
				if (io > 0) {
					Line lnio = aline(io);
					int topOff1 = getTopOffset(lnio.itop);
					topOff = topOff1 - topOff2;
					// A writer after this line feeds the value back round the loop, so its output
					// delay is not counted.
					String odelay = (io > i) ? "0" : lnio.odelay;
					// A negative difference means the value was ready that many cycles before this
					// line starts, so a copy delayed by that amount is read. Example: start 9,
					// writer 3+4=7 gives "-2", so ks becomes ks_2.
					String dd = mmDelay(idelay, lnio.idelay + "+" + odelay, 0);
					if (dd.startsWith("-")) {
						String delay = dd.substring(1);
						String ksd = ks + "_" + delay;
						tvp.put(ksd, delay);
						// The tvp key keeps any dots; only the substituted token has dots turned
						// into underscores.
						ksd = ksd.replace(".", "_");
						if (t != null)
							for (int j = 0; j < t.len(); j++)
								if (t.eqs(j, ks))
									t.rep(j, ksd);
						t = line.vt;
						if (t != null)
							for (int j = 0; j < t.len(); j++)
								if (t.eqs(j, ks))
									t.rep(j, ksd);
						String s = line.assigns;
						if (s != null)
							line.assigns = s.replace(" " + ks + " ", " " + ksd + " ");
					}
				}
			}
		}
		topOff = 0;
	}

	int topOff = 0;
	boolean debug1, debug2;

	boolean hasI(String io) {
		return io.indexOf('I') >= 0;
	}

	boolean hasO(String io) {
		return io.indexOf('O') >= 0;
	}

	boolean hasM(String io) {
		return io.indexOf('M') >= 0;
	}

	void getPipe(int ii, int flags) {
		Line line = aline(ii);
		Tokens tk = line.ut;
		if (line.func == null || line.hasFunc("decl"))
			return;
		int il = line.il;
		int itop = line.itop;
		int iflev = line.ifLevel;
		int topOff2 = getTopOffset(itop); // Offset in case it's on the inside of a waits part
		String idelay = line.idelay;
		KeyVector kv = line.dep;
		String mdelay = null;
		boolean isWhile = line.hasFunc("While");
		boolean isPiped = line.pipeLevel > 0 && !isWhile;
		boolean isFor = line.isFunc("For");
		boolean isIf = line.hasFunc("If") && !isPiped;
		boolean isEndIf = line.isFunc("endIf");
		boolean isElsIf = line.isFunc("ElseIf");
		boolean isMeth = line.isFunc("startMethod");
		boolean isRet = line.isFunc("return");
		boolean isGenFor = line.isFunc("GenFor");
		boolean isGenForP = line.isFuncExact("GenForP");
		if (isElsIf) {
			int ics = findStartIfForElse(ii - 1);
			Line lt = aline(ics);
			line.idelay = lt.idelay;
			return;
		}
		if (isEndIf && isPiped)
			return;

		debug1 = il <= debugN && flags == 1;
		debug2 = il == debugN;
		if (debug2 && flags == 1)
			System.out.println(" Check   i=" + ii + " il=" + il + " f=" + line.func + " t=" + itop + " d=" + line.idelay + " p=" + isPiped + " ifl=" + line.ifLevel + " f="
					+ line.func + " sl=" + kv);
		if (tk != null && kv != null && (kv.size() != 0 || isWhile || isIf || isFor || isRet || isGenFor)) {
			int[] isDone = new int[kv.size()];
			for (int k = 0; k < kv.size(); k++)
				isDone[k] = 0;
			// Walks back from the previous line to the pipeline start, raising idelay to the
			// latest start any earlier conflicting access allows.
			for (int i = ii - 1; i >= ipStart; i--) {
				Line linei = aline(i);
				if (linei.hasFunc("decl"))
					continue;
				int topOff1 = getTopOffset(linei.itop); // Offset in case it's on the inside of a waits part
				topOff = topOff1 - topOff2;
				if (linei.hasFunc("If") && linei.ifLevel == iflev && isPiped) {
				}
				if (linei.isFunc("If")) {
					itop = linei.itop;
				}
				if (linei.isFunc("IfElse") && !isPiped || linei.il <= itop && !isPiped)
					break;
				boolean isLoop = linei.isFunc("While") || linei.isFunc("For");
				if (isLoop && isPiped) {
					String varout = line.outVar();
					String wio = (String) linei.dep.get(varout);
					if (wio != null && wio.indexOf("I") >= 0)
						idelay = "0";
					break;
				} else if (linei.isFunc("ElseIf") && linei.ifLevel == line.ifLevel) {
					// skip back to the If that opens this chain
					i--;
					while (!aline(i).isFunc("If") || aline(i).ifLevel != line.ifLevel)
						i--;
					continue;
				}
				Tokens tki = linei.ut;
				if (tki == null)
					continue;
				KeyVector kvi = linei.dep;
				if (debug2)
					System.out.println(" Against i=" + i + " il=" + linei.il + " f=" + linei.func + " top=" + linei.itop + " tpi=" + linei.idelay + " tpo="
							+ linei.odelay + " idel=" + idelay + " ifl=" + iflev + " topo=" + topOff + " sl=" + kvi);
				if (kvi == null || kvi.size() == 0)
					continue;
				// Conditions and loops wait for every earlier line to finish, not only for their
				// dependencies.
				if ((isWhile || isFor || isIf || isGenForP) && !linei.isFunc("Accum")) {
					idelay = maxDelay(idelay, linei.idelay + "+" + linei.odelay);
				}
				for (int k = 0; k < kv.size(); k++) {
					if (isDone[k] > 0)
						continue;
					String ks = kv.getKey(k);
					String kvar = getVar(ks);
					if (kvar == null)
						System.out.println("pv=null on " + ks);
					else if (kvar.equals("genvar"))
						continue;
					String ksx = (String) kv.get(k);
					if (linei.isFunc("startMethod") && ksx.indexOf('I') < 0)
						continue;
					for (int ki = 0; ki < kvi.size(); ki++) {
						String ksi = kvi.getKey(ki);
						String kvari = getVar(ksi);
						if (kvari == null)
							System.out.println("pv=null on " + ksi);
						else if (kvari.equals("genvar"))
							continue;
						if (!isDepMatch(ks, ksi))
							continue;
						String ksix = (String) kvi.get(ki);
						String idelay_last = idelay;
						if (hasM(ksix) && hasM(ksx) && flags == 1)
							idelay = maxDelay(idelay, linei.idelay + "+1");
						if (hasO(ksix) && hasO(ksx) && flags == 1)
							idelay = maxDelay(idelay, linei.idelay + "+1"); // write after write
						if (hasO(ksix) && hasI(ksx) && flags == 1)
							idelay = maxDelay(idelay, linei.idelay + "+" + linei.odelay); // read after write
						// The first non-accumulating writer found going backwards ends the search
						// for this key; its line index is kept and later becomes line.depoff.
						if (hasO(ksix) && hasI(ksx) && flags == 1 && linei.iacc <= 0)
							isDone[k] = i;
						if (hasI(ksix) && hasO(ksx) && flags == 1)
							idelay = maxDelay(idelay, linei.idelay + "+1-" + line.odelay); // write after read
						if (debug2)
							System.out.println("On  i=" + il + " ks=" + ks + ":" + ksx + " iod=" + line.idelay + ":" + line.odelay + " i=" + linei.il + " ksi=" + ksi
									+ ":" + ksix + "  iod=" + linei.idelay + ":" + linei.odelay + " " + idelay);
					}
				}
				if (linei.isFunc("startMethod"))
					break;
			}

			line.depoff = isDone;
		}
		// An accumulator line's start is this line's start plus the start of its enclosing top
		// line.
		if (line.iacc > 0) {
			Line gfline = pline(line.itop);
			Line afline = pline(line.iacc);
			int accidel = Convert.s2l(idelay + "+" + gfline.idelay);
			afline.idelay = "" + accidel;
		}
		if (line.hasComment("iDelay"))
			idelay = line.getComment("iDelay");
		if (line.hasComment("iDelayOff"))
			idelay = "" + Convert.s2l(idelay + "+" + line.getComment("iDelayOff"));
		line.idelay = idelay;
		topOff = 0;
	}

	/**
	 * A bare name matches its own field or indexed forms ("a" matches "a.x" and "a@3"), but two
	 * different fields or indices never match.
	 */
	boolean isDepMatch(String s1, String s2) {
		if (s1.equals(s2))
			return true;
		int hd1 = s1.indexOf('.'), hd2 = s2.indexOf('.');
		int ha1 = s1.indexOf('@'), ha2 = s2.indexOf('@');
		if (ha1 < 0 && hd1 < 0 && hd2 > 0 && s1.equals(s2.substring(0, hd2)))
			return true;
		if (ha2 < 0 && hd2 < 0 && hd1 > 0 && s2.equals(s1.substring(0, hd1)))
			return true;
		if (ha1 < 0 && hd1 < 0 && ha2 > 0 && s1.equals(s2.substring(0, ha2)))
			return true;
		if (ha2 < 0 && hd2 < 0 && ha1 > 0 && s2.equals(s1.substring(0, ha1)))
			return true;
		return false;
	}

	int getTopOffset(int itop) {
		Line lt;
		int delay = 0;
		while (itop != 0) {
			lt = pline(itop);
			// Symbolic delays, starting with a letter, are left out of the sum.
			if (lt.idelay != null && lt.idelay.charAt(0) < 'A')
				delay += Convert.s2l(lt.idelay);
			itop = lt.itop;
		}
		return delay;
	}

	int s2l(String s) {
		// Only the leading term counts: "5+n" gives 5.
		int j = s.indexOf('+');
		if (j > 0)
			s = s.substring(0, j);
		return Convert.s2l(s);
	}

	String mmDelay(String d1, String d2, int minmax) {
		// A numeric last term is folded into the leading number: "3+n+2" becomes "5+n", "3+4"
		// becomes "7".
		int j = d2.lastIndexOf('+');
		char c = d2.charAt(j + 1);
		if (j > 0 && c < 'A') {
			int i = d2.indexOf('+');
			int d = Convert.s2l(d2.substring(0, i) + d2.substring(j));
			d2 = "" + d + d2.substring(i, j);
		}
		int i1 = s2l(d1), i2 = s2l(d2) + topOff;
		if (minmax < 0 && i2 < i1)
			d1 = "" + i2;
		if (minmax > 0 && i2 > i1)
			d1 = "" + i2;
		// With minmax 0 the signed difference d2-d1 is returned instead of either delay.
		if (minmax == 0)
			d1 = "" + (i2 - i1);
		return d1;
	}

	String maxDelay(String d1, String d2) {
		return mmDelay(d1, d2, 1);
	}

	String minDelay(String d1, String d2) {
		return mmDelay(d1, d2, -1);
	}

	String sizeOf(String type) {
		String sz = "1";
		int ip = type.indexOf('[');
		int ic = type.indexOf(':');
		char lc = type.charAt(type.length() - 1);
		// "[7:0]" gives 8, "[N-1:0]" gives "N", "[N:0]" gives "N+1".
		if (ip > 0 && ic > 0) {
			sz = type.substring(ip + 1, ic);
			if (sz.endsWith("-1"))
				sz = sz.substring(0, sz.length() - 2);
			else
				sz = sz + "+1";
			if (!isAlpha(sz))
				sz = "" + Convert.s2l(sz);
		} else if (lc < '0' || lc > '9') {
			TypeDef td = typeDef(type);
			if (td == null);
			else if (isDigit(td.n))
				sz = "" + (Convert.s2l(td.n) * 8);
			else
				sz = "8*" + td.n;
		} else {
			// "_4" gives "8*4", a two-digit suffix such as "16" gives "16", otherwise the last
			// digit.
			char lc2 = type.charAt(type.length() - 2);
			if (lc2 == '_')
				sz = "8*" + lc;
			else if (lc2 >= '0' && lc2 <= '9')
				sz = "" + lc2 + lc;
			else
				sz = "" + lc;
		}
		return sz;
	}

	String subConstructorArgs(Tokens t, String arg) {
		int ip;
		while ((ip = arg.indexOf('#')) >= 0) {
			// Only one digit follows '#'; "#k" is replaced by token 3+2k, skipping the separating
			// commas.
			int iarg = arg.charAt(ip + 1) - '0';
			String narg = t.get(3 + iarg * 2);
			arg = arg.substring(0, ip) + narg + arg.substring(ip + 2);
		}
		return arg;
	}
}
