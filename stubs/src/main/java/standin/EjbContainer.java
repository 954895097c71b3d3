/*
 * STAND-IN for JBoss AS 4.2, which can't be had here. It is not an application server: it starts
 * the real JNP naming server, reads META-INF/ejb-jar.xml and META-INF/jboss.xml from the server
 * jar on its classpath, and binds an RMI-exported remote home for each bean at its jndi-name.
 * It does only what the chat beans and clients call: no transactions, pooling, security, local
 * interfaces or passivation.
 *
 * Usage: java standin.EjbContainer [bind address, default 127.0.0.1]
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EntityContext;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EjbContainer {

	/** Every exported home and bean object, kept so that RMI never drops one a client holds. */
	static final List<Remote> exported = new ArrayList<Remote>();

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		System.setProperty("java.rmi.server.hostname", address);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

		NamingBeanImpl naming = new NamingBeanImpl();
		naming.start();
		Main jnp = new Main();
		jnp.setNamingInfo(naming);
		jnp.setBindAddress(address);
		jnp.setRmiBindAddress(address);
		jnp.setPort(1099);
		jnp.start();

		Map<String, String> jndiNames = new HashMap<String, String>();
		for (Element bean : beans("META-INF/jboss.xml"))
			jndiNames.put(text(bean, "ejb-name"), text(bean, "jndi-name"));

		Context ctx = new InitialContext();
		ctx.createSubcontext("java:ejb");
		for (Element bean : beans("META-INF/ejb-jar.xml")) {
			Home home = new Home(Class.forName(text(bean, "ejb-class")), Class.forName(text(bean, "remote")),
					bean.getTagName().equals("entity"));
			String jndiName = jndiNames.get(text(bean, "ejb-name"));
			ctx.bind(jndiName, UnicastRemoteObject.toStub(export(Class.forName(text(bean, "home")), home)));
			System.out.println("Bound " + jndiName);
		}
		System.out.println("Stand-in EJB container started on " + address + ":1099");
	}

	/** The session and entity elements under enterprise-beans of a deployment file. */
	static List<Element> beans(String resource) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(EjbContainer.class.getClassLoader().getResourceAsStream(resource)).getDocumentElement();
		List<Element> beans = new ArrayList<Element>();
		for (Node n = root.getElementsByTagName("enterprise-beans").item(0).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				beans.add((Element) n);
		return beans;
	}

	static String text(Element bean, String tag) {
		return bean.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	static synchronized Remote export(Class<?> type, InvocationHandler handler) throws RemoteException {
		Remote object = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
		UnicastRemoteObject.exportObject(object, 0);
		exported.add(object);
		return object;
	}

	/**
	 * Runs a bean's method of the given name and parameters. An exception that the remote method
	 * doesn't declare reaches the caller as a RemoteException, as from a container.
	 */
	static Object call(Object bean, String name, Class<?>[] types, Object[] args, Method remote) throws Throwable {
		Throwable thrown;
		try {
			return bean.getClass().getMethod(name, types).invoke(bean, args);
		} catch (InvocationTargetException e) {
			thrown = e.getCause();
		} catch (NoSuchMethodException e) {
			thrown = e;
		}
		for (Class<?> declared : remote.getExceptionTypes())
			if (declared.isInstance(thrown))
				throw thrown;
		throw new RemoteException(thrown.toString(), thrown);
	}

	/** A remote home: create and find make a bean instance and hand back its bean object. */
	static class Home implements InvocationHandler {
		final Class<?> beanClass;
		final Class<?> remote;
		final boolean entity;

		Home(Class<?> beanClass, Class<?> remote, boolean entity) {
			this.beanClass = beanClass;
			this.remote = remote;
			this.entity = entity;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			Object bean = beanClass.getConstructor().newInstance();
			Class<?>[] types = m.getParameterTypes();
			if (entity)
				call(bean, "setEntityContext", new Class<?>[] { EntityContext.class }, new Object[] { null }, m);
			else
				call(bean, "setSessionContext", new Class<?>[] { SessionContext.class }, new Object[] { null }, m);
			if (m.getName().startsWith("find")) {
				call(bean, "ejbF" + m.getName().substring(1), types, args, m);
			} else if (m.getName().equals("create")) {
				call(bean, "ejbCreate", types, args, m);
				if (entity)
					call(bean, "ejbPostCreate", types, args, m);
			} else {
				throw new RemoteException(m.getName() + "() is not supported by the stand-in container");
			}
			return export(remote, new BeanObject(bean));
		}
	}

	/** A bean object: each call runs the bean's method of the same name, one call at a time. */
	static class BeanObject implements InvocationHandler {
		final Object bean;

		BeanObject(Object bean) {
			this.bean = bean;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			synchronized (bean) {
				return call(bean, m.getName(), m.getParameterTypes(), args, m);
			}
		}
	}
}
