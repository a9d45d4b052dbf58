package blackboard.platform.blti;

import blackboard.platform.api.PublicAPI;

/**
 * BasicLTI constants.
 */
@PublicAPI
public class BasicLTIConstants
{
  /************************
   * Basic LTI Parameters *
   ************************/
  /**
   * This value will be included in each basic launch request. The basic LTI
   * version field is used by the Tool Provider to designate which version of
   * basic LTI the message is compliant with.
   */
  @Deprecated
  public static final String BASIC_LTI_VERSION = "LTI-1p0";
  /**
   * Sent as lti_version on LTI 1.x launches; holds the same value as the deprecated
   * BASIC_LTI_VERSION, so either name puts the same text on the wire.
   */
  public static final String BASIC_LTI_1_VERSION = "LTI-1p0";
  /**
   * Shares its value with LTI2_VERSION, so a change to one should be made to the other.
   */
  public static final String BASIC_LTI_2_VERSION = "LTI-2p0";
  /**
   * This value will be included in each basic launch request. The message type
   * field is used by the Tool Provider to determine the nature of the message
   * so that it may be processed by the Tool Provider.
   */
  public static final String BASIC_LTI_MESSAGE_TYPE = "basic-lti-launch-request";
  /**
   * See above.
   */
  public static final String PARAM_LTI_MESSAGE_TYPE = "lti_message_type";
  /**
   * See above.
   */
  public static final String PARAM_LTI_VERSION = "lti_version";
  /**
   * LTI Spec: REQUIRED.  This parameter is stable and will locally unique to 
   * the user or tool consumer and the specific context from which the launch 
   * was initiated. It should not change between LTI launches, though if the 
   * resource_link_id from a launch matches a previous launch it is assumed 
   * to indicate the same resource.
   */
  public static final String PARAM_RESOURCE_LINK_ID = "resource_link_id";
  /**
   * BB Specific: REQUIRED. This parameter identifies which resource_link_id(s)
   * should be used to derive the domain for this launch. New resource_link_ids
   * will entitle the Tool Provider to the entitlements that the previous 
   * resource_link_ids associated with the domain had.
   */
  public static final String PARAM_RESOURCE_LINK_ID_HISTORY = "resource_link_id_history";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the title of the resource 
   * where the tool was launched. It should use a UTF-8 string type.
   */
  public static final String PARAM_RESOURCE_LINK_TITLE = "resource_link_title";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the description of the 
   * resource from which the tool was launched. It should use a UTF-8 string 
   * type.
   */
  public static final String PARAM_RESOURCE_LINK_DESCRIPTION = "resource_link_description";
  /**
   * LTI Spec: OPTIONAL.  This parameter may contain the user’s unique 
   * identifier. It should be a minimum of 256 ASCII characters. This parameter
   * should not be displayed to or presented to the user. It is the “sub” claim
   * of the Basic LTI spec.
   */
  public static final String PARAM_USER_ID              = "user_id";
  /**
   * Launch parameter name for the user's image; the name must match the key the tool provider
   * reads.
   */
  public static final String PARAM_USER_IMAGE           = "user_image";
  /**
   * LTI Spec: OPTIONAL.  This parameter should make up of a comma-separated 
   * list of URNs or values from any other context. These should be parsed 
   * (either by their presence or absence) by the tool provider to determine 
   * which role (s) the user is being requested to assume. It is the “role” 
   * claim of the Basic LTI spec.
   */
  public static final String PARAM_ROLES                = "roles";
  /**
   * LTI Spec: OPTIONAL.  
   * A string parameter of the user’s given name or first name.
   */
  public static final String PARAM_LIS_PERSON_NAME_GIVEN= "lis_person_name_given";
  /**
   * LTI Spec: OPTIONAL.  (Expressed as family_name in the Basic LTI Spec.)  
   * A string parameter of the user’s family name or last name.
   */
  public static final String PARAM_LIS_PERSON_NAME_FAMILY="lis_person_name_family";
  /**
   * String parameter that contains the user's full name.
   */
  public static final String PARAM_LIS_PERSON_NAME_FULL = "lis_person_name_full";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the user’s email. The local
   * component should be case sensitive. The value of this parameter can
   * identify a user, but should not be displayed to a user. It is the “email”
   * claim of the Basic LTI spec.
   */
  public static final String PARAM_LIS_PERSON_CONTACT_EMAIL_PRIMARY = "lis_person_contact_email_primary";
  /**
   * LTI Spec:  OPTIONAL.  This parameter contains a universally unique
   * identifier to reference a user in an external tool. It should be a minimum
   * of 256 ASCII characters. This parameter should not be displayed to the 
   * user. While this parameter can be used to identify a user, it should be 
   * clear that all other personal information was not sent.
   */
  public static final String PARAM_LIS_PERSON_SOURCEDID = "lis_person_sourcedid";
  /**
   * Launch parameter names for course offering and section identifiers; they are form keys, so
   * changing the text breaks providers that read them.
   */
  public static final String PARAM_LIS_COURSE_OFFERING_SOURCEDID = "lis_course_offering_sourcedid";
  public static final String PARAM_LIS_COURSE_SECTION_SOURCEDID = "lis_course_section_sourcedid";
  /**
   * LTI Spec.: OPTIONAL. This parameter contains a universally unique
   * identifier to reference a context. It should be a minimum of 256 ASCII 
   * characters. It does not need to be human readable and should uniquely 
   * identify a particular instance of a placement in a particular context to
   * the tool consumer. If a value is not provided for lis_result_sourcedid, then
   * the functional area hosting the LTI resource link should be prepared
   * to manually report grades if the Tool Provider calls for them.
   */
  public static final String PARAM_LIS_RESULT_SOURCEDID = "lis_result_sourcedid";
  /**
   * LTI Spec: REQUIRED.  A parameter that uniquely identifies the context 
   * (e.g. course section, project, social networking page, etc.) where the 
   * tool was launched. It must not be re-used without relaunching the entire 
   * page as it is used to generate the oauth_consumer_key.
   */
  public static final String PARAM_CONTEXT_ID         = "context_id";
  /**
   * BB Specific: REQUIRED. This parameter identifies which context_id(s)
   * should be used to derive the domain for this launch. New context_ids
   * will entitle the Tool Provider to the entitlements that the previous 
   * context_ids associated with the domain had.
   */
  public static final String PARAM_CONTEXT_ID_HISTORY = "context_id_history";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the title of the context 
   * (e.g. course section) where the tool was launched. It should use a UTF-8 
   * string type.
   */
  public static final String PARAM_CONTEXT_TITLE      = "context_title";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the label of the context (e.g.
   * course section) where the tool was launched. It should use a UTF-8 string 
   * type.
   */
  public static final String PARAM_CONTEXT_LABEL      = "context_label";
  /**
   * LTI: Spec.  OPTIONAL.  This parameter defines the type of the context from
   * which the tool was launched. Many contexts may be mapped to each type.
   * Must comply with the IMS LTI Context Type Vocabulary.
   */
  public static final String PARAM_CONTEXT_TYPE       = "context_type";
  /**
   * LTI: Spec.  OPTIONAL.  This will be included in each basic launch request.
   * The context grading URL field is used by the TOOL to designate which URL 
   * the grading message should be POSTed to. The value is a URL Endpoint for 
   * the LTI service.
   */
  public static final String PARAM_CONTEXT_GRADING_URL= "lis_outcome_service_url";
  /**
   * LTI: Spec.  OPTIONAL.  This will be included in each basic launch request.
   * The context grading source ID is used by the TOOL to designate which gradable
   * object (LineItem) the grading message(Result) should produce a Result for.  
   */
  public static final String PARAM_CONTEXT_GRADING_SOURCED_ID="lis_result_sourcedid";
  /**
   * The CONSUMMER spelling is part of the public constant names; the parameter text itself is
   * spelled correctly, so renaming the constants would break callers while the wire names stay the
   * same.
   */
  public static final String PARAM_TOOL_CONSUMMER_INFO_CODE = "tool_consumer_info_product_family_code";
  public static final String PARAM_TOOL_CONSUMMER_INFO_VERSION = "tool_consumer_info_version";
  /**
   * LTI Spec: OPTIONAL.  This parameter contains the preferred locale for 
   * messages. Locale is represented in the [RFC 5646] format. The plain 
   * language is supplied in this format en-US. Note that this is the same as 
   * the lang attribute in HTML 5 for locale. It is the “locale” claim of the
   * Basic LTI spec.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_LOCALE             = "launch_presentation_locale";
  /**
   * LTI Spec: OPTIONAL.  This parameter defines the type of document target 
   * where the tool should be rendered. It may be one of the following: frame, 
   * iframe or window. This may impact how the tool provider visually 
   * packages up its content.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_DOCUMENT_TARGET    = "launch_presentation_document_target";
  /**
   * Allowed values for launch_presentation_document_target, not parameter names despite the PARAM_
   * prefix.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_FRAME       = "frame";
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_IFRAME      = "iframe";
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_WINDOW      = "window";
  /**
   * LTI Spec: OPTIONAL.  This parameter defines the width of the target window
   * in pixels. 
   */
  public static final String PARAM_LAUNCH_PRESENTATION_WIDTH              = "launch_presentation_width";
  /**
   * LTI Spec: OPTIONAL.  This parameter defines the height of the target 
   * window in pixels. 
   */
  public static final String PARAM_LAUNCH_PRESENTATION_HEIGHT             = "launch_presentation_height";
  /**
   * LTI Spec: OPTIONAL.  The URL the tool consumer should use to return from 
   * launching the LTI tool. This will be associated with a user action of 
   * cancelling the action. Value is a URL Endpoint.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_RETURN_URL         = "launch_presentation_return_url";
  /**
   * LTI Spec: REQUIRED.  A stable unique identifier for the tool consumer 
   * instance. This is often the GUID for the tool consumer instance and not 
   * specific to a context, not the local context ID. 
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_GUID            = "tool_consumer_instance_guid";
  /**
   * LTI Spec: OPTIONAL.  The name of the tool consumer instance. 
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_NAME            = "tool_consumer_instance_name";
  /**
   * LTI Spec: OPTIONAL.  A description of the tool consumer instance. 
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_DESCRIPTION     = "tool_consumer_instance_description";
  /**
   * LTI Spec: OPTIONAL.  An email contact for supporting the launch of this 
   * tool instance to external tools. 
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_CONTACT_EMAIL   = "tool_consumer_instance_contact_email";
  /**
   * LTI Spec: OPTIONAL.  The guid or other value that identifies the tool 
   * consumer. 
   */
  public static final String PARAM_TOOL_CONSUMER_INSTANCE_URL             = "tool_consumer_instance_url";
  /**
   * LTI Spec: OPTIONAL.  A vendor-specific prefix. The “ext_” character string 
   * appears at the beginning of all Extension parameter names.
   */
  public static final String PARAM_EXT_LMS       = "ext_lms";
  /**
   * An extension parameter; it keeps the ext_ prefix described for PARAM_EXT_LMS so providers
   * treat it as vendor specific.
   */
  public static final String PARAM_EXT_LAUNCH_PRESENTATION_CSS_URL = "ext_launch_presentation_css_url";
  /**
   * Blackboard Extensions Parameter:  Use to uniquely identify a connection
   * for a 'custom' LTI link.  If this parameter is missing, the connection can
   * be derived by the resource_link_id on the launch.
   */
  public static final String PARAM_EXT_LAUNCH_ID = "ext_launch_id";
  /**
   * Name prefixes, not whole parameter names: any parameter whose name starts with one of these
   * strings falls in that group, for example oauth_nonce or custom_chapter.
   */
  public static final String PARAM_OAUTH         = "oauth_";
  public static final String PARAM_CUSTOM        = "custom_";
  public static final String PARAM_LAUNCH_PRESENTATION = "launch_presentation_";
  
  /********************
   * LTI Return URL   *
   * Parameters (BB)  *
   ********************/
  /**
   * Return URL parameter which contains an error message which the LTI
   * system user should see.  This will only ever be applied to error
   * conditions. Server-side error handling/logging is achieved through
   * different means - see the non-error parameter definitions below.
   */
  public static final String RETURN_ERROR_MSG = "lti_errormsg";
  /**
   * Return URL parameter which contains an error code which can be used
   * to identify classes of errors during integration debugging.  This
   * will only ever be applied to error conditions.
   */
  public static final String RETURN_ERROR_LOG = "lti_errorlog";
  /**
   * Return URL parameter which contains a user facing message.
   */
  public static final String RETURN_MSG = "lti_msg";
  /**
   * Return URL parameter which contains a message identifier.
   */
  public static final String RETURN_LOG = "lti_log";
  /**
   * Return URL parameter which contains a long integer representing the
   * moment time in milliseconds since the epoch at the moment the Tool
   * was launched.
   */
  public static final String RETURN_PARAM_LAUNCH_TIME = "launch_time";
  /**
   * Return URL parameter which contains the resource_link_id value from
   * the LTI launch request which resulted in the return URL being generated.
   */
  public static final String RETURN_PARAM_LINK_ID = "link_id";
  /**
   * Return URL parameter which contains the ext_launch_id value from the
   * LTI launch request which resulted in the return URL being generated.
   */
  public static final String RETURN_PARAM_LAUNCH_ID = "launch_id";
  
  /***************************
   *                         *
   *  LTI 2.0 CONSTANTS      *
   *                         *
   ***************************/
  
  /******************************
   *Launch Presentation Targets *
   ******************************/
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_EMBED = "embed";
  /**
   * Further LTI 2.0 document target values, used next to the frame, iframe and window values
   * above.
   */
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_OVERLAY = "overlay";
  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_POPUP = "popup";
  /*****************************
   * Tool Consumer Profile     *
   * Parameters                *
   *****************************/
  public static final String PARAM_TC_PROFILE_URL = "tc_profile_url";
  /**
   * JSON-LD context and type values for the tool consumer profile document; they must match the
   * IMS text exactly.
   */
  public final static String IMS_TCP_CONTEXT_URL = "http://purl.imsglobal.org/ctx/lti/v2/ToolConsumerProfile";
  public final static String IMS_TOOL_CONSUMER_PROFILE_ID = "ToolConsumerProfile";
  public final static String IMS_SERVICE_TYPE_REST_SERVICE = "RestService";
  /**
   * Path of this platform's own tool consumer profile endpoint, kept apart from the JSON-LD keys
   * that follow.
   */
  public final static String TC_PROFILE_URL_PATH = "/learn/api/v1/lti/profile";
  /**
   * The @-prefixed keys are JSON-LD reserved keywords and must keep the leading @.
   */
  public final static String TC_PROFILE_CONTEXT = "@context";
  public final static String TC_PROFILE_TYPE = "@type";
  public final static String TC_PROFILE_ID = "@id";
  public final static String TC_PROFILE_GUID = "guid";
  public final static String TC_PROFILE_ENDPOINT = "endpoint";
  public final static String TC_PROFILE_FORMAT = "format";
  public final static String TC_PROFILE_ACTION = "action";
  public final static String TC_PROFILE_CAPABILITIES = "capability_offered";
  public final static String TC_PROFILE_SERVICES = "service_offered";
  public final static String TC_PROFILE_LTI_VERSION = "lti_version";
  /**
   * Media type sent with the tool consumer profile; a different string will not match the IMS
   * profile type.
   */
  public final static String TC_PROFILE_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolconsumerprofile+json";
  public static final String TC_PROFILE_PRODUCT_FAMILY_CODE = "BlackboardLearn";
  /**
   * The _KEY constants name lookup keys for the displayed value; the _DEFAULT_VALUE constants hold
   * the fallback text.
   */
  public static final String TC_PROFILE_PRODUCT_NAME_KEY = "product.name";
  public final static String TC_PROFILE_VENDOR_ID = "blackboard";
  public final static String TC_PROFILE_VENDOR_CODE = "blackboard";
  public final static String TC_PROFILE_VENDOR_NAME_DEFAULT_VALUE = "Blackboard Inc.";
  public static final String TC_PROFILE_VENDOR_DESCRIPTION_KEY = "product.vendor.description";
  /**
   * Fixed fallback vendor description, built by joining string literals at compile time.
   */
  public static final String TC_PROFILE_VENDOR_DESCRIPTION_DEFAULT_VALUE = "Blackboard Inc. is a global leader in enterprise technology and " + 
                  "innovative solutions that improve the experience of millions of students " +
                  "and learners around the world every day. Blackboard's solutions allow " +
                  "thousands of higher education, K-12, professional, corporate, and government " +
                  "organizations to extend teaching and learning online, facilitate campus " +
                  "commerce and security, and communicate more effectively with their " +
                  "communities. Founded in 1997, Blackboard is headquartered in Washington, " +
                  "D.C., with offices in North America, Europe, Asia and Australia.";
  public final static String TC_PROFILE_VENDOR_NAME_KEY = "product.vendor.name";
  public final static String TC_PROFILE_VENDOR_WEBSITE_URL = "http://www.blackboard.com";
  public final static String TC_PROFILE_VENDOR_CONTACT_EMAIL = "admin@example.com";
  public final static String TC_PROFILE_SERVICE_OWNER_ID = "ServiceOwner";
  public final static String TC_PROFILE_SERVICE_OWNER_NAME_KEY = "service_owner_name";
  public final static String TC_PROFILE_SERVICE_OWNER_DESCRIPTION_KEY = "service_owner_description";
  public final static String TC_PROFILE_MEMBERSHIP_CONTAINER_TYPE = "application/vnd.ims.lis.v2.membershipcontainer+json";
  /**
   * {context_id} is a path placeholder that is filled in per context before the URL is sent.
   */
  public final static String TC_PROFILE_MEMBERSHIP_URL = "/v1/lti/external/memberships/{context_id}";

  /****************************
   *LTI Content Item Constants*
   ****************************/
  public static final String PARAM_ACCEPT_MEDIA_TYPES = "accept_media_types";
  /**
   * Content item request parameter names; PARAM_TC_DATA is the plain key data and is not prefixed.
   */
  public static final String PARAM_ACCEPT_DOC_TARGETS = "accept_presentation_document_targets";
  public static final String PARAM_CI_RETURN_URL = "content_item_return_url";
  public static final String PARAM_TC_DATA = "data";
  public static final String LTI_CONTENT_ITEM_MESSAGE_TYPE = "ContentItemSelectionRequest";
  /**
   * A comma-separated list sent as one value: an LTI link type, any image type and HTML.
   */
  public static final String LTI_CONTENT_ITEM_MEDIA_TYPES = "application/vnd.ims.lti.v1.ltilink,image/*,text/html";
  /**
   * Comma-separated subset of the document target values defined above.
   */
  public static final String LTI_CONTENT_ITEM_DOC_TARGETS = "iframe,window";
  public static final String LTI_CONTENT_ITEM_RETURN_URL_PATH = "/webapps/blackboard/controller/lti/contentitem";
  /**
   * Type labels for content items; despite the MIMETYPE names they are not media types.
   */
  public static final String LTI_MIMETYPE_IMAGE = "Image"; 
  public static final String LTI_MIMETYPE_LTILINKITEM = "LtiLinkItem"; 
  public static final String LTI_MIMETYPE_CONTENTITEM = "ContentItem";
  public static final String LTI_MIMETYPE_NOTUSED = "NotUsed";
  /***********************
   * Proxy Binding Setup *
   * for DomainConfigs   *
   ***********************/
  public static final String IMS_TOOL_PROXY_ID_CONTEXT_URL = "http://purl.imsglobal.org/ctx/lti/v2/ToolProxyId";
  /**
   * JSON-LD context and type values for the tool proxy document and its id response.
   */
  public static final String IMS_TCPROXY_CONTEXT_URL = "http://purl.imsglobal.org/ctx/lti/v2/ToolProxy";
  public static final String IMS_TOOL_PROXY_ID = "ToolProxy.collection";
  public static final String IMS_TOOL_PROXY_TYPE = "ToolProxy";
  /**
   * Endpoint path and media types for tool proxy registration; they must match the IMS strings
   * exactly.
   */
  public final static String TC_PROXY_URL_PATH = "/learn/api/v1/lti/external/toolproxy";
  public final static String TC_PROXY_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolproxy+json";
  public final static String IMS_TOOL_PROXY_ID_TYPE = "application/vnd.ims.lti.v2.toolproxy.id+json";
  
  /***********************
   *     Tool Settings   *
   * Constants           *
   ***********************/
  public final static String IMS_TOOL_SETTINGS_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolsettings+json";
  /**
   * The .simple variant names the flat form of tool settings; the other type names the full
   * JSON-LD form.
   */
  public final static String IMS_TOOL_SETTINGS_SIMPLE_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolsettings.simple+json";
  public final static String IMS_TOOL_SETTINGS_CONTEXT = "http://purl.imsglobal.org/ctx/lti/v2/ToolSettings";
  /**
   * The _TYPE values name the scope (binding, proxy, link) and the scope constants below name the
   * matching settings document; COURSE maps to ToolProxyBinding.
   */
  public final static String IMS_TOOL_SETTINGS_SCOPE_COURSE_TYPE = "ToolProxyBinding";
  public final static String IMS_TOOL_SETTINGS_SCOPE_TOOL_PROXY_TYPE = "ToolProxy";
  public final static String IMS_TOOL_SETTINGS_SCOPE_LINK_TYPE = "LtiLink";
  /**
   * IMS_TOOL_PROXY_GUID uses this same text.
   */
  public final static String IMS_TOOL_SETTINGS_SCOPE_TOOL_PROXY = "ToolProxySettings";
  public final static String IMS_TOOL_SETTINGS_SCOPE_CONTEXT = "ToolProxyBindingSettings";
  public final static String IMS_TOOL_SETTINGS_SCOPE_LINK = "LtiLinkSettings";

  
  /***********************
   *                     *
   * LTI2 - Sourcedid    *
   *                     *
   ***********************/
  public final static String IMS_RESULT_ID = "Result.item";

  /***********************
   *                     *
   * LTI2 - Membership   *
   *  REST API Support   *
   *                     *
   ***********************/
  public final static String IMS_MEMBERSHIP_COLLECTION = "Membership.collection";
  /**
   * Launch parameter that carries the membership service URL.
   */
  public final static String IMS_MEMBERSHIP_SERVICE_PARAM = "context_memberships_url";
  /**
   * Media type, context and vocabulary base for LIS v2 result documents; LIS_RESULT_ID ends in #
   * so a term can be appended.
   */
  public final static String LIS_RESULT_CONTENT_TYPE = "application/vnd.ims.lis.v2.result+json";
  public final static String LIS_RESULT_CONTEXT_URL = "http://purl.imsglobal.org/ctx/lis/v2/Result";
  public final static String LIS_RESULT_ID = "http://purl.imsglobal.org/vocab/lis/v2/outcomes#";
  public final static String LIS_RESULT = "Result";
  
  /***********************
   *   ToolProvider      *
   *   Registration      *
   ***********************/
  public static final String LTI2_VERSION = "LTI-2p0";
  /**
   * Message type and return paths for tool proxy registration; the Ultra path goes through a query
   * parameter while the other is a direct controller path.
   */
  public static final String LTI_TOOL_REGISTRATION_MESSAGE_TYPE = "ToolProxyRegistrationRequest";
  /**
   * Ultra return path; the classicLocation query parameter selects the tool proxy accept page.
   */
  public static final String ULTRA_TOOL_PROVIDERS_RETURN = "/ultra/admin?classicLocation=toolProxyAccept";
  public static final String ENTERPRISE_TOOL_PROVIDERS_RETURN = "/webapps/blackboard/controller/lti/toolproxy/accept";
  
  //////////////////////////////////////////////////////////////////////////////
  //  
  //  BLTI 2.0/Content Enablement Constants
  //  
  //////////////////////////////////////////////////////////////////////////////
  public static final String TC_RESULT_CONTENT_TYPE = LIS_RESULT_CONTENT_TYPE;
  // Used to identify the gradebook entry for this link.
  public final static String RESULT_AUTOCREATE = "Result.autocreate";
  // String representaton of the UUID.
  public final static String RESULT_SOURCEDID = "Result.sourcedId";
  // Service URL for sending scores to the gradebook for this link.
  public final static String RESULT_URL = "Result.url";
  // The key used to identify the LIS_RESULT CC block in return data.
  public final static String RESULT_KEY = "Result";
  
  /**************************
   *                        *
   *     Enterprise         *
   *      Constants         *
   *                        *
   **************************/
  /**************************
   * ToolProxy Constants    *
   **************************/
  public final static String TOOL_CONSUMER_PROFILE = "ToolConsumerProfile";
  /**
   * Type names for tool proxy, binding and link documents; TOOL_PROXY shares its text with
   * IMS_TOOL_PROXY_TYPE.
   */
  public static final String TOOL_PROXY = "ToolProxy";
  public static final String TOOL_PROXY_BINDING = "ToolProxyBinding";
  public final static String LTI_LINK = "LtiLink";
  
  /***********************
   *     For a User      *
   ***********************/
  public final static String USER_ID = "User.id";
  /**
   * Dotted names such as User.username are variable names that are replaced by values at launch,
   * not launch parameter names.
   */
  public final static String USER_USERNAME = "User.username";
  /***********************
   *     For a Course    *
   *      Section        *
   ***********************/
  public final static String COURSE_SECTION_SOURCEDID = "CourseSection.sourcedId";
  /***********************
   *    For a User       *
   ***********************/
  public final static String PERSON_CONTACT_EMAIL_PRIMARY = "Person.email.primary";
  /**
   * Person variables that go with the lis_person_* launch parameters above.
   */
  public final static String PERSON_SOURCEDID = "Person.sourcedId";
  public final static  String PERSON_NAME_GIVEN = "Person.name.given";
  public final static  String PERSON_NAME_FAMILY = "Person.name.family";
  public final static  String PERSON_NAME_FULL = "Person.name.full";
  /***********************
   *    For Membership   *
   ***********************/
  public final static  String MEMBERSHIP_ROLE = "Membership.role";    
  /***********************
   *    Context Values   *
   ***********************/
  public final static String CONTEXT_SOURCEDID = "Context.sourcedId";
  /**
   * Context.id is the variable name; PARAM_CONTEXT_ID is the launch parameter.
   */
  public final static String CONTEXT_ID = "Context.id";
  /***********************
   * Tool Proxy Bindings *
   ***********************/
  public final static String MEMBERSHIP_URL = "ToolProxyBinding.memberships.url";
  /**
   * Same text as RESULT_URL, so both names resolve to one variable.
   */
  public final static String VAR_RESULT_SERVICE_URL = "Result.url";

  /***********************
   * Custom Parameters   *
   ***********************/
  public final static String TOOL_PROXY_CUSTOM_URL = "ToolProxy.custom.url";
  /**
   * Custom URL variables for each settings scope; they sit beside the TS_*_CUSTOM_URL_PATH
   * templates below.
   */
  public final static String TOOL_PROXY_BINDING_CUSTOM_URL = "ToolProxyBinding.custom.url";
  /**
   * LTI link custom settings URL variable.
   */
  public final static String LTI_LINK_CUSTOM_URL = "LtiLink.custom.url";  
  /**
   * Shares its text with IMS_TOOL_SETTINGS_SCOPE_TOOL_PROXY even though the name says GUID.
   */
  public final static String IMS_TOOL_PROXY_GUID = "ToolProxySettings";
  
  /***********************
   * API URL Definitons  *
   ***********************/
  public final static  String TS_TOOL_PROXY_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/toolproxy/";
  /**
   * The _SHORT paths end in / so an id can be appended; the _PATH forms hold a {placeholder} that
   * is filled in instead.
   */
  public final static String TS_TOOL_BINDING_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/toolbinding/";
  /**
   * Link settings base path; it must keep the trailing / because an id is appended.
   */
  public final static String TS_LINK_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/link/";
  /**
   * Placeholders such as {tool_proxy_guid} must match the names used when the template is filled.
   */
  public final static  String TS_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/toolproxy/{tool_proxy_guid}";
  /**
   * Binding settings path, keyed by {context_id}.
   */
  public final static String TS_BINDING_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/toolbinding/{context_id}";
  /**
   * Link settings path, keyed by {link_id}.
   */
  public final static String TS_LTI_LINK_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/link/{link_id}";
  /**
   * Result service path, keyed by {sourcedId}.
   */
  public final static  String TS_RESULT_URL_PATH = "/learn/api/v1/lti/external/result/{sourcedId}";  

}
