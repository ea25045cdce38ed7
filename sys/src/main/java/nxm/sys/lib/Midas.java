package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import nxm.sys.inc.ANSIColor;
import nxm.sys.inc.Debug;
import nxm.sys.inc.IDable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ProvisionalUseOnly;

/**
 * Midas manages the data space of a Midas process. A context to which a user is
 * attached will have a Midas to keep track of points, objects, configurations,
 * etc ... for that context
 *
 */
@CallStackUtil.IgnoreStackElement
public class Midas implements Cloneable, MidasReference {

    /**
     * Source lines shown around a frame in SuperTrace output: lines from lineNum-4 through
     * lineNum+2, e.g. frame line 50 shows 46..52 with 50 marked.
     */
    private static final int CONTEXT_PRE = 4;
    private static final int CONTEXT_POST = 2;
    /**
     * Only the first 16 frames of each throwable are tried for source lines; deeper frames are
     * printed without source.
     */
    private static final int CODE_LIMIT = 16;
    private static final Pattern JAVA_FILE = Pattern.compile("[A-Za-z0-9_$]+[.]java");
    /**
     * Matches names with exactly four dot-separated parts starting with nxm, such as
     * nxm.sys.lib.Midas; nested or deeper packages are not looked up for source.
     */
    private static final Pattern NXM_CLASS = Pattern.compile("nxm[.][^.]+[.][^.]+[.][^.]+");

    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    public static final int DEPRECATE = 3;
    ////////////////////////////////////////////
    //Begin Messages
    ////////////////////////////////////////////
    /**
     * Message mode for non-error interactive output
     */
    public static final int INTERACTIVE = 4;
    ////////////////////////////////////////////
    //Begin PIPES
    ////////////////////////////////////////////
    public static final int POFF = 0;
    public static final int PINIT = 1;
    public static final int PRUN = 2;
    public static final int PPAUSE = 3;
    public static final int PWAIT = 4;
    public static final int PSTOP = 5;
    /**
     * Pipe Mode names
     */
    static final String pipeModes = "Off,Init,Run,Pause,Wait,Stop";
    /**
     * Pipe modes are 0-based while the name list is read 1-based, so -1 lines the two up.
     */
    static final int pipeModesOffset = -1; //index offset for pipes table access
    ////////////////////////////////////////////
    //Begin Instance Data
    ////////////////////////////////////////////
    private static Logger DEF_LOGGER = MidasToJavaLog.BOOTSTRAP_JAVALOGGER;
    private static boolean javaVsMidasDebug = false; //does additional traces for debugging related to Java -vs- Midas behavior

    public Registry registry; //active Midas Registry
    public Dictionary dictionary; //active Midas Dictionary
    public Results results; //active Midas Results
    public Table pipes; //active Midas pipes table
    public MessageQueue queue; //Message queue
    public Macro macro; //active macro
    public int pipeMode; //MIDAS_PIPE mode: 0=off 1=init 2=run 3=pause 4=wait 5=stop
    @Deprecated
    public Terminal terminal; //Terminal object
    public Logger logger; //If non-null, message processing executed from it instead of just sending to terminal
    public String msglog; //If Message Logging is on, contains name of it's active MessageLog object
    public CoreIO io; //active CoreIO object
    public int verify; //bitmask of verify options
    public int debug; //bitmask of debugging info, defaulted to 0 unless midas_default_debug.txt is present in classpath resource
    
    private static boolean useANSIColors = false; //do we use ANSIColors by default
    private static int fromLength = -1; //the number of characters to display in the 'from' of from in a message

    private static boolean useLogUtilities = false; //do we translate messages like from(), display, etc to the highest level log instead of just the logger.

    public long timer = 0L; //Timer
    public long elapse = 0L; //Elapsed time

    public int status; //status code
    public double pause = 0.0125;
    public Midas parent; //If this was cloned, then it's clone's parent Midas
    public String lastMessageString; //Last message string processed

    private int timeStamp; //Timestamp level for messages, 0=no timestamp
    
    /**
     * These initializers read nmJavaMode, which is declared after them; it is static, so it is
     * already set when any instance field runs.
     */
    private boolean javaBehavior = !"OFF".equals(nmJavaMode); //Should commands and operations run in Java specific behaviors?
    private boolean autoDetectBehavior = "AUTO".equals(nmJavaMode); //Was javaBehavior autoDetected, or forced depending on nm_java_mode
    
    /**
     * OFF keeps Midas behaviors, AUTO turns on auto-detection, and any other value turns on Java
     * behaviors; defaults to OFF if unset.
     */
    private static String nmJavaMode= Import.getEnv("NM_JAVA_MODE","OFF"); //obtains current nm_java_mode - OFF means always Midas behaviors, AUTO means autodetect Java vs Midas behaviors, {anything else} otherwise turn on Java behaviors
    private static boolean forceAutoDetect = false; //used to force see the AUTO nmJavaMode in test circumstances
    private static boolean forceJavaBehaviorDefault = false; //used to force Java behaviors by default in test circumstances

    private int buildStatus;
    private Table buildErrors;
    private int errorCount;

    /**
     * Construct a new stand alone object - note that no shell,machine,etc data
     * is allocated into Midas in this constructor. This is for standalone
     * operation.
     */
    public Midas() {
        registry = new Registry();
        dictionary = new Dictionary();
        pipes = new Table();
        results = new Results(this);
        io = new CoreIO(this);
        queue = new MessageQueue(this, null);
        terminal = new Terminal(this);
        logger = DEF_LOGGER;
        verify = 0;
        // Reads the first usable line of the debug resource; stays 0 if the resource is absent.
        debug = loadDebugDefault(); //parameterize debug using default settings in file
        // Starts at -1 so a fresh context does not report a status it never set.
        status = -1;
        pipeMode = POFF;
        timeStamp = 0;
        
        // Test overrides of the NM_JAVA_MODE defaults
        if (forceAutoDetect) {
            autoDetectBehavior=true;
        }
        if (forceJavaBehaviorDefault) {
            javaBehavior = true;
        }
        if(javaVsMidasDebug){
            System.out.println("#JvsM Midas Constructed with autoDetectBehavior:"+autoDetectBehavior+" javaBehavior defaulted to:"+javaBehavior);
        }
        
        // Must run last so buildErrors is a fresh Table and never null after construction.
        resetBuildStatus();
    }

    /**
     * Constructs a sub-Midas from the current Midas by cloning it
     *
     * @return the cloned sub-midas
     */
    public Midas cloneOf() {
        Midas midas;
        try {
            // The shallow clone shares dictionary, results, pipes, terminal and macro with this
            // Midas; only the fields reset below get their own copies.
            midas = (Midas) this.clone();
            midas.io = new CoreIO(midas); //each cloned Midas gets its own CoreIO
            midas.queue = new MessageQueue(midas, null);
            // A fresh registry means the child has no thread owner or SHELL entry from the parent.
            midas.registry = new Registry();
            midas.parent = this;
            // The child takes the default logger, not this Midas's logger, so a test logger set on
            // the parent does not pass down.
            midas.logger = DEF_LOGGER;
            midas.lastMessageString = null;
            midas.javaBehavior = this.javaBehavior;//Copy current behaviour to child - if change any child behaviour, don't want to affect parent
                    
        } catch (CloneNotSupportedException e) {
            info("Clone not supported");
            // If cloning fails, the caller gets this same Midas, so changes meant for a child
            // change the parent.
            return this;
        }

        if(javaVsMidasDebug) {
            System.out.println("#JvsM Midas clone with autoDetectBehavior:"+midas.autoDetectBehavior+
                          " javaBehavior defaulted to:"+midas.javaBehavior);
        }
        return midas;
    }
    
    /**
     *
     * Detach - reset pipe mode, macro and message log
     */
    public void detach() {
        pipeMode = POFF;
        macro = null;
        msglog = null;
    }

    /**
     * Print CharSequence to terminal with new line
     *
     * @param text to be printed
     */
    public void type(CharSequence text) {
        message(text, INTERACTIVE);
    }

    /**
     * Print CharSequence to text without new line and include
     * thread who sent message
     * @param text to be printed
     */
    public void print(CharSequence text) {
        Object from = registry.getThreadOwner();
        // Passing true writes without a trailing newline, so repeated print calls build one line.
        message(text, INTERACTIVE, from, true);
    }

    public String getCurrentPathString(){
        return results.getS("OPT.PATH");
    }

    public String[] getCurrentPathArray(){
        // Splits on commas; an empty OPT.PATH gives a one-element array holding an empty string.
        return results.getS("OPT.PATH").split(",");
    }

    /**
     *
     * Print a string to terminal with newline
     * @param text to be printed
     */
    public void println(CharSequence text) {
        message(text, INTERACTIVE);
    }

    /**
     * If debug Deprecate bit is set, sends message about some Midas
     * feature is deprecated and should not be used in future releases.
     *
     * @param msg Message to be displayed
     */
    public void deprecate(CharSequence msg) {
        // Deprecate is the tenth name in the debug mask list.
        if ((debug & Debug.DEPRECATE) != 0) {
            message(msg, DEPRECATE);
        }
    }

    /**
     * Sends an informational message about some behavior to note.
     *
     * @param text Message to be displayed
     */
    public void info(CharSequence text) {
        message(text, INFO);
    }
    /**
     * Sends an informational message about some behavior to note based on Throwable.
     *
     * @param t Throwable used to get message to be displayed
     */
    public void info(Throwable t) {
        info(t.toString());
    }

    /**
     * Send a warning message about some posible condition or behavior
     *
     * @param text message to be displayed
     */
    public void warning(CharSequence text) {
        message(text, WARNING);
    }

    /**
     * Send a warning message about some posible condition or behavior
     *
     * @param t Throwable used to get message to be displayed
     */
    public void warning(Throwable t) {
        warning(t.toString());
    }

    /**
     * Throws a standard Java MidasException with the given message.
     *
     * @param text Message for exception
     */
    public void error(String text) {
        throwMidasException(text, null);
    }

    /**
     * Throws a standard Java MidasException with the message from the cause Throwable.
     *
     * @param t Throwable to get message from
     */
    public void error(Throwable t) {
        throwMidasException(t.getMessage(), t);
    }


    /**
     * Throws a MidasException with the given msg and cause.
     *
     * @param text Message for exception
     * @param t Cause to be associated with MidasException
     */
    public void error(CharSequence text, Throwable t) {
        String str = (text == null) ? null : text.toString();
        throwMidasException(str, t);
    }

    /**
     * Throws a MidasException with the given msg.
     *
     * @param text Message for exception
     */
    public void except(String text) {
        throwMidasException(text, null);
    }

    /**
     * Throws a MidasException with the message from the cause Throwable.
     *
     * @param t Throwable to get message from
     */
    public void except(Throwable t) {
        throwMidasException(t.getMessage(), t);
    }

    /**
     * Throws a standard Java MidasException for the given cause Throwable and
     * message
     *
     * @param msg message for exception
     * @param t Throwable to be wrapped as cause of MidasException
     */
    private void throwMidasException(String msg, Throwable t) {
        // The two frames dropped are this method and the public error/except wrapper that called
        // it, so the trace starts at the caller of that wrapper.
        MidasException e = new MidasException(msg, t);
        
        //Drop the two innermost Midas frames from the stack trace, but only
        //when the stack is long enough that it will not be left empty.
        StackTraceElement[] stack = e.getStackTrace();
        if (stack.length>2) {
            StackTraceElement[] stack2 = new StackTraceElement[stack.length - 2];
            System.arraycopy(stack, 2, stack2, 0, stack2.length);
            e.setStackTrace(stack2);
        }
        throw e;
    }

    /**
     * Display a scrollable more of Strings
     *
     * @param text String to be sent to moreString
     */
    public void moreString(String text) {
        moreString(StringUtil.cleanSplit(text, "\n"));
    }

    /**
     * Display a scrollable more of Strings
     *
     * @param lines String[] to be sent to moreString
     */
    public final void moreString(String... lines) {
        // An empty array gives end = -1, so the more is opened and closed with no lines.
        moreString(lines, 0, lines.length - 1);
    }

    /**
     * Display a scrollable more of Strings
     *
     * @param lines lines to be displayed
     * @param start first element in Array to be displayed
     * @param end last element in Array to be displayed
     */
    public final void moreString(String[] lines, int start, int end) {
        if (lines == null) {
            return;
        }
        // Bounds are clamped into the array, so out-of-range start or end never throws.
        start = Math.max(start, 0);
        end = Math.min(end, lines.length - 1);
        registry.getThreadOwner();
        terminal.more(1); //begin the more
        // The loop stops early once terminal.more() returns false, when output is abandoned.
        for (int i = start; terminal.more() && i <= end; i++) {
            terminal.more(lines[i]);
        }
        terminal.more(9); //end the more
    }

    public boolean more(int func) {
        return terminal.more(func);
    }

    public boolean more() {
        return terminal.more();
    }

    public void more(String text) {
        terminal.more(text);
    }

    public void more(CharSequence text) {
        terminal.more(text);
    }

    public void more(String text, int columnwidth) {
        terminal.more(text, columnwidth);
    }

    public void message(CharSequence text, int severity) {
        Object from = registry.getThreadOwner();
        message(text, severity, from);
    }

    public void message(CharSequence text, int severity, Object from) {
        message(text, severity, from, false);
    }

    private void message(CharSequence text, int severity, Object from, boolean textPartialLine) {
        ANSIColor ansiColor = ANSIColor.DEFAULT;

        String type;
        Level level;
        switch (severity) {
            case INFO:
                type = "INFO";
                level = Level.INFO;
                ansiColor = ANSIColor.PURPLE;
                break;
            case WARNING:
                type = "WARN";
                level = Level.WARNING;
                ansiColor = ANSIColor.YELLOW;
                break;
            case ERROR:
                type = "ERROR";
                level = Level.SEVERE;
                ansiColor = ANSIColor.RED;
                break;
            case DEPRECATE:
                type = "DEPRECATE";
                level = Level.INFO;
                ansiColor = ANSIColor.PURPLE;
                break;
            case INTERACTIVE:
                type = "INTERACTIVE";
                level = Level.INFO;
                ansiColor = ANSIColor.PURPLE;
                break;
            default:
                type = "TEXT";
                level = Level.INFO;
                ansiColor = ANSIColor.PURPLE;
                break;
        }

        // With log utilities on, every non-interactive message bypasses the logger, terminal and
        // message log completely.
        if (useLogUtilities&&severity!=INTERACTIVE) { //don't use utilities if doing type/print, etc
            String message = text.toString();
            if(severity==DEPRECATE){
                message=type+":"+text;
            }
            LogUtilities.log(this,level,message);
            return;
        }
        
        // Built before any output so lastMessageString holds TYPE: text [from] even when the
        // logger path is used.
        lastMessageString = type + ": " + text;
        String fid = null;
        if (from == null) {
            fid = null;
        } else if (from instanceof IDable) {
            fid = ((IDable) from).getID();
            // An IDable with an empty ID falls back to the Command name; non-IDable objects use
            // toString, cut to fromLength when that is 0 or more.
            if (fid.length() == 0 && from instanceof Command) {
                fid = ((Command) from).name;
            }
        } else {
            fid = from.toString();
            if (fromLength>=0&&fid.length() > fromLength) {
                fid = fid.substring(0, fromLength);
            }
        }
        if (fid != null) {
            lastMessageString = lastMessageString + " [" + fid + "]";
        }

        // A prefix is added only when timeStamp is positive; 0 means no time shown.
        if (timeStamp > 0) {
            String ts = Time.toString(Time.current(), timeStamp);
            lastMessageString = ts + " " + lastMessageString;
        }

        if (logger != null) {
            //if INTERACTIVE, write text to terminal and strip any leading type tag before passing to logger
            if (severity == INTERACTIVE) {
                // Interactive text is shown on the terminal here as well as passed to the logger,
                // so the logger must not echo it again.
                if(textPartialLine) { terminal.write(text.toString()); } else {terminal.writeln(text.toString());} //display printed text to screen
                int len = text.length();
                // A leading tag is stripped so the logger sees the real type; ERROR: is six chars
                // plus a space, hence cutting 7 characters.
                if (len >= 6) {
                    String test = text.subSequence(0, 6).toString();
                    if (test.equals("INFO: ")) {
                        type = "INFO";
                        text = text.subSequence(6, len);
                    }
                    if (test.equals("WARN: ")) {
                        type = "WARN";
                        text = text.subSequence(6, len);
                    }
                    if (test.equals("ERROR:")) {
                        type = "ERROR";
                        text = text.subSequence(7, len);
                    }
                }
            }
            logger.processMessage(this, type, text, fid);
        } else {
            // With colors on, the text is wrapped in the severity's ANSI color.
            {
                //for INTERACTIVE, just output text - else output TYPE: and FROM
                String textForWrite = (severity==INTERACTIVE) ? text.toString() : lastMessageString; 
                if (useANSIColors) {
                    textForWrite = color(ansiColor, textForWrite);
                }

                if(textPartialLine) { terminal.write(textForWrite); } else {terminal.writeln(textForWrite);}
            }
        }

        // The message log gets the text after any tag was stripped, and the original severity.
        if (msglog != null) {
            queue.put("LOG", severity, text, msglog, from);
        }
    }

    /**
     * @return the logger used for message processing, or null
     */
    public Logger getLogger() {
        return logger;
    }

    @InternalUseOnly("Since creation of method, only used for testing")
    public Logger setLogger(Logger newLogger) {
        Logger previousLogger = logger;
        logger = newLogger;
        return previousLogger;
    }

    @InternalUseOnly("Since creation of method, only used for testing")
    public void clearLogger() {
        logger = null;
    }

    @InternalUseOnly("Since creation of method, only used for testing")
    public String useMidasToJavaLog(String javaUtilLoggingConfigUrl) {
        String previousConfigFile = System.getProperty("java.util.logging.config.file");
        MidasToJavaLog.setGlobalInstance(this, javaUtilLoggingConfigUrl);
        setLogger(MidasToJavaLog.getGlobalInstance());
        return previousConfigFile;
    }

    @InternalUseOnly("Since creation of method, only used for testing")
    public static Logger setDefaultLogger(Logger newLogger) {
        Logger previousLogger = DEF_LOGGER;
        DEF_LOGGER = newLogger;
        return previousLogger;
    }

    @InternalUseOnly("Since creation of method, only used for testing")
    public static Logger getDefaultLogger() {
        return DEF_LOGGER;
    }


    public String getDebug() {
        return Parser.mask2s("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace", debug);
    }

    public void setDebug(String value) {
        debug = Parser.mask("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace", value, debug);
    }

    public void setDebug(int mask) {
        debug = mask;
    }

    public boolean debug(int mask){
        return ((mask&debug)!=0);
    }

    private int loadDebugDefault(){
        InputStream in = Midas.class.getResourceAsStream("/nxm/sys/cfg/midas_default_debug.txt");
        if(in==null){ return 0; }

        int loadDebug = 0;

        String line="";
        try (BufferedReader myReader = new BufferedReader(new InputStreamReader(in))){
            while ((line=myReader.readLine()) != null){
                line=line.trim();
                // Lines starting with # or ! are comments; only the first other line is read, then
                // the loop stops.
                if(line.startsWith("#")||line.startsWith("!")){ continue; }
                // A 0x prefix is read as hex, e.g. 0x300 gives 768; other lines must be decimal or
                // parsing throws.
                if(line.startsWith("0x")){
                    loadDebug = Integer.decode(line);
                } else {
                    loadDebug = Integer.parseInt(line);
                }
                break;
            }
        } catch (IOException ioex){
            ioex.printStackTrace();
            loadDebug = 0;
        }
        return loadDebug;
    }


    public final CoreIO getCoreIO() {
        return io;
    }

    public final CoreIO getIO() {
        return getCoreIO();
    }

    public String getVerify() {
        return Parser.mask2s("Commands,Switches,Qualifiers,Controls,Beep,Break", verify);
    }

    public void setVerify(String value) {
        verify = Parser.mask("Commands,Switches,Qualifiers,Controls,Beep,Break", value, verify);
    }

    public boolean verify(int mask) {
        return ((mask&verify)!=0);
    }
    
    public boolean isPiped() {
        // Init, Run, Pause and Wait all count as piped; only Off and Stop do not.
        return pipeMode != POFF && pipeMode != PSTOP;
    }

    public void pause() {
        Time.sleep(pause);
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public Midas getParent() {
        if (javaVsMidasDebug)
            System.out.println("#JvsM Midas.getParent parent autoDetectBehavior:"+autoDetectBehavior+
                          " javaBehavior currently:"+javaBehavior);
        
        return parent;
    }

    //Get the name of the server we run in on the Shell's parent
    public String getServer() {
        Shell shell = (Shell) registry.get("SHELL");
        // Null when this Midas has no SHELL entry or the shell has no parent.
        return shell==null || shell.parent==null ? null : shell.parent.getServer();
    }

    public Table getPipes() {
        return pipes;
    }

    public Table getResults() {
        return results;
    }

    public Registry getRegistry() {
        return registry;
    }

    public Macro getMacro() {
        return macro;
    }

    public final void printStackTrace(Throwable err) {
        printStackTrace(null, err, false);
    }

    public final void printStackTrace(Throwable err, boolean forceTrace) {
        printStackTrace(null, err, forceTrace);
    }

    public final void printStackTrace(CharSequence msg, Throwable err) {
        printStackTrace(msg, err, false);
    }

    public final void printStackTrace(CharSequence msg, Throwable err, boolean forceTrace) {
        printStackTrace(msg, err, forceTrace, ERROR);
    }

    public final void warnStackTrace(CharSequence msg, Throwable throwable) {
        printStackTrace(msg, throwable, false, WARNING);
    }

    public final void printStackTrace(CharSequence msg, Throwable err, boolean forceTrace, final int severity) {
        if (msg == null && err == null) {
            // At least one of msg and err is needed to have anything to print.
            throw new IllegalArgumentException("Provided msg AND error/exception cannot BOTH be null.");
        }
        // SuperTrace has no effect unless Trace is also on.
        boolean trace = debug(Debug.TRACE) || forceTrace; //Trace debug bit
        boolean code = trace && debug(Debug.SUPERTRACE); //SuperTrace debug bit
        int capacity = code ? 4096 : trace ? 2048 : 512;
        StringBuilder sb = new StringBuilder(capacity);
        String details = null;
        if (msg != null && msg.length() > 0) {
            sb.append(msg);
        }
        if (err != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            // MidasException messages skip the class-name prefix, and their details appear only
            // when tracing.
            if (err instanceof MidasException) {
                if (trace) {
                    details = ((MidasException) err).getDetails();
                }
            } else {
                sb.append(Util.getClassName(err)).append(": ");
            }
            String eMsg = err.getMessage();
            if (eMsg != null && !eMsg.isEmpty()) {
                sb.append(eMsg);
            }
            if (details != null && details.length() > 0) {
                sb.append(" (").append(details).append(')');
            }
            if (err.getCause() != null) {
                sb.append(" Cause=" + err.getCause());
            }
        }

        if (trace) {
            // Walks the whole cause chain, appending each cause's stack in turn.
            while (err != null) {
                StackTraceElement[] st = err.getStackTrace();
                boolean done = false;

                for (int i = 0; i < st.length; i++) {
                    if (!code) {
                        sb.append("\n        at " + st[i]);
                    } else {
                        // Once printSourceCodeFor returns true, no later frames of this throwable
                        // get source lines.
                        if (!done && i < CODE_LIMIT) {
                            sb.append("\n======== " + st[i]);
                            done = printSourceCodeFor(sb, i, st[i]);
                        } else {
                            sb.append("\n======== " + st[i]);
                        }
                    }
                }
                err = err.getCause();
                if (err != null) {
                    sb.append("\n    Caused by " + err);
                }
            }
        }

        message(sb, severity);
    }

    private final boolean printSourceCodeFor(StringBuilder sb, int level, StackTraceElement ele) {
        try {
            String fullName = ele.getClassName();
            String fileName = ele.getFileName();
            int lineNum = ele.getLineNumber();
            int start = lineNum - CONTEXT_PRE;
            int end = lineNum + CONTEXT_POST;
            Class<?> clazz = Class.forName(fullName);
            Class<?> parent = clazz.getSuperclass();

            // Below the top frame, reaching Command or a direct subclass ends the source lookup;
            // KeyObject frames are skipped without ending it.
            if (level > 0) {
                if (clazz == Command.class) {
                    return true;
                } else if (parent == Command.class) {
                    return true;
                } else if (clazz == KeyObject.class) {
                    return false;
                }
            }

            TextFile tf = null;
            // Source is only looked up for positive line numbers in simple .java file names of nxm
            // classes.
            if (lineNum>0 && JAVA_FILE.matcher(fileName).matches() && NXM_CLASS.matcher(fullName).matches())
            {
                String pkg = fullName.substring(0, fullName.lastIndexOf('.'));
                //Find source file based on its package
                tf = new TextFile(this, new FileName(pkg + "." + fileName, true));
            }
            if (tf != null && tf.open(BaseFile.OPTIONAL)) {
                // The file is read from line 1 up to end, printing only lines in start..end, with
                // the faulting line marked by -->.
                for (int i = 1; i <= end; i++) {
                    String line = tf.read();
                    if (line == null) {
                        break;
                    } else if (i == lineNum) {
                        sb.append("\n--> " + i + ":" + line);
                    } else if (i < start || i > end) {
                        continue;
                    } else {
                        sb.append("\n    " + i + ":" + line);
                    }
                }
                tf.close();
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a class that cannot be loaded, ends source lookup for the
            // remaining frames.
            return true;
        }
        return false;
    }

    @Override
    public Midas getMidas() {
        return this;
    }

    @ProvisionalUseOnly("Beta version - API could change")
    public void setIfJavaBehavior(boolean isJavaBehavior) { //Manually override of whether to do Java behaviors
        javaBehavior = isJavaBehavior;
    }

    @ProvisionalUseOnly("Beta version - API could change")
    public boolean isJavaBehavior() {//Will return whether this Midas is doing Java and Midas behaviours
        return javaBehavior;
    }
    
    @ProvisionalUseOnly("Beta version - API could change")
    public void needJavaBehavior() {//Will indicate Midas will do Java behaviours
       javaBehavior = true;
    }
    
    /**
     * Sets a static variable to override the default auto-detect behaviours in constructor - used in testing
     * @param nmJavaMode
     */
    @InternalUseOnly
    public static void setForceNmJavaMode(String nmJavaMode) {
        // Only changes what later constructors use; Midas objects that already exist are not
        // changed.
        forceAutoDetect = "AUTO".equals(nmJavaMode);
        forceJavaBehaviorDefault = !"OFF".equals(nmJavaMode);
    }    
    
    public static String getNmJavaMode() {
        return nmJavaMode;
    }
    
    @ProvisionalUseOnly("Beta version - API could change")
    public boolean isAutoDetectingBehavior() {//Will return whether this Midas constructed was auto-detecting Behavior
        return autoDetectBehavior;
    }
    
    @InternalUseOnly
    public static boolean isJavaVsMidasDebug() {
        return javaVsMidasDebug;
    }    
    
    @InternalUseOnly
    public static void enableJavaVsMidasDebug(boolean enable) {
        javaVsMidasDebug= enable;
    }    
    
    @InternalUseOnly
    public int getBuildStatus() {
        return buildStatus;
    }

    @InternalUseOnly
    public void setBuildStatus(int status){
        buildStatus = status;
    }

    @InternalUseOnly
    public Table getBuildErrors() {
        return buildErrors;
    }

    void resetBuildStatus() {
        buildStatus = 0;
        buildErrors = new Table();
        errorCount = 0;
    }

    void addBuildError(String errorInfo) {
        errorCount++;
        // Backslashes become forward slashes so paths look the same on every platform.
        errorInfo = errorInfo.replace('\\', '/');
        // Keys are numbered from 1 as ERROR_1, ERROR_2 and so on until resetBuildStatus starts a
        // new Table.
        buildErrors.put("ERROR_" + errorCount, errorInfo);
    }

    public static void log(CharSequence text, int level) {
        // Goes through the shared context with no sender, so no [from] tag is added.
        Shell.getSharedMidasContext().message(text, level, null);
    }

    private static final int LOG_ERROR = Level.SEVERE.intValue();
    private static final int LOG_WARNING = Level.WARNING.intValue();
    private static final int LOG_INFO = Level.INFO.intValue();

    public Handler createLogHandler() {
        return new LogHandler();
    }

    private class LogHandler extends Handler {
        private boolean closed = false;

        public LogHandler() {
            this.setFormatter(new Formatter() {
                @Override
                public String format(final LogRecord record) {
                    // Adds 631152000 seconds to Unix epoch seconds to match the time base
                    // Time.toString expects.
                    String time = Time.toString(record.getMillis() / 1000L + Time.J1970);
                    String name = (record.getLoggerName() == null) ? "Anonymous Logger" : record.getLoggerName();
                    return name + ": " + formatMessage(record) + " [" + time + "] ";
                }
            });
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }

            flush();
            closed = true;
        }

        @Override
        public synchronized void flush() {
            if (closed) {
                return;
            }
        }

        @Override
        public boolean isLoggable(LogRecord record) {
            return !closed && super.isLoggable(record);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (closed) {
                return;
            }
            if (!isLoggable(record)) {
                return;
            }

            final int lvl = record.getLevel().intValue();
            String text;
            try {
                text = getFormatter().format(record);
            } catch (Exception ex) {
                this.reportError(null, ex, ErrorManager.FORMAT_FAILURE);
                return;
            }

            // SEVERE and above map to ERROR, WARNING to WARN, and all lower levels, including
            // FINE, to INFO.
            if (lvl >= LOG_ERROR) {
                message(text, ERROR, null);
            } else if (lvl >= LOG_WARNING) {
                message(text, WARNING, null);
            } else if (lvl >= LOG_INFO) {
                message(text, INFO, null);
            } else {
                message(text, INFO, null);
            }
        }
    }
    
    
    @InternalUseOnly
    public static int getFromLength() { return fromLength;  }
    
    @InternalUseOnly
    public static void setFromLength(int fromLength){  Midas.fromLength = fromLength; }
    
    
    // Accessors to allow change From length/Log/ANSI colors
    @InternalUseOnly
    public static void setUseLogUtilities(boolean useLogUtilities){  Midas.useLogUtilities = useLogUtilities; }
    
    public static void setUseANSIColors(boolean useANSIColors){  Midas.useANSIColors = useANSIColors; }
    
    private static String color(ANSIColor color, String msg){
        return color.toString() + msg + ANSIColor.DEFAULT.toString();
    }
}
