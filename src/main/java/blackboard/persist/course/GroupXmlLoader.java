/*
 * Declares how groups are read from XML: one group or a list, each from a DOM Element or from an
 * InputStream. IllegalArgumentException is declared beside PersistenceException for input of the
 * wrong shape.
 */
package blackboard.persist.course;

import blackboard.data.course.Group;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.course.impl.GroupXmlLoaderImpl}.
 */
public interface GroupXmlLoader extends Loader
{
  public static final String TYPE = "GroupXmlLoader";

  public Group load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public Group load(InputStream is) throws IllegalArgumentException, PersistenceException;

  /**
   * The list forms return every group the input holds, in a List.
   */
  public List<Group> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public List<Group> loadList(InputStream is) throws IllegalArgumentException, PersistenceException;
}
