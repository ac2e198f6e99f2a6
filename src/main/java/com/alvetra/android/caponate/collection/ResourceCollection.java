/*
 * Exposes a SQLite database of items as a queryable resource. The constructor can download the
 * database first, then opens it and reads its fields table into two parallel lists of column names
 * and type codes. Filters become parenthesized SQL groups in whereConditions, and the ordering
 * methods set orderBy and sometimes the select and from pieces. doSQL joins all of these into one
 * SELECT and puts the result in the shared cursor. The accessors then move that cursor to a row
 * and read a column by its fieldList index, so a query must run before them and the result columns
 * must follow fieldList's order.
 */
package com.alvetra.android.caponate.collection;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class ResourceCollection extends Resource {
	
	/**
	 * Type codes as stored in the fields table's type column and kept in fieldTypeList; filtering
	 * and the accessors switch on them.
	 */
	public static final byte FIELD_NUMBER=0;
	public static final byte FIELD_STRING=1;
	public static final byte FIELD_TEXT=2;
	public static final byte FIELD_IMAGE=3;
	public static final byte FIELD_LOCATION=4;
	public static final byte FIELD_DATE=5;
	public static final byte FIELD_REMOTE=6;
	public static final byte FIELD_DATESET=7;
	
	/**
	 * Sort modes for order: ASC and DESC sort alphabetically or by date, CLOSE and FAR sort by
	 * squared distance from the current position, and RANDOM calls orderRandomly.
	 */
	public static final byte ORDER_NONE=0;
	public static final byte ORDER_ASC=1;
	public static final byte ORDER_DESC=2;
	public static final byte ORDER_CLOSE=3;
	public static final byte ORDER_FAR=4;
	public static final byte ORDER_RANDOM=5;
	
	/**
	 * doSQL grows this prefix into the full query, then resets it to "SELECT" so the next build
	 * does not append to the old one.
	 */
	String sqlSentence = "SELECT";
	/**
	 * Groups built by load from the default filters; clearFilter copies them back into
	 * whereConditions, so a reset keeps them.
	 */
	public ArrayList<String> defaultWhereConditions = new ArrayList<String>();
	/**
	 * Each entry is one parenthesized group; doSQL and getSQL join the entries with AND.
	 */
	public ArrayList<String> whereConditions = new ArrayList<String>();
	/**
	 * The distinct, fields and from pieces are set by orderChronologically and orderByDistance,
	 * and clearFilter does not reset them, so a date-set join stays until another ordering
	 * rewrites them.
	 */
	String distinct = "";
	String fields = " *";
	String from = " from items ";
	String orderBy = "";
	/**
	 * Parallel to fieldTypeList: index i in both lists names and types the same result column.
	 */
	public ArrayList<String> fieldList = new ArrayList<String>();
	public ArrayList<Integer> fieldTypeList = new ArrayList<Integer>();
	/**
	 * Cleared by clearFilter and by the text-search filters; no code in this class sets it to
	 * true.
	 */
	public boolean isGrouped=false;

	SQLiteManager sqlManager;
	/**
	 * Shared result of the last query; each query method replaces it, and every accessor
	 * repositions it on each call.
	 */
	public Cursor cursor;
	
	/**
	 * Entry count of fieldList after construction, counting capoID and both halves of each
	 * location.
	 */
	int nFields;
	
	/**
	 * For an online collection, filename is sent as a schema parameter to a collections service,
	 * and the local name of the downloaded copy is opened in its place. Any failure is only
	 * printed, so the lists may be partly filled and sqlManager or cursor may be left null.
	 */
	public ResourceCollection(String _filename, boolean _isOnline) {
		isOnline = _isOnline;
		filename = _filename;
		type = 7;
		try {
			String db_name = filename;
			if (isOnline){
				
				// Schema addresses on these two hosts get the current app id appended before the
				// whole address is embedded in the service query.
				if (db_name.startsWith("http://cms.appmaker.example") || db_name.startsWith("http://cmsdev.appmaker.example")){
					db_name = db_name + "idApp=" + SectionManager.instance.app_id;
				}
				db_name = "http://collections.appmaker.example" + "/caponate/collections/index.php?sqlite=1&schema=" + db_name + "&v=2";
				
				// The returned name is filename's hash code as a decimal string, which
				// sqlManager.open then receives.
				db_name = getRemoteCollection(db_name, filename); //download db and return its local name
			}
			sqlManager = new SQLiteManager(SectionManager.instance.activity);
			sqlManager.open(db_name, _isOnline);
			cursor = sqlManager.rawQuery("SELECT name, type FROM fields");			
			// capoID is added first as a string column, so index 0 is always capoID. For example,
			// field rows (title,1) and (place,4) give the names [capoID,title,place_lat,place_lng]
			// with the types [1,1,4,4].
			fieldList.add("capoID");
			fieldTypeList.add((int)FIELD_STRING);
			while (cursor.moveToNext()) {
				System.out.println(cursor.getString(0)+" "+cursor.getString(1));
				if (cursor.getInt(1) == FIELD_LOCATION) {
					fieldList.add(cursor.getString(0) + "_lat");
					fieldList.add(cursor.getString(0) + "_lng");
					fieldTypeList.add(cursor.getInt(1));
					fieldTypeList.add(cursor.getInt(1));
				}
				else {
					fieldList.add(cursor.getString(0));
					fieldTypeList.add(cursor.getInt(1));
				}
			}
			nFields = fieldList.size();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void unload() {
		isLoaded = false;
	}

	/**
	 * clearFilter runs after the defaults are emptied, so whereConditions starts empty. Each
	 * default filter is then converted for all column types without clearing, which also appends
	 * it to whereConditions, and its returned group is kept so that later clearFilter calls
	 * restore it.
	 */
	public void load(CollectionFilter[] defaultFilter) {
		defaultWhereConditions.clear();
		clearFilter();
		for (int i=0; i<defaultFilter.length; i++) {
			defaultWhereConditions.add(applyFilter(defaultFilter[i],false,false));
		}
	}

	/**
	 * Streams the URL in 1024-byte chunks into the app's database directory as the hash name plus
	 * ".db", and returns the name without the extension. The name is returned even after a
	 * failure, so the constructor opens whatever file is at that path.
	 */
	public String getRemoteCollection(String file_to_download, String filename) {
		String local_filename = ""+filename.hashCode();
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			System.out.println("DOWNLOADING REMOTE DB");
			in = new BufferedInputStream(new URL(file_to_download).openStream());

			File file = SectionManager.instance.activity.getDatabasePath(local_filename + ".db");
			// FileOutputStream cannot create a file whose parent directory is missing, so the
			// directories are made first.
			file.getParentFile().mkdirs();
			fout = new FileOutputStream(file);
			
			final byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
				fout.write(data, 0, count);
			}
			System.out.println("DOWNLOADING REMOTE DB DONE!!!");
		}
		catch (Exception ex) { 
			ex.printStackTrace();
		}
		finally {
			// Both streams are closed here so they are released on failure too; any error while
			// closing is ignored.
			try {
				if (in != null) { in.close();}
				if (fout != null) { fout.close();}
			} catch (Exception ex) {}
		}
		return local_filename;
	}

	/**
	 * Counts the rows of the last query run, not of the whole table.
	 */
	public int size() {
		return cursor.getCount();
	}

	public void clearFilter() {
		sqlSentence = "SELECT";
		whereConditions.clear();
		whereConditions.addAll(defaultWhereConditions);
		orderBy = "";
		isGrouped = false;
	}

	/**
	 * Queries for capoID -1, which gives an empty cursor as long as no item has that id.
	 */
	public void applyAbsoluteFilter() {
		cursor = sqlManager.rawQuery("SELECT * FROM items WHERE capoID=-1");
	}

	/**
	 * Searches every STRING and TEXT column with operator 0 (contains) for the lowercased text.
	 * Because the filter is applied with stringFieldsOnly true, TEXT columns are dropped later and
	 * only STRING columns reach the OR group.
	 */
	public void applyFilter(String newFilter) {
		isGrouped = false;
		newFilter = newFilter.toLowerCase();
		int nStringFields = 0;
		for (int i=fieldTypeList.size()-1; i>=0; i--) {
			switch ((int) fieldTypeList.get(i)) {
			case FIELD_STRING:
			case FIELD_TEXT:
				nStringFields++;
			}
		}
		CollectionFilter searchFilter = new CollectionFilter(nStringFields);
		// field_index walks down from the end and fills the filter slots from the last one. For
		// types [1,2,0,1], nStringFields is 3, and slots 2, 1 and 0 get the indexes 3, 1 and 0.
		// The stop at index 0 always lands on capoID, which is a string column.
		byte field_index = (byte) fieldTypeList.size();
		for (int i=nStringFields-1; i>=0; i--) {
			while (true) {
				field_index--;
				if ((field_index <= 0) || (fieldTypeList.get(field_index)==FIELD_STRING) || (fieldTypeList.get(field_index)==FIELD_TEXT)) {
					break;
				}
			}
			searchFilter.field[i] = fieldList.get(field_index);
			searchFilter.operator[i] = 0;
			searchFilter.value[i] = newFilter;
		}
		System.out.println("filter: applyFilter String ResourceCollection");
		applyFilter(searchFilter,false,true);
	}

	
	/**
	 * selected_field is a space-separated list of column names, each given a contains search.
	 * Because this group is applied without the string-only restriction, a named column of any
	 * type is compared. A null or empty list falls back to searching all string columns.
	 */
	public void applyFilter(String newFilter, String selected_field) {
		isGrouped = false;
		if ((selected_field == null) || (selected_field.length() == 0)) {
			applyFilter(newFilter);
		}
		else {
			newFilter = newFilter.toLowerCase();
			String[] selectedFields = selected_field.split(" ");
			if (selectedFields == null)
				applyFilter(newFilter);
			CollectionFilter searchFilter = new CollectionFilter(selectedFields.length);
			for (int i=selectedFields.length-1; i>=0; i--) {
				searchFilter.field[i] = selectedFields[i];
				searchFilter.operator[i] = 0;
				searchFilter.value[i] = newFilter;
			}
			System.out.println("filter: applyFilter String String");
			applyFilter(searchFilter,false,false);
		}
	}

	/**
	 * Reads the field, operator and value arrays in parallel and joins each usable entry into one
	 * OR group. The group is appended to whereConditions unless the same text is already there.
	 * The group is returned in parentheses even when it is empty, as "()". A null filter resets
	 * the conditions instead.
	 */
	public String applyFilter(CollectionFilter newFilter,boolean clearBeforeFiltering,boolean stringFieldsOnly) {
		String filter="";
		if (newFilter != null) {
			if (clearBeforeFiltering) {
				clearFilter();
			}
			int nFilters = newFilter.field.length;
			boolean addOR = false;
			for (int i=0; i<nFilters; i++) {
				// A name not found gives -1 and is skipped; a location name resolves to its _lat
				// column.
				byte realFieldIndex = getFieldIndex(newFilter.field[i]);									

				if ((realFieldIndex >= 0) && 
						(realFieldIndex < fieldTypeList.size()) && 	
						(!stringFieldsOnly || (fieldTypeList.get(realFieldIndex)==FIELD_STRING))) {
					byte operator = newFilter.operator[i];
					String value = newFilter.value[i].toLowerCase();
					// -1 means no condition
					if (operator != -1) {
						// addOR turns true only once a condition is written, so skipped entries
						// never leave a dangling OR.
						if ((i>0)&&addOR) {filter += " OR ";}
						addOR = true;						
						if (fieldTypeList.get(realFieldIndex)==FIELD_STRING) {
							// Wrapping string columns in lower() makes the match case-insensitive,
							// since the value was lowercased above.
							filter += "lower("+newFilter.field[i]+")";
						}
						else {
							filter += newFilter.field[i];
						}
						switch ((int) fieldTypeList.get(realFieldIndex)) {
						case FIELD_STRING:
							// escape quotes so the value stays inside the SQL literal
							value = value.replace("'", "''");
							// String operator codes: 0 contains, 1 equals, 2 less than, 3 greater
							// than, 5 starts with. For example, the value o'k with operator 0
							// gives lower(title) LIKE '%o''k%'.
							switch (operator) {
							case 0:
								filter = filter+" LIKE '%"+value+"%'";
								break;
							case 1:
								filter = filter+" = '"+value+"'";
								break;
							case 2:
								filter = filter+" < '"+value+"'";
								break;
							case 3:
								filter = filter+" > '"+value+"'";
								break;
							case 5:
								filter = filter+" LIKE '"+value+"%'";
								break;
							}
							break;
						case FIELD_NUMBER:
							// The value is parsed with Integer.parseInt, so non-numeric text
							// throws NumberFormatException out of this method; the number is
							// written unquoted.
							int nValue = Integer.parseInt(value);
							switch (operator) {
							case 1:
								filter = filter+" = ";
								break;
							case 2:
								filter = filter+" < ";
								break;
							case 3:
								filter = filter+" > ";
								break;
							}
							filter = filter+nValue;
							break;
						case FIELD_LOCATION: 
							break;
						// Operator 1 matches a whole day from the given value: 86400 becomes
						// BETWEEN 86400 AND (86400+3600*24-1), which ends at 172799, in seconds as
						// getDate reads them. Operators 2, 3 and 4 compare against the raw value.
						case FIELD_DATE:
							long dValue = Long.parseLong(value);
							switch (operator) {
							case 1:
								filter += " BETWEEN "+dValue+" AND ("+dValue+"+3600*24-1)";
								break;
							case 2:
								filter = filter+" < ";
								break;
							case 3:
								filter = filter+" > ";
								break;
							case 4:
								filter = filter+" = ";
								break;
							}
							if (operator != 1) {filter+=dValue;}
							break;
						// Looks up the datesets rows that match the date and compares the column
						// with each of their ids. For ids 4 and 9 on a field named days, this
						// gives days = 4 OR days = 9. When no ids match, it writes days=-1.
						case FIELD_DATESET:
							String[] ids_from_dataset_with_this_date;
							getDateSet(i,realFieldIndex);
							Date aux_date = new Date();
							aux_date.setTime(Long.parseLong(value));
							System.out.println(aux_date.toGMTString());
							ids_from_dataset_with_this_date = getIdsFromDatesetWithThisDate(value, operator);
							for (int ii = 0 ; ii<ids_from_dataset_with_this_date.length; ii++){
								if (ii > 0) {
									filter += " OR ";
									filter += newFilter.field[i];
								}
								filter += " = ";
								filter += ids_from_dataset_with_this_date[ii];
							}
							if (ids_from_dataset_with_this_date.length == 0){
								filter+="=-1";
							}
							break;
						}
					}
				};
			}
			if ((filter.length()>0) && (!whereConditions.contains("("+filter+")"))) {
				whereConditions.add("("+filter+")");
			}
		}
		else {
			clearFilter();
		}
		return "("+filter+")";
	}

	/**
	 * Joins SELECT, distinct, fields, from, the where groups and orderBy, then runs the result.
	 * For one group and an ascending sort on title, this gives SELECT * from items  WHERE
	 * (lower(title) LIKE '%a%') ORDER BY lower(`title`).
	 */
	public String doSQL() {
		String sqlQuery = sqlSentence;
		sqlSentence += distinct;
		sqlSentence += fields;
		sqlSentence += from;
		for (int i=0; i<whereConditions.size(); i++) {
			if (i==0) {sqlSentence += " WHERE ";}
			else {sqlSentence += " AND ";}
			sqlSentence += whereConditions.get(i);
		}
		if (!orderBy.equals("")) {sqlSentence += orderBy;}
		System.out.println(sqlSentence);
		cursor = sqlManager.rawQuery(sqlSentence);
		sqlQuery = sqlSentence;
		sqlSentence = "SELECT";
		return sqlQuery;
	}
	
	/**
	 * Runs the text exactly as given and ignores the stored conditions and ordering.
	 */
	public void doSQL(String sqlQuery) {
		System.out.println(sqlQuery);
		cursor = sqlManager.rawQuery(sqlQuery);
		sqlSentence = "SELECT";
	}

	/**
	 * Runs a statement that returns no rows, so the cursor is left unchanged.
	 */
	public void doSQLUpdate(String sqlQuery) {
		System.out.println(sqlQuery);
		sqlManager.execSQL(sqlQuery);
		sqlSentence = "SELECT";
	}

	/**
	 * Selects all items with the current ordering, ignoring the where conditions and the distinct,
	 * fields and from pieces.
	 */
	public void doAbsoluteSQL() {
		sqlSentence = "SELECT * FROM items";	
		if (!orderBy.equals("")) {sqlSentence += orderBy;}		
		System.out.println(sqlSentence);
		cursor = sqlManager.rawQuery(sqlSentence);
		sqlSentence = "SELECT";
	}

	/**
	 * Builds the same conditions and ordering as doSQL, but always from SELECT * FROM items,
	 * without the date-set join, and does not run the query.
	 */
	public String getSQL() {
		String sqlQuery = "SELECT * FROM items";
		for (int i=0; i<whereConditions.size(); i++) {
			if (i==0) {sqlQuery += " WHERE ";}
			else {sqlQuery += " AND ";}
			sqlQuery += whereConditions.get(i);
		}
		if (!orderBy.equals("")) {sqlQuery += orderBy;}		
		System.out.println(sqlQuery);
		return sqlQuery;
	}

	/**
	 * indexOf gives -1 for an unknown name, and the byte cast keeps it -1, which callers test for.
	 */
	public byte getFieldIndex(String fieldName) {
		if (getFieldType(fieldName) == FIELD_LOCATION) {
			return (byte) fieldList.indexOf(fieldName+"_lat");
		}
		else {
			return (byte) fieldList.indexOf(fieldName);	
		}
	}

	public short getResourceID(int itemIndex,int field) {
		cursor.moveToPosition(itemIndex);
		return cursor.getShort(field);
	}

	public int getFieldType(int realFieldIndex) {
		return fieldTypeList.get(realFieldIndex);
	}

	/**
	 * A location is stored only as its _lat and _lng columns, so indexOf gives -1 and get(-1)
	 * throws. The catch then maps the name to FIELD_LOCATION if its _lat column exists, and to -1
	 * otherwise.
	 */
	public int getFieldType(String fieldName) {
		int ret_value;
		try {
			ret_value = fieldTypeList.get(fieldList.indexOf(fieldName));
		} catch (Exception e) {
			if (fieldList.contains(fieldName+"_lat")){
				ret_value = FIELD_LOCATION;
			}
			else {
				ret_value = -1;
			}
		}
		return ret_value;
	}

	/**
	 * TEXT and IMAGE columns hold a short index into SectionManager's resources array. REMOTE
	 * columns hold a filename, and remote_type decides whether an online text or image resource is
	 * built. Any other type, or an index out of range, gives null.
	 */
	public Resource getResource(int itemIndex,int fieldIndex, int remote_type) throws Exception {
		if ((fieldIndex < 0) || (fieldIndex >= fieldList.size())) {
			return null;
		}
		cursor.moveToPosition(itemIndex);
		
		switch ((int) fieldTypeList.get(fieldIndex)) {
		case FIELD_TEXT:
		case FIELD_IMAGE:
			int resID = cursor.getShort(fieldIndex);
			return SectionManager.instance.resources[resID];
		case FIELD_REMOTE:
			switch (remote_type) {
			case FIELD_TEXT:
				ResourceText resTx = new ResourceText();
				resTx.filename = cursor.getString(fieldIndex);
				resTx.isOnline = true;
				return resTx;
			case FIELD_IMAGE:
				ResourceImage resIm = new ResourceImage();
				resIm.filename = cursor.getString(fieldIndex);
				resIm.isOnline = true;
				return resIm;
			default:
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * Works like getResource, except that TEXT and IMAGE columns hold file names, which are
	 * resolved by getResourceByFileName and cast to the expected subtype.
	 */
	public Resource getResourceFromFileName(int itemIndex,int fieldIndex, int remote_type) throws Exception {
		if ((fieldIndex < 0) || (fieldIndex >= fieldList.size())) {
			return null;
		}
		cursor.moveToPosition(itemIndex);
		String fileName = "";
		switch ((int) fieldTypeList.get(fieldIndex)) {
		case FIELD_TEXT:
			fileName = cursor.getString(fieldIndex);
			return (ResourceText) SectionManager.instance.getResourceByFileName(fileName);
		case FIELD_IMAGE:
			fileName = cursor.getString(fieldIndex);
			return (ResourceImage) SectionManager.instance.getResourceByFileName(fileName);
		case FIELD_REMOTE:
			switch (remote_type) {
			case FIELD_TEXT:
				ResourceText resTx = new ResourceText();
				resTx.filename = cursor.getString(fieldIndex);
				resTx.isOnline = true;
				return resTx;
			case FIELD_IMAGE:
				ResourceImage resIm = new ResourceImage();
				resIm.filename = cursor.getString(fieldIndex);
				resIm.isOnline = true;
				return resIm;
			default:
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * Reads the _lat column and the _lng column that follows it. Each value is parsed as a float
	 * and cast to int without scaling, so a stored 12345678.9 becomes 12345678.
	 */
	public GeoPoint getLocation(int itemIndex, int fieldIndex) {
		cursor.moveToPosition(itemIndex);	
		float lat = Float.parseFloat(cursor.getString(fieldIndex));
		float lng = Float.parseFloat(cursor.getString(fieldIndex+1));
		return new GeoPoint((int)(lat),(int)(lng)); 
	}

	/**
	 * Uses the first location column. The catch turns any cursor or parsing failure, including a
	 * table with no location column, into null.
	 */
	public GeoPoint getLocation(int itemIndex) {
		GeoPoint location;
		try {	
			cursor.moveToPosition(itemIndex);
			int fieldIndex = 0;
			while (fieldTypeList.get(fieldIndex)!=FIELD_LOCATION) {
				fieldIndex++;
				if (fieldIndex>=nFields) { break; }
			}
			location = getLocation(itemIndex,fieldIndex);
		}
		catch (Exception ex) {
			location = null;
		}
		return location;
	}

	public int getNumber(int itemIndex, int fieldIndex) { 
		cursor.moveToPosition(itemIndex);
		return cursor.getInt(fieldIndex);
	}

	/**
	 * Multiplying by 1000L turns the seconds into milliseconds for Date, so 86400 becomes
	 * 86400000. Integer.parseInt requires the stored value to fit in an int.
	 */
	public Date getDate(int itemIndex, int fieldIndex) {
		cursor.moveToPosition(itemIndex);
		// stored as seconds
		long timeStamp = Integer.parseInt(cursor.getString(fieldIndex)) * 1000L;
		return new Date(timeStamp);
	}

	/**
	 * For a TEXT column, the referenced ResourceText is loaded only long enough to copy its text
	 * and is then unloaded. Types not handled here give an empty string.
	 */
	public String getText(int itemIndex, int fieldIndex) {
		String text = "";
		switch ((int) fieldTypeList.get(fieldIndex)) {
		case FIELD_TEXT: 
			short res_id = getResourceID(itemIndex,fieldIndex);
			ResourceText aux = ((ResourceText)SectionManager.instance.resources[res_id]);
			aux.load();
			text = aux.text;
			aux.unload();
			break;
		case FIELD_STRING: 
			cursor.moveToPosition(itemIndex);	
			text = cursor.getString(fieldIndex);
			break;
		case FIELD_NUMBER: 
			cursor.moveToPosition(itemIndex);			
			text = cursor.getString(fieldIndex);
			break;
		case FIELD_DATE:
			Date aux_date = getDate(itemIndex, fieldIndex);			
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy"); // mm = minutes
			text = sdf.format(aux_date);
			break;
		case FIELD_LOCATION: 
			GeoPoint point = getLocation(itemIndex, fieldIndex);
			text = point.toString();
			break;
		}
		return text;
	}
	
	public void group(String field_to_group_name) {
		
	}

	/**
	 * Only sets the ordering state; doSQL must run afterwards for it to take effect. Date and
	 * date-set fields sort by time, and other fields sort by their lowercased value.
	 */
	public void order(String field_to_order_name, int order) {
		boolean order_by_date = false;
		if ((getFieldType(field_to_order_name) == FIELD_DATE) || getFieldType(field_to_order_name) == FIELD_DATESET){
			order_by_date = true;
		}
		switch (order) {
		case ORDER_CLOSE:
			orderByDistance(field_to_order_name, true);
			break;
		case ORDER_FAR:
			orderByDistance(field_to_order_name, false);
			break;
		case ORDER_ASC:
			if (!order_by_date) {
				orderAlphabetical(field_to_order_name, true);
			}
			else {orderChronologically(field_to_order_name, true);} 
			break;
		case ORDER_DESC:
			if (!order_by_date){
				orderAlphabetical(field_to_order_name,false);
			}
			else {orderChronologically(field_to_order_name, false);}
			break;
		case ORDER_RANDOM:
			orderRandomly();
			break;
		}
	}

	/**
	 * Backticks quote the column name, and lower() makes the sort case-insensitive.
	 */
	public void orderAlphabetical(String field_to_order_name, boolean ascendent) {
		String field_to_order = "lower(`" + field_to_order_name + "`)";
		
		if (ascendent) {orderBy = " ORDER BY " + field_to_order;}
		else {orderBy = " ORDER BY " + field_to_order + " DESC";}	
	}
	
	/**
	 * Collects the distinct days found in the named field across all rows of the current cursor.
	 * Each key is year-month-day from Date's getters, where the year counts from 1900 and the
	 * month from 0. Every value is 0, so only the keys carry information.
	 */
	public Hashtable<String,Integer> getDates(String field_date_id){
		Hashtable<String,Integer> date_tables = new Hashtable<String,Integer>();
		cursor.moveToFirst();
		for (int ii = 0; ii < cursor.getCount(); ii++) {
			for(int ff = 0; ff< nFields; ff++){
				if (fieldList.get(ff).equals(field_date_id)){
					switch ((int) fieldTypeList.get(ff)){
						case FIELD_DATE:
							Date aux_date = getDate(ii, ff);
							String date_agr = aux_date.getYear() + "-" + aux_date.getMonth() + "-" +  aux_date.getDate();
							if (date_tables.get(date_agr) == null){
								date_tables.put(date_agr, 0);
							}
							break;
						case FIELD_DATESET:
							String[] aux_dates = getDateSet(ii, ff);
							for (int hh=0; hh < aux_dates.length; hh++){
								aux_date = new Date(Integer.parseInt(aux_dates[hh]) * 1000L);
								date_agr = aux_date.getYear() + "-" + aux_date.getMonth() + "-" +  aux_date.getDate();
								System.out.println(aux_date.toGMTString());
								if (date_tables.get(date_agr) == null){
									date_tables.put(date_agr, 0);
								}
							}
							
					}
				}
			}
		}
			
		return date_tables;
	}
	
	/**
	 * The column holds an id; every datesets row with that capoID is read, and its column 1 is
	 * kept, which getDates parses as seconds.
	 */
	public String[] getDateSet(int itemIndex,int fieldIndex){

		cursor.moveToPosition(itemIndex);	
		int id = cursor.getInt(fieldIndex);
		String auxSqlSentence = "SELECT * FROM datesets WHERE capoID =" + id;
		
		Cursor auxCursor = sqlManager.rawQuery(auxSqlSentence);
		int nDates = auxCursor.getCount();
		// A negative count is treated as no rows, so the array is never given a negative size.
		if (nDates < 0) { nDates = 0; }
		String[] dates = new String[nDates];
		auxCursor.moveToFirst();
		System.out.println("@@@@@@@@@@@@@@@@ nDates: " + nDates);
		for (int i = 0; i < nDates; i++) {
			dates[i] = auxCursor.getString(1);
			auxCursor.moveToNext();
		}
		auxCursor.close();
		return dates;
	}
	
	/**
	 * Uses the same operator codes as the FIELD_DATE case in applyFilter. Returns column 0 of each
	 * matching datesets row, which applyFilter then compares with the item's column.
	 */
	public String[] getIdsFromDatesetWithThisDate(String date, byte operator){
		
		long dateValue = Long.parseLong(date);
		String auxSqlSentence = "SELECT * FROM datesets WHERE date ";
		switch (operator) {
		case 1:
			auxSqlSentence += " BETWEEN "+dateValue+" AND ("+dateValue+"+3600*24-1)";
			break;
		case 2:
			auxSqlSentence = auxSqlSentence+" < ";
			break;
		case 3:
			auxSqlSentence = auxSqlSentence+" > ";
			break;
		case 4:
			auxSqlSentence = auxSqlSentence+" = ";
			break;
		}
		if (operator != 1) {auxSqlSentence+=dateValue;}
		
		System.out.println("DATASET SQL Sentence: " + auxSqlSentence);
		
		Cursor auxCursor = sqlManager.rawQuery(auxSqlSentence);
		int nIds = auxCursor.getCount();
		if (nIds < 0) { nIds = 0; }
		String[] ids = new String[nIds];
		auxCursor.moveToFirst();
		System.out.println("@@@@@@@@@@@@@@@@ nIds: " + nIds);
		for (int i = 0; i < nIds; i++) {
			ids[i] = auxCursor.getString(0);
			System.out.println("@@@@@@@@@@@@@@@@ IDS en DATASET con la fecha: " + date + " son: " + ids[i]);
			auxCursor.moveToNext();
		}
		auxCursor.close();
		return ids;
		
	}

	/**
	 * Sorts by the squared planar distance from SectionManager's current position, which needs no
	 * square root to order rows. From (10,20), a row at (13,24) scores 9+16=25. If reading the
	 * position fails, the origin stays at "0","0".
	 */
	public void orderByDistance(String field_to_order_name, boolean firstClose) {
		String latitude = "0";
		String longitude = "0";
		try {
		latitude = "" + SectionManager.instance.latitude;
		longitude = "" + SectionManager.instance.longitude;
		System.out.println("ORDERING BY LOCATION: " + latitude + ", " + longitude);
		}
		catch (Exception ex) {}
		// Resetting fields and from drops any earlier date-set join, but distinct keeps its
		// previous value.
		fields = " *";
		from = " from items";
		if (firstClose) {
			orderBy = " ORDER BY ABS(`" + field_to_order_name + "_lat` - " + latitude + ") * ABS(`" + field_to_order_name + "_lat` - " + latitude + ") + ABS(`" + field_to_order_name + "_lng` - " + longitude + ") * ABS(`" + field_to_order_name + "_lng` - " + longitude + ") ASC";
		} 
		else {
			orderBy = " ORDER BY ABS(`" + field_to_order_name + "_lat` - " + latitude + ") * ABS(`" + field_to_order_name + "_lat` - " + latitude + ") + ABS(`" + field_to_order_name + "_lng` - " + longitude + ") * ABS(`" + field_to_order_name + "_lng` - " + longitude + ") DESC";
		}	
	}

	public void orderRandomly() {
		
	}

	/**
	 * For a date set, items are left-joined to their datesets rows and sorted by datesets.date;
	 * distinct over items.* removes rows that the join repeats with identical item columns. A
	 * plain date column is sorted directly, and the join pieces are reset.
	 */
	private void orderChronologically(String field_to_order_name, boolean ascendent) {
		switch (getFieldType(field_to_order_name)){
		case FIELD_DATESET:
			distinct = " distinct";
			fields = " items.*";
			from = " from items left join datesets on items." + "`" + field_to_order_name + "`" + "==datesets.capoID and items.capoID=datesets.capoID";		
			
			if (ascendent) {orderBy = " ORDER BY datesets.date";}
			else {orderBy = " ORDER BY datesets.date DESC";}	
			break;
		case FIELD_DATE:
			distinct = "";
			fields = " *";
			from = " from items";
			
			if (ascendent) {orderBy = " ORDER BY `" + field_to_order_name + "`";}
			else {orderBy = " ORDER BY `" + field_to_order_name + "` DESC";}	
			break;
		}
	}
}
