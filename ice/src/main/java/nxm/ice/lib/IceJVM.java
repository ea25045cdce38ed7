package nxm.ice.lib;

public class IceJVM implements IceHW {

	public static int saddr;
	public static int sdata;
	public static int maddr;
	public static int mdata;
	public static int ioadr;
	public static int ioctl;

	static final int rmax = 256 >> 2;	// 64
	static final int wmax = 256 >> 2;

	public static native Object getObjectAt(int addr);

	static void main()
	{
		run();
	}

	static void run()
	{
	}

	protected static void udelay(int n)
	{
		for (int i = 0; i < n; i++)
			for (int j = 0; j < 16; j++);
	}

	/** Signed integer division by shift and subtract.
	 */
	static int _idiv(int n, int d)
	{
		// Works on magnitudes and flips the sign once per negative operand, truncating toward
		// zero. For example, _idiv(-7, 2) scans the bits 0111 and returns -3.
		int negative = (n < 0) ? 1 : 0;
		if (n < 0) n = -n;
		if (d < 0) {
			d = -d;
			if (negative > 0) negative = 0; else negative = 1;
		}
		int quot = n;
		int i = 0;
		// i is the bit length rounded up to a multiple of 4; for 7 it is 4.
		while (quot != 0) { i += 4; quot = quot >> 4; }
		int rem = 0;
		quot = 0;
		for (; --i >= 0; ) {
			int bit = n & (1 << i);
			rem = (rem << 1) + (bit >> i);
			quot = quot << 1;
			if (rem >= d) {
				rem -= d;
				quot++;
			}
		}
		if (negative > 0) return -quot; else return quot;
	}

	/** Stub code that references _idiv.
	 */
	static void stubs()
	{
		int n = 0;
		int d = 0;
		// With n of 0 the bit loop never runs, so this call has no effect beyond referencing
		// _idiv.
		_idiv(n, d);
	}

	protected static void awBus(int a, int d)
	{
		/* diag bus addr register */
		saddr = a;
		saddr = a;
		/* diag bus data register */
		sdata = d;
	}

	protected static void aBus(int a)
	{
		/* diag bus addr register */
		saddr = a;
	}

	protected static void wBus(int d)
	{
		/* diag bus data register */
		sdata = d;
	}

	protected static int rBus()
	{
		/* diag bus data register */
		return sdata;
	}

	protected static int arBus(int a)
	{
		/* diag bus addr register */
		saddr = a;
		saddr = a;
		saddr = a;
		saddr = a;
		/* diag bus data register */
		return sdata;
	}

	protected static int arBusAck(int a, int delay)
	{
		/* diag bus addr register */
		saddr = a;
		/* diag bus data register */
		int d = sdata;
		// The returned value is the second read, taken after delay empty iterations.
		for (int i = 0 ; i < delay; i++);
		return sdata; 		/* diag bus data register */
	}

	protected static int arBusSync(int a)
	{
		int d;
		/* diag bus addr register */
		saddr = a;
		/* diag bus addr register */
		saddr = a;
		/* diag bus data register */
		d = sdata;
		// No timeout: spins until two successive reads agree.
		for (;;) {
			int ndata = sdata;
			if (ndata == d) break;
			d = ndata;
		}
		return d;
	}

	protected static void awMem(int a, int d)
	{
		/* diag data-addr register */
		maddr = a;
		/* diag data-bus register */
		mdata = d;
	}

	protected static int arMem(int a)
	{
		/* diag data-addr register */
		maddr = a;
		/* diag data-bus register */
		return mdata;
	}

	protected static int arMemSync(int a)
	{
		/* diag data-addr register */
		maddr = a;
		/* diag data-bus register */
		int d = mdata;
		// Each mdata access advances maddr, as memz relies on, so the address is reloaded before
		// every read. There is no timeout: it spins until two successive reads agree.
		for (;;) {
			/* diag data-addr register */
			maddr = a;
			/* diag data-bus register */
			int ndata = mdata;
			if (ndata == d) break;
			d = ndata;
		}
		/* diag data-bus register */
		return d;
	}

	static void busr(int a, int m, int n)
	{
		/* diag bus addr register */
		saddr = a;
		/* diag data-addr register */
		maddr = m;
		/* loop n times */
		for (int i = 0; i < n; i++) {
			/* diag data-bus register */
			mdata = sdata;
		}
	}

	static void busw(int a, int m, int n)
	{
		/* diag bus addr register */
		saddr = a;
		/* diag data-addr register */
		maddr = m;
		/* loop n times */
		for (int i = 0; i < n; i++) {
			/* diag data-bus register */
			sdata = mdata;
		}
	}

	static void busrwm(int a, int m, int n)
	{
		/* diag bus addr register */
		saddr = a;
		/* diag data-addr register */
		maddr = m;
		/* diag data-bus register */
		int ml = mdata;
		/* diag data-bus register */
		int mh = mdata;
		/* diag data-addr register */
		maddr = m;
		/* loop n times */
		for (int i = 0; i < n; i++) {
			/* diag bus addr register */
			saddr = ml;
			/* diag bus addr register */
			saddr = ml;
			/* diag bus data register */
			sdata = mh;
			udelay(10);
			/* diag bus addr register */
			saddr = a;
			udelay(10);
			/* diag data-bus register */
			mdata = sdata;
		}
	}

	static void memr(int ia, int ma, int n)
	{
		// The test is signed. An address with bit 31 set gives a negative result and takes the
		// word-copy path, so only bits 20 to 30 select DMA.
		if ((ia & 0xFFF00000) > 0) {
			// Words become bytes, sent in chunks of rmax (64). For example, n=40 gives 160 bytes,
			// sent as 64, 64, 32. With n=0 a zero-length transfer is still issued.
			int nn = n << 2;
			while (nn > rmax) {
				/* diag data-addr register, inc addr autoincrement */
				maddr = ma;
				/* DMA Ram to Net diag register */
				ioadr = ia;
				ioctl = rmax | 0x10000;
				nn -= rmax;
				ma += rmax;
				ia += rmax;
			}
			/* diag data-addr register, inc addr autoincrement */
			maddr = ma;
			/* DMA Ram to Net diag register */
			ioadr = ia;
			ioctl = nn | 0x10000;
		} else {
			/* loop n times */
			for (int i = 0; i < n; i++) {
				/* diag data-addr register, inc addr autoincrement */
				maddr = ia;
				/* diag data-bus register */
				int d = mdata;
				ia += 4;
				/* diag data-addr register, inc addr autoincrement */
				maddr = ma;
				/* diag data-bus register */
				mdata = d;
				ma += 4;
			}
		}
	}

	static void memw(int ia, int ma, int n)
	{
		// Same signed address test and 64-byte chunking as memr, but with the Net to Ram control
		// code.
		if ((ia & 0xFFF00000) > 0) {
			int nn = n << 2;
			while (nn > wmax) {
				/* diag data-addr register, inc addr autoincrement */
				maddr = ma;
				/* DMA Net to Ram diag register */
				ioadr = ia;
				ioctl = 0x00020000 + wmax;
				nn -= wmax;
				ma += wmax;
				ia += wmax;
			}
			/* diag data-addr register, inc addr autoincrement */
			maddr = ma;
			/* DMA Net to Ram diag register */
			ioadr = ia;
			ioctl = 0x00020000 | nn;
		} else {
			for (int i = 0; i < n; i++) {
				/* diag data-addr register, inc addr autoincrement */
				maddr = ma;
				/* diag data-bus register */
				int d = mdata;
				ma += 4;
				/* diag data-addr register, inc addr autoincrement */
				maddr = ia;
				/* diag data-bus register */
				mdata = d;
				ia += 4;
			}
		}

	}

	static void memi(int ma, int n)
	{
		/* loop n times */
		for (int i = 0; i < n; i++) {
			// Reloaded each pass because reading mdata advances it. Each word at ma supplies the
			// address for one 4-byte transfer.
			maddr = ma;
			/* DMA Net to Ram diag register */
			ioadr = mdata;
			ioctl = 0x00020004;
			ma += 4;
			udelay(50);
		}
	}

	static void memz(int ma, int n)
	{
		/* diag data-addr register, inc addr autoincrement */
		maddr = ma;
		/* loop n times */
		for (int i = 0; i < n; i++) {
			/* diag data-bus register */
			mdata = 0;
		}
	}
}
