/*
 * Finds plugins once through ServiceLoader and groups them by the integer type each plugin
 * reports, so callers can fetch every plugin of one type. The first getInstance call builds the
 * single instance and fills the map. Later calls reuse that instance, so plugins added after that
 * first call are not seen.
 */
package com.bririlin.appstudio.plugin;

import android.util.Log;

import com.bririlin.selvevio.common.plugins.abstracts.AppStudioPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ServiceLoader;

public class PlugInManager {

	private static PlugInManager mInstance = null;

	/**
	 * Maps a plugin type to every plugin that reported it, in the order ServiceLoader returned
	 * them.
	 */
	HashMap<Integer, ArrayList<AppStudioPlugin>> pluginContainer;

	private PlugInManager() {
		registerPlugins();
	}

	public static PlugInManager getInstance() {
		if (mInstance == null) {
			mInstance = new PlugInManager();
		}
		return mInstance;
	}

	private void registerPlugins() {

		Log.d("Plugins", "Registering plugins..");
		pluginContainer = new HashMap<Integer, ArrayList<AppStudioPlugin>>();

		ServiceLoader<AppStudioPlugin> loader = ServiceLoader.load(AppStudioPlugin.class);
		for (AppStudioPlugin plugin : loader) {

			int pluginType = plugin.getPluginType();
			// A type seen for the first time gets a fresh list. For a known type, the put below
			// stores the same list again.
			ArrayList<AppStudioPlugin> container = pluginContainer.get(pluginType);
			if (container == null) {
				container = new ArrayList<AppStudioPlugin>();
			}
			container.add(plugin);
			pluginContainer.put(pluginType, container);

			Log.d("Plugins", "Plugin found - " + plugin.getClass().getName());

		}

	}

	/**
	 * Returns null, not an empty list, when no plugin reported this type. For example,
	 * getPluginArray(1) with no type-1 plugins gives null.
	 */
	public ArrayList<AppStudioPlugin> getPluginArray(int type) {
		if (pluginContainer != null) {
			return pluginContainer.get(type);
		}
		return null;
	}

}
