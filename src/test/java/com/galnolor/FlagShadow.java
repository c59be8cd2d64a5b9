/*
 * Robolectric shadow of Resources: its getString answers chosen resource entries by name with
 * fixed text and sends every other id to the real method. The base class answers nothing itself.
 * Each nested subclass overrides flags with its own entries and is named in a test class's @Config
 * shadows, so the app sees those flags as set only in that test class.
 */
package com.galnolor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.Collections;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test shadow of Resources.getString that turns resource flags on; the real call answers the rest. */
@Implements(Resources.class)
public class FlagShadow {
	@RealObject
	private Resources mReal;

	/**
	 * The base map is empty, so the plain shadow changes no string.
	 */
	protected Map<String, String> flags() {
		return Collections.emptyMap();
	}

	@Implementation
	protected String getString(int id) {
		// The lookup is by resource entry name, not by id, so the flag keys match the names in the
		// resources.
		String flag = flags().get(mReal.getResourceEntryName(id));
		// The direct reflector call reaches the real getString without coming back through this
		// shadow.
		return flag != null ? flag : reflector(ResourcesReflector.class, mReal).getString(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String getString(int id);
	}

	@Implements(Resources.class)
	public static class SimpleConfig extends FlagShadow {
		@Override
		protected Map<String, String> flags() {
			return Collections.singletonMap("simplified_subscription", "yes");
		}
	}

	@Implements(Resources.class)
	public static class InAppUrls extends FlagShadow {
		@Override
		protected Map<String, String> flags() {
			return Collections.singletonMap("handle_notification_urls_in_webview", "true");
		}
	}

	@Implements(Resources.class)
	public static class Tabs extends FlagShadow {
		@Override
		protected Map<String, String> flags() {
			// Tabs sets two flags at once, with Map.of giving an immutable map.
			return Map.of("notify_panel_tabs", "yes", "auto_register_appkey", "k1");
		}
	}

	@Implements(Resources.class)
	public static class AutoRegister extends FlagShadow {
		@Override
		protected Map<String, String> flags() {
			return Collections.singletonMap("auto_register_appkey", "k1");
		}
	}
}
