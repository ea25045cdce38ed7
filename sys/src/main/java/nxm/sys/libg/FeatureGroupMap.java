/*
 * Keeps feature groups in a concurrent map keyed by group name and moves features between them. A
 * feature is filed under the name its getGroup returns, so after that name changes,
 * moveFeatureToGroup takes it out of the old entry and adds it under the new one.
 */
package nxm.sys.libg;

import java.util.concurrent.ConcurrentHashMap;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Shell;

@InternalUseOnly ( "Prototype" )

public class FeatureGroupMap extends ConcurrentHashMap<String, FeatureGroup>
{
	private static final long serialVersionUID = 2070042463608891913L;

	public void addFeatureToGroup ( final Feature feature , final FeatureGroup featureGroup )
	{
		// An existing group for this name is kept; the given group is only used when none exists yet.
		if ( !containsKey ( feature.getGroup() ) )
		{
			put ( feature.getGroup() , featureGroup );
		}

		get ( feature.getGroup() ).addFeature ( feature );
	}

	@InternalUseOnly
	public void moveFeatureToGroup ( final String oldGroup , final Feature feature )
	{
		// A missing old group is not an error; the feature is still added under its current group
		// name.
		final FeatureGroup fg = get ( oldGroup );

		if ( fg != null )
		{
			fg.removeFeature ( feature );
		}

		final String newGroup = feature.getGroup();

		final FeatureGroup fGroup = contains ( newGroup ) ? get ( newGroup ) : new FeatureGroup ( feature );

		addFeatureToGroup ( feature , fGroup );
	}

	@InternalUseOnly
	public void moveAllFeatures ( final String oldGroup , final String newGroup )
	{
		// Moving a group onto its own name does nothing, and an unknown old name only logs a
		// warning.
		if ( oldGroup.equals ( newGroup ) )
		{
			return;
		}

		if ( !containsKey ( oldGroup ) )
		{
			Shell.warning ( "No group " + oldGroup + " found." );
			return;
		}

		// The group itself reassigns its features, so the map entries are not rekeyed here.
		get ( oldGroup ).moveAllFeaturesToNewGroup ( newGroup );
	}
}
