/*
 * An Id that is never set: it carries the null data type, reports isSet as false, and compares
 * equal to every other UnsetId with a fixed hash of -1. Its external and display forms are both
 * TO_STR; the container and data type setters throw, while the no-arg setContainer does nothing.
 */
package blackboard.persist;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class UnsetId extends Id {
   private static final long serialVersionUID = -4186510687299488882L;
   public static final String TO_STR = "{unset id}";

   // constructors ////////////////////////////////////////////////////////////////////////////////

   public UnsetId() {
      super(DataType.NULL_DATA_TYPE);
   }

   // public //////////////////////////////////////////////////////////////////////////////////////

   /**
    * This is false for UnsetId.
    * 
    *@return false
    */
   public boolean isSet() {
      return false;
   }

   /**
    * Any UnsetId equals any other UnsetId.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj instanceof UnsetId) {
         return true;
      } else {
         return false;
      }
   }

   public int compareTo(Id obj) throws ClassCastException {
      // Only another UnsetId compares, always as 0; any other Id, or null since instanceof fails
      // for it, throws ClassCastException.
      if ((obj instanceof UnsetId) == false)
         throw new ClassCastException();

      return 0;
   }

   public int hashCode() {
      return -1;
   }

   public String toExternalString() {
      return TO_STR;
   }

   public String toString() {
      return TO_STR;
   }

   public void setContainer(Container container) {
      throw new RuntimeException("Can't set container on UnsetId");
   }

   public void setDataType(DataType dataType) {
      throw new RuntimeException("Can't set data type on UnsetId");
   }

   public void setContainer() {
   }
}
