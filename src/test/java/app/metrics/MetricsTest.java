/*
 * Checks the app.metrics helpers under Robolectric: WeightConverter's numeric conversion and text
 * formatting per unit code, ShapeGoalCalculator's shape/goal and level tables, the UnitCodes
 * mappings, and FileUtils2's asset and SDK-file access. Each test feeds fixed inputs and compares
 * exact results, so a change to any rounding, format or table entry shows up as a failure. AppRule
 * runs around every test: before it, the test waits for the app's startup result, and after it,
 * app state is reset.
 */
package app.metrics;

import static app.unitcode.UnitCodes.*;
import static com.qn.device.constant.UserGoal.*;
import static com.qn.device.constant.UserShape.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.fennovo.huaxiSurgery.patient.AppRule;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    @Rule public final AppRule app = new AppRule();

    private static final String ASSET = "file:///android_asset/";

    /**
     * Asserts the same expected value for every listed unit code with a delta of 0, so the doubles
     * must match exactly; the message names the unit that failed.
     */
    private static void converts(double expected, double kg, int... units) {
        for (int unit : units) assertEquals("unit " + unit, expected, WeightConverter.convertWeight(kg, unit), 0);
    }

    @Test
    public void convertWeightPerUnitCode() {
        converts(154.4, 70, 2, 8, 16);
        converts(140.0, 70, 4);
        converts(140.5, 70.26, 4);
        // Code 99 is not among the other listed codes, yet it converts just as code 1 does: 70.456
        // gives 70.46.
        converts(70.46, 70.456, 1, 99);
        converts(12.35, 12.3456, 10, 11);
        // Codes 12 and 13 give the same number, 3.5 for 100, though they format differently below.
        converts(3.5, 100, 12, 13);
        converts(100.0, 103, 14);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void convertWeightUnderACommaDecimalLocale() {
        // Confirms that the qualifier switched the default locale, so the conversions below really
        // run where the decimal separator is a comma and cannot lean on default-locale number
        // formatting.
        assertEquals(Locale.GERMANY, Locale.getDefault());
        converts(3.5, 100, 12, 13);
        converts(70.46, 70.456, 1);
    }

    @Test
    public void formatWithUnitPerUnitCode() {
        // Entries pair by index with the units below; for example, unit 8 gives 11st0.4lb for 70
        // and unit 16 gives 11.03st, while unit 3 formats like unit 1.
        String[] expected = {"70.00kg", "154.4lb", "140.0斤", "11st0.4lb", "11.03st", "70.00g", "70.00ml",
                "2.5oz", "0lb:2.5oz", "67.96ml(milk)", "70.00kg"};
        int[] units = {1, 2, 4, 8, 16, 10, 11, 12, 13, 14, 3};
        for (int i = 0; i < units.length; i++) {
            assertEquals(expected[i], WeightConverter.formatWithUnit(70, units[i]));
        }
        // Unit 8 shows no pound part for 6.35 (1st) and shows only pounds when under one stone, as
        // 5 gives 11.0lb.
        assertEquals("1st", WeightConverter.formatWithUnit(6.35, 8));
        assertEquals("11.0lb", WeightConverter.formatWithUnit(5, 8));
        assertEquals("2lb:3.3oz", WeightConverter.formatWithUnit(1000, 13));
    }

    @Test
    public void shapeGoalAndLevelCodes() {
        assertEquals(0, ShapeGoalCalculator.getShapeGoalCode(SHAPE_NONE, GOAL_NONE));
        for (UserShape shape : new UserShape[]{SHAPE_SLIM, SHAPE_NORMAL, SHAPE_PLIM}) {
            for (UserGoal goal : new UserGoal[]{GOAL_LOSE_FAT, GOAL_STAY_HEALTH, GOAL_GAIN_MUSCLE}) {
                // Every slim, normal or plim shape paired with a plain goal maps to 2, while a
                // POWER_ goal on these shapes is invalid (-1).
                assertEquals(2, ShapeGoalCalculator.getShapeGoalCode(shape, goal));
            }
            assertEquals(-1, ShapeGoalCalculator.getShapeGoalCode(shape, POWER_OFTEN_RUN));
        }
        // The strong shape accepts only POWER_ goals: often exercise maps to 10, the other two map
        // to 4, and a plain goal gives -1.
        assertEquals(10, ShapeGoalCalculator.getShapeGoalCode(SHAPE_STRONG, POWER_OFTEN_EXERCISE));
        assertEquals(4, ShapeGoalCalculator.getShapeGoalCode(SHAPE_STRONG, POWER_LITTLE_EXERCISE));
        assertEquals(4, ShapeGoalCalculator.getShapeGoalCode(SHAPE_STRONG, POWER_OFTEN_RUN));
        assertEquals(-1, ShapeGoalCalculator.getShapeGoalCode(SHAPE_STRONG, GOAL_LOSE_FAT));
        assertEquals(-1, ShapeGoalCalculator.getShapeGoalCode(SHAPE_NONE, GOAL_LOSE_FAT));
        assertTrue(ShapeGoalCalculator.isStrongOftenExercise(SHAPE_STRONG, POWER_OFTEN_EXERCISE));
        assertFalse(ShapeGoalCalculator.isStrongOftenExercise(SHAPE_STRONG, POWER_OFTEN_RUN));
        assertFalse(ShapeGoalCalculator.isStrongOftenExercise(SHAPE_NORMAL, POWER_OFTEN_EXERCISE));
        int[] levels = new int[8];
        for (int level = 0; level < 8; level++) levels[level] = ShapeGoalCalculator.getLevelCode(2, level);
        // Code 2 maps levels 0 to 7 through a fixed table, not a formula; other codes give other
        // values, as the two checks below show.
        assertArrayEquals(new int[]{0, 16, 13, 11, 12, 14, 15, 7}, levels);
        assertEquals(6, ShapeGoalCalculator.getLevelCode(0, 1));
        assertEquals(11, ShapeGoalCalculator.getLevelCode(-1, 3));
    }

    @Test
    public void unitCodes() {
        int[][] got = new int[3][7];
        // Collects the three UnitCodes mappings for inputs 0 to 6 into rows, one array comparison
        // each; toUnitFlag returns inputs 5 and 6 unchanged, while 0 to 4 become 1, 2, 4, 8 and
        // 16.
        for (int v = 0; v < 7; v++) {
            got[0][v] = toUnitCode(v);
            got[1][v] = toUnitFlag(v);
            got[2][v] = toIndex(v);
        }
        assertArrayEquals(new int[]{0, 10, 11, 12, 13, 14, 0}, got[0]);
        assertArrayEquals(new int[]{1, 2, 4, 8, 16, 5, 6}, got[1]);
        assertArrayEquals(new int[]{0, 0, 1, 2, 3, 0, 0}, got[2]);
    }

    @Test
    public void assetFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(FileUtils2.existsInAssets(context, ASSET + "index.html"));
        assertFalse(FileUtils2.existsAnywhere(context, ASSET + "dir/index.html"));
        assertFalse(FileUtils2.existsInAssets(context, ASSET + "missing.txt"));
        // A bare file name without the asset URL prefix is not found in assets.
        assertFalse(FileUtils2.existsInAssets(context, "index.html"));
        // readFileContent is compared with the file's lines joined with no separator, so the
        // content it returns has no line breaks.
        String json = String.join("", Files.readAllLines(Paths.get("src/main/assets/testEvalution.json")));
        assertEquals(json, FileUtils2.readFileContent(context, ASSET + "testEvalution.json"));
        assertNull(FileUtils2.readFileContent(context, ASSET + "missing.txt"));
    }

    @Test
    public void sdkFileWriteAndRead() {
        Context context = RuntimeEnvironment.getApplication();
        String path = FileUtils2.getSdkFilePath(context);
        assertEquals(new File(context.getFilesDir(), "qnSDK/sdk.txt").getPath(), path);
        assertFalse(FileUtils2.existsAnywhere(context, path));
        assertNull(FileUtils2.readFileContent(context, path));
        assertTrue(FileUtils2.writeSdkFile(context, "first line\nsecond line"));
        // The second write replaces the first: the read below gives ab, with neither the old text
        // nor the line break.
        assertTrue(FileUtils2.writeSdkFile(context, "a\nb"));
        assertTrue(FileUtils2.existsAnywhere(context, path));
        assertEquals("ab", FileUtils2.readFileContent(context, path));
        // Null content makes the write report failure instead of throwing.
        assertFalse(FileUtils2.writeSdkFile(context, null));
    }
}
