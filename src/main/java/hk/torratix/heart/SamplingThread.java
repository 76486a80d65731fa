package hk.torratix.heart;

import android.util.Log;

/**
 * Samples the live heart-rate estimate once a second into the log while the monitor's screen is
 * open.
 */
public class SamplingThread extends Thread {

    private final HeartRateMonitor monitor;

    public SamplingThread(HeartRateMonitor monitor) {
        this.monitor = monitor;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!monitor.isFinishing() && !monitor.isDestroyed()) {
            Log.d("SamplingThread", "bpm " + HeartRateMonitor.currentBpm);
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
