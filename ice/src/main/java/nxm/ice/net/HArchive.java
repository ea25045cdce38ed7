/*
 * Serves files and archives over HTTP under a fixed path prefix, with the rest of each request
 * path naming the target. handleRequest sorts a request into an Import/ upload, an Export/
 * download from an Archiver, a DataFile read when the path has a parenthesis, or a raw BaseFile
 * read. It then sends headers and streams data in 1 MiB blocks, starting at the offset taken from
 * the Range header. hp_read pulls exact byte counts from the request body, and df_read presents a
 * DataFile as one attached file whose header is rewritten in memory.
 */
package nxm.ice.net;

import nxm.ice.lib.Archiver;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.net.HPage;
import nxm.sys.net.HSource;

public class HArchive extends HSource
{
    private Midas M;

    private static boolean debug = false;

    public HArchive (String name, Midas M)
    {
        // A trailing slash is ensured so that stripping the prefix leaves a path without a leading
        // slash.
        if (!name.endsWith("/")) name += "/"; 
        this.name = name;
        this.M = M;
    }

    public boolean handleHeadRequest ()
    {
        return true;
    }

    public void handleRequest (String request, HPage page)
    {
        Archiver ar = null;
        BaseFile   bf = null;
        DataFile   df = null;

        String path = request.substring(getName().length());
        int ix = path.indexOf('?');
        int iy = path.indexOf('(');
        if (ix > 0) {
            // A query becomes a braced, comma-separated qualifier list, e.g. "f?a=1&b=2" becomes
            // "f{a=1,b=2}".
            path = path.substring(0,ix) + "{" + path.substring(ix+1).replaceAll("&", ",") + "}";
        }
        boolean isImport =  path.startsWith("Import/");
        boolean isExport =  path.startsWith("Export/");
        boolean headOnly =  page.getMethod().equals("HEAD");

        long ioff = (long)page.getHeaderD("Range");
        // A missing or negative Range offset means the transfer starts at byte 0.
        if (ioff < 0) ioff = 0;
        if (debug) Shell.writeln("HArchive.handle() " + page.getMethod() + " path=" + path);

        byte[] hb = new byte[DataFile.HEADER_SIZE];
        if (isImport) {
            // An upload's first HEADER_SIZE body bytes are its header, which is passed to the
            // archiver on open.
            hp_read(hb, 0, DataFile.HEADER_SIZE, page);
        }

        long len;
        boolean exists;

        // Absolute paths and paths with a ".." part are answered as not found.
        if (!isRelativeName((isImport || isExport) ? path.substring(7) : path)) {
            len    = 0;
            exists = false;
        } else if (!isImport && !isExport)   {
            if (iy > 0) {
                df    = new DataFile(M, path);
                exists = df.open(33);
                len   = DataFile.HEADER_SIZE + (long)(df.getSize()*df.dbpe);
                // A resume offset past the header is turned into an element position; e.g. dbpe 4
                // and offset 612 seek to element 25.
                if (exists && ioff > DataFile.HEADER_SIZE) df.seek((double)(ioff - DataFile.HEADER_SIZE) / df.dbpe);
            } else {
                bf    = new BaseFile(M, path);
                exists = bf.open(33);
                len   = (long)bf.getSize();
                bf.seek(ioff);
            }
        } else {
            // Import opens the archiver with mode 1 and Export with mode -1.
            int mode = isImport ? 1 : (isExport ? -1 : 0);
            ar = Archiver.openForExport(M, path.substring(7), hb, mode);
            exists = ar.isOpen;
            len = ar.getExportSize() ;
        }

        if (!exists) {
            page.setStatus(404);
            page.open();
            if (!headOnly) page.writeNotFound();
            page.close();
            return;
        }
        if (debug) Shell.writeln("HArchive.handle() " + page.getMethod()
                                + " path=" + path + " off=" + ioff + " size=" + len);
        if (ioff > 0) page.setContentRange(ioff, len - 1, len);
        page.setContentType("application/octet-stream");
        // An upload's response carries only the header back, not the whole body.
        page.setContentLength(isImport ? DataFile.HEADER_SIZE : len - ioff);

        if (headOnly) {
            page.open();
            page.close();
        } else {
            int nb = 0;
            int maxb = 1048576;
            byte[] bb = new byte[maxb];
            page.open();

            if (isImport) {
                page.write(hb, 0, DataFile.HEADER_SIZE);
                page.flush();
                // After the echoed header, the loop counts the upload body from byte HEADER_SIZE
                // up to the archiver's size.
                ioff = DataFile.HEADER_SIZE;
            }

            while (ioff < len) {
                int blen = (int)Math.min(len-ioff, maxb);
                if (isImport) {
                    nb = hp_read(bb, 0, blen, page);
                } else if (isExport) {
                    nb = ar.readExport(bb, ioff, blen);
                } else if (df != null) {
                    nb = df_read(df, bb, ioff, blen);
                } else {
                    nb = bf.read(bb, 0, blen);
                }
                // A read error ends every transfer, and an upload also ends when the client sends
                // no more bytes.
                if (nb < 0 || (isImport && nb == 0)) break;

                if (isImport) {
                    ar.writeExport(bb, nb);
                } else {
                    int nw = page.write(bb, 0, nb);
                    if (nw < 0) break;
                }
                ioff += nb;
            }
            page.close();
        }

        if (df != null) df.close();
        if (bf != null) bf.close();
        if (ar != null) ar.close();
    }

    private static boolean isRelativeName (String path)
    {
        if (path.startsWith("/") || path.startsWith("\\") || new java.io.File(path).isAbsolute()) return false;
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    public int hp_read (byte bb[], int off, int len, HPage page)
    {
        // The loop keeps reading until len bytes arrive or the stream ends, so short network reads
        // are joined together.
        int max = len, nb = 0, nr = 0;

        try {
            while (nb < max) {
                nr = page.getInputStream().read(bb, nb, max - nb);
                if (nr > 0) {
                    nb += nr;
                } else if (nr == 0) { 
                    java.lang.Thread.sleep(1,0);
                } else if (nr < 0) {
                    break;
                }
            }
        } catch (Exception ex) {
            // An exception after some bytes have arrived still returns the partial count; only an
            // empty read reports -1.
            if (nb == 0) nb = -1;
        }
        return nb;
    }

    /**
     * Byte offsets of the header fields that df_read patches.
     */
    static int OFF_DETACHED = 12;
    static int OFF_EXTSIZE  = 28;
    static int OFF_DATASTART = 32;
    static int OFF_DATASIZE  = 40;

    public int df_read (DataFile df, byte bb[], long off, int len)
    {
        int nb = 0;

        // Within the header, returns the rest of a copy of the header rewritten as attached, with
        // data starting at byte 512 and data size in bytes. Later calls read sequentially from the
        // file, which was moved to the resumed offset when opened.
        if (off < DataFile.HEADER_SIZE) {
            nb = DataFile.HEADER_SIZE;
            System.arraycopy(df.hb,0,bb,0,nb);
            Convert.packL(bb, OFF_EXTSIZE,  0);
            Convert.packL(bb, OFF_DETACHED, 0);
            Convert.packD(bb, OFF_DATASTART, DataFile.HEADER_SIZE);
            Convert.packD(bb, OFF_DATASIZE,  df.getSize()*df.dbpe);
            // The patched header is shifted to begin at the requested offset; e.g. off 100 returns
            // its last 412 bytes.
            System.arraycopy(bb, (int)off, bb, 0, nb -= (int)off);
        } else {
            nb = df.read(bb, 0, len);
        }
        return nb;
    }
}
