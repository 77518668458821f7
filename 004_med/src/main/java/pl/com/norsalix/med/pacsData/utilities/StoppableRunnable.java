package pl.com.norsalix.med.pacsData.utilities;

/**
 * Interface for a thread which could be stoppable.
 */
public interface StoppableRunnable extends Runnable {

	/**
	 * Try to stop this thread gracefully.
	 */
	String stopGracefully();
}
