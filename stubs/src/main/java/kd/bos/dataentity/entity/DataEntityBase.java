/*
 * Stand-in of the host platform (not its real code): the base class of data entities.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
    @Override
    public abstract Object getPkValue();
}
