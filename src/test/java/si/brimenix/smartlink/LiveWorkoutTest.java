/*
 * Plays sensor frames into a running MainActivity and checks what it shows: repetitions, chart
 * points, gauge texts, battery fill and elapsed time, the data and chart pages with their
 * indicators, the smart filter's warnings, and the auto-pause that counts rest time. Other tests
 * build the custom views directly, with and without layout attributes, and check that a long chart
 * stays inside its width. Screens are read by drawing views into bitmaps and reading back what the
 * shadow canvas recorded.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import si.brimenix.smartlink.view.Battery;
import si.brimenix.smartlink.view.ChartView;
import si.brimenix.smartlink.view.CircleBar;
import si.brimenix.smartlink.view.PagerAdapter;
import si.pd.vo.User;

/** Sensor frames drive the gauge, the chart, the battery and the data fields. */
public class LiveWorkoutTest extends AppTest {


	static int drawable(MainActivity main, int id) {
		// The resource id that the indicator's drawable was created from.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Draws the battery; gives the fill's width and colour. */
	static float[] batteryFill(Battery battery) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		battery.onDraw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		RectF bounds = new RectF();
		// The third drawn path is the fill, and the width of its bounds is the filled length.
		drawn.getDrawnPath(2).computeBounds(bounds, true);
		return new float[] { bounds.width(), drawn.getDrawnPathPaint(2).getColor() };
	}

	@Test
	public void framesStartTheExerciseCountARepAndFillTheViews() throws Exception {
		// The link is up but no frame has been sent, so the exercise has not started.
		MainActivity main = workout(startHomeWithUser(80));
		assertFalse(main.exercise.isStarted());
		Battery battery = (Battery) main.getSupportActionBar().getCustomView().findViewById(R.id.battery);
		// Measured before any frame arrives, so later fills are compared as fractions of it:
		// battery 80 must give 0.8 of this width.
		float[] full = batteryFill(battery);

		feed(frames(80, 40));
		assertFalse("force/2 of 20 is not above the start threshold", main.exercise.isStarted());
		feed(rep());
		assertTrue(main.exercise.isStarted());
		assertEquals(1, main.exercise.getRep());
		// rep() has nine frames, and each adds one point.
		assertEquals(9, main.chartView.getNumOfPoints());
		// The half forces 50, 100, 150, 200, 175, 150, 125, 100 and 75 sum to 1125, and 1125 / 9 =
		// 125, the value both fields show.
		assertEquals("125 kg", text(main.findViewById(R.id.tcal)));
		assertEquals("125 kg", text(main.findViewById(R.id.taverage)));
		assertEquals("0", text(main.findViewById(R.id.trpm)));
		List<String> gauge = drawnTexts(main.circleBar);
		// 75 kg is the last half force, 150 / 2; "1" is the repetition count.
		assertTrue(gauge.toString(), gauge.contains("75 kg") && gauge.contains("1"));
		assertEquals(0.8f * full[0], batteryFill(battery)[0], 0.01f);

		feed(frames(20, 100));
		float[] low = batteryFill(battery);
		assertEquals(0.2f * full[0], low[0], 0.01f);
		// At 20 percent the fill colour changes as well as the width.
		assertTrue(low[1] != full[1]);
		feed(frames(150, 100));
		assertEquals("a battery value above 100 is ignored", low[0], batteryFill(battery)[0], 0.01f);

		Thread.sleep(1100);
		idle();
		// After more than a second, the timer shows one to nine seconds in mm:ss form.
		assertTrue(text(main.findViewById(R.id.ttime)).matches("00:0[1-9]"));
	}

	@Test
	public void viewsBuildInCodeAndWithLayoutSizesOfTheParent() {
		// The test passes as long as no constructor throws.
		new CircleBar(app());
		new Battery(app()).setProc(50);
		AttributeSet parentSized = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.layout_width, "match_parent")
				.addAttribute(android.R.attr.layout_height, "wrap_content").build();
		new Battery(app(), parentSized).setProc(50);
		new CircleBar(app(), parentSized);
		new ChartView(app(), parentSized);
	}

	@Test
	public void chartKeepsItsPointsInsideTheWidthItIsGiven() {
		ChartView chart = (ChartView) LayoutInflater.from(app()).inflate(R.layout.chart_view, null).findViewById(R.id.chart);
		User user = new User(app());
		user.setWeight(80);
		chart.setDim(600, 400, user);
		chart.setWidth(600);
		// A thousand points on a 600 px width; the last circle drawn must still lie left of 600.
		for (int i = 0; i < 1000; i++) {
			chart.addPoint(50);
		}
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		float lastX = drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1).centerX;
		assertTrue("last point at " + lastX, lastX < 600);
	}

	@Test
	public void pagerSwapsTheDataAndChartPages() throws Exception {
		MainActivity main = workout(startHomeWithUser(80));
		ViewPager pager = (ViewPager) main.findViewById(R.id.mainviewpager);
		PagerAdapter pages = (PagerAdapter) pager.getAdapter();
		// Page 0 holds the gauge and page 1 the chart, the same views MainActivity keeps in
		// circleBar and chartView.
		assertEquals(main.circleBar, pages.getItem(0).getView().findViewById(R.id.cbar));
		assertEquals(main.chartView, pages.getItem(1).getView().findViewById(R.id.chart));
		pager.setCurrentItem(1);
		// The indicator of the current page shows screen_1, and the other shows screen_0.
		assertEquals(R.drawable.screen_0, drawable(main, R.id.s_indicator_1));
		assertEquals(R.drawable.screen_1, drawable(main, R.id.s_indicator_2));
		pager.setCurrentItem(0);
		assertEquals(R.drawable.screen_1, drawable(main, R.id.s_indicator_1));
		assertEquals(R.drawable.screen_0, drawable(main, R.id.s_indicator_2));
	}

	@Test
	public void smartFilterWarnsOfLooseStraps() throws Exception {
		// Three repetitions that each fall to zero: the straps are loose.
		String[] loose = frames(80, 200, 400, 320, 240, 160, 80, 0);
		MainActivity main = workout(startHomeWithUser(80), loose, loose, loose);
		// Each of the three sets counts as one repetition.
		assertEquals(3, main.exercise.getRep());
		assertTrue(drawnTexts(main.circleBar).contains("the straps"));
	}

	@Test
	public void smartFilterWarnsOfTiredness() throws Exception {
		// Three repetitions with three peaks each: the user is tired.
		String[] peaks = frames(80, 400, 360, 380, 340, 360, 320, 280, 240, 200, 160);
		MainActivity main = workout(startHomeWithUser(80), peaks, peaks, peaks);
		assertEquals(3, main.exercise.getRep());
		assertTrue(drawnTexts(main.circleBar).contains("decrease the load"));
	}

	@Test
	public void autoPauseTurnsZeroLoadIntoRestTime() throws Exception {
		HomeActivity home = startHomeWithUser(80);
		// Thirty-one zero frames after one repetition put the exercise into idle.
		int[] zeros = new int[31];
		MainActivity main = workout(home, rep(), frames(80, zeros));
		assertTrue(main.exercise.isIdle());
		// Idling for 1.2 s is what later reads as "0:00:01" of rest.
		Thread.sleep(1200);
		idle();
		assertTrue(drawnTexts(main.circleBar).contains(main.getString(R.string.REST_TIME)));
		feed(rep());
		assertFalse(main.exercise.isIdle());
		Thread.sleep(150);
		idle();
		stopWorkout(home, main);
		assertEquals("0:00:01", app().workoutVO.getRestTime());
		// One repetition before the pause and one after it.
		assertEquals(Integer.valueOf(2), app().workoutVO.rep);
	}
}
