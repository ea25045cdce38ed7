/*
 * Decides whether and how a plot's input is prescaled before plotting, then launches a background
 * prescaler command, reads a scale table from a file keyword, or waits for an externally produced
 * scale table. initPrescale runs first: it records the context and reports whether preprocessing
 * is wanted. open then resolves the settings from the file's PRESCALE qualifier or the command
 * line and starts the chosen path. tryLoadScaleTable reports when a non-empty scale table is
 * available, and processScaleTable copies that table's keys onto the plot and its base layer.
 * getInFileAfterPrescale and getNeedWaitToOpenOutInFile tell the caller which file to plot and
 * whether it must wait for that file.
 */
package nxm.sys.libg;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataFileHeader;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.prescaler;

@InternalUseOnly
public class PrescaleSupport{
    private String inFile;   //name of user or _$TIE_name of input file
    private Midas M;
    private MPlot MP;
    private Args MA;
    private boolean debug=false;
	/**
	 * open resets this to true; it becomes false when prescaling is abandoned, when a setup table
	 * already supplies entries, or once setLayerMinMaxScale applies a non-empty table.
	 */
	private boolean needScaleTable;
	private Table scaleTable;
    /**
     * Output used when no OUTCOPY is given but the input name starts with an underscore;
     * runPrescale then plots from this file instead of the input.
     */
    private static final String DEFAULT_OUTCOPY="plot_internal_prescale_temp_out.tmp{AUX=RAM}";
	/**
	 * Evaluates to SCALEKW, the key read from a prescale setup table for the keyword name.
	 */
	private final String KEY_FOR_KEYWORD_NAME="/SCALEKW".substring(1);
    
    private boolean externalPrescale;
    private String inFileAfterPrescale;
    private String prescalerKeywordSwitch="";
    private Keywords extHeaderKeywords;
	private boolean needWaitToOpenOutInFile;
	private prescaler plotPrescaler=null;
	/**
	 * Sampling value for the prescaler: the default 100 adds no /RANDOM switch, while any value of
	 * 20 or less is passed as /RANDOM; rand types set -10 and the /ALL case sets the negated
	 * maximum size.
	 */
	private int percent=100;
	private String prescalerOut=null;
	private boolean prescalerExternal;
	private boolean preferKeyword;
	private String prescaleKeywordName="";
	private boolean runPrescaleCommand;
	private String prescaleType;
	private String scaletableResultName;
	private Table quals=null;
    private Table prescaleSetupTable=null;
    
    private boolean prescale1000All=false;
    private static final int DEFAULT_MAX_SIZE_ALL_PRESCALE=256000;
    /**
     * Only read inside initPrescale, so setMaxSizeFullPrescale must be called before it to change
     * the /ALL sampling.
     */
    private int maxSizeFullPrescale=DEFAULT_MAX_SIZE_ALL_PRESCALE;
    BaseFile bf=null;
    DataFileHeader dfHeader=null;
    boolean singleInputFile;
       
    public PrescaleSupport(){    }    
         
	public boolean initPrescale(Midas M, MPlot MP, Args MA, String inFile) {
        this.M=M;
        this.MP=MP;
        this.MA=MA;
        this.inFile = inFile;
        // A name containing a vertical bar counts as several inputs; only a single input gets a
        // BaseFile and a qualifier lookup here.
        singleInputFile=(inFile!=null && !inFile.contains("|"));
        if (MA.find("SCALETABLE"))
        	setScaleTable(MA.getTable("SCALETABLE"));
        boolean qualifierBasedPrescale=false;
        if (singleInputFile) {
	        bf = BaseFile.getInstanceFor(M, inFile);
	       prescaleSetupTable = getPrescaleTableFromQuals();
	       qualifierBasedPrescale=( prescaleSetupTable != null && !prescaleSetupTable.isEmpty());
        }
		boolean prescaleDirectlySpecified= qualifierBasedPrescale || MA.find("/PRESCALE") ;
        if (!prescaleDirectlySpecified && singleInputFile && bf instanceof DataFile && ! inFile.startsWith("_")) {
                // Automatic prescaling applies only to a DataFile whose name does not start with
                // an underscore, plotted with /ALL, of type 1000 and with no Y1 or Y2 given. With
                // the default maximum, percent becomes -256000, which runPrescale later passes as
                // /RANDOM=-256000.
                prescale1000All = is1000PlotAll() && !MA.find("Y1") && !MA.find("Y2");
                if (prescale1000All)
                       percent = -maxSizeFullPrescale;
        } 
  
		boolean needWaitToPreProcess=prescaleDirectlySpecified || prescale1000All;		
		return needWaitToPreProcess;
	}

	public boolean open() {
	    // initPrescale skips the lookup for multiple inputs, so the file may not be resolved yet.
	    if (bf==null) bf=BaseFile.getInstanceFor(M, inFile);
		needScaleTable=true;
		runPrescaleCommand=true;
		// A PRESCALE qualifier on the file takes precedence over the command-line /PRESCALE
		// switch.
		if (prescaleSetupTable!=null && !prescaleSetupTable.isEmpty())
			tableBasedStatusUpdate(prescaleSetupTable);
		else
			commandLineStatusUpdate();
		
		boolean waitingOnPrescale=false;
		if (prescalerExternal)
			waitingOnPrescale=externalPrescalingSetup();
		else {
		    if (!singleInputFile) {
                M.warning("Multiple input files not allowed on any prescaling type except EXTERNAL, defaulting to regular plot scaling");
                runPrescaleCommand=false;
                needScaleTable=false;
                return false;
		    }
		    // Also replaces scaleTable and, for keyword types, may fill it from the file and clear
		    // runPrescaleCommand.
		    boolean validFileType=processFileHeaderAndKeywords(preferKeyword);//if needed reads to get scaleTabe
            if (!validFileType) { // not a 1000 or 2000 file type so no pre-scaling alloweed
                runPrescaleCommand=false;
                needScaleTable=false;
                return false;
            }
			// An empty type arises when prescaling was triggered by /ALL rather than requested, so
			// it draws no warning.
			if (!preferKeyword && !prescaleType.startsWith("int") && !prescaleType.startsWith("rand") && !prescaleType.equals("") )
				M.warning("Invalid prescale option " + prescaleType+", defaulting the prescaler command to be run internally");
			if (runPrescaleCommand) {
				waitingOnPrescale=true;
				runPrescale();
			}
		}
     
        if (debug) M.info(this.toString()+"\n\n");
		return waitingOnPrescale;
	}





    private Table getPrescaleTableFromQuals() {
        Table prescaleSetupTable=null;
        // The qualifier may be a full table in braces or a bare type name; a string such as
        // INTERNAL becomes the table {TYPE=INTERNAL}, and any other non-string value yields null.
        Object prescaleValue=bf.getQualifier("PRESCALE") ;
        if(prescaleValue!=null ){
            if(prescaleValue.toString().contains("{")) {
                prescaleSetupTable=new Table(prescaleValue.toString());
            } else if(prescaleValue instanceof String)
                prescaleSetupTable=new Table("{TYPE="+prescaleValue+"}");
        }
        return prescaleSetupTable;
    }





    private boolean is1000PlotAll() {
        // A scale value above 3 turns the whole-plot prescale off; the parsed header is cached in
        // dfHeader and reused by processFileHeaderAndKeywords.
        if(!MA.getState("/ALL") || MP.scale>3) return false;
        if (dfHeader==null) dfHeader=new DataFileHeader((DataFile)bf);
        return  dfHeader.isAbleToParseHeader() && dfHeader.getType()==1000;
        
    }





    private void commandLineStatusUpdate() {
		
		// /PRESCALE without a value means INTERNAL; when the switch is absent the type is empty
		// and no type-specific fields are set.
		prescaleType = MA.find("/PRESCALE") ? MA.getS("/PRESCALE", "INTERNAL") : "";
		
		// A brace value is a full setup table and takes the same path as a file qualifier, so
		// OUTCOPY and SCALEKW then come from that table rather than from the arguments.
		if (prescaleType.startsWith("{")) {
			Table prescaleTable=new Table(prescaleType);
			tableBasedStatusUpdate(prescaleTable);
		}else {
			prescalerOut=MA.getRaw("OUTCOPY");
			prescaleKeywordName=MA.getS("/SCALEKW", prescaleKeywordName);//this does not necessarly come from file header
			setTypeRelatedFields(prescaleType);
		}
	}





	private void tableBasedStatusUpdate(Table prescaleSetupTable) {
        prescaleType=prescaleSetupTable.getS("TYPE", "INTERNAL"); 
		prescaleType= prescaleType.toLowerCase();
		// SCALETABLE may hold a nested table or the name of a result; for a name, it is kept so
		// tryLoadScaleTable can re-read it, and the current table is the fallback.
		if (prescaleSetupTable.containsKey("SCALETABLE")){
		    Table tempTable=prescaleSetupTable.getTable("SCALETABLE");
		    if (tempTable==null){
		        scaletableResultName=prescaleSetupTable.getS("SCALETABLE");
		        scaleTable= M.getResults().getTable( scaletableResultName,scaleTable);
		    }else
		        scaleTable=tempTable;
	    }
        needScaleTable= (scaleTable==null || scaleTable.isEmpty());
		prescalerOut= prescaleSetupTable.getString("OUTCOPY");
		// Runs before RANDOM is read, so an explicit RANDOM value overrides the -10 that a rand
		// type sets.
		setTypeRelatedFields(prescaleType);
		percent=prescaleSetupTable.getL("RANDOM",percent);
		prescaleKeywordName=prescaleSetupTable.getS(KEY_FOR_KEYWORD_NAME,prescaleKeywordName);//this does not necessarly come from file header
	}




    /**
     * The plot reads the input directly and no prescaler is started. Outside a pipe this only
     * returns false: with no table the scale table is no longer needed, and with a table present
     * externalPrescale is cleared so tryLoadScaleTable keeps that table.
     */
    private boolean externalPrescalingSetup() {
		boolean waitingOnPrescale;
		waitingOnPrescale=true;
		externalPrescale = true;
		runPrescaleCommand=false;
		inFileAfterPrescale=inFile;
		if (!M.isPiped()) {
			if (scaleTable==null || scaleTable.isEmpty()) {
				M.warning("Not running prescaler=ext due to no scale table and not in a pipe/pipe section");
				waitingOnPrescale=false;
				needScaleTable=false;
			} else {
				waitingOnPrescale=false;
				externalPrescale = false;
			}
		}
		return waitingOnPrescale;
	}
    
	

    
	@InternalUseOnly
	public void processScaleTable() {
		// Nothing happens without a table; for an empty table no bits are cleared and
		// setLayerMinMaxScale ignores it.
		if (scaleTable!=null) {
			if (scaleTable.containsKey("Y1") || scaleTable.containsKey("YMIN") || scaleTable.containsKey("Z1") || scaleTable.containsKey("ZMIN"))
				MP.scale&=~1;	//yscale(min) and zscale(min) from command-line take precedence over those from scaletable
			if (scaleTable.containsKey("Y2") || scaleTable.containsKey("YMAX") || scaleTable.containsKey("Z2") || scaleTable.containsKey("ZMAX"))
				MP.scale&=~2;	//yscale(max) and zscale(max) from command-line take precedence over those from scaletable
			setLayerMinMaxScale();
		}
	}
		
	
	private void setLayerMinMaxScale() {
		if (scaleTable!=null && !scaleTable.isEmpty()) {
			needScaleTable=false;
			// The same table keys are applied to both the plot and its base layer.
			KeyObject.setKeys(MP, scaleTable, MA, 1);		
			KeyObject.setKeys(MP.getBaseLayer(), scaleTable, MA, 1);
		}
	}
	private void runPrescale(){
		// Example: input _in with no OUTCOPY, percent -10 and keyword K gives the command
		// prescaler IN=_in OUT=plot_internal_prescale_temp_out.tmp{AUX=RAM} /RANDOM=-10
		// /SCALEKW=K, and the plot then reads the OUT file.
		if (prescalerOut==null && inFile.startsWith("_")) {
			prescalerOut=DEFAULT_OUTCOPY;
		}
		String prescalerCmd="prescaler IN="+inFile;
		if (prescalerOut!=null) {
			inFileAfterPrescale=prescalerOut;
			prescalerCmd+= " OUT="+prescalerOut;
			needWaitToOpenOutInFile=true;
		}else
			inFileAfterPrescale=inFile;
		if (percent<=20)
			prescalerCmd+=" /RANDOM="+percent;
		if (!prescalerKeywordSwitch.equals(""))
			prescalerCmd+=" "+prescalerKeywordSwitch;
		plotPrescaler=(prescaler)Shell.execBackgroundCommand( M, prescalerCmd);
		// The table is taken from the prescaler instance right after launch; tryLoadScaleTable
		// reports true once it holds entries.
		scaleTable=plotPrescaler.table;
	}
	
	
	public boolean tryLoadScaleTable() {
        boolean loaded=false;
		// Only the external path reloads: from the named result when the setup table gave one,
		// otherwise from the SCALETABLE argument.
		if (externalPrescale) {
		    if (scaletableResultName==null)
		        scaleTable= MA.getTable("SCALETABLE");
		    else
		        scaleTable= M.getResults().getTable( scaletableResultName,scaleTable);
		}
		if (scaleTable!=null && !scaleTable.isEmpty())
		    loaded=true;
		return loaded;
	}

	private void setTypeRelatedFields(String type) {
		// Works on the prescaleType field, which both callers pass as the argument. kw or any type
		// starting with key selects the file keyword, ext selects external prescaling and rand
		// sets percent to -10; other types leave the defaults.
		prescaleType=prescaleType.toLowerCase();
		if (prescaleType.equals("kw") || prescaleType.startsWith("key"))
			preferKeyword=true;
		else if (prescaleType.startsWith("ext"))
			prescalerExternal=true;
		else if (prescaleType.startsWith("rand"))
			percent=-10;
	}


	private boolean processFileHeaderAndKeywords(boolean needKeywords) {
		if (!(bf instanceof DataFile)){
			M.warning("PLOT PRESCALE option requires the file be a DataFile, defaulting to regular scaling :" + bf);
			return false;
		}
		boolean validFile=false;
	    boolean is1000or2000;
		DataFile df=(DataFile)bf;
		
		if (dfHeader==null) dfHeader=new DataFileHeader(df);
		if (dfHeader.isAbleToParseHeader()) {
			int dfType=dfHeader.getType();
			// Types 1000 through 2999 can be run through the prescaler; another type is accepted
			// only when the keyword is found in the file.
			is1000or2000 = validFile=(dfType>=1000 && dfType<3000);
			if (!is1000or2000 && !needKeywords) {
				
				M.warning("PLOT INTERNAL PRESCALE option requires the file a 1000 or 2000 file, defaulting to regular scaling :" + df);
				return false;
			}
			// Any earlier scale table is discarded here, before a keyword lookup or a prescaler
			// run refills it.
			scaleTable=new Table();
			if (needKeywords) {
				extHeaderKeywords=dfHeader.getExtendedHeaderKeywords();
				if (scaleTableFromKeywordFromFile()) {
					runPrescaleCommand=false;
					validFile=true;
				}else if (!is1000or2000){
					M.warning("No precale keyword was found in file and file is not 1000 or 2000, defaulting to regular scaling :" + df);
					return false;
				} else
					needWaitToOpenOutInFile=true;
			}
		}
		// Stays false when the header cannot be parsed.
		return validFile;
	}
	

	public boolean getNeedWaitToOpenOutInFile() {
		return needWaitToOpenOutInFile;
	}

	public String getInFileAfterPrescale() {
		return inFileAfterPrescale;
	}
	
	
	public Table getFileQualifiers() {
	    return quals;
	}
	
	public void setMaxSizeFullPrescale(int maxSize) {
	    this.maxSizeFullPrescale=maxSize;
	}
	//------------------ Prescale using Keyword in file ------------------

	private boolean scaleTableFromKeywordFromFile() {
		// An empty name falls back to a fixed keyword; the switch is built even if the keyword is
		// missing, so runPrescale passes it to the prescaler.
		if (prescaleKeywordName.equals("")) 
			prescaleKeywordName="VOLATILE_KW_PLOT_SCALE";//result prescaler
		prescalerKeywordSwitch="/SCALEKW="+prescaleKeywordName;
		Object tempScale=extHeaderKeywords.get(prescaleKeywordName); 

		if (tempScale!=null) {
			scaleTable=new Table(tempScale.toString());
			return true;
		}
		return false;
	}


	@Override
	public String toString() {
		String preScaleState="PRESCALE type="+prescaleType.toUpperCase()+", inFile:"+inFile+", plot data coming from:"+inFileAfterPrescale+", waiting to open in/out file:"+needWaitToOpenOutInFile;
		if (prescalerExternal) 
			preScaleState+="\n      Selected external prescaling ... are conditions met to proceed:"+externalPrescale+" scaleTable="+scaleTable;
		if (preferKeyword) {
			// Skips past the equals sign of /SCALEKW=name so only the name is printed.
			int startOfKeyword=prescalerKeywordSwitch.indexOf('=')+1;
			// runPrescaleCommand is still set here only when the keyword was not found in the
			// file.
			preScaleState+=runPrescaleCommand?"\n      Unsuccessful in ":"\n      Successful in ";
			preScaleState+="basing scaling on keyword:"+prescalerKeywordSwitch.substring(startOfKeyword)+"\nextheader keywords:\n"+extHeaderKeywords;
		}
		if (runPrescaleCommand ) {
			if (!preferKeyword) preScaleState+="\n";
			preScaleState+="      Launching prescale cmd, processing "+percent+ " percent of file, in/out file:"+prescalerOut+", with prescaler instance:\n        "+plotPrescaler;
		}
		return preScaleState;
	}


	public void setQualifiers(Table qualifiers) {
		this.quals=qualifiers;	
	}

	public void setScaleTable(Table scaleTable) {
		this.scaleTable = scaleTable;
	}

	public boolean needsScaleTable() {
		return needScaleTable;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}		
	
}
