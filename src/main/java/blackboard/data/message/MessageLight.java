package blackboard.data.message;

/**
 * A short view of a course message: its id, subject, folder and file name.
 */
public class MessageLight
{
  private String _id;
  private String _subject;
  private String _folder;
  private String _fileName;

  public String getId()
  {
    return _id;
  }

  public void setId( String id )
  {
    _id = id;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject( String subject )
  {
    _subject = subject;
  }

  public String getFolder()
  {
    return _folder;
  }

  public void setFolder( String folder )
  {
    _folder = folder;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName( String fileName )
  {
    _fileName = fileName;
  }
}
