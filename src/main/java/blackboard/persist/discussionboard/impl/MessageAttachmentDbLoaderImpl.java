/*
 * Loads discussion message attachments through the msg_attachment mapping, by attachment id, by
 * parent message id, or for a whole forum. Each one-argument method passes a null connection to
 * its two-argument form, which builds the query and hands it to the base loader.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.sql.Connection;

/**
 * Loads discussion message attachments from msg_attachment.
 */
public class MessageAttachmentDbLoaderImpl extends NewBaseDbLoader<MessageAttachment> implements MessageAttachmentDbLoader
{
  public MessageAttachment loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    return loadById( id, null );
  }

  public MessageAttachment loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    // Filters on the mapped "id" property, and loadObject yields a single attachment.
    SimpleSelectQuery query = new SimpleSelectQuery( MessageAttachmentDbMap.MAP );
    query.addWhere( "id", id );
    return super.loadObject( query, con );
  }

  public MessageAttachment loadByMessageId( Id messageId ) throws KeyNotFoundException, PersistenceException
  {
    return loadByMessageId( messageId, null );
  }

  public MessageAttachment loadByMessageId( Id messageId, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( MessageAttachmentDbMap.MAP );
    // Keyed on the parent message rather than the attachment, yet the result is still a single
    // object, not a list.
    query.addWhere( "ParentMsgId", messageId );
    return super.loadObject( query, con );
  }

  public BbList<MessageAttachment> loadByForumId( Id forumId ) throws KeyNotFoundException, PersistenceException
  {
    return loadByForumId( forumId, null );
  }

  public BbList<MessageAttachment> loadByForumId( Id forumId, Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // Attachments are aliased "att" and joined to their parent messages, aliased "msg", through id
    // and ParentMsgId, so the filter below can use the message's ForumId.
    SimpleJoinQuery query = new SimpleJoinQuery( MessageAttachmentDbMap.MAP, "att" );
    query.addJoin( SimpleJoinQuery.JoinType.Inner, MessageDbMap.MAP, "msg", "id", "ParentMsgId", false );
    Criteria criteria = query.getCriteria();
    // The builder is created for alias "msg", so ForumId is read from the message side of the
    // join.
    criteria.add( criteria.createBuilder( "msg" ).equal( "ForumId", forumId ) );
    return super.loadList( query, con );
  }
}
