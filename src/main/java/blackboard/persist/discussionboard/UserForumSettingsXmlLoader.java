/*
 * Declares how forum settings are read from XML: one object or a BbList, each from a DOM Element
 * or from an InputStream. IllegalArgumentException is declared beside PersistenceException for
 * input of the wrong shape.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads users' forum settings from XML.
 */
public interface UserForumSettingsXmlLoader extends Loader
{
  public UserForumSettings load(Element element) throws IllegalArgumentException, PersistenceException;
  public UserForumSettings load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;
  /**
   * The list forms return a BbList, not a plain List.
   */
  public BbList<UserForumSettings> loadList(Element element) throws IllegalArgumentException, PersistenceException;
  public BbList<UserForumSettings> loadList(InputStream inputStream) throws IllegalArgumentException, PersistenceException;

  public static final String TYPE = "UserForumSettingsXmlLoader";
}
