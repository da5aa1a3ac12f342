// Stand-in for the host platform's interface: the data of an open form.
package kd.bos.entity.datamodel;

public interface IDataModel {
	Object getValue(String name);
}
