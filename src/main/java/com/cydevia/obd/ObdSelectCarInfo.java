/*
 * Guides a step-by-step vehicle choice from a local SQLite table, Vehicle_FBP, where each getter
 * filters rows by the choices passed in and returns the distinct values of the next column. Every
 * query method opens the database read-only through ObdDBHelper and builds its SQL by
 * concatenation with single quotes doubled. It then copies column 0 of every row into a list and
 * closes the cursor before the database. Each method also writes its arguments into mCarInfo at
 * fixed slots, and selectCarInformation stores the complete nine-value choice without touching the
 * database. A null or empty argument yields null (or false), while a failed open, an SQLException
 * or no matching rows yields an empty list.
 */
package com.cydevia.obd;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.cydevia.obd.ObdDBHelper.SQLITEMODE;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Every query method opens and closes the database within the one call, so no connection stays
 * open between calls.
 */
public class ObdSelectCarInfo {
	private static final String TAG = "hud ObdSelectCarInfo";

	private ObdDBHelper mDbHandle;
	private Context mContext;

	/**
	 * Size of mCarInfo; the item constants below use slots 0 to 8 only.
	 */
	private final static int CAR_SELECTION_ITEM_COUNT = 10;
	private final static int CAR_SELECTION_MAKER_ITEM = 0;
	private final static int CAR_SELECTION_YEAR_ITEM = 1;
	private final static int CAR_SELECTION_FUEL_ITEM = 2;
	private final static int CAR_SELECTION_DISPLACEMENT_ITEM = 3;
	private final static int CAR_SELECTION_TYPE01_ITEM = 4;

	/**
	 * Slot numbers do not follow the selection order: the model is stored at 5 but is chosen last,
	 * after fuel economy (6), capacity (7) and length (8).
	 */
	private final static int CAR_SELECTION_MODEL_ITEM = 5;
	private final static int CAR_SELECTION_FE_ITEM = 6;
	private final static int CAR_SELECTION_CAPACITY_ITEM = 7;
	private final static int CAR_SELECTION_LENGTHW_ITEM = 8;

	/**
	 * Each query method overwrites only the slots for its own arguments, so deeper slots keep the
	 * values from an earlier, longer selection until a later call replaces them.
	 */
	private String mCarInfo[];
	/**
	 * Lowest year any year list can start at; getCarYears clamps the table's earliest release up
	 * to this value.
	 */
	private int mMinYear = 1995;
	/**
	 * Upper bound for year lists; the constructor replaces this start value, and setMaxYearFromDB
	 * may raise it further.
	 */
	private int mCurrentYear = 2016;

	public ObdSelectCarInfo(Context context, String dbFullPath) {
		mContext = context;

		mCurrentYear = getCurrentYear();
		// Keeps the upper bound at 2017 or later even when the device clock reports an earlier
		// year.
		if (mCurrentYear < 2017) 
			mCurrentYear = 2017;
			
		// The helper keeps the path; setDbFileFullName can point it at another file before the
		// next query.
		mDbHandle = new ObdDBHelper(dbFullPath);

		mCarInfo = new String[CAR_SELECTION_ITEM_COUNT];
	}
	
	public void setDbFileFullName(String src){
		mDbHandle.setDbFileFullName(src);
	}

	public String getDBVersion(){
		
		// Returned unchanged when the database cannot be opened.
		String s = "0.0.0.0";
		// Unlike the query methods, this passes the helper's stored path explicitly to OpenEx.
		if(mDbHandle.OpenEx(mDbHandle.getDBFullPath(), SQLITEMODE.SQLITEMODE_READ)){
			s = mDbHandle.GetText("SELECT ver FROM Info", 0 , "0.0.0.0");
			mDbHandle.CloseEx();
		}
		// Guards against GetText handing back null despite being given a fallback string.
		if(s == null)	return "0.0.0.0";
		return s;
	}
	
	private int getCurrentYear() {
		// Reads the year from the device clock in the default time zone.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar.get(Calendar.YEAR);
	}

	/* escapes single quotes so a value can be placed inside a quoted SQL literal */
	private static String escapeSql(String value) {
		// Doubling each quote lets a value sit inside '...' in SQL, for example O'Neil becomes
		// 'O''Neil'; every caller checks its arguments for null first, since replace would throw
		// on null.
		return value.replace("'", "''");
	}

	/* get CarMaker */
	public ArrayList<String> getCarMakers(int flag) {
		// Takes no filter; flag 1 keeps only five fixed maker names, and any other flag keeps
		// every distinct maker.
		ArrayList<String> carMakers = new ArrayList<String>();
		String strSql = "";
		Cursor query = null;

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {

			try {
				strSql = "SELECT DISTINCT Maker FROM Vehicle_FBP";
				// COLLATE LOCALIZED is Android's locale-aware collation, so makers come back in
				// the device language's order.
				strSql += " ORDER BY maker COLLATE LOCALIZED ASC";
				// If rawQuery throws, query stays null, the row loop is skipped and the database
				// is still closed, giving an empty list.
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			String strTemp = "";
			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						strTemp = query.getString(0);
						switch (flag) {
						case 1:
							// Filtering only drops rows, so the kept makers stay in the SQL sort
							// order.
							if (strTemp.equals("\ud604\ub300") || strTemp.equals("\uae30\uc544") || strTemp.equals("\ub974\ub178\uc0bc\uc131")
									|| strTemp.equals("\uc30d\uc6a9") || strTemp.equals("\ud55c\uad6d\uc9c0\uc5e0")) { /* basic only */
								carMakers.add(query.getString(0));
							}
							break;
						default:
							carMakers.add(query.getString(0));
							break;
						}
						query.moveToNext();
					}
				} else {
					Log.w(TAG, "Cann't find makers !!!");
				}
				// The cursor is closed before CloseEx so it is not left reading a closed database.
				query.close();
			}
			mDbHandle.CloseEx();
		}

		return carMakers;
	}

	/* get car name */
	public ArrayList<String> getCarModelName(String maker) {
		// Lists the distinct Type01 values for one maker; these are the strings the later methods
		// take as type01.
		ArrayList<String> carModelNames = new ArrayList<String>();

		// Returns null here, not an empty list, so callers must tell a bad argument apart from a
		// maker with no rows.
		if (maker == null || maker.isEmpty())
			return null;

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;

		String strSql = "SELECT DISTINCT Type01 FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " ORDER BY Type01 COLLATE LOCALIZED ASC";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;
			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						carModelNames.add(query.getString(0));

						query.moveToNext();
					}
				} else {
					Log.w(TAG, "Cann't find car information list !!!");
				}
				query.close();
			}
			mDbHandle.CloseEx();
		}

		return carModelNames;
	}

	/**
	 * Raises mCurrentYear to the newest Released year minus one and never lowers it; for example
	 * MAX(Released) 2020 with mCurrentYear 2017 gives m = 2019, which becomes the new bound.
	 */
	private void setMaxYearFromDB(){
		
		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			

			Cursor query = null;
			String strSql = "SELECT MAX(Released) FROM Vehicle_FBP  ";
			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			int m = 0;

			if (query != null) {
				// The count check only covers the case of no row at all.
				if (query.getCount() > 0) {
					query.moveToFirst();
					m = query.getInt(0) - 1;
					if(m>mCurrentYear){
						mCurrentYear = m;
					}
				} else {
					Log.w(TAG, "Cann't find setMaxYearFromDB !!!");
				}
				query.close();
			}
			mDbHandle.CloseEx();
			
		}
			
	}
	
	/* get years value */
	public ArrayList<String> getCarYears(String maker, String type01/* modelName */) {
		// Builds the list of model years for maker and type01, newest first, from the earliest
		// release and latest discontinuation in the table, clamped to the class bounds.
		ArrayList<String> years = new ArrayList<String>();
		int minY, maxY;

		if ((maker == null || maker.isEmpty()) || (type01 == null || type01.isEmpty())){
			return null;
		}
		// Must run before the clamping below, because it can raise mCurrentYear; it opens and
		// closes the database separately from the range query.
		setMaxYearFromDB();
			
		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;

		String strSql = "SELECT MIN(Released), MAX(Discontinued) FROM Vehicle_FBP";
		strSql += " WHERE  Maker ='" + escapeSql(maker) + "' ";

		strSql += " AND (type01='" + escapeSql(type01) + "') ";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;
			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (query != null) {
				if (query.getCount() > 0) {
					query.moveToFirst();

					// Taking min and max of both columns keeps the range ordered even if a row has
					// Released later than Discontinued.
					minY = Math.min(query.getInt(0), query.getInt(1));
					maxY = Math.max(query.getInt(0), query.getInt(1));

					// Worked case: MIN(Released) 1990, MAX(Discontinued) 2099, mCurrentYear 2019
					// gives minYear 1995 and maxYear 2020 (bound plus one), so yearCount is 26,
					// covering 1995 to 2020.
					final int minYear = (mMinYear > minY) ? mMinYear : minY;
					final int maxYear = (maxY > mCurrentYear) ? (mCurrentYear + 1) : maxY;
					// When the clamped start exceeds the end, the count is zero or negative and
					// the list stays empty.
					int yearCount = maxYear - minYear + 1;

					if (yearCount > 0) {
						for (int i = 0; i < yearCount; i++) {
							years.add(String.valueOf(i + minYear));
						}
					}
				} else {
					Log.w(TAG, "Cann't find year range !!!");
				}

				query.close();
			}
			mDbHandle.CloseEx();

		}
		// Sorting the strings and reversing puts the newest year first; string order matches
		// numeric order because every year here has four digits.
		Collections.sort(years);
		Collections.reverse(years);

		return years;
	}

	/**
	 * Lists the fuels whose rows cover the chosen year, sorted descending as strings.
	 */
	public ArrayList<String> getCarFuelType(String maker, String type01, String year) {
		ArrayList<String> fuelTypes = new ArrayList<String>();

		if ((maker == null || maker.isEmpty()) || (type01 == null || type01.isEmpty()) || (year == null || year.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;

		String strSql = "SELECT DISTINCT Fuel FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		// The year text is cast to an integer inside SQL, and BETWEEN includes both Released and
		// Discontinued, so a car is offered in its first and last year.
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;
			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (query != null) {
				final int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						fuelTypes.add(query.getString(0));
						query.moveToNext();
					}
				} else {
					Log.w(TAG, "Cann't find fuel type !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}

		Collections.sort(fuelTypes);
		Collections.reverse(fuelTypes);

		return fuelTypes;
	}

	/**
	 * Lists distinct displacements as whole numbers, in ascending numeric order from SQL, with no
	 * further Java sort.
	 */
	public ArrayList<String> getCarDisplacement(String maker, String type01, String year, String fuel) {
		ArrayList<String> list = new ArrayList<String>();

		if ((maker == null || maker.isEmpty()) 
			|| (type01 == null || type01.isEmpty()) 
			|| (year == null || year.isEmpty())
			|| (fuel == null || fuel.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;

		// DISTINCT applies after the cast, so values that differ only after the decimal point,
		// such as 1998.0 and 1998, collapse to one entry.
		String strSql = "SELECT DISTINCT CAST(Displacement AS INTEGER) FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";
		strSql += " AND (Fuel='" + escapeSql(fuel) + "') ";
		strSql += " ORDER BY CAST(Displacement AS INTEGER) ASC";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;

			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						// getString on the integer column yields its digits as text, which is the
						// string later passed back as displacement.
						list.add(query.getString(0));
						query.moveToNext();
					}

				} else {
					Log.w(TAG, "Cann't find displacement list !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}

		return list;
	}

	/**
	 * Lists distinct fuel economy values for the chosen maker, model, year, fuel and displacement.
	 */
	public ArrayList<String> getCarFuelEconomy(String maker, String type01, String year, String fuel, String displacement) {
		ArrayList<String> list = new ArrayList<String>();
		if ((maker == null || maker.isEmpty()) || 
			(type01 == null || type01.isEmpty()) || 
			(year == null || year.isEmpty()) || 
			(fuel == null || fuel.isEmpty()) || 
			(displacement == null || displacement.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;
		mCarInfo[CAR_SELECTION_DISPLACEMENT_ITEM] = displacement;

		String strSql = "SELECT DISTINCT FE FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";
		strSql += " AND (Fuel='" + escapeSql(fuel) + "') ";
		// Displacement is compared as quoted text here, not cast as in the query that produced the
		// list.
		strSql += " AND (Displacement='" + escapeSql(displacement) + "') ";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;

			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						list.add(query.getString(0));

						query.moveToNext();
					}

				} else {
					Log.w(TAG, "Cann't find car information list !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}
		// Sorted ascending by String order, not by number: "10.2" comes before "9.5".
		Collections.sort(list);

		return list;
	}
	/**
	 * Lists distinct capacities for the full selection so far, including the chosen fuel economy,
	 * sorted ascending as strings.
	 */
	public ArrayList<String> getCarCapacity(String maker, String type01, String year, String fuel, String displacement, String fe) {
		ArrayList<String> list = new ArrayList<String>();
		if ((maker == null || maker.isEmpty()) 
			|| (type01 == null || type01.isEmpty()) 
			|| (year == null || year.isEmpty()) 
			|| (fuel == null || fuel.isEmpty()) 
			|| (displacement == null || displacement.isEmpty()) 
			|| (fe == null || fe.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;
		mCarInfo[CAR_SELECTION_DISPLACEMENT_ITEM] = displacement;
		mCarInfo[CAR_SELECTION_FE_ITEM] = fe;

		String strSql = "SELECT DISTINCT Capacity FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";
		strSql += " AND (Fuel='" + escapeSql(fuel) + "') ";
		strSql += " AND (Displacement='" + escapeSql(displacement) + "') ";
		strSql += " AND (fe='" + escapeSql(fe) + "') ";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;

			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						list.add(query.getString(0));

						query.moveToNext();
					}

				} else {
					Log.w(TAG, "Cann't find car information list !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}
		Collections.sort(list);

		return list;
	}

	/**
	 * Lists distinct LengthW values once capacity is also fixed, sorted ascending as strings.
	 */
	public ArrayList<String> getCarLength(String maker, String type01, String year, String fuel, String displacement, String fe, String capacity) {
		ArrayList<String> list = new ArrayList<String>();
		if ((maker == null || maker.isEmpty()) 
			|| (type01 == null || type01.isEmpty()) 
			|| (year == null || year.isEmpty()) 
			|| (fuel == null || fuel.isEmpty()) 
			|| (displacement == null || displacement.isEmpty()) 
			|| (fe == null || fe.isEmpty()) 
			|| (capacity == null || capacity.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;
		mCarInfo[CAR_SELECTION_DISPLACEMENT_ITEM] = displacement;
		mCarInfo[CAR_SELECTION_FE_ITEM] = fe;
		mCarInfo[CAR_SELECTION_CAPACITY_ITEM] = capacity;

		String strSql = "SELECT DISTINCT LengthW FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";
		strSql += " AND (Fuel='" + escapeSql(fuel) + "') ";
		strSql += " AND (Displacement='" + escapeSql(displacement) + "') ";
		strSql += " AND (fe='" + escapeSql(fe) + "') ";
		strSql += " AND (Capacity='" + escapeSql(capacity) + "') ";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;

			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (query != null) {
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						list.add(query.getString(0));

						query.moveToNext();
					}

				} else {
					Log.w(TAG, "Cann't find car information list !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}
		Collections.sort(list);

		return list;
	}

	/**
	 * Final narrowing step: lists distinct Model names matching all eight earlier choices, ordered
	 * by the database's locale-aware collation rather than sorted in Java.
	 */
	public ArrayList<String> getCarModelClass(String maker, String type01, String year, String fuel, String displacement, String fe, String capacity, String lengthW) {

		ArrayList<String> list = new ArrayList<String>();
		if ((maker == null || maker.isEmpty()) 
			|| (type01 == null || type01.isEmpty()) 
			|| (year == null || year.isEmpty()) 
			|| (fuel == null || fuel.isEmpty()) 
			|| (displacement == null || displacement.isEmpty()) 
			|| (fe == null || fe.isEmpty()) 
			|| (capacity == null || capacity.isEmpty())
			|| (lengthW == null || lengthW.isEmpty())) {
			return null;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;
		mCarInfo[CAR_SELECTION_DISPLACEMENT_ITEM] = displacement;
		mCarInfo[CAR_SELECTION_FE_ITEM] = fe;
		mCarInfo[CAR_SELECTION_CAPACITY_ITEM] = capacity;
		mCarInfo[CAR_SELECTION_LENGTHW_ITEM] = lengthW;

		String strSql = "SELECT DISTINCT Model FROM Vehicle_FBP";
		strSql += " WHERE (Maker ='" + escapeSql(maker) + "') ";
		strSql += " AND (type01='" + escapeSql(type01) + "') ";
		strSql += " AND (CAST('" + escapeSql(year) + "' AS INTEGER) BETWEEN Released AND Discontinued) ";
		strSql += " AND (Fuel='" + escapeSql(fuel) + "') ";
		strSql += " AND (Displacement='" + escapeSql(displacement) + "') ";
		strSql += " AND (fe='" + escapeSql(fe) + "') ";
		strSql += " AND (Capacity='" + escapeSql(capacity) + "') ";
		strSql += " AND (LengthW='" + escapeSql(lengthW) + "') ";
		strSql += " ORDER BY Model COLLATE LOCALIZED ASC";

		if (mDbHandle.OpenEx(SQLITEMODE.SQLITEMODE_READ)) {
			Cursor query = null;

			try {
				query = mDbHandle.rawQuery(strSql, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (query != null) {
				
				int cnt = query.getCount();
				if (cnt > 0) {
					query.moveToFirst();
					for (int i = 0; i < cnt; i++) {
						
						list.add(query.getString(0));

						query.moveToNext();
					}

				} else {
					Log.w(TAG, "Cann't find car information list !!!");
				}
				query.close();

			}
			mDbHandle.CloseEx();
		}
		return list;
	}

	/**
	 * Stores a complete choice without querying the database, so it does not check that the
	 * combination exists in Vehicle_FBP.
	 */
	public boolean selectCarInformation(String maker, String type01, String year, 
		String fuel, String displacement, String fe, String capacity, String lengthW, String modelClass) {

		final boolean res = (maker != null) && (!maker.isEmpty()) 
							&& (type01 != null) && (!type01.isEmpty()) 
							&& (year != null) && (!year.isEmpty()) 
							&& (fuel != null) && (!fuel.isEmpty()) 
							&& (displacement != null) && (!displacement.isEmpty()) 
							&& (fe != null) && (!fe.isEmpty()) 
							&& (capacity != null) && (!capacity.isEmpty()) 
							&& (lengthW != null) && (!lengthW.isEmpty()) 
							&& (modelClass != null) && (!modelClass.isEmpty());

		// On any null or empty argument it returns before writing, leaving every mCarInfo slot as
		// it was.
		if(false == res){
			return false;
		}

		mCarInfo[CAR_SELECTION_MAKER_ITEM] = maker;
		mCarInfo[CAR_SELECTION_TYPE01_ITEM] = type01;
		mCarInfo[CAR_SELECTION_YEAR_ITEM] = year;
		mCarInfo[CAR_SELECTION_FUEL_ITEM] = fuel;
		mCarInfo[CAR_SELECTION_DISPLACEMENT_ITEM] = displacement;
		mCarInfo[CAR_SELECTION_FE_ITEM] = fe;
		mCarInfo[CAR_SELECTION_CAPACITY_ITEM] = capacity;
		mCarInfo[CAR_SELECTION_LENGTHW_ITEM] = lengthW;
		// The model goes to slot 5, which no earlier step writes, so it is set only here.
		mCarInfo[CAR_SELECTION_MODEL_ITEM] = modelClass;

		return true;
	}
	
}
