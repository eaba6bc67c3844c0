package com.ibm.team.reports.service.internal.util;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class Util
{
	public static final int SMALL_STRING_BYTES = 250;
	
	/**
	 * Same logger category as Constants.LOG.
	 */
	public static Log getLog()
	{
		return LogFactory.getLog( "com.ibm.team.reports" );
	}

	public static void ensureDirectoryExists( File directory )
		throws TeamRepositoryException
	{
		// An existing path passes only if it is a readable, writable directory. Otherwise it fails
		// with the same message as a failed creation.
		if ( directory.exists() )
		{
			if
			(
				directory.isDirectory() &&
				directory.canRead() &&
				directory.canWrite()
			)
			{
				return;
			}
			else { throw new TeamRepositoryException( Messages.getString( "Util.0" ) ); } //$NON-NLS-1$
		}

		// mkdirs also creates missing parents. Only a newly created directory is marked for
		// deletion at JVM exit, and it is removed then only if empty.
		if ( !directory.mkdirs() ) { throw new TeamRepositoryException( Messages.getString( "Util.0" ) ); } //$NON-NLS-1$
		else { directory.deleteOnExit(); }
	}

	/**
	 * Returns the descriptive name of the given team area. The descriptive name
	 * is either the area's simple name or a path-like "fully qualified" name of
	 * the team area.
	 * 
	 * @param itemService - repository access is going to be done through this parameter
	 * @param teamAreaHandle - the team area to get name from
	 * @param flags - set bit 0x40 if fully qualified name is desired
	 * @return - the name of the given team area
	 * @throws TeamRepositoryException 
	 */
	public static String getTeamAreaName
	(
		IRepositoryItemService itemService,
		ITeamAreaHandle teamAreaHandle,
		int flags
	)
		throws TeamRepositoryException
	{
		// Only name and projectArea are fetched, which is enough for the simple-name case.
		ITeamArea teamArea = (ITeamArea)itemService.fetchItem( teamAreaHandle, new String[] { "name", "projectArea" } ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Only bit 0x40 is tested; other bits are ignored here.
		if ( (flags & 0x40) == 0 ) return teamArea.getName();
		else
		{
			IProjectArea projectArea = (IProjectArea)itemService.fetchItem
				(
					teamArea.getProjectArea(), 
					new String[] { ProcessCommon.getPropertyName( IProjectArea.class, "teamAreaHierarchy") } //$NON-NLS-1$
				);
			ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();

			LinkedList<String> names = new LinkedList<String>();

			// Walks from the team area up to its root. Adding each name at the front makes the
			// result read root first.
			for ( IItemHandle handle = teamArea; handle != null; handle = teamAreaHierarchy.getParent( (ITeamAreaHandle) handle ) )
			{
				ITeamArea t = (ITeamArea)itemService.fetchItem( handle, new String[] { "name" } ); //$NON-NLS-1$
				// Names are trimmed, and every segment is preceded by '/'. For example, Dev under
				// Core under Root gives "/Root/Core/Dev".
				names.addFirst( t.getName().trim() );
			}

			StringBuffer qualifiedName = new StringBuffer();
			for ( String name : names )
			{
				qualifiedName.append( '/' );
				qualifiedName.append( name );
			}
			return qualifiedName.toString();
		}
	}
	
	/**
	 * Returns zero or more current iteration identifiers for the given project area, according to the input
	 * flags: 0x800 for iteration names, 0x1000 for iteration ids, 0x20000 for iteration item id values.
	 * 
	 * @param processService
	 * @param itemService
	 * @param projectArea
	 * @param flags - must contain one of the iteration flags, otherwise an IllegalArgumentException is thrown
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static List<String> getCurrentIterations
	(
		IProcessServerService processService, 
		IRepositoryItemService itemService,
		IProjectArea projectArea,
		int flags
	)
		throws TeamRepositoryException
	{
		List<String> currentIterations = new ArrayList<String>();
		List<IDevelopmentLine> developmentLines = findDevelopmentLines (itemService, projectArea);

		for ( IDevelopmentLine developmentLine : developmentLines )
		{
			if ( developmentLine == null || developmentLine.isArchived() ) { continue; }
			
			IIteration[] currentIterationsPerDevelopmentLine = processService.getCurrentIterations( developmentLine );

			if ( currentIterationsPerDevelopmentLine != null && currentIterationsPerDevelopmentLine.length != 0 )
			{
				// Take the last iteration that is not archived and has a deliverable.
				for ( int i = currentIterationsPerDevelopmentLine.length; i > 0; i-- )
				{
					// Scans from the end so the last qualifying iteration wins. At most one entry
					// is added per development line.
					IIteration iteration = currentIterationsPerDevelopmentLine[ i - 1 ];
			
					// Flags are checked only once a qualifying iteration is reached. If none
					// qualify, no IllegalArgumentException is raised.
					if ( iteration == null || iteration.isArchived() || !iteration.hasDeliverable() ) { continue; }
					String name = iteration.getName(), id = iteration.getId(), itemId = iteration.getItemId().getUuidValue();

					// Precedence is 0x800, then 0x1000, then 0x20000. Name and id each fall back
					// to the other when null or empty.
					if ( (flags & 0x800) != 0 )
					{
						currentIterations.add( name != null && name.length() != 0 ? name : id );
						break;
					}
					else if ( (flags & 0x1000) != 0 )
					{
						currentIterations.add( id != null && id.length() != 0 ? id : name );
						break;
					}
					else if ( (flags & 0x20000) != 0 )
					{
						currentIterations.add( itemId );
						break;
					}
					else
					{ throw new IllegalArgumentException(); }
				}
			}
		}
		
		// Order follows the development lines returned by findDevelopmentLines.
		return currentIterations;
	}

    /**
     * Returns the project areas found by an unfiltered project area query.
     * 
     * @param queryService
     * @return
     * @throws TeamRepositoryException
     */
    public static List<IProjectAreaHandle> getMyProjectAreas( IServerQueryService queryService )
    	throws TeamRepositoryException
	{
		List<IProjectAreaHandle> projectAreas = new LinkedList<IProjectAreaHandle>();
		BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// The query has no filter, so every project area the query service returns is included.
		IItemQuery query = 
			IItemQuery.FACTORY.newInstance
			(
				projectAreaModel
			);
		// Empty parameters because the query declares no arguments.
		ResultIterator i = new ResultIterator( queryService, query, new Object[] {} );
		try
		{
			while ( i.hasNext() )
			{
				projectAreas.add( (IProjectAreaHandle) i.next() );
			}

			return projectAreas;
		}
		finally
		{
			i.close();
		}
	}

	/**
	 * Returns the team areas of which the given contributor is a member in the given project area.
	 * 
	 * @param queryService
	 * @param projectArea
	 * @param contributor
	 * @return
	 * @throws TeamRepositoryException
	 */
    public static List<ITeamAreaHandle> getTeamAreas
    (
		IServerQueryService queryService,
		IProjectAreaHandle projectArea,
		IContributorHandle contributor
	)
		throws TeamRepositoryException
	{
		List<ITeamAreaHandle> teamAreas = new LinkedList<ITeamAreaHandle>();

		// A null contributor returns an empty list without running a query.
		if ( contributor != null )
		{
			BaseTeamAreaQueryModel.TeamAreaQueryModel teamAreaModel = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance( teamAreaModel );
			// Two UUID arguments, bound in array order below: project area id first, contributor
			// id second.
			IPredicate predicate = teamAreaModel.projectArea().itemId()._eq( query.newUUIDArg() )._and
				(
					teamAreaModel.contributors().itemId()._eq( query.newUUIDArg() )
				);
			query.filter( predicate );

			ResultIterator i = new ResultIterator( queryService, query, new Object[] { projectArea.getItemId(), contributor.getItemId() }  );
			try
			{
				while ( i.hasNext() )
				{
					teamAreas.add( (ITeamAreaHandle) i.next() );
				}
			}
			finally
			{
				i.close();
			}
		}

		return teamAreas;
	}

    /**
     * Extract the file extension from the given uri/path.
     * @param path
     * @return the file extension
     */
	public static String extractFileExtension( String path )
	{
		// split takes a regex, hence the escaped dot, and trailing empty strings are dropped.
		// "a.b.rptdesign" gives "rptdesign", "report" gives "report", and "file." gives "file". A
		// path of only dots splits to an empty array and throws.
		String segments[] = path.split("\\.");
		if (segments==null || segments.length==0)
			throw new IllegalArgumentException();
		return segments[segments.length-1];
	}
	
	/**
	 * Validate the url, setting it to be null if it is invalid.
	 * @param url
	 * @return the input URL, or <code>null</code> if it is invalid
	 */
	public static URL validate(URL url)
	{
    	// A URL counts as valid if it can be opened. The stream is closed right away without being
    	// read.
    	if (url==null)
    	{
    		return (null);
    	}
		InputStream in = null;
		try
		{
    		in = url.openStream();
    	}
    	catch (IOException e)
    	{
    		// Any IOException on opening turns the result into null.
    		url=null;
    	}
    	finally
    	{
    		if (in!=null)
    		{
    			try
    			{
    				in.close();
    			}
    			catch (IOException e)
    			{
    			}
    		}
    	}
    	return (url);
	}

	/**
	 * Return the given list if it has no null elements, otherwise a copy of it without any null elements.
	 * 
	 * @returns a list without any null elements
	 */
	public static <T> List<T> removeNulls( List<T> toFilter )
	{
		boolean hasNulls = false;
		// The first pass stops at the first null, so when there are none the caller's own list is
		// returned without a copy.
		for ( Iterator<T> iter = toFilter.iterator(); iter.hasNext() && !hasNulls;)
		{
			T next = iter.next();
			if ( next == null )
			{
				hasNulls = true;
			}
		}

		// no nulls included, no need for filtering
		if ( !hasNulls ) { return toFilter; }
		
		// Otherwise a new ArrayList is returned, and the input list is left unchanged.
		ArrayList<T> result = new ArrayList<T>();

		for ( T next : toFilter )
		{
			if ( next != null ) { result.add( next ); }
		}

		return result;
	}
	
	/**
	 * @returns <code>true</code> iff the given array contains the given value
	 */
	public static <T> boolean contains( T[] array, T value )
	{
		// equals is called on value, so null elements in the array are tolerated. A null value
		// matches only null elements.
		if ( value != null )
		{
			for ( T t : array )
			{
				if ( value.equals( t ) ) { return true; }
			}

			return false;
		}
		else
		{
			for ( T t : array )
			{
				if ( t == null ) { return true; }
			}

			return false;
		}
	}
	
	/**
	 * Joins a collection of string elements to a single <code>String</code> separated by some separator
	 * 
	 * @param strings the string elements to join
	 * @param separator the separator string
	 * @return the joined string
	 */
	public static String join(Collection<String> strings, String separator)
	{
		StringBuffer buffer = new StringBuffer();
		for (Iterator<String> iterator = strings.iterator(); iterator.hasNext();)
		{
			buffer.append(iterator.next());
			// The separator goes only between elements: [a, b, c] with "," gives "a,b,c". An empty
			// collection gives "".
			buffer.append(iterator.hasNext() ? separator : ""); //$NON-NLS-1$
		}
    	return buffer.toString();
	}

    private static List<IDevelopmentLine> findDevelopmentLines
    (
    	IRepositoryItemService itemService, 
    	IProjectArea projectArea
    ) 
    	throws TeamRepositoryException 
    {
        List<IDevelopmentLine> lines = new ArrayList<IDevelopmentLine>();

        IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
        
		// With no development lines, no fetch is made and an empty list is returned.
		if ( developmentLineHandles == null || developmentLineHandles.length <= 0 ) { return lines; }
        
		IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				itemService, developmentLineHandles, null );
		while ( i.hasNext() )
		{
			IDevelopmentLine developmentLine = (IDevelopmentLine) i.next();
			lines.add( developmentLine );
		}
        
        return lines;
    }
    
    // not to be instantiated
    private Util() {}
}
