package blackboard.platform.plugin;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.util.StringUtil;

import java.util.Collection;

/** Manages DarklightFeature extensions and
 *  determines if a desired feature is enabled
 *
 *  @see blackboard.platform.plugin.DarklightFeature
 */
public class DarklightManager {

	/** The extension point which plugins will register with to 
	 *  load themselves under the feature point
	 */
	protected static final String EXTENSION_POINT = "blackboard.platform.darklightFeature";

    /** Determines if an extension defining the specified feature
	 *  has been loaded
	 *  @param featureId - the id of the feature being looked for
	 *  @return true if the feature has been loaded, false otherwise
	 */
	public static boolean isFeatureEnabled(String featureId) {
		//check for null, empty, etc
		if (StringUtil.isEmpty(featureId))
			return false;

		// This returns all relevant extensions, both configured and Spring defined.
		Collection<DarklightFeature> c = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT, true);

		// Looks through every registered DarklightFeature extension, both configured and
		// Spring-defined, and matches ids exactly with case sensitivity.
		for (DarklightFeature feature : c)
		{
			// A valid feature has been loaded if the featureId matches one of the extensions
			if (featureId.equals(feature.getFeatureId()))
				return true;
		}

		// No registered extension declares this id, so the feature counts as disabled.
		return false;
	}
}
