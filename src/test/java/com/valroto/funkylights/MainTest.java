/*
 * Plays the game screen under Robolectric through Play, which starts Main as Levels does and
 * touches cells of its board. Tests check what follows a solve: saved progress in the "levels"
 * preferences, dialogs, started activities and the Tracker log. They also cover drag rules, saving
 * on pause, bought hints, help, sharing and the ad banner. One test solves all 100 levels by
 * moving pieces onto the cells the level_hints strings name. The board's grid array is read
 * directly and changes in place as pieces move.
 */
package com.valroto.funkylights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Saved progress string for one part of 20 levels, or null when nothing has been written for
     * that part.
     */
    private static String progress(int part) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("levels", 0)
                .getString("levels_part_" + part, null);
    }

    /**
     * Level 21 gives part 20 / 20 + 1 = 2 and index 20 % 20 = 0; level 100 gives part 5 and index
     * 19.
     */
    private static String state(int level) {
        return progress((level - 1) / 20 + 1).split(";")[(level - 1) % 20];
    }

    @Test
    public void draggingLevel1sMirrorOntoItsHintCompletesItAndNextLoadsLevel2() {
        Main main = Play.main(1).get();
        LaserPuzzleView board = Play.board(main);
        Play.draw(board);
        Play.draw(board);
        // Two frames are drawn first, as solveLevel1 does after its drag, so a missing popup here
        // is not down to drawing too little.
        assertNull("the level as laid out is not solved", ShadowDialog.getLatestDialog());

        Play.solveLevel1(board);

        // Level 1 is now completed (11), level 2 open (10) and level 3 still locked (0).
        assertTrue(progress(1).startsWith("11;10;0;"));
        // Tracker logs category and action joined by a space, so this is category LEVEL_DONE with
        // action LEVEL: 1.
        assertEquals("LEVEL_DONE LEVEL: 1", ShadowLog.getLogsForTag("Tracker").get(0).msg);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.bt_nextLevel).performClick();
        // Idling lets the work posted by the next level button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals("#02", ((TextView) main.findViewById(R.id.text_level)).getText().toString());
        assertEquals(2, Play.board(main).getLevel());
    }

    @Test
    public void everyLevelLoadsUnsolvedAndMovingItsPiecesOntoItsHintsSolvesIt() {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("levels", 0).edit();
        // Every part is written as all open, so each level can be started and reads 10 until it is
        // solved.
        for (int part = 1; part <= 5; ++part) editor.putString("levels_part_" + part, Play.OPEN);
        editor.commit();
        String[] hints = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.level_hints);
        for (int level = 1; level <= 100; ++level) {
            LaserPuzzleView board = Play.board(Play.main(level).get());
            Play.draw(board);
            Play.draw(board);
            // A level that started out solved would already read 11 here.
            assertEquals("level " + level + " as laid out", "10", state(level));

            // hint cell (row * 9 + column) to the code of the piece it names
            Map<Integer, Integer> named = new HashMap<>();
            // Each hint word is letter, digit, row, column: M212 gives cell 1 * 9 + 2 = 11 and
            // code 1 * 10 + 10 + 2 = 22, the code of the mirror the other tests drag from row 7,
            // column 2.
            for (String word : hints[level - 1].split(" ")) {
                named.put((word.charAt(2) - '0') * 9 + word.charAt(3) - '0',
                        "LMS".indexOf(word.charAt(0)) * 10 + 10 + word.charAt(1) - '0');
            }
            int[][] grid = board.getBoardState().grid;
            List<Integer> misplaced = new ArrayList<>();
            // Cells 10 to 70 span rows 1 to 7. A piece counts as misplaced when some hint names
            // its code but its own cell is not a hint cell for that code.
            for (int cell = 10; cell < 71; ++cell) {
                int code = grid[cell / 9][cell % 9];
                if (named.containsValue(code) && !Integer.valueOf(code).equals(named.get(cell))) misplaced.add(cell);
            }
            // park the misplaced pieces off the hint cells, then move each onto a hint cell of its code
            List<Integer> parked = new ArrayList<>();
            for (int from : misplaced) {
                // The search starts at row 1, column 1 and skips columns 0 and 8, filled cells and
                // hint cells. Since grid changes in place after each drag, two parked pieces never
                // get the same cell.
                int to = 10;
                while (to % 9 == 0 || to % 9 == 8 || grid[to / 9][to % 9] != 0 || named.containsKey(to)) ++to;
                Play.drag(board, from / 9, from % 9, to / 9, to % 9);
                parked.add(to);
            }
            // Hint cells already holding their code are left alone. Otherwise the first parked
            // piece with that code moves there, and its emptied cell lets a second hint of the
            // same code take another piece.
            for (Map.Entry<Integer, Integer> hint : named.entrySet()) {
                int to = hint.getKey();
                if (grid[to / 9][to % 9] == hint.getValue()) continue;
                for (int from : parked) {
                    if (grid[from / 9][from % 9] == hint.getValue()) {
                        Play.drag(board, from / 9, from % 9, to / 9, to % 9);
                        break;
                    }
                }
            }
            Play.draw(board);
            // The test expects one frame after the last drag to mark the level completed.
            assertEquals("level " + level + " moved onto its hints", "11", state(level));
        }
    }

    @Test
    public void aDropOnAnOccupiedCellOrOffTheBoardOrACancelledDragPutsThePieceBack() {
        LaserPuzzleView board = Play.board(Play.main(1).get());
        int[][] grid = board.getBoardState().grid;

        // Dropping the mirror (22) onto the occupied cell at row 2, column 2 (11) leaves both
        // pieces where they were.
        Play.drag(board, 7, 2, 2, 2);
        assertEquals(11, grid[2][2]);
        assertEquals(22, grid[7][2]);

        Play.touch(board, MotionEvent.ACTION_DOWN, 7, 2);
        Play.touch(board, MotionEvent.ACTION_MOVE, 5, 5);
        // While held, the piece sits in the grid at the cell under the finger.
        assertEquals(22, grid[5][5]);
        // Column 8 lies outside the playable columns 1 to 7. The drop clears the cell the piece
        // passed over and puts it back at row 7, column 2.
        Play.touch(board, MotionEvent.ACTION_UP, 5, 8);
        assertEquals(0, grid[5][5]);
        assertEquals(22, grid[7][2]);

        Play.touch(board, MotionEvent.ACTION_DOWN, 2, 2);
        // A cancelled touch leaves the pressed piece where it was.
        Play.touch(board, MotionEvent.ACTION_CANCEL, 2, 2);
        assertEquals(11, grid[2][2]);
        // A frame is drawn after the cancel, so drawing with no drag under way must not throw.
        Play.draw(board);
    }

    @Test
    public void aHeldMirrorOverItsOriginStillTurnsTheBeam() {
        LaserPuzzleView board = Play.board(Play.main(1).get());
        // This is level 1's solving move, which puts the mirror in the beam's path.
        Play.drag(board, 7, 2, 1, 2);

        Play.touch(board, MotionEvent.ACTION_DOWN, 1, 2);
        // The mirror is picked up and held on the same cell, so that cell is both its origin and
        // the one under the finger.
        Play.touch(board, MotionEvent.ACTION_MOVE, 1, 2);

        assertEquals("up to the mirror, then left to the target", 2,
                Play.draw(board).getLinePaintHistoryCount());
    }

    @Test
    public void theBoardIsSavedOnPauseRestoredOnReopenAndRefreshIgnoresIt() {
        ActivityController<Main> first = Play.main(1);
        Play.drag(Play.board(first.get()), 7, 2, 4, 4);
        // Pausing saves the board, and the next Main on level 1 starts from that save.
        first.pause();

        Main main = Play.main(1).get();
        assertEquals(22, Play.board(main).getBoardState().grid[4][4]);

        // Refresh lays the level out afresh, with the mirror back at row 7, column 2, not as
        // saved.
        main.findViewById(R.id.ic_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[][] grid = Play.board(main).getBoardState().grid;
        assertEquals(0, grid[4][4]);
        assertEquals(22, grid[7][2]);
    }

    @Test
    public void completingTheLastOpenLevelShowsTheEndOfLevelsPopup() {
        // Part 1 becomes "10;11;…", so level 1 is the only level not completed and solving it
        // leaves none open.
        String done = "11;11;11;11;11;11;11;11;11;11;11;11;11;11;11;11;11;11;11;11";
        RuntimeEnvironment.getApplication().getSharedPreferences("levels", 0).edit()
                .putString("levels_part_1", "10" + done.substring(2)).putString("levels_part_2", done)
                .putString("levels_part_3", done).putString("levels_part_4", done)
                .putString("levels_part_5", done).commit();

        Play.solveLevel1(Play.board(Play.main(1).get()));

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The closing popup offers rating but no next level.
        assertNull(popup.findViewById(R.id.bt_nextLevel));
        assertTrue(popup.findViewById(R.id.bt_rateUs) != null);
    }

    @Test
    public void theHintButtonOffersHintsUntilTheyAreBought() {
        Main main = Play.main(1).get();
        main.findViewById(R.id.ic_hint_game).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Later closes the offer without buying.
        popup.findViewById(R.id.bt_alertLater).performClick();
        assertFalse(popup.isShowing());

        main.findViewById(R.id.ic_hint_game).performClick();
        popup.findViewById(R.id.bt_hintYesGetIt).performClick();
        assertFalse(popup.isShowing());
        // Accepting starts Purchase for a result.
        assertEquals(Purchase.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void boughtHintsAreMarkedAtTheirCellsAndTheNextTapHidesThem() {
        RuntimeEnvironment.getApplication().getSharedPreferences("purchases", 0).edit()
                .putString("purchases_hints", "paid").commit();
        Main main = Play.main(1).get();
        LaserPuzzleView board = Play.board(main);
        assertEquals(R.drawable.ic_hint_on, shadowOf(((android.widget.ImageView)
                main.findViewById(R.id.ic_hint_game)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.ic_hint_game).performClick();
        // Idling lets the work posted by the tap run before the board is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.hintsVisible);
        assertEquals(1, board.hints.size());
        // M212: row 1, column 2, drawn from the top left at zero-based row 0, column 1
        assertEquals(0, board.hints.get(0).row);
        assertEquals(1, board.hints.get(0).column);

        main.findViewById(R.id.ic_hint_game).performClick();
        assertFalse(board.hintsVisible);
    }

    @Test
    public void theHelpOverlayShowsItsImageAndATapClosesIt() {
        Play.main(1).get().findViewById(R.id.ic_help_game).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        ViewGroup overlay = help.findViewById(R.id.rl_for_help);
        assertTrue(overlay.getChildAt(0) instanceof SVGImageView);

        overlay.performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void level30OffersSharingOnceWithShareAndRateButNotAfterBack() {
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued instead of run, so the back press lands while level 30 is still
        // loading.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent level30 = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("level", 30);
        Robolectric.buildActivity(Main.class, level30).setup().get().onBackPressed();
        // Running the queued loads after back must show no share offer.
        for (Runnable load : loads) load.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Play.main runs loads at once again, and this fresh start shows the offer.
        Main main = Play.main(30).get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        popup.findViewById(R.id.bt_shareUs).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser that wraps the send intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        popup.findViewById(R.id.bt_rateUs).performClick();
        assertEquals("market://details?id=com.valroto.funkylights",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Dialogs shown so far. Starting level 30 again must add none, so the offer is made only
        // once.
        int shown = ShadowDialog.getShownDialogs().size();
        Play.main(30);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theBannerShowsUntilAdFreeIsBought() {
        ViewGroup ad = Play.main(1).get().findViewById(R.id.rl_for_ad);
        // One child, the banner, until adfree is bought; a Main started after that has none.
        assertEquals(1, ad.getChildCount());

        RuntimeEnvironment.getApplication().getSharedPreferences("purchases", 0).edit()
                .putString("purchases_adfree", "paid").commit();
        ad = Play.main(1).get().findViewById(R.id.rl_for_ad);
        assertEquals(0, ad.getChildCount());
    }
}
