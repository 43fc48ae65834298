/*
 * Stores a mapping from a custom field id to an adapter key in the cfmapping.properties file under
 * the Kepler home directory, through a form-encoded POST. save refuses null ids and fields already
 * known to the descriptor registry. It then gets the file from getPropsFile, which creates the
 * file if it is absent, loads every existing entry, sets the one key and writes the whole set
 * back. Failures come back as an ErrorResponse body with HTTP status 200, so callers must read the
 * body rather than the status to detect an error.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ErrorResponse;
import com.dorrizo.sil.lang.SILException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/cfd")
public class CFDescriptorRestService
{
	private static final Log LOG = LogFactory.getLog( CFDescriptorRestService.class );

	@POST
	@Path("/save")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({ MediaType.APPLICATION_JSON })
	public Response save( @FormParam("cfid") String cfid, @FormParam("adapterKey") String adapterKey )
	{
		// A null id is refused before the registry or the file is touched.
		if ( cfid == null )
		{
			String msg = String.format( "Cannot save configuation for null custom field key." );
			LOG.error(msg);
			return Response.ok( new ErrorResponse( msg ) ).build();
		}

		Properties props = new Properties();
		Reader reader = null;
		Writer writer = null;

		// Fields known to the registry keep their own configuration; only unregistered ids may be
		// mapped through this endpoint.
		if ( CustomFieldDescriptorRegistry.isRegisteredCustomField( cfid ) )
		{
			String msg = String.format( "Cannot override configuation for registered custom field >>%s<<.", cfid );
			LOG.error(msg);
			return Response.ok( new ErrorResponse( msg ) ).build();
		}

		try
		{
			File f = getPropsFile();

			// The existing mappings are loaded first because Properties.store below rewrites the
			// file from scratch; without this load, every other field's entry would be lost on
			// save.
			reader = new BufferedReader( new FileReader( f ) );
			props.load( reader );

			if ( adapterKey == null )
			{
				String msg = String.format( "Cannot save null adapter key for custom field >>%s<<.", cfid );
				LOG.error(msg);
				return Response.ok( new ErrorResponse( msg ) ).build();
			}

			// An existing entry for the same id is replaced, not duplicated.
			props.setProperty( cfid, adapterKey );

			writer = new BufferedWriter( new FileWriter( f ) );;

			props.store( writer, null );
		}
		catch( FileNotFoundException e )
		{
			// Reached when the file cannot be opened for reading or writing, even though
			// getPropsFile has just checked or created it.
			String msg = String.format( "The file >>%s<< still does not exist in the Kepler folder", "cfmapping.properties" );
			LOG.error(msg);
			return Response.ok( new ErrorResponse( msg ) ).build();
		}
		catch( IOException e )
		{
			LOG.error( e );
			return Response.ok( new ErrorResponse( e.getMessage() ) ).build();
		}
		finally
		{
			// Both streams are closed on every path out of the try, including the early returns;
			// either may still be null here.
			FileUtils.close( reader );
			FileUtils.close( writer );
		}

		return Response.ok().build();
	}

	/**
	 * Returns the mapping file, creating an empty one on first use; throws SILException when the
	 * name is taken by a directory or the file cannot be created.
	 */
	private File getPropsFile()
	{
		File dir = JiraEnvUtils.getKeplerHomeDirectory();

		File f = new File( dir, "cfmapping.properties" );

		if ( f.exists() && f.isDirectory() )
		{
			String msg = String.format( "A directory named >>%s<< already exists in the Kepler folder.", "cfmapping.properties" );
			LOG.error(msg);
			throw new SILException( msg );
		}

		if ( ! f.exists() )
		{
			String msg = String.format( "The file >>%s<< does not exist in the Kepler folder. It will be created", "cfmapping.properties" );
			LOG.info(msg);

			try
			{
				f.createNewFile();
			}
			catch( IOException e )
			{
				msg = String.format( "Could not create the >>%s<< file. Aborting.", "cfmapping.properties" );
				LOG.error(msg);
				throw new SILException( msg );
			}
		}

		return f;
	}
}
