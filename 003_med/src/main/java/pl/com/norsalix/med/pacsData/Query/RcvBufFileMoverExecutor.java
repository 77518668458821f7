/*
 * Holds a static thread pool for file-move tasks. Its core and maximum sizes both come from the
 * system property epc.rcvBufMove.corePoolSize (default 20), and it uses an unbounded queue;
 * RcvBufFileMover calls the synchronous executeInCurrentThread instead.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcvBufFileMoverExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(RcvBufFileMoverExecutor.class);
	
	private static final int defaultCorePoolSize = 20;
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger poolNumber = new AtomicInteger(1);
		private final String name = "RcvBufFileMoverThread-";
		
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, name + poolNumber.getAndIncrement());
		}
	};
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(Integer.getInteger("epc.rcvBufMove.corePoolSize", defaultCorePoolSize), 
			Integer.getInteger("epc.rcvBufMove.corePoolSize", defaultCorePoolSize), 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), threadFactory);
	static {
		// Lets idle core threads end after the 60-second keep-alive, so the pool holds no threads
		// while unused.
		executor.allowCoreThreadTimeOut(true);
		if (executor.getCorePoolSize() == defaultCorePoolSize) {
			LOGGER.info("Using default RcvBufFileMoverThread of " + defaultCorePoolSize + ". To change it use -Depc.rcvBufMove.corePoolSize=n");
		} else {
			LOGGER.info("RcvBufFileMoverThread set to corePoolSize: {}", executor.getCorePoolSize());
		}
	}
	
	/**
	 * Runs the task synchronously on the caller's thread without touching the pool.
	 */
	public static void executeInCurrentThread(Runnable runnable) {
		runnable.run();
	}
	
	@Deprecated 
	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
