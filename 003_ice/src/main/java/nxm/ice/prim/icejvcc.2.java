package nxm.ice.prim;

import java.io.OutputStream;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

public class icejvcc
	extends Primitive
	implements AsciiMap
{
	KeyVector  tsc;
	KeyVector  tv;		// var -> type
	KeyVector  tl;		// var -> type Local var
	KeyVector  tm;		// method -> line index
	KeyVector  tp;
	KeyVector  tps;		// param -> prefix
	KeyVector  tfd;		// function_lang -> substitution template

	FileName fn;
	String cfname = null;
	String flow = "ARRAY";
	String traceVector = null;
	String testVector = null;
	String fifoResets = null;
	String processWrapper = null;
	String defaultDefines = null;
	String defaultFlags = null;

	int indent;
	boolean vhs;

	Vector<Line> alines = new Vector();

	boolean isCore;
	String cName = null;

	public void addEnumeration(Tokens tok, int at, int mode) {
		String lang = tok.get(at + 2);
		String vend = tok.get(at + 4);
		String verb = vend.substring(1, vend.length() - 1);
		for (int i = alines.size() - 1; i > 0; i--) {
			Line k = alines.get(i);
			Tokens ktok = k.at;
			int f = ktok.find(lang);
			if (f > 0 && ktok.eqs(f + 1, "=")) {
				String s = tok.get(0, at);
				String keepmode = ktok.get(f + 2);
				String keep = keepmode.substring(1, keepmode.length() - 1);
				String ukeep = keep.toUpperCase();
				Parser p = new Parser(keep, true);
				int code = 1;
				if (mode != -2) {
					code = mode;
				} else if (ukeep.startsWith("NONE,")) {
					code = 0;
				} else if (ukeep.startsWith("OFF,")) {
					code = 0;
				} else if (ukeep.startsWith("ALL,")) {
					code = -1;
				} else if (ukeep.startsWith("AUTO,")) {
					code = -1;
				}
				for (int j = 1; j <= p.elements(); j++) {
					String m = p.get(j);
					if (m.length() > 0) {
						String d = s + " " + verb + m + " = " + code;
						s = d + ((j < p.elements()) ? " ," : " ;");
						code++;
					}
				}
				tok.rep(s);
				return;
			}
		}
		System.out.println("Problem finding enum name for " + lang);
	}
	String parseBlockComment(String line, String tag) {
		int f = line.indexOf(" " + tag);
		int t;
		if (f > 0)
			f++;
		if (f < 0)
			return null;
		if (f < 0)
			f = line.indexOf(tag);
		if (f > 0 && isAlpha(line.charAt(f - 1)))
			return null;
		int b = line.indexOf('{', f);
		if (b < 0)
			return null;
		t = line.indexOf('}', f);
		if (t < 0)
			return null;
		int eq = line.indexOf('=', f);
		if (eq < 0 || eq > b)
			return null;
		int a = line.indexOf('!', f);
		if (a > 0 && a < eq)
			return null;
		return line.substring(b, t + 1);
	}
	void parseBlockComment(String line) {
		String z;
		z = parseBlockComment(line, "fifoResets");
		if (z != null) {
			fifoResets = z;
		}
		z = parseBlockComment(line, "testVector");
		if (z != null) {
			testVector = z;
		}
		z = parseBlockComment(line, "traceVector");
		if (z != null) {
			traceVector = z;
		}
		z = parseBlockComment(line, "processWrapper");
		if (z != null) {
			processWrapper = z;
		}
		z = parseBlockComment(line, "defaultDefines");
		if (z != null) {
			defaultDefines = z;
		}
		z = parseBlockComment(line, "defaultFlags");
		if (z != null) {
			defaultFlags = z;
		}
	}

	void addHandleAuto(String under) {
		Parser pl = new Parser(under.substring(1, under.length() - 1));
		String args = "";
		for (int i = 1; i <= pl.elements(); i++) {
			String arg = pl.get(i);
			if (arg.equals("sets")) {
				args += "sets,";
				continue;
			}
			if (arg.equals("noinit")) {
				args += "noinit,";
				continue;
			}
			String cparm = "";
			String psets = "";
			String grabs = "";
			int k = arg.indexOf('=');
			String signal = arg.substring(0, k);
			String funcs = arg.substring(k + 1);
			String meth = cfname + "_" + cName + "_" +  signal;
			String emeth = "";
			Object smeth = tm.get(meth);
			if (smeth == null) {
				System.out.println("handleAuto meth=" + meth + " not found");
				continue;
			}
			cparm = args + "i:" + signal + "_ena,";
			Line q = aline(Convert.o2l(smeth));
			String threads = "1";
			for (int j = 1; j < funcs.length(); j++) {
				char f = funcs.charAt(j - 1);
				String l = "" + f;
				if (f == 'x') {
					threads = funcs.substring(j);
					break;
				}
				String sign = q.at.get(j * 3 + 1);
				String param = q.at.get(j * 3 + 2);
				if (sign.equals("boolean"))
					sign = "";
				else
					sign += ":";
				cparm += l.toLowerCase() + ":" + sign + param + ",";
				if (f == 'i') {
					psets += "$" + param + "=%" + j + ",";
				}
				if (f == 'd') {
					grabs += "%" + j + "=$" + param + ",";
				}
				if (f == 'o') {
					grabs += "%" + j + "=$" + param + ",";
				}
				if (f == 'O') {
					grabs += "%" + j + "==$" + param + ",";
				}
			}
			emeth = "$" + signal + "_ena=T," + psets + "x=" + threads + "," + grabs;
			String ret = q.at.get(1);
			if (ret.equals("void")) {
				emeth = emeth.substring(0, emeth.length() - 1);
				cparm = cparm.substring(0, cparm.length() - 1);
			} else {
				String sign = (ret.equals("boolean") || ret.equals("int")) ? "" : (ret + ":");
				cparm += "o:" + sign + signal + "_ret";
				emeth += "%0=$" + signal + "_ret";
			}
			args = cparm + ",";
			addLine(new Tokens("public final static String handleMethod_" + signal + " = \"" + emeth + "\";"));
		}
		if (args.endsWith(","))
			args = args.substring(0, args.length() - 1);
		addLine(new Tokens("public final static String handleArgs = \"" + args + "\";"));
	}
	void addParts(String ins, Vector<Tokens> out) {
		for (int i = ins.indexOf(','); i > 0; i = ins.indexOf(',')) {
			out.add(new Tokens(ins.substring(0, i) + ";"));
			ins = ins.substring(i + 1);
		}
		if (ins.length() > 1) {
			out.add(new Tokens(ins + ";"));
		}
	}
	void addParts(String ins) {
		for (int i = ins.indexOf(','); i > 0; i = ins.indexOf(',')) {
			addLine(new Tokens(ins.substring(0, i) + ";"));
			ins = ins.substring(i + 1);
		}
		if (ins.length() > 1) {
			addLine(new Tokens(ins + ";"));
		}
	}
	int flowID(String meth) {
		return Parser.find("ARRAY,STREAM,BUFFER,BUFSTR,PACKET", meth, 0, -1);
	}
 	private String subFunction(Tokens in, int s, String fnc) {
		int b = in.find("(");
		int e = in.findBalanced(")", b);
		int t = in.find(",", b);
		if (t < 0)
			t = e;
		int u = in.find(",", t + 1);
		if (u < 0)
			u = e;
		String y = fnc.replace("X", in.get(b + 1, t));
		String z = y.replace("Y", in.get(t + 1, u));
		z = z.replace("Z", in.get(u + 1, e));
		y = z.replace("F", in.get(0, s));
		return y;
	}
	void genJ() {
		fn.setExt("java");
		TextFile tf = new TextFile(fn);
		tf.open(2);
		if (verbose)
			M.info("IceJVCC Generating: " + tf.getURL());
		tf.writeln(
		"/**\n" +
		"  Do NOT edit.\n" +
		"  This file is generated by ICEJVCC.\n" +
		"  See " + cfname + ".jv for documentation.\n" +
		"*/");
		indent = 0;
		String meth = null;
		boolean fixme = false;
		for (int z = 0; z < alines.size(); z++) {
			Tokens tok = atoken(z).copyOf();
			boolean compile = tok.eqs(4, "CoreFactory");
			boolean classic = match(tok, "public static class *");
			String tsg = null;
			if (classic) {
				setClassName(tok.get(3));
			} else if (match(tok, "public * * (") || match(tok, "private * * (")) {
				int j = 4;
				tv.clear();
				tl.clear();
				for (j = 4; j < tok.len() - 2; j++) {
					String v = tok.get(j++);
					String w = tok.get(j++);
					if (w.equals("[]")) {
						v += "*";
						w = tok.get(j++);
					}
					tv.add(w, v);
				}
			}
			if (match(tok, "public * * (")) {
				meth = tok.get(2);
				fixme = meth.equals("uploadCore");
			}
			if (match(tok, "return 0 ;") && isCore) {
				if (meth.equals("init"))
					tf.writeln("    this.halo.state=-1;");
				if (meth.equals("open"))
					tf.writeln("    this.halo.state=1;");
				if (meth.equals("close"))
					tf.writeln("    this.halo.state=0;");
			}
			String type = "";
			String u = tok.get(0);
			if (isDecl(u))
				type = u;
			String prev = "";
			for (int i = 0; i < tok.len(); i++) {
				String v = tok.get(i);
				String newv = cvtKeyJ(v);
				if (type.length() > 0 && !v.equals(",")) {
					if (i == 1 && v.equals("[]")) {
						type += "*";
					} else if (i >= 1 && isAlpha(v) && (i <= 2 || prev.equals(","))) {
						tl.add(v, type);
					}
				}
				if (tsg != null && isAlpha(v))
					newv = v + "=" + tsg + ".stk()";
				if (i == 0 && newv != null && v.endsWith("_stk"))
					tsg = newv;
				if (newv != null)
					tok.rep(i, newv);
				prev = v;
			}
			if (isLang(tok, 'J')) {
				if (tok.eqs(0, "forI")) {
					tok.rep("for (I=0; I<Nn; I++) {".replace("I", tok.get(2)).replace("Nn", tok.get(4)));
				}
				int f = tok.find("=");
				if (f == 1 && tok.eqs(2, "new")) {
					String var = tok.get(0);
					int lay = tsc.findKey(var);
					if (lay > 0) {
						tok.app(6, " " + var + ".initSub(" + lay + ",halo);");
					}
				}
				if (f > 0 && tok.eqs(f + 2, "(")) {
					String fnc = tok.get(f + 1);
					String sub = (String)tfd.get(fnc + "_J");
					if (sub != null) {
						tok = new Tokens(subFunction(tok, f, sub));
					}
				}
				String tc = format(tok, 'J');
				if (tc.indexOf("if (this.halo.prep) {") >= 0) {
					if (isCore)
						tc = tc + "  this.halo.prep=false; ";
				}
				if (!fixme) tf.writeln(tc);
				if (fixme && match(tok, "}")) {
					fixme = false;
				}
				if (match(tok, "public int open (")) {
					tf.writeln("    this.halo.state=0;");
				}
				if (compile) {
					tf.writeln("");
					tf.writeln("public static class JVM extends CORE       {                             public JVM() { setFlow(" + flow + "); } }");
					tf.writeln("public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow(" + flow + "); } }");
					tf.writeln("public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow(" + flow + "); } }");
					if (vhs)
					tf.writeln("public static class VHS extends CoreNative { public native long alloc(); public VHS() { setFlow(" + flow + "); } }");
					tf.writeln("");
					indent = 0;
				}
			}
		}
		tf.close();
	}
	void compileJ() {
		OutputStream pe = null;
		OutputStream po = null;
		JavaCompiler jcc = ToolProvider.getSystemJavaCompiler();  // Compiler
		String[] opt = new String[3];
		opt[0] = "-classpath";
		opt[1] = Shell.getProperty("java.class.path");
		opt[2] = fn.getFullName();
		jcc.run(null, po, pe, opt);
	}
	String subParamC(String s) {
		if (!isAlpha(s)) return s;
		String fix = (String)tp.get(s);
		if (fix != null)
			return cfname + "_" + s;
		fix = (String)tps.get(s);
		if (fix != null)
			return fix + "_" + s;
		return s;
	}
	String subParamsC(String in) {
		Tokens tok = new Tokens(in);
		for (int i = 0; i < tok.len(); i++) {
			String v = tok.get(i);
			String newv = subParamC(v);
			if (!newv.equals(v))
				tok.rep(i, newv);
		}
		return tok.toString();
	}
}
