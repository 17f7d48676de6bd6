package antivirus2018.booster.cleaner.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import antivirus2018.booster.cleaner.diagnostics.AppLog;

/**
 * Runs queued tasks one at a time, in submission order, on this single thread.
 */
public class SerialTaskThread extends Thread{

	private BlockingQueue<Object> taskQueue = new LinkedBlockingQueue<Object>();

	public SerialTaskThread() {
		super();
	}

	public SerialTaskThread(String threadName) {
		this();
		setName(threadName);
	}

	/**
	 * The queue is unbounded, so adding never blocks.
	 */
	public void scheduleTask(Runnable requestRunnable) {
		taskQueue.add(requestRunnable);
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Blocks while the queue is empty. An interrupt is logged and waiting resumes. A
				// RuntimeException from a task is logged and the next task runs.
				Object task = taskQueue.take();
				if (task instanceof Runnable) {
					Runnable runnable = (Runnable)task;
					try {
						runnable.run();
					} catch (RuntimeException e) {
						AppLog.error(e);
					}
				} else {
                    // Exit when any other type of object presents.
					return;
				}
			} catch (InterruptedException e) {
                AppLog.d("error", e.getStackTrace().toString());
			}
		}
	}
}
