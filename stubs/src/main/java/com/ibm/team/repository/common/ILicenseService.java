// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

public interface ILicenseService {
	/** Fails unless the current user holds a licence that grants the operation or domain. */
	void assertLicense(String operationOrDomainId) throws LicenseNotGrantedException;
}
