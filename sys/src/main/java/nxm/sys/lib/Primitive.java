package nxm.sys.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;

public class Primitive extends Command implements DataTypes,Constants {
public int bufSize=32*1024,
		     xfer=1024;
public double todo=-1.0;

public int todo() {
	int ndo;
    if(todo<0)
        ndo=xfer;
    else
        if(todo > xfer)
            ndo=xfer;
        else
            ndo=(int)todo;
    todo-=ndo;
    return(ndo);
    }
    
// sets the number of elements left to do
public void todo(double elements) { todo=elements; }

private DataFile progressFile;
private String progressLabel;

/**
 * Names the file whose read position shows how far this primitive has got, with a label for
 * the status (see getStatus).
 * @param df    the file (normally the input), null for none
 * @param label the text shown with the progress
 */
public void setProgressFeed(DataFile df, String label) {
    progressFile = df;
    progressLabel = label;
}

/**
 * The status, with the progress through the progress feed file (for example
 * "PROCESS copy a to b 40%") while it is open.
 */
@Override
public String getStatus() {
    DataFile df = progressFile;
    if (df == null || !df.isOpen || df.getSize() <= 0) return super.getStatus();
    long pct = Math.round(100.0 * df.seek() / df.getSize());
    return super.getStatus() + " " + (progressLabel == null ? "" : progressLabel + " ") + pct + "%";
}


/**
 * All commands extending the {@code Primitive} class will be pipable 
 * @return true for all commands extending this command
 */
@Override
public boolean isPipable() { return(true); }

}
