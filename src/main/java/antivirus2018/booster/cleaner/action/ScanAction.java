/*
 * Base for one scan step that reports its progress to a ScanListener on the UI thread. A subclass
 * calls responseStart(), any number of responseUpdated() calls, then responseFinish(). Each call
 * builds a ScanItem from getResponseResult(), stamped with the type, state and minDuration. An
 * optional timeout races the finish for the shared ended flag, so at most one of the two is
 * reported. cancel() stops all later notifications and unschedules the timeout.
 */
package antivirus2018.booster.cleaner.action;

import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One step of a security scan, run off the UI thread. state: 0 not started, 1 started, 2 updated,
 * 3 finished, 4 timed out (reported through onError). The finish is held back until minDuration
 * has passed since the start; the listener gets minDuration as the start item's timestamp.
 */
public abstract class ScanAction implements Runnable {

    public enum ActionType {
        ACTION_WIFI_ENCRYPT(1),
        ACTION_SSL_SAFE(2),
        ACTION_ARP_SAFE(3),
        ACTION_DNS_SAFE(4),
        ACTION_ROOT_SAFE(5),
        ACTION_VIRUS(6),
        ACTION_SPITE_APP(7);

        private final int type;

        ActionType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public interface ScanListener {
        void onScanActionStart(ScanItem item);

        void onScanActionUpdated(ScanItem item);

        void onScanActionFinish(ScanItem item);

        void onError(ScanItem item);
    }

    protected ActionType actionType;
    /**
     * Volatile because the timeout task and the scan thread both write it and notifyListener reads
     * it.
     */
    protected volatile int state = 0;
    protected long minDuration = 0;
    /** 0 means no timeout. */
    protected long timeout = 0;
    /**
     * Set by cancel(); checked before each notification and before the finish delay.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final ScanListener listener;
    /**
     * Claimed by whichever of responseFinish and the timeout task gets there first; the other one
     * reports nothing.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);
    private long startTime;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (ended.compareAndSet(false, true)) {
                state = 4;
                if (!cancelled.get()) {
                    notifyListener();
                }
            }
        }
    };

    public ScanAction(ScanListener listener) {
        this.listener = listener;
    }

    protected abstract ScanItem getResponseResult();

    public void cancel() {
        cancelled.set(true);
        TaskScheduler.removeScheduledTask(timeoutTask);
    }

    private ScanItem buildItem() {
        ScanItem item = getResponseResult();
        item.type = actionType;
        item.level = state;
        item.timestamp = minDuration;
        return item;
    }

    /** The listener hears of the current state on the UI thread, where the scan pages update their views. */
    private void notifyListener() {
        // Captures state and builds the item now, on the scan thread, so a later state change
        // cannot alter what the UI runnable delivers; 4 and any other value go to onError.
        final int event = state;
        final ScanItem item = buildItem();
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == 1) {
                    listener.onScanActionStart(item);
                } else if (event == 2) {
                    listener.onScanActionUpdated(item);
                } else if (event == 3) {
                    listener.onScanActionFinish(item);
                } else {
                    listener.onError(item);
                }
            }
        });
    }

    protected void responseStart() {
        startTime = System.currentTimeMillis();
        state = 1;
        if (timeout > 0) {
            // The timeout counts from the start: with timeout 10000 it fires 10 s after
            // responseStart unless responseFinish removes it first.
            TaskScheduler.schedule(timeout, timeoutTask);
        }
        if (!cancelled.get()) {
            notifyListener();
        }
    }

    protected void responseUpdated() {
        if (ended.get()) {
            return;
        }
        state = 2;
        if (!cancelled.get()) {
            notifyListener();
        }
    }

    protected void responseFinish() {
        // Example: minDuration 2000 and a step that took 500 ms sleeps 1500 ms before finishing; a
        // step slower than minDuration, or a cancelled one, does not wait.
        long left = minDuration - (System.currentTimeMillis() - startTime);
        if (left > 0 && !cancelled.get()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and finishes early.
                Thread.currentThread().interrupt();
            }
        }
        // The timeout already fired and reported, so this finish is dropped.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        TaskScheduler.removeScheduledTask(timeoutTask);
        state = 3;
        if (!cancelled.get()) {
            notifyListener();
        }
    }
}
