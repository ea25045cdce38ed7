/*
 * Reads or writes one file on an FTP server through an Apache Commons Net FTPClient. setURL splits
 * the URL into host, optional port and remote file name. open then takes credentials, directory
 * and timeouts from the qualifier table, connects, logs in, sets binary mode and asks for a stream
 * in the direction held in dir. close releases the streams before logging out.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import nxm.sys.inc.Debug;
import nxm.sys.inc.InternalUseOnly;

import org.apache.commons.net.ftp.FTPClient;

/**
 * An FtpResource object is a pluggable resource for reading or writing a file on an
 * FTP server.  The URL has the form:
 * <pre>
 * ftp:ftp.example:21/RemoteDir/filename.txt
 * </pre>
 * The following properties in the qualifier table may be set to control FTP resources:
 * <pre>
 * TIMEOUT
 * SOTIMEOUT
 * USER
 * PASS
 * FTPDIR
 * </pre>
 * @see nxm.sys.lib.MQ
 */

public class FtpResource extends SocketResource
{
private FTPClient ftp;

private String fileName;
/**
 * Static, so a USER, PASS or FTPDIR value read by one open stays in effect for later opens of any
 * FtpResource whose qualifier table lacks it.
 */
private static String userName = "";
private static String userPass = "";
private static String ftpDir   = "";

private static final  boolean isEmptyVersion = false ;

public void setURL(String urlText)
{ urlstr = urlText;

  if( urlText.startsWith("ftp://") )
   urlText = urlText.substring(6);
  else if( urlText.startsWith("ftp:/") )
   urlText = urlText.substring(5);
  else if( urlText.startsWith("ftp:") ) urlText = urlText.substring(4);
  // For example, "ftp:host:21/dir/a.txt" loses its "ftp:" prefix, and the first slash splits it
  // into file "dir/a.txt" and "host:21", giving host "host" and port 21; with no colon, port is -1
  // and open connects on the client's default port.
  int i = urlText.indexOf("/");
  if ( i < 0 ) throw new MidasException(
     "Bad file name. Syntax: ftp:<ip address>:<port>/<filename> or ftp:<ip address>/<filename>" );
  fileName = urlText.substring( i+1) ;
  urlText = urlText.substring(0,i);
  i = urlText.indexOf(":");
  if( i > 0)
   { port = Convert.s2l(urlText.substring(i+1));
     host = urlText.substring(0,i);
   } else {port = -1 ;
           host = urlText ;
          }
}

public boolean open()
{ isOpen = false ;
  double dataTOut = 0. ;
  double soTOut = 0. ;
  if( qualTable != null)
  { userName = qualTable.getS("USER",userName) ;
    userPass = qualTable.getS("PASS",userPass) ;
    ftpDir   = qualTable.getS("FTPDIR",ftpDir) ;
    dataTOut = qualTable.getD("TIMEOUT",dataTOut) ;
    soTOut   = qualTable.getD("SOTIMEOUT",soTOut) ;
  }
  // Qualifier timeouts are given in seconds, so a value of 2.5 becomes 2500 milliseconds.
  int soTOutMs = (int)( soTOut * 1000. );
  if ( soTOut > 0. && soTOutMs <= 0 ) soTOutMs = 1 ; // keep sub-millisecond timeouts nonzero
  timeout = (int)( dataTOut * 1000. );
  if ( dataTOut > 0. && timeout <= 0 ) timeout = 1 ; // keep sub-millisecond timeouts nonzero
  try{ ftp = new FTPClient();
       if( port > 0 )
               ftp.connect(host,port);
       else    ftp.connect(host);
       ftp.setSoTimeout( soTOutMs ) ;
       // Login must succeed before the mode, directory and transfer commands; any exception here
       // is caught below, so open reports failure only by returning false, with a warning only
       // when TRACE debugging is on.
       if ( !ftp.login(userName,userPass) ) { ftp.disconnect(); throw new IOException("FTP login failed"); }
       ftp.setDataTimeout(Duration.ofMillis(timeout));
       ftp.setFileType(FTPClient.BINARY_FILE_TYPE); // set binary mode
       if ( !ftpDir.equals("") ) ftp.cwd( ftpDir ) ; // change to file directory
       if( dir > 0 )
            { sos = getOutputStream(false);
              System.out.printf("Putting file: %s on ftp:%s\n",fileName,host ) ;
            }else if( dir <= 0 )
                   { sis = getInputStream(false); // open the file for reading
                     System.out.printf("getting file: %s on ftp:%s\n",fileName,host ) ;
                   }
       isOpen = true ;
     }catch(Exception e){
                         if ( M.debug(Debug.TRACE) ) M.warning("FtpResource - exception during open()"+e) ;
                       }
  return isOpen ;
}

public boolean close()
{ try {
        // Streams are closed before logout; an IOException at any step skips the remaining steps
        // and leaves isOpen true, so a true return means the close failed.
        if( sis != null )
          { sis.close();
            sis = null;
          }
        if( sos != null)
          { sos.close();
            sos = null;
          }
        if( ftp != null
            )
          { ftp.logout();
            ftp.disconnect();
            ftp = null ;
          }
          isOpen = false;
      }
    catch( IOException e ){ isOpen = true ;}
  return isOpen ;
}

 protected InputStream getInputStream(boolean indefinite)
 {  while ( isOpen && sis == null ) // retry until the stream is available
    {try{
         // retrieveFileStream returns null when the server refuses the transfer, so the loop keeps
         // asking while the resource is open; a thrown exception ends the loop as a
         // MidasException.
         sis = ftp.retrieveFileStream(fileName);
        }catch( Exception e) { throw new MidasException("Error getting file! "+e); }
    }
   return sis ;
 }

  protected OutputStream getOutputStream(boolean indefinite)
 {
    while ( isOpen && sos == null ) // retry until the stream is available
    {
      try {
        sos = ftp.storeFileStream(fileName);
      } catch (Exception e) {
        throw new MidasException("Error putting file! " + e);
      }
    }
    return sos ;
  }


@InternalUseOnly
public static boolean getIsEmptyVersion() { return isEmptyVersion ; }
}
