/* Stand-in for the platform's data model: a page's field values by name. */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String name);
}
