// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

/**
 * Bits of IFieldDescriptor.getFlags(). The variable bits match the literal masks that the reports
 * service tests on the same int (0x40 qualified team area names, 0x200000 any name variable; 0x1 is
 * set on the reports VARIABLE column and has no name here).
 */
public final class FieldFlags {
	public static final int TIME = 0x2;
	public static final int ARCHIVED = 0x4;
	public static final int TAGS = 0x8;
	public static final int EXPAND = 0x10;
	public static final int CONVERT_TO_SECONDS = 0x20;
	public static final int PROJECT_AREA_NAME = 0x80;
	public static final int TEAM_AREA_NAME = 0x100;
	public static final int CONTRIBUTOR_NAME = 0x200;
	public static final int CONTRIBUTOR_USERID = 0x400;
	public static final int ITERATION_NAME = 0x800;
	public static final int ITERATION_ID = 0x1000;
	public static final int PROJECT_AREA_ITEMID = 0x4000;
	public static final int TEAM_AREA_ITEMID = 0x8000;
	public static final int CONTRIBUTOR_ITEMID = 0x10000;
	public static final int ITERATION_ITEMID = 0x20000;

	private FieldFlags() {
	}
}
