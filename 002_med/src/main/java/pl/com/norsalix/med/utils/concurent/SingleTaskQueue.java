/*
 * Blocking queue in which offer and put first clear every waiting element, so a consumer taking
 * from it receives the newest item instead of a backlog.
 */
package pl.com.norsalix.med.utils.concurent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SingleTaskQueue<E> extends LinkedBlockingQueue<E> {
	private static final long serialVersionUID = 2524334945145561953L;

	@Override
	public boolean offer(E e) {
		// The inherited add delegates to this offer, so it discards pending elements too.
		clear();
		return super.offer(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
			throws InterruptedException {
		clear();
		return super.offer(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		clear();
		super.put(e);
	}
}
