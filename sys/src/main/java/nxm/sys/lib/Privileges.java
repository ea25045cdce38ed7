/*
 * Defines privilege names and matching bit flags, and turns the shell's current privilege mask
 * into text.
 */
package nxm.sys.lib;

public class Privileges {
public static final String privsList="EXECUTE,QUERYOS,SOCKET,FILE,NATIVE,MULTICAST";

/* Privilege flag bits, in the order of privsList */
public static final int PRIV_EXECUTE       =  0x00000001,
                                    PRIV_QUERYOS       =  0x00000002,
                                    PRIV_SOCKET        =  0x00000004,
                                    PRIV_FILE          =  0x00000008,
                                    PRIV_NATIVE        =  0x00000010,
                                    PRIV_MULTICAST     =  0x00000020,

                                    PRIV_NONE          = 0x00000000,
                                    PRIV_ALL           =    0xffffffff;


@Deprecated
public Privileges() { }

/**
 * Returns "ALL" only when every bit is set; otherwise the mask is turned into names from
 * privsList, where each name's position matches its bit.
 */
public static String getPrivMaskString() {
	String maskStr=null;
	int mask = Shell.privs;
	if(mask==Privileges.PRIV_ALL)
		maskStr="ALL";
	else
		maskStr=Parser.mask2s(Privileges.privsList,mask);
	return(maskStr);
	}
}
