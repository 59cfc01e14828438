/*
 * Exports a list of DataPoint values to a file under the app's measurement directory on external
 * storage. The file is either an .xls workbook built with Apache POI or a UTF-16 CSV written with
 * opencsv. Each export runs in an AsyncTask that shows a non-cancelable horizontal progress dialog
 * advanced once per point. The base file name is a timestamp taken at construction or a name the
 * caller supplies. exportToXLS/exportToCSV build the full path in _export_file_name before
 * starting the task. When the task finishes, askForSend offers to share that file through an
 * ACTION_SEND_MULTIPLE intent.
 */
package si.pd.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import si.pd.vo.DataPoint;
import si.brimenix.smartlink.R;
import si.brimenix.smartlink.SmartLink;

public class ExportMeasurement {
	private Activity _ctx;

	public static String XLS = "xls";
	public static String CSV = "csv";

	/**
	 * Full path of the file being exported, set by exportToXLS/exportToCSV; askForSend's yes
	 * handler reads it later.
	 */
	public String _export_file_name = "";

	public Activity parentparent = null;

	/**
	 * Base name without extension, used in the file path and in the share subject and body.
	 */
	String measurement_name;

	public ExportMeasurement(Activity ctx) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd_HH_mm_ss");
		Calendar cal = Calendar.getInstance();
		// The name follows the pattern yyyy-MM-dd_HH_mm_ss, for the moment the object is created.
		measurement_name = dateFormat.format(cal.getTime());
		this._ctx = ctx;
		// Ensures the app directory itself exists; an empty argument adds no subdirectory.
		checkDirectory("");

	}

	public ExportMeasurement(Activity ctx, String export_file_name) {
		this._ctx = ctx;
		checkDirectory("");
		this.measurement_name = export_file_name;

	}

	/**
	 * Builds <external storage>/<app_dir>, appending /<dirString> when it is non-empty, and
	 * creates any missing folders with mkdirs.
	 */
	public void checkDirectory(String dirString) {
		String dir = Environment.getExternalStorageDirectory() + "/"
				+ _ctx.getString(R.string.app_dir);
		if (dirString.length() > 0) {
			dir = dir + "/" + dirString;
		}
		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdirs();
		}
	}

	public void exportToXLS(List<DataPoint> poi) {
		checkDirectory(_ctx.getString(R.string.measurement_dir) + "/");
		_export_file_name = Environment.getExternalStorageDirectory()
				+ "/" + _ctx.getString(R.string.app_dir) + "/"
				+ _ctx.getString(R.string.measurement_dir) + "/"
				+ measurement_name + "." + XLS;

		// The path is fixed before the task starts, so doInBackground and the later share step use
		// the same value.
		new AsynExportToXLS().execute(poi);
	}

	public void exportToCSV(List<DataPoint> poi) {
		checkDirectory(_ctx.getString(R.string.measurement_dir) + "/");
		_export_file_name = Environment.getExternalStorageDirectory()
				+ "/" + _ctx.getString(R.string.app_dir) + "/"
				+ _ctx.getString(R.string.measurement_dir) + "/"
				+ measurement_name + "." + CSV;

		new AsynExportToCSV().execute(poi);
	}

	class AsynExportToXLS extends AsyncTask<List<DataPoint>, Integer, String> {

		/**
		 * Created together with the task, shown in onPreExecute, and dismissed in onPostExecute on
		 * the UI thread.
		 */
		private final ProgressDialog dialog = new ProgressDialog(_ctx);
		/**
		 * Posted to the UI thread just before the workbook is written, to switch the dialog text
		 * from exporting to saving.
		 */
		private Runnable changeMessage = new Runnable() {
			public void run() {
				dialog.setMessage(_ctx
						.getString(R.string.dialog_msg_saving_file));
			}
		};

		@Override
		protected void onPreExecute() {
			dialog.setMessage(_ctx.getString(R.string.exporting_measurement));
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();

		}

		@Override
		protected final void onProgressUpdate(Integer... value) {
			// value[0] is the number of data rows written so far.
			dialog.setProgress(value[0]);
		}

		@Override
		protected String doInBackground(List<DataPoint>... poi) {
			Workbook wb = new HSSFWorkbook();
			// Works on a copy of the input; an empty list leaves it empty, so only the header row
			// is written.
			List<DataPoint> points = new ArrayList<DataPoint>();

			if (poi[0].size() > 0) {
				points.addAll(poi[0]);
			}

			try {
				Sheet sheet = wb.createSheet("data");
				// The maximum equals the point count, so the bar is full after the last row.
				dialog.setMax(points.size());
				int i = 0;

				Row headerRow = sheet.createRow(0);

				// The header has two columns: "N", then the force title followed by the user's
				// unit string in square brackets.
				String entries[] = {
						"N",
						_ctx.getString(R.string.title_force) + " ["
								+ ((SmartLink) _ctx.getApplication()).userVO
										.getUnit_string() + "]" };

				CellStyle cs = wb.createCellStyle();
				org.apache.poi.ss.usermodel.Font f = wb.createFont();
				f.setFontHeightInPoints((short) 10);
				f.setColor(IndexedColors.BLACK.getIndex());
				f.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);

				org.apache.poi.ss.usermodel.Font fontDemo = wb.createFont();
				fontDemo.setFontHeightInPoints((short) 10);
				fontDemo.setColor(IndexedColors.RED.getIndex());
				fontDemo.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);
				CellStyle csDemo = wb.createCellStyle();
				csDemo.setFont(fontDemo);
				csDemo.setBorderBottom(CellStyle.BORDER_THIN);
				csDemo.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));

				cs.setFont(f);
				cs.setBorderBottom(CellStyle.BORDER_THIN);
				cs.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));


				CreationHelper createHelper = wb.getCreationHelper();
				CellStyle cstime = wb.createCellStyle();
				cstime.setDataFormat(createHelper.createDataFormat().getFormat(
						"h:mm:ss"));
				CellStyle csdate = wb.createCellStyle();
				csdate.setDataFormat(createHelper.createDataFormat().getFormat(
						"dd.MM.yyyy"));

				// Header cells use the bold, bottom-bordered text style cs.
				for (i = 0; i < entries.length; ++i) {
					Cell cell = headerRow.createCell(i);
					cell.setCellStyle(cs);
					cell.setCellValue(entries[i]);
				}

				i = 0;
				// Point i (from 0) goes to sheet row i+1, below the header. Column 0 holds the
				// 1-based index and column 1 holds the value converted with userVO. For example,
				// the third point lands in row 3 with N = 3.
				for (DataPoint p : points) {
					Row row = sheet.createRow(i + 1);

					Cell cell01 = row.createCell(0);
					cell01.setCellValue((i + 1));
					Cell cell0 = row.createCell(1);
					cell0.setCellValue(
							p.getConvertedVal(((SmartLink) _ctx
									.getApplication()).userVO));
					
					
					i++;
					publishProgress(i);
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// Saving happens in finally, so rows written before any exception in the loop
				// still reach the file.
				try {
					_ctx.runOnUiThread(changeMessage);
					FileOutputStream out = new FileOutputStream(
							_export_file_name);

					try {
						wb.write(out);
					} finally {
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				
			}

			// onPostExecute receives this path but does not use it; askForSend reads the field
			// instead.
			return _export_file_name;
		}

		protected void onPostExecute(String result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			askForSend();
		}
	}

	class AsynExportToCSV extends AsyncTask<List<DataPoint>, Integer, String> {

		private final ProgressDialog dialog = new ProgressDialog(_ctx);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(_ctx.getString(R.string.exporting_measurement));
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();

		}

		@Override
		protected final void onProgressUpdate(Integer... value) {
			dialog.setProgress(value[0]);
		}

		@Override
		protected String doInBackground(List<DataPoint>... poi) {

			CSVWriter mCSVWriter = null;
			// Same defensive copy as in the XLS task; an empty input yields a file with only the
			// first two records.
			List<DataPoint> points = new ArrayList<DataPoint>();

			if (poi[0].size() > 0) {
				points.addAll(poi[0]);
			}

			try {
				((DecimalFormat) NumberFormat.getInstance(Locale.GERMAN))
						.setMaximumFractionDigits(10);

				((DecimalFormat) NumberFormat.getInstance(Locale.GERMAN))
						.setMaximumFractionDigits(5);

				((DecimalFormat) NumberFormat.getInstance(Locale.GERMAN))
						.setMaximumFractionDigits(1);

				// The file is written as UTF-16 with a comma separator. If opening it throws, the
				// writer stays null and the catch below handles the exception.
				mCSVWriter = new CSVWriter(new OutputStreamWriter(
						new FileOutputStream(_export_file_name), "UTF-16"), ',');

				dialog.setMax(points.size());

				int i = 0;

				// The first record holds one empty field, so the column header is the second
				// record.
				String device_entry[] = { "" };
				mCSVWriter.writeNext(device_entry);

				// Unlike the XLS header, this one has no unit suffix.
				String entries[] = {
						"N",
						_ctx.getString(R.string.title_force)};
				mCSVWriter.writeNext(entries);

				for (DataPoint p : points) {

					// Each record holds the 1-based index and the raw getVal() as text, not the
					// user-converted value the XLS export writes.
					entries = new String[] {
							(i + 1) + "",
							p.getVal() + ""};
					
					mCSVWriter.writeNext(entries);

					
					i++;
					publishProgress(i);
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// the writer stays null when the file could not be opened
				if (mCSVWriter != null) {
					try {
						mCSVWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return _export_file_name;
		}

		protected void onPostExecute(String result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			askForSend();
		}
	}

	/**
	 * Asks whether to share the exported file. Yes calls exportData with the current
	 * _export_file_name, and No just cancels the dialog. Any exception while building or showing
	 * the dialog is printed and swallowed.
	 */
	public void askForSend() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);

			builder.setTitle(_ctx.getString(R.string.title_send_exported_data))
					.setMessage(
							_ctx.getString(R.string.question_send_exported_data))
					.setCancelable(true)
					.setPositiveButton(_ctx.getString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {

									exportData(_export_file_name);
								}
							})
					.setNegativeButton(_ctx.getString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void exportData(String filename) {

		Intent exportMessageIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		final String TEXT_TYPE = "text/plain";
		final String BINARY_TYPE = "application/octet-stream";
		exportMessageIntent.setType(TEXT_TYPE);
		exportMessageIntent.setType(BINARY_TYPE);
		ArrayList<Uri> uris = new ArrayList<Uri>();

		String bodystring = "";

		// The extension is the text after the last dot, for example "xls" for ".../name.xls". It
		// selects the closing body text; any other extension leaves the text empty.
		String ext = filename.substring(filename.lastIndexOf('.') + 1);

		if (ext.contains(XLS)) {
			bodystring = _ctx.getString(R.string.send_exported_data_body_2_xls);
		} else if (ext.contains(CSV)) {
			bodystring = _ctx.getString(R.string.send_exported_data_body_2_csv);
		}

		// The path is wrapped in a one-element array, so the loop yields exactly one URI.
		String[] filePaths = new String[] { filename };

		for (String file : filePaths) {
			File fileIn = new File(file);
			Uri u = Uri.fromFile(fileIn);
			uris.add(u);
		}

		// EXTRA_STREAM carries the URI list that ACTION_SEND_MULTIPLE expects.
		exportMessageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				uris);

		exportMessageIntent.putExtra(Intent.ACTION_VIEW, "mesurement monitoring/");
		// The subject is the localized prefix, then measurement_name, then a closing quote and
		// period.
		exportMessageIntent.putExtra(Intent.EXTRA_SUBJECT,
				_ctx.getString(R.string.send_exported_data_subject)
						+ measurement_name + "'.");
		// The body is the first localized text, then measurement_name, then the format-specific
		// text chosen above.
		exportMessageIntent
				.putExtra(Intent.EXTRA_TEXT, _ctx
						.getString(R.string.send_exported_data_body_1)
						+ measurement_name + bodystring);
		_ctx.startActivity(exportMessageIntent);

	}

}
