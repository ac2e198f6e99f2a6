package com.alvetra.android.caponate;

import android.view.MenuItem;

public class Command {
	
	// Les commandes peuvent exécuter n'importe quelle commande
	// Voici la liste des commandes Caponate
	
	public static final int COMMAND_NOOP = 0;		// Ne fait rien
	public static final int COMMAND_SECTION = 1;	// Ouvre une section
	public static final int COMMAND_SELECT = 2;		// Choix dans une liste
	public static final int COMMAND_BACK = 3;		// Retour arrière
	public static final int COMMAND_CALL = 4;		// Appelle un numéro
	public static final int COMMAND_END = 5;		// Fin de l'application
	public static final int COMMAND_BROWSER = 6;	// Lance le browser Html
	public static final int COMMAND_SUBMIT = 7;		// Envoye le formulaire d'après le paramètre
	public static final int COMMAND_ZOOM = 8;		// Demande au canvas de zoomer ou dezoomer
	public static final int COMMAND_SETLANG = 9;	// Change le language et force un refresh
	public static final int COMMAND_SMS = 10;
	public static final int COMMAND_UPDATE = 11;
	public static final int COMMAND_MYLOCATION = 12;
	public static final int COMMAND_VIEW = 13;	// permet de forcer le vue entre plant et satellite
	public static final int COMMAND_ROUTE = 14;	// Creation d'itinéaire
	public static final int COMMAND_SHARE = 15;	// Partager
	public static final int COMMAND_POPUP = 16;	// helper
	public static final int COMMAND_ITEM = 17;	// Afficher un item de liste d'itemes
	public static final int COMMAND_SET = 18;
	public static final int COMMAND_FILTER = 19;
	
	/**
	 * Indexed by command code, so the COMMAND_ values must stay contiguous from 0. A new command
	 * needs an entry at its own index here, or the lookup runs past the array.
	 */
	public final static boolean has_parameter[] = { false, true, false, false, true, false, true, true, false, true, true, false, false, true, false, true, true, true, true, true };
												 // 0      1     2      3      4     5      6     7     8      9     10    11     12     13    14     15    16    17    18    19
	public MenuItem 	menuItem;
	/**
	 * Bytes hold -128..127.
	 */
	public byte		label;
	public byte		action;
	byte 		position;
	public String		parameter;
}
