package nxm.sys.lib;

import nxm.sys.inc.Constants;

/**
  Intrinsic is the super class for the intrinsic commands that run
  from Midas thread commands that require their own thread of operation.<p>
*/
public class Intrinsic extends Command implements Constants
{
  public int nextIndex;
/**
  The command that handles the messages of this command (this command itself or the current macro).
*/
  public Command messageHandler;

/**  
  Get the queue upon which to place the request.  This is the M.queue
  if this is being invoked from the Shell thread (not from a macro),
  or the M.macro.queue if being invoked from a macro (cmd or GUI).
*/
  protected MessageQueue getQueue()  
  { 
    // Choosing the handler here ties replies to whichever queue is returned, so messageHandler and
    // the queue always belong to the same thread.
    if ( M.macro == null ) 
      {messageHandler = this; return M.queue; } 
    else 
      {messageHandler = M.macro; return M.macro.queue;} 
  }

/**
  The default process() of an Intrinsic does no work and returns 9 (done).
*/
  public int process() { return 9; }

 /**
   The run method of an Intrinsic. <p>
  
   Calls open(), then process() repeatedly until the command is interrupted
   or process() returns 9 or 10, and finally close(). A process() status of -1
   waits pollTime seconds and a status of 8 waits 0.1 seconds before the next call. <p>
  */
   public void run()
   {
     runEnter();
     if ( ! getInterrupt() )
     {
       try
       {
         int status;
         state = 1;
         status = open();
          
         // continued processing or opening error
         while ( !getInterrupt() && ! ( status == 9 || status == 10 ) )
         {
           state = 2;
           status = process();
           if ( status == -1 )
             Time.sleep(pollTime); // idle for a while before trying again
           else
           if ( status == 8 )
             Time.sleep(0.1); // let things idle before trying again
         }
         // close() runs after an interrupt as well as after normal completion, but not when an
         // exception escapes open() or process().
         state = 3;
         status = close();
       }
       catch ( Exception e )
         { processException(e); }
     }
     runExit();
     // Only commands started from the Shell thread check out here; under a macro the macro stays
     // responsible.
     if (M.macro == null) checkout();
   }
 }
