/*
 * Pairs a webservice name with a localized status label, and builds such pairs for the webservices
 * that a consumer or a plug-in requires. Both factory methods pass the required names to one
 * helper. The helper sorts a copy of the names, looks each one up in the webservice configuration,
 * and picks an available, unavailable or unknown label from the 'webservice' resource bundle.
 */
package blackboard.platform.proxytool;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.WebserviceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the webservice status.
 *
 */
public class WebserviceAvailability
  implements Serializable
{
  private static final long serialVersionUID = 6697327725576901533L;

  private final String _wsname;
  private final String _wsstatus;

  public WebserviceAvailability(String name, String status)
  {
    _wsname = name;
    _wsstatus = status;
  }

  public String getWsname()
  {
    return _wsname;
  }

  public String getWsstatus()
  {
    return _wsstatus;
  }

  public static List<WebserviceAvailability> generateFromConsumer(WebServiceConsumer consumer)
  {
    return getWebserviceAvailabilityList(consumer.getRequiredWebservices());
  }

  public static List<WebserviceAvailability> generateFromPlugIn(PlugIn plugIn)
  {
    return getWebserviceAvailabilityList(plugIn.getManifest().getRequiredWebservices());
  }

  private static List<WebserviceAvailability> getWebserviceAvailabilityList(List<String> requiredWebservices)
  {
    List<WebserviceAvailability> webserviceAvailabilityList = new ArrayList<WebserviceAvailability>();
    // The sort runs on a copy, so the caller's list keeps its order. The output follows natural
    // String order.
    List<String> reqWebservices = new ArrayList<String>(requiredWebservices);
    Collections.sort(reqWebservices);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("webservice");

    PerService webservice;
    String status;

    for (String reqWebservice : reqWebservices)
    {
      webservice = WebserviceConfiguration.getService(reqWebservice);
      // A name with no configured service gets the unknown label. A configured service is labelled
      // available or unavailable according to its active flag.
      if (webservice != null)
      {
        if (webservice.active)
        {
          status = bundle.getString("pt.webservice.available");
        }
        else
        {
          status = bundle.getString("pt.webservice.unavailable");
        }
      }
      else
      {
        status = bundle.getString("pt.webservice.unknown");
      }

      webserviceAvailabilityList.add(new WebserviceAvailability(reqWebservice, status));
    }

    return webserviceAvailabilityList;
  }
}
