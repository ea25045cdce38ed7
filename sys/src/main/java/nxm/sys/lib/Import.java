/*
 * Reads the process environment through System.getenv and offers it as a Table, as single lookups
 * with or without a fallback, or as variable expansion inside text. getEnvTable relies on
 * getProperties, which copies the environment map into a Properties object and wraps any failure
 * in a MidasException.
 */
package nxm.sys.lib;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class Import 
{
	// ********************************************************************
	//	Construction
	// ********************************************************************


	@Deprecated
	public Import() {}

	// ********************************************************************
	// Environment Variable Functions
	// ********************************************************************
   
	public static Table getEnvTable()
	{
		Table tbl = new Table();
		Properties env = getProperties();
		Enumeration<?> e = env.propertyNames();
		while ( e.hasMoreElements() )
		{
			String name = (String)e.nextElement();
			// Names containing a dot are printed to standard output and left out of the table.
			if ( name.indexOf(".") >= 0 )
			{
				System.out.println( "ENV VAR WITH DOT => Name " + name );
				continue;
			}
			tbl.put( name, env.getProperty( name ) );
		}
		
		return tbl;
	}

	public static String getEnv( String key )
	{
		return System.getenv( key );
	}
	
	public static String getEnv( String key, String defVal )
	{
		String value = null;
		// A SecurityException is swallowed, so a denied lookup falls back to defVal just like an
		// unset variable.
		try
		{
			value = System.getenv( key );
		}
		catch (SecurityException e)
		{
			// mute the exception
		}
		if (value == null)
		{
			value = defVal;
		}
		return value;
	}
   
	private static Properties getProperties()
	{
		Properties env = new Properties();
		
		try
		{
			Map<String,String> envMap = System.getenv();
			for (Map.Entry<String, String> entry : envMap.entrySet())
			{
				env.setProperty( entry.getKey(), entry.getValue() );
			}
		}
		catch (Exception e)
		{
			throw new MidasException("Unable to get environment variables", e );
		}
		return env;
	}
   
	public static String expandEnvVars(String text)
	{
		// Values come straight from the live environment map, not from the Table built by
		// getEnvTable.
		return StringUtil.expandVariables(text, System.getenv(), 1);
	}	
}
