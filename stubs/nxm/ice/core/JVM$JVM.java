package nxm.ice.core;

import java.util.HashMap;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;

/**
 * STAND-IN, not part of the project: the ICE JVM core that a card runs in its fabric. The project
 * has no JVM model of that core (nxm.ice.core.JVM holds only the card classes), so this class lets
 * "icejvm /CORE" run on a host without a card: it takes the load file that icejvm writes (CODE:
 * one code byte and one mark byte per element) and interprets the rewritten byte codes as the
 * card would, with the fat-memory mailbox of IceJVMFat at 0xfd000000 (OPCODE, DATA1, DATA2,
 * DATA3). Found by CoreFactory under the name nxm.ice.core.JVM$JVM.
 */
public class JVM$JVM extends Core {

  private static final int MBOX = 0xfd000000;
  private static final String mboxKeys = "OPCODE,DATA1,DATA2,DATA3";
  private static final int MAXSTEPS = 50000000;

  private byte[] code, mark;
  private int flags;
  private final HashMap<Integer,Integer> mem = new HashMap<Integer,Integer>();
  private final int[] statics = new int[256];
  private int maddr, saddr, ioctl;
  private final HashMap<Integer,Integer> bus = new HashMap<Integer,Integer>();

  // machine state: operand stack, frames of locals, return addresses
  private final int[] stack = new int[1024];
  private int sp;
  private final int[][] locals = new int[256][];
  private final int[] retpc = new int[256];
  private int fp, pc;
  private boolean running;

  public JVM$JVM() { setFlow(0); }

  @Override
  public int set(String key, CoreComponent.Value val) {
    int i = mboxIndex(key);
    if (isMatch(key, "CODE")) {
      int n = val.len/2;
      code = new byte[n+4];
      mark = new byte[n+4];
      for (int k=0; k<n; k++) { code[k] = val.buf[val.boff+2*k]; mark[k] = val.buf[val.boff+2*k+1]; }
    }
    else if (isMatch(key, "FLAGS")) flags = val.toL();
    else if (i >= 0) {
      mem.put(MBOX+4*i, val.toL());
      if (i == 0 && val.toL() > 0) runUntilDone();
    }
    else return super.set(key, val);
    return 0;
  }

  @Override
  public int get(String key, CoreComponent.Value val) {
    int i = mboxIndex(key);
    if (i >= 0) val.fromL(rdMem(MBOX+4*i));
    else if (isMatch(key, "FLAGS")) val.fromL(flags);
    else return super.get(key, val);
    return 0;
  }

  private int mboxIndex(String key) {
    String k = (key.length() > 2 && key.charAt(1) == ':')? key.substring(2) : key;
    String[] keys = mboxKeys.split(",");
    for (int i=0; i<keys.length; i++) if (keys[i].equalsIgnoreCase(k)) return i;
    return -1;
  }

  @Override
  public int open() {
    if (code == null) throw new MidasException("JVM core needs its CODE before open");
    halo.state = 0;
    // the class header holds an invokestatic of run() at byte 1
    pc = 1; sp = 0; fp = 0;
    locals[0] = new int[64];
    running = true;
    halo.state = 1;
    return 0;
  }

  @Override
  public int close() { running = false; halo.state = 0; return 0; }

  private int rdMem(int a) { Integer v = mem.get(a); return (v == null)? 0 : v; }

  /** Runs the program until it clears the OPCODE word of the mailbox. */
  private void runUntilDone() {
    for (int n=0; running && rdMem(MBOX) > 0; n++) {
      if (n > MAXSTEPS) throw new MidasException("JVM core did not answer OPCODE="+rdMem(MBOX));
      step();
    }
  }

  private int u1(int a) { return code[a]&0xff; }
  private int s1(int a) { return code[a]; }
  /** A word or short that icejvm packed with Convert. */
  private int word(int a) { return Convert.unpackL(code, a); }
  private int half(int a) { return Convert.unpackI(code, a); }
  /** A constant that icejvm copied from the class file (IEEE byte order). */
  private int constant(int slot) { return Convert.unpackL(code, slot*4, (byte)'I'); }
  /** Operand bytes that icejvm swapped out of class file order. */
  private int swapped2(int a) { return (short)(((code[a+1]&0xff)<<8) | (code[a]&0xff)); }
  private void push(int v) { stack[sp++] = v; }
  private int pop() { return stack[--sp]; }

  private void invoke(int slot, int next) {
    int d = word(slot*4);
    int coff = d & 0x3fff, nargs = (d >>> 28) & 0xf;
    if (d == 0) throw new MidasException("JVM core: no method in slot "+slot);
    int[] l = new int[64];
    for (int k=nargs-1; k>=0; k--) l[k] = pop();
    retpc[fp] = next;
    locals[++fp] = l;
    pc = coff;
  }

  private void ret(boolean value) {
    int v = value? pop() : 0;
    if (fp == 0) { running = false; return; }
    pc = retpc[--fp];
    if (value) push(v);
  }

  private void branch(boolean cond, int len) { pc = cond? half(pc+1) : pc+len; }

  private void step() {
    int op = u1(pc);
    // FLAGS bit 0 traces each byte code
    if ((flags & 1) != 0) System.out.printf("JVM pc=%d op=%d mark=%d sp=%d top=%d fp=%d%n", pc, op, mark[pc], sp, (sp > 0)? stack[sp-1] : 0, fp);
    int[] l = locals[fp];
    int a, b;
    if ((mark[pc] & 4) != 0) { invoke(op, pc+1); return; }  // pseudo code: call of its method slot
    switch (op) {
      case 0: pc++; break;                                        // nop
      case 2: case 3: case 4: case 5: case 6: case 7: case 8:
        push(op-3); pc++; break;                                  // iconst_m1..5
      case 16: push(s1(pc+1)); pc += 2; break;                    // bipush
      case 17: push(swapped2(pc+1)); pc += 3; break;              // sipush
      case 203: push(constant(u1(pc+1))); pc += 2; break;           // ldc_quick
      case 204: push(constant(u1(pc+2))); pc += 3; break;           // ldc_w_quick
      case 21: case 25: push(l[u1(pc+1)]); pc += 2; break;        // iload, aload
      case 26: case 27: case 28: case 29: push(l[op-26]); pc++; break;
      case 42: case 43: case 44: case 45: push(l[op-42]); pc++; break;
      case 54: case 58: l[u1(pc+1)] = pop(); pc += 2; break;      // istore, astore
      case 59: case 60: case 61: case 62: l[op-59] = pop(); pc++; break;
      case 75: case 76: case 77: case 78: l[op-75] = pop(); pc++; break;
      case 87: pop(); pc++; break;
      case 88: pop(); pop(); pc++; break;
      case 89: a = pop(); push(a); push(a); pc++; break;
      case 95: a = pop(); b = pop(); push(a); push(b); pc++; break;
      case 96: b = pop(); a = pop(); push(a+b); pc++; break;
      case 100: b = pop(); a = pop(); push(a-b); pc++; break;
      case 104: b = pop(); a = pop(); push(a*b); pc++; break;
      case 116: push(-pop()); pc++; break;
      case 120: b = pop(); a = pop(); push(a<<b); pc++; break;
      case 122: b = pop(); a = pop(); push(a>>b); pc++; break;
      case 124: b = pop(); a = pop(); push(a>>>b); pc++; break;
      case 126: b = pop(); a = pop(); push(a&b); pc++; break;
      case 128: b = pop(); a = pop(); push(a|b); pc++; break;
      case 130: b = pop(); a = pop(); push(a^b); pc++; break;
      case 132: l[u1(pc+1)] += s1(pc+2); pc += 3; break;          // iinc
      case 145: push((byte)pop()); pc++; break;
      case 146: push((char)pop()); pc++; break;
      case 147: push((short)pop()); pc++; break;
      case 153: branch(pop() == 0, 3); break;
      case 154: branch(pop() != 0, 3); break;
      case 155: branch(pop() <  0, 3); break;
      case 156: branch(pop() >= 0, 3); break;
      case 157: branch(pop() >  0, 3); break;
      case 158: branch(pop() <= 0, 3); break;
      case 159: b = pop(); a = pop(); branch(a == b, 3); break;
      case 160: b = pop(); a = pop(); branch(a != b, 3); break;
      case 161: b = pop(); a = pop(); branch(a <  b, 3); break;
      case 162: b = pop(); a = pop(); branch(a >= b, 3); break;
      case 163: b = pop(); a = pop(); branch(a >  b, 3); break;
      case 164: b = pop(); a = pop(); branch(a <= b, 3); break;
      case 167: branch(true, 3); break;                           // goto
      case 170: {                                                 // tableswitch as icejvm rewrote it
        int lo = s1(pc+1)+1, num = u1(pc+2), t = half(pc+3)&0xffff, v = pop();
        pc = (v < lo || v >= lo+num)? word(t) : word(t+4*(v-lo+1));
        break; }
      case 172: case 176: ret(true); break;
      case 177: ret(false); break;
      case 210: push(statics[u1(pc+1)]); pc += 3; break;          // getstatic_quick
      case 211: statics[u1(pc+1)] = pop(); pc += 3; break;        // putstatic_quick
      case 0xfe: push(special(u1(pc+1), 0, true)); pc += 3; break;  // get of a special static
      case 0xff: special(u1(pc+1), pop(), false); pc += 3; break;   // put of a special static
      case 182: case 183: case 184: invoke(u1(pc+1), pc+3); break;
      default: throw new MidasException("JVM core: byte code "+op+" at "+pc+" not handled");
    }
  }

  /** The I/O and memory registers behind the special statics (saddr/ioadr, sdata, ioctl, maddr, mdata). */
  private int special(int what, int v, boolean get) {
    switch (what) {
      case 2:    if (!get) saddr = v; return saddr;
      case 4:    bus.put(saddr, v); return v;
      case 8:    { Integer x = bus.get(saddr); return (x == null)? 0 : x; }
      case 16:   if (!get) ioctl = v; return ioctl;
      case 32:   if (!get) maddr = v; return maddr;
      case 0x40: mem.put(maddr, v); maddr += 4; return v;
      case 0x80: { int x = rdMem(maddr); maddr += 4; return x; }
    }
    throw new MidasException("JVM core: special register "+what+" not handled");
  }
}
