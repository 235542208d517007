/*
 * Represents an access card id in four linked forms: an int, 4 little-endian bytes, an int array
 * of shifted copies, and a 10-digit decimal string built from two 5-digit halves. Each constructor
 * takes one form and derives the others through the helper conversions. Only the string
 * constructor can clear valid, when its input does not parse.
 */
package tw.drasazo.peter.Var;

public class AccessCard {
    public int id = 0;
    public String id_s;
    public byte[] id_b;
    public int[] id_i;
    public boolean valid = true;

    public AccessCard(int id) {
        this.id = id;
        this.id_b = i2b(this.id);
        this.id_i = i2i(this.id);
        this.id_s = b2s(this.id_b);
    }

    /**
     * On a bad string, id becomes 0 and valid becomes false, while id_s still holds the input as
     * given.
     */
    public AccessCard(String id) {
        this.id_s = id;
        this.id = s2i(id);
        this.id_b = i2b(this.id);
        this.id_i = i2i(this.id);
    }

    /**
     * Needs at least 4 bytes, since b2i and b2s read indexes 0 to 3.
     */
    public AccessCard(byte[] id) {
        this.id_b = id;
        this.id_s = b2s(this.id_b);
        this.id = b2i(this.id_b);
        this.id_i = i2i(this.id);
    }

    /**
     * Byte 0 is least significant. For example, {0x01,0x02,0x03,0x04} gives 0x04030201.
     */
    int b2i(byte[] card_id) {
        int id;

        id = (card_id[3] & 0xFF);
        id <<= 8;
        id = id | (card_id[2] & 0xFF);
        id <<= 8;
        id = id | (card_id[1] & 0xFF);
        id <<= 8;
        id = id | (card_id[0] & 0xFF);
        return id;
    }

    /**
     * Prints the upper and lower 16 bits as 5 decimal digits each. For example,
     * {0x39,0x30,0x01,0x00} gives a high half of 1 and a low half of 0x3039 = 12345, so the result
     * is "0000112345".
     */
    String b2s(byte[] card_id) {
        int h_data = ((card_id[3] & 0xff) << 8) | (0xFF & card_id[2]);
        int l_data = ((card_id[1] & 0xff) << 8) | (0xFF & card_id[0]);

        return String.format("%05d", h_data) + String.format("%05d", l_data);
    }

    /**
     * Reverse of b2s. Any length other than 10, or a half that won't parse or is over 65535, sets
     * valid false and returns 0.
     */
    int s2i(String card_s) {
        int h_data, l_data;

        if (card_s.length() == 10) {
            try {
                h_data = Integer.parseInt(card_s.substring(0, 5));
                l_data = Integer.parseInt(card_s.substring(5, 10));
                // Also catches signed input such as "-0001", because a negative half has the upper
                // bits set.
                if (((h_data | l_data) & ~0xFFFF) != 0)
                    throw new NumberFormatException(card_s);
                // The result is negative when the high half is 32768 or more.
                return (h_data << 16) | l_data;
            } catch (NumberFormatException e) {
                valid = false;
                return 0;
            }
        } else {
            valid = false;
            return 0;
        }
    }

    byte[] i2b(int id) {
        byte[] result = new byte[4];
        result[0] = (byte) (id >>> 0);
        result[1] = (byte) (id >>> 8);
        result[2] = (byte) (id >>> 16);
        result[3] = (byte) (id >>> 24);
        return result;
    }

    /**
     * Each entry is the id shifted but not masked. For example, 0x04030201 gives result[1] =
     * 0x040302, and only result[3] fits in a byte.
     */
    int[] i2i(int id) {
        int[] result = new int[4];

        result[0] = id >>> 0;
        result[1] = id >>> 8;
        result[2] = id >>> 16;
        result[3] = id >>> 24;
        return result;
    }
}
