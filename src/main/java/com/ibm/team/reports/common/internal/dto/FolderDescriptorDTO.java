/*
 * Write-only description of a folder. Each setter stores its argument under a fixed string key
 * through the inherited set, and the constructor binds the object to DtoFactory.FOLDER. Folders
 * refer to their parent folder and their process area by UUID strings.
 */
package com.ibm.team.reports.common.internal.dto;

public class FolderDescriptorDTO extends BaseDTO {

	public FolderDescriptorDTO() {
		super(DtoFactory.FOLDER);
	}

	public void setFolderUUID(String folderUUID) {
		set("folderUUID", folderUUID); //$NON-NLS-1$
	}

	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	public void setDescription(String description) {
		set("description", description); //$NON-NLS-1$
	}

	public void setShared(boolean shared) {
		set("shared", shared); //$NON-NLS-1$
	}

	public void setSystem(boolean system) {
		set("system", system); //$NON-NLS-1$
	}

	public void setProcessAreaUUID(String processAreaUUID) {
		set("processAreaUUID", processAreaUUID); //$NON-NLS-1$
	}

	public void setParentUUID(String parentUUID) {
		set("parentUUID", parentUUID); //$NON-NLS-1$
	}
}
