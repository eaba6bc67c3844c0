package com.ibm.team.reports.common.internal.dto;

/**
 * Engine specific parameter user interface data; the engines of this service describe none.
 */
public class CustomParamsDTO extends BaseDTO {

	public CustomParamsDTO() {
		super(DtoFactory.CUSTOM_PARAMS);
	}
}
