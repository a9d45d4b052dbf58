package blackboard.platform.proxytool;

import java.util.HashMap;
import java.util.Map;

/***
 *
 * Defines constants and mappings to help communicate between the Proxy Tool Plugin and the
 * supported LTI versions. */
public class LTIMapping {

    /**
     * Map of LTI versions to link mapping tables.
     *
     */
    private static HashMap<String, HashMap<String, HashMap<String, String>>> linkArgumentTables = new HashMap<String, HashMap<String, HashMap<String, String>>>();

    private static HashMap<String, HashMap<String, String>> toolProfileTables;
    private static HashMap<String, HashMap<String, String>> toolConsumerProfileTables;

    /**
     * Map of LTI place categories to Blackboard tool placement names.
     */
    private static final Map<String, String> ltiToBbCategoryMap;

    /**
     * Map of Blackboard tool placement names to LTI place categories.
     */
    private static final Map<String, String> bbToLtiCategoryMap;

    /**
     * Map of LTI versions to mappings for message types (actions); looked up by version, then scope.
     */
    // old to newer message type : must lookup by version then ScopeMap / message type
    private static HashMap<String, HashMap<String, HashMap<String, String>>> actionTypeTablesOld2New;
    // newer to old message type : must lookup by version then ScopeMap / message type
    private static HashMap<String, HashMap<String, HashMap<String, String>>> actionTypeTablesNew2Old;

    public static final String SYSTEM_MAP_SCOPE = "system";
    public static final String CONTENT_MAP_SCOPE = "content";
    public static final String MENULINK_MAP_SCOPE = "menuLink";


    /**
     * Map of LTI versions to mapping tables for message types (valid actions) in LTI.
     */
    private static HashMap<String, HashMap<String, String>> messageTypeMapTable;


    /**
     * Builds the link argument, profile term, category and message type mappings.
     */
    static {
        // 2.0 July 2009
        HashMap<String, String> linkMap = new HashMap<String, String>();
        // Parameters common to every link type; each per-type table below starts as a copy of
        // these before adding its own keys.
        HashMap<String, String> genericLinkMap = new HashMap<String, String>();
        // Link type (which is also the message type name) to its parameter table; stored under the
        // "2.0-July09" version key at the end of this block.
        HashMap<String, HashMap<String, String>> linkArgumentMapping = new HashMap<String, HashMap<String, String>>();

        genericLinkMap.put("ourguid", "ourguid");
        genericLinkMap.put("tcbaseurl", "tcbaseurl");
        genericLinkMap.put("returnurl", "returnurl");
        genericLinkMap.put("locale", "locale");
        genericLinkMap.put("direction", "direction");
        genericLinkMap.put("ticket", "ticket");
        genericLinkMap.put("userid", "userid");
        genericLinkMap.put("role", "role");
        genericLinkMap.put("tcrole", "tcrole");
        genericLinkMap.put("message_type", "message_type");

        // putAll copies the entries, so later per-type puts never leak back into genericLinkMap or
        // into other link types.
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("content_id", "content_id");

        linkMap.put("target_userid", "target_userid");

        linkMap.put("attempt_id", "attempt_id");

        linkMap.put("courseMembershipId", "courseMembershipId");
        linkMap.put("outcomeDefinitionId", "outcomeDefinitionId");

        linkMap.put("source", "source");

        linkArgumentMapping.put("viewattempt", linkMap);

        // A fresh map is needed for each link type; reusing the previous instance would make every
        // stored table share and accumulate keys.
        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("type", "type");
        linkMap.put("oldId", "oldId");
        linkMap.put("newId", "newId");
        linkMap.put("oldCourseId", "oldCourseId");
        linkMap.put("newCourseId", "newCourseId");
        linkMap.put("external_content_id", "external_content_id");
        linkArgumentMapping.put("content-copied", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("content_id", "content_id");
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkArgumentMapping.put("content-exported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("content_id", "content_id");
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkArgumentMapping.put("content-imported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("content_id", "content_id");
        linkMap.put("course_id", "course_id");
        linkMap.put("external_content_id", "external_content_id");
        linkArgumentMapping.put("content-deleted", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkArgumentMapping.put("course-deleted", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("type", "type");
        linkMap.put("oldCourseId", "oldCourseId");
        linkMap.put("newCourseId", "newCourseId");
        linkArgumentMapping.put("course-copied", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkArgumentMapping.put("course-exported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkArgumentMapping.put("course-imported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkMap.put("group_id", "group_id");
        linkArgumentMapping.put("group-exported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("backup_id", "backup_id");
        linkMap.put("type", "type");
        linkMap.put("old_group_id", "old_group_id");
        linkMap.put("new_group_id", "new_group_id");
        linkArgumentMapping.put("group-imported", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("type", "type");
        linkMap.put("oldCourseId", "oldCourseId");
        linkMap.put("newCourseId", "newCourseId");
        linkMap.put("oldId", "oldId");
        linkMap.put("newId", "newId");
        linkArgumentMapping.put("group-copied", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        // tool-provision, config, ping and bundle carry only the generic parameters.
        linkArgumentMapping.put("tool-provision", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("content_id", "content_id");
        linkArgumentMapping.put("create", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("content_id", "content_id");
        linkArgumentMapping.put("modify", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("content_id", "content_id");
        linkArgumentMapping.put("remove", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkArgumentMapping.put("config", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("state", "state");
        linkArgumentMapping.put("state-change", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("regpass", "regpass");
        linkMap.put("tcprofileurl", "tcprofileurl");
        linkArgumentMapping.put("reregister", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("content_id", "content_id");
        linkArgumentMapping.put("view", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkArgumentMapping.put("ping", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkArgumentMapping.put("bundle", linkMap);

        linkMap = new HashMap<String, String>();
        linkMap.putAll(genericLinkMap);
        linkMap.put("course_id", "course_id");
        linkMap.put("group_id", "group_id");
        linkArgumentMapping.put("menu-view", linkMap);

        // Only the "2.0-July09" version key is registered; lookups with any other version string
        // return null from the lookup methods.
        linkArgumentTables.put("2.0-July09", linkArgumentMapping);

        // Mappings of parameters with different names in the Tool Profile for the 2.0-July09 version
        toolProfileTables = new HashMap<String, HashMap<String, String>>();
        // Keys are the older hyphenated or camelCase terms and values the underscore terms, for
        // example "ltiVersion" to "lti_version" and "http-actions" to "messages".
        HashMap<String, String> toolProfileTermMapping = new HashMap<String, String>();
        toolProfileTermMapping.put("tool-profile", "tool_profile");
        toolProfileTermMapping.put("ltiVersion", "lti_version");
        toolProfileTermMapping.put("tool-info", "tool_info");
        toolProfileTermMapping.put("tool-instance", "tool_instance");
        toolProfileTermMapping.put("base-urls", "base_urls");
        toolProfileTermMapping.put("base-url", "base_url");
        toolProfileTermMapping.put("http-actions", "messages");
        toolProfileTermMapping.put("action", "message");
        toolProfileTermMapping.put("content-handler", "resource_handler");
        toolProfileTermMapping.put("menu-link", "menu_link");
        toolProfileTermMapping.put("category-choice", "category_choice");
        toolProfileTables.put("2.0-July09", toolProfileTermMapping);


        // Mappings of parameters with different names in the Tool Consumer Profile for the 2.0-July09 version
        toolConsumerProfileTables = new HashMap<String, HashMap<String, String>>();
        // Same direction as the tool profile table, from the old term to the underscore term, for
        // example "services-offered" to "services_offered".
        HashMap<String, String> toolConsumerProfileTermMapping = new HashMap<String, String>();
        toolConsumerProfileTermMapping.put("tool-consumer-profile", "tool_consumer_profile");
        toolConsumerProfileTermMapping.put("ltiVersion", "lti_version");
        toolConsumerProfileTermMapping.put("tool-consumer-info", "tool_consumer_info");
        toolConsumerProfileTermMapping.put("tool-consumer-instance", "tool_consumer_instance");
        toolConsumerProfileTermMapping.put("services-offered", "services_offered");
        toolConsumerProfileTables.put("2.0-July09", toolConsumerProfileTermMapping);

        // build category map from LTI categories, plus its reverse
        ltiToBbCategoryMap = new HashMap<String, String>();
        bbToLtiCategoryMap = new HashMap<String, String>();

        // Values must stay distinct, because the reverse map below keeps only one key per value
        // and a duplicate would silently drop a category.
        ltiToBbCategoryMap.put("course-administration", "course_tool");
        ltiToBbCategoryMap.put("system-administration", "system_tool");
        ltiToBbCategoryMap.put("user-preferences", "user_tool");
        ltiToBbCategoryMap.put("course-tool", "tool");
        ltiToBbCategoryMap.put("group-tool", "group_tool");


        // Runs after all puts, so every placement added above gets its reverse entry, for example
        // "tool" back to "course-tool".
        for (Map.Entry<String, String> entry : ltiToBbCategoryMap.entrySet()) {
            bbToLtiCategoryMap.put(entry.getValue(), entry.getKey());
        }

        // first add the combination table to get from old versions forward

        actionTypeTablesOld2New = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        actionTypeTablesNew2Old = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        // set up the first level of the 90 to next translation tables
        HashMap<String, String> systemTypeMapping = new HashMap<String, String>();
        // "remove" also appears in the content scope, so callers must pick the scope to decide
        // which table applies.
        systemTypeMapping.put("tool-provision", "tool-provision");
        systemTypeMapping.put("bundle", "bundle");
        systemTypeMapping.put("remove", "remove");
        systemTypeMapping.put("config", "config");
        systemTypeMapping.put("reregister", "reregister");
        systemTypeMapping.put("ping", "ping");
        systemTypeMapping.put("course-deleted", "course-deleted");
        systemTypeMapping.put("course-copied", "course-copied");
        systemTypeMapping.put("course-exported", "course-exported");
        systemTypeMapping.put("course-imported", "course-imported");
        systemTypeMapping.put("group-copied", "group-copied");
        systemTypeMapping.put("group-exported", "group-exported");
        systemTypeMapping.put("group-imported", "group-imported");

        HashMap<String, String> contentTypeMapping = new HashMap<String, String>();
        contentTypeMapping.put("create", "create");
        contentTypeMapping.put("modify", "modify");
        contentTypeMapping.put("remove", "remove");
        contentTypeMapping.put("view", "view");
        contentTypeMapping.put("viewattempt", "viewattempt");
        contentTypeMapping.put("content-copied", "content-copied");
        contentTypeMapping.put("content-exported", "content-exported");
        contentTypeMapping.put("content-imported", "content-imported");
        contentTypeMapping.put("content-deleted", "content-deleted");

        HashMap<String, String> menuLinkTypeMapping = new HashMap<String, String>();
        menuLinkTypeMapping.put("menu-view", "menu-view");

        // Second level keyed by the scope constants; callers look up version first, then scope,
        // then message type.
        HashMap<String, HashMap<String, String>> typeMapping = new HashMap<String, HashMap<String, String>>();
        typeMapping.put(SYSTEM_MAP_SCOPE, systemTypeMapping);
        typeMapping.put(CONTENT_MAP_SCOPE, contentTypeMapping);
        typeMapping.put(MENULINK_MAP_SCOPE, menuLinkTypeMapping);
        actionTypeTablesOld2New.put("2.0-July09", typeMapping);


        // Reverse mapping from newer message types back to the 2.0-July09 ones

        HashMap<String, String> reverseSystemTypeMappingStream = new HashMap<String, String>();
        HashMap<String, String> reverseContentTypeMappingStream = new HashMap<String, String>();
        HashMap<String, String> reverseMenuLinkTypeMappingStream = new HashMap<String, String>();


        // Reverse tables rely on each scope's values being unique; all mappings here are identity,
        // so the reverse equals the forward table.
        for (Map.Entry<String, String> entry : systemTypeMapping.entrySet()) {
            reverseSystemTypeMappingStream.put(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<String, String> entry : contentTypeMapping.entrySet()) {
            reverseContentTypeMappingStream.put(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<String, String> entry : menuLinkTypeMapping.entrySet()) {
            reverseMenuLinkTypeMappingStream.put(entry.getValue(), entry.getKey());
        }

        HashMap<String, HashMap<String, String>> reverseTypeMapping = new HashMap<String, HashMap<String, String>>();
        reverseTypeMapping.put(SYSTEM_MAP_SCOPE, reverseSystemTypeMappingStream);
        reverseTypeMapping.put(CONTENT_MAP_SCOPE, reverseContentTypeMappingStream);
        reverseTypeMapping.put(MENULINK_MAP_SCOPE, reverseMenuLinkTypeMappingStream);
        actionTypeTablesNew2Old.put("2.0-July09", reverseTypeMapping);


        /*
         * Build the mapping of valid message types for RestLaunches to the LTI values it believes are valid for given release of LTI
         *
         key=>value mapping of the values; no translation needed between old and new versions
         */
        messageTypeMapTable = new HashMap<String, HashMap<String, String>>();
        // Every link type with an argument table above should also be listed here, or
        // lookupMessageType returns null for it.
        HashMap<String, String> messageTypes = new HashMap<String, String>();
        messageTypes.put("viewattempt", "viewattempt");
        messageTypes.put("content-copied", "content-copied");
        messageTypes.put("content-exported", "content-exported");
        messageTypes.put("content-imported", "content-imported");
        messageTypes.put("content-deleted", "content-deleted");
        messageTypes.put("course-deleted", "course-deleted");
        messageTypes.put("course-copied", "course-copied");
        messageTypes.put("course-exported", "course-exported");
        messageTypes.put("course-imported", "course-imported");
        messageTypes.put("group-exported", "group-exported");
        messageTypes.put("group-imported", "group-imported");
        messageTypes.put("group-copied", "group-copied");

        messageTypes.put("tool-provision", "tool-provision");
        messageTypes.put("create", "create");
        messageTypes.put("modify", "modify");
        messageTypes.put("remove", "remove");
        // Repeating a put with the same key and value leaves the map unchanged.
        messageTypes.put("remove", "remove");
        messageTypes.put("config", "config");
        messageTypes.put("state-change", "state-change");
        messageTypes.put("reregister", "reregister");
        messageTypes.put("view", "view");
        messageTypes.put("ping", "ping");
        messageTypes.put("bundle", "bundle");
        messageTypes.put("menu-view", "menu-view");

        // add as the only column for the messageTypes
        messageTypeMapTable.put("2.0-July09", messageTypes);


    }

    /**
     * Returns the live static map rather than a copy, so a caller that modifies it changes the
     * mapping for every other caller.
     */
    public static Map<String, String> getLtiToBbCategoryMap() {
        return ltiToBbCategoryMap;
    }

    public static Map<String, String> getBbToLtiCategoryMap() {
        return bbToLtiCategoryMap;
    }

    /**
     * Lookup if a linkArgumentRemap table is needed.
     * Link types starting with "href-" fall back to the "menu-view" table.
     *
     * @param ltiVersion
     * @param linkType
     * @return Map containing the substitution table for parameters
     */
    public static Map<String, String> lookupLinkArgumentRemapTable(String ltiVersion, String linkType) {
        // Stays null when the version is unknown or the link type has no table and does not start
        // with "href-".
        Map<String, String> result = null;

        HashMap<String, HashMap<String, String>> versionMapping = linkArgumentTables.get(ltiVersion);
        if (versionMapping != null) {
            result = versionMapping.get(linkType);
            // linkType must be non-null once the version matches; a null linkType throws
            // NullPointerException at startsWith.
            if (result == null && linkType.startsWith("href-")) {
                // The recursion ends after one step because "menu-view" does not start with
                // "href-".
                result = lookupLinkArgumentRemapTable(ltiVersion, "menu-view");
            }
        }
        return result;
    }

    /**
     * Lookup the message type (action) to use for a given LinkType.
     * Link types starting with "href-" fall back to the "menu-view" message type.
     *
     * @param ltiVersion
     * @param linkType
     * @return String message type indicated
     */
    public static String lookupMessageType(String ltiVersion, String linkType) {
        String result = null;

        // look up based on version and use that mapping
        HashMap<String, String> versionMapping = messageTypeMapTable.get(ltiVersion);
        if (versionMapping != null) {
            // Example: ("2.0-July09", "href-x") has no entry, so it falls back to the "menu-view"
            // result, "menu-view".
            result = versionMapping.get(linkType);
            if (result == null && linkType.startsWith("href-")) {
                result = lookupMessageType(ltiVersion, "menu-view");
            }
        }
        return result;
    }

    /**
     * Lookup the tool-profile remap table to handle the term differences (lti_version vs ltiVersion) for the given LTI version.
     *
     * @param ltiVersion
     * @return Map containing the substitution table for parameters
     */
    public static Map<String, String> lookupToolProfileRemapTable(String ltiVersion) {
        // Returns null for any version other than "2.0-July09"; getMappedTerm accepts that null
        // and then keeps terms unchanged.
        return toolProfileTables.get(ltiVersion);
    }

    /**
     * Lookup the toolConsumerProfile remap table to handle the term differences (lti_version vs ltiVersion) for the given LTI version.
     *
     * @param ltiVersion
     * @return Map containing the substitution table for parameters
     */

    public static Map<String, String> lookupToolConsumerProfileRemapTable(String ltiVersion) {
        return toolConsumerProfileTables.get(ltiVersion);
    }

    /**
     * Lookup the 90 version to newer version message type mapping between those versions of LTI.
     *
     * @param ltiVersion
     * @param scope
     * @return Map message type map for the ltiVersion and scope
     */
    public static Map<String, String> lookup90ToNewMesssageTypeTable(String ltiVersion, String scope) {

        // Returns null both when the version is unknown and when the scope is not one of the three
        // scope constants.
        HashMap<String, HashMap<String, String>> versionMap = actionTypeTablesOld2New.get(ltiVersion);
        if (versionMap != null) {
            return versionMap.get(scope);
        } else {
            return null;
        }
    }

    /**
     * Lookup the newer version to 90 version message type mapping between those versions of LTI.
     *
     * @param ltiVersion
     * @param scope
     * @return Map message type map for the ltiVersion and scope
     */
    public static Map<String, String> lookupNewTo90MesssageTypeTable(String ltiVersion, String scope) {

        HashMap<String, HashMap<String, String>> versionMap = actionTypeTablesNew2Old.get(ltiVersion);
        if (versionMap != null) {
            return versionMap.get(scope);
        } else {
            return null;
        }
    }

    /**
     * getMappedTerm - uses the map to get a substitution string.
     *
     * If no translation is found, returns the original term
     *
     * @param mapping - table to lookup as built from another lookup
     * @param term - String term to find
     * @return String new term to use. Returns the passed term if table is null
     */
    public static String getMappedTerm(Map<String, String> mapping, String term) {
        // A null table means no translation, so callers can pass a lookup result straight through
        // without checking it.
        if (mapping == null) {
            return term;
        } else {
            String newTerm = mapping.get(term);

            // A missing term or a mapping to null both fall back to the original term, for example
            // "foo" returns "foo".
            if (newTerm != null) {
                return newTerm;
            }
        }
        return term;
    }

}
