package blackboard.platform.contentsystem.manager;

import blackboard.platform.filesystem.FileSystemException;

import java.io.File;
import java.util.List;

public interface IDocumentManagerEx {


	/**
	 * Writes to content system.
	 *
	 * @param file the file
	 * @param path the path
	 * @param fileName the file name
	 * @param handler what to do in case of a duplicate file
	 * @return the list
	 * @throws FileSystemException the file system exception
	 */
	List<String> writeToContentSystem(File file, String path, String fileName,
			IDocumentManager.DuplicateFileHandling handler) throws FileSystemException;


	/**
	 * Passing reference to the file without copying to the temporary system.
	 * This method should only be used if you are sure that the reference is coming from the Content System.
	 * @param file
	 * @param path
	 * @param fileName
	 * @param handler
	 * @return
	 * @throws FileSystemException
	 */
	List<String> writeReferenceToContentSystem(File file, String path, String fileName,
	       IDocumentManager.DuplicateFileHandling handler) throws FileSystemException;

	/**
	 * Write an internal file in location on file system to content system.
	 *
	 * @param fullFileNameWithPath in the format of 1/(name of internal file)
	 * @param toPath in the format of courseId/courseFileSystemRoot/(destination folder)
	 * @param fileName in the format of (file name)
	 * @param duplicaFileHandling
	 * @return
	 * @throws FileSystemException
	 */
	List<String> writeToContentSystem(String fullFileNameWithPath, String toPath, String fileName,
			IDocumentManager.DuplicateFileHandling duplicaFileHandling)
			throws FileSystemException;
}
