package com.alvetra.android.caponate;

/**
 * A command code (Command.COMMAND_*) and its parameter, as a map place carries them.
 */
public class Action {
	public byte action;
	public String parameter;
}
