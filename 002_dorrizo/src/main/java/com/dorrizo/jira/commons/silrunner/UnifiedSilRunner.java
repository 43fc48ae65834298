/*
 * Runs or checks SIL programs against an optional Jira issue and keeps the outcome of the last run
 * for later queries. Every interpret overload ends in the five-argument one. That method resets
 * state, builds an interpreter with an environment map of home directories, runs it with the
 * context class loader swapped, and stores its results. A failure marks the runner and is rethrown
 * as a SILException, after which isResultOk reports false. results and hadException are
 * overwritten by each run, so they describe only the most recent call.
 */
package com.dorrizo.jira.commons.silrunner;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.jira.commons.ivm.IssueSILInterpreter;
import com.dorrizo.jira.commons.ivm.NullVariableResolver;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.sources.SILReaderSource;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnifiedSilRunner {
	private static final Log LOG = LogFactory.getLog(UnifiedSilRunner.class);
	
	private File programDir;
	/**
	 * Values returned by the last successful run. It is null before any run and after a failed
	 * one.
	 */
	private SILValue[] results;
	/**
	 * The requested read-only mode. A set sil.ignore.readonly trace flag overrides it at run time.
	 */
	private boolean readOnly;
	private boolean hadException;
	
	public UnifiedSilRunner(File programDir, boolean readOnly) {
		this.programDir = programDir;
		this.readOnly = readOnly;
		this.hadException = false;
		this.results = null;
	}
	
	public void interpret(MutableIssue issue, String silProgramName, File codeFile, String[] prms) {
		// Returns before prepareRunner, so results and hadException from an earlier run stay
		// unchanged; the string overload below does the same.
		if(codeFile == null) {
			LOG.warn("No code to interpret ?!?");
			return;
		}
		
		interpret(issue, silProgramName, new SILFileSource(codeFile,SilConfigurationProvider.getCharset()), prms);
	}
	
	public void interpret(MutableIssue issue, String silProgramName, String code, String[] prms) {
		if(code == null) {
			LOG.warn("No code to interpret ?!?");
			return;
		}
		
		interpret(issue, silProgramName, new SILReaderSource(new StringReader(code)), prms);
	}
		
	public void interpret(MutableIssue issue, String silProgramName, SILScriptSource source, String[] prms) { 
		// No meta information is passed on this path.
		interpret(issue, silProgramName, source, new ArrayInputParameters(prms), null);
	}
	
	public void interpret(MutableIssue issue, String silProgramName, SILScriptSource source, SILScriptParameters prms, Map<String, ?> metaInfo) {
		// Unnamed programs are logged and reported as "-inline-".
		if(silProgramName == null) {
			silProgramName = "-inline-";
		}

		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Executing program named >>%s<<.", silProgramName));
		}

		// Saved before the swap below, so the finally block can put it back even when the run
		// fails.
		ClassLoader origCL = Thread.currentThread().getContextClassLoader();
		
		/* Prepare */
		prepareRunner();
		
		/* Run */
		try {			
			/* Run with the classloader that loaded JIRA's ComponentManager; restored afterwards. */
			Thread.currentThread().setContextClassLoader(ComponentManager.class.getClassLoader());
			
			// Read-only applies only when it was requested and the trace flag is not set. For
			// example, readOnly true with the flag set gives false.
			boolean realReadOnly = !TraceFlags.isSet("sil.ignore.readonly") && readOnly;
			IssueSILInterpreter interpreter = new IssueSILInterpreter(source, createSilEnv(), prms, issue, realReadOnly, metaInfo);
			
			if(LOG.isDebugEnabled()) {
				LOG.debug(String.format("Executing program named >>%s<< [Parse Done].", silProgramName));
			}
			
			results = interpreter.interpret();
			
			if(LOG.isDebugEnabled()) {
				LOG.debug(String.format("Executing program named >>%s<< [Interpret Done].", silProgramName));
			}
			
			return;
		}
		catch(ParseException ex) {
			String msg = String.format("SIL program >>%s<<",silProgramName);
			throwAway(msg, ex);
		}
		catch(Exception ex) {
			String msg = String.format("Exception while executing SIL program >>%s<<",silProgramName);
			throwAway(msg, ex);
		}
		finally {
			Thread.currentThread().setContextClassLoader(origCL);
		}
	}
	
	public void verify(String silProgramName, File codeFile) throws ParseException,SILException {
		if(silProgramName == null) {
			silProgramName = "-inline-";
		}
	
		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Verifying program named >>%s<< [Parse Done].", silProgramName));
		}

		verify(new SILFileSource(codeFile,SilConfigurationProvider.getCharset()));

		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Verifying program named >>%s<< [Verify Done].", silProgramName));
		}
	}
	
	/**
	 * Parses and checks the source without running it: no issue, no arguments, read-only, and a
	 * NullVariableResolver in place of the normal variable lookup. Parse and check errors reach
	 * the caller directly, and runner state is left untouched.
	 */
	public void verify(SILScriptSource source) throws ParseException,SILException {
		ClassLoader origCL = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(ComponentManager.class.getClassLoader());
			IssueSILInterpreter interpreter = new IssueSILInterpreter(source, createSilEnv(), new String[0], null, true) {
				@Override
				protected SILContext createContext() {
					SILContext context = super.createContext();
					context.setVariableResolver(new NullVariableResolver());
					return context;
				}
			};
			interpreter.check();
		}
		finally {
			Thread.currentThread().setContextClassLoader(origCL);
		}
	}
	
	public boolean isResultOk() {
		// True when the last run threw nothing and either produced no values or its first value is
		// true as a boolean. For example, results [false, "x"] give false.
		return !hadException && (results==null || results.length == 0 || results[0].toBoolValue());
	}
	
	public SILValue[] getResults() {
		return results;
	}
	
	/**
	 * Returns an empty array, not null, when there are no results.
	 */
	public String[] getResultsAsStrings() {
		List<String> ret = new ArrayList<String>();
		if(results != null) {
			for(SILValue v : results) {
				ret.add(v.toStringValue());
			}
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	private void prepareRunner() {
		results = null;
		hadException = false;
	}
	
	/**
	 * Marks the run as failed before throwing, so isResultOk returns false afterwards.
	 */
	private void throwAway(String msg, Throwable t) throws SILException {
		hadException = true;
		
		if(t != null) {
		   LOG.error(msg, t);
		   throw new SILException(msg, t);
		}
		
		LOG.error(msg);
		throw new SILException(msg);
	}
	
	/**
	 * Creates the program directory on first use. Throws SILException when the directory is
	 * missing and cannot be created.
	 */
	private File getSilHome() {
		if (!programDir.exists() && !programDir.mkdirs()) {
			String msg = String.format("Cannot create directory %s", programDir);
			LOG.error(msg);
			throw new SILException(msg);
		}
		return programDir;
	}
	
	/**
	 * sil.home and jira.home are always set. catalina.home is added only when that directory is
	 * known.
	 */
	private Map<String,String> createSilEnv() {
		Map<String,String> env = new HashMap<String,String>();
		env.put("sil.home", getSilHome().getAbsolutePath());
		env.put("jira.home", JiraEnvUtils.getJiraHomeDirectory().getAbsolutePath());
		if(JiraEnvUtils.getCatalinaHomeDirectory() != null) {
			env.put("catalina.home", JiraEnvUtils.getCatalinaHomeDirectory().getAbsolutePath());
		}
		return env;
	}
}
