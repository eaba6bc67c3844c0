// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

/** A table stored in the warehouse database. */
public interface IDataDescriptor extends ITableDescriptor {
}
