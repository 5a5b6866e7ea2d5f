// Stand-in for the EasyAR SDK (an AR engine no registry serves): four ints.
package cn.easyar;

public class Vec4I {
    public int[] data;

    public Vec4I(int data0, int data1, int data2, int data3) {
        data = new int[]{data0, data1, data2, data3};
    }
}
