/*
 * Stand-in of the host platform (not its real code): the type of a data entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
