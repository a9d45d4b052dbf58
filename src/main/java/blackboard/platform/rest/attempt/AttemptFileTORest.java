/*
 * Serves one file of a gradebook attempt as a REST transfer object and turns it to and from JSON.
 * The AttemptFile constructor copies the id, file type, name and link name and keeps the source
 * file. setupAccessUrls works only on an object built that way, and it must be called before the
 * view URL, download URL and time estimate are read. It sends the kept file and the current course
 * to the assignment manager to get those values. getSampleObject fills in documentation examples,
 * with one shape for requests and another for responses.
 */
package blackboard.platform.rest.attempt;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.rest.content.CoreBaseTORest;
import blackboard.platform.rest.documentation.SelfDocumenting;
import blackboard.platform.rest.util.IdTORest;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.plugin.assignment.api.AssignmentManager;
import blackboard.plugin.assignment.api.AttemptFileInlineView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON properties in a request are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttemptFileTORest extends CoreBaseTORest
{

	/**
	 * Leaves every field null; used when deserializing and before getSampleObject fills the
	 * object.
	 */
	public AttemptFileTORest()
	{
	}

	public AttemptFileTORest(AttemptFile af)
	{
		_attemptFile = af;
		
		 initId(new IdTORest(af.getId()));
         setFileType(af.getFileType());
         setName(new RawText(af.getName()));
         setLinkName(new RawText(af.getLinkName()));
	}

	public IdTORest getId()
	{
		return _id;
	}

	/**
	 * The id has no public setter, so the constructors and subclasses set it here.
	 */
	protected void initId(IdTORest id)
	{
		_id = id;
	}

	public AttemptFile.FileType getFileType()
	{
		return _fileType;
	}

	public void setFileType(AttemptFile.FileType fileType)
	{
		_fileType = fileType;
	}

	public blackboard.platform.rest.util.RawText getName() 
	{
		return _name; 
	}

	public void setName(blackboard.platform.rest.util.RawText name) 
	{
		_name = name; 
	}

	public blackboard.platform.rest.util.RawText getLinkName() 
	{
		return _linkName; 
	}

	public void setLinkName(blackboard.platform.rest.util.RawText name) 
	{
		_linkName = name; 
	}
	
	public blackboard.platform.rest.util.RawText getViewUrl()
	{
		return _viewUrl;
	}

	public Long getEstimatedTimeToView()
	{
		return _estimatedTimeToView;
	}

	public blackboard.platform.rest.util.RawText getDownloadUrl()
	{
		return _downloadUrl;
	}

	
	/**
	 * Reads the course from the request context, so it must run while a course context is active.
	 */
	public void setupAccessUrls()
	{
		Course course =  ContextManagerFactory.getInstance().getContext().getCourse();
		AttemptFileInlineView urls = AssignmentManager.Factory.getInstance().processInlineView(_attemptFile, course);
		_viewUrl = new RawText(urls.getViewUrl());
		_downloadUrl = new RawText(urls.getDownloadUrl());
		_estimatedTimeToView = urls.getTimeEstimate();
		
	}
	
	public SingleFileTORest getFile()
	{
		return _file;
	}

	public void setFile(SingleFileTORest file)
	{
		_file = file;
	}
	
	@Override
	public AttemptFileTORest getSampleObject(String sampleType, Integer intention)
	{
		// intention is unboxed, so it must not be null; input samples show only the file payload a
		// client uploads.
		if ( SelfDocumenting.SampleObjectIntention.INPUT.getValue() == intention.intValue() )
        {
            _file = new SingleFileTORest();
            _file.internalSetFileName(new RawText("foo.txt"), "text/plain");
            _file.setFileLocation(new RawText("BB%3FBB_mn5p8Cwks2IxZIum3YfMgBk09lCq%2B0Keot1ny4Hl%2BaJ/WDZu7KMttvwhMb2V2Z33CkBgvZEPFUedQBtEWobkkqVxBB9u/CCcnCxu/Lz4o697vg5Gt1esaXlkVBGQTCnND8vIkZEqjXw%3D"));
        }
        else
        {
        	// Output samples also show the server-assigned id, the file type and an existing file
        	// reference.
        	_id = new IdTORest("_2_1",true);
        	_fileType = AttemptFile.FileType.STUDENT;
            _file = new SingleFileTORest("/bbcswebdav/pid-5927-dt-content-rid-3401_1/xid-3401_1");
            _file.internalSetFileName(new RawText("foo.txt"), "text/plain");
            _file.setExistingFileReference("_3_1");
        }
		return this;
	}
	
	private IdTORest _id;
	private AttemptFile.FileType _fileType;
	private RawText _name;
	private RawText _linkName;
	/**
	 * Kept only so setupAccessUrls can ask for the inline view of this file.
	 */
	private AttemptFile _attemptFile;
	/**
	 * Protected so a subclass can fill the access values from its own file type.
	 */
	protected RawText _viewUrl;
	protected RawText _downloadUrl;
	protected Long _estimatedTimeToView;
	private SingleFileTORest _file;
}
