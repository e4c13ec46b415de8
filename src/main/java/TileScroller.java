/*
 * Draws a horizontally scrolling tile background for one of three levels. Tiles are rendered into
 * an off-screen buffer a few columns wider than the view. paint takes a pixel scroll position,
 * re-renders only when the view would leave the buffer, and blits the buffer at an offset. Short
 * moves shift the buffer and draw only the exposed columns; far moves rebuild it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller
{
	public int[][][] 	levelTiles		= null;	
	public int[][] 		levelBounds		= null;
	public int[][] 		levelOffsets	= null;

	public int 	mapWidth, mapHeight;		// Width and height of the tile map (in tiles)

	public int 	pixelOffset, columnOffset;
	public int 	viewWidth, viewHeight;		// Width and height of the current view (in pixels)

	public int 	targetPosition;				// The scroll position requested by the last paint
	public int 	lastPosition;
	private Image	tileImage					= null;	// The image containing the scroller tiles                           
	private int 	tilesPerRow, tileSize;		// The number of tiles per row in the image, along with
											// the tile size
	private short[] tileMap;					// An array representing the arrangement of tiles                    
	private Image	buffer						= null;	// The image to which the next view of the scroller
														// is drawn before painting                      

	private int 	firstColumn 				= 0;	// The data table index of the current leftmost visible
											// column of tiles                                   
	private int 	bufferPixelWidth, bufferPixelHeight;	// The width and heigth of the buffer in pixels
	private int 	visibleColumns, visibleRows;// The number of columns and rows of tiles visible
											// at any one time                                   
											
	private Graphics bufferGraphics				= null; // Graphics object containing the buffer image 
	
	/**
	 * Packed tile tables hold two 8-bit tile indices per short. The constructor passes one to
	 * setup, whose first redraw reads it at once, so it must be assigned before a scroller is
	 * built.
	 */
	public static short[] level1TileMap;
	public static short[] level2TileMap;
	public static short[] level3TileMap;

	/**
	 * This static is shared by all instances, so the most recently constructed scroller sets the
	 * width every redraw clips to.
	 */
	private static int 	sharedBufferWidth;
	public static int[][] level1Offsets;
	public static int[][][] level1Tiles;
	private static final int[][] LEVEL1_BOUNDS = {
		{0, -1, 290},
		{290, 290, 600},
		{590, 590, 800},
		{-1, -1, -1}
	};
	public static int[][] level2Offsets;
	public static int[][][] level2Tiles;
	private static final int[][] LEVEL2_BOUNDS = {
		{0, 0, 180},
		{180, 180, 340},
		{290, 290, 550},
		{550, -1, 760},
		{700, 700, 1069},
		{-1, -1, -1}

	};	
	public static int[][] level3Offsets;
	public static int[][][] level3Tiles;
	private static final int[][] LEVEL3_BOUNDS = {
		{0, -1, 170},
		{270, 270, 520},
		{610, 610, 800},
		{800, 800, 989},
		{-1, -1, -1}
	};

	/**
	 * Levels 1 to 3 differ in map width (80, 107 or 99 columns) and in their tables; any other
	 * level skips setup, leaving the buffer unset.
	 */
	public TileScroller(int level, int width, int height,  Image image) {		
				
		switch (level) {
			case 1:									
				this.setup(width, height, 10, 64, image, 80, 14, level1TileMap);			
				this.levelTiles = level1Tiles;
				this.levelBounds = LEVEL1_BOUNDS;
				this.levelOffsets = level1Offsets;
			  
				break;
			case 2:
				this.setup(width, height, 10, 64, image, 107, 14, level2TileMap);
				this.levelTiles = level2Tiles;
				this.levelBounds = LEVEL2_BOUNDS;
				this.levelOffsets = level2Offsets;
				
				break;
			case 3:						
				this.setup(width, height, 10, 64, image, 99, 14, level3TileMap);
				this.levelTiles = level3Tiles;
				this.levelBounds = LEVEL3_BOUNDS;
				this.levelOffsets = level3Offsets;
			
				break;			
		}
	}

	private void setup(int width, int height, int tilePixels, int sheetColumns,
			Image tileSheet, int columnCount, int rowCount, short[] table) {
		
		pixelOffset = 0;
		columnOffset = 0;
		viewWidth = width;
		viewHeight = height;
		targetPosition = 0;
		lastPosition = 0;
		tilesPerRow = sheetColumns;
		tileSize = tilePixels;
		tileImage = tileSheet;
		mapWidth = columnCount;
		mapHeight = rowCount;
		tileMap = table;
		// Four extra columns give slack to scroll before a redraw. For a 176-pixel view with
		// 10-pixel tiles this is 17 + 4 = 21 columns, a 210-pixel buffer.
		visibleColumns = (viewWidth / tileSize + 4);
		visibleRows = mapHeight;
		bufferPixelWidth = visibleColumns * tileSize;
		bufferPixelHeight = visibleRows * tileSize;

		//Shared Data
		sharedBufferWidth = visibleColumns * tileSize;

		buffer = Image.createImage(sharedBufferWidth, height);
		bufferGraphics = buffer.getGraphics();

		targetPosition = 0;

		this.redraw(true);
	}

	private void redraw(boolean bstrict_redraw) {
		int row, column_s, column_e;

		bufferGraphics.setClip(0, 0, sharedBufferWidth, this.buffer.getHeight());

		int last_first_column = firstColumn;
		// One spare column is kept left of the scroll position. At position 0, firstColumn is -1,
		// so that column's table indices go negative and are skipped below. The clamp keeps the
		// last buffer column inside the map.
		firstColumn = (targetPosition / tileSize) - 1;

		if (firstColumn + visibleColumns > mapWidth) {
			firstColumn = mapWidth - visibleColumns;
		}

		column_s = 0;
		column_e = visibleColumns;

		// Scrolling right by 2 of 21 columns copies 19 columns 20 pixels left and redraws columns
		// 19 and 20. Scrolling left copies them right and redraws columns 0 and 1.
		if (!bstrict_redraw) {
			int column_diff = (firstColumn - last_first_column);

			if (column_diff == 0) {
				return;
			}

			if (column_diff > 0) {
				int column_copy_w = visibleColumns - column_diff;

				bufferGraphics.copyArea(column_diff * tileSize, 0, column_copy_w
						* tileSize, bufferPixelHeight, 0, 0, Graphics.TOP
						| Graphics.LEFT);

				column_s = column_copy_w;
				column_e = visibleColumns;
			} else {

				column_diff = -column_diff;

				int column_copy_w = visibleColumns - column_diff;
				bufferGraphics.copyArea(0, 0, column_copy_w * tileSize, bufferPixelHeight,
						column_diff * tileSize, 0, Graphics.TOP
								| Graphics.LEFT);

				column_s = 0;
				column_e = column_diff;

			}
		}

		for (row = 0; row < visibleRows; row++) {
			for (int column = column_s; column < column_e; column++) {
				int tbl_index, tileIndex, sheetX, sheetY, cellX, cellY;

				// Column-major index with the even entry in the high byte: column 3, row 5 with 14
				// rows gives 47, the low byte of tileMap[23].
				tbl_index = (column + firstColumn) * mapHeight + row;
				if (tbl_index < 0) {
					continue;
				}

				if ((tbl_index & 1) == 0) {
					tileIndex = (tileMap[tbl_index >> 1] >> 8) & 0xFF;
				} else {
					tileIndex = tileMap[tbl_index >> 1] & 0xFF;
				}

				sheetX = tileIndex % tilesPerRow;
				sheetY = tileIndex / tilesPerRow;

				sheetX *= tileSize;
				sheetY *= tileSize;
				cellX = column * tileSize;
				// Row 0 lands at the bottom of the buffer, at y 130 for 14 rows of 10 pixels.
				cellY = (visibleRows - row - 1) * tileSize;

				bufferGraphics.setClip(cellX, cellY, tileSize, tileSize);
				// The whole sheet is drawn shifted so the wanted tile falls in the clipped cell;
				// tile 70 on a 64-wide sheet sits at sheet pixel (60, 10).
				bufferGraphics.drawImage(tileImage, cellX - sheetX, cellY
						- sheetY, Graphics.TOP | Graphics.LEFT);
			}

		}

		bufferGraphics.setClip(0, 0, 176, 208);
	}

	public void paint(int position, Graphics graphics, int viewTop, int level_top_height)
	{        
		targetPosition = position - 0;

		int iViewRightEdge = position + viewWidth;
		int iBufferLeftEdge = firstColumn * tileSize;
		int iBufferRightEdge = iBufferLeftEdge + bufferPixelWidth;

		if (position < iBufferLeftEdge || iViewRightEdge > iBufferRightEdge) {
			boolean bstrictRedraw = false;

			//Far jumps need a full redraw
			if (((position - iBufferLeftEdge) > 80)
					|| ((iBufferLeftEdge - position) > 80)) {
				bstrictRedraw = true;
			}

			//Redraw shifts the data... update buffer edges
			this.redraw(bstrictRedraw);

			iBufferLeftEdge = firstColumn * tileSize;
			iBufferRightEdge = iBufferLeftEdge + bufferPixelWidth;
		}

		graphics.setClip(0, viewTop + level_top_height, viewWidth, viewHeight
				- level_top_height);
		// Drawing at iBufferLeftEdge - position puts scroll pixel position at x 0. The clip starts
		// level_top_height below viewTop and hides that strip.
		graphics.drawImage(buffer,
				-(position - iBufferLeftEdge) + 0,
				viewTop, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(0, 0, 176, 208);

	}

}
