package com.alvetra.android.caponate.tools;

import android.view.Menu;
import android.view.MenuItem;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.util.Vector;

/**
 * The app's command labels and the shown section's commands, offered in the options menu.
 */
public class CommandManager {
	public String[] identifiers;
	public String[] labels;
	public byte shading, font_color, overload_cancel, shading_selected;
	public String overload;
	Vector<Command> commands = new Vector<Command>();

	public CommandManager(int n) {
		identifiers = new String[n];
		labels = new String[n];
	}

	public void removeCommands() {
		commands.removeAllElements();
	}

	/**
	 * setSection adds the commands last to first, so each one goes in front to keep the section's
	 * order.
	 */
	public void addCommand(Command c) {
		commands.insertElementAt(c, 0);
	}

	/**
	 * One item a command, titled by its label; choosing it runs the command with {tel} and {url}
	 * taken from the shown section's params. Returns whether there is any item.
	 */
	public boolean prepareMenu(Menu menu) {
		menu.clear();
		for (int i = 0; i < commands.size(); i++) {
			final Command c = commands.elementAt(i);
			c.menuItem = menu.add(Menu.NONE, i, i, labels[c.label]);
			c.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					String parameter = c.parameter;
					Section s = SectionManager.instance.section;
					if (parameter != null) {
						parameter = Util.replace(parameter, "{tel}", s.getParam("tel"));
						parameter = Util.replace(parameter, "{url}", s.getParam("url"));
					}
					SectionManager.instance.doCommand(c.action, parameter);
					return true;
				}
			});
		}
		return commands.size() > 0;
	}
}
