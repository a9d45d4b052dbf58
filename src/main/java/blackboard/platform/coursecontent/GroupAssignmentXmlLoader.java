/*
 * Declares a Loader, identified by the TYPE string, that reads a list of GroupAssignment records
 * from an XML input stream.
 */
package blackboard.platform.coursecontent;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.GroupAssignmentXmlLoaderImpl}.
 */
public interface GroupAssignmentXmlLoader extends Loader
{
  public static final String TYPE = "GroupAssignmentXmlLoader";

  public List<GroupAssignment> loadList(InputStream inStream) throws PersistenceException;
}
