package blackboard.platform.proxytool;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Interface for a web service consumer that implements various methods of dealing with
 * required webservice parsing.
 */
public interface WebServiceConsumer
{
  /**
   * Reads the required webservice and entitlement lists from the descriptor element; the getters
   * return what was parsed.
   */
  public void parseRequiredWebservices(Element parentElement);

  public List<String> getRequiredWebservices();

  public List<String> getRequiredToolEntitlements();

  public List<String> getRequiredTicketEntitlements();
}
