/*
 * Decides whether web service calls may proceed. validateServiceCall runs four checks in a fixed
 * order and hands each failure to fail, which adds a common prefix, logs the message and passes a
 * WSFW error code to AxisHelpers.throwWSException. The other methods answer narrower questions
 * from WebserviceConfiguration data: per-operation restrictions, IP filters for a service or for a
 * vendor and program, and whether a registered client is enabled.
 */
package blackboard.platform.ws;

import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ws.PerService.RestrictionType;
import blackboard.util.IpFilterUtil;

import java.util.Hashtable;
import java.util.List;

public class ValidationRules
    {
    private static final WebserviceLogger LOG = WebserviceLogger.getInstance();
    private static final String REJECTION_PREFIX = "Rejecting webservice call: ";

    /**
     * The checks run as activity, operation, source IP, transport; plugin callers skip only the
     * activity check. The transport must equal "https" exactly, so "HTTPS" or null does not pass.
     */
    public static void validateServiceCall(String webservice, String operation,
                                           String fromAddress, String transport,
                                           boolean isPluginCaller)
        {
        boolean isActive = isPluginCaller || WebserviceConfiguration.isWebserviceActive(webservice);
        if (!isActive)
            {
            fail("WSFW009", "Service " + webservice + " is not active (operation: " + operation + ")");
            }
        boolean isValidOperation = isValidOperation(webservice, operation);
        if (!isValidOperation)
            {
            fail("WSFW008", "operation " + webservice + '.' + operation + " is invalid");
            }
        boolean isValidCaller = isValidSourceIP(webservice, fromAddress);
        if (!isValidCaller)
            {
            fail("WSFW007", "originator address (" + fromAddress + ") has been denied for " + webservice + '.' + operation);
            }
        if (!("https".equals(transport)))
            {
            fail("WSFW006", "request (" + webservice + '.' + operation + ") must be over https");
            }
        }

    private static void fail(String errorCode, String error)
        {
        error = REJECTION_PREFIX + error;
        LOG.logError(error);
        AxisHelpers.throwWSException(errorCode, error);
        }

    /**
     * A per-operation entry decides first: AllowAny gives true and AllowToolOnly gives false. Any
     * other entry, such as Block, or no entry at all falls back to the service's defaultRestrict,
     * where only AllowAny gives true; an unknown service gives false.
     */
    public static boolean isServiceCallValidForUser(String webservice, String operation)
        {
        Hashtable<String, RestrictionType> invalidOperations = WebserviceConfiguration.getRestrictedOperations(webservice);
        if (invalidOperations != null)
            {
            RestrictionType opStatus = invalidOperations.get(operation);
            if (opStatus == RestrictionType.AllowAny)
                {
                return true;
                }
            else if (opStatus == RestrictionType.AllowToolOnly)
                {
                return false;
                }
            }
        PerService service = WebserviceConfiguration.getService(webservice);
        if (service != null && service.defaultRestrict == RestrictionType.AllowAny)
            {
            return true;
            }
        return false;
        }

    /**
     * Only an operation marked Block is invalid; a service with no restriction table, or an
     * operation not listed in it, is valid.
     */
    private static boolean isValidOperation(String webservice, String operation)
        {
        Hashtable<String, RestrictionType> invalidOperations = WebserviceConfiguration.getRestrictedOperations(webservice);
        if (invalidOperations != null)
            {
            RestrictionType opStatus = invalidOperations.get(operation);
            if (opStatus == RestrictionType.Block)
                {
                return false;
                }
            return true;
            }
        return true;
        }

    private static boolean isValidSourceIP(String webservice, String fromAddress)
        {
        List<IpFilter> ipFilters = WebserviceConfiguration.getIpFilters(webservice);
        return checkFilters(fromAddress, ipFilters);        
        }

    public static boolean checkFilters(String fromAddress, List<IpFilter> ipFilters)
        {
        return IpFilterUtil.checkFilters(fromAddress, ipFilters);
        }

    /**
     * Reads the service name and caller address from the WebserviceContext on the current thread,
     * so a context must be set there, and checks the address against the filters for this vendor
     * and program.
     */
    public static boolean isValidVendorSourceIP(String clientVendorId, String clientProgramId)
        {
        WebserviceContext ws = WebserviceContext.getFromThread();
        final String webservice = ws.getWebservice();
        String fromAddress = ws.getFromAddress();
        List<IpFilter> ipFilters = WebserviceConfiguration.getIpFilters(webservice, clientVendorId, clientProgramId);
        return checkFilters(fromAddress, ipFilters);        
        }

    /**
     * @return False only if this (vendor,program) pair is known but disabled
     */
    public static boolean isVendorProgramEnabled(final String clientVendorId, final String clientProgramId)
        {
        WsClient client = WebserviceConfiguration.getClientByName(clientVendorId, clientProgramId);
        //if data isn't present yet, we can't fail the verification
        if (client == null)
            {
            return true;
            }
        if (client.getAvailableInd())
            {
            return true;
            }
        return false;
        }
    }
