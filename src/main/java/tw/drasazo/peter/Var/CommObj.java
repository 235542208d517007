/*
 * Describes one intercom device by its model id and sub-id, device id, device sub-id and IP, and
 * keeps derived views of it in step. Each setter records in a bit flag which field has changed,
 * and any change runs make(), which looks up the ModelType and ModelSimple and rebuilds user and
 * the info text. chk_valid reports whether all five fields have been set since clr_valid, and
 * chk_updated reports and clears whether the latest change went through. parse_user fills the same
 * fields from an underscore-separated name without going through the setters.
 */
package tw.drasazo.peter.Var;

import android.util.Log;

import tw.drasazo.peter.Entry.EntryData;

public class CommObj extends EntryData {
    private static final String LOG_TAG = CommObj.class.getSimpleName();

    private static final String sep = "_";
    /**
     * One builder shared by every instance; make_user empties it before each use, so nothing
     * carries over between calls.
     */
    private static StringBuilder build = new StringBuilder();

    /**
     * Device category keyed by model_id alone; Unknown (-1) is the fallback for any id not listed,
     * e.g. 200.
     */
    public enum ModelSimple{
        Management  (210,"管理員機"),
        SystemDoor  (220,"系統門口機"),
        Indoor      (230,"室內機"),
        IPCam       (240,"IPCAM"),
        HH_Door     (250,"住戶門口機"),
        Emergency   (260,"緊急對講機"),
        Unknown     (-1,"未定義");

        private ModelSimple(int m,String n){
            model_id = m;
            name = n;
        }
        public final int model_id;
        public final String name;

        public boolean the_same(int md){
            return model_id==md;
        }

        public boolean the_same(ModelType md){
            return model_id==md.model_id;
        }

        public static ModelSimple get(int mid){
            for(ModelSimple m : values()){
                if (m.model_id == mid)return m;
            }
            return Unknown;
        }

        public static ModelSimple get(ModelType m){
            for(ModelSimple s : values()){
                if (s.model_id == m.model_id)return s;
            }
            return Unknown;
        }
    }

    /**
     * One entry per (model_id, model_subid) pair; the model text is not unique, since all the
     * PDV5700 entries share it.
     */
    public enum ModelType{
        // Server
        CMS (200, 1,"CMS","系統管理中心"),

        // Management
        AdminPC (210,1,"AdminPC","PC管理員機"),
        PMA6000 (210,2,"PMA6000","管理員機"),

        // System door
        PDV4100 (220,1,"PDV4100","觸控屏系統門口機"),
        PDV4121 (220,2,"PDV4121","4吋物理按鍵系統門口機"),
        PDV1501 (220,3,"PDV1501","15吋物理按鍵系統門口機"),
        PDV1511 (220,4,"PDV1511","10吋物理按鍵系統門口機"),

        // Indoor
        PV540   (230,1,"PV540","10吋室內機"),
        PV7100  (230,2,"PV7100","7吋室內機"),
        PHV7102 (230,3,"PHV7102","7吋簡易版室內機"),
        PHV7XX1 (230,4,"PHV7101","10吋簡易版室內機"),
        PHV7300 (230,5,"PHV7300","7吋IOT室內機"),

        // IPCam
        IPCam   (240,1,"IPCam","IP攝影機"),
        IPCam3rd(240,2,"IPCam3rd","第三方IP攝影機"),

        // Household door
        PDV5700_H  (250,1,"PDV5700","住戶門口機"),
        PDV5700_H1 (250,2,"PDV5700","住戶門口機"),
        PDV5700_H2 (250,3,"PDV5700","住戶門口機"),
        PDV5700_H3 (250,4,"PDV5700","住戶門口機"),
        PDV5700_H4 (250,5,"PDV5700","住戶門口機"),
        PDV5700_H5 (250,6,"PDV5700","住戶門口機"),
        PDV5700_H6 (250,7,"PDV5700","住戶門口機"),
        PDV5700_H7 (250,8,"PDV5700","住戶門口機"),
        PDV5700_H8 (250,9,"PDV5700","住戶門口機"),
        PDV5700_H9 (250,10,"PDV5700","住戶門口機"),
        PDV5700_H10(250,11,"PDV5700","住戶門口機"),

        // Emergency
        PDV5700_E  (260,1,"PDV5700","緊急對講機"),
        PDV5700_E1 (260,2,"PDV5700","緊急對講機"),
        PDV5700_E2 (260,3,"PDV5700","緊急對講機"),
        PDV5700_E3 (260,4,"PDV5700","緊急對講機"),
        PDV5700_E4 (260,5,"PDV5700","緊急對講機"),
        PDV5700_E5 (260,6,"PDV5700","緊急對講機"),
        PDV5700_E6 (260,7,"PDV5700","緊急對講機"),
        PDV5700_E7 (260,8,"PDV5700","緊急對講機"),
        PDV5700_E8 (260,9,"PDV5700","緊急對講機"),
        PDV5700_E9 (260,10,"PDV5700","緊急對講機"),
        PDV5700_E10(260,11,"PDV5700","緊急對講機"),

        Unknown (0,0,"Unknown","未知機種");

        private ModelType(int mid,int sid,String m,String n){
            model_id = mid;
            model_subid = sid;
            model = m;
            name = n;
            // Derived from the main id only, so CMS (200) and Unknown (0) both get
            // ModelSimple.Unknown.
            model_s = ModelSimple.get(mid);
        }
        public int model_id;
        public int model_subid;
        public String model;
        public String name;
        public ModelSimple model_s;

        /**
         * Returns the first entry in declaration order whose model text matches exactly, so
         * "PDV5700" yields PDV5700_H and never an emergency entry, and "PHV7101" yields PHV7XX1.
         */
        public static ModelType get(String m){
            for(ModelType e : values()){
                if (m.compareTo(e.model) == 0)return e;
            }
            return Unknown;
        }

        /**
         * Both ids must match; e.g. (230,2) gives PV7100 while (230,9) gives Unknown.
         */
        public static ModelType get(int mid,int sid){
            for(ModelType e : values()){
                if ((e.model_id==mid) && (e.model_subid==sid))return e;
            }
            return Unknown;
        }
    }

    /**
     * Bits set by the setters when a field changes: FLAG_MODEL is 3, FLAG_DEVID is 12 and FLAG_ALL
     * is 31, all five bits together.
     */
    private static final int FLAG_MODEL_ID     = 1;
    private static final int FLAG_MODEL_SUBID  = 2;
    private static final int FLAG_ID           = 4;
    private static final int FLAG_SUBID        = 8;
    private static final int FLAG_MODEL        = FLAG_MODEL_ID + FLAG_MODEL_SUBID;
    private static final int FLAG_DEVID        = FLAG_ID + FLAG_SUBID;
    private static final int FLAG_IP           = 16;
    private static final int FLAG_ALL          = FLAG_MODEL+FLAG_DEVID+FLAG_IP;

    /**
     * The -1 start values make the first setter call count as a change unless it passes -1 itself.
     */
    public int model_id     = -1;
    public int model_subid  = -1;
    public String id;
    public byte[] id_bytes;
    public int subid        = -1;
    public String ip;
    public String user      = null;
    public String info;
    public ModelType model_type;
    public ModelSimple model_simple;

    /**
     * True after a constructor or a setter that changed a field; a setter call that changes
     * nothing resets it to false.
     */
    private boolean updated = false;
    int flag = 0;

    public CommObj(){
    }

    /**
     * Every field goes through its setter, so each flag bit is set unless the value equals the -1
     * default (e.g. dsid -1), which leaves chk_valid false.
     */
    public CommObj(int mid,int msid,String did,int dsid,String addr){
        set_model_id(mid);
        set_model_subid(msid);
        set_id(did);
        set_subid(dsid);
        set_ip(addr);
        updated = true;
        make();
    }

    /**
     * An unrecognised model name gives ModelType.Unknown, whose ids are 0 and 0.
     */
    public CommObj(String m,String id,int sid,String ip){
        model_type = ModelType.get(m);
        set_model_id(model_type.model_id);
        set_model_subid(model_type.model_subid);
        set_id(id);
        set_subid(sid);
        set_ip(ip);
        updated = true;
        make_user(model_id, model_subid, id, subid);
    }

    /**
     * The new String copies give this object id and ip strings of its own rather than the
     * source's.
     */
    public CommObj(CommObj obj){
        set_model_id(obj.model_id);
        set_model_subid(obj.model_subid);
        set_id((obj.id==null) ? null : new String(obj.id));
        set_subid(obj.subid);
        set_ip((obj.ip!=null) ? new String(obj.ip) : null);
        updated = true;
        make();
    }

    public boolean set_model_id(int mid){
        // Cleared first so that a call changing nothing leaves updated false; make() sets it back
        // to true on a change.
        updated = false;
        if (model_id != mid){
            flag |= FLAG_MODEL_ID;
            model_id = mid;
            make();
            return true;
        }
        return false;
    }

    public boolean set_model_subid(int msid){
        updated = false;
        if (model_subid != msid){
            flag |= FLAG_MODEL_SUBID;
            model_subid = msid;
            make();
            return true;
        }
        return false;
    }

    public boolean set_id(String did){
        updated = false;
        // A null on either side always counts as a change, so calling set_id(null) twice sets
        // FLAG_ID both times.
        if ((id==null) || (did==null) || (id.compareTo(did) != 0)){
            flag |= FLAG_ID;
            id = did;
            id_bytes = (did==null) ? null : conv_id_bytes(did);
            make();
            return true;
        }
        return false;
    }

    public boolean set_subid(int dsid){
        updated = false;
        if (subid != dsid){
            flag |= FLAG_SUBID;
            subid = dsid;
            make();
            return true;
        }
        return false;
    }

    public boolean set_ip(String addr){
        updated = false;
        if ((ip==null) || (addr==null) || (ip.compareTo(addr) != 0)){
            flag |= FLAG_IP;
            // A null address stores a fixed default address instead, so ip is non-null after any
            // call.
            ip = (addr==null) ? "192.168.1.1" : addr;
            make();
            return true;
        }
        return false;
    }

    /**
     * Read-and-clear: a second call without a change in between returns false.
     */
    public boolean chk_updated(){
        boolean ret = updated;
        updated = false;
        return ret;
    }

    public void clr_valid(){
        flag = 0;
    }

    public boolean chk_valid(){
        // True only when every bit has been set since the last clr_valid; setting a field to its
        // current value does not set its bit.
        return (flag==FLAG_ALL);
    }

    public boolean id_valid(){
        return ((flag & FLAG_DEVID)==FLAG_DEVID);
    }

    public boolean model_valid(){
        return ((flag & FLAG_MODEL)==FLAG_MODEL);
    }

    /**
     * Builds an 8-byte id: a shorter id is right-aligned and padded on the left with 0x30 bytes,
     * e.g. "123" gives five 0x30 bytes followed by the bytes of "123"; a longer id keeps only its
     * first 8 bytes.
     */
    private byte[] conv_id_bytes(String did){
        final int LEN = 8;
        int n;
        int i;
        byte[] retnum = new byte[LEN];
        // The length is counted in encoded bytes, not characters.
        byte[] did_bytes = did.getBytes();
        n = did_bytes.length;
        if (n < LEN){
            for(i=0;i<LEN-n;i++){ // padding 0x30
                retnum[i] = 0x30;
            }
            for(;i<LEN;i++){
                retnum[i] = did_bytes[i-(LEN-n)];
            }
        }
        else{  // 8 or longer: keep the first 8
            for(i=0;i<LEN;i++){
                retnum[i] = did_bytes[i];
            }
        }
        return retnum;
    }

    /**
     * Recomputes both enum views from the current ids, then user and info, so they always match
     * the latest setter call.
     */
    private void make(){
        updated = true;
        model_type = ModelType.get(model_id, model_subid);
        model_simple = ModelSimple.get(model_id);
        make_user(model_id, model_subid, id, subid);
    }

    /**
     * Overloads rather than overrides Object.equals; it compares model_type, subid, id and ip, but
     * not the raw model ids.
     */
    public boolean equals(CommObj obj){
        return ((model_type==obj.model_type) && (subid==obj.subid) &&
                (id.compareTo(obj.id) == 0) && (ip.compareTo(obj.ip)==0)) ? true : false;
    }

    public boolean equalsByUser(String name){
        return ((name!=null) && (user!=null) && (name.compareTo(user)==0)) ? true : false;
    }

    public boolean equalsByIP(String addr){
        return ((addr!=null) && (ip!=null) && (addr.compareTo(ip)==0)) ? true : false;
    }

    public void copy(CommObj obj){
        set_model_id(obj.model_id);
        set_model_subid(obj.model_subid);
        set_id((obj.id==null) ? null : new String(obj.id));
        set_subid(obj.subid);
        set_ip((obj.ip!=null) ? new String(obj.ip) : null);
        updated = true;
        make();
    }

    /**
     * Sets user to a copy of did and builds info as MODEL, ID, SUB and IP fields, using the
     * current model_type and ip.
     */
    public void make_user(int mid,int msid,String did,int dsid){
        user = (did==null) ? null : new String(did);
        build.setLength(0);
        build.append("MODEL:");
        // Relies on model_type already being set; make() assigns it just before this call.
        build.append(model_type.toString());
        build.append(",ID:");
        build.append(did);
        build.append(",SUB:");
        build.append(dsid);
        build.append(",IP:");
        build.append(ip);
        info = build.toString();
    }

    /**
     * Expects "id_subid_modelid_modelsubid", e.g. "A12_2_230_1" gives id "A12", subid 2 and model
     * PV7100 in the Indoor category.
     */
    public boolean parse_user(String name){
        String[] s = name.split(sep);
        // Any field count other than four returns false and changes nothing.
        if ((s != null) && (s.length == 4)){
            try{
                id = s[0];
                subid = Integer.parseInt(s[1]);
                model_id = Integer.parseInt(s[2]);
                model_subid = Integer.parseInt(s[3]);
            }
            catch(Exception e){
                Log.e(LOG_TAG,"parse_user error:"+name);
                user = null;
                return false;
            }
            // The fields were assigned directly, so flag, id_bytes, info and updated keep their
            // earlier values.
            model_type = ModelType.get(model_id, model_subid);
            model_simple = ModelSimple.get(model_id);
            user = name;
            Log.i(LOG_TAG,"parse_user ok:"+id+","+subid+","+model_type+","+model_simple);
            return true;
        }
        return false;
    }


}
