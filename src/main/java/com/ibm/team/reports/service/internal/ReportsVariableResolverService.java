/*
 * Turns report variable placeholders such as "{Current Project Area}", "{My Team Areas}",
 * "{Current Contributor}" and "{Current Iteration}" into lists of concrete strings for the given
 * project area and the authenticated contributor. resolveVariable tests each placeholder against
 * bits in flags in a fixed order, and the first match returns. Some bits choose display names or
 * user ids, while others choose UUID values. Lookups go through the item, query and process
 * services obtained by the private helpers, and anything unmatched yields null.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.reports.service.IVariableResolverService;
import com.ibm.team.reports.service.internal.util.Util;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportsVariableResolverService extends AbstractService implements IVariableResolverService {

    public ReportsVariableResolverService() {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.reports.service.IVariableResolverService#resolveVariable(com.ibm.team.process.common.IProjectArea, int, java.lang.String)
     */
    @Override
    public List<String> resolveVariable(IProjectArea projectArea, int flags, String value) throws TeamRepositoryException {

    	// Special case to resolve {Null UUID} variable
    	if (value.equals("{Null UUID}")) { //$NON-NLS-1$
    		// "{Null UUID}" is tested before any flag bit, so it resolves to this literal whatever
    		// flags holds.
    		return Collections.singletonList("_0000000000000000000000"); //$NON-NLS-1$
    	}

    	// If we have a builtin type and we map to the same variable, then replace it with
        // the context value.
		if (((flags & 0x80) != 0 || (flags & 0x200000) != 0) &&
				value.equals("{Current Project Area}")) { //$NON-NLS-1$
			// Because this test runs first, flags 0x200000 combined with 0x4000 returns the area's
			// name, not its UUID.
			return Collections.singletonList(projectArea.getName());
		}

		if ((flags & 0x4000) != 0 &&
				value.equals("{Current Project Area}")) { //$NON-NLS-1$
	
			// The UUID is read straight from the handle's item id, with no fetch.
			return Collections.singletonList(projectArea.getItemId().getUuidValue());
		}

        if (((flags & 0x80) != 0 || (flags & 0x200000) != 0) &&
                value.equals("{My Project Areas}")) { //$NON-NLS-1$

            List<IProjectAreaHandle> projectAreas = Util.getMyProjectAreas(getQueryService());
            List<String> my = new ArrayList<String>(projectAreas.size());
            for ( IProjectAreaHandle projectAreaHandle : projectAreas ) {
            	try {
					// Each handle is fetched with only the name property; an area whose item is
					// gone throws ItemNotFoundException and is dropped, so the list can be shorter
					// than the handle list.
					my.add(((IProjectArea) getItemService().fetchItem(projectAreaHandle, new String[] {"name"})).getName()); //$NON-NLS-1$
				} catch (ItemNotFoundException e) {
					// Skip project areas that can no longer be found.
				}
            }
            return my;
        }

        if ((flags & 0x4000) != 0 &&
                value.equals("{My Project Areas}")) { //$NON-NLS-1$

            List<IProjectAreaHandle> projectAreas = Util.getMyProjectAreas(getQueryService());
            List<String> my = new ArrayList<String>(projectAreas.size());
            for ( IProjectAreaHandle projectAreaHandle : projectAreas ) {
                // Here UUIDs come from the handles without fetching, so areas whose items are gone
                // are not filtered out as in the name branch.
                my.add(projectAreaHandle.getItemId().getUuidValue());
            }
            return my;
        }

		// The authenticated contributor is read once here and shared by every remaining branch.
		final IContributorHandle currentContributor = getAuthenticatedContributor();
		if (((flags & 0x100) != 0 || (flags & 0x200000) != 0) &&
				value.equals("{My Team Areas}")) { //$NON-NLS-1$

			List<ITeamAreaHandle> teamAreas = Util.getTeamAreas(getQueryService(), projectArea, currentContributor);
			List<String> my = new ArrayList<String>(teamAreas.size());
			for ( ITeamAreaHandle teamArea : teamAreas ) {
				my.add(Util.getTeamAreaName(getItemService(), teamArea, flags));
			}
			// If the contributor is a direct member of the project area, "{Null}" is appended
			// after the team names; break keeps it to a single entry even if the member list
			// repeats the contributor.
			for ( IContributorHandle contributor :projectArea.getMembers() ) {
				if ( contributor.sameItemId(currentContributor)) {
					my.add("{Null}"); //$NON-NLS-1$
					break;
				}
			}
			return my;
		}

		if ((flags & 0x8000) != 0 &&
				value.equals("{My Team Areas}")) { //$NON-NLS-1$
	
			List<ITeamAreaHandle> teamAreas = Util.getTeamAreas(getQueryService(), projectArea, currentContributor);
			List<String> my = new ArrayList<String>(teamAreas.size());
			for ( ITeamAreaHandle teamArea : teamAreas ) {
				my.add(teamArea.getItemId().getUuidValue());
			}
			for ( IContributorHandle contributor :projectArea.getMembers() ) {
				if ( contributor.sameItemId(currentContributor)) {
					// This is the same membership marker as above, in the literal that "{Null
					// UUID}" resolves to, so a UUID list stays uniform.
					my.add("_0000000000000000000000"); //$NON-NLS-1$
					break;
				}
			}
			return my;
		}

		if (((flags & 0x200) != 0 || (flags & 0x200000) != 0) && 
				value.equals("{Current Contributor}")) { //$NON-NLS-1$
			// Only the name property is fetched; the 0x400 branch fetches the user id instead, and
			// the 0x10000 branch needs no fetch at all.
			IContributor contributor = (IContributor)getItemService().fetchItem(currentContributor, new String[] {IContributor.NAME_PROPERTY});
			return Collections.singletonList(contributor.getName());
		}

		if ((flags & 0x400) != 0 && 
				value.equals("{Current Contributor}")) { //$NON-NLS-1$
			IContributor contributor = (IContributor)getItemService().fetchItem(currentContributor, new String[] {IContributor.USERID_PROPERTY});
			return Collections.singletonList(contributor.getUserId());
		}
		
		if ((flags & 0x10000) != 0 && 
			value.equals("{Current Contributor}")) { //$NON-NLS-1$
			return Collections.singletonList(currentContributor.getItemId().getUuidValue());
		}

		if (((flags & 0x800) != 0 || (flags & 0x200000) != 0) && 
				value.equals("{Current Iteration}")) { //$NON-NLS-1$
			// The matched bit is passed instead of the whole flags, so Util sees one mode; for
			// example flags 0x1800 hits this branch first and passes 0x800.
			return Util.getCurrentIterations(getProcessService(), getItemService(), projectArea, 0x800);
		}
		
		if ((flags & 0x1000) != 0 && 
				value.equals("{Current Iteration}")) { //$NON-NLS-1$
			return Util.getCurrentIterations(getProcessService(), getItemService(), projectArea, 0x1000);
		}

		if ((flags & 0x20000) != 0 &&
				value.equals("{Current Iteration}")) { //$NON-NLS-1$
			return Util.getCurrentIterations(getProcessService(), getItemService(), projectArea, 0x20000);

		}
		
		// Null means the placeholder is unknown or no bit matched, while the "My" branches can
		// still return an empty list when the contributor has no areas.
		return null;
    }

	private final IRepositoryItemService getItemService() {
	    // The item service comes from the global TeamServiceRegistry, whereas the query and
	    // process services go through AbstractService.getService.
	    return (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
	}
	
	private final IServerQueryService getQueryService() {
	    return (IServerQueryService) getService(IServerQueryService.class);
	}
	
	private IProcessServerService getProcessService() {
	    return (IProcessServerService) getService(IProcessServerService.class);
	}
}
