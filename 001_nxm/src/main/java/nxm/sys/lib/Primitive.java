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


/**
 * All commands extending the {@code Primitive} class will be pipable 
 * @return true for all commands extending this command
 */
@Override
public boolean isPipable() { return(true); }

}
