/*
 * Carries a service's operation list and its LTI name, namespace and version as public fields.
 * toString renders all four fields in one line.
 */
package blackboard.platform.ws;

import java.util.List;

/**
 * Metadata describing a service's operations and LTI properties
 *
 */
public class ServiceMetadata
{
  public List<OperationIdentifier> operationsList;
  public String ltiVersion;
  public String ltiName;
  public String ltiNamespace;

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("ServiceMetadata [");
    // Each element is printed through OperationIdentifier.toString. A null list prints as "null".
    sb.append("operationsList=").append(operationsList);
    sb.append(", ltiName=").append(ltiName);
    sb.append(", ltiNamespace=").append(ltiNamespace);
    sb.append(", ltiVersion=").append(ltiVersion);
    sb.append("]");
    return sb.toString();
  }
}
