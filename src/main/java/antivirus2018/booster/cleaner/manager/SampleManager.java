/*
 * Reference-counted wrapper around one NetworkSampler that republishes every traffic snapshot on
 * the default EventBus as a ProcessHolder. Callers pair start() with stop(), and the sampler runs
 * from the first start to the stop that brings the count back to zero. Screen-off and screen-on
 * events delivered through EventBus stretch the sample period to 30 minutes and then restore the
 * previous one.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.callback.DataUpdateListener;
import antivirus2018.booster.cleaner.common.NetworkSampler;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ProcessHolder;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.model.pojo.TrafficSnapshot;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * 采样管理器
 */
public class SampleManager {
    private static SampleManager sInstance;

    /**
     * Period to restore on screen-on. It is set to 0 after restoring, so a second screen-on does
     * not reapply it.
     */
    private long savedSamplePeriod = 3000;

    /**
     * Number of outstanding start() calls; 0 means the sampler is stopped.
     */
    private AtomicInteger startCount = new AtomicInteger(0);

    private SampleListener sampleListener;

    private NetworkSampler sampler;

    //自定义监听器，当数据更新时发送消息
    class SampleListener implements DataUpdateListener {
        @Override
        public void updateData(TrafficSnapshot data) {
            postSampleEvent(data);
        }
    }

    private SampleManager() {
        sampleListener = new SampleListener();
        sampler = new NetworkSampler("single-sampler");
        startCount.set(0);
        // Registration is what routes ScreenOffEvent and ScreenOnEvent to the
        // onEventBackgroundThread handlers, which EventBus runs off the posting thread.
        EventBus.getDefault().register(this);
    }

    //获取单例
    public static SampleManager instance() {
        if (sInstance == null) {
            synchronized (SampleManager.class) {
                if (sInstance == null) {
                    sInstance = new SampleManager();
                }
            }
        }
        return sInstance;
    }

    private void logMessage(String msg){
        AppLog.d("sample-manager", msg);
    }

    //发送采样数据更新事件
    private void postSampleEvent(TrafficSnapshot data) {
        EventBus.getDefault().post(new ProcessHolder(data));
    }

    //启动采样器
    private void startSampler() {
        sampler.start();
        sampler.addListener(sampleListener);
    }

    //停止采样器
    private void stopSampler(){
        sampler.stop();
        sampler.removeListener(sampleListener);
    }

    /**
     * Only the first caller starts the sampler and attaches the listener; later callers just
     * increment. For example, start, start, stop leaves the count at 1 with sampling still
     * running.
     */
    public synchronized void start() {
        if (startCount.get() == 0) {
            startSampler();
            logMessage("start sampler!");
        } else {
            logMessage("already started!");
        }
        startCount.getAndIncrement();
    }

    public synchronized void stop() {
        // Only the call that brings the count to 0 stops the sampler and detaches the listener.
        if (startCount.decrementAndGet() == 0) {
            stopSampler();
            logMessage("stop sampler");
        } else {
            logMessage("already stopped!");
        }
    }

    //降低采样频率
    private void slowDownSampling() {
        // Saves the current period before overwriting it, so recoverSampling can put it back.
        // 1800000 ms is 30 minutes.
        savedSamplePeriod = sampler.getSamplePeriod();
        sampler.setSamplePeriod(1800000L);
        logMessage("slow frequency!");
    }

    //恢复采样频率
    private void recoverSampling() {
        // Restores only a positive saved period. Because the field starts at 3000, a screen-on
        // before any screen-off sets the period to 3000 ms.
        if (savedSamplePeriod > 0) {
            sampler.setSamplePeriod(savedSamplePeriod);
            savedSamplePeriod = 0;
        }
        logMessage("recover frequency!");
    }

    public void onEventBackgroundThread(ScreenOffEvent e) {
        slowDownSampling();
    }

    public void onEventBackgroundThread(ScreenOnEvent e) {
        recoverSampling();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }
}
