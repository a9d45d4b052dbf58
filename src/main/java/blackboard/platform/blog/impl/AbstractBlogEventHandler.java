/*
 * Gives each blog event callback declared here an empty body, so a subclass overrides only the
 * grading, blog, entry or comment events it reacts to.
 */
package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Abstract, so it is never instantiated directly; any callback a subclass leaves alone simply
 * returns without effect.
 */
public abstract class AbstractBlogEventHandler implements BlogEventHandler {
    @Override
    public void handleItemNeedsGrading(OutcomeDefinition itemDef, AttemptDetail attemptDetail,
                                       CourseMembership member) {
    }

    @Override
    public void handleGroupItemNeedsGrading(OutcomeDefinition itemDef, AttemptDetail attemptDetail,
                                            CourseMembership member) {
    }

    @Override
    public void handleBlogCreated(Blog blog) {
    }

    @Override
    public void handleBlogUpdated(Blog blog) {
    }

    /**
     * Draft saves come through their own callback, apart from entry creation and update, so a
     * subclass can react to one without the other.
     */
    @Override
    public void handleBlogEntryDraftSaved(Blog blog, BlogEntry entry, Id authorId) {
    }

    @Override
    public void handleBlogEntryCreated(Blog blog, BlogEntry entry, Id authorId) {
    }

    @Override
    public void handleBlogEntryUpdated(Blog blog, BlogEntry entry, Id authorId) {
    }

    @Override
    public void handleBlogCommentCreated(Blog blog, BlogEntry entry, BlogEntryComment comment,
                                         Id authorId) {
    }
}
