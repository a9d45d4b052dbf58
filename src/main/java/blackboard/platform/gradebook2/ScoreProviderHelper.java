/*
 * Builds an index from handle to ScoreProviderTool out of the extensions registered at
 * ScoreProviderTool.EXTENSION_POINT, and answers gradebook questions by looking up the tool for a
 * handle and delegating to it. The handle comes either directly from the caller or from a
 * GradableItem. When no tool matches, each method falls back to its own fixed answer: false for
 * most capability checks; true for points change, grade-change notifications, clearing attempts,
 * showing grades and upcoming status; null for URLs, type names, attempt providers and parent ids;
 * and empty collections for lists. The index is filled once in the constructor and only read
 * afterwards.
 */
package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up the ScoreProviderTool registered for a score provider handle and delegates to it.
 */
public class ScoreProviderHelper {

  /**
   * This is the raw collection from the extension registry. Lookups use the map built from it, not
   * this collection.
   */
  private final Collection<ScoreProviderTool> _tools;
  private final Map<String, ScoreProviderTool> _toolsByToolHandle;

  private ScoreProviderHelper() {
    _tools = ExtensionRegistryFactory.getInstance().getExtensions(ScoreProviderTool.EXTENSION_POINT);
    _toolsByToolHandle = new HashMap<String, ScoreProviderTool>();

    //Index the tools by handle; each handle may be registered only once
    for (ScoreProviderTool tool : _tools) {
      final String toolHandle = tool.getHandle();

      // A second tool with the same handle, null included since HashMap allows a null key, makes
      // the constructor throw. getInstance then fails, and so does every caller that needs a
      // helper.
      if (_toolsByToolHandle.get(toolHandle) == null) {
        _toolsByToolHandle.put(toolHandle, tool);
      } else {
        throw new RuntimeBbServiceException(
            "Multiple ScoreProviderTools are registered for the toolHandle " + toolHandle);
      }
    }

  }

  public static ScoreProviderHelper getInstance() {
    // No instance is cached, so each call asks the extension registry again and rebuilds the
    // handle index.
    return new ScoreProviderHelper();
  }

  /**
   * Returns true if a tool is registered for the given ScoreProvider handle and that tool supports reset all.
   * 
   * @param scoreProviderHandle
   */
  public boolean supportsResetAll(String scoreProviderHandle) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsResetAll();
    }
  }

  /**
   * Returns true if a tool is registered for the given ScoreProvider handle and that tool supports viewing all activity.
   * 
   * @param scoreProviderHandle
   */
  public boolean supportsViewAllActivity(String scoreProviderHandle) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsViewAllActivity();
    }
  }

  /**
   * Returns whether the points of the gradableItem may be changed in the Grade Center. Items without a registered tool
   * may be changed; a null item may not.
   * 
   * @param gradableItem
   */
  public boolean supportsGradeCenterPointsChange(GradableItem gradableItem) {
    if (gradableItem == null)
      return false;
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    // A null or empty handle skips the lookup, and the item counts as allowing point changes.
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        return tool.supportsGradeCenterPointsChange();
      }
    }
    return true;
  }

  /**
   * Returns true if a tool is registered for the given ScoreProvider handle and that tool supports anonymous grading.
   * 
   * @param scoreProviderHandle
   */
  public boolean supportsAnonymousGrading(String scoreProviderHandle) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsAnonymousGrading();
    }
  }

  /**
   * Returns true if a tool is registered for the given ScoreProvider handle and that tool supports true anonymous grading.
   * 
   * @param scoreProviderHandle
   * @return boolean
   */
  public boolean supportsTrueAnonymousGrading(String scoreProviderHandle) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsTrueAnonymousGrading();
    }
  }
  
  /**
   * Returns true if a tool is registered for the given, non-empty ScoreProvider handle and that tool supports delegated grading.
   * 
   * @param scoreProviderHandle
   * @return boolean
   */
  public boolean supportsDelegatedGrading(String scoreProviderHandle) {
    // Empty or null handles are rejected before the lookup, unlike supportsAnonymousGrading, which
    // passes the handle straight to getTool.
    if (StringUtil.isEmpty(scoreProviderHandle)) {
      return false;
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsDelegatedGrading();
    }
  }

  public String getGradeQuestionsUrl(String scoreProviderHandle, String itemId, String courseId) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return null;
    }
    return tool.getGradeQuestionsUrl(itemId, courseId);
  }

  public String getViewAttemptsUrl(String scoreProviderHandle, String itemId, String courseId) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return null;
    }
    return tool.getViewAttemptsUrl(itemId, courseId);
  }

  public Collection<NameValue> getActivityTypes(String scoreProviderHandle) {
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      // Returns a new mutable list, not a shared empty one, so callers may add to the result.
      return new ArrayList<NameValue>();
    }
    return tool.getActivityTypes();
  }

  public ScoreProviderTool getTool(final String handle) {
    // Matching is an exact, case-sensitive map lookup on the string each tool returned from
    // getHandle.
    return _toolsByToolHandle.get(handle);
  }

  /**
   * Triggers ScoreProviderTool.handleNeedsGrading if the provided objects are all non-null
   * 
   * @deprecated
   */
  @Deprecated
  public void handleNeedsGradingNotification(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership) {
    // If any argument is null, nothing happens. An unknown handle, however, throws, so a missing
    // tool is treated as an error here rather than as a default.
    if (outcomeDefinition != null && attempt != null && courseMembership != null) {
      String scoreProviderHandle = outcomeDefinition.getScoreProviderHandle();
      ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        tool.handleNeedsGrading(outcomeDefinition, attempt, courseMembership);
      } else {
        throw(new RuntimeException(
            "ScoreProviderHelper.handleNeedsGradingNotification, can't get Score Provider tool for handle: " + scoreProviderHandle));
      }
    }
  }

  /**
   * Deletes notifications related to an attempt.
   */
  public void removeNotification(AttemptDetail attempt, boolean deleteAllIfGroup) {
    // Does not look up a score provider tool. It passes the attempt and the group flag straight to
    // the module's notification cleanup.
    BaseInteractiveToolDiscoverableModule.deleteAttemptNotification(attempt, deleteAllIfGroup);
  }

  public String getItemEditUrl(GradableItem gradableItem, String returnURL) throws BbSecurityException {
    if (gradableItem == null) {
      return null;
    }
    final ScoreProviderTool tool = getTool(gradableItem.getScoreProviderHandle());
    String itemEditUrl = null;
    if (null != tool) {
      // A NullPointerException from the tool is logged at debug level and gives the same null as
      // having no tool. Other exceptions, including BbSecurityException, still reach the caller.
      try {
        itemEditUrl = tool.getItemEditUrl(gradableItem, returnURL);
      } catch (NullPointerException npe) {
        LogServiceFactory.getInstance().logDebug("Failed to retrieve itemEditUrl from ScorProviderHelper ", npe);
      }
    }

    return itemEditUrl;
  }

  public String getTypeName(GradableItem gradableItem) {
    if (gradableItem == null) {
      return null;
    }
    final ScoreProviderTool tool = getTool(gradableItem.getScoreProviderHandle());
    String typeName = null;
    if (null != tool) {
      try {
        // Handles failures the same way as getItemEditUrl: a NullPointerException from the tool
        // becomes a null type name, and other exceptions still reach the caller.
        typeName = tool.getTypeName(gradableItem);
      } catch (NullPointerException npe) {
        LogServiceFactory.getInstance().logDebug("Failed to retrieve typeName from ScorProviderHelper ", npe);
      }
    }
    return typeName;
  }

  public List<String> getUnsupportedActionNames(GradableItem gradableItem) {
    if (gradableItem == null) {
      return Collections.emptyList();
    }
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    // Only null is checked here. An empty handle still reaches getTool and normally finds no tool,
    // giving the same empty list.
    if (null == scoreProviderHandle) {
      return Collections.<String>emptyList();
    }
    
    final ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return Collections.emptyList();
    }

    return tool.getUnsupportedActionNames(gradableItem);
  }

  public boolean supportsViewAttemptWithNullId(GradableItem gradableItem) {
    if (gradableItem == null) {
      return false;
    }
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (null == scoreProviderHandle) {
      return false;
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsViewAttemptWithNullId(gradableItem);
    }
  }

  /**
   * Returns true if the handle supports directly calling view multiple attempts.
   * 
   * @param handle
   * @return boolean 
   */
  public boolean supportsViewMultipleAttemptsDirectly(String handle) {
    if (null == handle) {
      return false;
    }
    ScoreProviderTool tool = getTool(handle);
    if (null == tool) {
      return false;
    } else {
      return tool.supportsViewMultipleAttemptsDirectly();
    }
  }
  
  /**
   * Does the current gradableItem support changing grade column visibility?
   * 
   * @param gradableItem
   * @return boolean
   */
  public boolean getCanShowGrade(ScoreProviderTool.GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId) {
    if (gradableItem == null) {
      return false;
    }
    String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    // A null handle marks an item that no tool grades, so visibility can be changed freely, which
    // is why this returns true. A null item returns false.
    if (scoreProviderHandle == null) {
      return true;
    }
    ScoreProviderTool tool = getTool(scoreProviderHandle);
    if (null == tool) {
      return true;
    } else {
      return tool.getCanShowGrade(gradableItem, attemptId, studentCourseMembershipId);
    }
  }

  /**
   * For a gradableItem, ask the associated ScoreProviderTool if it supports various column display settings
   * 
   * @param gradableItem
   */
  public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings(GradableItem gradableItem) {
    if (null == gradableItem)
      return new GradebookColumnDisplaySettings();
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        return tool.getGradebookColumnDisplaySettings();
      }
    }

    return new GradebookColumnDisplaySettings();
  }

  /**
   * For a gradableItem, ask the associated ScoreProviderTool if we can create grade change notification messages
   * 
   * @param gradableItem
   */
  public boolean canCreateGradeChangeNotifications(GradableItem gradableItem) {
    if (null == gradableItem)
      return false;
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        return tool.canCreateGradeChangeNotifications();
      }
    }

    return true;
  }

  public boolean canCurrentUserGrade(GradableItem gradableItem) {
    if (null == gradableItem)
      return false; //if can't verify all is good, grade can't be done
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        // The tool reports a block, so its answer is inverted. Unlike
        // ScoreProvider.canCurrentUserGrade, there is no full-access shortcut: without a
        // registered tool this method returns false.
        return !tool.isCurrentUserBlockedFromGrading(gradableItem);
      }
    }

    return false;
  }

  public boolean supportsClearAttempts(GradableItem gradableItem) {
    if (null == gradableItem)
      return false;
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if (tool != null) {
        return tool.supportsClearingAttempts(gradableItem);
      }
    }

    // Items without a tool are treated as clearable.
    return true;
  }
  
  public ToolAttemptDetailProvider getToolAttemptDetailProvider(GradableItem gradableItem) {
    if (null == gradableItem)
      return null;
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if(tool != null) {
        return tool.getToolAttemptDetailProvider();
      }
    }
    return null;
  }
  
  public Set<Id> getParentIdsOfResourceLinksForAttempt(GradableItem gradableItem, AttemptDetail attempt) {
    // parentIds stays null when the item is null, the handle is empty or no tool matches, so
    // callers get null rather than an empty set.
    Set<Id> parentIds = null;
    if (gradableItem != null) {
      String scoreProviderHandle = gradableItem.getScoreProviderHandle();
      if (StringUtil.notEmpty(scoreProviderHandle)) {
        final ScoreProviderTool tool = getTool(scoreProviderHandle);
        if(tool != null) {
          parentIds = tool.getParentIdsOfResourceLinksForAttempt(attempt);
        }
      }
    }
    return parentIds;
  }
  
  public boolean isColumnEffectivelyAvailableForUser(GradableItem gradableItem, Id userId) {
    // A null user or item returns false, and so does an item with no tool, so availability is only
    // granted when a tool says so.
    if(null == gradableItem || null == userId) {
      return false;
    }
    
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if(tool != null) {
        return tool.isColumnEffectivelyAvailableForUser(gradableItem, userId);
      }
    }
    return false;
  }

  public boolean isItemActuallyUpcomingAssumingGradeIs(GradableItem gradableItem) {
    if(gradableItem == null) {
      return false;
    }
    final String scoreProviderHandle = gradableItem.getScoreProviderHandle();
    if (StringUtil.notEmpty(scoreProviderHandle)) {
      final ScoreProviderTool tool = getTool(scoreProviderHandle);
      if(tool != null) {
        return tool.isItemActuallyUpcomingAssumingGradeIs(gradableItem);
      }
    }
    // The fallback true matches the default method in ScoreProviderTool, so an unregistered handle
    // and a tool that does not override it give the same answer.
    return true;
  }
}
