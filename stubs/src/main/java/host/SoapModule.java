// The host's SOAP layer for the plugins' <rpc-soap> modules (part of the host stand-in: Jira is not rebuilt).
package host;

import java.util.List;

import javax.servlet.ServletException;

import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.http.URLMapper;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.JavaProvider;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.AxisServlet;
import org.w3c.dom.Element;

import com.atlassian.jira.rpc.auth.TokenManager;

/**
 * Jira's SOAP layer, kept to what the plugins use, with Apache Axis 1.4 (RPC/encoded): at
 * /rpc/soap/&lt;service-path&gt; each &lt;rpc-soap&gt; module's service, its class created with the plugin's
 * components and the methods of its published interface offered, and Jira's own service jirasoapservice-v2
 * with its login and logout, which give and drop the tokens the services take.
 */
public class SoapModule {

	static final String PATH = "/rpc/soap/*";

	private SoapModule() {
	}

	public static AxisServlet servlet(TokenManager tokens, List<HostPlugin> plugins) throws Exception {
		SimpleProvider config = new SimpleProvider();
		config.deployTransport("http", new SimpleTargetedChain(new URLMapper(), null, null));
		config.deployService("jirasoapservice-v2", service(tokens, TokenManager.class, "login logout"));
		for (HostPlugin p : plugins) {
			for (Element soap : p.getDescriptor().getModules("rpc-soap")) {
				Class<?> published = p.getClassLoader().loadClass(PluginDescriptor.texts(soap, "published-interface").get(0));
				Object target = p.autowire(soap.getAttribute("class"));
				config.deployService(PluginDescriptor.texts(soap, "service-path").get(0), service(target, published, "*"));
			}
		}
		final AxisServer engine = new AxisServer(config);
		return new AxisServlet() {
			private static final long serialVersionUID = 1L;

			/** Axis takes the servlet's engine from the servlet context, under the servlet's name. */
			@Override
			public void init() throws ServletException {
				engine.setName(getServletName());
				getServletContext().setAttribute(getServletName() + "AxisEngine", engine);
				super.init();
			}
		};
	}

	/** The service answering with the given object's methods of the given type. */
	private static SOAPService service(final Object target, final Class<?> type, String methods) {
		SOAPService service = new SOAPService(new RPCProvider() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Object makeNewServiceObject(MessageContext context, String className) {
				return target;
			}

			@Override
			@SuppressWarnings("rawtypes")
			protected Class getServiceClass(String className, SOAPService s, MessageContext context) {
				return type;
			}
		});
		service.setOption(JavaProvider.OPTION_CLASSNAME, type.getName());
		service.setOption(JavaProvider.OPTION_ALLOWEDMETHODS, methods);
		return service;
	}
}
