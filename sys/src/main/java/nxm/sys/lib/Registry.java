/*
 * Names and looks up commands and message handlers. Every Registry starts with table pointing at
 * one static Table, so entries are shared unless table is replaced. put also records the thread
 * each registered Command runs on, so getThreadOwner can find it later. Lookups can poll for an
 * entry to appear, and message-handler names can be routed to the global table or to a parent's
 * registry by prefix.
 */
package nxm.sys.lib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nxm.sys.inc.MessageHandler;

public class Registry
{
   static Table stable = new Table();
   public static Table handlers = new Table();
   private final Map<Thread,Command> threads =
            Collections.synchronizedMap(new LinkedHashMap<Thread,Command>());
   public Table table = stable;

   public void put(String name, Object entry)
   {
      table.put(name,entry);
      if (entry instanceof Command)
      { Command cmd = (Command)entry;
        Thread thread = cmd.thread;
        if (thread != null) threads.put(thread,cmd);
      }
   }

   public synchronized String putInstance(String name, Object entry)
   { String instanceName = name;
     int i = 0;
     while (get(instanceName)!=null) instanceName = name+"_"+i++;
     put(instanceName,entry);
     return instanceName;
   }

   public Object get(String name)
   { return get(table,name,0);
   }

   public Object get(String name, int wait)
   { return get(table,name,wait);
   }

   private static Object get(Table tbl, String name, int wait)
   {  if ((name==null)||(name.length()==0)) return null;
      // "1" is an alias for "MAIN".
      if (name.equals("1")) name = "MAIN";
      Object entry = tbl.get(name);
      // wait is in seconds and polled every 0.1 s, so wait 2 tries up to 20 more times. wait -1
      // polls nothing and throws if the entry is missing.
      int i = wait*10;
      while ((entry==null)&&(i>0))
      {  Time.sleep(.1);
         entry = tbl.get(name);
         i--;
      }
      if ((wait==-1)&&(entry==null))
         throw new MidasException("Could not find REG."+name);
      return entry;
   }

   public <T extends Command> T get(String name, Class<T> type, int wait)
   { Object entry = get(name,wait);
     if (type.isInstance(entry)||(entry==null))
     { return type.cast(entry);
     }
     throw new MidasException("Expected instance of "+type+" for REG."+name+
                              " but found "+entry.getClass());
   }

   public Command getCommand(String name, int wait)
   { Object entry = get(name,wait);
     return (entry instanceof Command)?(Command)entry:null;
   }

   public MessageHandler getMessageHandler(String name)
   { return getMessageHandler(name, 0);
   }

   public MessageHandler getMessageHandler(String name, int wait)
   { return getMessageHandler(name, wait, table);
   }

   private MessageHandler getMessageHandler(String name, int wait, Table initialRegTable)
   { if (name==null) return null;

     if (name.startsWith("XM."))
     { return XmUtil.getXmMessageHandler(name);
     }

     Table tbl = initialRegTable;
     // GLOBAL. selects the static table. PARENT. selects the parent Midas registry found through
     // this table's MAIN entry, or the static table when there is none, and repeated PARENT.
     // prefixes climb further.
     if (name.startsWith("GLOBAL."))
     { name = name.substring(7); // strip off GLOBAL.
       tbl = stable;
     } else if (name.startsWith("PARENT."))
     { Midas midas = Convert.ref2Midas(tbl.getO("MAIN"));
       if ((midas==null)||(midas.parent==null))
       { name = name.substring(7); // strip off PARENT.
         tbl = stable;
       } else
       { name = name.substring(7); // strip off PARENT.
         tbl = midas.parent.registry.table;
         if (name.startsWith("PARENT.")) return getMessageHandler(name,wait,tbl);
       }
     }
     Object entry = get(tbl,name,wait);
     return (entry instanceof MessageHandler)?(MessageHandler)entry:null;
   }

   public void remove(String name)
   { table.remove(name);
     // Drops the owner record of the calling thread, not of the removed entry's thread.
     threads.remove(Thread.currentThread());
   }

   public void clear()
   { table.clear();
   }

   public Command getThreadOwner()
   { return threads.get(Thread.currentThread());
   }

   public static String getHandlerName(String key)
   { return (String)handlers.get(key);
   }

   public static Object getHandler(String key)
   { String className = getHandlerName(key);
     if (className == null) return null;
     return Shell.getInstanceForClassName(className);
   }
}
