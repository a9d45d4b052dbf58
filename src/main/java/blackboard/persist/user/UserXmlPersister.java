/*
 * Declares the XML writer for users, registered under TYPE: persist turns one User, and
 * persistList a list of Users, into an Element created from the given Document.
 */
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes users in their XML form (archives and exports).
 */
public interface UserXmlPersister extends Persister
{
  public static final String TYPE = "UserXmlPersister";

  public Element persist(User obj, Document doc) throws ValidationException, PersistenceException;

  public Element persistList(List<User> list, Document doc) throws ValidationException, PersistenceException;
}
