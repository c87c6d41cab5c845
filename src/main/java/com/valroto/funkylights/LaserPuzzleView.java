/*
 * Draws a laser puzzle board as an Android view and lets the player drag pieces across an integer
 * grid. On each onDraw, traceBeams and traceSegment trace the beam of every laser piece through
 * the grid: a beam crosses empty cells and, at a non-empty cell, turns, splits, is filtered or
 * ends, and beams that end at a cell matching a target's variant and position mark that target as
 * hit. onDraw then paints each target by that mark, clears the marks and reports the level solved
 * to the owning Main once every target was hit while no drag is underway. onTouchEvent keeps the
 * grid, each piece's pixel position and its gridPos in step through touch down, move and lift, so
 * the beams are retraced as a piece is dragged.
 */
package com.valroto.funkylights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps the lists and the grid it is given by reference, so moves made here change the same grid
 * that the caller passed in and that BoardState exposes.
 */
class LaserPuzzleView extends View {

    /**
     * Every piece here can be dragged; pieces of kind 1 are also lasers that emit beams.
     */
    private ArrayList<Main.Cell> pieces;
    /**
     * Only drawn; touches are never tested against these.
     */
    private ArrayList<Main.Cell> fixedPieces;
    /**
     * A target's flipped flag is set while beams are traced and is cleared again at the end of
     * each onDraw.
     */
    private ArrayList<Main.Cell> targets;
    private Paint linePaint1;
    private Paint linePaint2;
    private Paint linePaint3;
    private Paint linePaint4;
    private Paint ghostPaint;
    private Paint bitmapPaint;
    /**
     * False from a touch that lands on a piece until the finger lifts; while false, the dragged
     * piece is drawn only as a ghost and no win is reported.
     */
    private boolean settled = true;
    private boolean dragging = false;
    /**
     * True once a move in the current drag has landed on an empty cell; it decides whether the
     * release must zero that cell.
     */
    private boolean validMove = false;
    /**
     * Stays false until the first onDraw finishes, so a board that is already solved is not
     * reported from its first frame.
     */
    private boolean drawn = false;
    /**
     * Cleared after the first report, so completion is reported at most once per view.
     */
    private boolean winPending = true;
    boolean hintsVisible = false;
    private int dragIndex;
    private int startY;
    private int startX;
    /**
     * Indexed grid[y][x]. Zero is an empty cell that a beam passes through; any other value stops
     * the walk, and that value decides what tracing does next.
     */
    private int[][] grid;
    /**
     * Each segment is {startX, startY, endX, endY, item hit, direction, variant, end kind}. The
     * list is shared by traceBeams and onDraw, and onDraw clears it after each laser.
     */
    private final ArrayList<int[]> beams = new ArrayList<>();
    private int level;
    final ArrayList<Main.Hint> hints = new ArrayList<>();
    private Context context;
    private int boardSize;
    private int gridSize;
    private int cellSize;
    private int laserDiameter;
    /**
     * A copy of the piece's gridPos at touch down, used as the origin when the piece is put back.
     */
    private Point dragIntersect;
    /**
     * The cell that currently holds the dragged piece's value; it is zeroed before the next cell
     * is written.
     */
    private int gridX;
    private int gridY;
    /**
     * The pixel position given to the piece when a release is committed.
     */
    private int snapX;
    private int snapY;
    /**
     * The last accepted cell; it starts at the origin.
     */
    private int snapGridX;
    private int snapGridY;


    LaserPuzzleView(Context context, ArrayList<Main.Cell> pieces, ArrayList<Main.Cell> fixedPieces,
              ArrayList<Main.Cell> targets, int[][] grid, int boardSize, int level) {
        super(context);
        this.context = context;
        this.level = level;
        this.boardSize = boardSize;
        // With a board of 900, gridSize is 30, cellSize is 120 and laserDiameter is 7.
        this.gridSize = boardSize / 30;
        this.cellSize = gridSize * 4;
        this.laserDiameter = gridSize / 4;
        this.pieces = pieces;
        this.fixedPieces = fixedPieces;
        this.targets = targets;
        this.grid = grid;
        linePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint1.setStyle(Paint.Style.STROKE);
        // With a cellSize of 120, the beam is about 67.5 px wide.
        linePaint1.setStrokeWidth(cellSize / 1.777f);
        linePaint1.setColor(ContextCompat.getColor(context, R.color.laser_line_1));
        linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint2.setStyle(Paint.Style.STROKE);
        linePaint2.setStrokeWidth(cellSize / 1.777f);
        linePaint2.setColor(ContextCompat.getColor(context, R.color.laser_line_2));
        linePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint3.setStyle(Paint.Style.STROKE);
        linePaint3.setStrokeWidth(cellSize / 1.777f);
        linePaint3.setColor(ContextCompat.getColor(context, R.color.laser_line_3));
        linePaint4 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint4.setStyle(Paint.Style.STROKE);
        linePaint4.setStrokeWidth(cellSize / 1.777f);
        linePaint4.setColor(ContextCompat.getColor(context, R.color.laser_line_4));
        ghostPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // An alpha of 100 out of 255 makes the ghost translucent.
        ghostPaint.setAlpha(100);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }


    /**
     * Variants 1 to 4 select the four beam colours; any other variant falls back to bitmapPaint.
     */
    private Paint paintFor (int variant) {
        switch (variant) {
            case 1:
                return linePaint1;
            case 2:
                return linePaint2;
            case 3:
                return linePaint3;
            case 4:
                return linePaint4;
            default:
                return bitmapPaint;
        }
    }


    /**
     * Works breadth-first: segment i is examined only after every earlier one, and each hit may
     * append up to three segments to the end of beams, so the list serves as both work queue and
     * result. The first segment starts at the laser's cell with variant 4. Returns the shared
     * field itself and does not clear it, so it must be empty before each call.
     */
    private ArrayList<int[]> traceBeams (int x1, int y1, int startDirection) {
        beams.add(traceSegment(x1, y1, startDirection, 4));
        for (int i = 0; ; i++) {
            int gridItem = beams.get(i)[4];
            int x = beams.get(i)[2];
            int y = beams.get(i)[3];
            int direction = beams.get(i)[5];
            int variant = beams.get(i)[6];
            switch (gridItem) {
                // Regular mirror
                case 21:
                    // Directions are 1 up, 2 right, 3 down and 4 left, as traceSegment steps them.
                    // This mirror turns up into right and down into left, and the reverse; a
                    // mirror segment keeps end kind 0, so its line reaches the mirror's centre,
                    // where the next segment starts.
                    if (direction == 1) {
                        beams.add(traceSegment(x, y, 2, variant));
                    } else if (direction == 3) {
                        beams.add(traceSegment(x, y, 4,variant));
                    }
                    if (direction == 2) {
                        beams.add(traceSegment(x, y, 1,variant));
                    } else if (direction == 4) {
                        beams.add(traceSegment(x, y, 3, variant));
                    }
                    break;
                // Compensated mirror
                case 22:
                    // This mirror turns up into left, down into right, right into down and left
                    // into up.
                    if (direction == 1) {
                        beams.add(traceSegment(x, y, 4, variant));
                    } else if (direction == 3) {
                        beams.add(traceSegment(x, y, 2,variant));
                    }
                    if (direction == 2) {
                        beams.add(traceSegment(x, y, 3,variant));
                    } else if (direction == 4) {
                        beams.add(traceSegment(x, y, 1, variant));
                    }
                    break;
                // Splits the beam to both sides
                case 31:
                    // Only a beam going down splits, into right and left; a beam arriving from any
                    // other direction ends at the piece's centre with end kind 0.
                    if (direction == 3) {
                        beams.add(traceSegment(x, y, 2, variant));
                        beams.add(traceSegment(x, y, 4, variant));
                    }
                    break;
                // Only a beam going left splits, into up and down.
                case 32:
                    if (direction == 4) {
                        beams.add(traceSegment(x, y, 1, variant));
                        beams.add(traceSegment(x, y, 3, variant));
                    }
                    break;
                // Only a beam going up splits, into right and left.
                case 33:
                    if (direction == 1) {
                        beams.add(traceSegment(x, y, 2, variant));
                        beams.add(traceSegment(x, y, 4, variant));
                    }
                    break;
                // Only a beam going right splits, into up and down.
                case 34:
                    if (direction == 2) {
                        beams.add(traceSegment(x, y, 1, variant));
                        beams.add(traceSegment(x, y, 3, variant));
                    }
                    break;
                // Splitter: a variant 4 beam becomes variants 1 to 3
                case 41:
                    // Only a variant 4 beam going down splits: variant 1 goes right, variant 2
                    // keeps going down and variant 3 goes left. In all four splitters variant 2
                    // keeps the incoming direction, and any other beam stops at the centre.
                    if (direction == 3 && variant == 4) {
                        beams.add(traceSegment(x, y, 2, 1));
                        beams.add(traceSegment(x, y, 3, 2));
                        beams.add(traceSegment(x, y, 4, 3));
                    }
                    break;
                case 42:
                    if (direction == 4 && variant == 4) {
                        beams.add(traceSegment(x, y, 3, 1));
                        beams.add(traceSegment(x, y, 4, 2));
                        beams.add(traceSegment(x, y, 1, 3));
                    }
                    break;
                case 43:
                    if (direction == 1 && variant == 4) {
                        beams.add(traceSegment(x, y, 4, 1));
                        beams.add(traceSegment(x, y, 1, 2));
                        beams.add(traceSegment(x, y, 2, 3));
                    }
                    break;
                case 44:
                    if (direction == 2 && variant == 4) {
                        beams.add(traceSegment(x, y, 1, 1));
                        beams.add(traceSegment(x, y, 2, 2));
                        beams.add(traceSegment(x, y, 3, 3));
                    }
                    break;
                // Filter: a variant 4 beam passes on as a single variant
                case 51:
                    // Filters keep the direction in any orientation; a beam of variant 1 to 3
                    // stops at the filter's centre.
                    if (variant == 4) {
                        beams.add(traceSegment(x, y, direction, 1));
                    }
                    break;
                case 52:
                    if (variant == 4) {
                        beams.add(traceSegment(x, y, direction, 2));
                    }
                    break;
                case 53:
                    if (variant == 4) {
                        beams.add(traceSegment(x, y, direction, 3));
                    }
                    break;
                // Laser reception
                case 711:
                case 712:
                case 713:
                case 714:
                    // End kind 1 draws the line to just inside the bottom edge of the receiver
                    // cell, whatever the beam's direction. A target counts as hit only when both
                    // its variant and its grid position match the beam.
                    beams.get(i)[7] = 1;
                    for (Main.Cell cell : targets) {
                        if (variant == cell.variant &&
                                x == cell.gridPos.x && y == cell.gridPos.y) {
                            cell.flipped = true;
                        }
                    }
                    break;
                case 721:
                case 722:
                case 723:
                case 724:
                    // End kind 2 stops the line just inside the receiver cell's left edge.
                    beams.get(i)[7] = 2;
                    for (Main.Cell cell : targets) {
                        if (variant == cell.variant &&
                                x == cell.gridPos.x && y == cell.gridPos.y) {
                            cell.flipped = true;
                        }
                    }
                    break;
                case 731:
                case 732:
                case 733:
                case 734:
                    // End kind 3 stops the line just inside the receiver cell's top edge.
                    beams.get(i)[7] = 3;
                    for (Main.Cell cell : targets) {
                        if (variant == cell.variant &&
                                x == cell.gridPos.x && y == cell.gridPos.y) {
                            cell.flipped = true;
                        }
                    }
                    break;
                case 741:
                case 742:
                case 743:
                case 744:
                    // End kind 4 stops the line just inside the receiver cell's right edge.
                    beams.get(i)[7] = 4;
                    for (Main.Cell cell : targets) {
                        if (variant == cell.variant &&
                                x == cell.gridPos.x && y == cell.gridPos.y) {
                            cell.flipped = true;
                        }
                    }
                    break;
                default:
                    // Any other item stops the beam. The end kind equals the direction, so the
                    // line stops laserDiameter inside the edge the beam entered; a beam going up
                    // stops near the bottom edge. A direction outside 1 to 4 keeps end kind 0.
                    if (direction == 1) {
                        beams.get(i)[7] = 1;
                    } else if (direction == 2) {
                        beams.get(i)[7] = 2;
                    } else if (direction == 3) {
                        beams.get(i)[7] = 3;
                    } else if (direction == 4) {
                        beams.get(i)[7] = 4;
                    }
                    break;
            }
            // Stop when no segments are left to trace, or after 256 segments to avoid endless reflections
            if (i + 1 == beams.size() || i == 255) break;
        }
        return beams;
    }


    /**
     * A direction outside 1 to 4 yields a zero-length segment with item 0.
     */
    private int[] traceSegment (int x1, int y1, int direction, int variant) {
        int x2;
        int y2;
        int gridItem;
        // The walk starts at the cell after (x1, y1), so the start cell itself is never checked.
        // It needs a non-zero cell before the array's edge on every path, or the index leaves the
        // array and throws.
        switch (direction) {
            case 1:
                int i = 1;
                while (grid[y1 - i][x1] == 0) {
                    i++;
                }
                x2 = x1;
                y2 = y1 - i;
                gridItem = grid[y2][x2];
                break;
            case 2:
                i = 1;
                // From (2,3) going right, with grid[3][3] at 0 and grid[3][4] at 21, i ends at 2,
                // giving end (4,3) and item 21.
                while (grid[y1][x1 + i] == 0) {
                    i++;
                }
                x2 = x1 + i;
                y2 = y1;
                gridItem = grid[y2][x2];
                break;
            case 3:
                i = 1;
                while (grid[y1 + i][x1] == 0) {
                    i++;
                }
                x2 = x1;
                y2 = y1 + i;
                gridItem = grid[y2][x2];
                break;
            case 4:
                i = 1;
                while (grid[y1][x1 - i] == 0) {
                    i++;
                }
                x2 = x1 - i;
                y2 = y1;
                gridItem = grid[y2][x2];
                break;
            default:
                x2 = x1;
                y2 = y1;
                gridItem = 0;
        }
        // The end kind starts at 0 and is filled in by traceBeams.
        return new int[]{x1, y1, x2, y2, gridItem, direction, variant, 0};
    }


    int getLevel() {
        return this.level;
    }


    /**
     * The state shares the live grid array rather than a copy, so it follows any later moves.
     */
    BoardState getBoardState() {
        return new BoardState(level, grid);
    }


    /**
     * This is an inner, non-static class, so each instance also holds a reference to its view.
     */
    class BoardState {
        final int level;
        final int[][] grid;

        BoardState(int level, int[][] grid) {
            this.level = level;
            this.grid = grid;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw hints
        if (hintsVisible) {
            // hint.column and hint.row start at 0: column 0 draws at gridSize, the left edge of
            // grid column 1. Hints are drawn first, so beams and pieces cover them.
            for (Main.Hint hint : hints) {
                // With cellSize 120 and gridSize 30, hint column 2 is drawn at x 270.
                canvas.drawBitmap(hint.image, (hint.column * cellSize) + gridSize,
                        (hint.row * cellSize) + gridSize, bitmapPaint);
            }
        }
        // Draw lasers
        for(int i = 0; i < pieces.size(); i++) {
            // Each laser is traced from its own grid position and facing direction.
            if (pieces.get(i).kind == 1) {
                ArrayList<int[]> beams = traceBeams(pieces.get(i).gridPos.x, pieces.get(i).gridPos.y, pieces.get(i).direction);
                for (int[] beam : beams) {
                    if (beam[7] == 0) {
                        // End kind 0 joins two cell centres; the centre of column c is c*cellSize
                        // - cellSize/2 + gridSize, so column 3 at 120/30 is at 330.
                        canvas.drawLine((beam[0] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[1] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[2] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[3] * cellSize) - (cellSize / 2) + gridSize,
                                paintFor(beam[6]));
                    } else if (beam[7] == 1) {
                        // Row 2 ends at 240 + 30 - 7 = 263, laserDiameter above that cell's bottom
                        // edge.
                        canvas.drawLine((beam[0] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[1] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[2] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[3] * cellSize) + gridSize - laserDiameter,
                                paintFor(beam[6]));
                    } else if (beam[7] == 2) {
                        // Column 3 ends at 360 - 120 + 7 + 30 = 277, just right of that cell's
                        // left edge.
                        canvas.drawLine((beam[0] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[1] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[2] * cellSize) - cellSize + laserDiameter + gridSize,
                                (beam[3] * cellSize) - (cellSize / 2) + gridSize,
                                paintFor(beam[6]));
                    } else if (beam[7] == 3) {
                        canvas.drawLine((beam[0] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[1] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[2] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[3] * cellSize) - cellSize + gridSize + laserDiameter,
                                paintFor(beam[6]));
                    } else if (beam[7] == 4) {
                        canvas.drawLine((beam[0] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[1] * cellSize) - (cellSize / 2) + gridSize,
                                (beam[2] * cellSize) + gridSize - laserDiameter,
                                (beam[3] * cellSize) - (cellSize / 2) + gridSize,
                                paintFor(beam[6]));
                    }
                }
                // Clearing here makes the next laser's trace start empty, since traceBeams reads
                // index 0 as its first segment.
                beams.clear();
            }
        }
        // Draw the targets
        for (Main.Cell cell : targets) {
            // Targets are drawn after every trace, so flipped reflects this frame's beams.
            if(!cell.flipped)
                canvas.drawBitmap(cell.image, cell.x, cell.y, bitmapPaint);
            else
                canvas.drawBitmap(cell.altImage, cell.x, cell.y, bitmapPaint);
        }
        // Draw fixed pieces
        for (Main.Cell cell : fixedPieces) {
            canvas.drawBitmap(cell.image, cell.x, cell.y, bitmapPaint);
        }
        // Draw pieces under ghost
        for(int i = 0; i < pieces.size(); i++) {
            // While a drag is underway the dragged piece is skipped here; once settled is true
            // again, every piece is drawn.
            if (settled || i != dragIndex) {
                canvas.drawBitmap(pieces.get(i).image, pieces.get(i).x, pieces.get(i).y, bitmapPaint);
            }
        }
        // Draw ghost
        for(int i = 0; i < pieces.size(); i++) {
            // Piece gets drawn "settled" both when the game starts and after the player touches
            // but does not drag a piece, so 2 conditions are necessary
            if (!settled) {
                if (i == dragIndex) {
                    canvas.drawBitmap(pieces.get(i).altImage, pieces.get(i).x, pieces.get(i).y, ghostPaint);
                }
            }
        }
        // Show popup when the puzzle has been solved
        int count = 0;
        // Counting then resetting means each frame starts with nothing hit; a target hit by
        // several beams counts once.
        for (Main.Cell cell : targets) {
            if (cell.flipped) {
                count++;
            }
            // Wipe the slate clean
            cell.flipped = false;
        }
        // An empty target list gives 0 == 0, so it is reported on the first settled frame after
        // the first. The context must be a Main, or the cast throws.
        if (settled && drawn && winPending && count == targets.size()) {
            ((Main) context).completeLevel(this.level);
            ((Main) context).saveBoard(this.level, this.grid);
            ((Main) context).showPopup(1);
            winPending = false;
        }
        drawn = true;
    }


    // Define how to handle user input events
    // - user touched screen
    // - user dragged finger
    // - user lifted finger
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels.
        final int x = (int)event.getX(); // The X-axis of the touch event
        final int y = (int)event.getY(); // The Y-axis of the touch event
        switch (event.getAction()) {
            // User touched screen
            case MotionEvent.ACTION_DOWN:
                // A touch that misses every piece leaves dragging false, so the move and lift
                // steps ignore it.
                dragging = false;
                for (int i = 0; i < pieces.size(); i++) {
                    // The bounds are strict, so a touch exactly on a piece's edge does not pick
                    // it. Every matching piece is handled, and the last match becomes dragIndex.
                    if (x > pieces.get(i).x && x < pieces.get(i).x + cellSize && y > pieces.get(i).y && y < pieces.get(i).y + cellSize) {
                        settled = false;
                        // Copying into a new Point keeps the origin fixed while gridPos is
                        // overwritten.
                        dragIntersect = new Point(pieces.get(i).gridPos);
                        gridX = dragIntersect.x;
                        gridY = dragIntersect.y;
                        snapGridX = dragIntersect.x;
                        snapGridY = dragIntersect.y;
                        // Zeroing the origin lets beams pass it during the drag and lets the piece
                        // be dropped back there.
                        grid[dragIntersect.y][dragIntersect.x] = 0;
                        pieces.get(i).gridPos.x = 0;
                        pieces.get(i).gridPos.y = 0;
                        // Record the starting position in case the user lets the piece go before dragging
                        startX = pieces.get(i).x;
                        startY = pieces.get(i).y;
                        // x % cellSize is location within the grid cell (0 is left border), non-decimal result of (x / cellSize) + 1 is cell number (col)
                        int cornerX = x - (x % cellSize - gridSize);
                        int cornerY = y - (y % cellSize - gridSize);
                        pieces.get(i).x = cornerX - (int) (cellSize * 0.4);
                        pieces.get(i).y = cornerY - (int) (cellSize * 0.4);
                        dragIndex = i;
                        dragging = true;
                    }
                }
                break;
            // User dragged finger
            case MotionEvent.ACTION_MOVE:
                // Moves within 2*gridSize of any board edge are ignored; a board of 900 accepts 61
                // to 839.
                if (dragging && x > gridSize * 2 && y > gridSize * 2 && x < boardSize - (gridSize * 2) && y < boardSize - (gridSize * 2)) {
                    int cornerX = x - (x % cellSize - gridSize);
                    int cornerY = y - (y % cellSize - gridSize);
                    // Because gridSize is smaller than cellSize, this equals x / cellSize + 1, so
                    // x = 250 maps to column 3.
                    int intersectX = (cornerX / cellSize) + 1;
                    int intersectY = (cornerY / cellSize) + 1;
                    // Each clamp is a single step. On a board divisible by 30 the result already
                    // lies in 1 to 7; with a board of 919, x can reach 858, which gives 8, and
                    // that is pulled back to 7.
                    if (intersectX > 7) intersectX--;
                    if (intersectY > 7) intersectY--;
                    if (intersectX < 1) intersectX++;
                    if (intersectY < 1) intersectY++;
                    // Occupied cells are refused, and the piece stays at the last accepted cell.
                    if (grid[intersectY][intersectX] == 0) {
                        validMove = true;
                        pieces.get(dragIndex).x = cornerX - (int) (cellSize * 0.4);
                        pieces.get(dragIndex).y = cornerY - (int) (cellSize * 0.4);
                        pieces.get(dragIndex).gridPos.x = intersectX;
                        pieces.get(dragIndex).gridPos.y = intersectY;
                        snapX = cornerX;
                        snapY = cornerY;
                        snapGridX = intersectX;
                        snapGridY = intersectY;
                        // The tracked cell is cleared before the write, so a move back onto
                        // the origin keeps the piece in the grid.
                        grid[gridY][gridX] = 0;
                        // Writing during the drag lets the next onDraw trace beams through the
                        // piece's new place.
                        grid[snapGridY][snapGridX] = pieces.get(dragIndex).gridValue;
                        gridX = intersectX;
                        gridY = intersectY;
                        invalidate();
                    }
                }
                break;
            // User lifted finger, or the system cancelled the gesture
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A committed release moves the bitmap from its drag offset to the cell corner,
                // for example from 222 to 270. The grid value was already written during the move;
                // ACTION_CANCEL commits in the same way.
                if(dragging && validMove && x > gridSize * 2 && y > gridSize * 2 && x < boardSize - (gridSize * 2) && y < boardSize - (gridSize * 2)) {
                    pieces.get(dragIndex).x = snapX;
                    pieces.get(dragIndex).y = snapY;
                    pieces.get(dragIndex).gridPos.x = snapGridX;
                    pieces.get(dragIndex).gridPos.y = snapGridY;
                    grid[snapGridY][snapGridX] = pieces.get(dragIndex).gridValue;
                } else if(dragging && validMove) {
                    // Snap the piece back to its origin
                    grid[snapGridY][snapGridX] = 0;
                    // With the accepted cell already zeroed, the piece returns to its touch-down
                    // pixel position and cell.
                    pieces.get(dragIndex).x = startX;
                    pieces.get(dragIndex).y = startY;
                    pieces.get(dragIndex).gridPos.x = dragIntersect.x;
                    pieces.get(dragIndex).gridPos.y = dragIntersect.y;
                    grid[dragIntersect.y][dragIntersect.x] = pieces.get(dragIndex).gridValue;
                } else if(dragging) {
                    // Snap the piece back to its origin
                    pieces.get(dragIndex).x = startX;
                    pieces.get(dragIndex).y = startY;
                    pieces.get(dragIndex).gridPos.x = dragIntersect.x;
                    pieces.get(dragIndex).gridPos.y = dragIntersect.y;
                    // The origin was zeroed at touch down, so without this write the piece would
                    // be missing from the grid.
                    grid[dragIntersect.y][dragIntersect.x] = pieces.get(dragIndex).gridValue;
                }
                // End the drag so onDraw can check for a solved puzzle again
                if (dragging) {
                    // Runs only for a drag, so touches that missed every piece leave settled and
                    // the other flags alone.
                    settled = true;
                    validMove = false;
                    dragging = false;
                    invalidate();
                }
                break;
        }
        // Returning true makes this view keep receiving the rest of each gesture.
        return true;
    }
}
