/*
 * Carries one event from a DaemonTask: the task, optionally a peer ip and a payload, and a
 * DaemonStatus telling what happened.
 */
package tw.drasazo.peter.daemon;

public class DaemonData {
    public enum DaemonStatus {
        START,
        STOP,
        TIMEOUT,
        CONNECT_ERROR,
        DATA,
        SEND_FINISH,
        TCP_SERVER_START,
        SEND_ERROR,
    }

    public DaemonTask task;
    public String ip;
    public Object data;
    public DaemonStatus status;

    /**
     * Payload events always get status DATA; the other constructors leave data null, and the
     * two-argument one leaves ip null too.
     */
    public DaemonData(DaemonTask task, String ip, Object data) {
        this.task = task;
        this.ip = ip;
        this.data = data;
        this.status = DaemonStatus.DATA;
    }

    public DaemonData(DaemonTask task, String ip, DaemonStatus status) {
        this.task = task;
        this.ip = ip;
        this.status = status;
    }

    public DaemonData(DaemonTask task, DaemonStatus status) {
        this.task = task;
        this.status = status;
    }
}
