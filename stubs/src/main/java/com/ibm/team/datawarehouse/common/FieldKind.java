// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

/** The value kind of a field. The declaration order is a contract: ODA column types are ordinal() + 1. */
public enum FieldKind {
	STRING, UUID, BOOLEAN, INTEGER, LONG, DOUBLE, FLOAT, TIMESTAMP
}
