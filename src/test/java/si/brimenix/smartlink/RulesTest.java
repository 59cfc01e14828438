/*
 * Unit checks for the counting rules behind a live workout: repetitions and idling in Exercise,
 * fatigue in Tired, loose straps in TightenedStraps, the RPM window, Convolution sums, frame
 * parsing in MainActivity, and the kg and lbs conversions. The helpers user and exercise build an
 * 80 kg user and a started Exercise whose pattern has a start threshold of 20 and whose four text
 * views are one shared TextView. add turns each int into a DataPoint in order, so the order of
 * values in each test is the data under test.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Date;

import org.junit.Test;

import si.pd.logic.Convolution;
import si.pd.logic.RPMCalc;
import si.pd.logic.TightenedStraps;
import si.pd.logic.Tired;
import si.pd.vo.DataPoint;
import si.pd.vo.Exercise;
import si.pd.vo.ExercisePatternVO;
import si.pd.vo.User;
import si.pd.vo.Workout;

/** The rules that the live workout rests on. */
public class RulesTest extends AppTest {

	/**
	 * The weight is set before switchUnit, so with lbs the given number is read as pounds; 176
	 * then comes back as 79 in loadsConvertToPoundsTruncated.
	 */
	User user(int weight, boolean lbs) {
		User user = new User(app());
		user.setWeight(weight);
		if (lbs) {
			user.switchUnit();
		}
		return user;
	}

	/**
	 * Auto pause is the only setting that varies between calls; the threshold of 20 is what the
	 * rep test's rises are measured against, and start() runs so points can be added at once.
	 */
	Exercise exercise(boolean autoPause) {
		User user = user(80, false);
		user.setAuto_pause(autoPause);
		ExercisePatternVO pattern = new ExercisePatternVO();
		pattern.setStart_treshold(20);
		TextView view = new TextView(app());
		Exercise exercise = new Exercise(view, view, view, view, user, pattern);
		exercise.start();
		return exercise;
	}

	/**
	 * An int array of zeros, as in the idle test, adds that many zero points.
	 */
	static void add(Exercise exercise, int... values) {
		for (int value : values) {
			exercise.add(new DataPoint(value));
		}
	}

	@Test
	public void repCountsAfterFiveFallsAndOnceUntilTheNextRiseAboveTheThreshold() {
		Exercise exercise = exercise(true);
		// The rise to 50 passes the threshold of 20, and 45, 40, 35, 30 are only four falls after
		// it, so no repetition yet.
		add(exercise, 10, 30, 50, 45, 40, 35, 30);
		assertEquals(0, exercise.getRep());
		// 25 is the fifth fall in a row, which completes the first repetition.
		add(exercise, 25);
		assertEquals(1, exercise.getRep());
		// Further falls add nothing, because a repetition counts once per rise above the
		// threshold.
		add(exercise, 20, 15, 10, 5, 4, 3);
		assertEquals(1, exercise.getRep());
		add(exercise, 15, 14, 13, 12, 11, 10);
		assertEquals("a rise to 15 is not above the threshold", 1, exercise.getRep());
		// 60 rises above 20 again, and the five falls after it give the second repetition.
		add(exercise, 60, 50, 40, 30, 20, 10);
		assertEquals(2, exercise.getRep());
	}

	@Test
	public void autoPauseIdlesAfterMoreThanThirtyZeros() {
		Exercise exercise = exercise(true);
		add(exercise, 50);
		// Exactly IDLE_TRESHOLD_POINTS zeros are not yet idle; the one extra zero below crosses
		// the limit.
		add(exercise, new int[Exercise.IDLE_TRESHOLD_POINTS]);
		assertFalse(exercise.isIdle());
		add(exercise, 0);
		assertTrue(exercise.isIdle());
		// A single non-zero point ends the idle state.
		add(exercise, 50);
		assertFalse(exercise.isIdle());

		Exercise without = exercise(false);
		add(without, 50);
		// With auto pause off, 40 zeros in a row still leave the exercise active.
		add(without, new int[40]);
		assertFalse(without.isIdle());
	}

	@Test
	public void tiredAfterRepeatedRepetitionsWithMaxPeaks() {
		// A peak is two falls in a row above 10; two repetitions of two peaks make tired.
		Tired tired = new Tired(2, 2, 2, 10);
		for (int rep = 0; rep < 2; rep++) {
			assertFalse(tired.isTired());
			// The falling runs 30 to 15 and 30 to 20 stay above 10, so each repetition holds two
			// peaks.
			for (double value : new double[] { 20, 30, 25, 20, 15, 30, 25, 20 }) {
				tired.add(value);
			}
			// isTired is checked before each pass, so it turns true only after the second reset
			// closes the second repetition with two peaks.
			tired.reset(false);
		}
		assertTrue(tired.isTired());

		// Equal values count as a rise, values at or below 10 are ignored, and a repetition with
		// fewer peaks breaks the streak.
		for (double value : new double[] { 30, 25, 25, 20, 9, 8, 7, 30, 25, 20 }) {
			tired.add(value);
		}
		// Only the final run 30, 25, 20 is a peak: 25 after 25 breaks the first run, and 9, 8, 7
		// are skipped, so counter is 1.
		assertEquals(1, tired.counter);
		tired.reset(false);
		// One peak is fewer than the two required, so closing this repetition clears the streak.
		assertFalse(tired.isTired());
	}

	@Test
	public void strapsAreLooseAfterRepetitionsWithZerosInARow() {
		TightenedStraps straps = new TightenedStraps(2);
		straps.check(0);
		straps.check(0);
		straps.newRepetition();
		assertFalse("two zeros in one repetition count once", straps.isNotTight());
		// 5 is not zero, so this repetition has none and the streak starts over.
		straps.check(5);
		straps.newRepetition();
		// One repetition with a zero; the zero after it falls into a repetition not yet closed,
		// yet isNotTight is already true then, so the second zero in the streak counts at once.
		straps.check(0);
		straps.newRepetition();
		assertFalse("a repetition without a zero breaks the streak", straps.isNotTight());
		straps.check(0);
		assertTrue(straps.isNotTight());
	}

	@Test
	public void rpmNeedsAFullWindowOfIntervals() throws Exception {
		RPMCalc rpm = new RPMCalc();
		// Four add calls 100 ms apart leave three intervals between them; only after the fourth
		// add does the result replace "-".
		for (int i = 0; i < 3; i++) {
			rpm.add();
			assertEquals("-", rpm.getRPMString());
			Thread.sleep(100);
		}
		rpm.add();
		// Intervals of at least 100 ms give at most 600 per minute; the lower bound of 300 leaves
		// room for a slow sleep.
		assertTrue(rpm.getRPMString(), rpm.getRPM() > 300 && rpm.getRPM() <= 600);
	}

	@Test
	public void convolutionSumsTheLastWindowOfDifferences() {
		// The differences are 1, 2, 3 and 1; the last three sum to 6, and getNum reports three
		// values in the window.
		Convolution normal = new Convolution(3);
		for (double value : new double[] { 1, 2, 4, 7, 8 }) {
			normal.add(value);
		}
		assertEquals(6, normal.getDiff(), 0);
		assertEquals(3, normal.getNum());
		assertEquals("the sum reached the threshold", 0, normal.getCounter());

		// TYPE_ABS sums magnitudes: 5 to 3 is -2 and 3 to 6 is +3, so the result is 5, where the
		// plain sum would be 1.
		Convolution abs = new Convolution(3, Convolution.TYPE_ABS);
		for (double value : new double[] { 5, 3, 6 }) {
			abs.add(value);
		}
		assertEquals(5, abs.getDiff(), 0);
	}

	@Test
	public void parseDataJoinsSplitFramesAndSkipsBadForces() throws Exception {
		MainActivity main = workout(startHomeWithUser(80));
		// The frame arrives split: "24" has no line end, so nothing starts, and the next chunk
		// completes it as 240;87;, which the test expects to give one point of 120.
		main.parseData("24".getBytes(), 2);
		assertFalse(main.exercise.isStarted());
		main.parseData("0;87;\r\n".getBytes(), 7);
		assertTrue(main.exercise.isStarted());
		assertEquals(1, main.exercise.getPoints().size());
		assertEquals(120, main.exercise.getPoints().get(0).getVal());
		// A force that is not a number is dropped and adds no point.
		main.parseData("abc;50;\r\n".getBytes(), 9);
		assertEquals(1, main.exercise.getPoints().size());
		feed("240.5;87.5;\r\n", "240;87;\r\n");
		assertEquals("a decimal frame is read and the next one too", 3, main.exercise.getPoints().size());
	}

	@Test
	public void loadsConvertToPoundsTruncated() {
		// In lbs the results are truncated: 176 / 2.2046 is 79.8, stored as 79, and 45 × 2.2046 is
		// 99.2, shown as 99; 50 and 100 likewise give 110 and 220.
		User kg = user(80, false);
		User lbs = user(176, true);
		assertEquals(80, kg.getCalculatedWeight());
		assertEquals(79, lbs.getCalculatedWeight());
		assertEquals("176 lbs", lbs.getWeight_string());
		assertEquals(45, new DataPoint(45).getConvertedVal(kg));
		assertEquals(99, new DataPoint(45).getConvertedVal(lbs));
		Workout workout = new Workout(3, 45, 50, 20, 100, 70, 30, 100, new Date(), kg);
		assertEquals(45, workout.getConvertetAverageValue(kg));
		assertEquals(99, workout.getConvertetAverageValue(lbs));
		assertEquals(110, workout.getConvertetMaxValue(lbs));
		assertEquals(220, workout.getConvertetTotalLoadValue(lbs));
		assertEquals("0:01:10", workout.getWorkoutTime());
		TextView view = new TextView(app());
		// A default pattern is enough here: getMaxLoadString already shows the one point converted
		// to pounds.
		Exercise exercise = new Exercise(view, view, view, view, lbs, new ExercisePatternVO());
		exercise.add(new DataPoint(45));
		assertEquals("99 lbs", exercise.getMaxLoadString());
	}
}
