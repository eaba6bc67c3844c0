// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;

/** No licences are installed on this server: every check is refused. */
public class LicenseService implements ILicenseService {

	@Override
	public void assertLicense(String operationOrDomainId) throws LicenseNotGrantedException {
		throw new LicenseNotGrantedException("No licence grants " + operationOrDomainId); //$NON-NLS-1$
	}
}
