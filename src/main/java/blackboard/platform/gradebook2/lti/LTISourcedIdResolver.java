/*
 * Declares how a sourced Id string from a grade callback is turned into the course membership,
 * gradable item, key and secret it stands for, all carried in one ResolvedSourcedId holder. A
 * request handler calls resolve once, then reads the holder's getters for the rest of the request,
 * so the holder is the state shared between the two steps.
 */
package blackboard.platform.gradebook2.lti;

import blackboard.blti.outcomes.consumer.NotValidSourcedIdException;
import blackboard.persist.Id;

public interface LTISourcedIdResolver
{
    /**
     * Result of resolving an integration's sourced Id: the course membership and gradable item it refers to,
     * the key and secret to use, and the original sourced Id value.
     */
    public static class ResolvedSourcedId
    {
        private Id _gradableItemId;
        private Id _courseMembershipId;
        private String _key;
        private String _secret;
        private String _sourcedId;
        
        /**
         * Only the sourced Id is fixed at construction; the two Ids, key and secret stay null
         * until a resolver sets them, so none should be read before resolve has returned.
         */
        public ResolvedSourcedId(String sourcedId)
        {
            _sourcedId = sourcedId;
        }
        
        public Id getGradableItemId() {
            return _gradableItemId;
        }
        public void setGradableItemId(Id gradableItemId) {
            _gradableItemId = gradableItemId;
        }
        public Id getCourseMembershipId() {
            return _courseMembershipId;
        }
        public void setCourseMembershipId(Id courseMembershipId) {
            _courseMembershipId = courseMembershipId;
        }
        public String getKey() {
            return _key;
        }
        public void setKey(String key) {
            _key = key;
        }
        public String getSecret() {
            return _secret;
        }
        public void setSecret(String secret) {
            _secret = secret;
        }

        public String getSourcedId() {
            return _sourcedId;
        }

        
    }
    
    /**
     * GradableContentSourcedIdResolver throws UnsupportedOperationException when grading callbacks
     * are switched off, and NotValidSourcedIdException when the prefix is wrong, the numbers do
     * not parse, or the membership and item are not in the same course.
     */
    ResolvedSourcedId resolve(String sourcedId) throws NotValidSourcedIdException, UnsupportedOperationException;
}
