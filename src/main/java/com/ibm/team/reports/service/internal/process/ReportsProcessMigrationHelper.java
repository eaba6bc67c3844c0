/*
 * Removes and renames entries in a process specification XML's reports list, but only for a few
 * exported process versions. It parses the XML into a specification model and walks from the
 * project-area initialization operation to the reports set-up followup and its reports element.
 * Each change is recorded as a Replacement over character offsets taken from the parsed model. The
 * changes are then applied to the raw XML string by the inherited processReplacements, so the rest
 * of the text keeps its layout. If a version or element doesn't match, the XML is returned
 * unchanged.
 */
package com.ibm.team.reports.service.internal.process;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.specification.InitializationElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.service.migration.AbstractProcessMigrationHelper;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * Plugs into the process migration framework through migrateSpecification; the two static helpers
 * supply the fixed id lists it works from.
 */
public class ReportsProcessMigrationHelper extends AbstractProcessMigrationHelper {

    /**
     * A report whose id attribute equals one of these is deleted as a whole element; a report with
     * no id never matches, since equals(null) is false.
     */
    private static String[] getReportIdsToRemove() {
        // Ids of reports to remove from the reports initializer
        return new String[] {
                "build.CodeCoverage", //$NON-NLS-1$
                "build.MicroCodeCoverage", //$NON-NLS-1$
                "build.MicroStaticAnalysis" //$NON-NLS-1$
        };
    }

    /**
     * Each pair is {oldId, newId}; oldId is inserted into a regular expression. The array is
     * empty, so the rename loop runs zero times.
     */
    private static String[][] getReportIdsToRename(String exportedVersion) {
        // Pairs of old and new report ids to rename in the reports initializer
        return new String[][] {
        };
    }

    @Override
    public String migrateSpecification(String xml, String uuid)
            throws TeamRepositoryException {
        String version = getExportedVersion("com.ibm.team.process");
        // Only these four exported versions start a migration; any other value, null included,
        // returns xml as given, because the constant is the receiver of equals.
        if ("6".equals(version) || //$NON-NLS-1$
                "9".equals(version) || //$NON-NLS-1$
                "10".equals(version) || //$NON-NLS-1$
                "11".equals(version)) { //$NON-NLS-1$
            xml = migrateReportsInitializer(xml, version);
        }

        return xml;
    }

    @SuppressWarnings("unchecked")
    private String migrateReportsInitializer(String specXml, String exportedVersion)
            throws TeamRepositoryException {
        // The model is parsed from the same string that is later edited, so its element offsets
        // index straight into specXml.
        ProcessSpecificationModel specModel = createSpecificationModel(specXml);
        ProjectConfigurationElement projectConfig = specModel.getProjectConfiguration();
        if (projectConfig != null) {
            InitializationElement initEl = projectConfig.getInitialization();
            if (initEl != null) {
                OperationBehaviorConfiguration[] operations = initEl.getOperations();
                for(int i = 0; i < operations.length; i++) {
                    OperationBehaviorConfiguration op = operations[i];
                    // Only the operation with this id is searched; other operations are passed
                    // over.
                    if (op.getId().equals("com.ibm.team.process.server.initializeProjectArea")) { //$NON-NLS-1$
                        List<AbstractElement> opChildren = op.getChildElements();
                        // only the first followup-actions element and its first matching followup are migrated
                        for (AbstractElement opChild : opChildren) {
                            if (opChild.getName().equals("followup-actions")) { //$NON-NLS-1$
                                List<AbstractElement> followups = opChild.getChildElements();
                                for (AbstractElement followup : followups) {
                                    // The constant is compared first, so a followup without an id
                                    // attribute is skipped instead of throwing.
                                    if ("com.ibm.team.reports.service.setUpProject".equals(followup.getAttribute("id"))) { //$NON-NLS-1$ //$NON-NLS-2$
                                        List<AbstractElement> followupChildren = followup.getChildElements();
                                        for (AbstractElement fChild : followupChildren) {
                                            if ("reports".equals(fChild.getName())) { //$NON-NLS-1$
                                                // Collects every edit for this reports element,
                                                // ordered as Replacement defines, and hands them to
                                                // processReplacements together.
                                                SortedSet<AbstractProcessMigrationHelper.Replacement> replacements = new TreeSet<AbstractProcessMigrationHelper.Replacement>();
                                                List<AbstractElement> reports = fChild.getChildElements();
                                                String[] removeReportIds = getReportIdsToRemove();
                                                for (AbstractElement report : reports) {
                                                    if ("report".equals(report.getName())) { //$NON-NLS-1$
                                                        String reportId = report.getAttribute("id"); //$NON-NLS-1$
                                                        for (int j = 0; j < removeReportIds.length; j++) {
                                                            String removeReportId = removeReportIds[j];
                                                            if (removeReportId.equals(reportId)) {
                                                                // Empty text over the element's start-to-end span
                                                                // removes the report element entirely.
                                                                Replacement replacement =
                                                                        new Replacement(report.getStartOffset(), report.getEndOffset(), "");
                                                                replacements.add(replacement);
                                                            }
                                                        }
                                                    }
                                                }

                                                String[][] renameReportIds = getReportIdsToRename(exportedVersion);
                                                for (int j = 0; j < renameReportIds.length; j++) {
                                                    String[] reportIdsPair = renameReportIds[j];
                                                    // NLS.bind fills {0} with the old id, so for old id
                                                    // X the pattern is id\s*=\s*"(X)"; group 1 holds
                                                    // only the value, so the attribute name, spacing and
                                                    // quotes stay as they are.
                                                    Pattern pattern = Pattern.compile(NLS.bind("id\\s*=\\s*\"({0})\"", reportIdsPair[0]), Pattern.MULTILINE);
                                                    Matcher matcher = pattern.matcher(specXml);
                                                    // The region limits matching to the reports
                                                    // element's span, so ids with the same value
                                                    // elsewhere in the spec are left alone.
                                                    matcher.region(fChild.getStartOffset(), fChild.getEndOffset());
                                                    while (matcher.find()) {
                                                        int start = matcher.start(1);
                                                        int end = matcher.end(1);
                                                        Replacement replacement = new Replacement(start, end, reportIdsPair[1]);
                                                        replacements.add(replacement);
                                                    }
                                                }
                                                // Both removals and renames are applied to the
                                                // string in this single call.
                                                specXml = processReplacements(specXml, replacements);
                                            }
                                        }
                                        // Only the first set-up followup is handled; the outer
                                        // loop still goes on to check the remaining operations.
                                        break;
                                    }
                                }
                                break;
                            }
                        }

                    }
                }
            }
        }

        // Holds the edited text, or the input unchanged when no reports element was found.
        return specXml;
    }

}
