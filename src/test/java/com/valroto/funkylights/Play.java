package com.valroto.funkylights;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: starts Main as Levels does and plays its board by touch. **/
final class Play {
    /** A progress part with all 20 levels open. **/
    static final String OPEN = "10;10;10;10;10;10;10;10;10;10;10;10;10;10;10;10;10;10;10;10";

    /** Main on a level, the way Levels starts it, with its level loaded. **/
    static ActivityController<Main> main(int level) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("level", level).putExtra("layout_width", 320);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static LaserPuzzleView board(Main main) {
        ViewGroup layer = (ViewGroup) ((ViewGroup) main.findViewById(R.id.rl_2)).getChildAt(0);
        return (LaserPuzzleView) layer.getChildAt(0);
    }

    /** Presses at the centre of a cell (row and column 1-7 on the 300 px board Main makes of 320). **/
    static void touch(LaserPuzzleView board, int action, int row, int column) {
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, column * 40 - 10, row * 40 - 10, 0));
    }

    static void drag(LaserPuzzleView board, int fromRow, int fromColumn, int toRow, int toColumn) {
        touch(board, MotionEvent.ACTION_DOWN, fromRow, fromColumn);
        touch(board, MotionEvent.ACTION_MOVE, toRow, toColumn);
        touch(board, MotionEvent.ACTION_UP, toRow, toColumn);
    }

    /** Draws one frame of the board, as the screen would. **/
    static ShadowCanvas draw(LaserPuzzleView board) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        return shadowOf(canvas);
    }

    /** Level 1: its mirror, at row 7 column 2, moved to its hint cell, row 1 column 2. **/
    static void solveLevel1(LaserPuzzleView board) {
        drag(board, 7, 2, 1, 2);
        draw(board);
        draw(board);
    }
}
