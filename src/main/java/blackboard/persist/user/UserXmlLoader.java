/*
 * Declares the XML reader for users: load builds one User and loadList a list of Users, each from
 * a DOM element or from an input stream.
 */
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads users from their XML form (archives and imports).
 */
public interface UserXmlLoader extends Loader
{
  public static final String TYPE = "UserXmlLoader";

  public User load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public User load(InputStream is) throws IllegalArgumentException, PersistenceException;

  public List<User> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public List<User> loadList(InputStream is) throws IllegalArgumentException, PersistenceException;
}
