/*
 * Keeps a registry that maps each PlotFile class to a function that builds the matching Layer for
 * a file of that class. The static block first registers the built-in file classes, then reads a
 * PlotFileLayer.props file from every option tree to add further classes. refreshRegistry later
 * reads props files only for option trees on the current path that have not been read yet. Lookups
 * through getFunction match the exact class.
 */
package nxm.sys.libg;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.GeoJSONFile;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.KmlFile;
import nxm.sys.lib.LogUtilities;
import nxm.sys.lib.Midas;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.PropsUtilities;
import nxm.sys.lib.ShapeFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class LayerUtil {
	/**
	 * Keyed by the exact file class; a HashMap get never falls back to a superclass entry.
	 */
	private static Map<Class<?>,Function<PlotFile,Layer>> getLayerRegistry  = new HashMap<>();
	/**
	 * Upper-cased names of option trees whose props file has been read; only key presence matters,
	 * so refreshRegistry skips these.
	 */
	private static Map<String,Boolean> optionTrees = new HashMap<>();

	static {
		//look up table
		LayerUtil.addFunction(CsvFile.class, (p) -> LayerMulti.getLayer());
		LayerUtil.addFunction(ImageFile.class, (p) -> LayerImage.getLayer());
		LayerUtil.addFunction(ShapeFile.class, (p) -> LayerShape.getLayer());
		LayerUtil.addFunction(KmlFile.class, (p) -> LayerKML.getLayer());
		LayerUtil.addFunction(GeoJSONFile.class, (p) -> LayerGeoJSON.getLayer());
		LayerUtil.addFunction(DataFile.class, (p) -> dataFileGetLayer(p));
		// Wrapper files take the layer that the file itself gives, as the wrapper does.
		LayerUtil.addFunction(FileUtil.PlotFileWrapper.class, (p) -> plotFileWrapperGetLayer(p));
		// Marking SYS here makes refreshRegistry skip it.
		optionTrees.put("SYS",true);
		// Built-ins are registered first, so a props entry for one of these classes is logged as
		// already loaded and ignored.
		loadFunctionsFromPropsFile();
	}
	
	@Deprecated
	public LayerUtil() {
		
	}
	
	public static Layer plotFileWrapperGetLayer(PlotFile pf) {
		return pf.getLayer();
	}

    public static Layer dataFileGetLayer(PlotFile pf) {
    	return getDataFileLayer((DataFile)pf, 0);
    }

    @InternalUseOnly
    public static Layer getDataFileLayer(DataFile df, int plotType) {
    	// Types 1998 and 1999 both give a LayerPoly with color map 8, whose constructor also loads
    	// the map color table.
    	switch(df.getType()) {
			case 1998:
				return new LayerPoly(8);
			case 1999:
				return new LayerPoly(8);
			default:
				// One frame means a size of exactly 1 and not a stream.
				boolean oneFrame = (df.getSize() == 1.0 && !df.isStream());
				boolean isLinePlot = (plotType == 1 || plotType == 5 || plotType == 6);
				// Class 2 gives Layer1D for one frame or plot type 1, 5 or 6, else Layer2D;
				// classes 3 and 6 give LayerXY only when an ABSC or TIME record exists; unknown
				// classes give null.
				switch(df.getTypeCodeClass()) {
					case 1:
						return new Layer1D();
					case 2:
						return (oneFrame || isLinePlot) ? new Layer1D() : new Layer2D();
					case 3:
						return df.findRec("ABSC") < 0 && df.findRec("TIME") < 0 ? new LayerMulti() : new LayerXY();
					case 5:
						return new LayerT5();
					case 6:
						return df.findRec("ABSC") < 0 && df.findRec("TIME") < 0 ? new LayerMulti() : new LayerXY();
					default:
						return null;
				}
    	}
    }
	
    public static boolean addFunction(Class<?> clazz,  Function<PlotFile,Layer> method) {
    	// Only classes from nxm.sys.lib that are already registered are refused; any other class
    	// replaces its earlier function.
    	if (getLayerRegistry.containsKey(clazz) && clazz.getPackage().getName().equals("nxm.sys.lib")) {
    		System.out.println("Hello");
    		Midas.log("Overwriting of "+ clazz+" not allowed. Not adding to the registry", 1);
    		return false;
    	}
    	getLayerRegistry.put(clazz, method);
    	return true;
    }
	
    public static Function<PlotFile,Layer> getFunction(Class<?> clazz){
    	return getLayerRegistry.get(clazz);

    }
    
    public static void refreshRegistry() {
    
   // Each path entry is matched against the stored keys exactly as given.
   String[] opts =  Shell.getSharedMidasContext().getCurrentPathArray();
   for(String opt: opts) {
	   if(!optionTrees.containsKey(opt)) {
		   loadFunctionFromPropsFile(opt);
	   } 
   }
    }
    
    private final static void loadFunctionFromPropsFile(String opt) {
    	 Table  optionTrees = OptionTree.getAllOptions(Shell.getMidasContext());

    	 loadOptionTreeFunction(optionTrees, opt);

    }
    
    private final static void loadFunctionsFromPropsFile() {
    	 Table  optionTrees = OptionTree.getAllOptions(Shell.getMidasContext());

    	 for (String opt:  optionTrees.getKeys()) {
    		 loadOptionTreeFunction(optionTrees, opt);
    	 }
    }

	private static final void loadOptionTreeFunction(Table optionTrees, String opt) {
		LayerUtil.optionTrees.put(opt.toUpperCase(), true);
		Table optionTree = (Table) optionTrees.get(opt);
		// The path is CFGROOT followed by cfg, the separator and PlotFileLayer.props; a classpath:
		// prefix becomes a leading slash with slashes throughout, so it can be read as a class
		// resource.
		String propsFile = optionTree.get("CFGROOT").toString()+"cfg"+File.separator+"PlotFileLayer.props";
		if(propsFile.startsWith("classpath:")) {
			propsFile = propsFile.replace("classpath:", "/").replace(File.separator, "/");
		}
		Properties props = new Properties();
		
		try {
			// A missing resource gives a null stream, which load rejects with the caught
			// NullPointerException; the path is then tried as a disk file, and if none exists the
			// tree adds nothing.
			props.load(LayerUtil.class.getResourceAsStream(propsFile));
		} catch (IOException | NullPointerException e) {
			if(!(new File(propsFile)).exists()) {
				return;
			}
			props = PropsUtilities.loadProps(propsFile);
		}

		if( props == null) {return;}
		Iterator<String> iter = props.stringPropertyNames().iterator();
		
		while(iter.hasNext()){
		String classNameFileType = iter.next();
		Class<?> clazz = null;
		String methodName =null;
		String classNameGetLayer =null;
		try {
			clazz =  Class.forName(classNameFileType);
			if (!PlotFile.class.isAssignableFrom(clazz)) {
				LogUtilities.log(Level.WARNING,
						"The file type provided in PlotFileLayer.props is not a PlotFile type. PlotFile="
								+ classNameFileType);
			}
			else if( getLayerRegistry.containsKey(clazz)) {
				LogUtilities.log(Level.FINE,"Class:"+classNameFileType+" already loaded into the registry.");
			} else {
				// A value is an optional p-> or pf-> prefix, a class name and a method name; for
				// example "p->a.B.make" gives class a.B and method make, which takes a PlotFile,
				// while without the prefix the method takes no arguments.
				String value = props.getProperty(classNameFileType).trim();
				int indexOfDot = value.lastIndexOf(".");
				classNameGetLayer = value.substring(0, indexOfDot);
				methodName = value.substring(indexOfDot + 1);

				
				boolean needPlotFile = false;
				if (classNameGetLayer.startsWith("p->") || classNameGetLayer.startsWith("pf->")) {
					needPlotFile = true;
					classNameGetLayer = classNameGetLayer
							.substring(classNameGetLayer.indexOf(">") + 1).trim();
				}

				try {

					Method m = needPlotFile ? 
							Class.forName(classNameGetLayer).getMethod(methodName, PlotFile.class) :
								Class.forName(classNameGetLayer).getMethod(methodName);
					// The lambda needs an effectively final copy of the flag.
					boolean needPlotFile2 = needPlotFile;
					LayerUtil.addFunction(clazz, (p) -> {
						try {
							// The method is called as static, with a null receiver; a failed call
							// is logged and the function returns null instead of a layer.
							return needPlotFile2 ? (Layer) m.invoke(null, p) :(Layer) m.invoke(null);
						} catch (IllegalAccessException | IllegalArgumentException
								| InvocationTargetException e1) {
							LogUtilities.log(Level.WARNING,"Exception Loading getLayer Functions for "+ value, e1);
							return null;
						}
					});
						
				} catch (NoSuchMethodException | SecurityException e) {
					LogUtilities.log(Level.WARNING, "Exception Loading getLayer Functions for "+ value, e);
				}
			}
			
			
		} catch (ClassNotFoundException e) {
			// An unknown class name is logged and the loop moves on to the next entry.
			LogUtilities.log(Level.WARNING, "Exception Loading getLayer Functions for class "+ classNameFileType, e);
		}
		}
	}
	
}
