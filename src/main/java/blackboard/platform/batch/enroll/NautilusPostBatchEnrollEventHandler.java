/*
 * Reacts to a completed batch enrollment by starting a notification Blitz of ENROLLMENT data for
 * the affected course ids. It acts only when the set is non-empty and notifications are enabled.
 */
package blackboard.platform.batch.enroll;

import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.util.Set;

public class NautilusPostBatchEnrollEventHandler implements BatchEnrollmentEventListener  {

	/* (non-Javadoc)
	 * @see blackboard.platform.batch.enroll.BatchEnrollmentEventListener#batchEnrollCompleted(java.util.Set, java.lang.String)
	 */
	@Override
	public void batchEnrollCompleted(Set<String> courseIdSet, String sourceName) throws Exception {
		
		try{
				InternalDiscoveryManager.BlitzDataType dataType = InternalDiscoveryManager.BlitzDataType.ENROLLMENT;
				
				// Sending Blitz Only if there are notifications consumers
				if(null != courseIdSet && courseIdSet.size() > 0 && InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled()) {
					InternalDiscoveryManager discoveryManager = InternalDiscoveryManagerFactory.getInstance();
					// The Blitz config carries the course ids, the data type's name and the source
					// name.
					NautilusBlitzConfig blitzConfig = new NautilusBlitzConfig(courseIdSet, dataType.getName(), sourceName);
					discoveryManager.initiateNotificationBlitz(blitzConfig);
				}
				
		} catch(Exception e) {
			NautilusToolbox.logError("Exception in handling Batch/Snapshot Enrollment Notifications in NautilusPostBatchEnrollEventHandler", e);
			// The exception is logged and rethrown, so PostBatchEnrollMessageHandler.onMessage
			// logs it again and carries on with the remaining listeners.
			throw e;
		}
	}

}
