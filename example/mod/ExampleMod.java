/*
 * Exercises each RagnaWeave annotation once, with play as the entry point a host calls after
 * weaving. play sends announce to the main thread, shout to a worker, and times count inline. It
 * throttles save to the first call within a second and debounces settle to the last word of the
 * burst. It then chains the parallel lengths result to a main-thread print. A blank word makes
 * parallelMap fail, so the exceptionallyOnMain branch reports it instead.
 */
import java.util.List;

import net.jaltevan.ragnaweave.RagnaWeave;
import net.jaltevan.ragnaweave.WeaveFuture;
import net.jaltevan.ragnaweave.annotations.Debounce;
import net.jaltevan.ragnaweave.annotations.MainThread;
import net.jaltevan.ragnaweave.annotations.OffThread;
import net.jaltevan.ragnaweave.annotations.Throttle;
import net.jaltevan.ragnaweave.annotations.Timed;

/**
 * Example mod, woven by the RagnaWeave Gradle plugin. Every line it prints names the thread it
 * ran on.
 */
public class ExampleMod {

    static void say(String what) {
        System.out.println("[" + Thread.currentThread().getName() + "] " + what);
    }

    @OffThread
    public void shout(List<String> words) {
        say("shout: " + String.join(" ", words).toUpperCase());
    }

    @OffThread
    public WeaveFuture<List<Integer>> lengths(List<String> words) {
        say("measuring " + words.size() + " word(s)");
        // Lengths come back in word order; one blank word fails the whole returned future.
        return RagnaWeave.parallelMap(words, word -> {
            if (word.isBlank()) {
                throw new IllegalArgumentException("blank word");
            }
            return word.length();
        });
    }

    @MainThread
    public void announce(String text) {
        say("announce: " + text);
    }

    @Timed(0)
    public void count(List<String> words) {
        say("letters: " + words.stream().mapToInt(String::length).sum());
    }

    @Throttle(1000)
    public void save(String word) {
        say("saved " + word + " (the others inside the second are dropped)");
    }

    @Debounce(100)
    public void settle(String word) {
        say("settled on " + word + " (the last of the burst)");
    }

    /** Called by the host once the server runs; done when the chain has run on the main thread. */
    public WeaveFuture<Void> play(List<String> words) {
        announce("playing with " + words);
        shout(words);
        count(words);
        for (String word : words) {
            save(word);
            settle(word);
        }
        // thenOnMain is skipped on failure, and exceptionallyOnMain prints the error on the main
        // thread.
        return lengths(words)
                .thenOnMain(lengths -> say("lengths: " + lengths))
                .exceptionallyOnMain(error -> say("failed: " + error));
    }
}
