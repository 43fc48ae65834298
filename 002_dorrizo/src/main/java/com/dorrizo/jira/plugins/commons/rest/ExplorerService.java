package com.dorrizo.jira.plugins.commons.rest;

import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeException;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ActionResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.FilteredTreeDescriptorResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.GetFileResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.GetSilFileResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.SubTreeDescriptorResponse;
import com.dorrizo.jira.plugins.commons.rest.io.responses.TreeDescriptorResponse;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for the file explorer UI.
 *
 */

@Path("/admin")
@Consumes( { MediaType.APPLICATION_FORM_URLENCODED })
@Produces( { MediaType.APPLICATION_JSON })
public class ExplorerService {

    /**
     * logger
     */
    static private final Log LOG = LogFactory.getLog(ExplorerService.class);

    /**
     * constructor
     */
    public ExplorerService(){}

    /**
     * Returns the tree description with all sub-trees to one extra level
     *
     * @param tree unique ID of the file tree
     * @param path path in the tree
     * @return a {@link Response}
     */
    @POST
    @Path("/gettree")
    public Response getTree(@FormParam("tree") String tree, @FormParam("path") String path) {
        return Response.ok(new TreeDescriptorResponse(tree, path)).build();
    }

    /**
     * Returns the tree description with all sub-trees to one extra level
     *
     * @param tree unique ID of the file tree
     * @param path path in the tree
     * @return a {@link Response}
     */
    @GET
    @Path("/getdirtree")
    public Response getDirTree(@QueryParam("tree") String tree, @QueryParam("path") String path) {
        return Response.ok(new TreeDescriptorResponse(tree, path)).build();
    }

    /**
     * Returns the content of a text file
     *
     * @param tree unique ID of the file tree
     * @param path path in the tree
     * @return a {@link Response}
     */
    @POST
    @Path("/getfile")
    public Response getFile(@FormParam("tree") String tree, @FormParam("path") String path) {
        return Response.ok(new GetFileResponse(tree, path)).build();
    }

    /**
     * Returns the content of a SIL script file
     *
     * @param tree unique ID of the SIL file tree
     * @param path path in the tree
     * @return a {@link Response}
     */
    @POST
    @Path("/getsilfile")
    @Deprecated
    public Response getSilFile(@FormParam("tree") String tree, @FormParam("path") String path) {
        return Response.ok(new GetSilFileResponse(tree, path)).build();
    }

    /**
     * Saves a file's body
     *
     * @param tree unique ID of the file tree
     * @param path path in the tree
     * @param text file's body
     * @param timestamp save timestamp (in milliseconds)
     * @return a {@link Response}
     */
    @POST
    @Path("/savefile")
    public Response saveFile(@FormParam("tree") String tree, @FormParam("path") String path,
            @FormParam("text") String text, @FormParam("timestamp") long timestamp) {

        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }

        try {
            SavableResponse resp = isSavable(ft, path, (text != null ? text.length() : 0));
            if (resp.isSavable) {
                ft.saveFile(path, text, timestamp);
            }
            if(resp.message != null){
                return Response.ok(new ActionResponse(resp.message)).build();
            }
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * used by {@link #isSavable(FileTree, String, long)}
     */
    private class SavableResponse {
        boolean isSavable;
        String message;

        SavableResponse(boolean b, String s){ isSavable = b; message = s; }
    }

    /**
     * Checks if a file can be saved.
     *
     * @param tree the file tree
     * @param path file path
     * @param len the length of the body to save
     * @return an object encapsulating the result
     */
    private SavableResponse isSavable(FileTree tree, String path, long len){
        FileDescriptor fd = tree.getTree(path);
        if(fd == null){
            return new SavableResponse(false, String.format("No such path >>%s<<", path));
        }
        File f = fd.getFile();
        File dir = f.getParentFile();
        if(!dir.exists()){
            return new SavableResponse(false, String.format("Directory '%s' does not exist.",  dir.getAbsolutePath()));
        }
        if(!dir.canWrite()){
            return new SavableResponse(false, String.format("Directory '%s' is not writable.", dir.getAbsolutePath()));
        }
        long remaining = f.getFreeSpace() - len;
        if(remaining < 0){
            return new SavableResponse(false, "Out of free space?! NOT saved. You should make some space before trying to save it");
        }
        if(remaining < 100*1024){
            return new SavableResponse(true, "You are running out of free space !");
        }

        return new SavableResponse(true, null);
    }

    /**
     * Makes directories.
     *
     * @param tree the file tree
     * @param path file path
     * @return a {@link Response}
     */
    @POST
    @Path("/mkdir")
    public Response makeDirs(@FormParam("tree") String tree, @FormParam("path") String path) {
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        try {
            ft.makeDirs(path);
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Makes a file.
     *
     * @param tree the file tree
     * @param path file path
     * @param text the content of the new file
     * @return a {@link Response}
     */
    @POST
    @Path("/mkfile")
    public Response makeFile(@FormParam("tree") String tree, @FormParam("path") String path, @FormParam("text") String text) {
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        try {
            ft.makeFile(path, text);
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Renames a resource.
     *
     * @param tree the file tree
     * @param path file path
     * @param newName new name
     * @return a {@link Response}
     */
    @POST
    @Path("/rename")
    public Response rename(@FormParam("tree") String tree, @FormParam("path") String path, @FormParam("newName") String newName) {
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        try {
            ft.rename(path, newName);
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Deletes a resource.
     *
     * @param tree the file tree
     * @param path file path
     * @return a {@link Response}
     */
    @POST
    @Path("/delete")
    public Response delete(@FormParam("tree") String tree, @FormParam("path") String path) {
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        try {
            ft.delete(path);
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Cleans up a SIL file tree.
     *
     * @param tree the file tree
     * @return a {@link Response}
     */
    @POST
    @Path("/cleanup")
    public Response delete(@FormParam("tree") String tree) {
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        if(!(ft instanceof SilFileTree)){
            String msg = String.format("No such SIL tree >>%s<<", tree);
            return Response.ok(new ActionResponse(msg)).build();
        }
        SilFileTree sft = (SilFileTree) ft;
        try {
            sft.doCleanUp();
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Refreshes a file tree.
     *
     * @param tree the file tree
     * @return a {@link Response}
     */
    @POST
    @Path("/refresh")
    public Response refresh(@FormParam("tree") String tree) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Refreshing tree %s", tree));
        }
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            String msg = String.format("No such tree >>%s<<", tree);
            LOG.error(msg);
            return Response.ok(new ActionResponse(msg)).build();
        }
        try {
            ft.refresh();
        } catch (TreeException e) {
            return Response.ok(new ActionResponse(e.getMessage())).build();
        }
        // a new empty one
        return Response.ok(new ActionResponse()).build();
    }

    /**
     * Searches for files, after a name pattern, below a path specified in a given tree
     *
     * @param tree the file tree
     * @param path file path
     * @param name file name
     * @return a {@link Response}
     */
    @POST
    @Path("/search")
    public Response search(@FormParam("tree") String tree, @FormParam("path") String path, @FormParam("name") String name) {
        return Response.ok(new FilteredTreeDescriptorResponse(tree, path, name)).build();
    }

    /**
     * Returns the description of a sub-tree
     *
     * @param tree unique ID of the file tree
     * @param name name of the sub-tree
     * @return a {@link Response}
     */
    @POST
    @Path("/getsubtree")
    public Response getSubtree(@FormParam("tree") String tree, @FormParam("name") String name) {
        return Response.ok(new SubTreeDescriptorResponse(tree, name)).build();
    }
}
