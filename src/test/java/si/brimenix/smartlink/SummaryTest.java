/*
 * Checks SummaryActivity after a workout: the figures it shows, Save into the database and the
 * home diary, Dismiss, and export of the points to .xls and .csv followed by the send intent.
 * saveAs fills in and confirms the name dialog, and sendQuestion tells the send question apart
 * from the export's progress dialog, so waitFor can poll for it. exported gives the path under
 * external storage where both formats are written.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import si.pd.model.DBHelper;

/** The summary saves or dismisses the workout, and exports and sends its points. */
public class SummaryTest extends AppTest {


	int diarySize() {
		// Counts the rows of the diary list on home, the list that a save adds a row to.
		return ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	@Test
	public void summaryShowsTheWorkoutAndSaveTopsTheDiary() throws Exception {
		SummaryActivity summary = summary();
		assertEquals("1", text(summary.findViewById(R.id.s_rep)));
		assertEquals("125 kg", text(summary.findViewById(R.id.s_average_load)));
		assertEquals("200 kg", text(summary.findViewById(R.id.s_max_load)));
		assertEquals("125 kg", text(summary.findViewById(R.id.s_total_load)));
		assertEquals("0", text(summary.findViewById(R.id.s_rpm)));
		assertEquals("0:00:00", text(summary.findViewById(R.id.s_rest_time)));
		// The workout time is matched loosely because it depends on how long the workout ran; the
		// total time must equal it because the rest time is zero.
		assertTrue(text(summary.findViewById(R.id.s_workout_time)).matches("0:00:0\\d"));
		assertEquals(text(summary.findViewById(R.id.s_workout_time)), text(summary.findViewById(R.id.s_total_time)));
		assertEquals(0, diarySize());

		summary.findViewById(R.id.btnSaveWorkout).performClick();
		// Save finishes the summary, stores one workout, and puts it at index 0 of app().workouts,
		// the top of the diary.
		assertTrue(summary.isFinishing());
		assertEquals(1, new DBHelper(summary).getWorkoutDAO().queryForAll().size());
		assertEquals(1, diarySize());
		assertEquals(Integer.valueOf(1), app().workouts.get(0).rep);
	}

	@Test
	public void saveThatTheDatabaseRefusesKeepsTheSummaryOpen() throws Exception {
		SummaryActivity summary = summary();
		// Dropping the workout table makes the save fail; the summary then stays open, shows a
		// toast, and leaves the diary unchanged.
		new DBHelper(summary).getWritableDatabase().execSQL("DROP TABLE workout");
		summary.findViewById(R.id.btnSaveWorkout).performClick();
		assertFalse(summary.isFinishing());
		assertEquals(summary.getString(R.string.alert_something_went_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(0, diarySize());
	}

	@Test
	public void dismissLeavesTheDiary() throws Exception {
		SummaryActivity summary = summary();
		summary.findViewById(R.id.btnDismisWorkout).performClick();
		assertTrue(summary.isFinishing());
		assertEquals(0, new DBHelper(summary).getWorkoutDAO().queryForAll().size());
		assertEquals(0, diarySize());
	}

	/** Names the file in the save-as dialog and waits for the send question. */
	static Dialog saveAs(String name) throws Exception {
		// Works on whichever dialog is latest, so it must be called while the save-as dialog is on
		// top.
		final Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.e_filename)).setText(name);
		dialog.findViewById(R.id.btnAdd).performClick();
		return dialog;
	}

	/** The send question follows the export's progress dialog. */
	static boolean sendQuestion() {
		// A ProgressDialog is itself an AlertDialog, so without the second check the export's
		// progress dialog would pass for the send question.
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	static File exported(String name) {
		// The name passed in includes its extension; .xls and .csv exports land in the same
		// folder.
		return new File(Environment.getExternalStorageDirectory(), "SmartLink/measurements/" + name);
	}

	@Test
	public void exportWritesXlsAndCsvAndSendsTheFile() throws Exception {
		final SummaryActivity summary = summary();
		summary.findViewById(R.id.btnExportWorkout).performClick();
		assertEquals(".xls", ((TextView) dialog().findViewById(R.id.extension_name)).getText().toString());
		// An empty name is refused with an error, and the same dialog stays open for the next try
		// with run1.
		Dialog named = saveAs("");
		assertEquals(summary.getString(R.string.error_empty_field), ((EditText) named.findViewById(R.id.e_filename)).getError());
		saveAs("run1");
		waitFor(SummaryTest::sendQuestion);
		assertFalse(named.isShowing());
		// Row 0 is the header and the last row is 9, so there are nine point rows; row 3 holds
		// point 3 with a force of 150.
		Sheet sheet = new HSSFWorkbook(new FileInputStream(exported("run1.xls"))).getSheetAt(0);
		assertEquals("N", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Force [kg]", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals(9, sheet.getLastRowNum());
		assertEquals(3, sheet.getRow(3).getCell(0).getNumericCellValue(), 0);
		assertEquals(150, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);

		// The positive button answers the send question; the intent carries the file as a file URI
		// in an ArrayList of streams.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent send = shadowOf(summary).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(exported("run1.xls")), files.get(0));

		summary.findViewById(R.id.btnExportWorkout).performClick();
		named = saveAs("run1");
		// run1.xls now exists, so the same name is refused with file_exsists.
		assertEquals(summary.getString(R.string.file_exsists), ((EditText) named.findViewById(R.id.e_filename)).getError());

		// Clearing the remembered dialogs stops sendQuestion from being met by the earlier send
		// question.
		ShadowAlertDialog.reset();
		// saveAsDialog(1) opens the same dialog for CSV, and the existing run1.xls does not block
		// the name run1.
		summary.saveAsDialog(1);
		saveAs("run1");
		waitFor(SummaryTest::sendQuestion);
		// The CSV is read as UTF-16; splitting on newlines gives 11 pieces: one line before the
		// header, the header, and nine points, so point 3 sits at index 4.
		String[] csv = new String(Files.readAllBytes(exported("run1.csv").toPath()), StandardCharsets.UTF_16).split("\n");
		assertEquals(11, csv.length);
		assertEquals("\"N\",\"Force\"", csv[1]);
		assertEquals("\"3\",\"150\"", csv[4]);
	}
}
