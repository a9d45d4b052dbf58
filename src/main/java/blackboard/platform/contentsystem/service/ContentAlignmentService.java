/*
 * Platform service that supplies the AlignmentManagerWrapper for alignment operations.
 */
package blackboard.platform.contentsystem.service;

import blackboard.platform.CorePlatformService;

public interface ContentAlignmentService extends CorePlatformService {

    public AlignmentManagerWrapper getAlignmentManagerWrapper();
}
