/*
 * Builds a cave map with a cellular automaton: cells are filled at random with fillChance, then
 * each generation applies a neighbour-count rule that smooths them into solid areas. Cells outside
 * the grid count as filled, so borders tend to stay solid. rows and cols must be at least 1
 * because grid[0] is read.
 */
package au.syvedor.traintracks2.ui;

import java.util.Random;

public class CaveGenerator {
	private int birthLimit;
	private int cols;
	private int deathLimit;
	private int generations;

	private float fillChance;

	private int rows;

	private Random r;

	public CaveGenerator(int rows, int cols, int generations, float fillChance) {
		this.rows = rows;
		this.cols = cols;
		this.generations = generations;
		this.fillChance = fillChance;
		// Both rules come out at four: a filled cell stays filled with 4 or more filled
		// neighbours, and an empty cell fills with more than 3.
		birthLimit = 4;
		deathLimit = 3;
		r = new Random();
	}

	private int countNeighbours(boolean[][] grid, int row, int col) {
		int count = 0;
		for (int i = -1; i < 2; i++) {
			for (int j = -1; j < 2; j++) {
				int nb_row = row + i;
				int nb_col = col + j;
				if (i == 0 && j == 0) {
					// the cell itself is not counted
				} else if (nb_row < 0 || nb_col < 0 || nb_row >= grid.length || nb_col >= grid[0].length) {
					count = count + 1;
				} else if (grid[nb_row][nb_col]) {
					count = count + 1;
				}
			}
		}
		return count;
	}

	private boolean[][] step(boolean[][] grid2) {
		// Writing into a fresh array makes every cell read the previous generation only.
		boolean[][] copy = new boolean[grid2.length][grid2[0].length];

		for (int r2 = 0; r2 < grid2.length; r2++) {
			for (int c2 = 0; c2 < grid2[0].length; c2++) {
				int nbs = countNeighbours(grid2, r2, c2);
				if (grid2[r2][c2]) {
					if (nbs >= birthLimit) {
						copy[r2][c2] = true;
					} else {
						copy[r2][c2] = false;
					}
				} else {
					if (nbs > deathLimit) {						
						copy[r2][c2] = true;
					} else {
						copy[r2][c2] = false;
					}
				}
			}
			
		}
		return copy;
	}

	private boolean[][] randomFill(boolean[][] grid2) {
		for (int row = 0; row < grid2.length; row++) {
			for (int col = 0; col < grid2[0].length; col++) {
				if (r.nextFloat() < fillChance) {
					grid2[row][col] = true;
				}
			}
		}
		return grid2;
	}

	public boolean[][] generate() {
		boolean[][] grid2 = new boolean[rows][cols];
		grid2 = randomFill(grid2);
		boolean[][] use = grid2;
		// With generations 0 the raw random fill is returned.
		for (int i=0; i<generations; i++) {
			use = step(use);
		}
		return use;
	}

}
