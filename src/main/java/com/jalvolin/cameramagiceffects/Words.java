/*
 * Looks up interface text by key in the device's language, limited to English, French and Spanish,
 * with English for any other language. The static text map holds key to a map of language code to
 * text. get calls make first on every lookup, so the whole table is rebuilt, with equal values,
 * before each read.
 */
package com.jalvolin.cameramagiceffects;

import java.util.HashMap;
import java.util.Locale;

public class Words {
	
	private static HashMap<String, HashMap<String,String>> text = new 
			HashMap<String, HashMap<String,String>>();
	
	Words(){
		
	}
	
	public static String get(String index) {
		make();
		// getLanguage gives a code such as "fr"; a device set to "de" falls through to "en".
		String language = Locale.getDefault().getLanguage();
		if (!language.equals("en") && !language.equals("fr") && !language.equals("es"))
			language = "en";		
		// index must be one of the keys put by make, matched exactly and case-sensitively, and one
		// key is the full English sentence "The photo could not be saved".
		return text.get(index).get(language);
	}
	
	/**
	 * Each call puts a fresh inner map for every key, replacing the one before. A new string needs
	 * its key added here with all three of "en", "fr" and "es", because get can ask for any of
	 * them.
	 */
	public static void make() {
		text.put("about", new HashMap<String,String>());
		text.get("about").put("en", "About");
		text.get("about").put("fr", "À propos de");
		text.get("about").put("es", "Acerca de");
		
		text.put("cancel", new HashMap<String,String>());
		text.get("cancel").put("en", "Cancel");
		text.get("cancel").put("fr", "Annuler");
		text.get("cancel").put("es", "Cancelar");
		
		text.put("share", new HashMap<String,String>());
		text.get("share").put("en", "Share");
		text.get("share").put("fr", "Partager");
		text.get("share").put("es", "Compartir");
		
		text.put("areyousuredelete", new HashMap<String,String>());
		text.get("areyousuredelete").put("en", "Are you sure you want to delete");
		text.get("areyousuredelete").put("fr", "Etes-vous sûr de vouloir supprimer");
		text.get("areyousuredelete").put("es", "Estás seguro que quieres eliminar");				
		
		text.put("imagesaved", new HashMap<String,String>());
		text.get("imagesaved").put("en", "The image has been saved");
		text.get("imagesaved").put("fr", "L'image a été enregistrée");
		text.get("imagesaved").put("es", "La imagen ha sido guardada");
		
		text.put("imagesavedin", new HashMap<String,String>());
		// "imagesavedin" holds the same three texts as "imagesaved", so either key shows the same
		// message.
		text.get("imagesavedin").put("en", "The image has been saved");
		text.get("imagesavedin").put("fr", "L'image a été enregistrée");
		text.get("imagesavedin").put("es", "La imagen ha sido guardada");
		
		text.put("filewasdeleted", new HashMap<String,String>());
		text.get("filewasdeleted").put("en", "The file was deleted");
		text.get("filewasdeleted").put("fr", "Le fichier a été supprimé");
		text.get("filewasdeleted").put("es", "El archivo ha sido eliminado");
		
		text.put("filecouldnotdeleted", new HashMap<String,String>());
		text.get("filecouldnotdeleted").put("en", "The file could not be deleted");
		text.get("filecouldnotdeleted").put("fr", "Le fichier n'a pas pu être supprimé");
		text.get("filecouldnotdeleted").put("es", "El archivo no pudo ser eliminado");
		
		// This key is the English sentence itself rather than a short lowercase word, so callers
		// must pass that exact sentence.
		text.put("The photo could not be saved", new HashMap<String,String>());
		text.get("The photo could not be saved").put("en", "The photo could not be saved");
		text.get("The photo could not be saved").put("fr", "La photo n'a pas pu être enregistrée");
		text.get("The photo could not be saved").put("es", "La foto no pudo ser guardada");
		
		text.put("saveandshare", new HashMap<String,String>());
		// The question text ends in a "?" in each language, so callers show it as a prompt that
		// asks whether to save and share.
		text.get("saveandshare").put("en", "The new image should be saved to share it. Do you want to save and share it?");
		text.get("saveandshare").put("fr", "La nouvelle image doit être enregistré pour la partager. Voulez-vous la sauvegarder et la partager?");
		text.get("saveandshare").put("es", "La imagen nueva debe ser grabada para compartila. Desea grabarla y compartirla?");		
				
	}
	
	
	
}
