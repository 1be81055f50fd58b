// Stand-in for the Windows API binding, which this machine lacks: a plain value holder.
package wow.win32tools.parameter;

public class POINTER {

    private P_Byte target;

    private POINTER(P_Byte target) {
        this.target = target;
    }

    public static POINTER create(P_Byte target) {
        return new POINTER(target);
    }

    public P_Byte getTarget() {
        return target;
    }
}
