/*
 * Gives Mod Menu a factory that opens LoadShiftScreen with the calling screen as parent.
 */
package de.garvitia.loadshift.client.ui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return LoadShiftScreen::new;
	}
}
