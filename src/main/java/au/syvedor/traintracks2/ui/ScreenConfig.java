/*
 * Screen metrics and scale factors read once from libGDX when the class loads. Gdx.app and
 * Gdx.graphics must exist before first access.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Gdx;

public class ScreenConfig {

	/**
	 * A non-zero stored value overrides the computed scale in getDeviceScale.
	 */
	public static final float deviceScale = Gdx.app.getPreferences("tt2_properties").getFloat("device_scale", 0.0f);
	public static final float screenWidth = Gdx.graphics.getWidth();
	public static final float screenHeight = Gdx.graphics.getHeight();
	public static final float density = Gdx.graphics.getDensity();

	public static final String[] trackCodes = {
		"hs2",
		"hs3",
		"hs4",
		"hs5",
		"hs6",
		"hs7",
		"hs9",
		"hs10",
		"hs11",
		"pl16",
		"pl13",
		"pl7",
		"pl8",
		"pl4",
		"pl3",
		"st1",
		"tt1",
		"tt2",
		"cp1",
		"cp2",
		"ww1",
		"cr1",
		"hs17",
		"sl1",
		"hs20",
		"hs21",
		"hs22",
		"hs23",
		"hs24",
		"hs25"
	};

	public static final int[] kindIds = {
		20,
		5,
		21,
		6,
		1,
		2
	};

	public static float getDeviceScale() {
		if (deviceScale != 0.0f) return deviceScale;

		// The rules are checked in order, so a density of exactly 2.0 gets 1.25, not 2.0, and a
		// small screen with density 1.9 to 2.0 gets 1.25, not 0.5.
		if (density >= 1.9f && density <= 2.0f) {
			return 1.25f;
		}
		else if (screenWidth <= 500) {
			return 0.5f;
		}
		else if (density >= 2.0f) {
			return 2.0f;
		}
		return 1;
	}

	public static float getUiScale() {
		if (density >= 1.9f) return 1;
		if (screenWidth <= 500) return 0.5f;
		if (screenWidth <= 800) return 0.65f;

		return 1;
	}

	public static float roundTo2(float f) {
		// This rounds half-up to two places for positive values by adding 0.005 and truncating.
		// For example, 1.236 becomes 1.24. Negative values truncate toward zero.
		return ((int) ((f + 0.005f) * 100)) / (float) 100;
	}
}
