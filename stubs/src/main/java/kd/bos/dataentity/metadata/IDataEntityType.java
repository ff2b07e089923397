// Stand-in for the host platform's interface of this name: the type of a data entity (main entity, entry, row).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getExtendName();
}
