/*
 * Serves JSON REST endpoints under /lfc for creating, reading, editing and deleting live-fields
 * configurations and for linking them to projects and project categories. Every handler goes
 * through the LiveFieldsAccessor singleton and wraps its result in a descriptor or in a map built
 * with EasyMap. Problems the code checks for come back as HTTP 200 with an "error" or "warning"
 * key instead of an error status, so clients must read the body. The check endpoints only inspect
 * existing links, and the associate and remove endpoints write links without repeating those
 * checks.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator.config;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.project.ProjectCategory;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jfree.util.Log;

@Path("/lfc")
@Produces({MediaType.APPLICATION_JSON})
public class LiveFieldConfigRestService {

    @Path("/config")
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getConfig(@QueryParam("id") final long id) {
        // A missing id yields an "error" entry rather than a not-found status.
        LiveFieldsConfiguration config = LiveFieldsAccessor.getInstance().getConfiguration(id);
        if (config == null) {
            String msg = String.format("Cannot retrieve configuration with id %d", id);
            return Response.ok(EasyMap.build("error", msg)).build();
        }

        return Response.ok(new LiveFieldConfigDescriptor(config)).build();
    }

    @Path("/addconfig")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response addConfig(final @FormParam("name") String name,
                              final @FormParam("description") String desc,
                              final @FormParam("silPath") String silPath) {
        // The configuration is built without an id; the descriptor is made from the object
        // createConfiguration returns, not from this input.
        LiveFieldsConfiguration config = new LiveFieldsConfiguration(name, desc, silPath);
        LiveFieldsConfiguration newConfig = LiveFieldsAccessor.getInstance().createConfiguration(config);
        return Response.ok(new LiveFieldConfigDescriptor(newConfig)).build();
    }

    @Path("/editconfig")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response updateConfig(final @FormParam("id") long id,
                                 final @FormParam("name") String name,
                                 final @FormParam("description") String desc,
                                 final @FormParam("silPath") String silPath) {
        // The response echoes the submitted values; it is not re-read after the update.
        LiveFieldsConfiguration config = new LiveFieldsConfiguration(id, name, desc, silPath);
        LiveFieldsAccessor.getInstance().updateConfiguration(config);
        return Response.ok(new LiveFieldConfigDescriptor(config)).build();
    }

    @Path("/deleteconfig")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response deleteConfig(final @FormParam("id") long configId) {
        // Projects reached through categories are merged with directly linked ones in a set, so a
        // project linked both ways counts once; e.g. categories give {A,B} and direct links [B,C],
        // giving 3 projects and a refusal.
        Set<String> projects = LiveFieldsAccessor.getInstance().getProjectsFromCategories(configId);
        List<String> prjs = LiveFieldsAccessor.getInstance().getProjects(configId);
        if (prjs != null) {
            projects.addAll(prjs);
        }
        // Deletion happens only when no project uses the configuration by either route.
        if ((projects != null) && (!projects.isEmpty())) {
            String msg = String.format("Cannot delete configuration. It is being used in %d project(s).", projects.size());
            return Response.ok(EasyMap.build("error", msg)).build();
        }
        LiveFieldsAccessor.getInstance().deleteConfiguration(configId);
        return Response.ok().build();
    }

    @Path("/associateProject")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response associateProject(final @FormParam("configid") long configId,
                                     final @FormParam("project") String projectKey) {
        // No conflict check is done here; checkProjectAssociation reports conflicts separately.
        LiveFieldsConfiguration lfconfig = LiveFieldsAccessor.getInstance().getConfiguration(configId);
        LiveFieldsAccessor.getInstance().assignProjectConfiguration(projectKey, lfconfig);
        return Response.ok().build();
    }

    @Path("/associateCategory")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response associateProjectCategory(final @FormParam("configid") long configId,
                                             final @FormParam("category") long category) {
        LiveFieldsConfiguration lfconfig = LiveFieldsAccessor.getInstance().getConfiguration(configId);
        LiveFieldsAccessor.getInstance().assignProjectCategoryConfiguration(category, lfconfig);
        return Response.ok().build();
    }

    @Path("/checkProjectAssociation")
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public Response checkProjectAssociation(@QueryParam("configid") final long configId,
                                            @QueryParam("project") final String projectKey) {
        // A null or empty project key is rejected before any lookup.
        if ((projectKey == null) || (projectKey.isEmpty())) {
            return Response.ok(EasyMap.build("error", "You must choose a valid project.")).build();
        }
        final LiveFieldsAccessor accessor = LiveFieldsAccessor.getInstance();
        // A direct project link is checked first; category links are looked at only when the
        // project has none.
        LiveFieldsConfiguration lfconfig = accessor.getProjectConfiguration(projectKey);
        if (lfconfig != null) {
            // Same configuration already linked gives an error; a different one is returned so the
            // client can show what would be replaced.
            if (lfconfig.getId() == configId) {
                String msg = String.format("Configuration '%s' is already directly associated to project '%s'",
                        lfconfig.getName(), projectKey);
                return Response.ok(EasyMap.build("error", msg)).build();
            } else {
                return Response.ok(EasyMap.build("config", new LiveFieldConfigDescriptor(lfconfig))).build();
            }
        }
        // No direct configuration and no category means nothing can conflict.
        final ProjectCategory category = accessor.getCategoryForProject(projectKey);
        if (category == null) {
            // no config and no category, we're good
            return Response.ok(EasyMap.build("data", true)).build();
        }
        // now check the category
        lfconfig = accessor.getCategoryConfiguration(category.getId());
        // Same checks as for the direct link, but the different-configuration reply also names the
        // category it comes through.
        if (lfconfig != null) {
            if (lfconfig.getId() == configId) {
                String msg = String.format("Configuration '%s' is already associated to project '%s' by project category '%s'",
                        lfconfig.getName(),
                        projectKey,
                        category.getName());
                return Response.ok(EasyMap.build("error", msg)).build();
            } else {
                return Response.ok(EasyMap.build("config",
                        new LiveFieldConfigDescriptor(lfconfig),
                        "category",
                        category.getName()))
                        .build();
            }
        }

        // The category exists but carries no configuration, so the project is free.
        return Response.ok(EasyMap.build("data", true)).build();// we're good
    }

    @Path("/checkCategoryAssociation")
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public Response checkCategoryAssociation(@QueryParam("configid") final long configId,
                                             @QueryParam("category") final long category) {
        // -1 stands for no category chosen.
        if (category == -1) {
            return Response.ok(EasyMap.build("error", "You must choose a valid project category.")).build();
        }
        // The category is fetched only for its name in the messages below.
        ProjectCategory cat = JiraManagers.getProjectManager().getProjectCategoryObject(category);
        LiveFieldsConfiguration lfconfig = LiveFieldsAccessor.getInstance().getCategoryConfiguration(category);
        if (lfconfig == null) {
            // there's no category config, but we will have to make sure that there are no configs for projects
            // that are assigned to this category directly
            Map<Long, List<String>> projectConfigs = LiveFieldsAccessor.getInstance().getProjectsConfigsForCategory(category, configId);
            // The message counts the map's keys as configurations, not projects; e.g. keys 5 and 7
            // produce "other 2 configuration(s)". Only the key set is sent to the client.
            if ((projectConfigs != null) && (!projectConfigs.isEmpty())) {
                String msg = String.format("There are projects from category '%s' directly associated to other %d configuration(s).\n" +
                        "Do you want to proceed and change the associations?",
                        cat.getName(),
                        projectConfigs.size());
                return Response.ok(EasyMap.build("warning",
                        msg,
                        "projectConfigs", projectConfigs.keySet())).build();
            }
            // No category configuration and no conflicting direct project links.
            return Response.ok(EasyMap.build("data", true)).build(); // we're good
        }

        // Re-linking the category to the configuration it already has is an error, not a warning.
        if (lfconfig.getId() == configId) {
            String msg = String.format("Configuration '%s' is already associated to project category '%s'",
                    lfconfig.getName(),
                    cat.getName());
            return Response.ok(EasyMap.build("error", msg)).build();
        }

        // A different configuration already owns the category; its id is returned so the client
        // can confirm the replacement.
        String msg = String.format("Project category '%s' is already associated to configuration '%s'.\n" +
                "Do you want to proceed and change the association?",
                cat.getName(),
                lfconfig.getName());
        return Response.ok(EasyMap.build("warning", msg, "config", lfconfig.getId())).build();
    }

    @Path("/getProjects")
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getProjects(@QueryParam("configid") final long configId) {
        // The accessor's list is returned as the body without conversion.
        List<String> projects = LiveFieldsAccessor.getInstance().getProjects(configId);
        return Response.ok(projects).build();
    }

    @Path("/getCategories")
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getProjectCategories(@QueryParam("configid") final long configId) {
        List<ProjectCategory> categories = LiveFieldsAccessor.getInstance().getProjectCategories(configId);
        List<ProjectCategoryDescriptor> ret = new ArrayList<ProjectCategoryDescriptor>();
        // Categories become descriptors for JSON output; with none, an empty list is returned
        // rather than null.
        if ((categories != null) && (!categories.isEmpty())) {
            Log.debug(String.format("Retrieved %d project categories for lf configuration with id %d",
                    categories.size(),
                    configId));
            for (ProjectCategory cat : categories) {
                ret.add(new ProjectCategoryDescriptor(cat));
            }
        }
        return Response.ok(ret).build();
    }

    @Path("/removeProject")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response unassignProject(final @FormParam("project") String projectKey) {
        // Unlinking passes a null configuration to the same call used for linking.
        LiveFieldsAccessor.getInstance().assignProjectConfiguration(projectKey, null);
        return Response.ok().build();
    }

    @Path("/removeCategory")
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response unassignProjectCategory(final @FormParam("category") long category) {
        // Like removeProject, unlinking a category assigns a null configuration.
        LiveFieldsAccessor.getInstance().assignProjectCategoryConfiguration(category, null);
        return Response.ok().build();
    }
}
