/*
 * Decides when the camera may refocus on its own after QR reads stop. Callers report reads and
 * focus requests with timestamps, and takeAutomaticAttempt grants one attempt per loss, at most
 * three until reset, spaced by a cooldown.
 */
package ro.renvarex.qrsend.camera;

final class FocusRecoveryPolicy {
    static final long LOST_QR_DELAY_MS = 2_000L;
    static final long FOCUS_COOLDOWN_MS = 10_000L;
    static final int MAX_AUTOMATIC_ATTEMPTS = 3;

    private long lastQrReadMs = -1L;
    private long lastFocusMs = -1L;
    private int automaticAttempts;
    // Only one automatic attempt per stretch without a QR read.
    private boolean attemptedDuringLoss;

    void reset() {
        lastQrReadMs = -1L;
        lastFocusMs = -1L;
        automaticAttempts = 0;
        attemptedDuringLoss = false;
    }

    void onQrRead(long nowMs) {
        lastQrReadMs = nowMs;
        attemptedDuringLoss = false;
    }

    void onFocusRequested(long nowMs) {
        lastFocusMs = nowMs;
    }

    /**
     * Example: with a read at 1000 ms and no earlier focus, a call at 3500 ms passes every check
     * and returns true, while a call at 4000 ms fails because this loss already had its attempt.
     * Reads clear the per-loss flag but not the total count.
     */
    boolean takeAutomaticAttempt(long nowMs) {
        if (lastQrReadMs < 0
                || nowMs - lastQrReadMs < LOST_QR_DELAY_MS
                || attemptedDuringLoss
                || automaticAttempts >= MAX_AUTOMATIC_ATTEMPTS
                || (lastFocusMs >= 0
                && nowMs - lastFocusMs < FOCUS_COOLDOWN_MS)) {
            return false;
        }
        attemptedDuringLoss = true;
        automaticAttempts++;
        lastFocusMs = nowMs;
        return true;
    }
}
