/*
 * Runs an endless loop that serves arithmetic and transfer requests posted in a mailbox at
 * 0xfd000000, bumping a heartbeat word after each poll. processMessage reads a request code and
 * two operands, writes the result back through mdata, then replaces the code with its negation.
 */
package nxm.ice.lib;

public class IceJVMFat extends IceJVM {

// Fat Memory Access Server Loop

	public static int store0;
	public static int store1;
	public static int store2;
	public static int store3;

	public static void run()
	{
		int j = 1;

		for (;;) {
			processMessage();
			// Counts polls, not served requests, since it runs even when no request was pending.
			awMem(HBT, j++);
		}
	}

	public static void processMessage()
	{
	    maddr = 0xfd000000; // request mailbox

		int work0 = mdata; // Get request

		// A code of zero or below means nothing is pending, so no acknowledgement is written.
		if (work0 <= 0) return;

		int work1 = mdata;
		int work2 = mdata;

		switch (work0) { // switch on request code
		case 1:
			mdata = work1 + work2; break;
		case 2:
			mdata = work1 - work2; break;
		case 3:
			mdata = work1 * work2; break;
		case 4:
			mdata = work1 / work2; break;
		case 5:
			mdata = work1 << work2; break;
		case 6:
			mdata = work1 >> work2; break;
		case 7:
			mdata = work1 & work2; break;
		case 8:
			mdata = work1 | work2; break;
		case 9:
			mdata = work1 ^ work2; break;
		case 10:
			// When work2 is zero or negative, work1 is returned unchanged.
			for (int i = 0; i < work2; i++) work1 += 1;
			mdata = work1;
			break;
		case 11:
			store1 = work1;
			store2 = work2;
			store3 = store1 + store2;
			mdata = store3;
			break;
		case 12: //Read FatMem Example
			mdata = work1;
			maddr = work2;
			ioadr = 0x4000;
			ioctl = 0x00010000 | work1;
			break;
		case 13: //Write FatMem Example
			mdata = work1;
			maddr = work2;
			ioadr = 0x4000;
			ioctl = 0x00020000 | work1;
			break;
		default:
			mdata = 999;
			break;
		}

		// Signal request done
		maddr = 0xfd000000;
		// The negative code marks the request done and makes the next poll skip it.
		mdata = -work0;
		return;
	}
}
