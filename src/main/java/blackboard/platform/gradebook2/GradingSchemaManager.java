package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Code for managing a {@link GradingSchema} object.
 */
public interface GradingSchemaManager
{
  /**
   * Get the grading schemas for a course.
   * 
   * @param courseId The course id.
   * @return The grading schemas.
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Grading schemas for a course that have a given grading schema type
   * 
   * @param courseId The course PK1
   * @param schemaTypeFlags Bitfield of schema type flags
   * @return The grading schemas.
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId,
      long schemaTypeFlags) throws PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Get the grading schema for a course and type.
   * 
   * @param courseId The course identifier.
   * @param type The grading schema type.
   * @return The found grading schema.
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  GradingSchema getGradingSchemaIdForCourseAndType(Id courseId, BaseGradingSchema.Type type) 
      throws PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Load grading schema instances for a course along with their symbols
   * 
   * @param courseId The course PK1
   * @param schemaTypeFlags Bitfield of schema type flags
   * @return Grading schemas with symbols
   */
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId,
      long schemaTypeFlags) throws PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Persist a grading schema to the persistence store.
   * 
   * @param gradingSchema The grading schema to persist.
   * @throws BbSecurityException If you do not have grading schema manage privileges.
   */
  @Transaction
  void createGradingSchema(GradingSchema gradingSchema) throws BbSecurityException;
  
  /**
   * Persist a grading schema to the persistence store.
   * 
   * @param gradingSchema The grading schema to persist.
   * @param importing Whether the grading schema is being imported.
   * @throws BbSecurityException If you do not have grading schema manage privileges.
   */
  @Transaction
  void createGradingSchema(GradingSchema gradingSchema, boolean importing) throws BbSecurityException;
  
  /**
   * Update this schema in the persistence store.
   * 
   * @param gradingSchema The grading schema to update.
   * @throws BbSecurityException If you do not have grading schema manage privileges.
   * @throws PersistenceRuntimeException If there was a problem persisting this grading schema.
   */
  @Transaction
  void modifyDefaultGradingSchema(DefaultGradingSchema gradingSchema) throws BbSecurityException;
  
  /**
   * Remove a grading schema from the persistence store.
   * 
   * @param id The grading schema id to remove.
   * @throws BbSecurityException If you do not have delete grading schema privileges.
   */
  @Transaction
  void removeGradingSchema(Id id) throws BbSecurityException;
  
  /**
   * Get a grading schema from the persistence store.
   * 
   * @param id The grading schema ID.
   * @return The grading schema.
   * @throws KeyNotFoundException When the key could not be found
   * @throws PersistenceRuntimeException If there was a problem getting the grading schema.
   * @throws BbSecurityException If you do not have view grading schema privileges.
   */
  GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  
  /**
   * Get the default grading scheme
   * @return The default grading scheme
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   * @throws BbSecurityException
   */
  DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;

  /**
   * Get a list of Grading Schema Names that are used by a Course
   *
   * @param facultyId course id of the grading schema of a course
   * @return The list of Grading Schema names in the course.
   * @throws PersistenceRuntimeException If there was a problem getting the grading schema.
   * @throws BbSecurityException If you do not have view grading schema privileges.
   */
  List<String> getGradingSchemaNames(Id facultyId, String schemaScheme)throws PersistenceRuntimeException, BbSecurityException;

  /**
   * Copy a grading schema from the persistence store.
   * 
   * @param oldSchemaId The old grading schema ID.
   * @throws PersistenceRuntimeException If there was a persistence related exception.
   * @throws BbSecurityException If you do not have create grading schema privileges.
   */
  @Transaction
  void copyGradingSchema(Id oldSchemaId, String newSchemaId) throws PersistenceRuntimeException,
      KeyNotFoundException, BbSecurityException;
  
  /**
   * Retrieve the grading schema symbols for a new course with a custom grading
   * @return A list of the default custom grading schema symbols
   */
  List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols();
  
  /**
   * Validate if a specific grading schema belongs to a course.
   * @param courseId Course Identifier.
   * @param gradingSchemaId Grading Schema Identifier.
   * @return True if the grading schema belongs to the course. False otherwise.
   * @throws BbSecurityException Security exception.
   * @throws PersistenceRuntimeException Persistance exception.
   */
  public boolean validateGradingSchemaBelongsToCourse(Id courseId, Id gradingSchemaId)
          throws BbSecurityException, PersistenceRuntimeException;
}
