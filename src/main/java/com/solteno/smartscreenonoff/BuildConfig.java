package com.solteno.smartscreenonoff;

// Written by hand (there is no Gradle build to generate it): release build, debug logging off.
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
