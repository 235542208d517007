/*
 * Carries what a CommRun task needs: the sub-id and a value, or the IPTable of a device; subid
 * stays -1 when it is built from a device.
 */
package tw.drasazo.peter.Comm;

import tw.drasazo.peter.Var.IPTable;

/**
 * The argument of a CommRun: a household door's sub-id with a value, or a device of a link.
 */
public class CommLinkEvent {
    public int subid = -1;
    public int value;
    public IPTable table;

    public CommLinkEvent(int subid) {
        this.subid = subid;
    }

    public CommLinkEvent(int subid, int value) {
        this.subid = subid;
        this.value = value;
    }

    public CommLinkEvent(CommSIP sip, IPTable table) {
        this.table = table;
    }
}
