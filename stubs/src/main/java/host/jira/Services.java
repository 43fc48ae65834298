// The host's service manager (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.opensymphony.module.propertyset.map.MapPropertySet;

/**
 * Jira's services: each has an id, a name, the class name of its service, its delay and its properties. The
 * service is created from its class name, found as {@link PluginClasses} finds it; it is initialised with its properties
 * and its run() is called at its delay by the scheduler. A service whose class cannot be created or
 * initialised is kept but not usable, and does not run.
 */
public class Services implements ServiceManager, JobRunner {

	private static final Log LOG = LogFactory.getLog(Services.class);
	private static final JobRunnerKey RUNNER = JobRunnerKey.of(Services.class.getName());
	private static final String SERVICE_ID = "serviceId";

	private final SchedulerService scheduler;
	private final PluginClasses classes;
	/**
	 * Services live only in this map, in memory, so they are gone when the host stops, unlike in
	 * Jira, which keeps its services in its database.
	 */
	private final Map<Long, Container> services = new LinkedHashMap<Long, Container>();
	private long nextId = 10000;

	private static class Container implements JiraServiceContainer {
		final Long id;
		final String name;
		final String serviceClass;
		long delay;
		Map<String, String> properties;
		AbstractService service;

		Container(Long id, String name, String serviceClass) {
			this.id = id;
			this.name = name;
			this.serviceClass = serviceClass;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public long getDelay() {
			return delay;
		}

		@Override
		public String getServiceClass() {
			return serviceClass;
		}

		@Override
		public boolean isUsable() {
			return service != null;
		}

		@Override
		public String getProperty(String propertyKey) throws ObjectConfigurationException {
			if (service == null) {
				throw new ObjectConfigurationException();
			}
			return service.getProperty(propertyKey);
		}
	}

	public Services(SchedulerService scheduler, PluginClasses classes) {
		this.scheduler = scheduler;
		this.classes = classes;
		scheduler.registerJobRunner(RUNNER, this);
	}

	@Override
	public synchronized Collection<JiraServiceContainer> getServices() {
		return new ArrayList<JiraServiceContainer>(services.values());
	}

	@Override
	public synchronized JiraServiceContainer getServiceWithId(Long id) {
		return services.get(id);
	}

	@Override
	public synchronized JiraServiceContainer addService(String name, Class<? extends AbstractService> serviceClass, long delay,
			Map<String, String[]> params) throws Exception {
		Container c = new Container(nextId++, name, serviceClass.getName());
		services.put(c.id, c);
		configure(c, delay, params);
		return c;
	}

	@Override
	public synchronized void editService(Long id, long delay, Map<String, String[]> params) throws Exception {
		configure(existing(id), delay, params);
	}

	@Override
	public synchronized void removeService(Long id) throws Exception {
		existing(id);
		scheduler.unscheduleJob(jobId(id));
		services.remove(id);
	}

	@Override
	public synchronized void refreshService(Long id) throws Exception {
		Container c = existing(id);
		load(c);
		schedule(c);
	}

	private Container existing(Long id) {
		Container c = services.get(id);
		if (c == null) {
			throw new IllegalArgumentException("No service with id " + id);
		}
		return c;
	}

	/** Takes the first value of each parameter as the property, then creates the service anew and plans its runs. */
	private void configure(Container c, long delay, Map<String, String[]> params) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		for (Map.Entry<String, String[]> p : params.entrySet()) {
			if (p.getValue() != null && p.getValue().length > 0 && p.getValue()[0] != null) {
				properties.put(p.getKey(), p.getValue()[0]);
			}
		}
		c.delay = delay;
		c.properties = properties;
		load(c);
		schedule(c);
	}

	private void load(Container c) {
		c.service = null;
		Class<?> type = classes.find(c.serviceClass);
		if (type == null) {
			LOG.error("Could not create service " + c.name + ": no class " + c.serviceClass);
			return;
		}
		try {
			AbstractService service = (AbstractService) type.getDeclaredConstructor().newInstance();
			MapPropertySet props = new MapPropertySet();
			props.setMap(new HashMap<String, String>(c.properties));
			service.init(props);
			c.service = service;
		} catch (Exception e) {
			LOG.error("Could not create service " + c.name + " (" + c.serviceClass + ")", e);
		}
	}

	private void schedule(Container c) throws Exception {
		Map<String, Serializable> parameters = Collections.<String, Serializable>singletonMap(SERVICE_ID, c.id);
		scheduler.scheduleJob(jobId(c.id), JobConfig.forJobRunnerKey(RUNNER).withParameters(parameters)
				.withSchedule(Schedule.forInterval(c.delay, new Date(System.currentTimeMillis() + c.delay))));
	}

	private static JobId jobId(Long id) {
		return JobId.of("JiraService:" + id);
	}

	/** One run of a service, on the scheduler's thread. */
	@Override
	public JobRunnerResponse runJob(JobRunnerRequest request) {
		AbstractService service;
		synchronized (this) {
			Container c = services.get(request.getJobConfig().getParameters().get(SERVICE_ID));
			service = c == null ? null : c.service;
		}
		if (service == null) {
			return JobRunnerResponse.failed("Service not usable");
		}
		try {
			service.run();
			return JobRunnerResponse.success(null);
		} catch (Throwable t) {
			LOG.error("An error occurred while running service " + request.getJobId(), t);
			return JobRunnerResponse.failed(t.getMessage());
		}
	}
}
