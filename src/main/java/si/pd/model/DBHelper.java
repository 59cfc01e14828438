/*
 * Opens the app's SQLite database through ORMLite and provides cached DAOs for users and workouts.
 * Creating the database and every version upgrade both go through createTables, which drops both
 * tables if present and recreates them, so an upgrade discards stored rows. The DAOs are built on
 * first request from the helper's connection source and reused afterwards. Two helpers work on raw
 * databases: one tests whether a path opens read-only, the other runs a script split on a double
 * semicolon.
 */
package si.pd.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import si.pd.vo.User;
import si.pd.vo.Workout;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	
	public static final String DATABASE_NAME = "smartlink.db";
	protected Context ctx;

	private static final int DATABASE_VERSION = 4;
	
	private Dao<User, Integer> usersDAO;
	private Dao<Workout, Integer> workoutDAO;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}
	

	/**
	 * Returns true only if the file at path opens read-only. A SQLiteException from the open is
	 * swallowed and yields false, and an opened handle is closed before returning.
	 */
	public Boolean isDataBase(String path) {
		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {}

		if(checkDB != null){
			checkDB.close();
		}

		return checkDB == null ? false : true;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		createTables(connectionSource);
	}

	
	public void createTables(ConnectionSource connectionSource) {
		try {
			// The true flag ignores errors from dropping tables that do not exist, as on first
			// creation.
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Workout.class, true);

			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Workout.class);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	 public Dao<User, Integer> getUserDAO() throws SQLException {
	        // The DAO is created once, and the same instance is returned on later calls.
	        if (usersDAO == null) {
	        	usersDAO = DaoManager.createDao(getConnectionSource(), User.class);
	        }
	        return usersDAO;
	 }
	 
	 public Dao<Workout, Integer> getWorkoutDAO() throws SQLException {
	        if (workoutDAO == null) {
	        	workoutDAO = DaoManager.createDao(getConnectionSource(), Workout.class);
	        }
	        return workoutDAO;
	 }
	 
	
	 public void executeScript(SQLiteDatabase db, String script){
	        // Statements must be separated by two semicolons. Each piece is passed to execSQL in
	        // order, and an exception from one stops the remaining pieces.
	        String[] list = script.split(";;");
	        for(int i=0; i<list.length; i++){
	            db.execSQL(list[i]);
	        }
	    }
	
}
