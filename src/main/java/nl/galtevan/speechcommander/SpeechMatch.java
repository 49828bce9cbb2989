/*
 * Scores how closely recognized speech matches expected text and keeps the best-scoring target.
 * Each constructor runs the private score method over one or more targets; a list of recognized
 * alternatives is averaged into one score. The constructor records the highest score with its
 * value, its index and the method used. createFromSparseStringArray repeats this for each array
 * and also keeps the winner's map key. Flags trim either string, or short-cut to a full match,
 * before the chosen measure runs.
 */
package nl.galtevan.speechcommander;

import android.util.Log;
import android.util.SparseArray;

import com.wcohen.ss.JaroWinkler;
import com.wcohen.ss.Level2JaroWinkler;
import com.wcohen.ss.Level2Levenstein;
import com.wcohen.ss.Levenstein;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechMatch {
	private static JaroWinkler jaroWinkler = new JaroWinkler();
	private static Levenstein levenstein = new Levenstein();
	private static Level2Levenstein level2Levenstein = new Level2Levenstein();
	private static Level2JaroWinkler level2JaroWinkler = new Level2JaroWinkler();
	/**
	 * Edit distance past which the Levenshtein measures score 0; it also scales the other results.
	 * For example, a custom distance of 5 gives (20 - 5) / 20 = 0.75.
	 */
	private static Integer levenshteinThreshold = 20;

	// string matching methods
    static final int METHOD_JAROWINKLER = 0;
    static final int METHOD_JAROWINKLERL2 = 1;
    static final int METHOD_JAROWINKLERCUSTOM = 2;
    static final int METHOD_JAROWINKLERCUSTOM2 = 3;
    static final int METHOD_LEVENSHTEIN = 10;
    static final int METHOD_LEVENSHTEINL2 = 11;
    static final int METHOD_LEVENSHTEINCUSTOM = 12;

    /**
     * Flags are checked in the order given, so a trim flag placed before FLAG_INDEX_MATCH changes
     * the text that the substring test sees.
     */
    static final int FLAG_LIMIT_SIZE_START = 1;
    static final int FLAG_LIMIT_SIZE_END = 2;
    static final int FLAG_INDEX_MATCH = 3;
    static final int FLAG_LIMIT_TARGET_LENGTH = 4;

    /**
     * Starts at -1, so in the multi-target constructors the first target scoring above -1 is
     * taken. With no targets, score stays -1, index stays -1 and value stays null.
     */
    private Double score = -1.0;
    /**
     * Only the SparseArray constructor and createFromSparseStringArray set this, and both give an
     * int key.
     */
    private Object key = null;
	private Integer index = -1;
	private String value = null;
    private Integer method = null;

    public SpeechMatch(String Match, String Target, Integer Method, Integer... Flags) {
        score = score(Match, Target, Method, Flags);
		value = Target;
        setMethod(Method);
	}

    /**
     * Only a strictly higher score replaces the best, so on a tie the earliest target wins.
     */
    public SpeechMatch(String Match, String[] Target, Integer Method, Integer... Flags) {
        Double TargetScore = 0.0;

        for (int n = 0; n < Target.length; n++){
            TargetScore = score(Match, Target[n], Method, Flags);
            if (TargetScore > score){
                score = TargetScore;
				index = n;
                value = Target[n];
                setMethod(Method);
            }
        }
    }

	public SpeechMatch(ArrayList<String> Matches, SparseArray<String> Target, Integer Method, Integer... Flags) {
		Double TargetScore = 0.0;

		for (int n = 0; n < Target.size(); n++){
			TargetScore = score(Matches, Target.valueAt(n), Method, Flags);
			if (TargetScore > score){
				score = TargetScore;
				index = n;
				value = Target.valueAt(n);
				setKey(Target.keyAt(n));
				setMethod(Method);
			}
		}
	}

    public SpeechMatch(ArrayList<String> Matches, String Target, Integer Method, Integer... Flags) {
        score = score(Matches, Target, Method, Flags);
		value = Target;
        setMethod(Method);
	}

    public SpeechMatch(ArrayList<String> Matches, ArrayList<String> Target, Integer Method, Integer... Flags) {
        Double TargetScore = 0.0;

        for (int n = 0; n < Target.size(); n++){
            TargetScore = score(Matches, Target.get(n), Method, Flags);
            if (TargetScore > score){
                score = TargetScore;
				index = n;
                value = Target.get(n);
                setMethod(Method);
            }
        }
    }

    public SpeechMatch(ArrayList<String> Matches, String[] Target, Integer Method, Integer... Flags) {
        Double TargetScore = 0.0;

        for (int n = 0; n < Target.length; n++){
            TargetScore = score(Matches, Target[n], Method, Flags);
            if (TargetScore > score){
                score = TargetScore;
				index = n;
                value = Target[n];
                setMethod(Method);
            }
        }
    }

	/**
	 * Keeps the array whose best score is highest, tagged with its map key. Ties keep the earlier
	 * key, and an empty map returns null.
	 */
	public static SpeechMatch createFromSparseStringArray(ArrayList<String> Matches, SparseArray<String[]> Target, Integer Method, Integer... Flags){
		SpeechMatch spm;
		SpeechMatch best = null;

		for (int i = 0, len = Target.size(); i < len; i++) {
			spm = new SpeechMatch(Matches, Target.valueAt(i), Method, Flags);
			spm.setKey(Target.keyAt(i));

			if(best == null || best.getScore() < spm.getScore()) {
				best = spm;
			}
		}

		return best;
	}

    /**
     * An empty list divides 0.0 by 0 and gives NaN, which never compares higher than the current
     * best in the multi-target constructors.
     */
    private static Double score(ArrayList<String> Matches, String Target, Integer Method, Integer... Flags){
        Double TargetScore = 0.0;

        for (int n = 0; n < Matches.size(); n++){
            TargetScore += score(Matches.get(n), Target, Method, Flags);
        }
        return TargetScore / Matches.size();
    }

    private static Double score(String Match, String Target, Integer Method, Integer... Flags){
        // A recognized string of one character or none scores 0 without any flag or measure being
        // applied.
        if(Match.length() > 1) {
            for (int i = 0; i < Flags.length; i ++) {
                if (Flags[i] == FLAG_LIMIT_SIZE_START && Match.length() > Target.length()) {
                    Match = Match.substring(0, Target.length());
                } else if (Flags[i] == FLAG_LIMIT_SIZE_END) {
                    // Keeps the last Target.length() characters. For example, Match "call john"
                    // with Target "john" gives startPos 5 and Match "john"; a Match no longer than
                    // Target is left alone.
                    int startPos = Match.length() - Target.length();
                    if (startPos > 0 && startPos < Match.length()) {
                        Match = Match.substring(startPos);
                    }
                } else if (Flags[i] == FLAG_LIMIT_TARGET_LENGTH && Target.length() > Match.length()) {
                    Target = Target.substring(0, Match.length());
                } else if (Flags[i] == FLAG_INDEX_MATCH) {
                    // Case-insensitive containment of the target in the (possibly trimmed) match
                    // counts as a perfect 1.0 and skips the measure.
                    if (Match.toLowerCase(Locale.US).indexOf(Target.toLowerCase(Locale.US)) != -1) {
                        return 1.0;
                    }
                }
            }

            switch (Method) {
                case METHOD_JAROWINKLER:
                    return jaroWinkler.score(Match, Target);
                case METHOD_JAROWINKLERL2:
                    return level2JaroWinkler.score(Match, Target);
                case METHOD_JAROWINKLERCUSTOM:
                    return StringDistance.similarity(Match, Target);
                case METHOD_JAROWINKLERCUSTOM2:
				return (double)StringDistance.getDistance(Match, Target);
                case METHOD_LEVENSHTEIN:
                    Double ls_res = levenstein.score(Match, Target);
                    // A raw score of -5 becomes (-5 + 20) / 20 = 0.75, and anything below -20
                    // becomes 0.
                    return ls_res < -levenshteinThreshold ? 0.0 : (ls_res + levenshteinThreshold) / levenshteinThreshold;
                case METHOD_LEVENSHTEINL2:
                    Double l2_res = level2Levenstein.score(Match, Target);
                    return l2_res < -levenshteinThreshold ? 0.0 : (l2_res + levenshteinThreshold) / levenshteinThreshold;
                case METHOD_LEVENSHTEINCUSTOM:
				Double custom2_res = (double)StringDistance.Levenshtein(Match, Target);
				return custom2_res > levenshteinThreshold ? 0.0 : (levenshteinThreshold - custom2_res) / levenshteinThreshold;
            }

            Log.e("SpeechMatch", "Not an existing method for string matching!");
            return null;
        }

        return 0.0;
    }

    public Double getScore(){
		return score;
	}

	public Integer getIndex(){
		return index;
	}

	public String getValue(){
		return value;
	}

	public Integer getKeyInt(){
		// Returns -1 when no key was set or when the key is not an Integer.
		return key instanceof Integer ? (Integer)key : -1;
	}

	public String getKeyString(){
		return key instanceof String ? (String)key : null;
	}

	public void setKey(Object key){
		this.key = key;
	}

	public Integer getMethod() {
		return method;
	}

	private void setMethod(Integer method) {
		this.method = method;
	}
}
