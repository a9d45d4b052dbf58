/*
 * Serves a group attempt's file as the same transfer object as a single-user attempt file. The
 * constructor copies fields from the GroupAttemptFile. setupAccessUrls is overridden so that the
 * view and download values are worked out from the group file.
 */
package blackboard.platform.rest.attempt;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.rest.util.IdTORest;
import blackboard.platform.rest.util.RawText;
import blackboard.plugin.assignment.api.AssignmentManager;
import blackboard.plugin.assignment.api.AttemptFileInlineView;

public class GroupAttemptFileTORest extends AttemptFileTORest
{
	/**
	 * Private, so no code outside this class can create an empty group file object.
	 */
	private GroupAttemptFileTORest()
	{
	}
	public GroupAttemptFileTORest(GroupAttemptFile file)
	{
		_groupAttemptFile = file;
		
		initId(new IdTORest(file.getId()));
        // The group file's type is mapped to the attempt file type through its constant name.
        setFileType(AttemptFile.FileType.fromFieldName(file.getFileType().name()));
        setName(new RawText(file.getName()));
        setLinkName(new RawText(file.getLinkName()));
	}
	
	/**
	 * This constructor never sets the parent's stored AttemptFile, so the parent's version would
	 * have no file to send; this one sends the group file.
	 */
	@Override
	public void setupAccessUrls()
	{
		Course course =  ContextManagerFactory.getInstance().getContext().getCourse();
		AttemptFileInlineView urls = AssignmentManager.Factory.getInstance().processInlineView(_groupAttemptFile, course);
		_viewUrl = new RawText(urls.getViewUrl());
		_downloadUrl = new RawText(urls.getDownloadUrl());
		_estimatedTimeToView = urls.getTimeEstimate();
		
	}
	

	private GroupAttemptFile _groupAttemptFile;
}
