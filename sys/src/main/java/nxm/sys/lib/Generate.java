package nxm.sys.lib;

import nxm.sys.inc.AsciiMap;

/**
 * A collection of static methods used to generate various output
 * files used in building new servers.
 */

public class Generate implements AsciiMap
{
  @Deprecated
public Generate()    // constructor is deprecated
{
 } // indicate all methods are static

/**
 * Generate an explain file from a comment in a Midas2k source file.
 * @param fullSourceName the input Midas2k file name with the comment to transfer.
 * @param fullExpName the output explain file name where the comment should be put.
 * @param overWrite if false, do not overwrite an existing explain file.
 */

public static int genExplainFromComments(String fullSourceName,
                                         String fullExpName,
                                         boolean overWrite )
{ int status = -1;

  FileName fnFullSourceName = new FileName(fullSourceName, FileName.FNCase.KeepCase );
  TextFile tfi = new TextFile( fnFullSourceName );
  if ( tfi.open(BaseFile.INPUT | BaseFile.OPTIONAL) )              // open for reading
   { FileName fnFullExpName  = new FileName(fullExpName, FileName.FNCase.KeepCase );
     TextFile tfo = new TextFile(fnFullExpName);
     // -2 means the output exists and overwriting was not allowed, -1 means a file could not be
     // opened, and 1 means success.
     if( !overWrite && tfo.find(-1) )
      { status = -2; }
     else if ( tfo.open( BaseFile.OUTPUT | BaseFile.OPTIONAL ) )      // open for writing
     {
         boolean foundStart = false;
         String line;
         while ( (line = tfi.read()) != null ) {
           if (line.trim().startsWith("/**")) {    // found start of comment
             foundStart = true;
             // a single-line doc comment is written and ends the scan
             int iStartComment = line.indexOf("/**") + 3;
             int iEndComment = line.indexOf("*/", iStartComment);
             if (iEndComment < 0) {
               continue;
             }
             tfo.writeln(line.substring(iStartComment, iEndComment));
             break;
           } else {
             if (!foundStart) {
               continue;
             }
             if (!line.trim().startsWith("*/")) {
               // line is from the comment
               tfo.writeln(line);
             } else {
               // line is the end of comment
               break;
             }
           }
         }
         // Success is reported even when the source holds no doc comment, in which case the
         // explain file is empty.
         status = 1;

      tfo.close();
     }
   tfi.close();
  }
  return status;
}

/**
 * Generate an explain file skeleton from a Midas2k source file.
 * <p>
 * Each source line is scanned for <b>MA.</b> calls (parameter tags and switches),
 * <b>msg.name.equals</b> tests (received messages) and <b>MQ.put</b> calls (sent
 * messages).  The first quoted string inside the parentheses is taken as the tag.
 * For example,
 * <pre>
 * <b>String type = MA.getS(Q_,"TYPE",u,"S"," ");</b>
 * </pre>
 * gives the tag <b>TYPE</b>, and
 * <pre>
 * if( msg.name.equals("/AB") )
 * </pre>
 * gives the received message <b>/AB</b>.  Parameter tags starting with "/" are
 * listed as switches.
 * <p>
 * The explain file created will contain the following skeleton
 * <pre>
 * CMD - short explanation here
 *
 * &lt;Tag1&gt;   - Tag description
 * &lt;Tag2&gt;   - Tag description
 *
 * Body - Detailed description here
 *
 * Messages:
 *   Receive:
 *     /CB    - Msg description
 *     /MB    - Msg description
 *   Send:
 *     /AB    - Msg description
 *
 * Examples:
 *
 * Switches:
 *   /ABchange - Switch description
 *   /BChange  - Switch description
 * </pre>
 */

 public static int genExplainFromSource( String fullSourceName,
                                         String cmdName,
                                         String fullExpName,
                                         boolean overWrite,
                                         boolean warn )
{ String line;
  String switchesString = null;
  String tagsString     = null;
  String rxMsgString    = null;
  String sendMsgString  = null;
  // A line is checked for all three patterns, so it can add a tag and a message at once.
  int iMA,iMSG,iMSGSend;
  int status = -1;

  FileName fnFullSourceName = new FileName(fullSourceName, FileName.FNCase.KeepCase );
  TextFile tfi = new TextFile( fnFullSourceName );
  if ( tfi.open(BaseFile.INPUT | BaseFile.OPTIONAL) )              // open for reading
  { FileName fnFullExpName  = new FileName(fullExpName, FileName.FNCase.KeepCase );
    TextFile tfo = new TextFile(fnFullExpName);
    if( !overWrite && tfo.find(-1) )
     { status = -2; }
    else if ( tfo.open( BaseFile.OUTPUT | BaseFile.OPTIONAL ) )      // open for writing
    {
      while ( (line = tfi.read()) != null )       // get a line of text
      { iMA      = line.indexOf("MA.");
        iMSG     = line.indexOf("msg.name.equals");
        iMSGSend = line.indexOf("MQ.put");       // used to send msgs

      // Process param tags
        if( iMA >= 0 )
        { String mastring = line.substring(iMA) ;
          // Only the first "MA." on a line is examined, so a second call on the same line is
          // missed.
          String tagName = getTagNameFromString(mastring) ;       // get the tag in the string

          if( tagName == null )                       // if not found, make up one
          { if( warn ) Shell.warning("could not find param tag in string '"+ mastring +"'");
            // A placeholder keeps the skeleton complete; a repeated "UNKNOWN" tag is only listed
            // once.
            tagName = "UNKNOWN" ;
          }
          if ( tagName.startsWith("/") )              // if a switch tag, put it in switches list
          { if( switchesString == null ) switchesString = tagName ;
            else if( ("," + switchesString + ",").indexOf("," + tagName + ",") < 0 ) // insure not put in twice
              switchesString += "," + tagName ;
          }
          else                                        // if not a switch tag, it goes in params
          { if( tagsString == null ) tagsString = tagName ;
            else if( ("," + tagsString + ",").indexOf("," + tagName + ",") < 0 ) // insure not put in twice
               tagsString += "," + tagName ;
          }
        }

      // Process receive msgs
        if( iMSG >= 0 )
        { String msgstr = line.substring(iMSG) ;
          // This duplicate test differs from the tag one: it matches tagName + "," anywhere, so
          // the last entry, which has no trailing comma, can be added again.
          String tagName = getTagNameFromString(msgstr);

        // if we could not tell which tag was referred to, make one up
          if( tagName == null )
          { if( warn ) Shell.warning("could not find msg tag in string '"+msgstr+"'");
            tagName = "UNKNOWN" ;
          }
        // handle recv msgs list
          if( rxMsgString == null) rxMsgString = tagName ;
          else if( rxMsgString.indexOf(tagName + ",") < 0 )  // if its not in the list, add it
             rxMsgString += "," + tagName ;
        }

      // Process send msgs
        if( iMSGSend >= 0)
        { String msgstr = line.substring(iMSGSend);
          String tagName = getTagNameFromString(msgstr);

        // if we could not tell which tag was referred to, make one up
          if( tagName == null )
          { if( warn ) Shell.warning("could not find msg tag in string '"+msgstr+"'");
            tagName = "UNKNOWN";
          }
        // handle send msgs list
          if( sendMsgString == null) sendMsgString = tagName;
          else if( sendMsgString.indexOf(tagName + ",") < 0 )  // if its not in the list, add it
             sendMsgString += "," + tagName ;
        }

      } // end of while - finished reading file

    // now write the template to the output file
      String[] tags = StringUtil.cleanSplit(tagsString, ",");
      String[] rxMsgs = StringUtil.cleanSplit(rxMsgString, ",");
      String[] sendMsgs = StringUtil.cleanSplit(sendMsgString, ",");
      String[] switches = StringUtil.cleanSplit(switchesString, ",");
      // Tags, messages and switches keep the order they first appeared in the source.
      makeExpStub( tfo, cmdName, tags, rxMsgs, sendMsgs, switches );
      status = 1;

      tfo.close();
    }
    tfi.close();
  }
  return status;
}

/**
 * Write a skeleton explain file.
 */

static public void makeExpStub( TextFile tfo,
                                String cmdName,
                                String[] tags,
                                String[] rxMsgs,
                                String[] sendMsgs,
                                String[] switches )
{ String line = cmdName.toUpperCase() + " - short explanation here";
  tfo.writeln(line);

// if there are some tags, list them in the template
  if( tags != null && tags.length > 0 )
   { line = "" ;
     tfo.writeln(line);
     for( int i = 0 ; i < tags.length ; i++ )
      { if( tags[i].length() < 6 )
         line = "<" + tags[i] + ">\t\t - Tag description" ;
        else
         line = "<" + tags[i] + ">\t - Tag description" ;
        tfo.writeln(line);
      }
   }

// Description
  line = "" ;
  tfo.writeln(line);
  line = "Body - Detailed description here" ;
  tfo.writeln(line);

// Messages
  if( rxMsgs != null &&rxMsgs.length > 0 )
   { line = "" ;
     tfo.writeln(line);
     // The "Messages:" header is only written with receive messages, so send-only commands get
     // "Send:" lines with no header.
     line = "Messages:" ;
     tfo.writeln(line);
    // Receive msgs
     line = "  Receive:" ;
     tfo.writeln(line);
     for( int i = 0 ; i < rxMsgs.length ; i++ )
        { if( rxMsgs[i].length() < 6 )
           line = "    " + rxMsgs[i] + "  \t - Msg description";
          else
           line = "    " + rxMsgs[i] + "\t - Msg description";
          tfo.writeln(line);
        }
   }
  if( sendMsgs != null && sendMsgs.length > 0 )
   {// Send msgs
      line = "  Send:" ;
      tfo.writeln(line);
      for( int i = 0 ; i < sendMsgs.length ; i++ )
       { if( sendMsgs[i].length() < 6 )
           line = "    " + sendMsgs[i] + "  \t - Msg description";
          else
           line = "    " + sendMsgs[i] + "\t - Msg description";
          tfo.writeln(line);
        }
   }

// Examples
  line = "" ;
  tfo.writeln(line);
  line = "Examples:";
  tfo.writeln(line);


// Switches
  if( switches != null && switches.length > 0 )
   { line = "" ;
     tfo.writeln(line) ;
     line = "Switches:" ;
     tfo.writeln(line);
     for( int i = 0 ; i < switches.length ; i++ )
      { line = "  " + switches[i] + " - Switch description" ;
        tfo.writeln(line);
      }
   }
}

/**
 * Parse a text string and pull out the first double-quoted string
 * inside the parentheses.
 */

 static public String getTagNameFromString( String mastring )
{ String tagName = null;
  int iLParen  = mastring.indexOf("(");
  // The first ")" is used, so a closing parenthesis before the quotes, or inside the quoted text,
  // cuts the tag off or loses it.
  int iRParen  = mastring.indexOf(")");

  if( iLParen >= 0 && iRParen > iLParen )
  { String betweenParens = mastring.substring(iLParen+1, iRParen);
    int iQuote1 = betweenParens.indexOf("\"");
    if( iQuote1 >= 0 )
    { int iQuote2 = betweenParens.substring(iQuote1+1).indexOf('"');
      if( iQuote2 >= 0 )
        tagName = betweenParens.substring(iQuote1+1, iQuote1+1+iQuote2);
    }
   }
  return tagName;
}

}
