package blackboard.platform.portfolio.service;

import blackboard.persist.Id;
import blackboard.platform.security.EntitlementResolverFactory;
import blackboard.platform.security.SecurityUtil;

/**
 * Entitlement uids for evaluation portfolio templates, resolved per context where needed.
 */
public class EPortfolioTemplateEntitlements {

    /**
     * Contains the entitlements for EPortfolios Evaluation Template Support
     *
     */
    public enum Entitlement {
        VIEW("@X@workContextEntitlement.context@X@.prtfl_template.VIEW", true), CREATE(
                "@X@workContextEntitlement.context@X@.prtfl_template.CREATE", true), MODIFY(
                        "@X@workContextEntitlement.context@X@.prtfl_template.MODIFY", true), DELETE(
                                "@X@workContextEntitlement.context@X@.prtfl_template.DELETE", true), MOVE(
                                        "@X@workContextEntitlement.context@X@.prtfl_template.move.EXECUTE",
                                        true), COPY(
                                                "@X@workContextEntitlement.context@X@.prtfl_template.copy.EXECUTE",
                                                true), GENERIC_VIEW("system.generic.VIEW",
                                                        false), SUBMISSION_VIEW(
                                                                "@X@workContextEntitlement.context@X@.prtfl_template.submission.VIEW",
                                                                true), SYSTEM_VIEW(
                                                                        "caliper.prtfl_template.admin.VIEW",
                                                                        false), VIEW_360_REPORT(
                                                                                "@X@workContextEntitlement.context@X@.portfolio.360.VIEW", //$NON-NLS-1$
                                                                                true), DEPLOYMENT_CREATE(
                                                                                        "@X@workContextEntitlement.context@X@.portfolio.deployment.CREATE",
                                                                                        true),
        // Prtfl Deploying & Reporting Entitlements.
        DEPLOYMENT_VIEW("@X@workContextEntitlement.context@X@.portfolio.deployment.VIEW", true); //$NON-NLS-1$

        private final String _uid;
        private final boolean _isContextEntitlement;

        /**
         * Constructor
         * 
         * @param uid
         *            value of entitlement
         * @param isContextEntitlement
         *            whether entitlement is context specific
         */
        Entitlement(String uid, boolean isContextEntitlement) {
            _uid = uid;
            _isContextEntitlement = isContextEntitlement;
        }

        /**
         * Gets the uid of the context entitlement.
         */
        public String getUid() {
            if (_isContextEntitlement) {
                // Resolves placeholders against the current context, so the result can differ from
                // request to request.
                return EntitlementResolverFactory.createResolver().resolve(_uid);
            } else {
                return _uid;
            }
        }

        /**
         * Get the uid of the context entitlement in a given context
         * 
         * @param contextId
         *            id of the context to attach (used for resolving context entitlements)
         * @return full entitlement key
         */
        public String getUid(Id contextId) {
            if (_isContextEntitlement) {
                // Resolves placeholders against the given context instead of the current one.
                return EntitlementResolverFactory.createResolver(contextId).resolve(_uid);
            } else {
                return _uid;
            }
        }

        /**
         * Look up the entitlement by uid
         * 
         * @param uid
         *            unique id of an entitlement
         * @return enum member with matching uid
         * @throws IllegalArgumentException
         *             if no enum member matches the given uid
         */
        public static final Entitlement toEntitlement(String uid) {
            // Compares against uids resolved for the current context, so a uid resolved for
            // another context finds no match.
            for (Entitlement ent : Entitlement.values()) {
                if (ent.getUid().equals(uid)) {
                    return ent;
                }
            }
            // Thrown with no message when nothing matches, including for a null uid.
            throw new IllegalArgumentException();
        }

        /**
         * Node Entitlement.
         * 
         * @return whether the current user has the entitlement.
         */
        public boolean isEntitled() {
            return SecurityUtil.userHasEntitlement(this.getUid());
        }

        /**
         * Node Entitlement.
         * 
         * @param contextId
         *            context id
         * @return whether the current user has the entitlement.
         */
        public boolean isEntitled(Id contextId) {
            // The uid and the check both use the same contextId, keeping resolution and check in
            // one context.
            return SecurityUtil.userHasEntitlementInContext(this.getUid(contextId), contextId);
        }

        /**
         * Checks whether or not the current user has the entitlement.
         */
        public void checkEntitlement() {
            // Delegates to SecurityUtil.checkEntitlement, which decides what happens when the
            // current user lacks the entitlement.
            SecurityUtil.checkEntitlement(this.getUid());
        }

    }

}
