/*
 * Builds one graphical control from the TYPE argument and attaches it to a parent. open picks a
 * parent from the registry (or this intrinsic), chooses an owner, builds the widget for the
 * matching type with flags from getFlags, applies common switches, stores the widget in the
 * results under /HANDLE, and adds it to the parent. It adds on the event dispatch thread for
 * widget panels. process keeps a one-shot control alive until its widget status reaches -3.
 * processMessage copies messages named after the control into the results and refreshes the widget
 * on REFRESH or SHOWN.
 */
package nxm.sys.intr;

import java.awt.Color;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import nxm.sys.inc.Installation;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.GAlert;
import nxm.sys.libg.GCalendar;
import nxm.sys.libg.GDialog;
import nxm.sys.libg.GFiles;
import nxm.sys.libg.GLabel;
import nxm.sys.libg.GLine;
import nxm.sys.libg.GList;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPanel;
import nxm.sys.libg.GPipeMonitor;
import nxm.sys.libg.GProgress;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.GSText;
import nxm.sys.libg.GText;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.MColor;
import nxm.sys.libg.WidgetPanel;
import nxm.sys.prim.list;
import nxm.sys.prim.panel;

/**
 * Create a graphic control or widget and an implementation structure.
 * 
 * @see nxm.sys.libg.GWidget
 *
 */
public class Gcontrol extends Intrinsic
{

    private String type;
    private String name;
    private GWidget widget;
    /**
     * Holds the registry object named by /PANEL, this intrinsic when none is registered, or the MW
     * of a panel or list found there.
     */
    private Object parent;
    /**
     * Set in open: this intrinsic for one-shot controls, otherwise the running macro, so widget
     * messages reach whichever handles them.
     */
    private MessageHandler owner;
    /**
     * Computed before the /WIN check, so an empty /WIN points parent at this intrinsic without
     * making the control one-shot; only /WAIT forces it on afterwards.
     */
    private boolean oneshot;
    /**
     * Default for /MSG in getFlags: true unless the parent is a GDialog, and LABEL forces it
     * false.
     */
    private boolean defMsg;
    /**
     * Seeded in open with 0x1 for non-temporary, non-one-shot controls and 0x80000000 for
     * headless. Each type branch then replaces it with getFlags output that keeps these bits.
     */
    private int flags;
    /**
     * Only the MENU, CHOICE and BUTTON branches set this; it then becomes the widget after the
     * type chain.
     */
    private GMenu menu;
    /**
     * Read from TABLE and used both by BEAN setup and, at the end of open, to set keys on the
     * finished widget.
     */
    private Table setTable = null;

    @Override
    public int open() {
        type = MA.getU("TYPE");
        name = MA.getU("NAME");
        String panel = MA.getU("/PANEL","PANEL");
        String handle = MA.getU("/HANDLE");
        parent = M.registry.get(panel);
        if( parent == null ) parent = this;
        oneshot = (parent == this);
        if ( MA.find("/WIN")) { // handles nowin defined by /WIN=
            String winString = MA.getS("/WIN");
            if ( winString == null || winString.equals("")) {
                parent = this;
            }
        }

        if( MA.getState("/WAIT")) oneshot = true;

        setTable = MA.getTable("TABLE");

        // Taken from the parent before panel or list unwrapping, so only a registry entry that is
        // itself a GDialog counts here.
        GDialog gd = (parent instanceof GDialog)? (GDialog) parent : null;
        defMsg=(gd==null);

        flags = 0;
        if( oneshot ) {
            owner = this;
        } else {
            owner = M.macro;
            if( !MA.getState("/TEMP")) flags |= 0x1;
        }

        if( MA.getState("/HEADLESS", Shell.isHeadless()) ) flags |= 0x80000000;

        // A panel is swapped for its MW only when bit 0x1 is clear, that is for one-shot or /TEMP
        // controls; persistent ones keep the panel object as parent.
        if( parent instanceof panel && (flags & 0x1) == 0) {
            parent=((panel) parent).MW;
        }

        if( parent instanceof list) {
            parent=((list) parent).MW;
        }

        if( type.startsWith("MENU")) {// displays menu/options
            String title = MA.getU("TITLE","Menu");
            String itemList = MA.getCS("P1","Item 1,Item 2,Item 3,Item 4");
            // The seed flags go into getFlags, which only ORs bits in, so 0x4000000 and the
            // earlier owner and headless bits survive.
            flags = getFlags(GMenu.flagsList, flags|0x4000000);  //OUTPUT is an option property, but for backward compatibility make it the default.
            menu = new GMenu( null, title, itemList, 0, flags, owner);
            menu.setColumns( MA.getL("/NC",0));
        } else if (type.startsWith("CHOI")) {
            String title = MA.getU("TITLE","Choice");
            String itemList = MA.getCS("P1","Item 1,Item 2,Item 3,Item 4");
            flags = getFlags(GMenu.flagsList, flags | 0x100);
            int nc = MA.getL("/NC",0);
            // With no /NC column count, 0x20000 is added; an empty TITLE adds 0x10000 the same way
            // in the next line.
            if( nc==0 )  flags |= 0x20000;
            if( title.length()==0 ) flags |= 0x10000;
            menu = new GMenu( null, title, itemList, 0, flags, owner);
            menu.setColumns( nc);
        } else if( type.startsWith("BUTT") ) {// displays menu/options
            String title = MA.getU("TITLE","");
            String itemList = MA.getCS("P1","Button 1,Button 2,Button 3");
            flags = getFlags(GMenu.flagsList, flags|0x200|0x4000000);
            int nc = MA.getL("/NC",0);
            if( nc==0 )  flags |= 0x20000;
            if( title.length()==0 ) flags |= 0x10000;
            menu = new GMenu( null, title, itemList, 0, flags, owner);
            menu.setColumns(nc);
        } else if (type.indexOf("VAL")==1) {// display and allow selection of
            // value
            char dt = type.charAt(0);
            String title = MA.getU("TITLE","Value");
            double defMax=1;
            double defMin=0;
            double defVal=.5;
            // For a type beginning with T, defaults become value 0, min 0, max -1 and increment 1.
            // Otherwise they are 0.5, 0, 1 and (1-0)/20 = 0.05.
            if( dt=='T' ) {// TFLOAT
                defMax=-1;
                defVal=0;
            }
            double value = MA.getD("P1", MA.getD("DEF", defVal));
            double min = MA.getD("P2",MA.getD("MIN", defMin));
            double max = MA.getD("P3",MA.getD("MAX", defMax));
            double defInc = (max-min)/20;
            if ( dt=='T') defInc=1;
            double inc = MA.getD("P4", MA.getD("INC", defInc));

            // Bit 0x20000 is added only when neither drag switch is given, so an explicit
            // /MSGONDRAG or /NOMSGONDRAG leaves the choice to getFlags.
            if( !MA.find("/MSGONDRAG") && !MA.find("/NOMSGONDRAG"))
                flags |= 0x20000;
            flags = getFlags(GValue.flagsList, flags);
            widget = new GValue(null,title,value,min,max,inc,dt,flags, owner);
            ((GValue)widget).setFormat(MA.getU("/FMT"),MA.getO("/MULT",null));

        } else if (type.startsWith("PROMPT")) {// prompt to enter text
            String title = MA.getU("TITLE","Input");
            String seed = MA.getCS("P1", MA.getCS("DEF","default"));
            int digits = MA.getL("P2", MA.getL("LEN", 10));
            flags = getFlags(GPrompt.flagsList,flags);
            widget= new GPrompt(null,title,seed,digits,flags,owner);

        } else if (type.startsWith("TEXT")) {// display text field, could be
            // string or text?
            String title = MA.getU("TITLE","Message");
            String text = MA.getCS("P1","");
            int cols = MA.getL("P2",24);
            int rows = MA.getL("P3",1);
            flags = getFlags(GText.flagsList,flags);
            widget= new GText(null,title,text,cols,rows,flags,owner);

        } else if (type.startsWith("LIST")) {// display a text field which
            // cannot be edited
            String title = MA.getU("TITLE","Title");
            String text = MA.getCS("P1","");
            int cols = MA.getL("P2",24);
            int rows = MA.getL("P3",1);
            flags = getFlags(GList.flagsList, flags);
            widget= new GList(null,title,text,cols,rows,flags,owner);

        } else if (type.startsWith("FILE")) {// prompt to enter text
            String title = MA.getU("TITLE","FileName");
            String seed = MA.getCS("P1", "");
            String filt = MA.getCS("P2", "*.tmp|prm");
            String raux = MA.getCS("P3", MR.getS("AUX.WRITE"));
            int cols = MA.getL("P4",50);
            int rows = MA.getL("P5",15);
            flags = getFlags(GFiles.flagsList,flags);
            // Bit 0x1 here comes from the combined flags, including the non-temporary bit open
            // sets. When it is on, a GPrompt is built with the file arguments; otherwise a GFiles
            // browser is built.
            if( (flags&0x1)!=0)
                widget= new GPrompt(null,title,seed,filt,raux,M,cols,rows,flags,owner);
            else
                widget= new GFiles(null,title,seed,filt,raux,M,cols,rows,flags,owner);

        } else if (type.startsWith("PROG")) {// prompt to enter text
            // P1 to be the options buttons "RUN,Pause,Exit ..." P2 to be the message.
            String title = MA.getU("TITLE","Message");
            String itemList = MA.getCS("P1","Run,Pause,Exit");
            String text = MA.getCS("P2","Job Completion Status");
            int cols = MA.getL("P3",0);
            int rows = MA.getL("P4",0);
            flags = getFlags(GProgress.flagsList, flags);
            widget = new GProgress( null,title,itemList,text,cols,rows,flags,owner);

        } else if (type.startsWith("LABEL")) {// section label
            defMsg=false;
            String title = MA.getCS("TITLE","Section Title");
            String active = MA.getS("P1","Open");
            flags = getFlags(GLabel.flagsList,flags);
            widget = new GLabel(null,title,active,flags,owner);

        } else if (type.startsWith("LINE")) {// display a separator line
            Color c = MColor.getColor( MA.getS("P1",MColor.toString(GLine.DEF_COLOR)));
            int thickness = MA.getL("P2",4);
            int percent = MA.getL("P3",100);
            int linePos = GLine.getLinePosValue(MA.getS("P4","LEFT"));
            flags = getFlags(GLine.flagsList, flags);
            widget = new GLine(null,name, c, thickness, percent, linePos, flags, owner);
        } else if (type.startsWith("ALERT")) {// display a message and obtain Yes/No/Cancel value
                String title = MA.getU("TITLE","Alert");
                String text = MA.getCS("P1","Message Text");
                String itemList = MA.getCS("P2","OK");
                int def = MA.getL("P3",1);
                int timeout = MA.getL("/TIMEOUT",-1);
                flags = getFlags(GAlert.flagsList,flags);
                widget = new GAlert( null, title, text, itemList, def, flags, owner, timeout);
        } else if (type.startsWith("PANEL")) {// panel is a group of widgets or a specialized window.
            String title = MA.getCS("TITLE","Panel");
            int pw = MA.getL("P1", MA.getL("WIDTH",200));
            int ph = MA.getL("P2", MA.getL("HEIGHT",200));
            flags = getFlags(GPanel.flagsList, flags);
            widget = new GPanel(null,title, pw, ph, flags, owner);

        } else if (type.startsWith("DIALOG")) {// dialog is a popup window with panel and buttons
            String title = MA.getCS("TITLE","Dialog");
            int pw = MA.getL("P1",200);
            int ph = MA.getL("P2",200);
            flags = getFlags(GDialog.flagsList, flags);
            String buttonsList = MA.getCS("P3","Submit,Cancel");
            String noCloseList = MA.getCS("P4",null);
            widget = new GDialog(null,title, pw, ph, buttonsList, noCloseList, flags, owner );
            // The dialog is put in the registry under the handle, so a later control whose /PANEL
            // names that handle finds this dialog as its parent.
            if( handle.length() > 0 )
                M.registry.put(handle, widget);
            else
                M.error("The use of DIALOG without the /HANDLE switch is no longer supported");

        } else if (type.startsWith("TABLE")) {// dialog built from a table
            String title = MA.getCS("TITLE","Table");
            Table table = MA.getTable("P1");
            Table config = MA.getTable("P2");
            flags = getFlags(GDialog.flagsList, flags);
            widget = new GDialog(null,title, table, config, flags, owner );

        } else if (type.startsWith("PIPE")) {// pipe monitor
            String title = MA.getU("TITLE","NOPIPE" );
            flags = getFlags(GPipeMonitor.flagsList, flags | 0x100);
            widget = new GPipeMonitor(null,title, M, flags, owner);
            ((GPipeMonitor)widget).setFormat(MA.getU("/FMT") );

        }else if (type.startsWith("QUERY")) {// Query Widget
            String title = MA.getU("TITLE","QUERY");
            Object obj = MA.getO("P1",MR);
            String itemList = MA.getS("P2");
            flags = getFlags(GQuery.flagsList, flags);
            widget = new GQuery(null, title, obj, itemList,flags, owner);

        }else if (type.startsWith("CALENDAR")) {// Creates a Calendar widget
            flags = getFlags(GCalendar.flagsList, flags);
            widget = new GCalendar(null, name, flags, owner);

        } else if( type.startsWith("STEXT") ) {// Create STEXT control from Text widget which includes Search.
            String title = MA.getU("TITLE","Message");
            String stext = MA.getCS("P1","");
            int cols = MA.getL("P2",24);
            int rows = MA.getL("P3",1);
            flags = getFlags(GSText.flagsList, flags);
            widget= new GSText(null,title,stext,cols,rows,flags,owner);
        } else if( type.equals("BEAN") ) {// create
                                            // GWidget
                                            // containing
                                            // a
                                            // custom
                                            // Componant
            flags = getFlags(GWidget.flagsList, flags);
            String className = MA.getCS("P1"); // class name of GWidget to instantiate (derived from GWidget)
            // The class is loaded by name and built through its public no-argument constructor.
            // Each reflection failure reports its cause through M.error with a hint about what the
            // class needs.
            try {
                Class<?> clazz = Class.forName(className);
                Object obj = clazz.getConstructor().newInstance(); // Get instance object
                if( obj instanceof GWidget ) {
                    String title = MA.getCS("TITLE","Bean");
                    widget = (GWidget) obj;
                    widget.setupBean(name,null,title,flags,owner,setTable);
                } else {
                    M.error("The class "+ className+ " must extend GWidget.");
                }
            } catch (ClassNotFoundException e) {
                M.error("The class for " + className + " could not be found.", e);
            } catch (InstantiationException e) {
                M.error("Check that the class "+className+" has an empty constructor.", e);
            } catch (IllegalAccessException e) {
                M.error("Check that the class "+className+" is public.", e);
            } catch (NoSuchMethodException e) {
                M.error("Check that the class "+className+" has an empty constructor.", e);
            } catch (InvocationTargetException e) {
                M.error("There is an issue with the constructor in the class "+className, e);
            }
        } else {
            M.warning("Unknown widget type: " + type);
            // Returns before any widget exists, so none of the common setup below runs for an
            // unknown type.
            return 9;
        }

        if (menu != null) {
            menu.setMidas(M);
            int idef = MA.getL("/IDEF");
            String sdef = MA.getCS("P2");
            // A positive /IDEF selects the menu entry by number; otherwise the P2 string selects
            // it by text.
            if( idef > 0 ) {
                menu.setValue(idef);
            } else
                menu.setValue(sdef);
            widget = menu;
        }

        widget.setLabel(name);
        // The installation switch sets whether /WTHEME is applied before or after /THEME.
        // Whichever runs last wins where both set the same look.
        if( ! Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME)
        	widget.setWidgetTheme(MA.getO("/WTHEME"));
        
        Object themeObj = MA.getO("/THEME");
        if( themeObj != null ) widget.setTheme(themeObj);
        if( Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME)
        	widget.setWidgetTheme(MA.getO("/WTHEME"));
        widget.setMonitor(MA.getU("/MON"));
        widget.setGroup(MA.getU("/GRP"));
        widget.setUnits(MA.getCS("/UNITS"));
        widget.fixLineHeight(MA.getL("/LH", 0));
        widget.fixHeight(MA.getL("/WH", 0));
        widget.fixWidth(MA.getL("/WW", 0));
        widget.setFontSize(MA.getL("/WFS", 0));
        widget.setMidas(M);
        if (MA.isPresent("/TOOLTIP")) {
        	String text = MA.getS("/TOOLTIP");
        	widget.setToolTipText(text);
        }
        if (MA.isPresent("/NOALTTITLE")) {
        	boolean val = MA.getState("/NOALTTITLE");
        	widget.setNoAltTitle(val);
        }
        if (MA.isPresent("/EVENTFILTER"))  {
        	widget.eventFilter = MA.getOptionMask("/EVENTFILTER", "NoMouse,NoKeyBoard,NoIconify,NoMove,NoRefresh,NoPushPop,NoMiddleMouse", widget.eventFilter);
        }
        // The table is looked up by the widget's label, which is the NAME argument, and a found
        // value replaces the value the widget was built with.
        Table gcdt =  MA.getTable("/GC");  // overwrites the widget value after initialization.
        if (gcdt != null) {
            String value = gcdt.getS(widget.label);
            if( value != null) widget.setValue(value);
        }
        // The widget is stored under the handle in the results even when no /HANDLE was given.
        MR.put(handle, widget);
        if (oneshot) {
            // Used for one-shot controls, whose parent is always this intrinsic, since oneshot is
            // only true when parent is this or /WAIT is set.
            widget.addTo(parent);
        } else if (WidgetPanel.isWidgetPanel(parent)) {
            // A widget inside a dialog takes the dialog's widget theme unless /WTHEME was given.
            if ((gd != null) && !MA.isPresent("/WTHEME")) {
                widget.setWidgetTheme(gd.getWidgetTheme());
            }
            if( EventQueue.isDispatchThread() )  WidgetPanel.addWidgetViaReflection(parent, widget);
            else {  // add the widget on the event dispatch thread
                    try {
                     // invokeAndWait blocks until the widget is added, so the key setting below
                     // runs after the widget is in the panel. Any exception is printed and open
                     // still returns 0.
                     EventQueue.invokeAndWait(new Runnable() {
                        @Override
                         public void run() {
                             WidgetPanel.addWidgetViaReflection(parent, widget);
                        }});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        } else
            widget.addTo(parent);
        if (setTable != null && widget != null) {
        		// Runs last, so values from the TABLE argument override those set by switches
        		// above.
        		KeyObject.setKeys(widget, setTable, args, 0);
        }
        return 0;
    }

    /**
     * While a one-shot widget's status is not -3 this returns -1. Persistent controls, and
     * one-shot ones once the status reaches -3, return 9.
     */
    public int process() {
        if( oneshot && widget.status != -3 )
            return -1;
        return 9;
    }

    public int processMessage(Message msg) {
        // A message whose name equals the control NAME stores its data in the results under that
        // name, which is how the macro sees the chosen value.
        if( msg.name.equals(name) ) {
            MR.put(name,msg.data);
        } else if( msg.name.equals("EXIT")) {
            return 9;
        } else if( msg.name.equals("REFRESH")) {
            widget.refresh();
        } else if( msg.name.equals("SHOWN")) {
            widget.refresh();
        } else
            M.info("Unhandled message: " + msg.name);
        return 0;
    }

    /**
     * Combines the caller's seed with the shared /MSG and input-border switches, then with /FLAGS
     * and any switch spelled in flagsList. Each entry in flagsList owns the bit at its position,
     * starting at 0x1.
     */
    private int getFlags(String flagsList, int flags) {
        // Turning /MSG off, or leaving it off when defMsg is false, adds 0x10.
        if( !MA.getState("/MSG", defMsg) ) flags |= 0x10;
        String vbox = MA.getU("/INPUTBORDER",MA.getU("/VBOX"));
        // PERM adds 0x40 and MO adds 0x80, with /INPUTBORDER taking precedence over /VBOX.
        if( vbox.equalsIgnoreCase("PERM") ) flags |= 0x40;
        else if( vbox.equalsIgnoreCase("MO") ) flags |= 0x80;

        KeyVector kv = MA.getKV();
        // With nothing past the positional arguments, for example nargs 3 and a key vector of size
        // 4, the method returns here. /FLAGS and /TITLE are then never read.
        if ( MA.nargs+1  >= kv.size()) return flags;

        flags |= MA.getOptionMask("/FLAGS", flagsList, 0);

        // each switch named in flagsList (or NO + name) sets the bit at its position
        Parser parser = new Parser(flagsList.toUpperCase());
        String[] list = parser.getArray(0);
        // Example with flagsList "WAIT,NOEDIT": /WAIT true sets mask 0x1, and /EDIT false matches
        // NOEDIT and sets mask 0x2. A switch named in neither adds nothing.
        for(int i = MA.nargs+1; i < kv.size(); i ++) {
            String key = kv.getKey(i);
            if( key.charAt(0) == '/' ) {
                String ykey = key.substring(1);
                String nkey = "NO"+ykey;
                int mask=1;
                for(int j=0;j<list.length;j++) {
                    if( ykey.equals(list[j]) && MA.getState(key)) flags|=mask;
                    if( nkey.equals(list[j]) && !MA.getState(key)) flags|=mask;
                    mask<<=1;
                }
            }
        }
        // /TITLE adds 0x10000000 only on this path, past the early return above.
        if( MA.getState("/TITLE") ) flags |= 0x10000000;
        return flags;
    }

}
