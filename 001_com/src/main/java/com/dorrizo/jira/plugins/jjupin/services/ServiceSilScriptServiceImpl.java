/*
 * Maps SIL script services to and from JIRA's service manager. add and update pass the script path
 * and user as the "SIL Script" and "User" service parameters, and the readers turn each
 * JiraServiceContainer back into a ServiceSilScript with id, name, delay, user and path. Every
 * method looks the ServiceManager up again through JiraManagers instead of keeping it in a field.
 * get, add and getAllServices return null when it is absent, and update does nothing. getByPath
 * and refreshServices both build on getAllServices, which keeps only services whose class is
 * SILService.
 */
package com.dorrizo.jira.plugins.jjupin.services;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * See {@link ServiceSilScriptService} for details.
 */
public class ServiceSilScriptServiceImpl implements ServiceSilScriptService {

	private static final Log LOG = LogFactory.getLog(ServiceSilScriptServiceImpl.class);

	@Override
	public ServiceSilScript add(ServiceSilScript service) throws Exception {
		ServiceManager sm = JiraManagers.getServiceManager();
		if (sm == null) {
			return null;
		}
		Map<String, String[]> params = new HashMap<String, String[]>();
		// The parameter keys must match the property names read back in get and getAllServices, or
		// path and user come back empty.
		params.put("SIL Script", new String[] { service.getPath() });
		params.put("User", new String[] { service.getUser() });
		JiraServiceContainer jsc = sm.addService(service.getName(), SILService.class, service.getDelay(), params);
		if (jsc == null) {
			return null;
		}
		String name = (jsc.getName() != null ? jsc.getName() : "");
		String path = "";
		String user = "";
		// Properties are read only from a usable container; otherwise path and user stay empty
		// strings, as in get and getAllServices.
		if (jsc.isUsable()) {
			path = (jsc.getProperty("SIL Script") != null ? jsc.getProperty("SIL Script") : "");
			user = (jsc.getProperty("User") != null ? jsc.getProperty("User") : "");
		}
		return new ServiceSilScript(jsc.getId(), name, jsc.getDelay(), user, path);
	}

	@Override
	public void update(ServiceSilScript service) throws Exception {
		ServiceManager sm = JiraManagers.getServiceManager();
		if (sm == null) {
			return;
		}
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("User", new String[] { service.getUser() });
		params.put("SIL Script", new String[] { service.getPath() });
		// editService takes no name, so only the delay and the two parameters change.
		sm.editService(service.getId(), service.getDelay(), params);
	}

	@Override
	public void delete(long id) throws Exception {
		ServiceManager sm = JiraManagers.getServiceManager();
		sm.removeService(id);
	}

	@Override
	public ServiceSilScript get(long id) {

		ServiceManager sm = JiraManagers.getServiceManager();
		if (sm == null) {
			return null;
		}
		try {
			JiraServiceContainer jsc = sm.getServiceWithId(id);
			if (jsc == null) {
				return null;
			}
			String name = (jsc.getName() != null ? jsc.getName() : "");
			String path = "";
			String user = "";
			if (jsc.isUsable()) {
				path = (jsc.getProperty("SIL Script") != null ? jsc.getProperty("SIL Script") : "");
				user = (jsc.getProperty("User") != null ? jsc.getProperty("User") : "");
			}
			return new ServiceSilScript(jsc.getId(), name, jsc.getDelay(), user, path);
		} catch (Exception e) {
			// Any failure while reading the container is logged and reported as null, the same as
			// an unknown id.
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Set<ServiceSilScript> getAllServices() {
		ServiceManager sm = JiraManagers.getServiceManager();
		if (sm == null) {
			return null;
		}

		// The TreeSet orders the result by ServiceSilScript's own comparison and keeps one element
		// for services that compare as equal.
		Set<ServiceSilScript> result = new TreeSet<ServiceSilScript>();
		Collection<JiraServiceContainer> coll = sm.getServices();
		for (JiraServiceContainer sc : coll) {

			// Other JIRA services are skipped, so only services registered with the SILService
			// class are returned.
			if (!sc.getServiceClass().equals(SILService.class.getName())) {
				continue;
			}

			String name = (sc.getName() != null ? sc.getName() : "");
			String path = "";
			String user = "";
			try {
				if (sc.isUsable()) {
					path = (sc.getProperty("SIL Script") != null ? sc.getProperty("SIL Script") : "");
					user = (sc.getProperty("User") != null ? sc.getProperty("User") : "");
				}
			} catch (ObjectConfigurationException e) {
				// A service whose configuration can't be read is still listed, with empty path and
				// user.
				path = "";
				user = "";
			}
			ServiceSilScript service = new ServiceSilScript(sc.getId(), name, sc.getDelay(), user, path);
			result.add(service);
		}
		return result;
	}

	@Override
	public Set<ServiceSilScript> getByPath(String path) {
		Set<ServiceSilScript> temp = getAllServices();
		if (temp == null) {
			return new HashSet<ServiceSilScript>();
		}
		Set<ServiceSilScript> res = new HashSet<ServiceSilScript>();
		for (ServiceSilScript script : temp) {
			// This is an exact, case-sensitive match, and path must not be null because equals is
			// called on it.
			if (path.equals(script.getPath())) {
				res.add(script);
			}
		}
		return res;
	}

	@Override
	public void refreshServices() {

		Set<ServiceSilScript> services = getAllServices();
		if ((services == null) || (services.isEmpty())) {
			return;
		}

		ServiceManager sm = JiraManagers.getServiceManager();
		for (ServiceSilScript service : services) {
			try {
				sm.refreshService(service.getId());
			} catch (Exception e) {
				// Each refresh failure is logged, and the loop goes on with the remaining
				// services.
				LOG.warn(String.format("Could not refresh service %s(%s)", service.getName(), service.getId()), e);
			}
		}
	}

}
