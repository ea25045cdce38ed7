package nxm.sys.prim;

/** DATALIST is the LIST primitive under the name STATUS /D runs. */
public class datalist extends list { }
