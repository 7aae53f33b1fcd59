/*
 * Maps a difficulty level to one of five AISettings objects built once when the class loads, so
 * every call for the same level returns the same shared object.
 */
package com.evratix.quod.GameLogic;

/**
 * Provides ready-made AISettings for levels of difficulty.
 */
public class SettingsFactory {

	private static final AISettings basic, easy, medium, hard, extreme;

	static {
		basic = new AISettings(1);
		easy = new AISettings(true, 3, 4, 3);
		medium = new AISettings(true, 5, 12, 4);
		hard = new AISettings(false, 8, -1, 4);
		extreme = new AISettings(false, 12, -1, 4);
	}

	public static AISettings buildSettings(AIPlayer.SettingsType settingsType) {
		switch (settingsType) {
		case EASY:
			return SettingsFactory.easy;
		case MEDIUM:
			return SettingsFactory.medium;
		case HARD:
			return SettingsFactory.hard;
		case EXTREME:
			return SettingsFactory.extreme;
		// Any level without its own case falls back to the basic settings.
		default:
			return SettingsFactory.basic;
		}
	}
}
