package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
* Changes the next line to be executed in a macro to a labeled line.
*/
public class Goto extends Intrinsic{

public Goto(){
}

public int process(){
   String labelName;
   int labelIndex;
   
   // Only meaningful while a macro is running.
   if(M.macro == null){
      M.error("No macro executing ...");
      return(9);
   }
   labelName = MA.getU("NAME");
   labelIndex = M.macro.lookupIndex(labelName);
   // An index of 0 or less counts as not found, so execution carries on at the next line.
   if(labelIndex > 0){
      M.macro.nextIndex = labelIndex;
   }else{
      M.error("Label name "+labelName+" not found");
   }
   return(9);
}
}
