package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.platform.content.event.AbstractContentLifecycleEventListener;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.util.FileUtil;

import java.io.File;

/**
 * Lifecycle listener that recycles a Content item's directory in the legacy
 * course content file storage before the Content item is removed.
 */
public class LegacyStorageContentLifecycleListener extends AbstractContentLifecycleEventListener
{
	/* (non-Javadoc)
	 * @see blackboard.platform.content.event.AbstractContentLifecycleEventListener#beforeRemove(blackboard.data.content.Content)
	 */
	@Override
	public void beforeRemove(Content content) throws Exception
	{
		// Use the CourseContentFile manager to locate the content's root directory.
		CourseContentFileManager cMgr = (CourseContentFileManager)FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
		// The directory is found from the content's course id and content id, so both must be set
		// on the Content passed in. Any failure propagates out of beforeRemove.
		File contentDir = cMgr.getRootDirectory(content.getCourseId(), content.getId());
		FileUtil.recycle(contentDir);
	}
	
}
