/*
 * Runs one puzzle level at a time on a square board and records which of up to 100 levels are
 * unlocked or completed. onCreate sizes the board from an intent extra, reads progress and
 * purchase flags from shared preferences, and starts a LevelLoader. The loader decodes the level's
 * numeric cell codes into Cell lists and a 9x9 grid off the UI thread, then hands them to a new
 * LaserPuzzleView. Progress is held in five 20-slot arrays saved as semicolon-joined strings, and
 * the current board is saved per level on pause so a reload can resume it. The ready flag blocks
 * the refresh and hint buttons while a background task runs, and one shared Dialog shows every
 * popup.
 */
package com.valroto.funkylights;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Needs a layout with the rl, rl_2, rl_for_ad, text_level, pb and ic_hint_game views that onCreate
 * looks up. Public methods taking a View are click handlers that dismiss the shared popup or act
 * on a toolbar icon.
 */
public class Main extends Activity {

    /**
     * 1-based level number, taken from the "level" intent extra (default 1) and later set by
     * completeLevel. nextLevel loads the level after it without changing it.
     */
    private int currentLevel;
    private TextView levelText;
    /**
     * Null until the first LevelLoader finishes. Each load replaces it with a new view.
     */
    private LaserPuzzleView board;
    /**
     * Holds the LaserPuzzleView and is itself placed in boardContainer by
     * LevelLoader.onPostExecute. Callers empty both containers before a reload, because a view
     * that still has a parent cannot be added again.
     */
    private RelativeLayout boardLayer;
    private RelativeLayout boardContainer;

    private RelativeLayout adContainer;
    private AdView adView;

    /**
     * Rounded down to a multiple of 30 so that seven cells of 4 margins plus 2 margins fill it
     * exactly. For 320 this gives 300, margin 10, cellSize 40, and 7*40 + 2*10 = 300.
     */
    private int boardWidth;
    private int cellSize;
    private int margin;

    /**
     * When true, the next LevelLoader ignores any saved board and reads the level's original
     * layout, then clears the flag. replayLevel and the refresh icon set it.
     */
    private boolean forceReload = false;
    /**
     * False while a level or hint task is running. The refresh and hint icons do nothing until it
     * is true again.
     */
    private boolean ready = true;
    /**
     * Created once in onCreate. showPopup swaps its content view, and the button handlers dismiss
     * it.
     */
    private Dialog popupDialog;
    /**
     * Maps a level number as a string to its comma-separated cell codes, filled in row-major order
     * for the 9x9 grid.
     */
    private HashMap<String, String> levelContents;
    /**
     * Holds the five progress strings and the popup_alert flag. savedLevelPrefs holds an
     * in-progress board per level, keyed by the level number.
     */
    private SharedPreferences levelPrefs;
    private SharedPreferences savedLevelPrefs;

    private ProgressBar pb;
    /**
     * Built only once hints are unlocked, either from the stored purchase or from a Purchase
     * result. getHintWords reads it.
     */
    private HashMap<String, String> levelHints;
    private boolean hintsUnlocked = false;
    private ImageView hintIconView;

    /**
     * lev1 covers levels 1-20, lev2 covers 21-40, and so on up to lev5 for 81-100. A slot of 10 is
     * an unlocked level, 11 a completed one, and unlockOneLevel turns the first 0 it finds into
     * 10.
     */
    private int[] lev1 = new int[20];
    private int[] lev2 = new int[20];
    private int[] lev3 = new int[20];
    private int[] lev4 = new int[20];
    private int[] lev5 = new int[20];

    /**
     * Parses the raw SVG resource and draws it at its intrinsic size into an ARGB bitmap, then
     * scales that bitmap to width x height with filtering. A parse failure is rethrown as an
     * unchecked IllegalArgumentException, so it surfaces from whichever background task called
     * this.
     */
    private Bitmap loadBitmap(int resid, int width, int height) {
        Drawable drawable;
        try {
            drawable = new PictureDrawable(SVG.getFromResource(getResources(), resid).renderToPicture());
        } catch (SVGParseException ex) {
            throw new IllegalArgumentException(ex);
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap, so the picture fills it before scaling.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaled;
    }

    /**
     * Writes a separator after each element whose index is below 19. A 20-slot array therefore
     * becomes 20 numbers joined by 19 semicolons with no trailing one, the form parseStateArray
     * reads back.
     */
    private String joinInts(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; ++i) {
            sb.append(arr[i]);
            if (i < 19) sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Pairs R.array.level with R.array.level_content by index, so level_content needs at least as
     * many entries as level.
     */
    private HashMap<String, String> buildLevelContents() {
        String[] keys = getResources().getStringArray(R.array.level);
        String[] vals = getResources().getStringArray(R.array.level_content);
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; ++i) map.put(keys[i], vals[i]);
        return map;
    }

    /**
     * Reads up to 81 comma-separated integers and trims spaces around each one. Fewer entries
     * leave the remaining slots 0, more than 81 throw ArrayIndexOutOfBoundsException, and a
     * non-numeric entry throws NumberFormatException. It reads boards written by saveBoard.
     */
    private int[] parseInts(String s) {
        String[] parts = s.trim().split(",");
        int[] out = new int[81];
        for (int i = 0; i < parts.length; ++i) out[i] = Integer.valueOf(parts[i].trim());
        return out;
    }

    /**
     * Maps a two-character hint code to its raw SVG. Any other code returns 0.
     */
    private int hintResource(String key) {
        int resId = 0;
        switch (key) {
            case "L1": resId = R.raw.hint_l1; break;
            case "L2": resId = R.raw.hint_l2; break;
            case "L3": resId = R.raw.hint_l3; break;
            case "L4": resId = R.raw.hint_l4; break;
            case "M1": resId = R.raw.hint_m1; break;
            case "M2": resId = R.raw.hint_m2; break;
            case "S1": resId = R.raw.hint_s1; break;
            case "S2": resId = R.raw.hint_s2; break;
            case "S3": resId = R.raw.hint_s3; break;
            case "S4": resId = R.raw.hint_s4; break;
        }
        return resId;
    }

    /**
     * Same index pairing as buildLevelContents, using level_hints as the values.
     */
    private HashMap<String, String> buildLevelHints() {
        String[] keys = getResources().getStringArray(R.array.level);
        String[] vals = getResources().getStringArray(R.array.level_hints);
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; ++i) map.put(keys[i], vals[i]);
        return map;
    }

    /**
     * True only when every one of the 100 slots holds 11, which makes the end-of-level popup
     * switch to the end-of-all-levels layout.
     */
    private boolean isAllCompleted() {
        boolean p1=true, p2=true, p3=true, p4=true, p5=true;
        for (int s:lev1) if (s != 11){p1=false; break;}
        for (int s:lev2) if (s != 11){p2=false; break;}
        for (int s:lev3) if (s != 11){p3=false; break;}
        for (int s:lev4) if (s != 11){p4=false; break;}
        for (int s:lev5) if (s != 11){p5=false; break;}
        return p1 && p2 && p3 && p4 && p5;
    }

    /**
     * A board item built by LevelLoader from a cell code. kind, direction and variant are the
     * three digits splitDigits returns, gridPos is the column and row in the 9x9 grid, and x and y
     * are pixel offsets inside the board layer.
     */
    class Cell {
        final int gridValue;
        int x, y;
        final int kind;
        final Point gridPos;
        final int variant;
        final Bitmap image;
        final int direction;
        boolean flipped = false;
        /**
         * For border targets this is the image of the code plus 100. For pieces it is the same SVG
         * at 1.8 times the cell size. Fixed pieces leave it null.
         */
        Bitmap altImage;

        /**
         * This form also keeps a second image, while the other constructor leaves altImage null.
         */
        Cell(int id, int kind, Point gridPos, int x, int y,
             int direction, int variant, Bitmap image, Bitmap altImage) {
            this.gridValue = id;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.gridPos = gridPos;
            this.variant = variant;
            this.image = image;
            this.altImage = altImage;
            this.direction = direction;
        }

        /**
         * Used for fixed cells (code 9), which all share one bitmap.
         */
        Cell(int id, int kind, Point gridPos, int x, int y,
             int direction, int variant, Bitmap image) {
            this.gridValue = id;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.gridPos = gridPos;
            this.variant = variant;
            this.image = image;
            this.direction = direction;
        }
    }

    /**
     * Column and row are stored 0-based, converted from the 1-based digits in a hint word.
     */
    class Hint {
        final int column, row;
        final Bitmap image;

        Hint(int column, int row, Bitmap image) {
            this.column = column;
            this.row = row;
            this.image = image;
        }
    }

    /**
     * Splits on semicolons into a 20-slot array. Missing entries stay 0, more than 20 entries
     * throw ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
     */
    private int[] parseStateArray(String s) {
        String[] parts = s.split(";");
        int[] arr = new int[20];
        for (int i = 0; i < parts.length; ++i) arr[i] = Integer.valueOf(parts[i]);
        return arr;
    }

    /**
     * Requires levelHints to be built and to contain the level. Both are set together with
     * hintsUnlocked, which the hint icon checks before this is called. Words are split on single
     * spaces.
     */
    private String[] getHintWords(int lvl) {
        String[] raw = levelHints.get(String.valueOf(lvl)).trim().split(" ");
        String[] out = new String[raw.length];
        for (int i = 0; i < raw.length; ++i) out[i] = raw[i].trim();
        return out;
    }

    /**
     * Replaces all five arrays. Part 1 falls back to default_levels_1 and parts 2 to 5 fall back
     * to default_levels_2 when nothing is stored. It runs on create and again after a purchase
     * result asks for a cache refresh.
     */
    private void loadProgress() {
        lev1 = parseStateArray(levelPrefs.getString(getResources().getString(R.string.levels_part_1),
                getResources().getString(R.string.default_levels_1)));
        lev2 = parseStateArray(levelPrefs.getString(getResources().getString(R.string.levels_part_2),
                getResources().getString(R.string.default_levels_2)));
        lev3 = parseStateArray(levelPrefs.getString(getResources().getString(R.string.levels_part_3),
                getResources().getString(R.string.default_levels_2)));
        lev4 = parseStateArray(levelPrefs.getString(getResources().getString(R.string.levels_part_4),
                getResources().getString(R.string.default_levels_2)));
        lev5 = parseStateArray(levelPrefs.getString(getResources().getString(R.string.levels_part_5),
                getResources().getString(R.string.default_levels_2)));
    }

    /**
     * Reads the level's original layout the same way parseInts does. The key must exist, which
     * LevelLoader ensures by range-checking the level first.
     */
    private int[] getLevelCells(int level) {
        String s = levelContents.get(String.valueOf(level));
        String[] parts = s.trim().split(",");
        int[] out = new int[81];
        for (int i = 0; i < parts.length; ++i) out[i] = Integer.valueOf(parts[i].trim());
        return out;
    }

    /**
     * Maps a cell code to its raw SVG, and unknown codes return 0. Codes 811 to 844 are the 711 to
     * 744 codes plus 100, and LevelLoader loads them as the border targets' altImage. Direction
     * digits 1 and 3 map to the same t2 images, and 2 and 4 to the same t1 images.
     */
    private int rawResourceFor(int v) {
        int resId = 0;
        switch (v) {
            case 9:     resId = R.raw.b; break;

            case 11: resId = R.raw.l1; break;
            case 12: resId = R.raw.l2; break;
            case 13: resId = R.raw.l3; break;
            case 14: resId = R.raw.l4; break;

            case 21: resId = R.raw.m1; break;
            case 22: resId = R.raw.m2; break;

            case 31: resId = R.raw.s1; break;
            case 32: resId = R.raw.s2; break;
            case 33: resId = R.raw.s3; break;
            case 34: resId = R.raw.s4; break;

            case 41: resId = R.raw.p1; break;
            case 42: resId = R.raw.p2; break;
            case 43: resId = R.raw.p3; break;
            case 44: resId = R.raw.p4; break;

            case 51: resId = R.raw.gb; break;
            case 52: resId = R.raw.gr; break;
            case 53: resId = R.raw.gy; break;

            case 711: resId = R.raw.t2b; break;
            case 712: resId = R.raw.t2r; break;
            case 713: resId = R.raw.t2y; break;
            case 714: resId = R.raw.t2w; break;

            case 721: resId = R.raw.t1b; break;
            case 722: resId = R.raw.t1r; break;
            case 723: resId = R.raw.t1y; break;
            case 724: resId = R.raw.t1w; break;

            case 731: resId = R.raw.t2b; break;
            case 732: resId = R.raw.t2r; break;
            case 733: resId = R.raw.t2y; break;
            case 734: resId = R.raw.t2w; break;

            case 741: resId = R.raw.t1b; break;
            case 742: resId = R.raw.t1r; break;
            case 743: resId = R.raw.t1y; break;
            case 744: resId = R.raw.t1w; break;

            case 811: resId = R.raw.t2b_shot; break;
            case 812: resId = R.raw.t2r_shot; break;
            case 813: resId = R.raw.t2y_shot; break;
            case 814: resId = R.raw.t2w_shot; break;

            case 821: resId = R.raw.t1b_shot; break;
            case 822: resId = R.raw.t1r_shot; break;
            case 823: resId = R.raw.t1y_shot; break;
            case 824: resId = R.raw.t1w_shot; break;

            case 831: resId = R.raw.t2b_shot; break;
            case 832: resId = R.raw.t2r_shot; break;
            case 833: resId = R.raw.t2y_shot; break;
            case 834: resId = R.raw.t2w_shot; break;

            case 841: resId = R.raw.t1b_shot; break;
            case 842: resId = R.raw.t1r_shot; break;
            case 843: resId = R.raw.t1y_shot; break;
            case 844: resId = R.raw.t1w_shot; break;
        }
        return resId;
    }

    /**
     * Turns the first 0 found into 10, scanning lev1 from slot 0 through lev5. At most one slot
     * changes per call, and nothing changes when no slot is 0.
     */
    private void unlockOneLevel() {
        boolean done = false;
        for (int i = 0; i < lev1.length; ++i) { if (lev1[i] == 0) { lev1[i] = 10; done = true; break; } }
        if (!done) for (int i = 0; i < lev2.length; ++i) { if (lev2[i] == 0) { lev2[i] = 10; done = true; break; } }
        if (!done) for (int i = 0; i < lev3.length; ++i) { if (lev3[i] == 0) { lev3[i] = 10; done = true; break; } }
        if (!done) for (int i = 0; i < lev4.length; ++i) { if (lev4[i] == 0) { lev4[i] = 10; done = true; break; } }
        if (!done) for (int i = 0; i < lev5.length; ++i) { if (lev5[i] == 0) { lev5[i] = 10; break; } }
    }

    /**
     * Turns a 1-based flat position into a 1-based column from 1 to 9. For 11 it gives 11 % 9 = 2,
     * and for 18 the remainder 0 becomes 9. Callers pass i + 1 and subtract 1, which yields i % 9.
     */
    private int normalizeColumn(int col) {
        int c = col;
        if (c > 9) {
            c = c % 9;
            if (c == 0) c = 9;
        }
        return c;
    }

    /**
     * Rewrites all five strings in one editor. apply() writes them to disk asynchronously.
     */
    private void saveProgress() {
        SharedPreferences.Editor ed = levelPrefs.edit();
        ed.putString(getResources().getString(R.string.levels_part_1), joinInts(lev1));
        ed.putString(getResources().getString(R.string.levels_part_2), joinInts(lev2));
        ed.putString(getResources().getString(R.string.levels_part_3), joinInts(lev3));
        ed.putString(getResources().getString(R.string.levels_part_4), joinInts(lev4));
        ed.putString(getResources().getString(R.string.levels_part_5), joinInts(lev5));
        ed.apply();
    }

    /**
     * Returns {kind, direction, variant}. Codes above 700 use all three digits, so 823 gives
     * {8,2,3}. Codes below 10 give {code,0,0}, for example 9 gives {9,0,0}. Codes from 10 to 49
     * give {tens,units,0}, for example 32 gives {3,2,0}. Codes from 50 to 700 put the second digit
     * in the variant slot, so 52 gives {5,0,2}.
     */
    private int[] splitDigits(int value) {
        String s = String.valueOf(value);
        int[] out;
        if (value > 700) {
            out = new int[]{Integer.valueOf(s.substring(0,1)), Integer.valueOf(s.substring(1,2)), Integer.valueOf(s.substring(2,3))};
        } else if (value < 10) {
            out = new int[]{Integer.valueOf(s.substring(0,1)), 0, 0};
        } else if (value < 50) {
            out = new int[]{Integer.valueOf(s.substring(0,1)), Integer.valueOf(s.substring(1,2)), 0};
        } else {
            out = new int[]{Integer.valueOf(s.substring(0,1)), 0, Integer.valueOf(s.substring(1,2))};
        }
        return out;
    }

    /**
     * Sends a Google Analytics event with category LEVEL_DONE and the level number in the action.
     */
    private void logLevelDone(int level) {
        FunkyLights.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("LEVEL_DONE")
                .setAction("LEVEL: " + level)
                .build());
    }

    /**
     * Type 1 shows the end-of-level layout, or the end-of-levels layout once everything is
     * complete. Type 2 shows the share layout, and type 3 offers to get hints. Any other type
     * shows nothing.
     */
    @SuppressLint("InflateParams")
    void showPopup(int type) {
        switch (type) {
            case 1:
                if (!isAllCompleted()) {
                    LayoutInflater infl = LayoutInflater.from(this);
                    View popupView = infl.inflate(R.layout.popup_end_of_level, null);
                    popupDialog.setContentView(popupView);
                    popupDialog.show();
                } else {
                    LayoutInflater infl = LayoutInflater.from(this);
                    View popupView = infl.inflate(R.layout.popup_end_of_levels, null);
                    popupDialog.setContentView(popupView);
                    popupDialog.show();
                }
                break;
            case 2:
                // This is the same preferences file as levelPrefs. popup_alert is an int that is 0
                // until the share popup has been shown, and 1 after.
                int alertShown = getSharedPreferences(getString(R.string.levels), MODE_PRIVATE)
                        .getInt(getString(R.string.popup_alert), 0);

                if (alertShown == 0) {
                    LayoutInflater infl = LayoutInflater.from(this);
                    View popupView = infl.inflate(R.layout.popup_share, null);
                    popupDialog.setContentView(popupView);
                    popupDialog.show();
                    getSharedPreferences(getString(R.string.levels), MODE_PRIVATE).edit()
                            .putInt(getString(R.string.popup_alert), 1).apply();
                }
                break;
            case 3:
                LayoutInflater infl = LayoutInflater.from(this);
                View popupView = infl.inflate(R.layout.popup_get_hints, null);
                popupDialog.setContentView(popupView);
                popupDialog.show();
                break;
        }
    }

    /**
     * Flattens the grid row by row and writes a comma after the first 80 values. A 9x9 grid
     * therefore becomes 81 values with no trailing comma, which parseInts reads back.
     */
    void saveBoard(int level, int[][] board) {
        SharedPreferences.Editor ed = savedLevelPrefs.edit();
        StringBuilder s = new StringBuilder();
        int idx = 0;
        for (int[] row : board) {
            for (int val : row) {
                s.append(val);
                if (idx < 80) s.append(",");
                ++idx;
            }
        }
        ed.putString(String.valueOf(level), s.toString());
        ed.apply();
    }

    /**
     * Closes the popup without any other effect.
     */
    public void alertLater(View view) {
        popupDialog.dismiss();
    }

    /**
     * Maps the level to its array slot: 1-20 to lev1[level-1], 21-40 to lev2[level-21], and so on,
     * so level 45 uses lev3[4]. Only a slot holding 10 is changed, so finishing an already
     * completed level does not unlock, save or log again. Levels above 100 change nothing.
     */
    void completeLevel(int currentLevel) {
        this.currentLevel = currentLevel;
        if (currentLevel <= 20) {
            if (lev1[currentLevel-1] == 10) {
                lev1[currentLevel-1] = 11;
                unlockOneLevel();
                saveProgress();
                logLevelDone(currentLevel);
            }
        } else if (currentLevel <= 40) {
            if (lev2[currentLevel-21] == 10) {
                lev2[currentLevel-21] = 11;
                unlockOneLevel();
                saveProgress();
                logLevelDone(currentLevel);
            }
        } else if (currentLevel <= 60) {
            if (lev3[currentLevel-41] == 10) {
                lev3[currentLevel-41] = 11;
                unlockOneLevel();
                saveProgress();
                logLevelDone(currentLevel);
            }
        } else if (currentLevel <= 80) {
            if (lev4[currentLevel-61] == 10) {
                lev4[currentLevel-61] = 11;
                unlockOneLevel();
                saveProgress();
                logLevelDone(currentLevel);
            }
        } else if (currentLevel <= 100) {
            if (lev5[currentLevel-81] == 10) {
                lev5[currentLevel-81] = 11;
                unlockOneLevel();
                saveProgress();
                logLevelDone(currentLevel);
            }
        }
    }

    /**
     * Request code 123 routes the result to onActivityResult.
     */
    public void hintYesGetIt(View view) {
        startActivityForResult(new Intent(this, Purchase.class), 123);
        popupDialog.dismiss();
    }

    /**
     * Label is zero-padded to two digits, so after level 4 it shows "#05". forceReload is left
     * unchanged, so a saved board for that level is resumed.
     */
    public void nextLevel(View view) {
        boardLayer.removeAllViews();
        boardContainer.removeAllViews();
        new LevelLoader(currentLevel + 1).execute();
        String formatted = "#" + String.format(Locale.ENGLISH, "%02d", currentLevel + 1);
        levelText.setText(formatted);
        popupDialog.dismiss();
    }

    /**
     * Handles only request 123 with RESULT_OK. "result" 1 removes the ad, 2 unlocks hints, and 3
     * does both. "refresh_levels_cache" equal to 1 reloads progress from preferences. Other
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 123:
                switch (resultCode) {
                    case RESULT_OK:
                        int result = intent.getIntExtra("result", 0);
                        int cache = intent.getIntExtra("refresh_levels_cache", 0);
                        switch (result) {
                            case 1:
                                adContainer.removeAllViews();
                                break;
                            case 2:
                                levelHints = buildLevelHints();
                                hintsUnlocked = true;
                                hintIconView.setImageResource(R.drawable.ic_hint_on);
                                break;
                            case 3:
                                adContainer.removeAllViews();
                                levelHints = buildLevelHints();
                                hintsUnlocked = true;
                                hintIconView.setImageResource(R.drawable.ic_hint_on);
                                break;
                        }
                        if (cache == 1) {
                            loadProgress();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Sizes, levelContents and both preference files are set before the LevelLoader starts,
     * because its background step reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentLevel = getIntent().getIntExtra("level", 1);

        boardWidth = getIntent().getIntExtra("layout_width", 320);
        // Rounds down to a multiple of 30, for example 320 - (320 % 30) = 300.
        boardWidth = boardWidth - (boardWidth % 30);
        margin = boardWidth / 30;
        cellSize = margin * 4;

        RelativeLayout rootLayout = findViewById(R.id.rl);
        boardContainer = findViewById(R.id.rl_2);
        adContainer = findViewById(R.id.rl_for_ad);

        String formatted = "#" + String.format(Locale.ENGLISH, "%02d", currentLevel);
        levelText = findViewById(R.id.text_level);
        levelText.setText(formatted);

        pb = findViewById(R.id.pb);

        levelContents = buildLevelContents();
        levelPrefs = getSharedPreferences(getResources().getString(R.string.levels), MODE_PRIVATE);
        savedLevelPrefs = getSharedPreferences(getResources().getString(R.string.levels_saved), MODE_PRIVATE);
        loadProgress();

        // The background SVG is added to the root layout directly. boardLayer is only created here
        // and is attached to boardContainer later by LevelLoader.onPostExecute.
        RelativeLayout bg = new RelativeLayout(this);
        bg.setGravity(Gravity.CENTER);
        bg.setLayoutParams(new LinearLayout.LayoutParams(boardWidth, boardWidth));
        SVGImageView backgroundImage = new SVGImageView(this);
        backgroundImage.setImageAsset("background.svg");
        bg.addView(backgroundImage, new LinearLayout.LayoutParams(boardWidth, boardWidth));
        rootLayout.addView(bg);

        boardLayer = new RelativeLayout(this);
        boardLayer.setGravity(Gravity.CENTER);
        boardLayer.setLayoutParams(new LinearLayout.LayoutParams(boardWidth, boardWidth));

        popupDialog = new Dialog(Main.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        hintIconView = findViewById(R.id.ic_hint_game);
        // The purchase flags read "vox" when no value is stored, and any other stored value counts
        // as bought. Mode 0 is MODE_PRIVATE.
        String hints = getSharedPreferences(getString(R.string.purchases), 0).getString(getString(R.string.purchases_hints), "vox");
        if (!hints.equals("vox")) {
            levelHints = buildLevelHints();
            hintIconView.setImageResource(R.drawable.ic_hint_on);
            hintsUnlocked = true;
        }

        new LevelLoader(currentLevel).execute();

        // The banner ad is added only when the ad-free flag is absent. Otherwise adView stays
        // null, and the lifecycle methods check for that.
        String ads = getSharedPreferences(getString(R.string.purchases), 0).getString(getString(R.string.purchases_adfree), "vox");
        if (ads.equals("vox")) {
            adView = new AdView(Main.this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getResources().getString(R.string.app_ads_id));
            adView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            adView.loadAd(new AdRequest.Builder().build());
            adContainer.addView(adView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    /**
     * Saves the grid of the board on screen under its own level, so the next LevelLoader for that
     * level resumes it unless forceReload is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (board != null) saveBoard(board.getBoardState().level, board.getBoardState().grid);
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * If no app handles the market: scheme, startActivity throws and the store web page opens
     * instead.
     */
    public void rateUs(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        popupDialog.dismiss();
    }

    /**
     * Saved board preferences are not deleted, only skipped, and the next onPause overwrites them
     * with the fresh board.
     */
    public void replayLevel(View view) {
        boardLayer.removeAllViews();
        boardContainer.removeAllViews();
        forceReload = true;
        new LevelLoader(currentLevel).execute();
        String formatted = "#" + String.format(Locale.ENGLISH, "%02d", currentLevel);
        levelText.setText(formatted);
        popupDialog.dismiss();
    }

    /**
     * A failure to start the chooser is only printed. The popup still closes.
     */
    public void shareUs(View view) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        try {
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupDialog.dismiss();
    }

    /**
     * Dispatches toolbar icons by view id: purchase, help overlay, refresh and hint. Refresh and
     * hint do nothing while ready is false.
     */
    public void social(View view) {
        switch (view.getId()) {
            case R.id.ic_purchase_game:
                startActivityForResult(new Intent(Main.this, Purchase.class), 123);
                break;
            case R.id.ic_help_game:
                // A separate full-screen dialog, so the shared popupDialog is not disturbed.
                // Tapping the help image closes it.
                final Dialog helpDialog = new Dialog(Main.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater infl2 = helpDialog.getLayoutInflater();
                View helpView = infl2.inflate(R.layout.overlay_help, null);
                RelativeLayout helpImage = helpView.findViewById(R.id.rl_for_help);
                SVGImageView helpImageView = new SVGImageView(this);
                helpImageView.setImageAsset("help.svg");
                helpImage.addView(helpImageView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                helpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        helpDialog.dismiss();
                    }
                });
                helpDialog.setContentView(helpView);
                helpDialog.show();
                break;
            case R.id.ic_refresh:
                if (ready) {
                    boardLayer.removeAllViews();
                    boardContainer.removeAllViews();
                    forceReload = true;
                    // Reloads the level the board was built with, using its original layout
                    // through forceReload.
                    new LevelLoader(board.getLevel()).execute();
                }
                break;
            case R.id.ic_hint_game:
                // With hints unlocked, a first tap rebuilds the hint bitmaps in the background and
                // then shows them, and the next tap only hides them. Without hints it offers the
                // purchase popup.
                if (ready) {
                    if (hintsUnlocked) {
                        if (board != null) {
                            if (!board.hintsVisible) {
                                board.hints.clear();
                                new AsyncTask<Void, Void, Void>() {
                                    // Filled in onPreExecute on the UI thread, which runs before
                                    // doInBackground reads it.
                                    String[] hintWords = null;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Characters 0-1 of a word select the hint image,
                                        // character 2 is the row and character 3 the column, both
                                        // 1-based. For example "M247" gives hint_m2 at row 3 and
                                        // column 6.
                                        for (String w : hintWords) {
                                            board.hints.add(new Hint(
                                                    Integer.valueOf(w.substring(3, 4)) - 1,
                                                    Integer.valueOf(w.substring(2, 3)) - 1,
                                                    loadBitmap(hintResource(w.substring(0, 2)), cellSize, cellSize)));
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void param) {
                                        super.onPostExecute(param);
                                        pb.setVisibility(View.INVISIBLE);
                                        board.hintsVisible = true;
                                        board.invalidate();
                                        ready = true;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        ready = false;
                                        pb.setVisibility(View.VISIBLE);
                                        hintWords = getHintWords(board.getLevel());
                                    }

                                    @Override
                                    protected void onCancelled() {
                                        super.onCancelled();
                                        board.hints.clear();
                                        pb.setVisibility(View.INVISIBLE);
                                        ready = true;
                                    }
                                }.execute();
                            } else {
                                board.hintsVisible = false;
                                board.invalidate();
                            }
                        }
                    } else {
                        showPopup(3);
                    }
                }
                break;
        }
    }

    /**
     * Each instance loads one level and can run only once. Fields filled in doInBackground are
     * read in onPostExecute, which AsyncTask runs on the UI thread after the background step.
     */
    private class LevelLoader extends AsyncTask<Void, Void, Void> {
        final int level;
        int[] cells;
        /**
         * One bitmap reused by every code-9 fixed cell in the level.
         */
        Bitmap sharedImage;

        /**
         * A fresh 9x9 grid per loader, with a border of 9s and a zero interior. Decoded codes
         * overwrite the cells they occupy.
         */
        final int[][] grid = {
                {9,9,9,9,9,9,9,9,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,0,0,0,0,0,0,0,9},
                {9,9,9,9,9,9,9,9,9}
        };

        final ArrayList<Cell> targets = new ArrayList<>();
        final ArrayList<Cell> fixedPieces = new ArrayList<>();
        final ArrayList<Cell> pieces = new ArrayList<>();

        LevelLoader(int level) { this.level = level; }

        @Override
        protected Void doInBackground(Void... params) {
            // An out-of-range level, for example one past the last, leaves the lists empty and the
            // grid at its defaults. onPostExecute still builds a board from them.
            if (level < 1 || level > levelContents.size()) return null;

            // "vox" is the default returned when no board was saved for this level.
            String saved = savedLevelPrefs.getString(String.valueOf(level), "vox");
            if (!saved.equals("vox") && !forceReload) cells = parseInts(saved);
            else {
                cells = getLevelCells(level);
                forceReload = false;
            }

            // 1) Border cells (values above 700)
            for (int i = 0; i < cells.length; ++i) {
                // The direction digit picks the edge. 1 is the top strip (y 0), 2 the right strip
                // (x 7*cellSize+margin), 3 the bottom strip (y 7*cellSize+margin) and 4 the left
                // strip (x 0). With cellSize 40 and margin 10, code 713 at index 4 is column 4,
                // row 0, drawn at (130, 0) as a 40x10 image with an altImage from code 813. Any
                // other direction adds no target, but the code still goes into the grid.
                if (cells[i] > 700) {
                    int[] digits = splitDigits(cells[i]);
                    int col = normalizeColumn(i + 1) - 1;
                    int row = i / 9;
                    switch (digits[1]) {
                        case 1:
                            targets.add(new Cell(
                                    cells[i],
                                    digits[0],
                                    new Point(col, row),
                                    (col - 1) * cellSize + margin,
                                    0,
                                    digits[1],
                                    digits[2],
                                    loadBitmap(rawResourceFor(cells[i]), cellSize, margin),
                                    loadBitmap(rawResourceFor(cells[i] + 100), cellSize, margin)));
                            break;
                        case 2:
                            targets.add(new Cell(
                                    cells[i],
                                    digits[0],
                                    new Point(col, row),
                                    7 * cellSize + margin,
                                    (row - 1) * cellSize + margin,
                                    digits[1],
                                    digits[2],
                                    loadBitmap(rawResourceFor(cells[i]), margin, cellSize),
                                    loadBitmap(rawResourceFor(cells[i] + 100), margin, cellSize)));
                            break;
                        case 3:
                            targets.add(new Cell(
                                    cells[i],
                                    digits[0],
                                    new Point(col, row),
                                    (col - 1) * cellSize + margin,
                                    7 * cellSize + margin,
                                    digits[1],
                                    digits[2],
                                    loadBitmap(rawResourceFor(cells[i]), cellSize, margin),
                                    loadBitmap(rawResourceFor(cells[i] + 100), cellSize, margin)));
                            break;
                        case 4:
                            targets.add(new Cell(
                                    cells[i],
                                    digits[0],
                                    new Point(col, row),
                                    0,
                                    (row - 1) * cellSize + margin,
                                    digits[1],
                                    digits[2],
                                    loadBitmap(rawResourceFor(cells[i]), margin, cellSize),
                                    loadBitmap(rawResourceFor(cells[i] + 100), margin, cellSize)));
                            break;
                        default:
                            break;
                    }
                    grid[row][col] = cells[i];
                }
            }

            // 2) Regular cells (rows 1..7, columns 1..7 in grid coordinates)
            for (int i = 10; i < 71; ++i) {
                // Indices 10 to 70 cover rows 1 to 7. Remainders 0 and 8 are the border columns,
                // so index 10 is row 1, column 1 and index 70 is row 7, column 7. Zero cells stay
                // 0 in the grid.
                int mod9 = i % 9;
                if (cells[i] == 0 || mod9 == 0 || mod9 == 8) continue;
                int[] digits = splitDigits(cells[i]);
                int col = normalizeColumn(i + 1) - 1;
                int row = i / 9;
                // Kinds 1 to 5 become pieces with a cell-sized image and a 1.8x copy, for example
                // 72 px for a 40 px cell. Kind 9 becomes a fixed piece. Other kinds only reach the
                // grid.
                switch (digits[0]) {
                    case 1:case 2:case 3:case 4:case 5:
                        pieces.add(new Cell(
                                cells[i],
                                digits[0],
                                new Point(col, row),
                                (col - 1) * cellSize + margin,
                                (row - 1) * cellSize + margin,
                                digits[1],
                                digits[2],
                                loadBitmap(rawResourceFor(cells[i]), cellSize, cellSize),
                                loadBitmap(rawResourceFor(cells[i]), (int)(cellSize * 1.8), (int)(cellSize * 1.8))));
                        break;
                    case 9:
                        if (sharedImage == null) {
                            sharedImage = loadBitmap(rawResourceFor(cells[i]), cellSize, cellSize);
                        }
                        fixedPieces.add(new Cell(
                                cells[i],
                                digits[0],
                                new Point(col, row),
                                (col - 1) * cellSize + margin,
                                (row - 1) * cellSize + margin,
                                digits[1],
                                digits[2],
                                sharedImage));
                        break;
                }
                grid[row][col] = cells[i];
            }
            return null;
        }

        /**
         * Runs on the UI thread before the background step, so the buttons are blocked and the
         * progress bar shows while loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ready = false;
            pb.setVisibility(View.VISIBLE);
            boardContainer.removeAllViews();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            boardContainer.addView(boardLayer);
            board = new LaserPuzzleView(Main.this, pieces, fixedPieces, targets,
                    grid, boardWidth, level);
            boardLayer.addView(board, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            pb.setVisibility(View.INVISIBLE);
            ready = true;

            // Reaching level 30 offers the share popup. showPopup(2) shows it at most once, and
            // not once the player has left the screen, as a dialog can't show there.
            if (level == 30 && !isFinishing()) showPopup(2);
        }
    }
}
