package nxm.sys.lib;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import nxm.sys.inc.OptionTreeAutoLoaderInterface;

public class OptionTreeAutoLoaderService {

	private static OptionTreeAutoLoaderService service;
	private ServiceLoader<OptionTreeAutoLoaderInterface> loader = ServiceLoader.load(OptionTreeAutoLoaderInterface.class);
	
	/**
	 * A static method to retrieve an instance of OptionTreeAutoLoaderService
	 * @return OptionTreeAutoLoaderService
	 */
	public static synchronized OptionTreeAutoLoaderService getInstance() {
		if (service == null)
			service = new OptionTreeAutoLoaderService();
		return service;
	}
	
	/**
	 * The purpose of this method is to use ServiceLoader to load each OptionTree found on the
	 * Java CLASSPATH and add the OptionTree to the NeXtMidas PATH
	 * @return the resulting NeXtMidas PATH
	 */
	public String optionTreePathFromClasspath() {
		String optName = null;
		String pathCmd="PATH ADD+ ";
		try {
			Iterator<OptionTreeAutoLoaderInterface> optionTreeLoader = loader.iterator();
			
			while(optionTreeLoader.hasNext()){
				OptionTreeAutoLoaderInterface opt = optionTreeLoader.next();
				optName = opt.getOptionTreeName();

				String optCommand = "OPTION,"+optName+",CLASSPATH";
				Shell.runCommand(Shell.getMidasContext(), optCommand);
				Shell.runCommand(Shell.getMidasContext(), pathCmd+optName);
			}
			
			NeXtMidas nxm1 = NeXtMidas.getGlobalInstance();
			optName = nxm1.getPath();

		} catch (ServiceConfigurationError serviceError) {
			optName = null;
			throw new MidasException("Exception when retrieving service provider for OptionTreePathFromClasspath method: ", serviceError);
		}
		return optName;
	}
}
