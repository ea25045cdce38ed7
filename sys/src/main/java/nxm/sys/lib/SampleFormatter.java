/*
 * Formats a log record as one line of date, source class and method, line number in brackets when
 * the record carries one, level and the formatted message, followed by the stack trace of any
 * attached exception.
 */
package nxm.sys.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import nxm.sys.inc.InternalUseOnly;

/** Implementation of a sample formatter
  * 
  *
  */
@InternalUseOnly("Not tested")
public class SampleFormatter extends Formatter 
{

@Override
public String format(LogRecord rec) 
{
   Date date = new Date(rec.getMillis());
   // A new SimpleDateFormat per call avoids sharing that non-thread-safe object between threads.
   DateFormat df = new SimpleDateFormat("MMM d, y hh:mm:ss z");
   String lineNum = "";
   // A missing method name becomes an empty string instead of "null".
   String methodName = (rec.getSourceMethodName() == null) ? "" : rec.getSourceMethodName();
   if (rec instanceof LogUtilities.EnhancedLogRecord)
   {
      lineNum = "[" + ((LogUtilities.EnhancedLogRecord)rec).getSourceLineNumber() + "]";
   }
   // An attached exception follows the message with its stack trace.
   StringWriter thrown = new StringWriter();
   if (rec.getThrown() != null)
   {
      rec.getThrown().printStackTrace(new PrintWriter(thrown));
   }
   
   // Without an exception the trace text is empty, so the output ends with the newline.
   return df.format(date) + " " +
          rec.getSourceClassName() +
          "." + methodName + lineNum + " " +
          rec.getLevel() + ": " +
          formatMessage(rec) + "\n" + thrown ;
}

} // SampleFormatter
