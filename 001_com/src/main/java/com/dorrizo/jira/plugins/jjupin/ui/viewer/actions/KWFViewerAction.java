package com.dorrizo.jira.plugins.jjupin.ui.viewer.actions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.WorkflowDescriptorFormatBean;
import com.atlassian.jira.web.bean.WorkflowDescriptorInfo;
import com.atlassian.jira.workflow.JiraDraftWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.PluginAccessor;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.commons.admin.UserIsAdministratorCondition;
import com.dorrizo.jira.plugins.jjupin.ui.viewer.CVPFormatter;
import com.dorrizo.jira.plugins.jjupin.ui.viewer.OperationScreen;
import com.dorrizo.jira.plugins.jjupin.ui.viewer.WorkflowDraftPair;
import com.dorrizo.jira.plugins.jjupin.ui.viewer.WorkflowEntry;
import com.dorrizo.sil.lang.SILException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

/**
 * Action that shows the description of workflow transitions to the administrator.<br/>
 * If a Jira project is selected, only the workflows mapped to its issue types are listed,
 * together with the create, edit and view screens configured for the project.
 * Otherwise all workflows, drafts included, are listed.<br/>
 * Each row of the resulting table ({@code WorkflowEntry}) consists of:
 * <ul><li>Status name from which the transition is executed
 * <li>Transition name
 * <li>Status name the transition leads to
 * <li>Jira workflow conditions description added with the transition
 * <li>Jira workflow validators description added with the transition
 * <li>Jira workflow postfunctions description added with the transition
 * <li>Transition screen name and its fields
 * </ul>
 * The screens are grouped per screen operation type
 * {@link com.dorrizo.jira.plugins.jjupin.ui.viewer.OperationScreen}
 * together with the issue type names they apply to.
 */
public class KWFViewerAction extends JiraWebActionSupport {
	 /** The constant <code>serialVersionUID</code> */
	private static final long serialVersionUID = 1L;
	public static final int CREATE_OPERATION_ID = 0;
	public static final int EDIT_OPERATION_ID = 1;
	public static final int VIEW_OPERATION_ID = 2;
	public static final String STATUS_ID = "jira.status.id";
	private static final Log LOG = LogFactory.getLog(KWFViewerAction.class);
	private String workflowId;
        private String projectId;
	private SortedMap<WorkflowDraftPair, Set<String>> workflows;
	private List<WorkflowEntry> wfEntries;
	private String errorMsg;
	/** Counter passed to the formatters as the "counter" argument,
	 * incremented for each generated workflow entry.
	 */
	private int counter = 0;
	private OperationScreen createScreens;
	private OperationScreen editScreens;
	private OperationScreen viewScreens;
	/**
	 * Both are resolved once when the class loads and shared by all instances of the action.
	 */
	private static final WorkflowActionsBean WF_ACTION_BEAN = new WorkflowActionsBean();
	private static final WorkflowManager WF_MANAGER = JiraManagers.getWorkflowManager();
	private final PluginAccessor pluginAccessor;
    private final WorkflowDescriptorFormatBean WF_DESCRIPTOR_FORMAT_BEAN = new 
    		WorkflowDescriptorFormatBean();
    
    public KWFViewerAction(PluginAccessor pluginAccessor) {
    	this.pluginAccessor = pluginAccessor;
    }
    
	/**
	 * Gets the Jira workflows to show in the selection list.
     *
	 * @return Jira workflows mapped to the issue type names they are used for
	 */
	public Map<WorkflowDraftPair,Set<String>> getJiraWorkflows() {
			return workflows;
	}

	/**
	 * Gets the workflow manager for JSP usage.
     *
	 * @return the workflow manager
	 */
	public WorkflowManager getWorkflowManager() {
		return WF_MANAGER;
	}
	
	/**
	 * Gets exactly configured create screens tabs and fields  
	 * with Jira schemes and for Jira projects and issuetypes for JSP usage.
     *
	 * @return create screens tabs and fields according to Jira schemes and issue types
	 */
	public OperationScreen getCreateScreens(){
		return createScreens;
	}
	
	/**
	 * Gets exactly configured edit screens tabs and fields  
	 * with Jira schemes and for Jira projects and issuetypes
	 * for JSP usage.
     *
	 * @return edit screens tabs and fields according to Jira schemes and issue types
	 */
	public OperationScreen getEditScreens(){
		return editScreens;
	}

	/**
	 * Gets exactly configured view screens tabs and fields  
	 * with Jira schemes and for Jira projects and issuetypes for JSP usage.
     *
	 * @return view screens tabs and fields according to Jira schemes and issue types
	 */
	public OperationScreen getViewScreens(){
		return viewScreens;
	}

	/**
	 * Gets all loaded Jira projects to show in the first drop-list.
     *
	 * @return all loaded Jira projects in the system
	 */
	public static List<Project> getJiraProjects() {
		return JiraManagers.getProjectManager().getProjectObjects();
	}

	/**
	 * Sets the id of the Jira workflow to initialize its entry in JSP file.
     *
	 * @param workflowId Jira workflow name
	 */
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	/**
	 * Gets the id of currently selected in drop-down list Jira workflow to initialize its entry in JSP file.
     *
	 * @return id of Jira workflow to initialize its entry in JSP file.
	 */
	public String getWorkflowId() {
		return workflowId;
	}

	/**
	 * Set Jira project id for JSP usage.
	 * Note: the project can be deleted meanwhile.
     *
	 * @param projectId Jira project id
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Gets currently selected Jira project in the page.
     *
	 * @return Jira project id from the page view
	 */
	public String getProjectId() {
		return projectId;
	}
	
	/**
	 * Returns the currently generated error message to show in page.
     *
	 * @return generated error message
	 */
	public String getErrorMessage() {
		return errorMsg;
	}
	
	/** Checks whether currently logged user is admin; otherwise the user is redirected.
     *
	 * @return always an empty string
	 */
        public String checkPermissions() {
            // Sending the redirect does not end this method. The empty string is returned whether
            // or not the user is an administrator.
            if (!new UserIsAdministratorCondition().shouldDisplay(getLoggedInApplicationUser())){
                try {
                    ActionContext.getResponse().sendRedirect(ActionContext.getRequest().getContextPath() + "/secure/KRedirectParameters.jspa");
                } catch (IOException e) {
                    String msg="Error occured while redirecting to Dashboard";
                    LOG.error(msg);
                    throw new SILException(msg, e);
                }
            }
            return "";
        }

	/**
	 * Returns entries of the Jira workflow selected from drop-down list "Jira workflows".
     *
	 * @return entries of the selected Jira workflow
	 */
	public List<WorkflowEntry> getWorkflowEntries() {
		return wfEntries;
	}
	
	/**
	 * Main generation procedure to add entries in the resulting table. It creates an entry
	 * for each initial action and for each action of every workflow step.
     *
	 * @param wfStr - Jira workflow name transferred from the page
	 * @return table entries in the page for the selected Jira workflow.
	 */
	public List<WorkflowEntry> getWorkflow(String wfStr){
		errorMsg="";
		List<WorkflowEntry> ret = new ArrayList<>();
		// A null or empty workflow name yields an empty list and no error message.
		if(null==wfStr||wfStr.equals("")){
			return ret;
		}else{
			JiraWorkflow wf;
			// A name containing the draft marker is looked up as a draft under the name with the
			// marker removed. Any other name is looked up as a published workflow.
			if(wfStr.contains(WorkflowDraftPair.getDraftConstName()))
				wf=WF_MANAGER.getDraftWorkflow(wfStr.replace(WorkflowDraftPair.getDraftConstName(), ""));
			else
				wf = WF_MANAGER.getWorkflow(wfStr);
			// An unknown or deleted workflow returns an empty list and sets a message for the
			// page.
			if(wf==null){
				if(LOG.isDebugEnabled())
					LOG.debug(String.format("No workflow found for %s", wfStr));
				errorMsg=String.format(
						"No workflow `%s` found in the system. It may be deleted.", wfStr);
				return ret;
			}
			ConstantsManager constantsMgr = JiraManagers.getConstantsManager();
			WorkflowDescriptor desc = wf.getDescriptor();
			//Generate Transition name - End state name pair
			for (Object initAction : desc.getInitialActions()) {
					ret.add(generate(initAction, constantsMgr, desc, ""));
			}
			for (Object o : desc.getSteps()) {
				StepDescriptor stepDesc=(StepDescriptor)o;
				// Steps without a known status id get an empty start-status name rather than
				// failing.
				Status statusObject=constantsMgr.getStatusObject((String) stepDesc.getMetaAttributes().get(STATUS_ID));
				String initialStateName=statusObject!=null?statusObject.getName():""; 
				if(LOG.isDebugEnabled())
					LOG.debug(String.format("initStateName=>>%s<<", initialStateName));
				for (Object adObj: stepDesc.getActions()) {
						ret.add(generate(adObj, constantsMgr, desc, initialStateName));
				}
			}
			return ret;
		}
	
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.web.action.JiraWebActionSupport#execute()
	 */
	@Override
	public String execute() throws Exception {
		errorMsg="";
		String projectId=getProjectId();
		String wfId=getWorkflowId();
		if(LOG.isDebugEnabled())
			LOG.debug(String.format("In execute() workflowId=>>%s<<, projectId=>>%s<<", wfId, projectId));
		// The selection list is kept sorted by WorkflowDraftPair's own ordering.
		workflows= new TreeMap<>();
		if(null==projectId||projectId.equals("")){
			//Include draft workflows in the selection list as well
			Collection<JiraWorkflow> wfls=WF_MANAGER.getWorkflowsIncludingDrafts();
			for (JiraWorkflow wf : wfls) {
				boolean isDraft = wf instanceof JiraDraftWorkflow;
				// Without a project the values are null: no issue type names are attached to any
				// workflow.
				workflows.put(new WorkflowDraftPair(wf, isDraft), null);
			}
		}else{
                    // The project id must be a numeric string, or Long.valueOf throws
                    // NumberFormatException.
                    Long projectIdLong=Long.valueOf(projectId);
                    Project prj=JiraManagers.getProjectManager().getProjectObj(projectIdLong);
                    // A missing project only sets the error message. The workflow list stays empty
                    // and no screens are generated.
                    if (prj==null){
                        String errMsg=String.format("Project with id=>>%d<< may be deleted meanwhile", projectIdLong);
                        if(LOG.isDebugEnabled()) {
                            LOG.debug(errMsg);
                        }
                        errorMsg=errMsg;
                    } else{
		
                        Collection<IssueType> issueTypes = 
                                JiraManagers.getIssueTypeSchemeManager().getIssueTypesForProject(prj);
                        //put screen fields results in separate maps
                        Map<Map<String,List<Field>>,List<String>> createScreenFields = new HashMap<>();
                        List<String> createScreensNames = new ArrayList<>();
			Map<Map<String,List<Field>>,List<String>> editScreenFields = new HashMap<>();
			List<String> editScreensNames = new ArrayList<>();
			Map<Map<String,List<Field>>,List<String>> viewScreenFields = new HashMap<>();
			List<String> viewScreensNames = new ArrayList<>();
			Map<Map<String,List<Field>>,List<String>> defaultScreenFields = new HashMap<>();
			List<String> defaultScreensNames = new ArrayList<>();
                        Map<String,Set<String>> checkDefaultMap= new HashMap<>();
                        for(IssueType issueType:issueTypes){
                            JiraWorkflow wf = WF_MANAGER.getWorkflow(projectIdLong,issueType.getId());							
                            WorkflowDraftPair pair=new WorkflowDraftPair(wf, false);						
                            
                            //Collect the screens exactly configured for the issue type
                            //and remember which issue types have such a configuration
                            IssueTypeScreenScheme itss = ComponentAccessor.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(prj);
                            for(IssueTypeScreenSchemeEntity o:itss.getEntities()){
                                Collection<FieldScreenSchemeItem> items=o.getFieldScreenScheme().getFieldScreenSchemeItems();
                                String issTypeIdInSch = o.getIssueTypeId();
                                Set<String> vals= new HashSet<>();
                                // checkDefaultMap keeps, per issue type id, the scheme entity
                                // issue type ids that match that type exactly. The set is
                                // accumulated over all entities. An empty set after this loop
                                // means the type has no exact screen configuration and is handled
                                // by the second loop.
                                if(checkDefaultMap.keySet().contains(issueType.getId()))
                                    vals=checkDefaultMap.get(issueType.getId());  
                                //Whether issue type has exact screen configuration or unconfigured
                                if(issTypeIdInSch!=null&&issTypeIdInSch.equals(issueType.getId()))
                                    vals.add(issTypeIdInSch);
                                checkDefaultMap.put(issueType.getId(), vals);
                                for(FieldScreenSchemeItem item:items){
                                    // Draft markers are stripped on both sides, so selecting a
                                    // draft shows the same screens as its published workflow.
                                    // Screens are collected only for issue types that use the
                                    // selected workflow.
                                    if(wf!=null&&wfId!=null&&getLastPublishedWfName(wfId).equals(getLastPublishedWfName(wf.getName()))
                                            &&issTypeIdInSch!=null&&issTypeIdInSch.equals(issueType.getId())){
                                        // An item without an operation is the scheme's default
                                        // screen. The continue skips the operation comparisons,
                                        // which would fail on the missing operation.
                                        if (item.getIssueOperation()==null){
                                            defaultScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                                    defaultScreenFields);
                                            defaultScreensNames.add(item.getFieldScreen().getName());
                                            continue;
                                        }
                                        // Operation ids 0, 1 and 2 are matched against the create,
                                        // edit and view constants. Items with any other operation
                                        // id are ignored.
                                        if (item.getIssueOperation().getId().longValue()==KWFViewerAction.CREATE_OPERATION_ID){
                                            createScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                                    createScreenFields);
                                            createScreensNames.add(item.getFieldScreen().getName());
                                        }else 
                                        if (item.getIssueOperation().getId().longValue()==KWFViewerAction.EDIT_OPERATION_ID){
                                            editScreenFields =generateIssueOperationScreens(item, prj, issueType,
                                                    editScreenFields);
                                            editScreensNames.add(item.getFieldScreen().getName());
                                        }else 
                                        if (item.getIssueOperation().getId().longValue()==KWFViewerAction.VIEW_OPERATION_ID){
                                            viewScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                                    viewScreenFields);
                                            viewScreensNames.add(item.getFieldScreen().getName());
                                        }
                                    }
                                }
                            }
                            // The published pair accumulates the names of every issue type in the
                            // project that uses it.
                            Set<String> types = workflows.get(pair);
                            if (types == null) {
                                types = new HashSet<>();
                            }
                            types.add(issueType.getName());
                            workflows.put(pair,types);
                            JiraWorkflow projectDraft = WF_MANAGER.getDraftWorkflow(wf.getName());
                            if (projectDraft != null) {
                                    // The draft pair is mapped to the same Set instance as its
                                    // published workflow. Names added later for the published
                                    // workflow also appear for the draft.
                                    workflows.put(new WorkflowDraftPair(projectDraft, true),types);
                            }
			}
			
			//Second block assigns the screens of the default scheme entity
			//to the issue types without exact screen configuration
            for(IssueType issueType:issueTypes){
                JiraWorkflow wf = WF_MANAGER.getWorkflow(projectIdLong,issueType.getId());                                                        
                IssueTypeScreenScheme itss = ComponentAccessor.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(prj);
                for(IssueTypeScreenSchemeEntity o:itss.getEntities()){
                    Collection<FieldScreenSchemeItem> items=o.getFieldScreenScheme().getFieldScreenSchemeItems();
                    if(o.getIssueTypeId()!=null)
                        continue;
                    for(FieldScreenSchemeItem item:items){
                        if(wf!=null&&wfId!=null&&getLastPublishedWfName(wfId).equals(getLastPublishedWfName(wf.getName()))){                                                                
                            // Only issue types with no exact entity reach here. For them the items
                            // of the default entity in the scheme are collected.
                            if (checkDefaultMap.get(issueType.getId()).isEmpty()){
                                //Use default(unconfigured) values
                                //and regenerate screens values
                                if (item.getIssueOperation()==null){
                                    defaultScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                            defaultScreenFields);
                                    defaultScreensNames.add(item.getFieldScreen().getName());
                                    continue;
                                }
                                if (item.getIssueOperation().getId().longValue()==KWFViewerAction.CREATE_OPERATION_ID){
                                    createScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                            createScreenFields);
                                    createScreensNames.add(item.getFieldScreen().getName());
                                }else 
                                if (item.getIssueOperation().getId().longValue()==KWFViewerAction.EDIT_OPERATION_ID){
                                    editScreenFields =generateIssueOperationScreens(item, prj, issueType,
                                            editScreenFields);
                                    editScreensNames.add(item.getFieldScreen().getName());
                                }else 
                                if (item.getIssueOperation().getId().longValue()==KWFViewerAction.VIEW_OPERATION_ID){
                                    viewScreenFields = generateIssueOperationScreens(item, prj, issueType,
                                            viewScreenFields);
                                    viewScreensNames.add(item.getFieldScreen().getName());
                                }
                            }else
                                continue;
                        }
                    }
                }
            }			
			//Generate screens into the transfer pojo for JSP
			this.createScreens=generate(createScreenFields,createScreensNames,
					IssueOperations.CREATE_ISSUE_OPERATION,defaultScreenFields,defaultScreensNames);
			this.editScreens=generate(editScreenFields,editScreensNames,
					IssueOperations.EDIT_ISSUE_OPERATION,defaultScreenFields,defaultScreensNames);
			this.viewScreens=generate(viewScreenFields,viewScreensNames,
					IssueOperations.VIEW_ISSUE_OPERATION,defaultScreenFields,defaultScreensNames);
                    }
		}
		//Generate the list to show in the UI
		wfEntries = getWorkflow(wfId);
		return super.execute();
	}

	/**
	 * Gets the plugin module type used to format conditions.
	 *
	 * @return the constant value of the entity name
	 */
	protected String getWorkflowModuleDescriptorTypeForCondition() {
		return "workflow-condition";
	}
	
	/**
	 * Gets the plugin module type used to format validators.
     *
	 * @return the constant value of the entity name
	 */
	protected String getWorkflowModuleDescriptorTypeForValidator() {
		return "workflow-validator";
	}
	
	/**
	 * Gets the plugin module type used to format post functions.
     *
	 * @return the constant value of the entity name
	 */
	protected String getWorkflowModuleDescriptorTypeForPostFunction() {
		return "workflow-function";
	}
	
	private WorkflowEntry generate(Object actionDescObj, ConstantsManager constantsMgr,WorkflowDescriptor desc, String initialStateName) {
		// Incremented before the descriptors are formatted, so the first generated entry passes
		// counter 1 to its formatters. The value keeps growing across every call on this action
		// instance.
		counter++;
		ActionDescriptor ad = (ActionDescriptor) actionDescObj;
		int nextId = ad.getUnconditionalResult().getStep();
		// The end-status name comes from the step the unconditional result leads to. An unknown
		// status gives an empty name.
		Status statusObject=constantsMgr.getStatusObject((String) desc.getStep(nextId).getMetaAttributes().get(STATUS_ID));
		String finalStateName=statusObject!=null?statusObject.getName():""; 
		return new WorkflowEntry(initialStateName,ad.getName(),ad.getId(),finalStateName,
				formatConditions(ad), formatValidators(ad), formatPostFunctions(ad),
				getFieldScreen(ad)!=null?(getFieldScreen(ad).getName()):"", getScreenFields(ad));
	}

	private OperationScreen generate(Map<Map<String, List<Field>>, List<String>> fields, 
			List<String> names, ScreenableIssueOperation operation, 
			Map<Map<String, List<Field>>, List<String>> defaultFields,
			List<String> defaultNames) {
		// An empty or null operation map falls back to the default screens and names given.
		return (fields==null||fields.isEmpty())?new OperationScreen(operation, defaultFields,defaultNames)
				:new OperationScreen(operation, fields,names);
		}
	
	private Map<Map<String, List<Field>>, List<String>> generateIssueOperationScreens(
			FieldScreenSchemeItem screenSch, Project prj, IssueType issueType, 
			Map<Map<String, List<Field>>, List<String>> screenFields) {
		// The key is the tab-to-visible-fields map itself. Issue types whose screens resolve to
		// equal tab and field contents are merged under one key. A key map must not be changed
		// after insertion, or its entry can no longer be found.
		Map<String, List<Field>> key = getScreenFields(screenSch.getFieldScreen(), 
				generateRestrictionFields(prj,issueType));
		if (screenFields==null)
			screenFields=new HashMap<>();
		
		//If screen already added for the issue type then do not add 
		List<String> oldVals; 
		// Each issue type name appears at most once per screen layout, even when several scheme
		// items give the same layout.
		if(( oldVals=screenFields.get(key))==null){
			List<String> vals= new LinkedList<>();
			vals.add(issueType.getName());
			screenFields.put(key,vals);
		}else{
			if(!oldVals.contains(issueType.getName())){
				oldVals.add(issueType.getName());
				screenFields.put(key,oldVals);
			}
		}
		return screenFields;
	}
	
	/**
	 * Maps field id to its hidden flag in the project's field layout for this issue type. Custom
	 * fields out of scope for the project and issue type are left out. getScreenFields then drops
	 * them, because a field missing from this map is not kept.
	 */
	Map<String,Boolean> generateRestrictionFields(Project prj, IssueType issueType){
		FieldManager fieldManager = ComponentAccessor.getFieldManager();
		List<FieldLayoutItem> fieldLayoutItems = JiraManagers.getFieldLayoutManager().
				getFieldLayout(prj, issueType.getId()).getFieldLayoutItems();		
		List<String> issueTypeIds = new ArrayList<>();
		issueTypeIds.add(issueType.getId());
		Map<String,Boolean> ret = new HashMap<>();
		for(FieldLayoutItem flItem:fieldLayoutItems){
			String fieldId=flItem.getOrderableField().getId();		
			//Exclude custom fields out of scope for the project and issue type
			if(fieldManager.isCustomField(fieldId)&&
					!fieldManager.getCustomField(fieldId).isInScope(prj,issueTypeIds))
				continue;
			ret.put(fieldId, flItem.isHidden());
		}
		return ret;
	}
	
	private Map<String, List<Field>> getScreenFields(ActionDescriptor ad) {
		FieldScreen fs = getFieldScreen(ad);
		if(fs==null)
			return new LinkedHashMap<>();
		else
			return getScreenFields(fs,null);
	}

	/**
	 * Map key are tab names and value - corresponding lists of screen fields;
	 * with a hidden map given, only the fields marked as not hidden are kept
	 */
	private Map<String, List<Field>> getScreenFields(FieldScreen fs,
			Map<String,Boolean> fieldsHiddenMap) {
		Map<String, List<Field>> ret=new LinkedHashMap<>();
		if(fs==null||fs.getTabs()==null)
				return ret;
		for(FieldScreenTab fst:fs.getTabs()){
			List<FieldScreenLayoutItem> fsli = fst.getFieldScreenLayoutItems();
			List<Field> screenFields = new ArrayList<>();
			for (FieldScreenLayoutItem fsi : fsli) {
				Field field=ComponentAccessor.getFieldManager().getField(fsi.getFieldId());
				//Keep the field only when it is not hidden
				if(field!=null&&(fieldsHiddenMap==null||
						(fieldsHiddenMap.get(field.getId())!=null
							&&!fieldsHiddenMap.get(field.getId()))))
					screenFields.add(field);
			}
			// The LinkedHashMap keeps the screen's tab order. Tabs with the same name overwrite
			// the earlier tab's field list.
			ret.put((String) fst.getGenericValue().get("name"), screenFields);
		}	
		return ret;
	}
	
	private FieldScreen getFieldScreen(ActionDescriptor ad) {
		Object fieldScreenObj=ad.getMetaAttributes().get("jira.fieldscreen.id");
		// The screen id meta attribute must be a numeric string, or Long.valueOf throws. A screen
		// is returned only when WorkflowActionsBean also finds a view screen for the action.
		if(fieldScreenObj!=null&&WF_ACTION_BEAN.getFieldScreenForView(ad)!=null)
			return JiraManagers.getFieldScreenManager().getFieldScreen(Long.valueOf((String)fieldScreenObj));
		return null;
	}
	
	private String formatConditions(ActionDescriptor ad){
		if (ad.getRestriction()==null)
			return "";
		// The traversal starts at level 0, so the outermost group is printed without brackets or
		// indentation.
		return traverseTree(0, ad.getRestriction().getConditions().isEmpty() ? null
				: (AbstractDescriptor) ad.getRestriction().getConditions().get(0));
	}	
	
	private String traverseTree(int level, AbstractDescriptor ad) {
		if(ad==null)
			return "";
        StringBuilder result = new StringBuilder();
            if (ad instanceof ConditionDescriptor) {
                ConditionDescriptor cd = (ConditionDescriptor) ad;
                
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "Condition Descriptor arguments are: %s", 
                            cd.getArgs()));
                }
                
                // The entry counter is written into the condition's argument map before
                // formatting, so the formatter can read it under "counter". All conditions,
                // validators and post functions of one transition see the same value, because it
                // only changes once per entry in generate().
                cd.getArgs().put("counter", String.valueOf(counter));
				for (int i = 0; i < level; i++)
					result.append("&nbsp;");
                CVPFormatter formatter = CVPFormatter.getByName(
                        (String) cd.getArgs().get("class.name"));
                if (formatter != null) {
                    result.append(formatter.format(cd.getArgs()));
                } else {
                    // The format bean is shared by conditions, validators and post functions. Its
                    // plugin type must be set right before each formatDescriptor call, or the
                    // descriptor is described with the previous kind's module type.
                    WF_DESCRIPTOR_FORMAT_BEAN.setPluginType(
                        getWorkflowModuleDescriptorTypeForCondition());
                    WorkflowDescriptorInfo workflowDescriptorInfo = 
                        WF_DESCRIPTOR_FORMAT_BEAN.formatDescriptor(cd);
                    result.append(workflowDescriptorInfo.getDescription());
                }
            } else if (ad instanceof ConditionsDescriptor) {
                List children = ((ConditionsDescriptor) ad).getConditions();
                String liason = ((ConditionsDescriptor) ad).getType();
                // The top level gets no brackets. Each nested group is wrapped in "(<br/>" ...
                // ")<br/>" and indented with one &nbsp; per level. For two top-level conditions A
                // and B joined by AND the output is: &nbsp;A<br/><font
                // color="green"><b>AND</b></font><br/>&nbsp;B<br/>.
                String beg = level == 0 ? "" : "(<br/>";
                String end = level == 0 ? "" : ")<br/>";
                if (children != null) {
				List<String> arrC = new ArrayList<>();
				int l = level+1;
				for (Object child : children) {
					// Children that are not descriptors are logged and left out, so they add
					// neither text nor a joining operator.
					if(child instanceof AbstractDescriptor){
						String childText = traverseTree(l,(AbstractDescriptor) child);
						arrC.add(childText);
					}else{
						LOG.info("Child is not an instance of AbstractDescriptor");
					}
				}
				//Generate condition
				for (int i = 0; i < level; i++)
					result.append("&nbsp;");
				result.append(beg);
				for (int i = 0; i < arrC.size(); i++) {
					result.append("&nbsp;").append(arrC.get(i));
					// The group's type string is printed only between children, never after the
					// last one.
					if (i != (arrC.size() - 1)) {
						result.append("<br/>");
						for (int j = 0; j < level; j++)
							result.append("&nbsp;");
						result.append("<font color=\"green\"><b>").
						append(liason).append("</b></font>");
						result.append("<br/>");
					}
				}
				result.append("<br/>");
				for (int i = 0; i < level; i++)
					result.append("&nbsp;");
				result.append(end);
			}
		} else {
			LOG.info(String.format("%s not an instance of "
					+ "ConditionDescriptor or ConditionsDescriptor", ad));
		}

		return result.toString();
	
	}
	
	private List<String> formatValidators(ActionDescriptor ad) {
		List<String> ret = new ArrayList<>();

        for (Object o : ad.getValidators()) {
            ValidatorDescriptor vd = (ValidatorDescriptor) o;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                        "Validator Descriptor "
                        + "arguments are: %s", vd.getArgs()));
            }
            vd.getArgs().put("counter", String.valueOf(counter));
            CVPFormatter formatter = CVPFormatter.getByName(
                    (String) vd.getArgs().get("class.name"));
            if (formatter != null) {
                ret.add(formatter.format(vd.getArgs()));
            } else {
                WF_DESCRIPTOR_FORMAT_BEAN.setPluginType(
                    getWorkflowModuleDescriptorTypeForValidator());
                WorkflowDescriptorInfo workflowDescriptorInfo = 
                    WF_DESCRIPTOR_FORMAT_BEAN.formatDescriptor(vd);
                ret.add(workflowDescriptorInfo.getDescription());
            }
        }
		return ret;
	}
	
	private List<String> formatPostFunctions(ActionDescriptor ad) {
		List<String> ret = new ArrayList<>();
        for (Object o : ad.getUnconditionalResult().getPostFunctions()) {
            FunctionDescriptor fd = (FunctionDescriptor) o;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                        "PostFunction Descriptor arguments are: %s", fd.getArgs()));
            }
            fd.getArgs().put("counter", String.valueOf(counter));
            CVPFormatter formatter = CVPFormatter.getByName(
                    (String) fd.getArgs().get("class.name"));
            if (formatter != null) {
                ret.add(formatter.format(fd.getArgs()));
            } else {
                WF_DESCRIPTOR_FORMAT_BEAN.setPluginType(
                    getWorkflowModuleDescriptorTypeForPostFunction());
                WorkflowDescriptorInfo workflowDescriptorInfo = 
                    WF_DESCRIPTOR_FORMAT_BEAN.formatDescriptor(fd);
                ret.add(workflowDescriptorInfo.getDescription());
            }
        }
		return ret;
	}
	
	/**
	 * Removes the draft marker, so a draft and its published workflow compare as equal names.
	 */
	private String getLastPublishedWfName(String workflowName){
		return workflowName.replace(WorkflowDraftPair.getDraftConstName(), "");
	}
	
	
}
