package nl.galtevan.speechcommander;

import java.util.Locale;

/**
 * String comparisons used by SpeechMatch's custom methods. Scores run from 0 (nothing alike) to 1
 * (equal, ignoring case); Levenshtein gives the plain edit distance.
 */
public class StringDistance {
	private static final double WINKLER_PREFIX_SCALE = 0.1d;
	private static final int WINKLER_PREFIX_MAX = 4;

	private StringDistance() {
		// cannot be instantiated.
	}

	/**
	 * Jaro-Winkler similarity of the two strings, ignoring case.
	 */
	public static double similarity(String first, String second) {
		String s = first.toLowerCase(Locale.US);
		String t = second.toLowerCase(Locale.US);
		if (s.length() == 0 || t.length() == 0) {
			return s.equals(t) ? 1d : 0d;
		}

		int window = Math.max(0, Math.max(s.length(), t.length()) / 2 - 1);
		boolean[] sMatched = new boolean[s.length()];
		boolean[] tMatched = new boolean[t.length()];
		int matches = 0;
		for (int i = 0; i < s.length(); i++) {
			int end = Math.min(t.length() - 1, i + window);
			for (int j = Math.max(0, i - window); j <= end; j++) {
				if (!tMatched[j] && s.charAt(i) == t.charAt(j)) {
					sMatched[i] = true;
					tMatched[j] = true;
					matches++;
					break;
				}
			}
		}
		if (matches == 0) {
			return 0d;
		}

		// Matched characters that stand in another order count as half a transposition each.
		int outOfOrder = 0;
		for (int i = 0, j = 0; i < s.length(); i++) {
			if (sMatched[i]) {
				while (!tMatched[j]) {
					j++;
				}
				if (s.charAt(i) != t.charAt(j)) {
					outOfOrder++;
				}
				j++;
			}
		}
		double m = matches;
		double jaro = (m / s.length() + m / t.length() + (m - outOfOrder / 2d) / m) / 3;

		int prefix = 0;
		while (prefix < Math.min(WINKLER_PREFIX_MAX, Math.min(s.length(), t.length()))
				&& s.charAt(prefix) == t.charAt(prefix)) {
			prefix++;
		}
		return jaro + prefix * WINKLER_PREFIX_SCALE * (1 - jaro);
	}

	/**
	 * Edit distance turned into a score, ignoring case: 1 minus the edits needed per character of
	 * the longer string.
	 */
	public static float getDistance(String first, String second) {
		int longest = Math.max(first.length(), second.length());
		if (longest == 0) {
			return 1f;
		}
		int edits = Levenshtein(first.toLowerCase(Locale.US), second.toLowerCase(Locale.US));
		return 1f - (float) edits / longest;
	}

	/**
	 * The number of single character insertions, deletions and substitutions that turn one string
	 * into the other.
	 */
	public static int Levenshtein(String first, String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				int substitution = previous[j - 1] + (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(substitution, Math.min(previous[j] + 1, current[j - 1] + 1));
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}
}
