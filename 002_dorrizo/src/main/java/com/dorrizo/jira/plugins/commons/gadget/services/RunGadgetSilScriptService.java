/*
 * Declares the operations for storing gadget script descriptors and their security rules, looking
 * them up by id or path, running a stored script with arguments, and evaluating a parameters
 * script file. The implementation limits add, update and delete to administrators and applies
 * rule-based access checks when a script is fetched by id.
 */
package com.dorrizo.jira.plugins.commons.gadget.services;

import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.util.Set;

public interface RunGadgetSilScriptService {

    public DBSilDescriptor add(DBSilDescriptor r);
    public DBSecurityDescriptor addRules(DBSecurityDescriptor r);
    public void update(DBSilDescriptor r);
    public void updateOldRules(DBSilDescriptor r);
    public void delete(long id);
    public void deleteRule(long id);
    public void deleteRules(long id);
    public DBSilDescriptor get(long id);
    Set<DBSilDescriptor> getByExecPath(String path);
    Set<DBSilDescriptor> getByConfigPath(String path);
    public String[] run(long id, String[] args);
    public String[] run(long id, SILScriptParameters args);
    public SILValue[] executeParamsScript(File script);
    public Set<DBSilDescriptor> getAllScripts(String plugin);
    public Set<DBSecurityDescriptor> getAllScriptsRules();
    public Set<DBSecurityDescriptor> getRules(long scriptid);
}
