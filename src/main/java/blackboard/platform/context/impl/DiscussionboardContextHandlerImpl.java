package blackboard.platform.context.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ConferenceResolver;
import blackboard.util.resolver.ForumResolver;
import blackboard.util.resolver.MessageResolver;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to parse request for discussions related parameters and load appropriate parameters
 */
public class DiscussionboardContextHandlerImpl
    implements ContextHandler
{

  /**
   * Parsing the request parameters to resolve context keys
   *
   * @param request
   *          current HTTP request where context keys can be extracted from
   * @param bpm
   *          persistence manager used to generate ids
   * @return list of keys that have been added to the bbcontext
   */
  public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm)
  {
    // Each loader adds its entries only if its parameter resolves to a loaded object; a failed or
    // missing parameter adds nothing and does not stop the later loaders.
    List<ContextEntry> ceList = new ArrayList<ContextEntry>();
    loadForum(request, bpm, ceList);
    loadMessage(request, bpm, ceList);
    loadParentMessage(request, bpm, ceList);
    // A conference parameter triggers a getContext() call on the manager, which can install the
    // default context if none is set.
    loadConference(request, bpm, ceList);
    return ceList;
  }

  /**
   * Get the conference object for a given id
   *
   * @param confId - the Conference id
   * @param ctx - the context caching the conference
   * @return Conference - the Conference object
   * @throws PersistenceException
   */
  public static Conference getConference(Id confId, Context ctx)
      throws PersistenceException
  {
    // see if we have already retrieved this parameter
    Conference cachedConf = (Conference)ctx.getAttribute("conference");

    // Only one conference is cached per context, under the "conference" attribute; a different id
    // replaces it.
    if(null != cachedConf && cachedConf.getId().equals(confId))
    {
      return cachedConf;
    }

    ConferenceDbLoader confLoader = ConferenceDbLoader.Default.getInstance();
    Conference conf = confLoader.loadById(confId);
    // A null result from the loader is also stored, so it overwrites any earlier cached
    // conference.
    ctx.setAttribute("conference", conf);
    return conf;
  }

  /**
   * Get the forum object for a given id
   *
   * @param forumId - the forum PK id
   * @return Forum - the forum object
   * @throws PersistenceException
   */
  public static Forum getForum(Id forumId)
      throws PersistenceException
  {
    // Uses the thread's current context, unlike getConference which takes one as a parameter.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Forum cachedForum = (Forum)ctx.getAttribute("forum");

    // Only one forum is cached per context; a different id loads and replaces it.
    if(null != cachedForum && cachedForum.getId().equals(forumId))
    {
      return cachedForum;
    }

    ForumDbLoader forumLoader = ForumDbLoader.Default.getInstance();
    Forum forum = forumLoader.loadById(forumId);
    ctx.setAttribute("forum", forum);
    return forum;
  }

  /**
   * Get the message object for a given id
   *
   * @param messageId - the message PK id
   * @return Message - the message object
   * @throws PersistenceException
   */
  public static Message getMessage(Id messageId)
      throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Message cachedMsg = (Message)ctx.getAttribute("message");

    // Only one message is cached per context; a different id loads and replaces it.
    if(null != cachedMsg && cachedMsg.getId().equals(messageId))
    {
      return cachedMsg;
    }

    MessageDbLoader msgLoader = MessageDbLoader.Default.getInstance();
    Message msg = msgLoader.loadById(messageId);
    ctx.setAttribute("message", msg);
    return msg;
  }

  /**
   * Method for parsing the incoming request for the forum context attribute
   *
   * @param request - http request object
   * @param bpm - our persistence manager
   * @param ceList - our context entry list
   */
  private void loadForum(HttpServletRequest request, BbPersistenceManager bpm,
                                List<ContextEntry> ceList)
  {
    String forumPkStr = UrlUtil.getRequestParameter(request, "forum_id");
    Forum forumInContext = null;

    if(StringUtil.notEmpty(forumPkStr))
    {
      // Get the discussionboard forum id from the request to construct our forum object
      Id forumId = Id.UNSET_ID;

      // Any failure, whether a bad id string or a load error, is logged at info level and leaves
      // the forum unset, so the request continues without it.
      try
      {
        forumId = bpm.generateId(Forum.DATA_TYPE, forumPkStr);
        forumInContext = DiscussionboardContextHandlerImpl.getForum(forumId);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading forum from context parameter: "
                                                    + forumPkStr, e);
      }
    }

    //if we have a forum, put it in our context
    if(null != forumInContext)
    {
      // Each resolver is attached to the current context before the entries are returned.
      Resolver.attachResolverToContext(new ForumResolver(forumInContext));      //Add the resolver

      // create a new context entry tied to the request parameter in the forum data object
      ceList.add(new ContextEntry("forum_id", forumInContext.getId()));
      ceList.add(new ContextEntry("forum", forumInContext));
    }
  }

  /**
   * Method for parsing the incoming request for the message context attribute
   *
   * @param request - http request object
   * @param bpm - our persistence manager
   * @param ceList - our context entry list
   */
  private void loadMessage(HttpServletRequest request, BbPersistenceManager bpm,
                                List<ContextEntry> ceList)
  {
    String messagePkStr = UrlUtil.getRequestParameter(request, "message_id");
    Message messageInContext = null;

    if(StringUtil.notEmpty(messagePkStr))
    {
      // Get the discussionboard message id from the request to construct our message object
      Id messageId = Id.UNSET_ID;

      try
      {
        messageId = bpm.generateId(Message.DATA_TYPE, messagePkStr);
        messageInContext = DiscussionboardContextHandlerImpl.getMessage(messageId);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading message from context parameter: "
                                                    + messagePkStr, e);
      }
    }

    //if we have a message, put it in our context
    if(null != messageInContext)
    {
      Resolver.attachResolverToContext(new MessageResolver(messageInContext));      //Add the resolver

      // create a new context entry tied to the request parameter in the message data object
      ceList.add(new ContextEntry("message_id", messageInContext.getId()));
      ceList.add(new ContextEntry("message", messageInContext));
    }
  }

  /**
   * Method for parsing the incoming request for the parent message (thread) context attribute
   *
   * @param request - http request object
   * @param bpm - our persistence manager
   * @param ceList - our context entry list
   */
  private void loadParentMessage(HttpServletRequest request, BbPersistenceManager bpm,
                                List<ContextEntry> ceList)
  {
    String messagePkStr = UrlUtil.getRequestParameter(request, "thread_id");
    Message messageInContext = null;

    // Unlike the other parameters, this is checked with RequestUtil.isNotNull instead of
    // StringUtil.notEmpty.
    if(RequestUtil.isNotNull(messagePkStr))
    {
      // Get the discussionboard thread id from the request to construct our message object
      Id messageId = Id.UNSET_ID;

      try
      {
        messageId = bpm.generateId(Message.DATA_TYPE, messagePkStr);
        // The thread message is loaded straight from the loader, so it neither uses nor replaces
        // the cached "message" attribute.
        messageInContext = MessageDbLoader.Default.getInstance().loadById(messageId);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading parent message from context parameter: "
                                                    + messagePkStr, e);
      }
    }

    //if we have a message, put it in our context
    if(null != messageInContext)
    {
      // A MessageResolver is attached here too, so the message and thread resolvers may both be
      // attached to the same context.
      Resolver.attachResolverToContext(new MessageResolver(messageInContext));      //Add the resolver

      // create a new context entry tied to the request parameter in the message data object
      ceList.add(new ContextEntry("thread_id", messageInContext.getId()));
      ceList.add(new ContextEntry("thread", messageInContext));
    }
  }

  /**
   * Method for parsing the incoming request for the conference context attribute
   *
   * @param request - http request object
   * @param bpm - our persistence manager
   * @param ceList - our context entry list
   */
  private void loadConference(HttpServletRequest request, BbPersistenceManager bpm,
                              List<ContextEntry> ceList)
  {
    String conferencePkStr = UrlUtil.getRequestParameter(request, "conf_id");
    Conference conferenceInContext = null;

    if(StringUtil.notEmpty(conferencePkStr))
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();

      // Get the discussionboard conference id from the request to construct our conference object
      Id conferenceId = Id.UNSET_ID;

      // A bad id or a load error is logged and skipped, leaving the conference out of the context.
      try
      {
        conferenceId = bpm.generateId(Conference.DATA_TYPE, conferencePkStr);
        conferenceInContext = DiscussionboardContextHandlerImpl.getConference(conferenceId, ctx);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Error loading conference from context parameter: "
                                                    + conferencePkStr, e);
      }
    }

    //if we have a conference, put it in our context
    if(null != conferenceInContext)
    {
      Resolver.attachResolverToContext(new ConferenceResolver(conferenceInContext));      //Add the resolver

      // create a new context entry tied to the request parameter in the conference data object
      ceList.add(new ContextEntry("conf_id", conferenceInContext.getId()));
      ceList.add(new ContextEntry("conference", conferenceInContext));
    }
  }

  /**
   * This handler contributes no entitlements or security contexts; it only resolves keys.
   */
  public Entitlements getEffectiveEntitlements(Context ctx)
  {
    return ContextHandler.EMPTY_ENTITLEMENTS;
  }

  public List<SecurityContext> getSecurityContexts(Context ctx)
  {
    return ContextHandler.EMPTY_SECURITY_CONTEXTS;
  }

  public Entitlements getRestrictedEntitlements(Context ctx)
  {
    return ContextHandler.EMPTY_RESTRICTED_ENTITLEMENTS;
  }
}
