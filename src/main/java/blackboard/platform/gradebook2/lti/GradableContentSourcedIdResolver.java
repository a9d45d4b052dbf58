package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIKeySecretResolver;
import blackboard.platform.blti.ResolvedKeySecret;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.util.StringUtil;

import java.net.URISyntaxException;

/**
 * Resolves LTI outcome sourced Ids of the form "bbgc<membership pk1>gi<gradable item pk1>" into a
 * course membership, a gradable item and the key and secret of the content link behind that item.
 */
public class GradableContentSourcedIdResolver implements LTISourcedIdResolver
{
    /**
     * Builds the sourced Id that resolve() accepts; for pk1 values 12 and 345 this gives
     * "bbgc12gi345".
     */
    public static String toSourcedId(Id courseMembershipId, Id gradableItemId)
    {
        return "bbgc" + IdWrapper.getPk1AsString(courseMembershipId) + "gi" + IdWrapper.getPk1AsString(gradableItemId);
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.gradebook2.lti.LTISourcedIdResolver#resolve(java.lang.String)
     */
    public ResolvedSourcedId resolve(String sourcedId) throws NotValidSourcedIdException, UnsupportedOperationException
    {
        // Ids without the prefix are rejected before the grading setting is checked, so a foreign
        // Id reports as invalid rather than unsupported.
        if (!sourcedId.startsWith("bbgc"))
            throw new NotValidSourcedIdException(sourcedId);
        
        // Strips the four-character "bbgc" prefix, leaving "12gi345" in the example above.
        sourcedId = sourcedId.substring(4);

        // throw an exception if tool grading is not enabled
        if (!BasicLTIGlobalSettingsManagerFactory.getInstance().isGradingEnabled())
            throw new UnsupportedOperationException("LTI Grade callbacks are currently disabled");
        
        // An Id that is only the prefix leaves an empty string and falls through to the invalid-Id
        // exception.
        if (StringUtil.notEmpty(sourcedId))
        {
            // split drops trailing empty strings, so "12gi" yields one key and is rejected;
            // "12gi3gi4" yields three and is rejected too.
            String[] keys = sourcedId.split("gi");
            
            // must have 2 keys, one for course membership and one for GradableItem
            if (keys.length == 2)
            {
                try
                {
                    // fill in initial information for the resolved sourcedid object
                    ResolvedSourcedId resolvedSourcedId = new ResolvedSourcedId(sourcedId);
                    // A non-numeric part, or one that overflows a long, throws
                    // NumberFormatException and ends in the generic invalid-Id exception below.
                    resolvedSourcedId.setCourseMembershipId(Id.toId(CourseMembership.DATA_TYPE, Long.parseLong(keys[0])));
                    resolvedSourcedId.setGradableItemId(Id.toId(GradableItem.DATA_TYPE, Long.parseLong(keys[1])));
                    
                    // check to see that user is in course and gradable item is part of same course
                    validateGradeAndMembers(resolvedSourcedId);
                    
                    // set the key and secret information for the resource context
                    fillKeySecret(resolvedSourcedId);
                    
                    // Validation and key/secret lookup must both succeed before a result is
                    // returned; either one throws otherwise.
                    return resolvedSourcedId;
                }
                catch(NumberFormatException nfe) {} // not valid; will throw generic error below
            }
        }
        // Reports the Id with its prefix already stripped.
        throw new NotValidSourcedIdException(sourcedId);

    }
    
    /**
     * This method validates that a sourced Id retrieved in an LTI Grade callback indeed is in the context
     * of the assignment being adjusted
     */
    private void validateGradeAndMembers(ResolvedSourcedId resolvedSourcedId) throws NotValidSourcedIdException
    {
        // find all matching records where both course ID and gradable item ID match up
        int count = JdbcQueryHelper
                            .get("select count(1) from gradebook_main gm " +
                                 "join course_users cu on cu.crsmain_pk1 = gm.crsmain_pk1 and gm.pk1=? and gm.deleted_ind<>'Y' and cu.pk1=?")
                            .setParameters(resolvedSourcedId.getGradableItemId(), resolvedSourcedId.getCourseMembershipId())
                            .getFirstInt(0);
        
        // if there is more or less than 1 result, then throw exception
        if (count != 1)
            throw new NotValidSourcedIdException("Sourced Id does not match to a valid user/grade combination", resolvedSourcedId.getSourcedId());
    }
    
    /**
     * This method grabs the key and secret from a Resource link behind the displayed content item to grade
     */
    private void fillKeySecret(ResolvedSourcedId resolvedSourcedId) throws NotValidSourcedIdException
    {
        // The key and secret come from the content link the gradable item belongs to; an item with
        // no content has no credentials and is rejected.
        Id contentId = GradableItemDAO.get().getContentId(resolvedSourcedId.getGradableItemId());
            
        if (!Id.isValid(contentId)) throw new NotValidSourcedIdException("No matching Content", resolvedSourcedId.getSourcedId());
        
        // everything is OK to this point; now get the resource content and once we have that, get the key/secret pair from
        // that link so we'll be able to interpret this for grading purposes
            
        // find the key secret information for the content item
        BasicLTIKeySecretResolver resolver = BasicLTIKeySecretResolver.Factory.getInstance();
            
        ResolvedKeySecret keySecret = null;
        try {
          // A null result is handled below; persistence and URI failures become unchecked
          // exceptions, not invalid-Id errors.
          keySecret = resolver.resolveByCourseContentId(contentId, true, null);
        }
        catch(PersistenceException pe)
        {
          throw new PersistenceRuntimeException(pe);
        }
        catch (URISyntaxException use)
        {
          throw new RuntimeException("Misconfigured LTI Link, wrong host format", use);
        }
        
        if (keySecret == null)
        {
          throw new RuntimeException("Valid consumer key and secret not found for this link: " + contentId.toExternalString() + "; no grade operation can be performed");
        }
        
        // set key/secret in object so it can be used
        resolvedSourcedId.setKey(keySecret.getKey());
        resolvedSourcedId.setSecret(keySecret.getSecret());         
    }

}
