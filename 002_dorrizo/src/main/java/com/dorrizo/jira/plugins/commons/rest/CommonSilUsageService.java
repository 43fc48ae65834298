package com.dorrizo.jira.plugins.commons.rest;

import com.dorrizo.jira.commons.usage.UsageService;
import com.dorrizo.jira.commons.usage.response.SilProgramUsageDescriptorFactory;
import com.dorrizo.jira.plugins.commons.rest.io.responses.GetSilFileUsageResponse;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST service returning the usage of SIL scripts.
 *
 */

@Path("/usage")
@Consumes( { MediaType.APPLICATION_FORM_URLENCODED })
@Produces( { MediaType.APPLICATION_JSON })
public class CommonSilUsageService {

    private UsageService usageService;

    /**
     * constructor.
     */
    public CommonSilUsageService(UsageService usageService){
        this.usageService = usageService;
    }

    /**
     * Returns the usage of SIL scripts
     *
     * @param tree file tree unique ID
     * @param path path in the tree
     * @return a {@link Response}
     */
    @POST
    @Path("/getUsageOld")
    public Response usage(@FormParam("tree") String tree, @FormParam("path") String path) {
        return Response.ok(new GetSilFileUsageResponse(tree, path)).build();
    }

    /**
     * Returns the usage of a SIL script, after refreshing the usage data
     *
     * @param path path of the SIL file
     * @return a {@link Response}
     */
    @POST
    @Path("/getUsage")
    public Response usageV2(@FormParam("path") String path) {
        usageService.refresh();
        return Response.ok(new GetSilFileUsageResponse(
                SilProgramUsageDescriptorFactory.getInstance().getSilProgramUsageDescriptors(usageService.getUsage(
                        new File(path))))).build();
    }
}
