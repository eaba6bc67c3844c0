/*
 * Shared base of report parameters and parameter groups. Name and label are stored under the keys
 * "name" and "label", and each subclass passes its own EClass up through the protected
 * constructor.
 */
package com.ibm.team.reports.common.internal.dto;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.reports.common.dto.IReportBaseParameter;

public abstract class ReportBaseParameterDTO extends BaseDTO implements IReportBaseParameter {

	protected ReportBaseParameterDTO(EClass eClass) {
		super(eClass);
	}

	@Override
	public String getName() {
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public void setName(String name) {
		set("name", name); //$NON-NLS-1$
	}

	@Override
	public String getLabel() {
		return (String) get("label"); //$NON-NLS-1$
	}

	@Override
	public void setLabel(String label) {
		set("label", label); //$NON-NLS-1$
	}
}
