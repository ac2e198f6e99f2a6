package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

/**
 * A menu (type 2): its options, each an ElementBody, shown one below the other. A tap on an
 * option makes it the chosen one and runs select (command 2), which runs the option's command.
 */
public class MenuSection extends Section {
	public static byte[] menu_default_styles;
	public static final byte STYLE_COLOR_FONT = 0;
	public static final byte STYLE_COLOR_FONT_BOLD = 1;
	/** The chosen option, -1 for none. */
	public int opc = -1;
	ElementBody[] options;
	ElementBody list;

	public MenuSection() {
		sectionType = TYPE_MENU;
	}

	/** Field order: option count byte, then each option as an ElementBody. */
	@Override
	public void decode(DataInputStream dis) {
		try {
			options = new ElementBody[dis.readByte()];
			for (int i = 0; i < options.length; i++) {
				options[i] = new ElementBody(SectionManager.instance.activity);
				options[i].decode(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		list = new ElementBody(SectionManager.instance.activity);
		for (int i = 0; i < options.length; i++) {
			final int index = i;
			// The colours are shading indexes.
			options[i].setDefaultColorFont(menu_default_styles[STYLE_COLOR_FONT]);
			options[i].setDefaultColorFontBold(menu_default_styles[STYLE_COLOR_FONT_BOLD]);
			options[i].setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					opc = index;
					SectionManager.instance.doCommand(Command.COMMAND_SELECT, null);
				}
			});
		}
		addOptions(list);
		list.load(this, body_width);
		body_view.addView(list.view);
	}

	/** Puts the options into the list, one below the other. */
	void addOptions(ElementBody list) {
		for (int i = 0; i < options.length; i++) {
			list.addElement(options[i], false);
		}
	}

	@Override
	public void unloadView(RelativeLayout background) {
		list.unload(true);
		super.unloadView(background);
	}

	@Override
	public void select() {
		if (opc >= 0) {
			SectionManager.instance.doCommand(options[opc].action, options[opc].parameter);
		}
	}
}
