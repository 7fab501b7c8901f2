// Stand-in for the support library's CancellationSignal: wraps the framework's signal.
package android.support.v4.os;

public class CancellationSignal {
    private final android.os.CancellationSignal signal = new android.os.CancellationSignal();

    public void cancel() {
        signal.cancel();
    }

    public android.os.CancellationSignal getCancellationSignalObject() {
        return signal;
    }
}
