// Stand-in for the missing calculation engine: nearest-vector searches, written in plain Java.
package com.quatafen.jni;

public class VectorLib {
	/**
	 * For each of the nx bit vectors in x (d bits each), finds the k vectors of y with the smallest
	 * Hamming distance (desc: the largest). D receives the distances, I the 0-based indexes, k per x vector.
	 * @return 0 on success
	 */
	public static int hammings(byte[] x, int nx, byte[] y, int ny, Integer d, Integer k, int[] D, long[] I,
			boolean desc) {
		int bytes = d / 8;
		int kk = k;
		double[] dist = new double[ny];
		for (int i = 0; i < nx; i++) {
			int xo = i * bytes;
			for (int j = 0; j < ny; j++) {
				int yo = j * bytes;
				int n = 0;
				for (int b = 0; b < bytes; b++) {
					n += Integer.bitCount((x[xo + b] ^ y[yo + b]) & 0xFF);
				}
				dist[j] = n;
			}
			int[] best = topK(dist, kk, desc);
			for (int h = 0; h < kk; h++) {
				D[i * kk + h] = (int) dist[best[h]];
				I[i * kk + h] = best[h];
			}
		}
		return 0;
	}

	/**
	 * For each of the nx float vectors in x (d values each), finds the k vectors of y with the largest
	 * inner product (desc false: the smallest). D receives the products, I the 0-based indexes.
	 * @return 0 on success
	 */
	public static int ip(float[] x, int nx, float[] y, int ny, Integer d, Integer k, float[] D, long[] I,
			boolean desc) {
		int dim = d;
		int kk = k;
		double[] prod = new double[ny];
		for (int i = 0; i < nx; i++) {
			int xo = i * dim;
			for (int j = 0; j < ny; j++) {
				int yo = j * dim;
				double s = 0;
				for (int t = 0; t < dim; t++) {
					s += x[xo + t] * y[yo + t];
				}
				prod[j] = s;
			}
			int[] best = topK(prod, kk, desc);
			for (int h = 0; h < kk; h++) {
				D[i * kk + h] = (float) prod[best[h]];
				I[i * kk + h] = best[h];
			}
		}
		return 0;
	}

	/** Indexes of the k smallest values (desc: largest), in order; ties keep the lower index first. */
	private static int[] topK(double[] v, int k, boolean desc) {
		int[] best = new int[k];
		int n = 0;
		for (int j = 0; j < v.length; j++) {
			int pos = n;
			while (pos > 0 && better(v[j], v[best[pos - 1]], desc)) {
				pos--;
			}
			if (pos >= k) {
				continue;
			}
			int end = Math.min(n, k - 1);
			for (int m = end; m > pos; m--) {
				best[m] = best[m - 1];
			}
			best[pos] = j;
			if (n < k) {
				n++;
			}
		}
		return best;
	}

	private static boolean better(double a, double b, boolean desc) {
		return desc ? a > b : a < b;
	}
}
