package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaManager;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.List;

/**
 * Grading schema operations that check permission before using the DAOs. The checks only run when
 * securityCheck is true.
 */
public class GradingSchemaManagerImpl implements GradingSchemaManager {
  private final DefaultGradingSchemaDAO _defaultGradingSchemaDAO = new DefaultGradingSchemaDAO();
  private final DefaultGradingSchemeSymbolDAO _defaultGradebookSymDAO = new DefaultGradingSchemeSymbolDAO();
  protected final boolean _securityCheck;
  
  public GradingSchemaManagerImpl(boolean securityCheck) { 
    _securityCheck = securityCheck;
  }    
  
  /**
   * Get the GradingSchema objects for a course along with the grading schema symbols.
   * @param courseId 
   * @param bookVersionNumber the gradebook version number
   * @return List of GradingSchema objects
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException if the user doesn't have appropriate permissions
   */
  @Override
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);
    List<GradingSchema> gradingSchemaLst = GradingSchemaDAO.get().getGradingSchemeForCourse(courseId, bookVersionNumber);
    // Symbols for the whole course are loaded in one query and then split by schema in memory, not
    // queried once per schema.
    List<GradingSchemaSymbol> gradingSchemaSymLst = GradingSchemeSymbolDAO.get().getSymbolForCourse(courseId);

    for (GradingSchema gradingSchema : gradingSchemaLst) {
      // Only tabular schemas get symbols. A tabular schema with no matching symbols gets null, not
      // an empty list.
      if (gradingSchema.getScaleType() == BaseGradingSchema.Type.TABULAR)
        gradingSchema.setSymbols(getSymbols(gradingSchemaSymLst, gradingSchema.getGradingSchemaId()));
    }

    return gradingSchemaLst;
  }

  private List<GradingSchemaSymbol> getSymbols(List<GradingSchemaSymbol> gradingSchemaSymLst, Id schemaId) {
    // Null is returned when no symbol matches, and callers receive that null as is.
    List<GradingSchemaSymbol> gSymLst = null;
    for(GradingSchemaSymbol sym : gradingSchemaSymLst) {
      if (schemaId.equals(sym.getGradingSchemaId())) {
        if (gSymLst == null)
          gSymLst = new ArrayList<GradingSchemaSymbol>();
        gSymLst.add(sym);
      }
    }
    return gSymLst;
  }

  /**
   * Get the GradingSchema objects for a course.
   * @param courseId
   * @return List<GradingSchema>
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException if the user doesn't have permission to view users' grades
   */
  @Override
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId)throws PersistenceRuntimeException,BbSecurityException{
	  // Passes book version 0 to the in-use query.
	  return getGradingSchemaForCourse(courseId,0);
  }

  /**
   * Get the GradingSchema objects for a course.
   * @param courseId
   * @param bookVersion version number of gradebook
   * @return List<GradingSchema>
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException if the user doesn't have permission to view users' grades
   */  
  @Override
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId, long bookVersion)throws PersistenceRuntimeException,BbSecurityException{
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);
    List<GradingSchema> schemas =  GradingSchemaDAO.get().getGradingSchemeForCourse(courseId, bookVersion);
    List<GradingSchema> schemasScoreFirst = new ArrayList<GradingSchema>();

    for(GradingSchema schema:schemas){
      if(schema.getScaleType() == BaseGradingSchema.Type.SCORE){
        // Each SCORE schema is put at index 0, so score schemas come first. If there are several,
        // they end up in reverse of the order loaded.
        schemasScoreFirst.add(0, schema);
      }else{
        schemasScoreFirst.add(schema);
      }
    }
    return schemasScoreFirst;
  }

  @Override
  public GradingSchema getGradingSchemaIdForCourseAndType(Id courseId, BaseGradingSchema.Type type) throws PersistenceRuntimeException, BbSecurityException {
    GradingSchema schema = null;
    for (GradingSchema gs : getGradingSchemaForCourse(courseId)) {
      // Returns the first match in score-first order, or null if none matches. A schema with a
      // null scale type would throw here.
      if (gs.getScaleType().equals(type)) {
        schema = gs;
        break;
      }
    }

    return schema;
  }

  @Override
  public void createGradingSchema(GradingSchema schema) throws BbSecurityException {
    createGradingSchema(schema, true);
  }

  @Override
  public void createGradingSchema(GradingSchema schema, boolean processSymbols) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradingSchemaDAO.get().createGradingSchema(schema, processSymbols);
  }

  /**
   * Update the default scheme title and replace its symbols
   * @param schema a DefaultGradingSchema object
   * @throws BbSecurityException if the user doesn't have full gradebook permission 
   */
  @Override
  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException {    
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _defaultGradingSchemaDAO.updateTitle(schema.getTitle());
    // All default symbols are deleted before any are saved, so a default schema that is not
    // tabular, or has null symbols, is left with none.
    _defaultGradebookSymDAO.deleteDefaultSchema();
    List<DefaultGradingSchemaSymbol> symbols = schema.getSymbols();
    if (schema.isTabular() && symbols != null) {
      for (DefaultGradingSchemaSymbol s: symbols) {
        _defaultGradebookSymDAO.persist(s);
      }
    }
  }
  
  /**
   * Remove a grading schema from a gradebook
   * @param id the id of the grading schema
   * @throws BbSecurityException if the user doesn't have full gradebook permission 
   */
  @Override
  public void removeGradingSchema(Id id) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradingSchemeSymbolDAO.get().deleteBySchemaId(id);
    GradingSchemaDAO.get().deleteById(id);
  }

  @Override
  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);
    GradingSchema gradingSchema = GradingSchemaDAO.get().loadById(id);
    // Symbols are set up before returning because loadById returns the schema without them.
    gradingSchema.initSymbols();
    return gradingSchema;
  }

  @Override
  public DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    DefaultGradingSchema gradingSchema = _defaultGradingSchemaDAO.getDefaultSchema();
    gradingSchema.setSymbols(_defaultGradebookSymDAO.getDefaultSymbolsForSchema());
    return gradingSchema;    
  }
  
  /**
   * Get a list names of grading schemas in a course.
   * @param courseId
   * @param name
   * @return List of names of grading schemas
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException if the user doesn't have full gradebook permission 
   */
  @Override
  public List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException {
    List<String> titles;
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    titles = GradingSchemaDAO.get().getGradingSchemeForCourseByName(courseId, name);
    return titles;
  }

  /**
   * Copy the information of an existing grading schema to a new grading schema
   * @param srcSchemaId
   * @param newTitle
   * @throws PersistenceRuntimeException
   * @throws KeyNotFoundException
   * @throws BbSecurityException
   */
  @Override
  public void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradingSchema srcSchema = GradingSchemaDAO.get().loadById(srcSchemaId);
    
    GradingSchema newSchema = new GradingSchema();
    newSchema.setTitle(newTitle);
    newSchema.setUserDefined(true);

    newSchema.setCourseId(srcSchema.getCourseId());
    newSchema.setDescription(srcSchema.getDescription());
    newSchema.setScaleType(srcSchema.getScaleType());
    newSchema.setTabular(srcSchema.isTabular());
    
    // The new schema must be persisted first so that its id exists as the target when the symbols
    // are copied.
    GradingSchemaDAO.get().persist(newSchema);
    GradingSchemeSymbolDAO.get().copySymbols(srcSchema.getId(), newSchema.getId());
  }

  @Override
  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols() {
    // Two bands split 0–100 at 50: "A" for 50–100 with absolute value 75, and "F" for 0–50 with
    // absolute value 25.
    List<GradingSchemaSymbol> symbols = new ArrayList<GradingSchemaSymbol>();
    symbols.add(_createGradingSchemaSymbol(50d, 100d, 75d, "A"));
    symbols.add(_createGradingSchemaSymbol(0d, 50d, 25d, "F"));
    return symbols;
  }
  
  private GradingSchemaSymbol _createGradingSchemaSymbol(double l, double u, double a, String s) {
    GradingSchemaSymbol symbol = new GradingSchemaSymbol();
    symbol.setAbsoluteTranslation(a);
    symbol.setLowerBound(l);
    symbol.setUpperBound(u);
    symbol.setSymbol(s);
    return symbol;
  }

  /**
   * Checks if the specified grading schema belongs to the specified course.
   *  
   * @param schemaId - identifier of grading schema to check.
   * @param courseId - identifier of the course to check.
   * @return true, if the grading schema belongs to the course; false otherwise.
   * @throws BbSecurityException 
   * @throws PersistenceRuntimeException 
   */
  @Override
  public boolean validateGradingSchemaBelongsToCourse(Id schemaId, Id courseId) throws BbSecurityException, PersistenceRuntimeException {
    boolean belongs = false;
    
    // Passes true, so the permission check runs even when this manager was built with
    // securityCheck false.
    GradebookSecurityUtil.checkFullGradebookAccess(true);
    
    // Uses the checked lookup, so a caller also needs the view-grades permission whenever
    // securityCheck is on.
    List<GradingSchema> allSchemasForTheCourse = getGradingSchemaForCourse(courseId);
    for (GradingSchema gs : allSchemasForTheCourse) {
      if (gs.getId().equals(schemaId)) {
        belongs = true;
        break;
      }  
    }
    
    return belongs;
  }  
}
