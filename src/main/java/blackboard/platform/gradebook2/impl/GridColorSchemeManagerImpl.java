package blackboard.platform.gradebook2.impl;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradeRangeColor;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.gradebook2.GridColorSchemeManager;

import java.util.List;

public class GridColorSchemeManagerImpl implements GridColorSchemeManager {

    GridColorSchemeDAO _gridColorSchemeDAO;
    GradeRangeColorDAO _gradeRangeColorDAO;

    /**
     * Constructor.
     */
    public GridColorSchemeManagerImpl() {
        _gridColorSchemeDAO = GridColorSchemeDAO.get();
        _gradeRangeColorDAO = GradeRangeColorDAO.get();
    }

    private GridColorScheme getGridColorSchemeByCourseId(Id courseId, long version, boolean onlyIfEnabled)
    {
        GridColorScheme gridColorScheme = _gridColorSchemeDAO.loadGridColorSchemeByCourseId(courseId, version, onlyIfEnabled);

        // Range colors are loaded only when a scheme was found; a null scheme is returned as is.
        if(null != gridColorScheme){
            List<GradeRangeColor> gradeRangeColorList = _gradeRangeColorDAO.loadGradeRangeColorsByGbColorSchemeId(gridColorScheme.getId());
            gridColorScheme.setGradeRangeColorList(gradeRangeColorList);
        }

        return gridColorScheme;

    }

    /**
     * Retrieves the Gradebook Color Scheme by course id.
     *
     * @param courseId Primary key for the course.
     * @param version The book version number of the datastructure.
     * @return A GridColorScheme instance.
     */
    @Override
    public GridColorScheme getGridColorSchemeByCourseId(Id courseId, long version) {

        return getGridColorSchemeByCourseId(courseId, version, false);

    }

    /**
     * Retrieves the Gradebook Color Scheme by course id.
     *
     * @param courseId Primary key for the course.
     * @return A GridColorScheme instance.
     */
    @Override
    public GridColorScheme getGridColorSchemeByCourseId(Id courseId) {

        // Version 0 disables the version filter, so the current scheme is always returned when one
        // exists.
        return getGridColorSchemeByCourseId(courseId, 0, false);

    }

    /**
     * Retrieves the Gradebook Color Scheme by course id IF it is enabled.
     *
     * @param courseId Primary key for the course.
     * @return A GridColorScheme instance.
     */
    @Override
    public GridColorScheme getGridColorSchemeByCourseIdIfEnabled(Id courseId) {

        return getGridColorSchemeByCourseId(courseId, 0, true);

    }


    /**
     * Saves the pass in gradebook color scheme.
     *
     * @param gridColorScheme Contains the scheme data to be saved.
     */
    @Override
    @Transaction
    public void saveGridColorScheme(GridColorScheme gridColorScheme) {
        // Check for valid argument.
        if(gridColorScheme == null)
            return;

        // Persist gradebook color scheme.
        _gridColorSchemeDAO.persist(gridColorScheme);
        // The scheme is persisted first so that getId() holds its key for the color rows below.
        List<GradeRangeColor> gradeRangeColorList = gridColorScheme.getGradeRangeColorList();
        // A null list leaves existing range colors untouched; an empty list deletes them all.
        if(gradeRangeColorList == null)
            return;

        // Delete any old items and persist the new list
        _gradeRangeColorDAO.deleteGradeRangeColorsByGbColorSchemeId(gridColorScheme.getId());

        // Each color is repointed at this scheme before saving, so colors copied from another
        // scheme are attached here.
        for(GradeRangeColor gradeRangeColor : gradeRangeColorList)
        {
            // need to set the GridColorSchemeId.
            gradeRangeColor.setGradebookColorSchemeId(gridColorScheme.getId());
            _gradeRangeColorDAO.persist(gradeRangeColor);
        }

    }

    /**
     * Deletes the gradebook color scheme for the given id.
     *
     * @param gridColorSchemeId The id of the gradebook color scheme to be deleted.
     */
    @Override
    @Transaction
    public void deleteGridColorSchemeById(Id gridColorSchemeId) {

        // delete color range list
        _gradeRangeColorDAO.deleteGradeRangeColorsByGbColorSchemeId(gridColorSchemeId);
        // delete scheme
        _gridColorSchemeDAO.deleteById(gridColorSchemeId);
    }

}
