package blackboard.platform.plugin;

/** Interface defining a feature used by an applet in Darklight mode
 *
 *  New features deployed by applets should implement this
 *  interface and register with the extension point defined in DarklightManager
 *
 *  @see DarklightManager
 */
public interface DarklightFeature {

    /** Returns an id to identify this feature
	 *  The id is used by DarklightManager to determine if
	 *  the feature associated with the id has been loaded
	 */
    public String getFeatureId();

}
