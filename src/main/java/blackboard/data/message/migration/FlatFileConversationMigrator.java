/*
 * Copies one user's flat-file conversations in a course into relational conversation metadata rows
 * and records each copy in the migration table. migrateConversation reads the conversations
 * through a message box, skips any whose flat-file id is already a key in the lookup map from the
 * holder, and otherwise persists metadata, adds a map entry, writes a migration row and bumps the
 * counter. Because it checks and writes the same map, conversation ids seen earlier are not
 * migrated again.
 */
package blackboard.data.message.migration;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.dao.ConversationMetadataDAO;
import blackboard.data.message.dao.CourseMessageMigrationDAO;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessageMigration;
import blackboard.data.message.persistence.impl.flatfile.FlatFilePersistenceFactory;
import blackboard.data.user.User;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.Map;

public class FlatFileConversationMigrator
{
	public void migrateConversation(Course course, User user, FlatFileToRelationalCourseMessageMigrator.MigrationLookupsHolder migrationLookups, MigrationCounter migrationCounter) throws MessageLoadingException, ValidationException
    {	
    	// Keys are flat-file conversation ids and values are relational id external strings;
    	// entries put below are checked by later iterations.
    	final Map<String, String> flatFileUuidToRelationalConversationIdMap = migrationLookups.getFlatFileUuidToRelationalConversationIdMap();
    	
        final Collection<Conversation> conversations = getFlatFileConversations(course, user);
        for (Conversation conversation : conversations)
        {
        	// Catching Throwable lets one failing conversation be logged and counted as failed
        	// without ending the loop for the rest.
        	try 
        	{
	            if (!flatFileUuidToRelationalConversationIdMap.containsKey(conversation.getConversationId())) 
	            {
	            	final ConversationMetadata meta = new ConversationMetadata();
	            	meta.setBroadcast(conversation.getIsBroadcast());
	            	meta.setCourseId(course.getId());
	            	meta.setReply(conversation.getCanBeRepliedTo());
	                // The map entry and migration row both read meta.getId(), so they must come
	                // after this persist.
	                ConversationMetadataDAO.get().persist(meta);
	
	                flatFileUuidToRelationalConversationIdMap.put(conversation.getConversationId(), meta.getId().toExternalString());
	                
	                CourseMessageMigration migration = CourseMessageMigration.newConversationMigration(course.getId(), 
	                		conversation.getConversationId(), meta.getId());
	                CourseMessageMigrationDAO.get().persist(migration);
	                
	                migrationCounter.incrementConversationsMigrated();
	                
	            }
            } catch (final Throwable e)
            {
				ExceptionUtil.checkForThreadDeath(e);
				MigrationLogHelper.logError("Failed to migrate conversation " + conversation.getConversationId(), e);
            	migrationCounter.incrementConversationsFailedMigration();
            }
            
        }
    }
    
	/**
	 * @param course
	 * @param user
	 * @return the flat file message conversations
	 * @throws MessageLoadingException
	 * @throws ValidationException
	 */
    private Collection<Conversation> getFlatFileConversations(Course course, User user) throws MessageLoadingException, ValidationException
    {
		// Builds the box over a FlatFilePersistenceFactory; only the values of its conversation
		// map are returned, so the keys are dropped.
		final MessageBox mb = MessageBox.initMessageBox(user, course, false, new FlatFilePersistenceFactory());
        return mb.getConversations().values();
    }
    
}
