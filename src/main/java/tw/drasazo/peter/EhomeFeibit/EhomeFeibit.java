/*
 * Builds command frames for a gateway reached over a FeibitConnLink. Each command template is an
 * instance array, so every object patches its own copy. The constructors store the link, serial
 * string, serial bytes and IP, and then write the first four serial bytes into offsets 2–5 of each
 * template. The constructor taking a short address and endpoint also writes them into device
 * command templates at fixed offsets. comb_short and conv_u16 turn received bytes into numbers.
 */
package tw.drasazo.peter.EhomeFeibit;

import tw.drasazo.peter.Entry.EntryData;

public class EhomeFeibit extends EntryData {
    private static final String LOG_TAG = EhomeFeibit.class.getSimpleName();

    /**
     * Must hold at least four bytes, because copy_sn reads indices 0–3 for every template.
     */
    byte[] sn_value = null;
    FeibitConnLink cur_link = null;
    public String server_sn = null;
    public String server_ip = null;

    public boolean on_line = false;
    public boolean active = true;

    //layout: length(2), server SN(4), 0xFE, command, payload
    protected byte[] cmd_server_dev_list = {0x08,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x81};

    protected byte[] cmd_ser_del_dev = {0x15,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x95,
                                        (byte)0x0C,(byte)0x02,(byte)0xAA,(byte)0xAA,(byte)0xEE,(byte)0xEE,(byte)0xEE,
                                        (byte)0xEE,(byte)0xEE,(byte)0xEE,(byte)0xEE,(byte)0xEE,(byte)0xDD};

    protected byte[] cmd_ser_learn = {0x08,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x9F};
    protected byte[] cmd_ser_reset = {0x0A,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0xA1,0x01,
                                      (byte)0xAA};

    /**
     * In the status and device templates, the short address goes to offsets 10–11 and the endpoint
     * to offset 18.
     */
    protected byte[] cmd_get_status_onoff = {0x15,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x85,
                                             (byte)0x0C,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,
                                             0x00,0x00,0x00,(byte)0xEE,0x00,0x00};

    protected byte[] cmd_get_status_bri = {0x15,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x86,
                                           (byte)0x0C,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xEE,0x00,0x00};

    protected byte[] cmd_get_status_hue = {0x15,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x87,
                                           (byte)0x0C,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xEE,0x00,0x00};

    protected byte[] cmd_get_status_sat = {0x15,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x88,
                                            (byte)0x0C,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xEE,0x00,0x00};


    protected byte[] cmd_dev_onoff = {0x16,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x82,
                                      (byte)0x0D,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0xBB,0x00,0x00,(byte)0xBB};

    protected byte[] cmd_dev_light_bri = {0x18,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x83,
                                            (byte)0x0F,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,
                                            (byte)0xBB,0x00,0x00,(byte)0xBB,0x00,0x00};

    protected byte[] cmd_dev_light_hue_sat = {0x19,0x00,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xCC,(byte)0xFE,(byte)0x84,
                                        (byte)0x0F,(byte)0x02,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,
                                        (byte)0xBB,0x00,0x00,(byte)0xBB,(byte)0xBB,0x00,0x00};

    EhomeFeibit(FeibitConnLink feb, String sn, byte[] sn_value, String ip){
        init_server_para(feb, sn, sn_value, ip);
    }

    /**
     * Takes the link, serial and IP from an existing FeibitServer, so fs.sn_value must already be
     * set.
     */
    EhomeFeibit(FeibitServer fs, int short_addr, int end_point){
        init_server_para(fs.cur_link, fs.server_sn, fs.sn_value, fs.server_ip);
        init_cmd_dev_short_addr(short_addr, end_point);
    }

    /**
     * Writes the address low byte first: short_addr 0x1234 puts 0x34 at short_addr_addr and 0x12
     * after it. The cast keeps only the low 8 bits of end_point.
     */
    protected void copy_short_addr(byte[]buf, int short_addr_addr, int end_point_addr, int short_addr, int end_point){
        buf[short_addr_addr] = (byte)(short_addr & 0xff);
        buf[short_addr_addr + 1] = (byte)((short_addr >> 8) & 0xff);
        buf[end_point_addr] = (byte)end_point;
    }

    void init_cmd_dev_short_addr(int short_addr, int end_point){
        copy_short_addr(cmd_dev_onoff,10,18,short_addr,end_point);
        copy_short_addr(cmd_dev_light_bri,10,18,short_addr,end_point);
        copy_short_addr(cmd_dev_light_hue_sat,10,18,short_addr,end_point);

        copy_short_addr(cmd_get_status_onoff,10,18,short_addr,end_point);
        copy_short_addr(cmd_get_status_bri,10,18,short_addr,end_point);
        copy_short_addr(cmd_get_status_hue,10,18,short_addr,end_point);
        copy_short_addr(cmd_get_status_sat,10,18,short_addr,end_point);
        copy_short_addr(cmd_ser_del_dev,10,20,short_addr,end_point);
    }

    void init_cmd_server_sn(){
        copy_sn(cmd_server_dev_list);
        copy_sn(cmd_get_status_onoff);
        copy_sn(cmd_get_status_bri);
        copy_sn(cmd_get_status_hue);
        copy_sn(cmd_get_status_sat);

        copy_sn(cmd_dev_onoff);
        copy_sn(cmd_dev_light_bri);
        copy_sn(cmd_dev_light_hue_sat);

        copy_sn(cmd_ser_del_dev);
        copy_sn(cmd_ser_learn);
        copy_sn(cmd_ser_reset);
    }

    /**
     * sn_value has to be stored before init_cmd_server_sn(), because copy_sn reads the field and
     * not the parameter.
     */
    void init_server_para(FeibitConnLink feb, String sn, byte[] sn_value, String ip){
        cur_link = feb;
        server_sn = sn;
        this.sn_value = sn_value;
        server_ip = ip;

        init_cmd_server_sn();
    }

    //copy the first 4 bytes of the server SN into bytes 2~5
    void copy_sn(byte[]buf){
        for(int i=0;i<4;i++)
            buf[i+2] = sn_value[i];
    }


    /**
     * Scales a raw reading down by 100; for example, 2550 becomes 25.5.
     */
    float conv_u16(int value){
        return value/(float)(100);
    }

    /**
     * Joins two bytes, low first, into an unsigned value from 0 to 65535, adding 256 to undo
     * Java's signed bytes. For example, 0x34 and (byte)0xFF (-1 becomes 255) give 0xFF34, which is
     * 65332. start + 1 must lie inside buf.
     */
    int comb_short(byte[]buf, int start){
        int tmp = 0;

        tmp = buf[start+1] < 0 ? buf[start+1] + 256:buf[start+1];
        tmp = tmp<<8;
        tmp |= buf[start] < 0 ? buf[start] + 256:buf[start];

        return tmp;
    }

}
