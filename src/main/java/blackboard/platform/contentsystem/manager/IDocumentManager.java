/*
 * Holds the public DuplicateFileHandling choice that the document managers take when a written
 * name already exists, plus a case-insensitive lookup that falls back to Rename.
 */
package blackboard.platform.contentsystem.manager;

import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

/**
 * Management interface for utility methods centered upon a hierarchy of resource
 * folders and files.
 */
@PublicAPI
public interface IDocumentManager
{
	public enum DuplicateFileHandling {
		Replace,
		Rename,
		ThrowError;

        public static final DuplicateFileHandling DEFAULT_DUPLICATE_HANDLING = Rename;

        public String getName() {
            return name();
        }

        /**
         * Example: "replace" gives Replace, while null, "" or "copy" keep Rename; constant names
         * are distinct, so at most one matches.
         */
        public static DuplicateFileHandling getByName(String name) {
            DuplicateFileHandling handling = DEFAULT_DUPLICATE_HANDLING;
            if (StringUtil.notEmpty(name)) {
                for (DuplicateFileHandling value : DuplicateFileHandling.values()) {
                    if (value.getName().equalsIgnoreCase(name)) {
                        handling = value;
                    }
                }
            }
            return handling;
        }
	}
}
