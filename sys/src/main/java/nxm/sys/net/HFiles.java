package nxm.sys.net;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;

import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.HttpResource;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TarFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.ZipFile;

/**
 * HFiles implements a Source for serving files from a Midas CoreIO.
 * <p>
 * Request URI paths consist of the source name followed by an auxiliary
 * name and a path within that auxiliary directory. The auxiliary name "*"
 * uses the remaining path as is. Paths ending in "/" are listed as an index,
 * including the contents of jar, tar and zip containers and http directories.
 * <p>
 * An HFiles source may instead be configured with a physical directory path.
 * Any request will then be resolved within that path, with no auxiliary
 * resolution.
 * <p>
 * When a request carries an argument of the form "key=value", the value is
 * stored as the ACTION of a matching Macro control, or otherwise
 * in the Midas results table.
 * <p>
 * The following URI paths are reserved and render the HFiles browser pages.
 * <li>/ </li>
 * <li>/auxesPage.html </li>
 * <li>/filesPage.html </li>
 * <li>/fdataPage.html </li>
 */
public class HFiles extends HSource {
	/**
	 * Set only by the directory constructor. When null, requests resolve through Midas aux names.
	 */
	private String dirpath;
	private Midas M;
	/**
	 * Aux names listed by auxesPage, separated by '|'.
	 */
	private Parser auxes;
	private Date startDate;
	private static boolean debug = false;
		
/**
 * creates an HFiles source registered to the given name
 * which will serve files from the given physical directory
 * 
 * @param name the name to give this server source
 * @param dirpath directory path to serve files from
 */
	public HFiles(String name, String dirpath){
		// The name ends in '/', so handleRequest strips the prefix and its slash and is left with
		// a relative path.
		if(!name.endsWith("/"))name += '/';
		// The trailing slash lets relative request paths be appended directly.
		if(!dirpath.endsWith("/"))dirpath += '/';
		this.name = name;
		this.dirpath = dirpath;
		startDate = new Date();
		if(debug) Shell.writeln("HFiles() name="+name+" dirpath="+dirpath+" startDate="+startDate);
	}

	public HFiles(String name, Midas M, String auxList){
		if(!name.endsWith("/"))name += '/';
		this.name = name;
		this.M = M;
		startDate = new Date();
		// A null, empty or "*" list means every aux named in AUX.READ.
		if(auxList == null || auxList.length() == 0 || auxList.equals("*"))
			auxList = M.results.getString("AUX.READ");
		auxes = new Parser(auxList,'|');
	}
	
	public static void setDebug(boolean val){
		debug = val;
	}
	
	public static boolean isDebug(){
		return debug;
	}
	
	@Override
	public void handleRequest(String uri, HPage hp){
		String name = getName();
		// The uri must start with this source's name. For name "/files/" and uri
		// "/files/TMP/a.tmp", path is "TMP/a.tmp".
		String path = uri.substring(name.length());
		File listDir = null;
		int i;
		
		if(debug) Shell.writeln("HFiles.handleRequest() "+hp.getMethod()+" uri="+uri+" path="+path);
		
		String args = null;
		i = path.indexOf('?');
		if(i > 0) {
			args = path.substring(i+1);
			path = path.substring(0,i);
		}
		if(dirpath != null){
			boolean isDir = path.equals("") || path.endsWith("/");
			// Directory requests are served from their index.html.
			if(isDir) path = path + "index.html";
			path = dirpath + path;
			// The check runs after concatenation, so ".." or anything else that resolves outside
			// dirpath gets File Not Found.
			if(!isInsideDirpath(path)){
				if(hp.getMethod().equals("HEAD")) return;
				hp.openToBody("File Not Found");
				hp.writeln("  <h1>File Not Found</h1>");
				hp.closeFromBody();
				return;
			}
			File index = new File(path);
			// A directory without index.html is listed instead.
			if(isDir && !index.exists()) listDir = index.getParentFile();
		}
		else {
			if(path.equals("")){
				framesPage(hp);
				return;
			}
			else if(path.startsWith("auxesPage.html")){
				auxesPage(hp);
				return;
			}
			else if(path.startsWith("filesPage.html")){
				if(args == null) dummyPage(hp);
				else filesPage(hp, args);
				return;
			}
			else if(path.startsWith("fdataPage.html")){
				if(args == null) dummyPage(hp);
				else fdataPage(hp, args);
				return;
			}
		
			// The first segment names the aux and is upper-cased. With "*" the rest is used as
			// given. A path with no '/' is used whole, and one starting with '/' only loses that
			// slash.
			i = path.indexOf('/');
		
			name = path.substring(i+1);
			if(i > 0) {
				String aux = path.substring(0,i).toUpperCase();
				path = M.io.getAuxPath(aux) + name;
				if(aux.equals("*")) path = name;
			}
			else {
				path = name;
			}

			// A trailing '/' asks for a listing.
			if(path.endsWith("/")) {
				listDir = new File(path);
			}
		}
	
		if(listDir != null) {
			// The prefix through ':' picks the listing kind. "zip:/d/a.zip!/sub/" gives "zip:",
			// and a path without ':' gives "".
			String auxType = path.substring(0, path.indexOf(':')+1).toLowerCase();
			if(auxType.equals("jar:") || auxType.equals("tar:") || auxType.equals("zip:")){
				containerIndexPage(hp, path, uri);
			}
			else if (auxType.equals("http:")){
				webIndexPage(hp, path, uri);
			}
			else {
				indexPage(hp,listDir,uri);
			}
		}
		else if(path.startsWith("ram:_")){
			// In-memory DataFile piped to the page
			// Path before "." is name, after . is type suffix (not used)
			int ip = path.indexOf('.');
			if(ip > 0) path = path.substring(0, ip);
			DataFile df = new DataFile(M, path);
			HFile.handlePipe(df, hp);
		}
		else {
			// We found a regular IOResource to deal with
			if(path.startsWith("ram:")){
				// Path before "." is name, after . is type suffix
				int ip = path.indexOf('.');
				if(ip > 0) path = path.substring(0, ip);
			}
			// This runs before the file is served, so the values it stores already exist when the
			// page is processed.
			if(args != null) execArgs(args);
			BaseFile bf = new BaseFile(M,path);
	    	HFile.handle(bf, hp, args);
		}
	}
		
	private boolean isInsideDirpath(String path) {
		try {
			// Canonical paths resolve ".." and symbolic links, so both sides are compared as the
			// file system sees them.
			String base = new File(dirpath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if(target.equals(base)) return true;
			// The separator keeps a sibling such as /data/web2 from passing for base /data/web.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch(IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	private void execArgs(String args) {
		if(server == null) return;
		Midas M = server.getMidas();
		if(M == null) return;
		// Only the first '=' splits, so "A=B=C" stores "B=C" under A. Arguments without '=' are
		// ignored.
		int ie = args.indexOf('=');
		if(ie < 0) return;
		String key = args.substring(0,ie);
		String value = args.substring(ie+1);
		// A key with no '.' that names a Macro control sets that control's ACTION. Every other key
		// goes to the results table.
		int ip = key.indexOf('.');
		if(ip < 0 && M.macro != null && M.macro.controls.get(key) != null)
			M.macro.controls.put(key+".ACTION", value);
		else {
			M.results.put(key,value);
		}
	}

	

	/**
	 * Creates a IndexPage based on the contents of a Tar or Zip file
	 * 
	 * @param hp the HPage to write into
	 * @param path path to the resource that is to be displayed
	 * @param uri uri from the request from the client
	 */
	private void containerIndexPage(HPage hp, String path, String uri){
		if(hp.getMethod().equals("HEAD")) return;
		String root = "";
		// For "zip:/d/a.zip!/sub/", root is "/d/a.zip" and subDir ends up as "sub/" once leading
		// slashes are stripped.
		int rootStart = path.indexOf(':')+1;
		String prefix = path.substring(0, rootStart).toLowerCase();
		int rootEnd = path.indexOf('!');
		if(rootEnd > 0)root = path.substring(rootStart, rootEnd);
		else root  = path.substring(rootStart);
		ArrayList<String> subEntries = new ArrayList<String>();
		boolean isTar = prefix.equals("tar:");
		String subDir = path.substring(path.indexOf('!')+1);
		if(subDir == null) subDir = "";
		while(subDir.length()>0 && subDir.charAt(0) == '/') subDir = subDir.substring(1);
		
		// Jar and zip containers are both read through ZipFile.
		BaseFile bf = (isTar) ? (BaseFile)new TarFile(M, root) : (BaseFile)new ZipFile(M, root);
		bf.open();
		Object[] entries = bf.getEntries();
		// Entries are read and the container is closed before any output.
		bf.close();
		if(entries != null) {
			Date modDate = new Date();
			SimpleDateFormat f= new SimpleDateFormat("dd-MMM-yyyy HH:mm");
			String entryName = "";
			String size = "0";
			MFormat sizeFormat = MFormat.getByteFormat();
			for(Object o: entries) {
				if(o instanceof ZipEntry) {
					ZipEntry z = (ZipEntry) o;
					entryName = scrubEntryName(z.getName(), subDir);
					if(entryName.equals("")) continue;
					size = sizeFormat.format(z.getSize());
					modDate.setTime(z.getTime());
				}
				else if(o instanceof TarFile.TarEntry) {
					TarFile.TarEntry t = (TarFile.TarEntry) o;
					entryName = scrubEntryName(t.getName(), subDir);
					if(entryName.equals("")) continue;
					size = sizeFormat.format(t.getSize());

					// Tar times are seconds since 1970, and Date takes milliseconds.
					modDate.setTime(t.getTime1970()*1000L);
				}
				else continue;
				// Names shorter than 30 characters are padded so the dates line up.
				subEntries.add( "<a href='" + entryName+ "'>" + entryName + "</a>" + 
						StringUtil.padRight("", 30-entryName.length())+" "+ f.format(modDate) +
						StringUtil.padLeft(size, 4));
			}
		}
		writeIndexPage(hp, subEntries, uri);
	}

	
	/**
	 * Creates a IndexPage based on the contents of files in a web directory
	 * 
	 * @param hp the HPage to write into
	 * @param path path to the resource that is to be displayed
	 * @param uri uri from the request from the client
	 */
	private void webIndexPage(HPage hp, String path, String uri){
		if(hp.getMethod().equals("HEAD")) return;
		ArrayList<String> subEntries = new ArrayList<String>();
		
		String[] files = M.io.listFiles(path,null);
		HttpResource hr = (HttpResource) M.io.findResource(path,-1);
		if(files != null && hr != null) {
			String size = "0";
			MFormat sizeFormat = MFormat.getByteFormat();
			
			Date modDate = new Date();
			SimpleDateFormat form= new SimpleDateFormat("dd-MMM-yyyy HH:mm");
			IOResource ior;
			for(String entryName: files) {
				ior = M.io.findResource(path+entryName, -1);
				if(ior == null) continue;
				ior.open();
				modDate.setTime(ior.lastModified());
				size = sizeFormat.format(ior.getLength());
				subEntries.add( "<a href='" + entryName + "'>" + entryName + "</a>" + 
							StringUtil.padRight("", 30-entryName.length())+" "+ form.format(modDate) +
							StringUtil.padLeft(size, 4));
				ior.close();
			}
		}
		writeIndexPage(hp, subEntries, uri);
	}
	
	private String scrubEntryName(String entryName, String subDir) {
		// Only direct children of subDir are kept. With subDir "sub/", "sub/a.txt" gives "a.txt",
		// "sub/d/" gives "d/", and "sub/d/x" is dropped.
		if (!entryName.startsWith(subDir)) return ""; // not in this directory
		entryName = entryName.substring(subDir.length()); // remove the sub directory prefix
		if(entryName.length() == 0 || entryName.equals("")) return "";
		if(entryName.indexOf('/') != -1 && entryName.indexOf('/') != entryName.length()-1) return "";
		return entryName;
	}
	
	
	/**
	 * writes the index of files data pulled from a container into a given HPage 
	 * 
	 * @param hp the HPage to write into
	 * @param data list of file data to write, sorted in index page order
	 * @param uri uri the page was accessed as
	 */
	private void writeIndexPage(HPage hp, ArrayList<String> data, String uri){
		// The uri is escaped before it is echoed into the title and heading.
		uri = HMobile.escapeHtml(uri);
		// An empty listing, including one from an unreadable container, renders File Not Found.
		if(data.size() == 0){
			hp.openToBody("File Not Found");
			hp.writeln("  <h1>File Not Found: "+uri+"</h1>");
			hp.closeFromBody();
			return;
		}
		
		// Rows sort as whole HTML strings, and each starts with the same anchor prefix, so the
		// order follows entry names.
		Collections.sort(data);
		hp.openToBody("Index of "+uri);
		hp.writeln("  <h1>Index of "+uri+"</h1>");
		hp.writeln("  <pre>");
		for(int i=0; i<data.size(); i++) hp.writeln(data.get(i));
		hp.writeln("  </pre>");
		hp.closeFromBody();
	}

	
	/**
	 * Renders the default HFiles page, which is split into three frames
	 * <li>auxesPage - showing a list of auxiliary directory names </li>
	 * <li>filesPage - showing a list of files for an auxiliary directory </li>
	 * <li>fdataPage - showing file data for a selected file </li>
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 */
	public void framesPage(HPage hp) {
		// Last-Modified is set before the HEAD check so HEAD responses carry it.
		hp.setLastModified(startDate);
		if(hp.getMethod().equals("HEAD")) return;	// Header info only if HEAD
		
		// Normal content serving
		hp.open();
		hp.writeln("<html>");
		hp.writeln("<head>");
		hp.writeln("<title>HFiles Frame</title>");
		hp.writeln("</head>");
		hp.writeln("<frameset cols='25%,75%'>");
		hp.writeln("<frameset rows='30%,70%'>");
		hp.writeln("<frame src='auxesPage.html' name='auxesFrame'>");
		hp.writeln("<frame src='filesPage.html' name='filesFrame'>");
		hp.writeln("</frameset>");
		hp.writeln("<frame src='fdataPage.html' name='fdataFrame'>");
		hp.writeln("</frameset>");
		hp.writeln("</html>");
		hp.close();
	}

	/**
	 * Renders the Auxes frames page, which shows listing of available
	 * auxiliary directories
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 */
	public void auxesPage(HPage hp) {
		if(hp.getMethod().equals("HEAD")) return;		// Header info only if HEAD
		
		// Normal content serving
		hp.openToBody("HFiles Aux List");
		hp.writeln("<div style=\"text-align:center;\"><h3>Midas Aux List</h3></div>");
		hp.writeln("<table border='0' width='100%'>");
		auxes.reset();
		while(auxes.more()){
			String aux = auxes.next();
			String path = M.io.getAuxPath(aux);
			// filesPage strips this "Aux" prefix before its aux lookup.
			hp.writeln("<tr><td nowrap><a href='filesPage.html?Aux"+aux+"' target='filesFrame'>"+aux+"</a></td>");
			hp.writeln("<td nowrap>"+path+"</td></tr>");
		}
		hp.writeln("</table>");
		hp.closeFromBody();
	}

	/**
	 * Renders the Files frame page, which shows the files of the
	 * auxiliary directory selected with args
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 */
	public void filesPage(HPage hp, String args) {
		if(hp.getMethod().equals("HEAD")) return;		// Header info only if HEAD
		
		// Normal content serving
		String aux = args.substring(3);		// skip the "Aux" prefix
		String path = M.io.getAuxPath(aux);
		String[] files = M.io.listFiles(path,"*","*");
		int numFiles = (files != null) ? files.length : 0;
		
		hp.openToBody("HFiles Aux File List");
		hp.writeln("<div style=\"text-align:center;\"><b>Aux = "+ aux +"</b></div><br>");
		hp.writeln("<table border='0' width='100%'><tr><td nowrap>");
		for(int i=0; i<numFiles; i++){
			String fn = files[i];
			// Links use the "aux/name&mode" form that fdataPage parses.
			hp.writeln("<a href='fdataPage.html?"+aux+"/"+fn+"&Text' target='fdataFrame'>"+fn+"</a><br>");
		}
		hp.writeln("</td></tr></table>");
		hp.closeFromBody();
	}

	
	/**
	 * Displays the index of a directory file with the given name,
	 * or a not found page if it is not a directory
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 * @param dir File pair of the directory to list
	 * @param name of the file the URI request is for, used as title for the page
	 */
	private void indexPage(HPage hp,File dir,String name){
		if(hp.getMethod().equals("HEAD")) return;		// Header info only if HEAD
		
		if(dir.isDirectory()) {
			File[] files = dir.listFiles();
			MFormat sizeFormat = MFormat.getByteFormat();
			Time time = new Time();
			String fname, size, date, url;
			hp.openToBody("Index of "+name);
			hp.writeln("  <h1>Index of "+name+"</h1>");
			hp.writeln("  <pre>");
			for(int i=0;i<files.length;i++) {
				time.fromJ1970((double)files[i].lastModified()/1000);
				fname = files[i].getName(); 
				size = sizeFormat.format(files[i].length());
				date = time.toString("VAX",0);
				url = name+fname;
				if(files[i].isDirectory()) {
					fname += "/";	// Add trailing slash to directory names
					url += "/";		// Add trailing slash to directory names
				}
				if(!files[i].isHidden())
					hp.writeln("<a href='"+url+"'>"+fname+"</a>"+ 
						StringUtil.padRight("", 30-fname.length())+" "+ date +
						" " + StringUtil.padLeft(size, 4));
			}
			hp.writeln("  </pre>");
			hp.closeFromBody();
		}
		else{
			hp.openToBody("File Not Found");
			hp.writeln("  <h1>File Not Found: "+name+"</h1>");
			hp.closeFromBody();
		}
	}
	
	/**
	 * Renders a Page displaying a list of file data selected with args
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 */
	public void fdataPage(HPage hp, String args) {
		if(hp.getMethod().equals("HEAD")) return;		// Header info only if HEAD
		
		// args must hold an '&' after the last '/', or substring throws. "TMP/x.tmp&Tail" gives
		// aux TMP, name x.tmp and mode Tail.
		int i = args.lastIndexOf('/');
		int j = args.indexOf('&',i+1);
		String name = args.substring(i+1,j);
		String path = name;
		String aux = "*";
		// A leading '/' marks a full path, and aux then holds its directory part.
		if(args.charAt(0) == '/') {
			aux = args.substring(0,i);
			path = args.substring(0,j);
		}
		else if(i > 0){
			aux = args.substring(0,i).toUpperCase();
			path = M.io.getAuxPath(aux)+name;
			if(aux.equals("*")) path = name;
		}
		String mode = args.substring(j+1);

		FileName fn = BaseFile.getFileNameFor(M,path);
		BaseFile bf = BaseFile.getInstanceFor(M,fn);
		DataFile df = null;
		bf.open();
		if(bf instanceof DataFile) df = (DataFile)bf;
		
		hp.openToBody("HFiles File Data Page");
		aux = HMobile.escapeHtml(aux);
		name = HMobile.escapeHtml(name);
		hp.writeln("Aux=<b>"+aux+"</b>&nbsp;&nbsp; File=<b>"+name+"</b>&nbsp;&nbsp; Display=");
		hp.writeln("<a href='fdataPage.html?"+aux+"/"+name+"&Text'>Text</a>");
		hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&Tail'>Tail</a>");
		if(bf instanceof PlotFile)hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&Auto'>Plot</a>");
		// getType()/1000 groups types by thousands. FFT is offered only for 1000-series types with
		// non-string data, Line and LastFrame for 2000-series, and Table above that.
		if(df != null && df.getType()/1000==1 && !Data.isString(df.getFormatType())) hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&FFT'>FFT</a>");
		if(df != null && df.getType()/1000==2){
			hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&Line'>Line</a>");
			hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&Last'>LastFrame</a>");
		}
		if(df != null && df.getType()/1000 > 2) hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&Table'>Table</a>");
		hp.writeln(" - <a href='"+aux+"/"+name+"'>DownLoad</a>");
		hp.writeln(" - <a href='fdataPage.html?"+aux+"/"+name+"&"+HMobile.escapeHtml(mode)+"'>Refresh</a>");
		hp.writeln("<br>");

		if(mode.equals("Load")){

		}
		else if (mode.equals("Text") || mode.equals("Tail")){
			double start = 0;
			PacketHandler pkh = null;
			int ncols = 1;
			int lines = 50, tw = 80;
			int flags = 0;
			hp.writeln("<pre>");
			hp.writeln(bf.listHeader());
			if(df != null) pkh = df.getPacketHandler();
			if(df != null && df.typeClass >= 2) tw = 160;
			// Tail starts 20 elements before the end, or at 0 for shorter files.
			if(df != null && mode.equals("Tail")) start = Math.max(0,df.getSize() - 20);
			// At least one element goes on each line, so start always advances.
			ncols = Math.max(1,bf.listElementsPerLine(tw,null,flags));

			String line;
			// At most 50 lines are listed.
			for(int k=0; k<lines; k++){
				line = bf.listElements(start,ncols,null,flags);
				if(line == null) break;
				if(pkh != null && pkh.hasHeader()) hp.writeln(pkh.listHeader());
				hp.write(line);
				start += ncols;
			}
			hp.writeln("</pre>");
		}
		else if (mode.equals("Table")){
			hp.writeln("<table style=\"margin-left:auto;margin-right:auto;\" border='2' cellpadding='2' cellspacing='0'>");
			// At most the first 100 records are shown, with the key row repeated every 20 records.
			for(double offset = 0; offset < Math.min(100, df.size); offset += 1.0){
				Table t = df.getDataTable(offset);
				Table.Iterator ti = t.iterator();
				if(offset % 20 == 0){
					hp.writeln("<tr>");
					for(i=0; i<ti.size; i++){
						hp.writeln("<td><b>"+ti.keys[i]+"</b></td>");
					}
					hp.writeln("</tr>");
				}
				if(offset >= 0){
					hp.writeln("<tr>");
					for(i=0; i<ti.size; i++){
						hp.writeln("<td>"+ti.values[i]+"</td>");
					}
					hp.writeln("</tr>");
				}
			}
			hp.writeln("</table>");
		}
		hp.closeFromBody();
		bf.close();
	}

	/**
	 * Renders a dummy page with a proper DateModified line.  This is used for URL
	 * paths that are to be ignored.
	 * 
	 * @param hp HTTPD page on which to render the HTML
	 */
	public void dummyPage(HPage hp) {
		// As in framesPage, this is set before the HEAD check.
		hp.setLastModified(startDate);
		if(hp.getMethod().equals("HEAD")) return;		// Header info only if HEAD
		
		hp.openToBody("HFiles Dummy Page<");
		hp.closeFromBody();
	}
}
