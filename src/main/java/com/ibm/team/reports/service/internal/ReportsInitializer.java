/*
 * Supplies web UI start-up data as a JSON object with one "value" entry. The entry is false when
 * the reports domain license is granted and true when the license service refuses it.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class ReportsInitializer extends AbstractService implements IWebUIInitializer {

    public JSONObject getInitializationData() {
		JSONObject result = new JSONObject();

		// Check the license
		try {
			((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.reports.ide.ui.domain.ReportsDomain");
			result.put("value", false); //$NON-NLS-1$
		} 
		catch (LicenseNotGrantedException e) {
            // Only LicenseNotGrantedException is caught, so any other exception from assertLicense
            // reaches the caller.
            result.put("value", true); //$NON-NLS-1$
		}

        return result;
    }
    
    
}
