/*
 * Stand-in for org.oscim.renderer.GLMatrix of VTM 0.9.2 (org.mapsforge:vtm). The library's class
 * keeps its matrix in native memory through JNI, which the JVM under Robolectric cannot load, so
 * org.oscim.map.Map could not be constructed. This class has the same public API and does the same
 * 4x4 float matrix maths in plain Java: column-major order as in OpenGL, angles in degrees.
 */
package org.oscim.renderer;

import org.oscim.backend.GLAdapter;

import java.nio.FloatBuffer;

/**
 * Keeps the matrix in val, with row r and column c at index c * 4 + r; each set method first
 * resets it to identity and then fills only its own entries, and every product is built in tmp
 * before being copied back, so a matrix may be multiplied by itself. The prj methods apply the
 * whole matrix to points taken with w = 1 and divide by the resulting w.
 */
public class GLMatrix {

    private static final String INVALID_INPUT = "Bad Array!";

    private final float[] val = new float[16];
    private final float[] tmp = new float[16];
    private final FloatBuffer buffer = FloatBuffer.allocate(16);

    public GLMatrix() {
        setIdentity();
    }

    /** Sets the matrix from a float[16] in column-major order. */
    public void set(float[] m) {
        if (m == null || m.length != 16) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        System.arraycopy(m, 0, val, 0, 16);
    }

    /** Writes the matrix into a float[16] in column-major order. */
    public void get(float[] m) {
        if (m == null || m.length != 16) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        System.arraycopy(val, 0, m, 0, 16);
    }

    public void copy(GLMatrix mat) {
        System.arraycopy(mat.val, 0, val, 0, 16);
    }

    /** Projects the point (vec[0], vec[1], vec[2]) in place, dividing by w. */
    public void prj(float[] vec) {
        if (vec == null || vec.length < 3) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        project3(vec, 0, vec, 0);
    }

    /** Projects cnt points of 3 floats in place, starting at point offset. */
    public void prj3D(float[] vec, int offset, int cnt) {
        if (vec == null || vec.length / (offset + cnt) < 1) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        for (int i = 0; i < cnt; i++) {
            int p = (offset + i) * 3;
            project3(vec, p, vec, p);
        }
    }

    /** Projects cnt points of 2 floats (z = 0) in place, starting at point offset. */
    public void prj2D(float[] vec, int offset, int cnt) {
        if (vec == null || offset < 0 || (cnt + offset) * 2 > vec.length) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        for (int i = 0; i < cnt; i++) {
            int p = (offset + i) * 2;
            project2(vec, p, vec, p);
        }
    }

    /** Projects length points of 2 floats (z = 0) from src to dst, offsets counted in points. */
    public void prj2D(float[] src, int src_offset, float[] dst, int dst_offset, int length) {
        if (src == null || src_offset < 0 || length + src_offset * 2 > src.length) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        for (int i = 0; i < length; i++) {
            project2(src, (src_offset + i) * 2, dst, (dst_offset + i) * 2);
        }
    }

    /** this = this * rhs */
    public void multiplyRhs(GLMatrix rhs) {
        mul(val, rhs.val, tmp);
        System.arraycopy(tmp, 0, val, 0, 16);
    }

    /** this = lhs * this */
    public void multiplyLhs(GLMatrix lhs) {
        mul(lhs.val, val, tmp);
        System.arraycopy(tmp, 0, val, 0, 16);
    }

    /** this = lhs * rhs */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        mul(lhs.val, rhs.val, tmp);
        System.arraycopy(tmp, 0, val, 0, 16);
    }

    /** this = transpose(mat) */
    public void transposeM(GLMatrix mat) {
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                tmp[c * 4 + r] = mat.val[r * 4 + c];
            }
        }
        System.arraycopy(tmp, 0, val, 0, 16);
    }

    /** Sets a rotation of angle degrees around the axis (x, y, z). */
    public void setRotation(float a, float x, float y, float z) {
        setIdentity();
        double rad = Math.toRadians(a);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        float nc = 1.0f - c;
        val[0] = x * x * nc + c;
        val[1] = y * x * nc + z * s;
        val[2] = x * z * nc - y * s;
        val[4] = x * y * nc - z * s;
        val[5] = y * y * nc + c;
        val[6] = y * z * nc + x * s;
        val[8] = x * z * nc + y * s;
        val[9] = y * z * nc - x * s;
        val[10] = z * z * nc + c;
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        val[12] = x;
        val[13] = y;
        val[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        val[0] = x;
        val[5] = y;
        val[10] = z;
    }

    /** Scales x and y by scale and translates by (tx, ty). */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        val[0] = scale;
        val[5] = scale;
        val[12] = tx;
        val[13] = ty;
    }

    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(val);
        buffer.flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int pos, float value) {
        val[pos] = value;
    }

    /** Moves the projected depth a little, like glPolygonOffset. */
    public void addDepthOffset(int delta) {
        float lambda = -0.00001f * delta;
        val[10] *= 1.0f + lambda;
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            val[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    /**
     * The body is empty because val lives on the Java heap, while the library's class frees its
     * native matrix memory here.
     */
    @Override
    public void finalize() {
    }

    private static void mul(float[] lhs, float[] rhs, float[] out) {
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += lhs[k * 4 + r] * rhs[c * 4 + k];
                }
                out[c * 4 + r] = sum;
            }
        }
    }

    private void project3(float[] src, int s, float[] dst, int d) {
        float x = src[s], y = src[s + 1], z = src[s + 2];
        float w = val[3] * x + val[7] * y + val[11] * z + val[15];
        dst[d] = (val[0] * x + val[4] * y + val[8] * z + val[12]) / w;
        dst[d + 1] = (val[1] * x + val[5] * y + val[9] * z + val[13]) / w;
        dst[d + 2] = (val[2] * x + val[6] * y + val[10] * z + val[14]) / w;
    }

    private void project2(float[] src, int s, float[] dst, int d) {
        float x = src[s], y = src[s + 1];
        float w = val[3] * x + val[7] * y + val[15];
        dst[d] = (val[0] * x + val[4] * y + val[12]) / w;
        dst[d + 1] = (val[1] * x + val[5] * y + val[13]) / w;
    }

    /** Defines a projection matrix in terms of six clip planes (as android.opengl.Matrix). */
    public static void frustumM(float[] m, int offset, float left, float right, float bottom,
                                float top, float near, float far) {
        if (left == right) {
            throw new IllegalArgumentException("left == right");
        }
        if (top == bottom) {
            throw new IllegalArgumentException("top == bottom");
        }
        if (near == far) {
            throw new IllegalArgumentException("near == far");
        }
        if (near <= 0.0f) {
            throw new IllegalArgumentException("near <= 0.0f");
        }
        if (far <= 0.0f) {
            throw new IllegalArgumentException("far <= 0.0f");
        }
        final float r_width = 1.0f / (right - left);
        final float r_height = 1.0f / (top - bottom);
        final float r_depth = 1.0f / (near - far);
        final float x = 2.0f * (near * r_width);
        final float y = 2.0f * (near * r_height);
        final float A = (right + left) * r_width;
        final float B = (top + bottom) * r_height;
        final float C = (far + near) * r_depth;
        final float D = 2.0f * (far * near * r_depth);
        m[offset] = x;
        m[offset + 5] = y;
        m[offset + 8] = A;
        m[offset + 9] = B;
        m[offset + 10] = C;
        m[offset + 14] = D;
        m[offset + 11] = -1.0f;
        m[offset + 1] = 0.0f;
        m[offset + 2] = 0.0f;
        m[offset + 3] = 0.0f;
        m[offset + 4] = 0.0f;
        m[offset + 6] = 0.0f;
        m[offset + 7] = 0.0f;
        m[offset + 12] = 0.0f;
        m[offset + 13] = 0.0f;
        m[offset + 15] = 0.0f;
    }

    /**
     * Inverts the 4x4 matrix m (at mOffset) into mInv (at mInvOffset). Returns false when the
     * matrix cannot be inverted.
     */
    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        float[] a = new float[16];
        System.arraycopy(m, mOffset, a, 0, 16);
        float[] inv = new float[16];

        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15]
                + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15]
                - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15]
                + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14]
                - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15]
                - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15]
                + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15]
                - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14]
                + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15]
                + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15]
                - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15]
                + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14]
                - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11]
                - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11]
                + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11]
                - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10]
                + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];

        float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
        if (det == 0.0f) {
            return false;
        }
        float invDet = 1.0f / det;
        for (int i = 0; i < 16; i++) {
            mInv[mInvOffset + i] = inv[i] * invDet;
        }
        return true;
    }
}
