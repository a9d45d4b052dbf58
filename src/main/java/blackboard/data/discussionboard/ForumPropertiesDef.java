package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Forum Properties definition
 *
 */
@PublicAPI @Prerelease
public interface ForumPropertiesDef extends BbObjectDef
{  
  /** 
   * @see ForumProperties#setAllowAnonymous(Boolean)
   * @see ForumProperties#getAllowAnonymous()
   */
  public static final String ALLOW_ANONYMOUS = "ALLOW_ANONYMOUS";

  /** 
   * @see #setAllowAttachment(Boolean)
   * @see #getAllowAttachment()
   */
  public static final String ALLOW_ATTACHMENT = "ALLOW_ATTACHMENT";

  /** 
 * @see #setAllowCreate(Boolean)
 * @see #getAllowCreate()
 */
  public static final String ALLOW_CREATE = "ALLOW_CREATE";
  
  /** 
   * @see #setAllowDelete(Boolean)
   * @see #getAllowDelete()
   */
  public static final String ALLOW_DELETE = "ALLOW_DELETE";
  
  /** 
   * @see #setAllowDeleteTree(Boolean)
   * @see #getAllowDeleteTree()
   */
  public static final String ALLOW_DELETE_TREE = "ALLOW_DELETE_TREE";
  
  /** 
   * @see #setAllowForumGrading(Boolean)
   * @see #getAllowForumGrading()
   */
  public static final String ALLOW_FORUM_GRADING = "ALLOW_FORUM_GRADING";
  
  /** 
   * @see #setAllowEdit(Boolean)
   * @see #getAllowEdit()
   */
  public static final String ALLOW_EDIT = "ALLOW_EDIT";
  
  /** 
   * @see #setAllowMemberRate(Boolean)
   * @see #getAllowMemberRate()
   */
  public static final String ALLOW_MEMBER_RATE = "ALLOW_MEMBER_RATE";
  
  /** 
   * @see #setAllowThreadSubscribe(Boolean)
   * @see #getAllowThreadSubscribe()
   */
  public static final String ALLOW_THREAD_SUBSCRIBE = "ALLOW_SUBSCRIBE";

  /** 
   * @see #setAllowForumSubscribe(Boolean)
   * @see #getAllowForumSubscribe()
   */
  public static final String ALLOW_FORUM_SUBSCRIBE = "ALLOW_FORUM_SUBSCRIBE";

  /**
   * @see #setIncludeMessageInSubscription(Boolean)
   * @see #getIncludeMessageInSubscription()
   */
  public static final String INCLUDE_MESSAGE_IN_SUBSCRIPTION = "INCLUDE_MESSAGE_IN_SUBSCRIPTION";
  
  /** 
   * @see #setAllowMessageTagging(Boolean)
   * @see #getAllowMessageTagging()
   */
  public static final String ALLOW_MESSAGE_TAGGING = "ALLOW_MESSAGE_TAGGING";
  
  /** 
   * @see #setAllowQuote(Boolean)
   * @see #getAllowQuote()
   */
  public static final String ALLOW_QUOTE = "ALLOW_QUOTE";
  
  /** 
   * @see #setAllowThreadAlignments(Boolean)
   * @see #getAllowThreadAlignments()
   */
  public static final String ALLOW_THREAD_ALIGNMENTS = "ALLOW_THREAD_ALIGNMENTS";
  
  /** 
   * @see #setEnforceModeration(Boolean)
   * @see #getEnforceModeration()
   */
  public static final String ENFORCE_MODERATION = "ENFORCE_MODERATION";

  /** 
   * @see #setAllowThreadGrading(Boolean)
   * @see #getAllowThreadGrading()
   */
  public static final String ALLOW_THREAD_GRADING = "ALLOW_THREAD_GRADING";

  /** 
   * @see #setAnonymousUser(String)
   * @see #getAnonymousUser()
   */
  public static final String ANONYMOUS_USER = "ANONYMOUS_USER";

  /** 
   * @see #setForumId(Id)
   * @see #getForumId()
   */
  public static final String FORUM_ID = "ForumId";

  /**
   * This key and THREAD_GRADE_POINTS_POSSIBLE are declared for use with this properties data;
   * ForumProperties neither sets a default for them nor has an accessor.
   */
  public static final String THREAD_GRADE_HANDLE = "THREAD_GRADE_HANDLE";
  
  public static final String THREAD_GRADE_POINTS_POSSIBLE = "THREAD_GRADE_POINTS_POSSIBLE";
  
  /** 
   * @see ForumProperties#setForumGradeLineitemPk(String)
   * @see ForumProperties#getForumGradeLineitemPk()
   */
  public static final String FORUM_GRADE_HANDLE = "FORUM_GRADE_HANDLE";

  /**
   * This is a resource key used as the default ANONYMOUS_USER value, not a user name.
   */
  public static final String ANONYMOUS_USER_DEFAULT = "anonymous.label";
}
