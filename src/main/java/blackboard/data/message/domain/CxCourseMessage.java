/*
 * Bundles one course message with its participant rows and a single file row, as a plain mutable
 * holder whose setters store the given references with no checks.
 */
package blackboard.data.message.domain;

import java.util.List;

public class CxCourseMessage
{
    public CxCourseMessage()
    {
    }

    public CourseMessage getCourseMessage()
    {
        return _courseMessage;
    }

    public void setCourseMessage(CourseMessage courseMessage)
    {
        _courseMessage = courseMessage;
    }

    public List<CourseMessageParticipant> getParticipants()
    {
        return _participants;
    }

    public void setParticipants(List<CourseMessageParticipant> participants)
    {
        _participants = participants;
    }

    public CourseMessageFile getCourseMessageFile()
    {
        return _courseMessageFile;
    }

    public void setCourseMessageFile(CourseMessageFile courseMessageFile)
    {
        _courseMessageFile = courseMessageFile;
    }

    private CourseMessage _courseMessage;

    /**
     * The getter hands back the same list the setter stored, so changes made through either
     * reference are seen by both.
     */
    private List<CourseMessageParticipant> _participants;

    private CourseMessageFile _courseMessageFile;

}
