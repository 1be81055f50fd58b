// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class P_Byte {

    private byte[] data;

    private P_Byte(byte[] data) {
        this.data = data;
    }

    public static P_Byte create(int length, byte[] initial) {
        P_Byte p = new P_Byte(new byte[length]);
        if (initial != null) {
            p.setValue(initial);
        }
        return p;
    }

    public static P_Byte create(byte value) {
        return new P_Byte(new byte[]{value});
    }

    public void setValue(byte[] value) {
        System.arraycopy(value, 0, data, 0, Math.min(value.length, data.length));
    }

    public byte getElement(int index) {
        return data[index];
    }

    public byte[] getData() {
        return data;
    }
}
