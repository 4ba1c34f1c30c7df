package com.evdelix.orderlycalls.base;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A service made from settings, found again by those settings or by its name,
 * and started with start().
 */
public abstract class Service {
	static ExecutorService executorService = null;
	// Maps the settings to the service last made with them.
	static HashMap instances = new HashMap();
	// Maps each name given with setName() to its service.
	static HashMap namedInstances = new HashMap();
	protected Object settings;
	String name;

	public Service(Object settings) {
		this.settings = settings;
	}

	/**
	 * The executor shared by all services for their background work. Its
	 * threads are daemons, so they never keep the JVM running.
	 */
	public static synchronized ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executorService;
	}

	/**
	 * Make a service of the given class with these settings. If 'reuse' is
	 * true, the service already made with the same settings is returned.
	 */
	public static synchronized Service getInstance(Class serviceClass,
			Object settings, boolean reuse) {
		Service service = null;
		if (reuse)
			service = (Service) instances.get(settings);
		if (service == null) {
			try {
				Constructor constructor = serviceClass
						.getConstructor(new Class[] { settings.getClass() });
				service = (Service) constructor.newInstance(new Object[] { settings });
			} catch (Exception e) {
				throw new IllegalArgumentException("Could not make "
						+ serviceClass.getName(), e);
			}
			instances.put(settings, service);
		}
		return service;
	}

	/**
	 * Get the service that was given this name with setName().
	 */
	public static synchronized Service getInstanceByName(String name) {
		return (Service) namedInstances.get(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		synchronized (Service.class) {
			this.name = name;
			namedInstances.put(name, this);
		}
	}

	/**
	 * Start the service: this initialises it.
	 */
	public void start() {
		init();
	}

	public abstract void init();
}
