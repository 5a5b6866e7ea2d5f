// Stand-in for the EasyAR SDK (an AR engine no registry serves): a column-major 4x4 matrix.
package cn.easyar;

public class Matrix44F {
    public float[] data;

    public Matrix44F(float[] data) {
        this.data = data;
    }
}
