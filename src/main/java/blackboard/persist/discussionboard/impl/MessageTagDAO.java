/*
 * Reads and deletes the links between discussion messages and tags. Loads for one message or one
 * forum run a named external select with TagDbMap and pass the executed query to a QueryLoader,
 * which returns a flat tag list. Loads for several messages build an IN clause from the ids in
 * groups of 1000. They then either walk the result rows, pairing each MessageTag with the Tag
 * after it, or, for the tag cloud, collect tags in a row handler keyed by each row's message
 * primary key. Deletes go through the DAO support with a SimpleDeleteQuery built on the DAO's own
 * mapping.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageTag;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTagDAO extends SimpleDAO<MessageTag>
{
  public MessageTagDAO()
  {
    super(MessageTag.class,"MessageTag");
  }
  
  /**
   * @param messageId
   * @return list of tags of the given message
   */
  public List<Tag> loadTagsByMessageId(Id messageId)
  {

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discussionboard/message_tag/loadTagsByMessageId", TagDbMap.MAP);

    // Binds the message id to the msgmain_pk1 parameter; the query is loaded with TagDbMap only,
    // so its rows unmarshal as Tags.
    query.setValue("msgmain_pk1", messageId);

    getDAOSupport().execute(query);

    QueryLoader<Tag> loader = new QueryLoader<Tag>();
    return loader.getResults(query);
      
  }
  
  /**
   * Loads tags for message ids
   * 
   * @param messageIds
   * @return map of tags arranged according to message id
   */
  public Map<Id, List<Tag>> loadTagsByMessageIds(List<Id> messageIds)
  {
    
    // Builds the filter as text from each id's pk1 SQL literal, opening a new IN group joined by
    // OR every 1000 ids, e.g. 2500 ids give groups of 1000, 1000 and 500.
    StringBuilder msgIdsInClause = new StringBuilder("m.msgmain_pk1 in (");

    int i = 0;

    for (Id id : messageIds)
    {
      if (i != 0)
      {
        // i counts the ids already appended, so the separator before the 1001st id (i == 1000)
        // closes the first group instead of adding a comma.
        if (i % 1000 == 0)
          msgIdsInClause.append(" ) or m.msgmain_pk1 in ( ");
        else
          msgIdsInClause.append(", ");
      }

      msgIdsInClause.append(IdWrapper.getPk1AsSqlString(id));

      i++;
    }

    msgIdsInClause.append(")");

    // This query is loaded without a map, and both the DAO's mapping and TagDbMap are added so
    // that each row can yield a MessageTag and a Tag.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discussionboard/message_tag/loadTagsByMessageIds");

    query.addMap(getDAOSupport().getMap());
    query.addMap(TagDbMap.MAP);

    // The clause is spliced in as a text variable rather than bound as a value.
    query.setVariable("msgIds_inClause", msgIdsInClause.toString());

    getDAOSupport().execute(query);

    Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
    
    // Names the message whose list receives the Tags that follow. It changes only when a
    // MessageTag with an unseen message id appears, so rows for one message must arrive together,
    // and each row must yield its MessageTag before its Tag.
    Id currentMessageId = null;
    
    List<List <Object>> queryResults = query.getResults();
    for (List<Object> row : queryResults)
    {
      for (Object o : row)
      {
        if(o instanceof MessageTag)
        {
          MessageTag mt = (MessageTag)o;
          if(!result.containsKey(((MessageTag)o).getMessageId()))
          {
            currentMessageId = mt.getMessageId();
            result.put(mt.getMessageId(), new ArrayList<Tag>());
          }
        }
        else if(o instanceof Tag)
        {
          Tag t = (Tag)o;
          List<Tag> tags = result.get(currentMessageId);
          // Appends to the list of the last new message id, e.g. rows (M1,T1), (M1,T2), (M2,T3)
          // give {M1:[T1,T2], M2:[T3]}.
          tags.add(t);
        }
      }
    }
    
    return result;
    
  }
  
  public Map<Id, List<Tag>> loadTagCloudForMessages(List<Id> messageIds)
  {
    
    StringBuilder pk_IdsInClause = new StringBuilder("pk1 in (");

    int i = 0;

    for (Id id : messageIds)
    {
      if (i != 0)
      {
        if (i % 1000 == 0)
          pk_IdsInClause.append(" ) or pk1 in ( ");
        else
          pk_IdsInClause.append(", ");
      }

      pk_IdsInClause.append(IdWrapper.getPk1AsSqlString(id));

      i++;
    }

    pk_IdsInClause.append(")");

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discussionboard/message_tag_db_specific/loadTagCloudForMessage", TagDbMap.MAP);

    // Unlike the grouped loads, this clause filters on plain pk1 with no table alias.
    query.setVariable("pk_IdsInClause", pk_IdsInClause.toString());
    
    // Declared final so the anonymous row handler can fill it while the query executes.
    final Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
    
    query.setRowHandler(new RowHandler()
    {
      
      // Called once per result row. It builds the message Id from the row's msgmain_pk1 column, so
      // grouping does not depend on row order, and creates a list the first time a message id is
      // seen. Rows that do not unmarshal to a Tag are skipped and return null.
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
        Tag t = null;
        Object row = um.unmarshall();
        
        if(row instanceof Tag)
        {
          t = (Tag)row;
          Id msgId = Id.generateId(Message.DATA_TYPE, DbUtil.getLong(rst,"msgmain_pk1"));
          
          List<Tag> tags = result.get(msgId);
          if(tags == null)
          {
            tags = new ArrayList<Tag>();
            result.put(msgId, tags);
          }
          tags.add(t);
        }
        
        return t;
      }
    });

    getDAOSupport().execute(query);
    
    // Filled during execute by the row handler above, not from the query's results.
    return result;
      
  }

  /**
   * @param forumId
   * @return list of tags in given forum
   */
  public List<Tag> loadTagsByForumId(Id forumId)
  {    
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discussionboard/message_tag/loadTagsByForumId", TagDbMap.MAP);

    query.setValue("forummain_pk1", forumId);

    getDAOSupport().execute(query);

    QueryLoader<Tag> loader = new QueryLoader<Tag>();
    return loader.getResults(query);
  }
  
  public void deleteByMessageIdAndTagId(Id messageId, Id tagId)
  {
    // Removes only the link that matches both the message and the tag.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("messageId",messageId);
    query.addWhere("tagId",tagId);
    getDAOSupport().delete(query);
  }

  public void deleteByMessageId(Id messageId)
  {
    // Removes every tag link of the message.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("messageId",messageId);
    getDAOSupport().delete(query);
  }

  /**
   * @param forumId
   * @return map of tags in given forum arranged according to message id
   */
  public Map<Id, List<Tag>> loadAllTagsByForumId(Id forumId)
  {
    // Uses the same two-map loading and row grouping as loadTagsByMessageIds, filtered by forum id
    // instead of an id list.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discussionboard/message_tag/loadAllTagsByForumId");

    query.addMap(getDAOSupport().getMap());
    query.addMap(TagDbMap.MAP);
    
    query.setValue("forummain_pk1", forumId);
    
    getDAOSupport().execute(query);

    Map<Id, List<Tag>> result = new HashMap<Id, List<Tag>>();
    
    Id currentMessageId = null;
    
    List<List <Object>> queryResults = query.getResults();
    for (List<Object> row : queryResults)
    {
      for (Object o : row)
      {
        if(o instanceof MessageTag)
        {
          MessageTag mt = (MessageTag)o;
          if(!result.containsKey(((MessageTag)o).getMessageId()))
          {
            currentMessageId = mt.getMessageId();
            result.put(mt.getMessageId(), new ArrayList<Tag>());
          }
        }
        else if(o instanceof Tag)
        {
          Tag t = (Tag)o;
          List<Tag> tags = result.get(currentMessageId);
          tags.add(t);
        }
      }
    }
    
    return result;
  }

}
