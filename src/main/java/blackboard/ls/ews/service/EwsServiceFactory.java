/*
 * Looks up the EwsService implementation through the platform extension point; the factory is
 * built once at class load, and each getEwsService call asks it for an instance.
 */
package blackboard.ls.ews.service;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

public class EwsServiceFactory {

    private static String EXTENSION_POINT = "blackboard.platform.ewsService";
    public static final IFactory<EwsService> Factory = ExtensionIFactory.getFactory(EwsService.class, EXTENSION_POINT, true);

    public static final EwsService getEwsService() {
        EwsService service = Factory.getInstance();
        // A missing implementation becomes an IllegalStateException here, so callers never receive
        // null.
        if (service == null) {
            throw new IllegalStateException("Retention Center B2 must be installed");
        }
        return service;
    }

}
