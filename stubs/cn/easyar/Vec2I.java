// Stand-in for the EasyAR SDK (an AR engine no registry serves): a pair of ints.
package cn.easyar;

public class Vec2I {
    public int[] data;

    public Vec2I(int data0, int data1) {
        data = new int[]{data0, data1};
    }
}
