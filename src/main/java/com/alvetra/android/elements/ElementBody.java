/*
 * Holds an ordered list of child elements inside a scrolling relative layout. decode reads the
 * children from a binary stream, setContent fills them from one row of a collection, load sizes
 * and stacks their views top to bottom, and refresh sums their heights. decode must run before
 * load, since load walks the list that decode fills. load calls init, which wires click and touch
 * handling only when an action is set. Clicks and touches this body does not act on are passed up
 * to its container.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementBody extends Element{
	
	/**
	 * Sent as the message code to the handler when the body is clicked.
	 */
	public short			body_id;
	/**
	 * Children in display order; load gives the view of element i the id i+1 and places it below
	 * id i.
	 */
	public Vector<Element> 	elements = new Vector<Element>();
	/**
	 * content_height is the sum of child view heights from the last refresh, and refreshAlignment
	 * uses it as the layout height.
	 */
	public short			content_height, content_width;
	public Section			sectionContainer;
	/**
	 * Sole child of the ScrollView; every child element view is added here, not to the ScrollView
	 * itself.
	 */
	ShadingRelativeLayout		layout;
	/**
	 * Colors given by load to text and calculation children whose own color is negative.
	 */
	int						default_color_font, default_color_font_bold;

	
	/**
	 * per_w 100 makes the body take the full container width, and shading -1 means no shading
	 * until decode or copyFrom sets one.
	 */
	public ElementBody(Activity activity){
		super(activity);
		type        = TYPE_BODY;
		per_w		= 100;
		shading		= -1;
		view = new ScrollView(activity) {
			 @Override
			 public boolean onTouchEvent(MotionEvent ev) {
		        return super.onTouchEvent(ev);
			 }
		};
		view.setClickable(false);
		layout = new ShadingRelativeLayout(activity);
		((ScrollView)view).addView(layout);
		
		allowChildren = true;
	}
	
	/**
	 * Reads the base fields, then one count byte and that many type-tagged children. readByte is
	 * signed, so a count byte of 128 or more reads as negative and the loop reads no children. An
	 * unknown tag adds nothing and reads no further bytes for it.
	 */
	public void decode(DataInputStream dis)throws Exception{

		super.decode(dis);
		
		int nElements = dis.readByte();
		if (nElements == 0)
			return;
		for (int i=0; i<nElements; i++){
			int element_type = dis.readByte();
			switch (element_type){
			
				case TYPE_IMAGE:
					ElementImage ei = new ElementImage(activity);
					ei.decode(dis);
					ei.container = this;
					elements.addElement(ei);
					break;
				case TYPE_TEXT:
					ElementText et = new ElementText(activity);
					et.decode(dis);
					et.container = this;
					elements.addElement(et);
					break;
				case TYPE_HR:
					// A horizontal rule is an empty ElementText built from one extra byte read
					// from the stream; unlike image and text, it gets no container here.
					elements.addElement(new ElementText("", null, 0, 100, 0, 0, dis.readByte(), 0, 0, App.app));					
					break;
				case TYPE_TEXTFIELD:
					TextField eTF = new TextField(activity);
					eTF.decode(dis);
					// Text fields, lines and tables are added without setting their container.
					elements.add(eTF);
					break;
				case TYPE_LINE:
					ElementLine eLine = new ElementLine(activity);
					eLine.decode(dis);
					elements.addElement(eLine);
					break;
				case TYPE_TABLE:
					ElementTable table = new ElementTable(SectionManager.instance.activity);
					table.decode(dis);
					elements.addElement(table);
					break;
				case TYPE_ROW:
					ElementRow row = new ElementRow(SectionManager.instance.activity);
					// Rows and switches get their container before decode, while images, text and
					// calculations get it after.
					row.container = this;
					row.decode(dis);
					elements.addElement(row);
					break;
				case TYPE_CALCULATION:
					// GPS is started whenever a calculation child is decoded.
					SectionManager.instance.startGPS();
					ElementCalculation calculation = new ElementCalculation(SectionManager.instance.activity);
					calculation.decode(dis);
					calculation.container = this;
					elements.addElement(calculation);	
					break;
				case TYPE_SWITCH:
					ElementSwitch sw = new ElementSwitch(SectionManager.instance.activity);
					sw.container = this;
					sw.decode(dis);
					elements.addElement(sw);
					break;
			}
		}
	}
	
	/**
	 * When addView is set and the element has a view, the new view takes the last child's id plus
	 * one and is placed below that child; e.g. with last child id 3 the new view gets id 4 and
	 * BELOW 3. With no children, id 0 is used as the anchor.
	 */
	public void addElement(Element e, boolean addView){
		if (e == null)
			return;
		if (addView && e.view != null){
			int childs = layout.getChildCount();
			int id=0;
			if (childs> 0)
				id = layout.getChildAt(childs-1).getId();
			RelativeLayout.LayoutParams lp = 
					new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			e.view.setId(id+1);
			lp.addRule(RelativeLayout.BELOW, id);
			layout.addView(e.view, lp);
		}
		e.container = this;
		elements.addElement(e);
	}
	
	/**
	 * Clears both the element list and the views, so the two stay in step.
	 */
	public void removeAllElements(){
		elements.removeAllElements();
		layout.removeAllViews();
	}
	
	/**
	 * Binds each child to row item of the collection. An exception in any child stops the loop, so
	 * later children keep their old content.
	 */
	public void setContent(ResourceCollection collection, int item){
		byte field;
		int nElements = elements.size();
		for (int i=0; i<nElements; i++){
			try{
				Element e = elements.elementAt(i);
				switch (e.type){
					case TYPE_IMAGE:
						e.item_index = item;
						field = ((ElementImage)e).field_index;
						String field_id = ((ElementImage)e).field_id;
						
						// resolve the field index from its id when no index is set
						if ((field < 0 || field == 255) && field_id != null && field_id.length() >0) {
							// The resolved index is stored back on the element, so later calls
							// skip the lookup by id.
							field = collection.getFieldIndex(field_id);
							((ElementImage)e).field_index = field;
						}
						if (field >= 0 && field < 255){
							// An image that already has a resource and no field id is not
							// reloaded; the field only decides whether it becomes invisible when
							// its text is empty.
							if (((ElementImage)e).resource != null && (field_id == null || field_id.length() == 0)){
								String etxt = collection.getText(item, field);
								if (etxt == null || etxt.length() == 0)
									e.invisible = true;
								break;
							}
							// A failed lookup leaves the image with no resource instead of ending
							// the loop.
							try{
								((ElementImage)e).resource = 
									(ResourceImage)collection.getResource(item, field, ResourceCollection.FIELD_IMAGE);
							}catch (Exception ex){
								ex.printStackTrace();
								((ElementImage)e).resource = null;
							}
						}
						break;
					case TYPE_TEXT:
						
						e.item_index = item;
						field = ((ElementText)e).field_index;
						field_id = ((ElementText)e).field_id;
						
						if ((field < 0 || field == 255) && field_id != null && field_id.length() >0) {
							field = collection.getFieldIndex(field_id);
							((ElementText)e).field_index = field;
						}
						
						
						if (field >= 0 && field < 255){
							// A text with a resource name keeps it; the field only decides
							// visibility.
							if (((ElementText)e).resource_name != null){
								String etxt = collection.getText(item, field);
								if (etxt == null || etxt.length() == 0)
									e.invisible = true;
								break;
							}
							else if (collection.getFieldType(field) == ResourceCollection.FIELD_REMOTE){
								((ElementText)e).resource = 
									(ResourceText)collection.getResource(item, field, ResourceCollection.FIELD_TEXT);															 
							}else{
								// Plain fields are read straight from the cursor; a null column
								// hides the element, otherwise its text comes from getText.
								collection.cursor.moveToPosition(item);
								if (collection.cursor.getString(field)== null)
									e.invisible = true;
								else
									((ElementText)e).txt = collection.getText(item, field);
							}
						}
						break;
					case TYPE_ROW:
						e.item_index = item;
						((ElementRow)e).setContent(collection, item);
						break;
					case TYPE_TABLE:
						e.item_index = item;
						((ElementTable)e).setContent(collection, item);
						break;
					case TYPE_CALCULATION:
						e.item_index = item;
						((ElementCalculation)e).calculate(collection, item);
						break;
					case TYPE_SWITCH:
						// The switch's selected id is read from the field named capoID of this row
						// and marked as saved.
						e.item_index = item;
						((ElementSwitch)e).selectedItemId = collection.getNumber(item, collection.getFieldIndex("capoID"));
						((ElementSwitch)e).idSaved = true;
						break;	
				}
			}catch (Exception ex){
				ex.printStackTrace();
				break;
			}
		}
	}
		
	/**
	 * The body width is its percentage of the container width; e.g. per_w 50 in a 720 container
	 * gives 360.
	 */
	public void init(int width_container){
		width = width_container * getPerW() / 100;
		view.setMinimumWidth(width);
		
		// Only bodies whose action is 0 or more get click and touch listeners; a set handler
		// receives message 0 instead of the command running.
		if (action >= 0){
			layout.setClickable(true);
			layout.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					
					if (handler != null){
						handler.sendEmptyMessage(0);
					}
					else
						SectionManager.instance.doCommand(action, parameter);
				}
			});
			layout.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent ev) {
					System.out.println("TOUCH BODY");
					switch (ev.getAction()){
						case MotionEvent.ACTION_DOWN:
							
							Element.resetFocus();
							setFocus(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
							setFocus(false);
							break;
					}
					view.invalidate();
					// Returning false lets the click listener still fire after the focus change.
					return false;
				}
			});
		}
		
		// Only the low 12 bits of shading select an entry; shading -1 gives 4095, which applies
		// only if the shadings array has more than 4095 entries.
		int shad = shading & 0xFFF;
		if (shad >= 0 && shad < SectionManager.instance.shadings.length)
			layout.setShading(SectionManager.instance.shadings[shad]);
	}
	
	/**
	 * Stores the section, calls init, then sizes, loads and stacks each child. An empty body gets
	 * a placeholder view 3 pixels high and as wide as the body.
	 */
	public void load(Section container, int width_container ){
		
		sectionContainer = container;
		int nElements = elements.size();
		RelativeLayout.LayoutParams lp;
		int i;
	
		init(width_container);
		
		
		try{
			if (nElements == 0){
				View v = new View(SectionManager.instance.activity);
				v.setMinimumWidth(width);
				v.setMinimumHeight(3);
				layout.addView(v, width, 3);
				return;
			}
			
			for (i=0; i<nElements; i++){
			
			
				Element e = elements.elementAt(i);
				
				// Child width is its percentage of the body width. View i goes below id i, which
				// is the previous child's id since ids are i+1; the first child goes below id 0.
				lp = new RelativeLayout.LayoutParams (width*e.getPerW()/100, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, i);
				
				switch (e.halign_parent){
				case CENTER:
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
				case RIGHT:
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				default:
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// Left-aligned children with per_x set are indented by that percentage of the
					// container width, not of the body width.
					if (e.per_x > 0){
						lp.setMargins((e.per_x*width_container/100), 0,0,0);
					}
					break;
				}
				
				
				
				if (e.view != null)
					e.view.setLayoutParams(lp);
			
				switch (e.type){
					case TYPE_IMAGE:
						ElementImage ei = (ElementImage) e;
						ei.load(width);
						ei.refresh();
						// Images take their height from the loaded image instead of wrapping their
						// content.
						lp.height = ei.height;
						break;
					case TYPE_TEXT:
						ElementText et = (ElementText)e;
						
						// A resource name in braces, e.g. {key}, is replaced by the section's
						// parameter named key.
						if (et.resource_name != null && et.resource_name.startsWith("{")){
							et.resource_file = container.getParam(et.resource_name.substring(1,et.resource_name.length()-1));
						}
						
						if (et.font_color < 0)
							et.font_color = default_color_font;							
						if (et.font_bold_color < 0)
							et.font_bold_color = default_color_font_bold;							
						et.load(width);
						break;
						
					case TYPE_TEXTFIELD:
						TextField tf = (TextField) e;
						tf.load(width);
						break;
					case TYPE_LINE:
						ElementLine el = (ElementLine) e;
						el.load(width);
						el.setColor(Section.default_style_font_color);
						break;
					case TYPE_BODY:
						ElementBody ebody = (ElementBody)e;
						ebody.load(container,width);
						break;
					case TYPE_TABLE:
						ElementTable etab = (ElementTable)e;
						etab.load(container,width);
						break;
					case TYPE_ROW:
						ElementRow erow = (ElementRow)e;
						erow.load(container,width);
						break;
					case TYPE_CALCULATION:
						ElementCalculation ec = (ElementCalculation)e;
						if (ec.font_color < 0)
							ec.font_color = default_color_font;	
						ec.load(width);
						break;
					case TYPE_SWITCH:
						ElementSwitch eswitch = (ElementSwitch)e;
						eswitch.load( container,width);
						break;
				}
			
				// Adding a view that already has a parent throws, so the view is detached from
				// that parent and added again.
				if (e.view != null){
					e.view.setId(i+1);
					try{
							layout.addView(e.view, lp);
												
					}catch (Exception e1){
						((ViewGroup)e.view.getParent()).removeView(e.view);
						layout.addView(e.view, lp);
					}
				}
			}
			

		}catch (Exception exc){
			// Any other failure stops loading the remaining children and is only logged.
			exc.printStackTrace();
		}

	}
	
	/**
	 * Tries the handler with body_id first, then the command when action is 1 to 254 with a
	 * parameter, or is the back command, and otherwise forwards the click to the container.
	 */
	public void click(){
		
		resetFocus();
		
		if (handler != null){
			System.out.println("handler BODY  " + body_id);
			handler.sendEmptyMessage(body_id);
		}
		else if ((action > 0 && action < 255 && parameter != null) || action == Command.COMMAND_BACK){
			// In a data view with nothing selected, this body's item index becomes the selection
			// before the command runs.
			if (SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW){
				DataViewSection dvs = (DataViewSection)SectionManager.instance.section;
				if (dvs.selected_item == -1)
					dvs.selected_item = (short)item_index;
			}
			SectionManager.instance.doCommand(action, parameter);
		}
		else if (container != null)
			container.click();
	}
			
	/**
	 * Bodies with an action of 1 to 254 show focus shading only when shading_focus is set; all
	 * other bodies pass the touch up.
	 */
	public void touch(){
		if (action > 0 && action < 255){
			if (shading_focus >= 0){
				resetFocus();
				setFocus(true);
				layout.setShading(SectionManager.instance.shadings[shading_focus]);
			}
		}
		else if (container != null)
			container.touch();
	}
	
	public void untouch(){
		if (action > 0 && action < 255){
			setFocus(false);
			// Restores the normal shading, or none when shading is outside the shadings array.
			layout.setShading(shading >= 0 && shading < SectionManager.instance.shadings.length ? SectionManager.instance.shadings[shading] : null);
		}
		else if (container != null)
			container.untouch();
	}
	
	/**
	 * Refreshes every child and recomputes content_height from their current view heights.
	 */
	public void refresh(){
				
		int nElements = elements.size();
		content_height = 0;
		for (int i=0; i<nElements; i++){
			Element e = elements.elementAt(i);
			e.refresh();
			if (e.view != null){
				content_height += e.view.getHeight();
			}
		}				
	}
	
	/**
	 * When content is shorter than h_parent, the top margin is valign_parent times half the free
	 * space; e.g. h_parent 400, content 300 and valign_parent 1 give a margin of 50.
	 */
	public void refreshAlignment(int h_parent){
		((ScrollView)view).removeAllViews();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.height = content_height;
		if (lp.height < h_parent){
			int top = valign_parent * (h_parent - lp.height) / 2;
			lp.setMargins(0,top,0,0);
		}
		((ScrollView)view).addView(layout, lp);
	}
	
	/**
	 * Replaces each {reference} token with the text of the text field that has that reference, in
	 * element order.
	 */
	public String replaceParameters(String sentence){
		int nElements = elements.size();
		for (int i=0; i<nElements; i++){
			Element e = elements.elementAt(i);			
			switch (e.type){
				case TYPE_TEXTFIELD:					
					sentence = Util.replace(sentence, "{"+((TextField)e).reference+"}", ((TextField)e).getText());		
					break;
			}
		}
		return sentence;
	}
	
	/**
	 * Builds reference=value& pairs from the text fields with URL-encoded values; the result ends
	 * with & when not empty and is empty when there are no text fields.
	 */
	public String getAsPayload(){
		String payload = "";
		int nElements = elements.size();
		for (int i=0; i<nElements; i++){
			Element e = elements.elementAt(i);			
			switch (e.type){
				case TYPE_TEXTFIELD:
					 payload +=((TextField)e).reference+"="+
							 	Util.urlencode(((TextField)e).getText())+"&";					
					break;
			}
		}
		return payload;
	}
	
	public int size(){
		return elements==null? 0 : elements.size();
	}
	
	public void unload(){
		unload(false);
	}
	
	/**
	 * Views are removed from the layout in every case; the element list is cleared only when
	 * keep_elements is false, so a later load can reuse kept elements.
	 */
	public void unload(boolean keep_elements){
		int nElements = elements.size();
		for (int i=0; i<nElements; i++){
			Element e = elements.elementAt(i);					
			layout.removeView(e.view);			
			e.unload(keep_elements);
		}
		if (!keep_elements)
			elements.removeAllElements();
	}
	
	public void setDefaultColorFont(int color){
		default_color_font = color;
	}
	
	public void setDefaultColorFontBold(int color){
		default_color_font_bold = color;
	}
	
	/**
	 * Children are copied one by one and given the new body as container; the new layout starts
	 * empty, so load must run to show them.
	 */
	public ElementBody copy(){
		
		ElementBody newbody = new ElementBody(activity);
		newbody.copyFrom(this);

		int nElements = elements.size();
		for (int i=0; i<nElements; i++){
			Element e = elements.elementAt(i).copy();
			newbody.elements.addElement(e);
			e.container = newbody;
		}
		
		return newbody;
	}

	/**
	 * True when any image child has an online resource, or any text child's resource name maps to
	 * an online resource.
	 */
	public boolean hasOnlineResources(){
		int es = elements.size();
		for (int i=es-1; i>=0; i--){
			Element e = elements.elementAt(i);			
			switch (e.type){
				case TYPE_IMAGE:
					if (((ElementImage)e).resource != null && ((ElementImage)e).resource.isOnline)
						return true;															
					break;
				case TYPE_TEXT:
					Resource res = (ResourceText)SectionManager.instance.getResourceByFileName(((ElementText)e).resource_name);
					if (res != null && res.isOnline)
						return true;
					break;
			}
		}
		return false;
	}
	
	/**
	 * Passes the parameter on to each child in list order.
	 */
	public void set(String parameter){
		for (int i=0; i<elements.size(); i++){
			elements.get(i).set(parameter);
		}
	}
	
	
}
