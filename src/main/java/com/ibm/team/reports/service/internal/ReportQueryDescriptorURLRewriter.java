/*
 * Rewrites URL-like items in a report query descriptor's parameters. On save, items go through
 * urlToJpi, and on fetch they go through jpiToUrl. Each value is split on commas. An item wrapped
 * in single quotes is unwrapped before mapping and rewrapped after. Only items starting with http
 * are mapped, and the rest are copied as they are. A parameter's value is written back only when
 * at least one item changed.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.internal.ReportQueryDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

import java.util.Map;

public class ReportQueryDescriptorURLRewriter implements IRepositoryItemURLRewriter<ReportQueryDescriptor> {

    @Override
    public void rewriteItemOnSave(IJPIMappingService mappingService, ReportQueryDescriptor item) throws TeamRepositoryException {
        rewrite(mappingService, item, true);
    }

    @Override
    public void rewriteItemOnFetch(IJPIMappingService mappingService, ReportQueryDescriptor item) throws TeamRepositoryException {
        rewrite(mappingService, item, false);
    }

    private void rewrite(IJPIMappingService mappingService, ReportQueryDescriptor item, boolean toJPI) throws TeamRepositoryException {
        for (Map.Entry<String, String> entry : item.getParameters().entrySet()) {
            String paramValue = entry.getValue();
            // String.split drops trailing empty items, so "a,b," yields two items. If the value is
            // rewritten, the trailing comma is lost.
            String[] values = paramValue.split(","); //$NON-NLS-1$
            StringBuilder updatedValue = new StringBuilder();
            boolean first = true;
            boolean update = false;
            String newParam;
            for (String oldParam : values) {
                newParam = null;
                boolean quoted = false;
                if (oldParam.length() > 1 && oldParam.startsWith("'") && oldParam.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
                    oldParam = oldParam.substring(1, oldParam.length() - 1);
                    quoted = true;
                }
                // The prefix check is case-sensitive and also matches https.
                if (oldParam.startsWith("http")) { //$NON-NLS-1$
                    if (toJPI) {
                        newParam = mappingService.urlToJpi(oldParam);
                    } else {
                        newParam = mappingService.jpiToUrl(oldParam);
                    }
                    if (!newParam.equals(oldParam)) {
                        update = true;
                    }
                } else {
                    newParam = oldParam;
                }
                // Commas go only between items, never before the first, even when the first is empty.
                if (!first) {
                    updatedValue.append(',');
                }
                first = false;
                if (quoted) {
                    updatedValue.append('\'' + newParam + '\'');
                } else {
                    updatedValue.append(newParam);
                }
            }
            // When no item changed, the value is left as it was, including any trailing commas
            // dropped by split.
            if (update) {
                item.getParameters().put(entry.getKey(), updatedValue.toString());
            }
        }
    }

}
