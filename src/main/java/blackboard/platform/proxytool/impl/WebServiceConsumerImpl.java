/*
 * Collects, from a tool's XML descriptor, the web services the tool needs and the entitlements
 * their operations map to, split by tool-login and ticket-login usage. parseRequiredWebservices
 * finds the required-webservices element and passes each login child to one shared walker. The
 * walker records every named service and converts each service:operation pair to entitlements
 * through WebserviceConfiguration. The three sets accumulate across calls and are never cleared,
 * so parsing several elements merges their results. The getters return unmodifiable snapshot lists
 * in HashSet iteration order, not document order.
 */
package blackboard.platform.proxytool.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.WebServiceConsumer;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceConsumerImpl implements WebServiceConsumer {

    private static final LogService LOG = LogServiceFactory.getInstance();

    
    /**
     * Fixed at construction. When false, ticket-login entitlements are dropped, but those
     * services' names are still recorded as required.
     */
    private final boolean _supportTicketEntitlements;

    /**
     * Using sets makes a service or entitlement that is declared more than once collapse to a
     * single entry.
     */
    private final Set<String> _requiredWebservices;
    
    private final Set<String> _requiredToolEntitlements;
    
    private final Set<String> _requiredTicketEntitlements;

    /**
     * @param supportTicketEntitlements set to true if implementing manager supports ticket entitlements, otherwise
     *      sets to false to cause this object to ignore ticket entitlements data if found in XML
     */
    public WebServiceConsumerImpl(boolean supportTicketEntitlements) {
        _supportTicketEntitlements = supportTicketEntitlements;
        _requiredWebservices = new HashSet<String>();
        _requiredToolEntitlements = new HashSet<String>();
        _requiredTicketEntitlements = new HashSet<String>();
    }


    @Override
    public void parseRequiredWebservices(Element parentElement) {
        // Only the first required-webservices element is read. If it is absent, all sets stay
        // unchanged.
        Element wslist = XmlUtil.getFirstNamedElement(parentElement, "required-webservices");
        if (wslist == null) {
            return;
        }
        Element authType = XmlUtil.getFirstNamedElement(wslist, "tool-login");

        // Tool-login is processed before ticket-login, and the helper returns early if either
        // child element is missing.
        processAuthTypeWebservices(authType, WsToolEntitlements.UsageType.Tool);

        authType = XmlUtil.getFirstNamedElement(wslist, "ticket-login");

        processAuthTypeWebservices(authType, WsToolEntitlements.UsageType.Ticket);
    }

    private void processAuthTypeWebservices(Element authType, WsToolEntitlements.UsageType usage) {
        if (authType == null) {
            return;
        }
        
        // getElementsByTagName matches descendants at any depth, so a service nested deeper inside
        // the login element is still found.
        NodeList services = authType.getElementsByTagName("service");
        if (services == null) {
            return;
        }

        for (int i = 0; i < services.getLength(); ++i) {
            if (services.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element service = (Element) services.item(i);
                if (null == service) {
                    continue;
                }
                String serviceName = service.getAttribute("name");
                // DOM returns an empty string for a missing attribute. A service without a name
                // contributes neither a service name nor entitlements.
                if (StringUtil.isEmpty(serviceName)) {
                    continue;
                }
                addRequiredWebservice(serviceName);
                NodeList operations = service.getElementsByTagName("operation");
                if (operations != null) {
                    for (int opi = 0; opi < operations.getLength(); opi++) {
                        Element opElem = (Element) operations.item(opi);

                        Node opElemText = opElem.getFirstChild();
                        // An operation element with no child node gives a null operation, which
                        // concatenation turns into the text null after the colon. The text is
                        // passed on without trimming.
                        String operation = null == opElemText ? null : opElemText.getNodeValue();
                        // Each service:operation string is converted on its own, and a null result
                        // adds nothing.
                        String[] entitlements = WebserviceConfiguration.convertMethodsToEntitlements(
                                new String[] { serviceName + ":" + operation });
                        if (entitlements != null) {
                            for (String entitlement : entitlements) {
                                if(usage.equals(WsToolEntitlements.UsageType.Tool)) {
                                    addRequiredToolEntitlement(entitlement);
                                }
                                else if(usage.equals(WsToolEntitlements.UsageType.Ticket)) {
                                    addRequiredTicketEntitlement(entitlement);
                                }
                                else {
                                    // A usage other than Tool or Ticket is logged and not stored.
                                    LOG.logError("Ignoring entitlement " + entitlement
                                        + " as we do not support usage of " + usage);
                                }
                            }
                        }
                    }
                }
            }
        }

    }


    private void addRequiredWebservice(String webservice) {
        if (!_requiredWebservices.contains(webservice)) {
            _requiredWebservices.add(webservice);
        }
    }


    @Override
    public List<String> getRequiredWebservices() {
        // A new copy is made on every call, so later parsing does not change a list that was
        // already returned.
        return Collections.unmodifiableList(new ArrayList<String>(_requiredWebservices));
    }


    private void addRequiredToolEntitlement(String entitlement) {
        _requiredToolEntitlements.add(entitlement);
    }


    @Override
    public List<String> getRequiredToolEntitlements() {
        return Collections.unmodifiableList(new ArrayList<String>(_requiredToolEntitlements));
    }
    

    /**
     * Ticket entitlements are filtered here, as they are inserted, so
     * getRequiredTicketEntitlements returns an empty list when ticket support is off.
     */
    private void addRequiredTicketEntitlement(String entitlement) {
        // if we do not support ticket entitlements, ignore them
        if(!_supportTicketEntitlements) {
            return;
        }
        _requiredTicketEntitlements.add(entitlement);
    }


    @Override
    public List<String> getRequiredTicketEntitlements() {
        return Collections.unmodifiableList(new ArrayList<String>(_requiredTicketEntitlements));
    }
}
