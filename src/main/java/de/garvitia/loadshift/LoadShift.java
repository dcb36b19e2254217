/*
 * Fabric mod entry point that only logs one line when the loader initializes the mod.
 */
package de.garvitia.loadshift;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point.
 */
public class LoadShift implements ModInitializer {

    public static final String MOD_ID = "loadshift";
    /**
     * Shared logger named after the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("LoadShift initialized");
    }
}
