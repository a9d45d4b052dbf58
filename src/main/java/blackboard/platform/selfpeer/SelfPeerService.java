/*
 * Operations to create, read, update and delete self and peer assessments keyed by assessment id,
 * with settings and questions passed as string property maps; implementations are registered under
 * EXTENSION_POINT.
 */
package blackboard.platform.selfpeer;

import java.util.Map;

public abstract interface SelfPeerService {
  /**
   * SelfPeerServiceFactory looks providers up under this same string.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.selfPeerService";
  public static final String CONTENT_HANDLER = "resource/x-bbpi-selfpeer-type1";
  
  public abstract String createSelfPeerAssessment(String coursePkId, String contentPkId, Map<String, String> properties);
  
  public abstract SelfPeerAssessment getSelfPeerAssessment(String assessmentId);
  
  public abstract int addQuestion(String assessmentId, Map<String, String> properties);
  
  public abstract boolean deleteSelfPeerAssessment(String assessmentId);
  
  public abstract boolean updateSelfPeerAssessment(String assessmentId, Map<String, String> properties);
}
