// Stand-in for the host platform's entity type; not the real platform.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
