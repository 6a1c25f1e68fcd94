/*
 * Routes each scanned text frame by its prefix: "QRS1:" goes to the legacy receiver and "QRS2:" to
 * the version-2 receiver. Progress and file queries are answered from whichever protocol the
 * transfer has locked onto. The lock is taken only after a receiver reports a nonzero frame total,
 * and reset clears both receivers and the lock. All methods synchronize on the instance, so accept
 * and the getters can be called from different threads.
 */
package ro.renvarex.qrsend.transport;

import ro.renvarex.qrsend.transport.v2.V2Receiver;

/** Protocol-dispatching receiver. */
public final class TransferInbox {
    public enum Result { ACCEPTED, DUPLICATE, FOREIGN, INVALID, COMPLETE }
    private final TransferReceiver legacy = new TransferReceiver();
    private final V2Receiver modern = new V2Receiver();
    /**
     * This is 0 until a receiver reports a frame total, and 1 or 2 afterwards. While it is 0,
     * every getter reads the version-2 receiver.
     */
    private int protocol;

    public synchronized Result accept(String data) {
        int detected = data != null && data.startsWith("QRS1:") ? 1
                : data != null && data.startsWith("QRS2:") ? 2 : 0;
        if (detected == 0) return Result.INVALID;
        // Once the protocol is locked, frames of the other protocol are refused without reaching
        // either receiver.
        if (protocol != 0 && protocol != detected) return Result.FOREIGN;
        // The receiver's result is converted by constant name, so valueOf throws
        // IllegalArgumentException if a receiver returns a name this enum lacks.
        Result result = Result.valueOf((detected == 1 ? legacy.accept(data) : modern.accept(data)).name());
        int total = detected == 1 ? legacy.getTotalCount() : modern.getTotalCount();
        if (total > 0) protocol = detected;
        return result;
    }
    public synchronized int getProtocol() { return protocol; }
    public synchronized int getReceivedCount() { return protocol == 1 ? legacy.getReceivedCount() : modern.getReceivedCount(); }
    public synchronized int getTotalCount() { return protocol == 1 ? legacy.getTotalCount() : modern.getTotalCount(); }
    public synchronized int getReceivedByteCount() { return protocol == 1 ? legacy.getReceivedByteCount() : modern.getReceivedByteCount(); }
    public synchronized int getFileSize() { return protocol == 1 ? legacy.getFileSize() : modern.getFileSize(); }
    public synchronized String getFileName() { return protocol == 1 ? legacy.getFileName() : modern.getFileName(); }
    public synchronized String getMimeType() { return protocol == 1 ? legacy.getMimeType() : modern.getMimeType(); }
    public synchronized double getProgress() { return protocol == 1 ? legacy.getProgress() : modern.getProgress(); }
    public synchronized boolean isComplete() { return protocol == 1 ? legacy.isComplete() : modern.isComplete(); }
    public synchronized byte[] getData() { return protocol == 1 ? legacy.getData() : modern.getData(); }
    public synchronized String getSha256Hex() { return protocol == 1 ? legacy.getSha256Hex() : modern.getSha256Hex(); }
    public synchronized void reset() { legacy.reset(); modern.reset(); protocol = 0; }
}
