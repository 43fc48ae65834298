/*
 * REST endpoints that report where a custom field is used: its registry aliases, the screens and
 * projects it belongs to, and the SIL scripts that reference it. The first report is answered in
 * the request itself. The script scan instead goes to AsyncJJupinRunner through initLoadScripts,
 * which returns only a task id; the client then polls loadScriptsResults with that id. The scan
 * starts from the files known to the silprog tree and follows include statements, so scripts
 * reached only through an include are searched as well.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.project.Project;
import com.google.common.collect.ImmutableMap;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.threading.JiraCallable;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.util.SILConstructExtractor;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.commons.rest.io.responses.TreeDescriptorResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.TreeLevelDescriptor;
import com.dorrizo.jira.plugins.jjupin.threading.AsyncJJupinRunner;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses.CFUsageResponse;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.sources.SILFileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/cfusage")
@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
@Produces({ MediaType.APPLICATION_JSON })
public class CFUsageRestService
{
	// Tells the client how to read the projects map: ALL means the field applies to every project
	// and the map stays empty, NONE means no projects, and LIST means the map holds each
	// associated project by key.
	public enum ProjectsType
	{
		ALL( "ALL" ),
		NONE( "NONE" ),
		LIST( "LIST" );

		private String projectsType;

		private ProjectsType( String projectsType ) { this.projectsType = projectsType; }

		public String getProjectsType()
		{
			return projectsType;
		}
	}
	
	private static final Log LOG = LogFactory.getLog( CFUsageRestService.class );

	@POST
	@Path("/searchCfUsage")
	public Response showCustomFieldUsage( @FormParam("cfId") String cfId )
	{
		if ( LOG.isDebugEnabled() )
			LOG.debug( String.format( "Searching for included usages of custom field %s ", cfId ) );

		CustomField cf = JiraManagers.getCustomFieldManager().getCustomFieldObject( cfId );
		List< String > aliases = CustomFieldDescriptorRegistry.getAliases( cfId );
		Map< Long, String > screens = getScreens( cfId );
		// One-element array used as an out parameter, because getProjects returns the map and must
		// also report which ProjectsType applies.
		ProjectsType[] projectsType = { null };
		Map< String, String > projects = getProjects( cfId, projectsType );

		CFUsageResponse cfUsageResp = new CFUsageResponse( cfId, cf.getName(), aliases, screens, projects, projectsType[ 0 ] );

		if ( LOG.isDebugEnabled() )
			LOG.debug( String.format( "Returning custom field usages for cf id %s: %s", cfId, cfUsageResp ) );

		return Response.ok( cfUsageResp ).build();
	}

	@POST
	@Path("/initLoadScripts")
	public Response submitSILScriptsTask( @FormParam("cfId") final String cfId )
	{
		//generate task ID immediately for the front end
		int id = AsyncJJupinRunner.runTask( new JiraCallable< TreeDescriptorResponse >()
				{
					@Override
					protected TreeDescriptorResponse createResult() throws Exception
					{
						CustomField cf = JiraManagers.getCustomFieldManager().getCustomFieldObject( cfId );
						// The scan uses the id of the resolved field object rather than the raw
						// request value.
						List< String > scripts = getSILScripts( cf.getId() );
						List< TreeLevelDescriptor > fileDescriptors = new ArrayList< TreeLevelDescriptor >();

						for ( String script : scripts )
						{
							File f = new File( script );

							fileDescriptors.add( new TreeLevelDescriptor( f ) );
						}

						TreeDescriptorResponse resp = new TreeDescriptorResponse();
						resp.files = fileDescriptors.toArray( new TreeLevelDescriptor[ fileDescriptors.size() ] );

						return resp;
					}
				}
		);

		return Response.ok( ImmutableMap.of( "id", Integer.valueOf( id ) ) ).build();
	}

	@POST
	@Path("/loadScriptsResults")
	public Response getSILScriptsTask( @FormParam( "id" ) Integer taskId )
	{
		// While no result exists for the id, the reply just echoes it so the client keeps polling;
		// once the task is done, the TreeDescriptorResponse it built is returned.
		if ( ! AsyncJJupinRunner.hasTaskResult( taskId ) )
		{
			if ( LOG.isDebugEnabled() )
				LOG.debug( String.format( "Scanning for custom field usages in SIL scripts (task %s) is not done yet", taskId ) );

			return Response.ok( ImmutableMap.of( "id", taskId ) ).build();
		}
		else
		{
			if ( LOG.isDebugEnabled() )
				LOG.debug( String.format( "Returning custom field usages in SIL scripts for task %s", taskId ) );

			return Response.ok( AsyncJJupinRunner.getGenericTaskResult( taskId ) ).build();
		}
	}

	private List< String > getSILScripts( String cfId )
	{
		List< String > ret = new ArrayList<String>();

		SilFileTree silFileTree = (SilFileTree)TreeManager.getTree( "silprog" );

		// The tree is refreshed first, so getAllSils reflects its state at the time of the scan.
		silFileTree.refresh();

		Map< File, Set<Usage> > allSils = silFileTree.getAllSils();
		List< File > usedSils = new ArrayList< File >();

		// Files whose usage set is null are left out; each remaining tree file enters the work
		// list once.
		for ( Map.Entry< File, Set< Usage > > entry : allSils.entrySet() )
		{
			if ( entry.getValue() != null && ! usedSils.contains( entry.getKey() ) )
				usedSils.add( entry.getKey() );
		}

		// An index loop is required here: buildSILUsages appends included files to usedSils during
		// the loop, which would make a for-each throw ConcurrentModificationException. The size is
		// re-read on each pass, so newly queued files are scanned too. The contains check keeps
		// any file from being queued twice, which ends include cycles.
		for ( int i = 0; i < usedSils.size(); i++ )
		{
			File file = usedSils.get( i );

			// A file that cannot be read or parsed is logged and skipped, so the rest of the scan
			// still completes.
			try	{ buildSILUsages( file, usedSils, ret, cfId ); }
			catch( Throwable t ) { LOG.error( String.format( "Could not extract CFs / imports from file %s", file.getPath() ), t ); }
		}

		return ret;
	}

	// Maps each screen id to its name; a screen on which the field appears in several tabs yields
	// a single entry, in the order of the tab collection.
	private Map< Long, String > getScreens( String cfId )
	{
		Map< Long, String > ret = new LinkedHashMap< Long, String >();
		FieldScreenManager fsManager = JiraManagers.getFieldScreenManager();
		Collection< FieldScreenTab > tabs = fsManager.getFieldScreenTabs( cfId );

		if ( tabs != null && tabs.size() > 0 )
		{
			for ( FieldScreenTab fst : tabs )
			{
				FieldScreen fs = fst.getFieldScreen();

				if ( fs != null )
					ret.put( fs.getId(), fs.getName() );
			}
		}

		return ret;
	}

	private Map< String, String > getProjects( String cfId, ProjectsType[] prjType )
	{
		Map< String, String > ret = new LinkedHashMap< String, String >();
		// This is the default result when the field is neither global nor tied to any project.
		prjType[ 0 ] = ProjectsType.NONE;

		CustomFieldManager cfManager = JiraManagers.getCustomFieldManager();
		CustomField cf = cfManager.getCustomFieldObject( cfId );

		if ( cf.isAllProjects() )
		{
			prjType[ 0 ] = ProjectsType.ALL;

			return ret;
		}

		List< Project > projects = cf.getAssociatedProjectObjects();

		if ( projects != null && projects.size() > 0 )
		{
			prjType[ 0 ] = ProjectsType.LIST;

			for ( Project p : projects )
			{
				ret.put( p.getKey(), p.getName() );
			}
		}

		return ret;
	}

	// Adds silFile's path to ret if the file references the field, and appends to silFiles each
	// include that resolves and is not already listed. When prepareExtract fails, nothing is
	// added.
	private void buildSILUsages( File silFile, List< File > silFiles, List< String > ret, String cfId )
	{
		SILConstructExtractor extractor = new SILConstructExtractor( new SILFileSource( silFile, SilConfigurationProvider.getCharset() ) );

		if ( extractor.prepareExtract() )
		{
			if ( extractor.extractCustomFieldUsage( cfId ) )
				ret.add( silFile.getPath() );

			Collection< String > inclFilesPaths = extractor.extractSILFiles();

			if ( inclFilesPaths != null )
			{
				for ( String inclFilePath : inclFilesPaths )
				{
					File inclFile = resolveFile( inclFilePath );

					if ( inclFile != null && ! silFiles.contains( inclFile ) )
					{
						silFiles.add( inclFile );

						LOG.info( String.format( "Found included file (%s), added into the list to search", inclFilePath ) );
					}
				}
			}
		}
	}

	// Resolves an include as given, then relative to the SIL home; for example "lib/util.sil", if
	// not found relative to the working directory, is tried as <SIL home>/lib/util.sil. Returns
	// null when the trimmed path is null or neither candidate is an existing regular file.
	private File resolveFile( String includeFile )
	{
		includeFile = StringUtils.trim( includeFile );

		if ( includeFile == null )
			return null;

		File f = new File( includeFile );

		if ( f.exists() && f.isFile() )
			return f;

		f = new File( JiraEnvUtils.getActualSilHome(), includeFile );

		if ( f.exists() && f.isFile() )
			return f;

		return null;
	}
}
