/*
 * Computes a text value for one item of a resource collection; its only operator is the distance
 * from the device's last known location to a location field of that item. decode reads the
 * operator byte after the ElementText fields, copy duplicates the text and field settings, and
 * calculate writes the result into txt.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementCalculation extends ElementText{
	
	/**
	 * The only operator calculate handles; any other value leaves txt unchanged.
	 */
	public static final byte OP_DISTANCE_TO = 0;
	
	byte operator;
	
	public ElementCalculation(Activity activity) {
		super(activity);
		type = TYPE_CALCULATION;
		// Empty until a location gives a result.
		txt = "";
	}
	
	public ElementCalculation copy(){
		ElementCalculation newelement = new ElementCalculation(activity);
		newelement.copyFrom(this);

		newelement.field_index = field_index;
		newelement.field_id = field_id;
		newelement.resource_name = resource_name;
		newelement.resource_file = resource_file;
		
		newelement.f = f;
		newelement.font_color = font_color;
		newelement.font_bold_color = font_bold_color;
		
		newelement.operator = this.operator;
		
		return newelement;
	}
	
	public void decode(DataInputStream dis) throws Exception{
		super.decode(dis);
		this.operator = dis.readByte();
	}
	
	/**
	 * Sets the text to the result of the operator applied to the given item of the collection.
	 */
	public void calculate(ResourceCollection collection, int item){
		
		switch (this.operator){
			
			case OP_DISTANCE_TO:{
				// An index below 0 or equal to 255 counts as unresolved; it is then looked up by
				// field_id and kept in field_index for later items.
				if (this.field_index < 0 || this.field_index == 255){
					if (this.field_id != null && this.field_id.length() > 0){
						this.field_index = collection.getFieldIndex(this.field_id);
					}
				}
			
				// Without a last location nothing is computed and txt keeps its previous value,
				// empty at first.
				if (this.field_index >= 0 && this.field_index < 255 && SectionManager.instance.lastLocation != null){
					GeoPoint operand_geopoint = collection.getLocation(item, this.field_index);
					
					
				    float [] results = new float[1];//meters
			    	
			    	// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees; results[0]
			    	// receives the distance in meters.
			    	Location.distanceBetween(
			    			SectionManager.instance.lastLocation.getLatitude(), SectionManager.instance.lastLocation.getLongitude(),
			    			operand_geopoint.getLatitudeE6() / 1E6, operand_geopoint.getLongitudeE6() / 1E6,
			    			results);
			    	
			    	if (results != null){
		    			// Under 1000 m the value stays in meters, otherwise it is converted: 1534
		    			// m becomes 1.534 before Util.round and gets the km suffix.
		    			if (results[0] < 1000) this.txt = Util.round(results[0], 2, 4) + " m";
			    		else this.txt = Util.round(results[0]/1000, 2, 4) + " km";
			    	}
				}	
				break;
			}
		}
	}
	
}
