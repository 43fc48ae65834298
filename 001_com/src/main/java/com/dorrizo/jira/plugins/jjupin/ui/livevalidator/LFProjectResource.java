/*
 * REST resource, reachable without login, that looks up a project by numeric id and returns its
 * id, key and name as JSON. A project the current user cannot browse is handled exactly like a
 * missing one, so the reply never shows whether such a project exists.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ErrorResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Path("project")
@AnonymousAllowed
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LFProjectResource {

	@GET
	@Path("{projectId}")
	public Response getProject(@PathParam("projectId") String projectId) {
		// The -1 sentinel skips the lookup and falls through to the error reply below.
		long id = StringUtils.longValue(projectId, -1);
		Project project = null;
		if (id != -1) {
			project = JiraManagers.getProjectManager().getProjectObj(id);
			if (project != null && !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, project,
					ComponentAccessor.getJiraAuthenticationContext().getUser())) {
				project = null;
			}
		}
		if(project == null) {
			String errorMsg = String.format("There is no project with id %s", projectId);
			// The error still goes out with HTTP 200, so clients must inspect the body for an
			// ErrorResponse rather than rely on the status code.
			return Response.ok(new ErrorResponse(errorMsg)).build();
		}
		// The id echoed back is the raw path string, not the parsed number.
		ProjectBean projBean = new ProjectBean(projectId,project.getKey(), project.getName());
		return Response.ok(projBean).build();
	}

	/**
	 * Inner bean that holds the three values returned on success.
	 */
	@XmlRootElement 
	public class ProjectBean {
		@XmlElement
		public String id;
		
		@XmlElement
		public String key;

		@XmlElement
		public String name;
		
		public ProjectBean(String id, String key,String name) {
			super();
			this.id = id;
			this.key = key;
			this.name = name;
		}
		
		
	}
}
