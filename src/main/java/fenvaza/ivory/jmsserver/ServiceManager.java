/*
 * Starts one JmsServer task per configured service in a thread pool, waits while work remains,
 * then shuts the pool down. The constructor builds the tasks from the service settings and sizes
 * the pool core to their count. run starts the tasks, stores their summed pending count in
 * remainingWork and then releases readyLatch, which awaitRemaining callers block on.
 * setShutdownRequested sets the flag that isBroken reports to the waiting loop. Each task receives
 * this manager as its ConnectionInfo, which answers getKey and getData from the file named in the
 * debug settings.
 */
package fenvaza.ivory.jmsserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ServiceManager implements ConnectionInfo, Runnable {
    static Logger logger = Logger.getLogger("MExServiceManager");
    private final DebugSettings debugSettings;
    private final AtomicBoolean shutdownRequested;
    private final Iterator configIterator;
    private final ArrayList tasks;
    private final int poolSize;
    private final AtomicInteger remainingWork;
    private final CountDownLatch readyLatch;
    private final BlockingQueue taskQueue;
    private final ThreadPoolExecutor executor;

    /**
     * With a zero-count latch and remainingWork at -1, awaitRemaining returns -1 at once; the null
     * flag makes isBroken report true.
     */
    private ServiceManager() {
	this.debugSettings = null;
	this.shutdownRequested = null;
	this.configIterator = null;
	this.tasks = null;
	this.poolSize = 0;
	this.remainingWork = new AtomicInteger(-1);
	this.readyLatch = new CountDownLatch(0);
	this.taskQueue = null;
	this.executor = null;
    }

    public ServiceManager(XmlUtil configSource) {
	this.shutdownRequested = new AtomicBoolean(false);
	if (configSource != null) {
	    this.debugSettings = configSource.getDebugSettings();
	    this.configIterator = configSource.getServiceSettingsIterator();
	} else {
	    this.debugSettings = null;
	    this.configIterator = null;
	}
	this.tasks = buildTasks();
	this.poolSize = countTasks();
	this.remainingWork = new AtomicInteger(-1);
	this.readyLatch = new CountDownLatch(1);
	// A fair SynchronousQueue holds no tasks, so with a maximum size of Integer.MAX_VALUE every
	// execute hands its task straight to a thread, creating one when none is free.
	this.taskQueue = new SynchronousQueue(true); // fair = true
	this.executor = new ThreadPoolExecutor(poolSize, Integer.MAX_VALUE,
		Long.MAX_VALUE, TimeUnit.NANOSECONDS, taskQueue);
    }

    /**
     * Skips null entries; every other entry must be a JmsSettings, and each becomes a task that is
     * given this manager.
     */
    private ArrayList buildTasks() {
	ArrayList result = new ArrayList();
	if (configIterator != null) {
	    while (configIterator.hasNext()) {
		JmsSettings settings = null;
		Object settingsNode = configIterator.next();
		if (settingsNode != null) {
		    settings = (JmsSettings) settingsNode;
		}
		if (settings != null) {
		    JmsServer task = new JmsServer(settings, this);
		    result.add(task);
		}
	    }
	}
	return result;
    }

    private int countTasks() {
	int result = 0;
	if (tasks != null) {
	    result = tasks.size();
	}
	return result;
    }

    /**
     * Waits up to 60 seconds for drainAndShutdown to publish the load; returns -1 if the wait
     * times out first, and 0 if interrupted.
     */
    public int awaitRemaining() {
	int result = 0;
	try {
	    readyLatch.await(60L, TimeUnit.SECONDS);
	    result = remainingWork.get();
	} catch (InterruptedException iex) {
	    result = 0;
	}
	return result;
    }

    private int totalLoad() {
	int sum = 0;
	Iterator iter = null;
	if (tasks != null) {
	    iter = tasks.iterator();
	}
	if (iter != null) {
	    while (iter.hasNext()) {
		JmsServer task = (JmsServer) iter.next();
		if (task != null) {
		    int load = task.getPendingCount();
		    sum += load;
		}
	    }
	}
	return sum;
    }

    private void startTasks() {
	if (tasks != null) {
	    Iterator iter = tasks.iterator();
	    if (iter != null) {
		while (iter.hasNext()) {
		    JmsServer task = (JmsServer) iter.next();
		    submitTask(task);
		}
	    }
	}
    }

    /**
     * A rejected task is logged rather than thrown, so the remaining tasks are still submitted.
     */
    private void submitTask(JmsServer task) {
	String log = null;
	if (task != null && executor != null) {
	    try {
		executor.execute(task);
	    } catch (RejectedExecutionException rex) {
		log = String
			.format("Service thread execution has been rejected");
	    }
	}
	if (log != null) {
	    logger.error(log);
	}
    }

    public void beforeProcess() {
    }

    /**
     * Ends by shutting the executor down, so a second call finds every task rejected and only
     * logged.
     */
    public void drainAndShutdown() {
	// start tasks and set remaining work from their load
	startTasks();
	int totalLoad = totalLoad();
	// Set before the latch is released, so awaitRemaining sees the summed load rather than -1.
	remainingWork.set(totalLoad);

	// release waiters on the ready latch
	StringUtil.drainLatch(readyLatch);

	// wait a second if no thread is busy yet
	int busyThreads = 0;
	if (executor != null) {
	    busyThreads = executor.getActiveCount();
	}

	// If no thread is active yet, sleeps one second so the started tasks can begin; an interrupted
	// sleep skips the polling loop entirely.
	boolean interrupted = busyThreads > 0 ? false : !StringUtil.sleepUnlessInterrupted(1000L);
	// The loop below polls at this interval and ends on interruption, on remaining work of zero or
	// less, or once a shutdown is requested.
	int remainingCheck = 100;
	String log = null;
	// await remaining work at 100 ms intervals
	while (!interrupted && remainingWork.get() > 0 && !isBroken()) {
	    interrupted = !StringUtil.sleepUnlessInterrupted(remainingCheck);
	}
	try {
	    // Allows ten 100 ms rounds per unit of remaining work, so a count of 3 waits up to 3
	    // seconds for active threads; zero or less skips the wait.
	    int waitLoopCount = remainingWork.get() * 10;
	    // wait for active threads, up to 100 ms per loop
	    StringUtil.awaitIdle(executor, waitLoopCount);
	    log = String
		    .format("MExServiceManager.process - before - threadPool.shutdown - activeCount = %1$d",
			    executor.getActiveCount());
	    logger.debug(log);
	    executor.shutdown();
	    // Graceful shutdown gets 10 seconds; after that, running tasks are interrupted with
	    // shutdownNow and given another 10 seconds.
	    long termTimeout = 10L;
	    TimeUnit termUnit = TimeUnit.SECONDS;
	    executor.awaitTermination(termTimeout, termUnit);
	    if (!executor.isTerminated()) {
		executor.shutdownNow();
		executor.awaitTermination(termTimeout, termUnit);
	    }
	    log = String.format("MExServiceManager.process - after - threadPool.shutdown");
	    logger.debug(log);
	} catch (InterruptedException iex) {
	    Thread.currentThread().interrupt();
	} catch (Exception exc) {
	    logger.error(exc.toString());
	} finally {
	    // Runs even after an exception, so the pool's final state is always logged at debug level.
	    logPoolState();
	}
    }

    private void logPoolState() {
	String log = String.format(
		"MExServiceManager.process - activeCount = %1$d",
		executor.getActiveCount());
	logger.debug(log);
	log = String.format(
		"MExServiceManager.process - isShutdown = %1$b",
		executor.isShutdown());
	logger.debug(log);
	log = String.format(
		"MExServiceManager.process - isTerminating = %1$b",
		executor.isTerminating());
	logger.debug(log);
	log = String.format(
		"MExServiceManager.process - isTerminated = %1$b",
		executor.isTerminated());
	logger.debug(log);
	log = "MExServiceManager.process - FINALLY";
	logger.debug(log);
    }

    private String getPayloadPath() {
	String payloadPath = null;
	if (debugSettings != null) {
	    payloadPath = debugSettings.getSoapEnvelopeSource();
	}
	return payloadPath;
    }

    public void afterProcess() {
    }

    public void setShutdownRequested(boolean flag) {
	shutdownRequested.set(flag);
    }

    /**
     * Returns the text of the file named by the debug settings' SOAP envelope source, or null when
     * there is no configuration or path.
     */
    @Override
    public String getKey() {
	String key = null;
	String filePath = getPayloadPath();
	if (filePath != null) {
	    key = FileUtil.readFileText(filePath);
	}
	return key;
    }

    @Override
    public byte[] getData() {
	byte[] data = null;
	String filePath = getPayloadPath();
	if (filePath != null) {
	    data = FileUtil.readFileBytes(filePath);
	}
	return data;
    }

    @Override
    public boolean isActive() {
	return false;
    }

    @Override
    public boolean isBroken() {
	boolean isBroken = true;
	if (shutdownRequested != null) {
	    isBroken = shutdownRequested.get();
	}
	return isBroken;
    }

    @Override
    public void run() {
	beforeProcess();
	drainAndShutdown();
	afterProcess();
    }
}
