/*
 * Holds everything one upload step needs to add or replace a file on an attempt: the course and
 * attempt ids, the file on disk with its stored name and link name, its file type, an already
 * stored AttemptFile if any, and the id of a file to remove. It has no logic of its own. Callers
 * fill it either through the full constructor or through the no-argument constructor plus setters,
 * then read it back through the getters.
 */
package blackboard.platform.coursecontent;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;

import java.io.File;

public class UploadAttemptFileDetails
{

    private Id _courseId;
    private Id _attemptId;
    private File _file;
    private String _filename;
    private String _linkName;
    private AttemptFile _existingFile;
    private Id _removeFileId;
    private AttemptFile.FileType _fileType;
    /**
     * Starts as true, so a holder built with the no-argument constructor counts as adding a file
     * unless setAddFile(false) is called.
     */
    private boolean _addFile = true;


    /**
     * Every field except _addFile stays null until its setter is called, so readers must allow for
     * a null course id, attempt id, file or file type.
     */
    public UploadAttemptFileDetails() {
        super();
    }

    /**
     * The argument order is not the field order: fileType comes before existingFile, and
     * removeFileId comes last after addfile. The addfile argument replaces the default of true, so
     * passing false here gives the same result as calling setAddFile(false).
     */
    public UploadAttemptFileDetails(Id courseId, Id attemptId, File file, String filename, String linkName, AttemptFile.FileType fileType, AttemptFile existingFile, boolean addfile, Id removeFileId) {
        this();
        this._courseId = courseId;
        this._attemptId = attemptId;
        this._file = file;
        this._filename = filename;
        this._linkName = linkName;
        this._fileType = fileType;
        this._existingFile = existingFile;
        this._addFile = addfile;
        this._removeFileId = removeFileId;
    }

    public Id getCourseId() {
        return _courseId;
    }

    public void setCourseId(Id courseId) {
        this._courseId = courseId;
    }

    public Id getAttemptId() {
        return _attemptId;
    }

    public void setAttemptId(Id attemptId) {
        this._attemptId = attemptId;
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        this._file = file;
    }

    public String getFilename() {
        return _filename;
    }

    public void setFilename(String filename) {
        this._filename = filename;
    }

    public String getLinkName() {
        return _linkName;
    }

    public void setLinkName(String linkName) {
        this._linkName = linkName;
    }

    public AttemptFile.FileType getFileType() {
        return _fileType;
    }

    public void setFileType(AttemptFile.FileType filetype) {
        this._fileType = filetype;
    }

    public AttemptFile getExistingFile() {
        return _existingFile;
    }

    /**
     * The parameter has the same name as the field, so the this. prefix is what makes the
     * assignment reach the field rather than the parameter.
     */
    public void setExistingFile(AttemptFile _existingFile) {
        this._existingFile = _existingFile;
    }

    public boolean isAddFile() {
        return _addFile;
    }

    public void setAddFile(boolean addfile) {
        this._addFile = addfile;
    }

    public Id getRemoveFileId() {
        return _removeFileId;
    }

    public void setRemoveFileId(Id removeFileId) {
        this._removeFileId = removeFileId;
    }

}
