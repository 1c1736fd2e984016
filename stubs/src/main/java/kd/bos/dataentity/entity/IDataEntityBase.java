/*
 * Stand-in of the host platform (not its real code): the interface of every data entity.
 */
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
    Object getPkValue();
}
