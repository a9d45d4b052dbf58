/*
 * Names the property keys that AdminPanelCommunication's column mappings refer to.
 */
package blackboard.platform.adminpanel;

import blackboard.data.BbObjectDef;

public interface AdminPanelCommunicationDef extends BbObjectDef {

  static final String COMMUNICATION_DATA = "communicationData";
  static final String START_DATE = "startDate";
  static final String END_DATE = "endDate";
}
