package nxm.sys.libg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Table;

/**
 * A group of {@link Feature}s&mdash;potentially only one&mdash;that allows
 * working with the features as a group, e.g. modify all their attributes at
 * once, move them to another group, etc.
 */
public class FeatureGroup {

    /**
     * Keyed by feature name. Iterating while the map is changed does not throw. A null name is
     * rejected by ConcurrentHashMap with NullPointerException.
     */
    private Map<String, Feature> features = new ConcurrentHashMap<String, Feature>();

    /**
     * Constructor.
     */
    public FeatureGroup() {
    }

    /**
     * Constructor.
     *
     * @param feature The feature to initialize 
     * the group with.
     * 
     */
    public FeatureGroup(Feature feature) {
        this();
        this.features.put(feature.name, feature);
    }

    /**
     * Adds a feature to this group. If a feature already with the 
     * same name is added, it is overwritten.
     * 
     * @param feature The feature to add.
     */
    public void addFeature(Feature feature) {
        this.features.put(feature.name, feature);
    }

    /**
     * Removes a feature from this group.
     * 
     * @param feature The feature to remove.
     */
    public void removeFeature(Feature feature) {
        // Removes whatever feature currently holds this name, even if it is a different instance.
        this.features.remove(feature.name);
    }

    /**
     * Removes a feature from this group specified by name.
     * 
     * @param name The name of the feature to remove.
     */
    public void removeFeature(String name) {
        this.features.remove(name);
    }

    /**
     * Moves all {@link Feature}s in this.features to the specified new group.
     * 
     * @param newGroup the group to move all features to.
     */
    public void moveAllFeaturesToNewGroup(String newGroup) {
        // Only each feature's group is changed; the features stay in this map.
        for (Feature f : this.features.values()) {
            f.setGroup(newGroup);
        }
    }

    /**
     * Returns the number of features in this group.
     * 
     * @return the number of features in this group
     */
    public int getSize() {
        return this.features.size();
    }

    /**
     * Sets line attributes for all the features in this group.
     *
     * @param tbl The table holding line attributes.
     */
    public void setLine(Table tbl) {
        for (Feature f : this.features.values()) {
            f.setLine(tbl);
        }
    }

    /**
     * Sets feature attributes for all the features in this group.
     *
     * @param tbl the table.
     */
    public void setFeatureAttributes(Table tbl) {
        for (Feature f : this.features.values()) {
            f.fromTable(tbl);
        }
    }

    /**
     * Gets the feature map.
     * 
     * @return the feature map.
     */
    @InternalUseOnly
    public Map<String, Feature> getFeatures() {
        // Returns the live map, so changes made through it affect this group.
        return this.features;
    }

}
