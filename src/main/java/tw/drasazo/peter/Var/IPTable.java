/*
 * Extends CommObj with an RTSP stream address and a connection flag. Constructors either fill the
 * CommObj fields through super or set subid, ip and fixed model values directly. The copy
 * constructor and copy duplicate the parent data plus rtsp.
 */
package tw.drasazo.peter.Var;

public class IPTable extends CommObj{
	public boolean connected = false;
	public String rtsp = null;

	public IPTable(){}

    /**
     * Both the subid-only and the subid-plus-ip constructors fix model_simple to HH_Door and
     * model_type to PDV5700_H.
     */
    public IPTable(int sub_id) {
        subid = sub_id;
        model_simple = CommObj.ModelSimple.HH_Door;
        model_type = CommObj.ModelType.PDV5700_H;
    }

    public IPTable(int sub_id, String ip) {
        subid = sub_id;
        this.ip = ip;
        model_simple = CommObj.ModelSimple.HH_Door;
        model_type = CommObj.ModelType.PDV5700_H;
    }

    public IPTable(int model_id, int model_subid, String name, int subid, String ip) {
        super(model_id, model_subid, name, subid, ip);
    }

    public IPTable(String model_str, String name, int subid, String ip) {
        super(model_str, name, subid, ip);
    }

    public IPTable(int model_id, int model_subid, String name, int subid, String ip, String rtsp) {
        super(model_id, model_subid, name, subid, ip);
        this.rtsp = rtsp;
    }

    public IPTable(IPTable iptable) {
        super(iptable);
        rtsp = ((iptable.rtsp == null) ? null : new String(iptable.rtsp));
    }

    public void copy(IPTable iptable) {
        super.copy(iptable);
        rtsp = ((iptable.rtsp == null) ? null : new String(iptable.rtsp));
    }

    public boolean isRtspExist(){
        if (rtsp != null && rtsp.indexOf("rtsp://") > -1) {
            return true;
        }
        return false;
    }

}
