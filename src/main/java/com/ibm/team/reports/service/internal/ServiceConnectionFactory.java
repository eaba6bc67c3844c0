/*
 * Supplies the generic ODA factory with a new ServiceConnection on each call, whose services stay
 * unset until setAppContext.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.oda.generic.AbstractConnectionFactory;
import com.ibm.team.reports.common.oda.generic.GenericConnection;

public class ServiceConnectionFactory extends AbstractConnectionFactory {

    @Override
    public GenericConnection createConnection() {
        return new ServiceConnection();
    }
}
