/*
 * Defines a stream core whose Java version reads and discards long values from its input while the
 * input is readable and the output writable, and never writes output. Its one setting is a FLAGS
 * value that set stores and get returns. JVM runs this Java core, while CPU, ICE and VHS get their
 * instances from native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DAT2PKT extends CoreFactory {
public static final int    FLOW=1;
public static final int    BW=32;

public static class JVM extends CORE {{ setFlow(1); }}
public static class CPU extends CoreNative {{ setFlow(1); }
    public native long alloc();}
public static class ICE extends CoreNative {{ setFlow(1); }
    public native long alloc();}
public static class VHS extends CoreNative {{ setFlow(1); }
    public native long alloc();}

public static class CORE extends Core {
    int flags;
    public int init() {
        halo.state=-1;
        return 0;
    }
    public int set(String n, CoreComponent.Value v) {
        if(isMatch(n,"L:FLAGS")) {
            flags=v.toL();
        } else {
            return super.set(n,v);
        }
        return 0;
    }
    public int get(String n, CoreComponent.Value v) {
        if(isMatch(n,"L:FLAGS")) {
            v.fromL(flags);
        } else {
            return super.get(n,v);
        }
        return 0;
    }

    @Override
    public int open() {
        // The state moves from 0 to 1 with nothing allocated in between; init starts it at -1 and
        // close returns it to 0.
        halo.state=0;
        halo.state=1;
        return 0;
    }

    public int process(CoreComponent.Stream i, CoreComponent.Stream o) {
        // o is never written and only gates the loop, which ends once input has nothing to read or
        // output cannot take writes.
        while(i.rok && o.wok) {
            i.rdL();
        }
        return 0;
    }
    @Override
    public int close() {
        halo.state=0;
        return 0;
    }
}
}
