/*
 * Value noise: a grid of random floats in [0,1) is resampled at spacings 1, 2, 4 and so on by
 * bilinear interpolation between every s-th sample, and the layers are blended with weights that
 * shrink toward the finer ones, then divided by the weight total.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.math.MathUtils;

public class Noise {

	public static float[][] octaveNoise(int rows, int cols, int octaves) {
		return combineOctaves(randomGrid(rows, cols), octaves);
	}

	public static float[][] combineOctaves(float[][] grid, int octaves) {
		int rows = grid.length;
		int cols = grid[0].length;
		float[][][] grids = new float[octaves][][];
		for (int i = 0; i < octaves; i++) {
			grids[i] = upsample(grid, i);
		}
		float[][] result = new float[rows][cols];
		float sum = 0;
		float amp = 1;
		// Weights run from 0.7 for the coarsest layer down to 0.7^octaves for layer 0; with 2
		// octaves they are 0.7 and 0.49, sum 1.19. With 0 octaves sum stays 0 and every cell
		// becomes NaN.
		for (int i = octaves - 1; i >= 0; i--) {
			amp *= 0.7f;
			sum += amp;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					result[y][x] += grids[i][y][x] * amp;
				}
			}
		}

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				result[y][x] /= sum;
			}
		}

		return result;
	}

	public static float[][] upsample(float[][] grid, int l) {
		int rows = grid.length;
		int cols = grid[0].length;
		float[][] result = new float[rows][cols];

		// l=0 gives s=1 and fractions of 0, so layer 0 equals the input grid.
		int s = 1 << l;
		float p = 1.0f / s;

		for (int y = 0; y < rows; y++) {
			int y0 = (y / s) * s;
			// Indices wrap by modulo: rows=10, s=4, y=9 gives y0=8, y1=2 and fy=0.25.
			int y1 = (y0 + s) % rows;
			float fy = (y - y0) * p;

			for (int x = 0; x < cols; x++) {
				int x0 = (x / s) * s;
				int x1 = (x0 + s) % cols;
				float fx = (x - x0) * p;

				float la = lerp(grid[y0][x0], grid[y1][x0], fy);
				float lb = lerp(grid[y0][x1], grid[y1][x1], fy);
				result[y][x] = lerp(la, lb, fx);
			}
		}

		return result;
	}

	public static float[][] randomGrid(int rows, int cols) {
		float[][] grid = new float[rows][cols];
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				grid[y][x] = MathUtils.random();
			}
		}
		return grid;
	}

	public static float lerp(float a, float b, float r) {
		return a * (1 - r) + b * r;
	}
}
