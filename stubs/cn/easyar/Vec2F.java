// Stand-in for the EasyAR SDK (an AR engine no registry serves): a pair of floats.
package cn.easyar;

public class Vec2F {
    public float[] data;

    public Vec2F(float data0, float data1) {
        data = new float[]{data0, data1};
    }
}
