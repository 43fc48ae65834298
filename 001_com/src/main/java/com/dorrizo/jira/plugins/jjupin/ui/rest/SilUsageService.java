/*
 * REST endpoints behind the usage view of the SIL program tree. includedUsage checks that the
 * named tree exists, is a SIL tree and contains the path. It then starts a CommonAsyncRunner task
 * that refreshes the included-usage provider and collects the usages of that file, and it returns
 * only the task id. The client polls includedUsageHBT with that id until the result is ready, and
 * the usage set is then turned into descriptors. setShowUnused toggles a display flag on the
 * shared silprog tree.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest;

import com.google.common.collect.ImmutableMap;
import com.dorrizo.jira.commons.threading.CommonAsyncRunner;
import com.dorrizo.jira.commons.threading.JiraCallable;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.response.SilProgramUsageDescriptorFactory;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ActionResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.GetSilFileUsageResponse;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.DualStateSilFileTree;
import com.dorrizo.jira.plugins.jjupin.usage.JJupinIncludedUsageProvider;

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

@Path("/usage")
@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
@Produces({ MediaType.APPLICATION_JSON })
public class SilUsageService
{
	public static final Log LOG = LogFactory.getLog( SilUsageService.class );

	// Supplied through the constructor and used by every background task this service submits.
	private JJupinIncludedUsageProvider includedUsageProvider;

	public SilUsageService( JJupinIncludedUsageProvider includedUsageProvider )
	{
		this.includedUsageProvider = includedUsageProvider;
	}

	// Changes the one silprog tree held by TreeManager, so it affects every later request that
	// reads that tree; the cast requires that tree to be a DualStateSilFileTree.
	@POST
	@Path("/showUnused")
	public Response setShowUnused( @FormParam( "showUnused" ) boolean showUnused )
	{
		( (DualStateSilFileTree)TreeManager.getTree( "silprog" ) ).setShowUnused( showUnused );

		return Response.ok().build();
	}

	@POST
	@Path("/includedUsageHBT")
	public Response includedUsageHbt( @FormParam( "id" ) Integer id )
	{
		// While no result exists for the id, the reply is just the id, so the client keeps
		// polling.
		if ( ! CommonAsyncRunner.hasTaskResult( id ) )
		{
			if ( LOG.isDebugEnabled() )
				LOG.debug( String.format( "Scanning for included usages (task %s) is not done yet", id ) );

			return Response.ok( ImmutableMap.of( "id", id )).build();
		}
		else
		{
			if ( LOG.isDebugEnabled() )
				LOG.debug( String.format( "Returning included usages for task %s", id ) );

			Set< Usage > includedUsages = CommonAsyncRunner.getGenericTaskResult( id );
			SilProgramUsageDescriptorFactory factory = SilProgramUsageDescriptorFactory.getInstance();

			return Response.ok( new GetSilFileUsageResponse( factory.getSilProgramUsageDescriptors( includedUsages ) ) ).build();
		}
	}

	@POST
	@Path("/includedUsage")
	public Response includedUsage( @FormParam( "tree" ) String tree, @FormParam( "path" ) String path )
	{
		FileTree ft = TreeManager.getTree( tree );

		// Lookup errors are returned as an ActionResponse with HTTP status 200, so the client must
		// read the body to see them.
		if ( ft == null )
		{
			String msg = String.format( "No such tree >>%s<<", tree );
			LOG.error(msg);

			return Response.ok( new ActionResponse( msg ) ).build();
		}

		// Usage lookup works only on SIL trees, so other tree types are refused with their own
		// message.
		if ( ! ( ft instanceof SilFileTree ) )
		{
			String msg = String.format( "No such SIL tree >>%s<<", tree );
			LOG.error(msg);
			return Response.ok( new ActionResponse( msg ) ).build();
		}

		SilFileTree sft = (SilFileTree)ft;

		// fd is final because the background task below reads its file after this method has
		// returned.
		final FileDescriptor fd = sft.getTree( path );
		if ( fd == null )
		{
			String msg = String.format( "No such path >>%s<<", path );
			LOG.error(msg);
			return Response.ok( new ActionResponse( msg ) ).build();
		}

		int id = CommonAsyncRunner.runTask( new JiraCallable< Set< Usage > >()
		{
			@Override
			protected Set< Usage > createResult() throws Exception
			{
				// The provider is refreshed inside the task, so the rescan runs off the request
				// thread before the usages are read.
				includedUsageProvider.refresh();

				return includedUsageProvider.getUsage( fd.getFile() );
			}
		});

		if ( LOG.isDebugEnabled() )
			LOG.debug( String.format( "Submitted search for included usages of file %s as task %s", fd.getFile().getAbsolutePath(), id ) );

		return Response.ok( ImmutableMap.of( "id", Integer.valueOf( id ) ) ).build();
	}
}
