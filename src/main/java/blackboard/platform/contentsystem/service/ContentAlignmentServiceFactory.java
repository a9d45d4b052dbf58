/*
 * Lazily looks up a single ContentAlignmentService from the extension registry and caches it in a
 * static field. getInstance checks without locking, and createInstance checks again under the
 * class lock so only one lookup stores the result.
 */
package blackboard.platform.contentsystem.service;

import blackboard.platform.extension.ExtensionInstantiationException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

public final class ContentAlignmentServiceFactory {

    /**
     * Volatile so that a thread which sees the field set after the unlocked check also sees the
     * stored reference.
     */
    private static volatile ContentAlignmentService INSTANCE;
    private static final String EXTENSION_POINT = "blackboard.platform.contentAlignmentService";

    public static ContentAlignmentService getInstance() {
        if (INSTANCE == null) {
            createInstance();
        }
        return INSTANCE;
    }

    private static synchronized void createInstance() {
        if (INSTANCE == null) {
            Collection<ContentAlignmentService> extensions = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
            // Exactly one extension is required: null, zero or two registered implementations all
            // throw, and INSTANCE stays null.
            if (extensions == null || extensions.size() != 1) {
                throw new ExtensionInstantiationException("No implementation found for " + EXTENSION_POINT);
            }
            INSTANCE = extensions.iterator().next();
        }
    }
}
