/*
 * Returns the registry aliases of several custom fields at once, as a JSON map from each field id
 * to its list of aliases, for the workflow viewer.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest;

import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;

import java.util.ArrayList;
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

@Path("/wfviewer")
@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
@Produces({ MediaType.APPLICATION_JSON })
public class WFViewerRestService
{
	private static final Log LOG = LogFactory.getLog( WFViewerRestService.class );

	@Path("/getAliases")
	@POST
	public Response getAliases( @FormParam( "cfIds" ) Set< String > cfIds )
	{
		if ( LOG.isDebugEnabled() )
		{
			String msg = String.format( "Getting aliases for the following CFs : %s", cfIds );
			LOG.debug( msg );
		}

		// The registry builds the whole map in one call; the debug logging around this call only
		// records its input and output.
		Map< String, ArrayList< String > > map = CustomFieldDescriptorRegistry.getAliases( cfIds );

		if ( LOG.isDebugEnabled() )
		{
			String msg = String.format( "Aliases for CFs : %s", map );
			LOG.debug( msg );
		}
		return Response.ok( map ).build();
	}
}
