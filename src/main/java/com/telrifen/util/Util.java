/*
 * Checks whether a url holds one of the audio or video extensions.
 */
package com.telrifen.util;

/**
 * Tells media urls apart by their extension, with the lists that ResultActivity.loadUrl uses.
 */
public class Util {
	private static final String[] AUDIO = { ".mp3" };
	private static final String[] VIDEO = { ".mp4", ".3gp", ".avi", ".wav", ".wma", ".rmvb",
			".swf", ".sdp" };

	public static boolean isAudio(String url) {
		return contains(url, AUDIO);
	}

	public static boolean isVideoUrl(String url) {
		return contains(url, VIDEO);
	}

	private static boolean contains(String url, String[] extensions) {
		if (url == null) {
			return false;
		}
		for (String ext : extensions) {
			// The match is a substring test anywhere in the url, so ".../a.mp3?x=1" counts as
			// audio.
			if (url.contains(ext)) {
				return true;
			}
		}
		return false;
	}
}
