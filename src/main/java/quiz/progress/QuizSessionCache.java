/*
 * Keeps sessions in one static map for the whole process, keyed by quiz joined to subject. create,
 * find and remove build the key the same way, so a lookup hits only while AppConfig.altKeyMode
 * matches its value at create.
 */
package quiz.progress;

import lib.base.common.util.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class QuizSessionCache {

    public static Map<String, QuizSession> sessions = new HashMap<String, QuizSession>();

    public static QuizSession create(String quiz, String subject) {
        QuizSession session = new QuizSession(quiz, subject);
        // The suffix changes only the key; the session keeps the plain subject, e.g. "q1" and
        // "math" store under "q1math0". An existing session under that key is replaced.
        if (AppConfig.altKeyMode) {
            subject += "0";
        }
        sessions.put(quiz + subject, session);
        return session;
    }

    public static boolean remove(String quiz, String subject) {
        if (AppConfig.altKeyMode) {
            subject += "0";
        }
        sessions.remove(quiz + subject);
        return true;
    }

    public static QuizSession find(String quiz, String subject) {
        if (AppConfig.altKeyMode) {
            subject += "0";
        }
        return sessions.get(quiz + subject);
    }
}
