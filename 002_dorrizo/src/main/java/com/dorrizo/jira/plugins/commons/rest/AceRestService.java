/*
 * Serves REST endpoints under /ace for the script editor: a list of autocomplete keywords, plus
 * reading and writing the current user's editor settings. Keywords come from the SIL interpreter's
 * routines, the standard issue variables and the static SIL types with their struct fields.
 * Settings live in the user's extended preferences. EDITOR_SETTINGS turns each setting name the
 * client sends into a preference key, plus a default string used when nothing is stored. Every
 * endpoint answers with status 200: lookups return null for an unknown key or missing preferences,
 * and the setter returns true or false.
 */
package com.dorrizo.jira.plugins.commons.rest;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.core.util.map.EasyMap;
import com.dorrizo.jira.commons.ivm.IssueSILInterpreter;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to retrieve the list of Autocomplete keywords for ACE editor and to read and store the editor settings
 */
@Path("/ace")
public class AceRestService {

    private static final Log LOG = LogFactory.getLog(AceRestService.class);

    /**
     * Editor Settings supported: setting name to {preference key, default value}
     */
    public static final Map<String, String[]> EDITOR_SETTINGS;

    static {
        // Each setting name maps to a two-element array: index 0 is the preference key, and index
        // 1 is the default returned when the user has stored nothing. Defaults are strings, even
        // for numbers and booleans, because preferences are read with getString and written with
        // setString.
        EDITOR_SETTINGS = new HashMap<String, String[]>();
        EDITOR_SETTINGS.put("animatedScroll", new String[]{"dorrizo.editor.settings.AnimatedScroll", "true"});
        EDITOR_SETTINGS.put("dragDelay", new String[]{"dorrizo.editor.settings.DragDelay", "200"});
        EDITOR_SETTINGS.put("fadeFoldWidgets", new String[]{"dorrizo.editor.settings.FadeFoldWidgets", "false"});
        EDITOR_SETTINGS.put("showFoldWidgets", new String[]{"dorrizo.editor.settings.ShowFoldWidgets", "true"});
        EDITOR_SETTINGS.put("highlightActiveLine", new String[]{"dorrizo.editor.settings.HighlightActiveLine", "true"});
        EDITOR_SETTINGS.put("highlightGutterLine", new String[]{"dorrizo.editor.settings.HighlightGutterLine", "true"});
        EDITOR_SETTINGS.put("highlightSelectedWord", new String[]{"dorrizo.editor.settings.HighlightSelectedWord", "true"});
        EDITOR_SETTINGS.put("hScrollBarAlwaysVisible", new String[]{"dorrizo.editor.settings.ScrollBarHAlwaysVisible", "false"});
        EDITOR_SETTINGS.put("theme", new String[]{"dorrizo.editor.settings.Theme", "eclipse"});
        EDITOR_SETTINGS.put("showGutter", new String[]{"dorrizo.editor.settings.ShowGutter", "true"});
        EDITOR_SETTINGS.put("showInvisibles", new String[]{"dorrizo.editor.settings.ShowInvisibles", "false"});
        EDITOR_SETTINGS.put("showPrintMargin", new String[]{"dorrizo.editor.settings.ShowPrintMargin", "true"});
        EDITOR_SETTINGS.put("useSoftTabs", new String[]{"dorrizo.editor.settings.UseSoftTabs", "true"});
        EDITOR_SETTINGS.put("useWrapMode", new String[]{"dorrizo.editor.settings.UseWrapMode", "false"});
        EDITOR_SETTINGS.put("wrapLimit", new String[]{"dorrizo.editor.settings.WrapLimit", "80"});
        EDITOR_SETTINGS.put("tabSize", new String[]{"dorrizo.editor.settings.TabSize", "4"});
    }


    /**
     * Builds the keyword list in three passes, in this order: routines in the map's iteration
     * order, then standard variables, then types followed by their fields.
     */
    @Path("/keywords")
    @Produces("application/json")
    @GET
    public Response getAutocompleteKeywords() {
        List<AutocompleteKeyword> keywords = new ArrayList<AutocompleteKeyword>();

        // Each routine contributes its declaration text, labelled with its return type's name, or
        // with "variable return type" when it has none.
        final Map<String, Routine> map = IssueSILInterpreter.getRoutines();

        for (Map.Entry<String, Routine> me : map.entrySet()) {
            Routine routine = me.getValue();
            final SILType returnType = routine.getReturnType();
            keywords.add(new AutocompleteKeyword(routine.getDeclaration(), returnType != null ? returnType.getName() : "variable return type"));
        }

        for (String variable : IssueUtils.getStandardVariables()) {
            keywords.add(new AutocompleteKeyword(variable, "std variable"));
        }

        for (SILType silType : TypeInst.getAllStaticTypes()) {
            // Only types whose cardinality is 0 are listed. For a struct type with base id T, each
            // field f of a type named S adds the entry f with meta "T : S".
            if (silType.getCardinality() == 0) {
                keywords.add(new AutocompleteKeyword(silType.getBaseTypeId(), "type"));
                if (silType instanceof StructSILType) {
                    StructSILType<?> structType = (StructSILType<?>)silType;
                    for (String field : structType.getFieldNames()) {
                        keywords.add(new AutocompleteKeyword(field, silType.getBaseTypeId() + " : " + structType.getFieldType(field).getName()));
                    }
                }
            }
        }

        // The list is serialized to JSON as objects with name and meta fields.
        return Response.ok(keywords).build();
    }

    @Path("/getEditorSetting")
    @Produces("application/json")
    @POST
    public Response getEditorSetting(@FormParam("key") String key) {
        Preferences pref = JiraManagers.getUserPreferencesManager().getExtendedPreferences(CurrentUserHelper.getLoggedInUser());

        // An unknown key returns 200 with a null body rather than an error, the same answer as for
        // missing preferences.
        final String[] keyVal = EDITOR_SETTINGS.get(key);
        if (keyVal == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No property found for this key >> %s <<", key));
            }
            return Response.ok(null).build();
        }

        if (pref == null) {
            LOG.error(String.format("Cannot retrieve user preferences for user %s", CurrentUserHelper.getLoggedInUser()));
            return Response.ok(null).build();
        }

        // A stored value wins, otherwise the default is used. For example, tabSize with nothing
        // stored yields {"tabSize":"4"}.
        String value = pref.getString(keyVal[0]);
        value = value != null ? value : keyVal[1];

        return Response.ok(EasyMap.build(key, value)).build();
    }

    @Path("/getEditorSettings")
    @Produces("application/json")
    @POST
    public Response getEditorSettings() {
        Preferences pref = JiraManagers.getUserPreferencesManager().getExtendedPreferences(CurrentUserHelper.getLoggedInUser());

        if (pref == null) {
            LOG.error(String.format("Cannot retrieve user preferences for user %s", CurrentUserHelper.getLoggedInUser()));
            return Response.ok(null).build();
        }

        Map<String, String> map = new HashMap<String, String>();

        // Builds one map from every setting to its stored or default value. A user with nothing
        // stored gets, for example, wrapLimit "80" and theme "eclipse".
        for (String key : EDITOR_SETTINGS.keySet()) {
            final String[] keyVal = EDITOR_SETTINGS.get(key);
            // One malformed entry aborts the whole response with a null body, instead of skipping
            // just that setting.
            if (keyVal == null || keyVal.length != 2) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No property found for this key >> %s <<", key));
                }
                return Response.ok(null).build();
            }
            String value = pref.getString(keyVal[0]);
            value = value != null ? value : keyVal[1];
            map.put(key, value);
        }

        return Response.ok(map).build();
    }

    @Path("/setEditorSetting")
    @Produces("application/json")
    @POST
    public Response setEditorSetting(@FormParam("key") String key,
                                     @FormParam("value") String value) {

        Preferences preferences = JiraManagers.getUserPreferencesManager().getExtendedPreferences(CurrentUserHelper.getLoggedInUser());

        final String[] keyVal = EDITOR_SETTINGS.get(key);
        // Checks run in order: key, then value, then preferences. The first failure logs an error
        // and answers false.
        if (keyVal == null || keyVal.length != 2) {
            LOG.error(String.format("No property found for this key >> %s <<", key));
            return Response.ok(false).build();
        }

        if (value == null) {
            LOG.error("New value cannot be null");
            return Response.ok(false).build();
        }

        if (preferences == null) {
            LOG.error(String.format("Cannot retrieve user preferences for user %s", CurrentUserHelper.getLoggedInUser()));
            return Response.ok(false).build();
        }

        try {
            // The value is stored as given, without being checked against the setting's kind, so
            // any non-null string is accepted.
            preferences.setString(keyVal[0], value);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Settings updated for key >> %s <<, new value is >> %s <<", key, value));
            }
        } catch (AtlassianCoreException e) {
            LOG.error(String.format("Failed to set editor settings, key >> %s <<, value >> %s <<", key, value), e);
            return Response.ok(false).build();
        }

        return Response.ok(true).build();
    }
}
