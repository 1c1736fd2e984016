/*
 * Stand-in of the host platform (not its real code): a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
