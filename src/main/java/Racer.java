import javax.microedition.lcdui.Image;

// A block of the board; the board itself is the Racer in grid, holding the cells

public final class Racer {
	public static final int ROWS = 9;
	// the board of the level and its blocks drawn into an image, redrawn after markDirty
	public static Racer grid;
	public static Image gridCache;
	public int row;
	public int column;
	public int color;
	public int offsetX;
	public int offsetY;
	// the block's id in the block list
	public int id;
	public Racer cells[];

	public static void createGrid(int columns) {
		grid = new Racer();
		// Cells run row by row: with 8 columns, row 2 column 3 is cell 19.
		grid.cells = new Racer[columns * ROWS];
		gridCache = Image.createImage(columns * 14, ROWS * 14);
		GameData.markDirty(grid);
	}

	public int getCell() {
		return row * GameData.columns + column;
	}

	public Racer getBoard() {
		return grid;
	}

	// Puts a block into a cell; a landed block makes the board look for lines again
	public void place(Racer block, int cell, boolean landed) {
		cells[cell] = block;
		// Uses GameData.columns, which must match the width the grid was made with.
		block.row = cell / GameData.columns;
		block.column = cell % GameData.columns;
		GameData.markDirty(block);
		if (landed) {
			GameData.checkLines = true;
		}
	}
}
