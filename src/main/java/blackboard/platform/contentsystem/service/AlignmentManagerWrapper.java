/*
 * Declares alignment operations keyed by course Id with alignment or item id strings: adding,
 * removing, loading and copying between courses, plus temporary content built from XML whose
 * returned item id is later passed to makeTemporaryContentPermanent.
 */
package blackboard.platform.contentsystem.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

public interface AlignmentManagerWrapper {
    public void addAlignment(Id courseId, String alignmentId) throws PersistenceException;

    public void removeAlignment(Id courseId, String alignmentId) throws PersistenceException;

    public void removeAlignmentByItemId(String itemId) throws PersistenceException;

    public List<String> loadAlignments(Id courseId);

    public void copyAlignments(Id sourceCourseId, Id targetCourseId);

    public boolean showAlignmentsUI();

    public void clearTemporaryContentCache();

    public String createTemporaryContent(final String contentXml, final Id courseId);

    public void makeTemporaryContentPermanent(final String itemId, final Id courseId) throws PersistenceException;

}
