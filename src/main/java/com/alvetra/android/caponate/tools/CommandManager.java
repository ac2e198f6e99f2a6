package com.alvetra.android.caponate.tools;

import android.view.Menu;

import com.alvetra.android.caponate.Command;

/**
 * The app's command labels and the shown section's commands, offered in the options menu.
 */
public class CommandManager {
	public String[] identifiers;
	public String[] labels;
	public byte shading, font_color, overload_cancel, shading_selected;
	public String overload;

	public CommandManager(int n) {
		identifiers = new String[n];
		labels = new String[n];
	}

	public void removeCommands() {
	}

	public void addCommand(Command c) {
	}

	public boolean prepareMenu(Menu menu) {
		return false;
	}
}
