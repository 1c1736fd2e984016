/*
 * Stand-in of the host platform (not its real code): fills the referenced objects of freshly
 * built bills.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
