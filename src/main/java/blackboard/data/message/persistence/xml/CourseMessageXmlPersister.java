/*
 * Declares the persister contract that writes a list of CourseMessage objects into one element of
 * a caller-supplied Document, with a shared implementation reached through a holder.
 */
package blackboard.data.message.persistence.xml;

import blackboard.data.ValidationException;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.xml.impl.CourseMessageXmlPersisterImpl;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.persist.XmlAccessFactory;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface CourseMessageXmlPersister extends Persister
{
  XmlAccessFactory.InstanceHolder<CourseMessageXmlPersister> Default = XmlAccessFactory.newPersisterInstance(CourseMessageXmlPersisterImpl.class);
  
  /**
   * Participants are passed separately, as a map from an Id to a list of CourseMessageParticipant.
   */
  Element persistList(List<CourseMessage> list, Map<Id, List<CourseMessageParticipant>> participantsMap, Document doc) throws ValidationException, PersistenceException;
}
