/*
 * Reads a binary table of typed fields and items into memory on a background thread, then serves
 * per-cell reads, filtering, grouping and ordering over it. load fills the field types and ids, an
 * offset table and a data blob. Each accessor then maps a position in the current view through
 * index_filter to a raw item, and through index to a byte range in data. The view (index_filter
 * with filter_size) is the shared state: filters narrow it, group removes repeats and the order
 * methods permute it in place. So reads that take a position mean a position in that view, and
 * they need load to have finished first.
 */
package com.alvetra.android.caponate.collection;

import android.app.Activity;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

/**
 * Extends Resource so it can be held and loaded like other resources. The ORDER_ constants select
 * a mode in order; the FIELD_ constants are the type codes read for each field from the stream.
 */
public class ResourceCollection_OLD extends Resource {

	/**
	 * Codes accepted by order. Ascending and descending compare text or dates depending on the
	 * field type, close and far sort by distance from the last known location, and random shuffles
	 * the view.
	 */
	public static final byte ORDER_NONE=0;
	public static final byte ORDER_ASC=1;
	public static final byte ORDER_DESC=2;
	public static final byte ORDER_CLOSE=3;
	public static final byte ORDER_FAR=4;
	public static final byte ORDER_RANDOM=5;
	
	/**
	 * Type codes stored in each field header; they decide how a cell's bytes are decoded. NUMBER
	 * is a 4-byte int, STRING raw UTF-8, TEXT and IMAGE a 2-byte resource id, LOCATION two 4-byte
	 * ints, DATE 4-byte unsigned seconds, REMOTE a UTF-8 filename, and DATESET a 2-byte count
	 * followed by that many 4-byte seconds.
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
	 * Set true only by group; every filter method and clearFilter set it back to false, and
	 * ordering leaves it alone.
	 */
	public boolean isGrouped;

	/**
	 * Type code per field, in stream order; a field's position here is the field_index that every
	 * accessor takes.
	 */
	byte[] fields;
	public String[] field_id;
	public short scale;
	int nItems;
	int nFields;
	/**
	 * Byte offsets into data: nFields per item plus one closing entry. A cell spans from its entry
	 * to the next one, so the final entry ends the last cell.
	 */
	int[] index;
	/**
	 * Raw item numbers in display order. Only the first filter_size entries count; after filtering
	 * the array can be longer than that.
	 */
	public short[] index_filter;
	public short filter_size;
	/**
	 * Cell bytes for all items, addressed through index; assigned only after every offset has been
	 * checked against its length.
	 */
	byte[] data; 
	
	/**
	 * Only records the source; load reads it later, treating filename as a URL when isOnline and
	 * otherwise as a bundled name with .col appended.
	 */
	public ResourceCollection_OLD( String filename){
		this.filename=filename;
		
		this.type=	7;		
	};
	
	/**
	 * Drops the decoded arrays. field_id and the counts stay, so getFieldIndex still answers, but
	 * cell reads fail until load runs again.
	 */
	public void unload(){
		
		data=null;
		fields=null;
		index=null;
		index_filter=null;
		isLoaded=false;
	};
	/**
	 * Scans from the last field down, so with duplicate ids the highest index wins; returns -1 for
	 * an unknown id or before load.
	 */
	public byte getFieldIndex(String id){
		if(field_id!=null){
			for (byte k=(byte) (nFields-1);k>=0;k--){
				if(field_id[k].equals(id)){return k;}
			}
		}
		return -1;
	};
	/**
	 * Reads the collection on a new thread and returns at once. Callers learn of success only
	 * through the REFRESH_RESOURCE message; on any failure only PROGRESS_HIDE is sent and isLoaded
	 * stays false.
	 */
	public void load(){
		Thread t= new Thread ()
		{
			public void run ()
			{
				DataInputStream data_input=null;
				try {
					SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);

					// Online collections are downloaded to a private temp file first and read from
					// there, so both sources go through the same parser below.
					if(isOnline){
						String url = ResourceCollection_OLD.this.filename;
						if(url.startsWith("http://cms.example")) url += "idApp=" + SectionManager.instance.app_id;
						FileInputStream fis = SectionManager.instance.activity.openFileInput(getRemoteCollection("http://collections.example/index.php?schema=" + url));
						data_input = new DataInputStream(fis);
					}else{
						data_input = new DataInputStream(Util.getResourceAsStream( ResourceCollection_OLD.this.filename+".col" ));
					}
					if(data_input!=null){
						System.out.println("SIZE:"+data_input.available());
						// readByte is signed, so at most 127 fields fit; a negative count makes
						// the array allocation throw, which ends in the catch below.
						byte n_fields = data_input.readByte();
						System.out.println("N FIELDS:"+n_fields);
						nFields=n_fields;
						fields = new byte[n_fields];
						field_id = new String[n_fields];
						
						
						System.out.println("N fields:"+n_fields);
						for(int i=0;i<nFields;i++){
							fields[i]=data_input.readByte();
							field_id[i]= Util.getString(data_input);
							System.out.println("   "+fields[i]+"  "+field_id[i]);
						}

						// The cap is Short.MAX_VALUE because the view stores item numbers as
						// shorts; a larger count would wrap when cast.
						nItems=data_input.readInt();
						if(nItems<0||nItems>Short.MAX_VALUE){
							throw new IOException("Invalid item count: "+nItems);
						}
						// One offset per cell plus a closing one. For example, 2 fields and 3
						// items give 7 offsets, the last marking the end of item 2's second cell.
						int n_index=nFields*nItems+1;
						index=new int[n_index];
						index_filter= new short[nItems];
						filter_size= (short) nItems;
						System.out.println("N items:"+nItems);
						
						for (int i=0;i<n_index;i++){
							index[i]=data_input.readInt();
						}
						// The initial view lists every item in stored order.
						for (int i=0;i<nItems;i++){
							index_filter[i]=(short) i;
						}
						
						// Everything after the offset table is cell data.
						byte[] loaded_data=Util.loadByteArrayFromStream(data_input);
						int data_length = loaded_data==null ? 0 : loaded_data.length;
						// Every offset is checked before data and isLoaded are set, so a corrupt
						// stream never exposes out-of-range offsets. An offset equal to the length
						// is allowed because an empty last cell ends there.
						for (int i=0;i<n_index;i++){
							if(index[i]<0||index[i]>data_length){
								throw new IOException("Invalid index offset: "+index[i]);
							}
						}
						data=loaded_data;
						ResourceCollection_OLD.this.isLoaded = true;
						SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
						SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.REFRESH_RESOURCE);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
				} finally {
					// Closed on success and failure alike; an error on close is ignored.
					try { if(data_input!=null) data_input.close(); } catch (Exception e) {}
				}
		
			}
		};
		t.start();	
	}
	
	/**
	 * Copies the whole response of url into a private file in 1 KB chunks and returns that file's
	 * name. The name is fixed, so each download replaces the previous one. On failure the partial
	 * file is deleted but the name is still returned, so the openFileInput in load throws and load
	 * ends in its catch.
	 */
	public String getRemoteCollection(String url){
		String tempFileName = "tempColFile.col";
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {
			in = new BufferedInputStream(new URL(url).openStream());
			fout = SectionManager.instance.activity.openFileOutput(tempFileName, Activity.MODE_PRIVATE);
			
			final byte data[] = new byte[1024];

			int count;
			while((count = in.read(data, 0, 1024)) != -1)
			{
			    fout.write(data, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SectionManager.instance.activity.deleteFile(tempFileName);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {}
		}
		return tempFileName;
	}
	
	/**
	 * Number of entries in the current view, not the stored item count.
	 */
	public int size(){
		return filter_size;
	};



	
	/**
	 * Rebuilds the identity view over all stored items, undoing filters, grouping and any
	 * ordering.
	 */
	public void clearFilter(){
		isGrouped=false;
		int size = index_filter.length;
		for (int i=size-1;i>=0;i--){
			index_filter[i]=(short)i;
		}
		filter_size=(short) size;
	};
	/**
	 * Empties the view: size becomes 0 and every slot is marked -1. Does nothing before load.
	 */
	public void applyAbsoluteFilter(){
		if(index_filter!=null){
			int size = index_filter.length;
			isGrouped=false;
			for (int i=size-1;i>=0;i--){
				index_filter[i]=-1;
			}
			filter_size=0;
		}
	}
	/**
	 * Keeps items with a date on the same calendar day as filter. It builds one exact-match
	 * condition (operator 1) per FIELD_DATE field, with the time in milliseconds as text, and
	 * applies them to the current view.
	 */
	public void applyFilter(Date filter){
		isGrouped=false;
		int n_conditions=0;
		for (int j=fields.length-1;j>=0;j--){
			switch (fields[j]){
			case FIELD_DATE:
				n_conditions++;
				break;
			}
		}
		CollectionFilter filter1= new CollectionFilter(n_conditions);
		
		// For each condition, walks j down to the next FIELD_DATE field, filling conditions from
		// the last one backwards.
		byte j= (byte) fields.length;
		for (int i=n_conditions-1;i>=0;i--){
			do{
				j--;
			}while(j>0&&fields[j]!=FIELD_DATE);
			filter1.field[i]=field_id[j];
			filter1.operator[i]=1;
			filter1.value[i]=""+filter.getTime();
		}
		this.applyFilter(filter1,false);
	}
	/**
	 * Case-insensitive substring search over every STRING and TEXT field; an item stays if any of
	 * them contains filter. Narrows the current view rather than starting from all items.
	 */
	public void applyFilter(String filter){
		isGrouped=false;
		int n_conditions=0;
		byte j;
		filter =filter.toLowerCase();
		for (j=(byte) (fields.length-1);j>=0;j--){
			switch (fields[j]){
				case FIELD_STRING:
				case FIELD_TEXT:
				n_conditions++;
				break;

			}
		}
		CollectionFilter filter1= new CollectionFilter(n_conditions);
		
		j= (byte) fields.length;
		for (int i=n_conditions-1;i>=0;i--){
			do{
				j--;
			}while(j>0&&fields[j]!=FIELD_STRING&&fields[j]!=FIELD_TEXT);
			filter1.field[i]=field_id[j];
			filter1.operator[i]=0;
			filter1.value[i]=filter;
		}
		this.applyFilter(filter1,false);
		
	}
	/**
	 * Like applyFilter(String) but limited to the space-separated field ids in fields; null or
	 * empty fields fall back to searching all text fields.
	 */
	public void applyFilter(String filter,String fields){
		isGrouped=false;
		CollectionFilter filter1;
		if(fields==null){
			this.applyFilter(filter);
		}else if (fields.length()==0){
			this.applyFilter(filter);
		}else{
			filter =filter.toLowerCase();
			String[] fields_sp= fields.split(" ");
			if(fields_sp==null){
				this.applyFilter(filter);
			}
			filter1= new CollectionFilter(fields_sp.length);
			for (int i=fields_sp.length-1;i>=0;i--){
				filter1.field[i]=fields_sp[i];
				filter1.operator[i]=0;
				filter1.value[i]=filter;
			}
			this.applyFilter(filter1,false);
		}
		
	}
	/**
	 * Keeps the view entries, or all items when clear_previous is set, that match at least one
	 * condition. Conditions are OR'd and survivors keep their order; a null filter resets the
	 * view.
	 */
	public void applyFilter(CollectionFilter filter,boolean clear_previous){
		
				if(filter!=null){
					if(clear_previous){
						this.clearFilter();
					}
					isGrouped=false;
					int n_size = filter_size;
					// Survivors go into a fresh full-length array; only the first new_n_size
					// entries are meaningful afterwards.
					short[] new_index=new short[index_filter.length];
					int new_n_size=0;;
					int n_op= filter.field.length;
					// One Date is reused for every date condition; setTime overwrites it each
					// time.
					Date aux_date=new Date();
					for (int i=0;i<n_size;i++){
						
						int item = index_filter[i];
						boolean found=false;
						
						for (int jj=n_op-1;jj>=0;jj--){
							byte field_index= this.getFieldIndex(filter.field[jj]);
							// Conditions naming an unknown field are skipped rather than failing.
							if(field_index>=0){
							byte operator = filter.operator[jj];
							String value = filter.value[jj].toLowerCase();
							
							// operators: 0 contains, 1 exact, 2 less than, 3 more than, 5 starts with
							switch(fields[field_index]){
								case FIELD_NUMBER:
									// getNumber takes a view position, so i is passed here while
									// item is what gets stored.
									int data_value= this.getNumber(i,field_index);
									// A non-numeric value throws NumberFormatException out of this
									// method.
									int aux_value = Integer.parseInt(value);
									switch(operator){
									case 1:
										if(aux_value == data_value){
											found=true;
										}
										break;

									case 2:
										if(data_value< aux_value){
											found=true;
										}
										break;
									case 3:
										if(data_value> aux_value){
											found=true;
										}
										break;
									}
								break;
								case FIELD_TEXT:
								case FIELD_STRING:
								// getText returns null when a cell cannot be read; such items
								// simply don't match text conditions.
								String data_value_string = this.getText(i,field_index);
								if(data_value_string!= null){
									data_value_string= data_value_string.toLowerCase();
								switch(operator){
									case 0:
										if(data_value_string.indexOf(value)>=0){
											found=true;
										}
										break;
									case 1:
										if(value.equals(data_value_string)){
											found=true;
										}
										break;

									case 2:
										if(data_value_string.compareTo(value)<0){
											found=true;
										}
										break;
									case 3:
										if(data_value_string.compareTo(value)>0){
											found=true;
										}
										break;
									case 5:
										if(data_value_string.startsWith(value)){
											found=true;
										}
									}
								}
								break;
								// Location fields never match.
								case FIELD_LOCATION:
								break;
								case FIELD_DATE:
								Date data_value_date=this.getDate(i,field_index);
								Date aux_value_date = aux_date;
								aux_value_date.setTime(Long.parseLong(value));
									switch(operator){
									case 1:
										// Same calendar day: year, month and day of month are
										// compared and the time of day is ignored.
										if(data_value_date.getYear() == aux_value_date.getYear() && data_value_date.getMonth() == aux_value_date.getMonth() && data_value_date.getDate() == aux_value_date.getDate()){
											found=true;
										}
										break;
									case 2:
										if(data_value_date.getTime()< aux_value_date.getTime()){
											found=true;
										}
										break;
									case 3:
										if(data_value_date.getTime()> aux_value_date.getTime()){
											found=true;
										}
										break;
									}
								break;
								case FIELD_DATESET:
								// A date set matches if any one of its dates meets the condition;
								// each loop stops at the first hit.
								Date[] data_value_date_set=this.getDateSet(i,field_index);
								Date aux_value_date_set = aux_date;
								aux_value_date_set.setTime(Long.parseLong(value));
								
									switch(operator){
									case 1:
										for(int j=0;j<data_value_date_set.length;j++){
										if(data_value_date_set[j].getYear() == aux_value_date_set.getYear() && data_value_date_set[j].getMonth() == aux_value_date_set.getMonth() && data_value_date_set[j].getDate() == aux_value_date_set.getDate()){
											found=true;
										}
										if(found){
											break;
										}
										}
										break;
									case 2:
										for(int j=0;j<data_value_date_set.length;j++){
										if(data_value_date_set[j].getTime()< aux_value_date_set.getTime()){
											found=true;
										}
										if(found){
											break;
										}
										}
										break;
									case 3:
										for(int j=0;j<data_value_date_set.length;j++){
										if(data_value_date_set[j].getTime()> aux_value_date_set.getTime()){
											found=true;
										}
										if(found){
											break;
										}
										}
										break;
									}
								break;
	
							}
							// Once one condition matches, the remaining ones are not checked.
							if (found){break;}
							}
							
							
						}
						if (found){
							new_index[new_n_size]=(short) item;
							new_n_size++;
						}
					}
					index_filter=new_index;
					filter_size= (short) new_n_size;
					
				}else{
					this.clearFilter();
				}
				
			
	}
	
	
	/**
	 * Takes a raw item number, not a view position. Returns the cell's start offset, or -1 when
	 * the cell is empty, for example index[pos]=40 and index[pos+1]=40.
	 */
	public int getPosition(int data_item,int field_index){
		int pos=data_item*nFields+field_index;
		int size = index[pos+1]-index[pos];
		if(size==0){
			return -1;
		}else{
			return index[pos];
		}
	}
	/**
	 * Maps a view position to its raw item number.
	 */
	public int getFilteredItem(int data_item){
		return index_filter[data_item];
	}
	/**
	 * Byte length of a raw item's cell, from the gap to the next offset.
	 */
	public int getSize(int data_item,int field_index){
		int pos=data_item*nFields+field_index;
		return index[pos+1]-index[pos];
	}
	/**
	 * Reads the 2-byte resource id in the cell of the item at view position item, or -1 for an
	 * empty cell.
	 */
	public short getResourceID(int item,int field_index){
		short rc=-1;
		item= index_filter[item];
		int pos= getPosition(item,field_index);
		if (pos==-1){
			rc= -1;
		}else{
			rc= Util.readShort(data,pos);
		}
		
		return rc;
	}

	/**
	 * Builds the resource for a cell at view position item. TEXT and IMAGE cells hold an index
	 * into SectionManager's resources array. REMOTE cells hold a UTF-8 filename, and remote_access
	 * picks an online ResourceText or ResourceImage. Returns null for an out-of-range field, an
	 * empty cell, another field type or another remote_access value.
	 */
	public Resource getResource(int item,int field_index,int remote_access) throws Exception{
		Resource r=null;
		if(field_index>=0&&field_index<fields.length){
			item= index_filter[item];
			int pos= getPosition(item,field_index);
			if (pos<0){
				r= null;
			}else{
				switch(fields[field_index]){
				case FIELD_TEXT:
				case FIELD_IMAGE:
					r = SectionManager.instance.resources[Util.readShort(data,pos)];
					break;
				
				case FIELD_REMOTE:
					int size;
					switch(remote_access){
					case FIELD_TEXT:
						ResourceText resTx = new ResourceText();
						size = this.getSize(item, field_index);
						resTx.filename= new String(data, pos, size,"UTF-8");
						resTx.isOnline=true;
						r = resTx;
						break;
					case FIELD_IMAGE:
						size = this.getSize(item, field_index);
						if(size == 0) return null;
						
						ResourceImage resIm = new ResourceImage();
						resIm.filename = new String(data, pos, size, "UTF-8");
						resIm.isOnline=true;
						r = resIm;
						break;
					}
					break;
				
				}
				 
						
			}

		}
		
		return r;
	}
	
	
	public int getFieldType(int field_index){
		return fields[field_index];
	}
	/**
	 * Cells hold latitude then longitude as 4-byte ints in millionths of a degree, the units
	 * GeoPoint takes. An empty cell gives the point (0,0); a read error returns null.
	 */
	public GeoPoint getLocation(int item,int field_index){
		
		GeoPoint gpoint=null;
		item= index_filter[item];
		try {
			int pos= getPosition(item,field_index);
			if (pos==-1){
				gpoint= new GeoPoint(0,0);
			}else{
				int lat,lng;
				lat= Util.readInt(data,pos);
				pos+=4;
				lng= Util.readInt(data,pos);
				gpoint= new GeoPoint(lat,lng);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return  gpoint;
	}
	/**
	 * Uses the last FIELD_LOCATION field found scanning down from the end; the scan stops at field
	 * 0 and uses it. Any exception yields (0,0).
	 */
	public GeoPoint getLocation(int item){
		int field_index=-1;
		GeoPoint gpoint=null;
		// fails for an item outside the filter
		int data_item= index_filter[item];
		try {
			field_index =nFields-1;
			while(fields[field_index]!= FIELD_LOCATION){
				field_index--;
				if (field_index == 0){
					break;
				}
			}
			gpoint= this.getLocation(item, field_index);
			
		} catch (Exception e) {
			gpoint= new GeoPoint(0,0);
		}
		return gpoint;
	}
	/**
	 * Reads a 4-byte int from the cell at view position item.
	 */
	public int getNumber(int item,int field_index){
		int pos= getPosition(index_filter[item],field_index);
		return Util.readInt(data,pos);
	}
	/**
	 * Dates are unsigned 32-bit seconds since the epoch. The mask stops the high bit from making
	 * the value negative, and multiplying by 1000 gives milliseconds, so a stored 86400 becomes
	 * 86,400,000 ms. Any read failure returns the current time.
	 */
	public Date getDate(int item,int field_index){
		
		int pos= getPosition(index_filter[item],field_index);
		
		Date output;
		try{
		DataInputStream dataI= new DataInputStream(	new ByteArrayInputStream( data ) );
		dataI.skip(pos);
		long time=  dataI.readInt()& 0xFFFFFFFFL; time*=1000;
		output = new Date(time);
		dataI.close();
		}catch(Exception e){
			output = new Date();
		}
		return output;
	}
	/**
	 * Returns the cell as text by field type: a number in decimal, a string decoded as UTF-8, or a
	 * TEXT resource loaded, read and unloaded again. Read failures give null; other field types
	 * give an empty string.
	 */
	public String getText(int item,int field_index){		
		int filtered_item= item;
		item= index_filter[item];
		String text;
		switch(fields[field_index]){
		case FIELD_NUMBER:
			text = null;
			try{
			int pos= getPosition(item,field_index);
			text = Util.readInt(data,pos)+"";
			}catch(Exception e){
				
			}
			break;
		case FIELD_STRING:
			text = null;
		try {
			
			int pos= getPosition(item,field_index);
			int size= getSize(item,field_index);
			
			text= new String(data, pos, size,"UTF-8");
		} catch (Exception e) {
			
		}
		break;
		case FIELD_TEXT:
			text = null;
		try {
			// getResourceID maps through the view itself, so the unmapped filtered_item is passed
			// here.
			ResourceText rt = (ResourceText)SectionManager.instance.resources[this.getResourceID(filtered_item,field_index)];
			rt.load();
			text= rt.text;
			rt.unload();
		} catch (Exception e) {
			
		}
			break;
		default: text="";
		}
		return text;
	}
	
	/**
	 * Keeps only the first view entry for each distinct getText value of the field, preserving
	 * order, and marks the collection grouped. Each entry is compared with all earlier ones, so
	 * cost grows with the square of the view size; null values group together.
	 */
	public void group(String field_name){
		int field_index= this.getFieldIndex(field_name);
		
		short[] new_index= new short[this.index_filter.length];
		int new_size=0;
		
		int size = filter_size;
		
		for (int i=0; i < size;i++ ){
			int item = index_filter[i];
			
			String value= getText(i, field_index);
			boolean existed = false;
			for (int j=0;j < i;j++){ //Check if existed item
				String value2= getText(j, field_index);
				
				if (value == null ? value2 == null : value.equals(value2)){
					existed = true;
					break;
				}
			}
			if (!existed){
				new_index[new_size]= index_filter[i];
				new_size++;
			}
		}
		index_filter= new_index; new_index=null;
		filter_size= (short) new_size;
		
		isGrouped=true;
		
		
	}
	/**
	 * Date and date-set fields sort by time for ASC and DESC, and every other field sorts as
	 * lowercase text. Other codes, including ORDER_NONE, leave the view unchanged.
	 */
	public void order(String order_field,int order_byte){
		boolean date =false;
		if (this.getFieldType(order_field)==FIELD_DATE||this.getFieldType(order_field)==FIELD_DATESET){
			date=true;
		}
		switch(order_byte){
		case ORDER_RANDOM:
			this.orderRandomly();
		break;
		case ORDER_CLOSE:
			this.orderByDistance(order_field, true);
		break;
		case ORDER_FAR:
			this.orderByDistance(order_field, false);
		break;
		case ORDER_ASC:
			if(date){
				this.orderChronologically(order_field, true);
			}else{
				this.orderAlphabetical(order_field, true);
			}
		break;
		case ORDER_DESC:
			if(date){
				this.orderChronologically(order_field, false);
			}else{
				this.orderAlphabetical(order_field, false);
			}
		break;
		
		}
		
	}
	/**
	 * Sorts the view in place by the field's lowercase UTF-8 text, with empty cells counting as
	 * empty strings. The bytes are decoded as UTF-8 whatever the field type.
	 */
	public void orderAlphabetical(String order_field,boolean AZ){
		int text_field= this.getFieldIndex(order_field); //Assume string
		if(text_field>= 0){
			try {
				String[] lowerStrings = new String[this.filter_size];
				
				
				for(int i=filter_size-1;i>=0;i--){
					int item = index_filter[i];
					int pos = getPosition(item,text_field);
					int size = this.getSize(item, text_field);
					if(pos<0){
						lowerStrings[i]="";
					}else{
						lowerStrings[i]= new String(data, pos, size,"UTF-8").toLowerCase();
					}
				}
				
				if(AZ){//A to Z
								
					// For each i from the end, compares with every earlier slot and swaps when i's
					// key sorts first, so slot i ends with the largest key of 0..i. Keys [b,a,c]
					// become [a,b,c]. Keys and view entries swap together to stay aligned, and
					// equal keys never swap.
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(lowerStrings[i].compareTo(lowerStrings[j]) < 0){
								String aux_st= lowerStrings[j];
								lowerStrings[j] = lowerStrings[i];
								lowerStrings[i]= aux_st;
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
							}
						}
					}
				}else{//Z to A
					// Same pass with the comparison reversed, so slot i ends with the smallest key
					// and the result runs Z to A.
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(lowerStrings[i].compareTo(lowerStrings[j])>0){
								String aux_st= lowerStrings[j];
								lowerStrings[j] = lowerStrings[i];
								lowerStrings[i]= aux_st;
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
								
							}
						}
					}
				}
				for(int i=filter_size-1;i>=0;i--){
					lowerStrings[i]=null;
				}
				lowerStrings= null;
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sorts the view by distance in meters from SectionManager's last known location; with no
	 * location or an unknown field the view stays as is. GeoPoint values are millionths of a
	 * degree, so 45500000 becomes 45.5 degrees before Location.distanceBetween.
	 */
	public void orderByDistance(String order_field,boolean firstClose){
		if(SectionManager.instance.lastLocation != null){

		int location_field= this.getFieldIndex(order_field); //Check if field exists
	
		if(location_field>= 0){
		
				float[] distanceTo = new float[filter_size];
				
				for(int i=filter_size-1;i>=0;i--){
					GeoPoint operand_geopoint = this.getLocation(i,location_field);
					
					float[] results= new float[1];
					Location.distanceBetween(SectionManager.instance.lastLocation.getLatitude(),SectionManager.instance.lastLocation.getLongitude(), ((double)operand_geopoint.getLatitudeE6() /1000000), ((double)operand_geopoint.getLongitudeE6()/1000000), results);
					distanceTo[i] = results[0];
				}
				if(firstClose){//First close
								
					// Same exchange sort as orderAlphabetical, with distances as keys.
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(distanceTo[i] < distanceTo[j]){
								float max_distance= distanceTo[j];
								distanceTo[j] = distanceTo[i];
								distanceTo[i]= max_distance;
								
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
							}
						}
					}
				}else{//First far
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(distanceTo[i] > distanceTo[j]){
								float max_distance= distanceTo[j];
								distanceTo[j] = distanceTo[i];
								distanceTo[i]= max_distance;
								
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
							}
						}
					}
				}
			
			distanceTo= null;
			
		}
		}
	}
	
	/**
	 * Shuffles the first filter_size view entries. Each slot, from the end, takes a random source
	 * entry, probing forward with wraparound past entries already marked -1, so every entry is
	 * used exactly once.
	 */
	public void orderRandomly(){
		
		Random rand= new Random(); 
		short[] new_filter = new short[index_filter.length];
		for(int i=filter_size-1;i>=0;i--){
			
			int pos= rand.nextInt(filter_size);
			
			// skip entries already taken
			while( index_filter[pos] == -1 ){
				pos++;
				if(pos>=filter_size){
					pos=0;
				}
			}
			new_filter[i]= index_filter[pos];
			index_filter[pos]=-1;
			
		}
		// Only the first filter_size slots of the new array are filled.
		index_filter=new_filter;
		new_filter= null;
			
	}
	/**
	 * Collects, as keys, the distinct calendar days in every date and date-set field of the view;
	 * the values are always 0. Keys use Date.getYear (years since 1900) and a zero-based month, so
	 * March gives a month part of 2.
	 */
	public Hashtable<String,Integer> getDates(){
		Hashtable<String,Integer> dates = new Hashtable<String, Integer>();
		
		int size = filter_size;
		
		
		for (int i=0;i<size;i++){
			int item = index_filter[i];
		for (int field_index=nFields-1;field_index>=0;field_index--){
			
			switch(fields[field_index]){
			case FIELD_DATE:
				Date aux_date=this.getDate(i,field_index);
				String dateString = aux_date.getYear()+"-"+aux_date.getMonth()+"-"+aux_date.getDate();
				if(dates.get( dateString ) == null){
					dates.put(dateString, 0);
				}
				break;
			case FIELD_DATESET:
				Date auxDate;
				Date[] dateArray=this.getDateSet(i,field_index);
				for(int j = 0;j<dateArray.length;j++){
					auxDate = dateArray[j];
					dateString = auxDate.getYear()+"-"+auxDate.getMonth()+"-"+auxDate.getDate();
					System.out.println(dateString);
					if(dates.get(dateString) == null){
						dates.put(dateString, 0);
					}
				}
				break;
			}
		}
		}
		
		return dates;
	}
	/**
	 * One Date per view entry, in view order, so the list stays parallel to index_filter for
	 * orderChronologically.
	 */
	public ArrayList<Date> getDatesForOrder(int field_index){
		
		int size = filter_size;
		ArrayList<Date> dates = new ArrayList<Date>();
		for (int i=0;i<size;i++){
			
			switch(fields[field_index]){
			case FIELD_DATE:
				dates.add(this.getDate(i,field_index));
				break;
			case FIELD_DATESET:
				Date[] dateArray=this.getDateSet(i,field_index);
				// an empty set orders as the earliest date, so each item keeps its own date
				dates.add(dateArray.length>0 ? dateArray[0] : new Date(0));
				break;
			}
		}
		
		return dates;
	}
	/**
	 * A date-set cell is a 2-byte count followed by that many 4-byte unsigned second values, and
	 * an empty cell gives an empty array. A read error leaves the remaining slots null.
	 */
	public Date[] getDateSet(int item,int field_index){
		int pos= getPosition(index_filter[item],field_index);
		Date[] output;
		if(pos>=0){
		int size = Util.readShort(data, pos);
		pos+=2;
		output = new Date[size];
		try{
			DataInputStream dataI= new DataInputStream(	new ByteArrayInputStream( data ) );
			dataI.skip(pos);
			long time;
		for(int i=0;i<size;i++){
			time= dataI.readInt()& 0xFFFFFFFFL; time*=1000;
			output[i] = new Date(time);
		}	dataI.close();
		}catch(Exception e){
			
		}
		}else{
			output = new Date[0];
		}
		return output;
	}

	
	/**
	 * Returns the type code of the named field, or -1 if no field has that id.
	 */
	public byte getFieldType(String field_name){
		if(field_id != null){
			for (byte k=(byte) (nFields-1);k>=0;k--){
				if(field_id[k].equals(field_name)){return fields[k];}
			}
		}
		return -1;
	}
	/**
	 * Sorts the view in place by date, oldest first when AZ is true. It applies the same exchange
	 * sort as orderAlphabetical to the list from getDatesForOrder, swapping the list and the view
	 * together.
	 */
	private void orderChronologically(String order_field,boolean AZ) {
		int text_field= this.getFieldIndex(order_field);
		if(text_field>= 0){
			try {
				ArrayList<Date> dates = this.getDatesForOrder(text_field);
				if(AZ){
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(dates.get(i).before(dates.get(j))){
								Date aux= dates.get(j);
								dates.set(j, dates.get(i));
								dates.set(i,aux);
								
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
							}
						}
					}
				}
				else{
					for(int i=filter_size-1;i>0;i--){
						for(int j=i-1;j>=0;j--){
							if(dates.get(i).after(dates.get(j))){
								Date aux= dates.get(j);
								dates.set(j, dates.get(i));
								dates.set(i,aux);
								
								short filter_swap= index_filter[j];
								index_filter[j] = index_filter[i];
								index_filter[i]= filter_swap;
							}
						}
					}
				}
				dates.clear();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	

}
